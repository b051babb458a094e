package com.pelbevia.client.consumer.common;

/**
 * 订阅类型
 */
public enum SubscribeType {
    /**
     * Durable subscription is the default that TLQPullConsumer uses.
     */
    TLQ_SUB_DURABLE,    /*持久订阅*/
    TLQ_SUB_NON_DURABLE        /*非持久订阅*/
}
