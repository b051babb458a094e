/*
 * Returns a fresh random UUID string on every call.
 */
package com.pelbevia.client.utils;

import java.util.UUID;

public class CorrelationIdUtil {
    public static String createCorrelationId() {
        return UUID.randomUUID().toString();
    }
}
