/*
 * Public entry point for changing the client's logging. It turns a LogbackLevel into a logback
 * Level by its name and hands it to LoggerLevel. setLog rejects a blank directory before changing
 * anything, then sets the directory and then the level.
 */
package com.pelbevia.v2.client.log;

import com.pelbevia.v2.client.common.UtilAll;
import com.pelbevia.v2.client.exception.HTPClientException;
import com.pelbevia.v2.logback.classic.Level;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;

public class LogConfig {
    private static Logger log = LoggerFactory.getLogger(LogConfig.class);

    public LogConfig() {
    }

    public static void setLogLevel(LogbackLevel logbackLevel) {
        LoggerLevel.setLevel(Level.valueOf(logbackLevel.name()));
    }

    public static void setLog(String logDir, LogbackLevel logbackLevel) throws HTPClientException {
        if (UtilAll.isBlank(logDir)) {
            // The text includes the argument itself, so a null directory is reported as "null is
            // blank!...".
            log.error(logDir + " is blank!please set available address");
            throw new HTPClientException(logDir + " is blank!please set available address");
        } else {
            // The directory is set before the level, so the level is the last setting applied.
            LoggerLevel.setLogDir(logDir);
            LoggerLevel.setLevel(Level.valueOf(logbackLevel.name()));
        }
    }
}
