/*
 * Pairs a topic name with its namespace. The empty constructor leaves both fields null until the
 * setters fill them; toString shows both values.
 */
package com.pelbevia.client.remoting.body;

/**
 * One topic and the namespace it belongs to.
 */
public class TopicNamespace {
    private String topic;
    private String namespace;

    /**
     * Both fields stay null here, so a caller using this constructor must set them before reading.
     */
    public TopicNamespace() {
    }

    public TopicNamespace(String topic, String namespace) {
        this.topic = topic;
        this.namespace = namespace;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    @Override
    public String toString() {
        return "TopicNamespace{" +
                "topic='" + topic + '\'' +
                ", namespace='" + namespace + '\'' +
                '}';
    }
}
