package com.pelbevia.client.utils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes message attributes as bytes and reads them back. Each entry is the key, the character 1,
 * the value as text and the character 2, in UTF-8.
 */
public class MessagePropertiesUtil {
    /**
     * Keys and values must not contain characters 1 or 2, or reading them back splits entries
     * wrongly.
     */
    private static final char NAME_VALUE_SEPARATOR = 1;
    private static final char PROPERTY_SEPARATOR = 2;

    /**
     * Writes the attributes into buf and returns their full length in bytes. What does not fit in
     * buf is left out, but still counted, so the result can be used to size a buffer or check a
     * limit.
     */
    public static int propsToBytes(Map<String, Object> props, byte[] buf) {
        StringBuilder builder = new StringBuilder();
        if (props != null) {
            for (Map.Entry<String, Object> entry : props.entrySet()) {
                // {a=1} becomes 'a', 1, '1', 2: four bytes. A null value is written as the text
                // "null".
                builder.append(entry.getKey()).append(NAME_VALUE_SEPARATOR)
                        .append(entry.getValue()).append(PROPERTY_SEPARATOR);
            }
        }
        byte[] bytes = builder.toString().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, buf, 0, Math.min(bytes.length, buf.length));
        return bytes.length;
    }

    /**
     * Reads back what propsToBytes wrote; every value comes back as text. No bytes give an empty
     * map.
     */
    public static Map<String, Object> getProperties(byte[] data) {
        Map<String, Object> props = new HashMap<String, Object>();
        if (data == null) {
            return props;
        }
        String text = new String(data, StandardCharsets.UTF_8);
        int start = 0;
        int end;
        // Text after the last character 2 is ignored, so an entry cut off by a short buffer is
        // dropped.
        while ((end = text.indexOf(PROPERTY_SEPARATOR, start)) >= 0) {
            String entry = text.substring(start, end);
            int split = entry.indexOf(NAME_VALUE_SEPARATOR);
            // An entry without character 1 is skipped; the split is at the first one, so a value
            // keeps any later ones.
            if (split >= 0) {
                // A repeated key keeps the value read last.
                props.put(entry.substring(0, split), entry.substring(split + 1));
            }
            start = end + 1;
        }
        return props;
    }
}
