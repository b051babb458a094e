/*
 * Holds three strings with no checks. The empty constructor and the setters let it be built first
 * and filled field by field later. It does not override equals or hashCode, so two instances with
 * the same names are still different keys in a map or set.
 */
package com.pelbevia.client.remoting.body;

/**
 * One consumer group of one topic in one namespace.
 */
public class NsTopicGroup {
    private String namespace;
    private String topic;
    private String group;

    public NsTopicGroup() {
    }

    public NsTopicGroup(String namespace, String topic, String group) {
        this.namespace = namespace;
        this.topic = topic;
        this.group = group;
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

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    public String toString() {
        return "NsTopicGroup{" +
                "namespace='" + namespace + '\'' +
                ", topic='" + topic + '\'' +
                ", group='" + group + '\'' +
                '}';
    }
}
