package com.pelbevia.client.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.URL;

/**
 * Static helpers that act on the shared logback context found through the logger factory.
 */
public class LoggerLevel {
    private static Logger log = LoggerFactory.getLogger(LoggerLevel.class);
    private static final LoggerContext context;

    public LoggerLevel() {
    }

    static void setLevel(Level level) {
        // Changes only the "com.pelbevia.client" logger, not the root.
        ch.qos.logback.classic.Logger LOGGER = context.getLogger("com.pelbevia.client");
        LOGGER.setLevel(level);
    }

    static void setLogDir(String logDir) {
        System.setProperty("loggingDir", logDir);
        reloadLogbackConfiguration(context);
    }

    /**
     * Resets the whole context and re-reads pelbevia-logback.xml from the classpath so that
     * ${loggingDir} is evaluated again. If the file is absent, the context is left unchanged.
     */
    private static void reloadLogbackConfiguration(final LoggerContext loggerContext) {
        try {
            ClassLoader classLoader = LoggerLevel.class.getClassLoader();
            URL url = classLoader.getResource("pelbevia-logback.xml");
            if (url != null) {
                JoranConfigurator configurator = new JoranConfigurator();
                configurator.setContext(loggerContext);
                loggerContext.reset();
                configurator.doConfigure(url);
            } else {
                log.error("pelbevia-logback.xml not found");
            }
        } catch (Exception e) {
            // Failures are printed rather than thrown, so setLogDir never reports a failed reload.
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        setLevel(Level.ERROR);
    }

    static {
        // The cast assumes logback is the bound slf4j backend and throws ClassCastException
        // otherwise.
        context = (LoggerContext)LoggerFactory.getILoggerFactory();
    }
}
