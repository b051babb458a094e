package com.torrerio.scp.mq.support;

/**
 * Builds the consumer and producer queues of one message queue product; the controllers get the
 * implementation as a bean.
 */
public interface MessageQueueBuilder {

    /**
     * 生成消费队列
     */
    MessageConsumerQueue buildConsumer(ConsumerQueueDefine define) throws Exception;

    /**
     * 生成生产队列
     */
    MessageProducerQueue buildProducer(ProducerQueueDefine define) throws Exception;
}
