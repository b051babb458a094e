/*
 * Applies SDK logging settings by handing a level, and optionally a log directory, to LoggerLevel,
 * converting the SDK's LogbackLevel enum to a Logback Level by its constant name.
 */
package com.pelbevia.client.log;

import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.exception.HTPClientException;
import ch.qos.logback.classic.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SDK日志配置
 */
public class LogConfig {
    private static final Logger log = LoggerFactory.getLogger(LogConfig.class);

    /**
     * 设置日志打印级别
     * @param level 日志级别
     */
    public static void setLogLevel(LogbackLevel level) {
        LoggerLevel.setLevel(Level.valueOf(level.name()));
    }

    /**
     * 设置日志文件保存路径和打印级别
     * @param logDirectory 日志文件保存路径
     * @param level 日志级别
     */
    public static void setLog(String logDirectory, LogbackLevel level) throws HTPClientException {
        // A blank directory is logged and rejected with HTPClientException before LoggerLevel is
        // touched, so neither directory nor level changes; a null level fails with
        // NullPointerException at level.name().
        if (UtilAll.isBlank(logDirectory)) {
            log.error(logDirectory + " " + "is blank!please set available address");
            throw new HTPClientException(logDirectory + " " + "is blank!please set available address");
        }
        LoggerLevel.setLogDir(logDirectory);
        LoggerLevel.setLevel(Level.valueOf(level.name()));
    }
}
