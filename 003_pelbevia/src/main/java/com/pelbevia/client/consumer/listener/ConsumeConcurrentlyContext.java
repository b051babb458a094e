/*
 * Holds per-call state for a concurrent listener: the queue being consumed, fixed at construction,
 * and a delay level that starts at 0 and the listener may change.
 */
package com.pelbevia.client.consumer.listener;

import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.utils.Validators;

public class ConsumeConcurrentlyContext {
    private final TopicBrokerInfo messageQueue;
    private int                   nextDelayLevel = 0;

    public ConsumeConcurrentlyContext(TopicBrokerInfo messageQueue) {
        this.messageQueue = messageQueue;
    }

    public TopicBrokerInfo getMessageQueue() {
        return messageQueue;
    }

    public int getNextDelayLevel() {
        return nextDelayLevel;
    }

    public void setNextDelayLevel(int nextDelayLevel) {
        // The check runs before the assignment, so a rejected value throws and the previous level
        // is kept.
        if (!Validators.checkMaxReconsumeTimes(nextDelayLevel)) {
            throw new IllegalArgumentException(
                "Parameter exception! [Maximum delay level cannot be greater than 32]");
        }
        this.nextDelayLevel = nextDelayLevel;
    }
}
