package com.pelbevia.client.common;

/**
 * 队列类型
 */
public enum ModeType {
    // 持久化队列
    TOPIC,
    // 内存队列
    QUEUE;

}
