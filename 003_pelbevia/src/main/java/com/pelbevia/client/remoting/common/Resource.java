/*
 * Pairs an immutable topic name with its domain. DeadLetterQueue uses it to name the dead-letter
 * topic.
 */
package com.pelbevia.client.remoting.common;

/**
 * A topic in a domain.
 */
public class Resource {
    private final String topic;
    private final String domain;

    public Resource(String topic, String domain) {
        this.topic = topic;
        this.domain = domain;
    }

    public String getTopic() {
        return topic;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return "Resource{" + "topic='" + topic + '\'' + ", domain='" + domain + '\'' + '}';
    }
}
