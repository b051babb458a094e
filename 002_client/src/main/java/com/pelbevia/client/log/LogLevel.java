/*
 * Gives logback a level name taken from the T9CLILOGLEVEL environment variable. The value is read
 * as an integer and mapped through LogbackLevel ordinals, with DEBUG when the variable is empty.
 */
package com.pelbevia.client.log;

import com.pelbevia.client.utils.Validators;
import com.pelbevia.logback.core.PropertyDefinerBase;

/**
 * 通过环境变量自定义log日志等级
 *
 */
public class LogLevel extends PropertyDefinerBase {

    /**
     * 用户日志输出等级的环境变量名
     */
    public static final String LOG_LEVEL = "T9CLILOGLEVEL";
    public static String DEFAULT_LOG_LEVEL = LogbackLevel.DEBUG.name();

    @Override
    public String getPropertyValue() {
        if (Validators.isEmpty(System.getenv(LOG_LEVEL)))
            return DEFAULT_LOG_LEVEL;
        // A non-numeric value makes Integer.parseInt throw NumberFormatException.
        return getLogLevel(Integer.parseInt(System.getenv(LOG_LEVEL)));
    }

    /**
     * 通过TLQ给定的int值换算Logback的等级
     * @param Logback_LogLevel TLQ的log等级
     * @return Logback的log等级字符串
     */
    public String getLogLevel(int Logback_LogLevel) {
        String log = DEFAULT_LOG_LEVEL;
        // For example, 2 gives WARN, while 9 matches no ordinal and keeps the DEBUG default.
        for (LogbackLevel li : LogbackLevel.values()) {
            if (Logback_LogLevel == li.ordinal())
                log = li.name();
        }
        return log;
    }
}
