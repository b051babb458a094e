package com.pelbevia.client.utils;

/**
 * Looks up enum constants by name, as read from configuration files.
 */
public class EnumUtils {

    /**
     * The constant whose name equals the trimmed value, ignoring case; "clustering" gives
     * CLUSTERING. An unknown name throws IllegalArgumentException.
     */
    public static <E extends Enum<E>> E getEnum(Class<E> enumClass, String name) {
        // The first constant whose name matches ignoring case wins; a null name throws
        // NullPointerException at trim.
        for (E e : enumClass.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(name.trim())) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum constant " + enumClass.getName() + "." + name);
    }
}
