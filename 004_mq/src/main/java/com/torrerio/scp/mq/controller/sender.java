/*
 * Declares, under the publicMQ profile, the testQueueProducer bean: a producer queue built by the
 * injected MessageQueueBuilder from a definition naming direct exchange qcu1, queue lq1 and
 * routing key test, the same four values the testConsumerQueue bean in Consumer uses.
 */
package com.torrerio.scp.mq.controller;

import com.torrerio.scp.mq.support.ExchangeType;
import com.torrerio.scp.mq.support.MessageProducerQueue;
import com.torrerio.scp.mq.support.MessageQueueBuilder;
import com.torrerio.scp.mq.support.ProducerQueueDefine;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * <p>
 * 生产者配置类   创建 MessageProducerQueue，该接口主要实现 消息发送
 */
@Configuration
@Profile("publicMQ")
public class sender {

    /**
     * 队列名称，
     * 交换机qcu1，交换机类型 direct ，路由键test,队列lq1
     *
     * @param messageQueueBuilder 要使用的队列适配器,框架会自动注入
     * @throws Exception
     */
    @Bean("testQueueProducer")
    public MessageProducerQueue testQueueProducer(MessageQueueBuilder messageQueueBuilder) throws Exception {
        ProducerQueueDefine define = new ProducerQueueDefine();
        //配置参数，交换机，交换机类型，路由键，队列
        define.setExchangeName("qcu1").setQueueName("lq1").setExchangeType(ExchangeType.DIRECT).setRoutingKey("test");
        //生成队列
        MessageProducerQueue queue = messageQueueBuilder.buildProducer(define);
        // Exceptions from buildProducer propagate and fail the creation of this bean.
        return queue;
    }

}
