/*
 * Pairs a namespace name with its list of TopicGroup entries, the nesting that the class comment's
 * sample shows. An object is built empty and filled by setters, or built in one step by the
 * two-argument constructor. That constructor stores the given list itself rather than a copy.
 */
package com.pelbevia.client.remoting.body;

import java.util.List;

/**
 * [ { "ns1":[ { "topic2":["Group3","Group2","Group1"]}]}]
 */
public class NsTopicGroups {
    private String namespace;
    private List<TopicGroup> topicGroupList;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public List<TopicGroup> getTopicGroupList() {
        return topicGroupList;
    }

    public void setTopicGroupList(List<TopicGroup> topicGroupList) {
        this.topicGroupList = topicGroupList;
    }

    public NsTopicGroups() {
    }

    public NsTopicGroups(String namespace, List<TopicGroup> topicGroupList) {
        this.namespace = namespace;
        this.topicGroupList = topicGroupList;
    }

    @Override
    public String toString() {
        return "NsTopicGroups{" +
                "namespace='" + namespace + '\'' +
                ", topicGroupList=" + topicGroupList +
                '}';
    }
}
