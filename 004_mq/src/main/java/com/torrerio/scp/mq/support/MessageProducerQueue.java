/*
 * Sends a text message body to the queue the implementation is bound to.
 */
package com.torrerio.scp.mq.support;

/**
 * 生产队列
 */
public interface MessageProducerQueue {

    void sendMessage(String messageBody) throws Exception;
}
