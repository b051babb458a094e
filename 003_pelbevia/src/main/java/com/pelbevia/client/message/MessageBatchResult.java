/*
 * Result of one batch send: the SendBatchResult or an exception, plus an attempt count in times.
 * Each field stays null or 0 until its setter is called.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.producer.SendBatchResult;

public class MessageBatchResult {
    private Exception exception;
    private SendBatchResult sendBatchResult;
    private int times;

    public MessageBatchResult() {
    }

    public int getTimes() {
        return this.times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public Exception getException() {
        return this.exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * The accessors are named getSendResult and setSendResult but read and write the
     * sendBatchResult field.
     */
    public SendBatchResult getSendResult() {
        return this.sendBatchResult;
    }

    public void setSendResult(SendBatchResult sendResult) {
        this.sendBatchResult = sendResult;
    }

    public String toString() {
        return "MessageResult{exception=" + this.exception + ", sendBatchResult=" + this.sendBatchResult + ", times=" + this.times + '}';
    }
}
