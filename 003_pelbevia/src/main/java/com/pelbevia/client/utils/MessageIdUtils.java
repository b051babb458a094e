package com.pelbevia.client.utils;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Makes the random ids the clients use: message ids, producer and consumer ids, client ids and
 * client instance identifiers.
 */
public class MessageIdUtils {

    /**
     * A new message id: 32 hex digits, within the 64 characters a message id may have.
     */
    public static String createMessageId() {
        // Removing the four hyphens from the 36-character form leaves 32 digits, upper-cased.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /**
     * length random hex digits.
     */
    public static String getRandomUUID(int length) {
        StringBuilder builder = new StringBuilder(length);
        while (builder.length() < length) {
            // Each pass adds 32 digits; length 40 takes two UUIDs cut to 40. The UUID version
            // digit is always 4.
            builder.append(UUID.randomUUID().toString().replace("-", ""));
        }
        return builder.substring(0, length);
    }

    /**
     * A client id: a positive whole number of at most 8 digits, with no leading zero.
     */
    public static String generateNumber() {
        // The upper bound is exclusive, so values run from 1 to 99999999.
        return String.valueOf(ThreadLocalRandom.current().nextInt(1, 100000000));
    }

    /**
     * A positive number telling one client instance from another.
     */
    public static long createClientIdentifier() {
        // The upper bound is exclusive, so values run from 1 to Long.MAX_VALUE - 1.
        return ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    }
}
