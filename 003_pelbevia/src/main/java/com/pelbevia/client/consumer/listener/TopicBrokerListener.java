package com.pelbevia.client.consumer.listener;

import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.Set;

/**
 * Callback for changes in a topic's queue set, with every queue and the subset given to this
 * client.
 */
public interface TopicBrokerListener extends MessageListener {

    /**
     * This method will be invoked in the condition of pull message,
     * the queue list of the topic has been changed.
     */
    void topicBrokerChanged(final String topic, final Set<TopicBrokerInfo> mqAll,
                            final Set<TopicBrokerInfo> mqDivided);
}
