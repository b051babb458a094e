/*
 * Holds the settings for one consumer queue: where it binds (exchange, queue, routing key), how it
 * acknowledges, and whether receive interceptors and failure retry apply. No setter checks its
 * value, so null names or a zero or negative retry count are stored as given.
 */
package com.torrerio.scp.mq.support;

/**
 * 消费队列定义; the setters return this so a define is filled in one chain. By default the
 * receive interceptors are off, and retry is off with 3 tries every 1 minute once switched on.
 */
public class ConsumerQueueDefine {

    /**
     * 交换机名称
     */
    private String exchangeName;

    /**
     * 队列名称
     */
    private String queueName;

    /**
     * 交换机类型
     */
    private ExchangeType exchangeType;

    /**
     * 路由键
     */
    private String routingKey;

    /**
     * 确认模式
     */
    private MessageQueueAckMode ackMode = MessageQueueAckMode.AUTO;

    /**
     * 是否使用接收拦截器
     */
    private boolean interceptor = false;

    /**
     * 是否开启失败重试
     */
    private boolean retry = false;

    /**
     * 重试次数
     */
    private int retryNum = 3;

    /**
     * 重试间隔（分钟）
     */
    private long retryInterval = 1;

    public String getExchangeName() {
        return exchangeName;
    }

    public ConsumerQueueDefine setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
        return this;
    }

    public String getQueueName() {
        return queueName;
    }

    public ConsumerQueueDefine setQueueName(String queueName) {
        this.queueName = queueName;
        return this;
    }

    public ExchangeType getExchangeType() {
        return exchangeType;
    }

    public ConsumerQueueDefine setExchangeType(ExchangeType exchangeType) {
        this.exchangeType = exchangeType;
        return this;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public ConsumerQueueDefine setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
        return this;
    }

    /**
     * AUTO unless setAckMode is called.
     */
    public MessageQueueAckMode getAckMode() {
        return ackMode;
    }

    public ConsumerQueueDefine setAckMode(MessageQueueAckMode ackMode) {
        this.ackMode = ackMode;
        return this;
    }

    public boolean isInterceptor() {
        return interceptor;
    }

    /**
     * Off by default, so the builder's interceptors are skipped for this queue unless this is set
     * to true.
     */
    public ConsumerQueueDefine setInterceptor(boolean interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    public boolean isRetry() {
        return retry;
    }

    /**
     * Off by default; switching it on leaves retryNum and retryInterval untouched, at 3 and 1
     * unless they are set.
     */
    public ConsumerQueueDefine setRetry(boolean retry) {
        this.retry = retry;
        return this;
    }

    public int getRetryNum() {
        return retryNum;
    }

    public ConsumerQueueDefine setRetryNum(int retryNum) {
        this.retryNum = retryNum;
        return this;
    }

    public long getRetryInterval() {
        return retryInterval;
    }

    /**
     * The value is taken as minutes, not milliseconds, so setting 5 means five minutes.
     */
    public ConsumerQueueDefine setRetryInterval(long retryInterval) {
        this.retryInterval = retryInterval;
        return this;
    }
}
