/*
 * Chooses the log directory once, when the class is first initialized. It uses T9CLILOGDIR unless
 * Validators.isEmpty rejects it, otherwise user.home/logs, and publishes the choice as the
 * loggingDir system property.
 */
package com.pelbevia.client.log;

import com.pelbevia.client.utils.Validators;
import com.pelbevia.logback.core.PropertyDefinerBase;

/**
 * 通过环境变量自定义log日志路径
 */
public class DefineDir extends PropertyDefinerBase {
    private static String defineLoggingDir = System.getProperty("user.home") + "/logs";
    // 从环境变量里拿到自定义路径
    private static String loggingDir = System.getenv("T9CLILOGDIR");

    static {
        if (Validators.isEmpty(loggingDir)) {
            System.setProperty("loggingDir", defineLoggingDir);
        } else {
            System.setProperty("loggingDir", loggingDir);
        }
    }

    @Override
    public String getPropertyValue() {
        return loggingDir;
    }

}
