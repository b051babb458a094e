/*
 * Checked exception carrying a filter-parse failure message and its underlying cause.
 */
package com.pelbevia.client.filter.expression;

/**
 * 过滤表达式无法解析时抛出的异常
 */
public class MQFilterException extends Exception {

    public MQFilterException(String message, Throwable cause) {
        super(message, cause);
    }
}
