package com.pelbevia.client.consumer.store;

import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.producer.TopicBrokerInfo;

import java.io.IOException;
import java.util.Set;

/**
 * Interface of client consume progress management
 */
public interface OffsetStore {
    /**
     * Load consume progress
     * 
     * @throws IOException
     */
    void load() throws IOException;

    /**
     * Update the consumer's ingress message offset,
     * update immediately
     */
    void updateOffset(final TopicBrokerInfo tb, final MessageOffset offset);

    /**
     * Get consume progress
     */
    MessageOffset readOffset(final TopicBrokerInfo tb, final ReadOffsetType type);

    /**
     * Persist the consumer's ingress message offsets of the given topic brokers
     */
    void persistAll(final Set<TopicBrokerInfo> tbs);
}
