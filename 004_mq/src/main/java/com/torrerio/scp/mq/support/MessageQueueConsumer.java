package com.torrerio.scp.mq.support;

/**
 * 队列消费接口; an exception thrown here sends the body to the retry store.
 */
public interface MessageQueueConsumer {

    /**
     * Returning normally during a retry pass deletes the stored message.
     */
    void recMessage(String messageBody) throws Exception;
}
