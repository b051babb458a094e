/*
 * Sets loggingDir to user.home/logs in a static block, before creating its logger, so
 * configuration reading that property finds it.
 */
package com.pelbevia.client.log;

import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;

public class LogTest {
    private static String loggingDir = System.getProperty("user.home") + "/logs";
    private static Logger log;
    static {
        /**
         * 设置日志目录后初始化日志
         */
        System.setProperty("loggingDir", loggingDir);
        log = LoggerFactory.getLogger(LogTest.class);
    }


}
