package com.pelbevia.client.tools.admin.common.entry;

/**
 * One topic and its namespace in a namespace and topic export file.
 */
public class NsTopic {
    private String namespace;
    private String topic;

    /**
     * Leaves both fields null until set.
     */
    public NsTopic() {
    }

    /**
     * Arguments come in the order namespace, then topic; swapping them still compiles.
     */
    public NsTopic(String namespace, String topic) {
        this.namespace = namespace;
        this.topic = topic;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
