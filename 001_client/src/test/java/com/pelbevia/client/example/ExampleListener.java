/*
 * Example listener that the starter subscribes to exampleTopic. It prints each message body and
 * releases a latch on its first call, so that ExampleApplication can wait for a delivery before
 * closing the context.
 */
package com.pelbevia.client.example;

import com.pelbevia.client.annotation.HTPMessageListener;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.listener.ConsumeConcurrentlyContext;
import com.pelbevia.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.support.HTPListenerConcurrently;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * Prints each message of exampleTopic it receives.
 */
@Component
@HTPMessageListener(topic = "exampleTopic", namespace = "${htp.namespace}", consumerGroup = "exampleGroup")
public class ExampleListener implements HTPListenerConcurrently<String> {

    /**
     * Count 1: the first onMessage call releases every waiter, and later calls leave the count at
     * zero.
     */
    private final CountDownLatch received = new CountDownLatch(1);

    @Override
    public ConsumeConcurrentlyStatus onMessage(PullResult message, ConsumeConcurrentlyContext context) {
        for (MessageExt m : message.getMsgFoundList()) {
            System.out.println("listener received: " + new String(m.getBody(), StandardCharsets.UTF_8));
        }
        received.countDown();
        return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
    }

    /**
     * Returns when the first delivery has happened or the timeout has passed, whichever comes
     * first; the caller is not told which.
     */
    void awaitFirst(long timeout, TimeUnit unit) throws InterruptedException {
        received.await(timeout, unit);
    }
}
