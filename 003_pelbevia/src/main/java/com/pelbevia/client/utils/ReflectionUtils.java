package com.pelbevia.client.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.Field;

/**
 * Sets fields by name from their text form, as the XML configuration reader needs.
 */
public class ReflectionUtils {
    private static final Logger log = LoggerFactory.getLogger(ReflectionUtils.class);

    /**
     * Converts the text to the field's type (String, Integer/int, Long/long or Boolean/boolean)
     * and sets it. A name with no such field is logged and skipped; a value that does not convert
     * throws.
     */
    public static void setFieldValueToFieldType(Object obj, String fieldName, String value) {
        Field field;
        try {
            // Only fields declared on the object's own class are found; inherited fields count as
            // missing.
            field = obj.getClass().getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            log.warn("{} has no field [{}], value ignored", obj.getClass().getSimpleName(), fieldName);
            return;
        }
        Class<?> type = field.getType();
        Object converted;
        if (type == Integer.class || type == int.class) {
            // Text that is not a whole number, or null, throws NumberFormatException; "12" gives
            // 12.
            converted = Integer.valueOf(value);
        } else if (type == Long.class || type == long.class) {
            converted = Long.valueOf(value);
        } else if (type == Boolean.class || type == boolean.class) {
            // Only "true", in any case, gives true; anything else, including null, gives false.
            converted = Boolean.valueOf(value);
        } else {
            // Any other type gets the raw text, and set throws IllegalArgumentException if the
            // field cannot hold a String.
            converted = value;
        }
        try {
            field.setAccessible(true);
            field.set(obj, converted);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot set field " + fieldName, e);
        }
    }
}
