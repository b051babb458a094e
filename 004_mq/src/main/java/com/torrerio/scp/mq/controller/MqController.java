/*
 * Exposes GET /sendMessage, which publishes the message parameter through the testQueueProducer
 * bean and then calls work() on the testConsumerQueue bean to start its consumption; both beans
 * exist only under the publicMQ profile.
 */
package com.torrerio.scp.mq.controller;

import com.torrerio.scp.mq.support.MessageConsumerQueue;
import com.torrerio.scp.mq.support.MessageProducerQueue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 该类创建一个发消息的接口
 */
@RestController
@Profile("publicMQ")
public class MqController {

    @Autowired
    @Qualifier("testQueueProducer")
    private MessageProducerQueue queue;

    @Autowired
    @Qualifier("testConsumerQueue")
    private MessageConsumerQueue testConsumerQueue;

    /**
     * Any exception from sending or starting the consumer is printed and swallowed, so the reply
     * is "success" either way; message binds from the request parameter of the same name and is
     * null when that parameter is absent.
     */
    @GetMapping("/sendMessage")
    public String sendMessage(String message) {
        try {
            System.out.println("topic发送消息：" + message);
            queue.sendMessage(message);
            System.out.println("------------------------------------------------------");
            testConsumerQueue.work();
            System.out.println("topic发送消息结束");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "success";
    }

}
