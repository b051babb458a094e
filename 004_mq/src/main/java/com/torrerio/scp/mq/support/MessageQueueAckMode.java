package com.torrerio.scp.mq.support;

/**
 * 消息确认模式
 */
public enum MessageQueueAckMode {
    /**
     * 自动确认
     */
    AUTO,
    /**
     * 消费成功后确认
     */
    SUCCESS
}
