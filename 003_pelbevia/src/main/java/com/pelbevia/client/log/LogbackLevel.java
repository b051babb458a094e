package com.pelbevia.client.log;

/**
 * Ordinals 0 to 4 are the numeric codes LogLevel reads from HTPCLILOGLEVEL.
 */
public enum LogbackLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
    OFF;

    private LogbackLevel() {
    }
}
