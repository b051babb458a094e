/*
 * Names where a producer queue sends: exchange, queue and routing key, plus the exchange type. The
 * HTP producer builds its topic from the first three and never reads the type.
 */
package com.torrerio.scp.mq.support;

/**
 * 生产队列定义; the setters return this so a define is filled in one chain.
 */
public class ProducerQueueDefine {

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

    public String getExchangeName() {
        return exchangeName;
    }

    public ProducerQueueDefine setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
        return this;
    }

    public String getQueueName() {
        return queueName;
    }

    public ProducerQueueDefine setQueueName(String queueName) {
        this.queueName = queueName;
        return this;
    }

    public ExchangeType getExchangeType() {
        return exchangeType;
    }

    public ProducerQueueDefine setExchangeType(ExchangeType exchangeType) {
        this.exchangeType = exchangeType;
        return this;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    /**
     * Like every setter here, this stores the value unchecked, null included, and returns this.
     */
    public ProducerQueueDefine setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
        return this;
    }
}
