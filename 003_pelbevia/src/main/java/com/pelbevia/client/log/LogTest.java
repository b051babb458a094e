/*
 * Sets the loggingDir system property to the home directory's "logs" folder before getting its
 * logger, so configuration done at that point sees the path.
 */
package com.pelbevia.client.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogTest {
    private static String loggingDir = System.getProperty("user.home") + "/logs";
    private static Logger log;

    public LogTest() {
    }

    static {
        System.setProperty("loggingDir", loggingDir);
        log = LoggerFactory.getLogger(LogTest.class);
    }
}
