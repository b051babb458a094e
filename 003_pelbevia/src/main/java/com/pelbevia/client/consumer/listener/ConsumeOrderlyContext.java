/*
 * Per-call state for an orderly listener: the queue being consumed, fixed at construction, and a
 * suspend time in milliseconds that the listener may set.
 */
package com.pelbevia.client.consumer.listener;

import com.pelbevia.client.producer.TopicBrokerInfo;

public class ConsumeOrderlyContext {
    private final TopicBrokerInfo messageQueue;

    /**
     * Stays -1 until set; the setter has no range check, so zero or negative values are stored as
     * given.
     */
    private long suspendCurrentQueueMs = -1;

    public ConsumeOrderlyContext(TopicBrokerInfo messageQueue) {
        this.messageQueue = messageQueue;
    }

    public long getSuspendCurrentQueueMs() {
        return suspendCurrentQueueMs;
    }

    public void setSuspendCurrentQueueMs(long suspendCurrentQueueMs) {
        this.suspendCurrentQueueMs = suspendCurrentQueueMs;
    }

    public TopicBrokerInfo getMessageQueue() {
        return messageQueue;
    }
}
