package com.pelbevia.client.core;

/**
 * String checks the starter applies to annotation attributes and properties before handing them to
 * the client.
 */
public class ValidatorUtils {

    /**
     * True for null or the empty string; whitespace-only strings count as non-empty.
     */
    public static boolean isEmpty(String value) {
        // Null is tested first, so isEmpty is never called on a null reference.
        return value == null || value.isEmpty();
    }
}
