/*
 * Declares, under the publicMQ profile only, a bean that builds a consumer queue for direct
 * exchange qcu1, queue lq1 and routing key test, then attaches a handler that prints each received
 * body and an exception handler that prints the exception message. The bean only builds and wires
 * the queue; consumption begins when work() is called on it, as MqController does.
 */
package com.torrerio.scp.mq.controller;

import com.torrerio.scp.mq.support.ConsumerQueueDefine;
import com.torrerio.scp.mq.support.ExchangeType;
import com.torrerio.scp.mq.support.MessageConsumerExceptionProcess;
import com.torrerio.scp.mq.support.MessageConsumerQueue;
import com.torrerio.scp.mq.support.MessageQueueAckMode;
import com.torrerio.scp.mq.support.MessageQueueBuilder;
import com.torrerio.scp.mq.support.MessageQueueConsumer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * 将队列和消费类绑定
 */
@Configuration
@Profile("publicMQ")
public class Consumer {
    /**
     * 队列名称，
     * 交换机qcu1，交换机类型 direct ，路由键test,队列lq1
     *
     * @param messageQueueBuilder 要使用的队列适配器,框架会自动注入
     * @throws Exception
     */
    @Bean("testConsumerQueue")
    public MessageConsumerQueue testConsumerQueue(MessageQueueBuilder messageQueueBuilder) throws Exception {
        // A fresh definition is made per bean call; its setters chain, so exchange, queue, type
        // and routing key are set in one statement below.
        ConsumerQueueDefine define = new ConsumerQueueDefine();

        // AUTO  SUCCESS
        define.setAckMode(MessageQueueAckMode.AUTO);
        //队列配置 交换机，交换机类型，队列，routingkey
        define.setExchangeName("qcu1").setQueueName("lq1").setExchangeType(ExchangeType.DIRECT).setRoutingKey("test");
        //生成队列
        MessageConsumerQueue consumerQueue = messageQueueBuilder.buildConsumer(define);

        //设置队列消费接口
        MessageQueueConsumer tsetConsumer = new MessageQueueConsumer() {
            @Override
            public void recMessage(String messageBody) {
                System.out.println("队列消息接受: " + messageBody);
            }
        };
        // The handlers are attached to the queue object returned by buildConsumer, not to the
        // definition, and receive each body already decoded as a String.
        consumerQueue.setMessageQueueConsumer(tsetConsumer);
        //异常处理
        MessageConsumerExceptionProcess logExceptionProcess = new MessageConsumerExceptionProcess() {
            @Override
            public void exceptionHandle(Exception e, String messageBody) {
                //做出异常应该怎么处理
                System.out.println("消息消费异常: " + e.getMessage());
            }
        };

        consumerQueue.setExceptionProcess(logExceptionProcess);
        return consumerQueue;
    }
}
