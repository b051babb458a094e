/*
 * Carries a TopicBrokerInfo to the message listener; the field is final, so it is fixed at
 * construction.
 */
package com.pelbevia.client.request.listener;

import com.pelbevia.client.producer.TopicBrokerInfo;

/**
 * Consume Message context
 */
public class RequestContext {
    private final TopicBrokerInfo messageQueue;

    public RequestContext(TopicBrokerInfo messageQueue) {
        this.messageQueue = messageQueue;
    }

    public TopicBrokerInfo getMessageQueue() {
        return messageQueue;
    }
}
