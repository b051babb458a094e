/*
 * Gives logback a level name taken from the HTPCLILOGLEVEL environment variable, read as an
 * ordinal of LogbackLevel, with ERROR as the default.
 */
package com.pelbevia.client.log;

import com.pelbevia.client.utils.Validators;
import ch.qos.logback.core.PropertyDefinerBase;

public class LogLevel extends PropertyDefinerBase {
    public static final String LOG_LEVEL = "HTPCLILOGLEVEL";
    public static String DEFAULT_LOG_LEVEL;

    public LogLevel() {
    }

    public String getPropertyValue() {
        String log = DEFAULT_LOG_LEVEL;
        if (Validators.isEmpty(System.getenv("HTPCLILOGLEVEL"))) {
            return log;
        } else {
            // A non-numeric value throws NumberFormatException here instead of falling back to the
            // default.
            int levelNum = Integer.parseInt(System.getenv("HTPCLILOGLEVEL"));
            log = this.getLogLevel(levelNum);
            return log;
        }
    }

    public String getLogLevel(int levelNum) {
        String log = DEFAULT_LOG_LEVEL;
        LogbackLevel[] levels = LogbackLevel.values();
        int count = levels.length;

        for (int i = 0; i < count; ++i) {
            LogbackLevel logbackLevel = levels[i];
            // No loop exit is needed because ordinals are unique. For example, 2 matches WARN and
            // returns "WARN", while 7 or -1 matches nothing and returns "ERROR".
            if (levelNum == logbackLevel.ordinal()) {
                log = logbackLevel.name();
            }
        }
        return log;
    }

    static {
        DEFAULT_LOG_LEVEL = LogbackLevel.ERROR.name();
    }
}
