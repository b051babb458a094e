package com.pelbevia.client.utils;

/**
 * The client version reported to the broker in every heartbeat.
 */
public class VersionUtils {
    /**
     * getVersion returns this constant unchanged.
     */
    private static final String VERSION = "2.0.2.2";

    public static String getVersion() {
        return VERSION;
    }
}
