/*
 * A consumer queue gets its consumer and exception handler through setters and is then started
 * with work.
 */
package com.torrerio.scp.mq.support;

/**
 * 消费队列
 */
public interface MessageConsumerQueue {

    void setMessageQueueConsumer(MessageQueueConsumer queueConsumer);

    void setExceptionProcess(MessageConsumerExceptionProcess exceptionProcess);

    /**
     * 开始消费
     */
    void work() throws Exception;
}
