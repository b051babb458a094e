package com.pelbevia.client.admin;

import java.util.Objects;

/**
 * One part of a topic: the topic together with the broker that holds that part. Used as a map key
 * for offsets, so equal topic and broker name make equal keys.
 */
public class TopicPartition {
    private final String topic;
    private final String brokerName;

    public TopicPartition(String topic, String brokerName) {
        this.topic = topic;
        this.brokerName = brokerName;
    }

    public String getTopic() {
        return topic;
    }

    public String getBrokerName() {
        return brokerName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TopicPartition that = (TopicPartition) o;
        // Objects.equals lets two null topics, or two null broker names, count as equal.
        return Objects.equals(topic, that.topic) && Objects.equals(brokerName, that.brokerName);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal keys always land in the same hash bucket.
        return Objects.hash(topic, brokerName);
    }

    @Override
    public String toString() {
        // Display form only; topic "a" with broker "b" prints "a-b". Map keys compare the two
        // fields, not this text.
        return topic + "-" + brokerName;
    }
}
