package com.pelbevia.client.consumer.common;

import java.util.Set;

/**
 * What the client instance records for a started consumer, keyed by consumer id: its topics or
 * queues, domain, client id and group. Pulled results are stamped from it.
 */
public class ConsumerRelationInfo {
    /**
     * Kept as given; a key set view of the subscription table follows later subscriptions.
     */
    private final Set<String> topics;
    private final String domain;
    private final String clientId;
    private final String consumerGroup;

    /**
     * Nothing is checked or copied, so null arguments are stored and returned as null.
     */
    public ConsumerRelationInfo(Set<String> topics, String domain, String clientId, String consumerGroup) {
        this.topics = topics;
        this.domain = domain;
        this.clientId = clientId;
        this.consumerGroup = consumerGroup;
    }

    /**
     * The same set the caller passed in; writes through it reach the original.
     */
    public Set<String> getTopics() {
        return topics;
    }

    public String getDomain() {
        return domain;
    }

    public String getClientId() {
        return clientId;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }
}
