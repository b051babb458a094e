package com.pelbevia.client.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats the millisecond times the command line prints.
 */
public class DateUtil {
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Local time of the given epoch milliseconds, e.g. "2024-05-01 08:30:00".
     */
    public static String longToStringDate(long timeMillis) {
        // SimpleDateFormat keeps mutable state, so one is built per call rather than shared
        // between threads.
        return new SimpleDateFormat(DATE_PATTERN).format(new Date(timeMillis));
    }
}
