/*
 * Forces the com.pelbevia.client logger, and its children unless they set their own level, to
 * DEBUG through the logback LoggerContext; main does nothing but call setLevel.
 */
package com.pelbevia.client.log;

import com.pelbevia.logback.classic.Level;
import com.pelbevia.logback.classic.Logger;
import com.pelbevia.logback.classic.LoggerContext;
import com.pelbevia.slf4j.LoggerFactory;

/**
 * 手动设置com.pelbevia.client的log等级
 *
 */
public class LoggerLevel {

    /**
     * 通过LoggerContext取得com.pelbevia.client的logger并设为DEBUG
     */
    public static void setLevel(){
        // The cast holds only when slf4j is bound to logback; any other binding throws
        // ClassCastException here.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        Logger log = context.getLogger("com.pelbevia.client");
        // Affects only com.pelbevia.client and its child loggers, whatever ROOT's level is.
        log.setLevel(Level.DEBUG);
        // 设置完成后启动context
        context.start();
    }

    public static void main(String[] args) {
        setLevel();
    }
}
