/*
 * Holds the client-wide limits: maximum lengths for IDs, topics, domains, groups, properties and
 * message bodies, the pull batch size and the allowed port range. Being interface fields, they are
 * implicitly public static final and are inherited by any class that implements the interface.
 */
package com.pelbevia.v2.client.common;

/**
 * The producer and consumer ID limits are defined as the client ID limit, so changing that 64
 * changes all three.
 */
public interface SystemConfig {

    /**
     * 客户唯一标识的最大长度
     */
    public static final int TLQ9_MAX_CLIENT_ID_LEN = 64;

    /**
     * 代理节点地址的最大长度
     */
    public static final int TLQ9_MAX_BROKER_ID_LEN = 64;

    /**
     * 最大主题长度
     */
    public static final int TLQ9_MAX_TOPIC_LEN = 128;

    /**
     * 最大名字空间长度
     */
    public static final int TLQ9_MAX_DOMAIN_LEN = 64;

    /**
     * 消息最大id长度
     */
    public static final int TLQ9_MAX_MSG_ID_LEN = 32;

    /**
     * 最大consumerGroup长度
     */
    public static final int TLQ9_MAX_GROUP_LEN = 64;

    /**
     * 最大producerId长度
     */
    public static final int TLQ9_MAX_PRODUCER_ID = TLQ9_MAX_CLIENT_ID_LEN;

    /**
     * 最大consumerId长度
     */
    public static final int TLQ9_MAX_CONSUMER_ID = TLQ9_MAX_CLIENT_ID_LEN;

    /**
     * 单条消息可设置的最大自定义属性长度
     */
    public static final int TLQ9_MAX_PROPERTY_LEN = 0xFFFF;// 65535

    /**
     * 单条消息允许发送的包体大小
     */
    public static final int TLQ9_MAX_MSG_LEN = 0x400000;// 4 * 1024 * 1024

    /**
     * 单条消息可设置的最大属性长度
     */
    public static final int TLQ9_MAX_MSG_ATTR_LEN = 0xFFFF;// 65535

    /**
     * udp消息的最大包长度
     */
    public static final int TLQ9_UDP_MAX_MSG_LEN = 1500;

    /**
     * 客户端一次拉取消息的最大数目
     */
    public static final int TLQ9_MAX_PULL_NUM = 2000;

    /**
     * 端口号的最小值
     */
    public static final int TLQ9_MIN_PORT = 1024;

    /**
     * 端口号的最大值
     */
    public static final int TLQ9_MAX_PORT = 65535;

    /**
     * 最大服务名称长度
     */
    public static final int TLQ9_MAX_SVCNAME_LEN = 256;

    /**
     * 最大过滤文件名称长度
     */
    public static final int TLQ9_MAX_FILE_NAME_LEN = 255;
    /**
     * 最大过滤文件路径长度
     */
    public static final int TLQ9_MAX_FILE_PATH_LEN = 512;

    /**
     * Equals the path-only limit of 512. It is not the sum of the name limit and the path limit,
     * which would be 255 + 512 = 767.
     */
    public static final int TLQ9_MAX_FILE_PATH_AND_NAME_LEN = 512;
    /**
     * 最大正则表达式主题长度
     */
    public static final int TLQ9_MAX_REGEX_TOPIC_LEN = 4096;
}
