package com.pelbevia.client.common;

/**
 * Small string and byte helpers shared across the client.
 */
public class UtilAll {
    /**
     * Indexed by a nibble value 0 to 15, giving the matching upper-case digit.
     */
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * True for null, the empty string and strings of whitespace only.
     */
    public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * Upper-case hex, two characters a byte: {0x0f, 0xa0} gives "0FA0".
     */
    public static String byte2Hex(byte[] bytes) {
        // A null array throws NullPointerException; an empty one gives the empty string.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF maps negative bytes to 0 to 255, so (byte)0xA0 gives 160, not -96.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
}
