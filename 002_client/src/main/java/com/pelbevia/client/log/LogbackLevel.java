/*
 * Ordinals 0 to 4 map TLQ's integer levels to logback level names.
 */
package com.pelbevia.client.log;

/**
 * logback的日志等级枚举量，TLQ通过枚举量的ordinal转换等级
 *
 */
public enum LogbackLevel {
    DEBUG, INFO, WARN, ERROR, OFF
}
