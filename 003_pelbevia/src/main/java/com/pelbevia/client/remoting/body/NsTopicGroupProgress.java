/*
 * Pairs a namespace name with a list of TopicGroupProgress entries. Both stay null until set, and
 * toString prints the list through each element's own string form.
 */
package com.pelbevia.client.remoting.body;

import java.util.List;

public class NsTopicGroupProgress {
    private String namespace;
    private List<TopicGroupProgress> topicGroupProgress;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public List<TopicGroupProgress> getTopicGroupProgress() {
        return topicGroupProgress;
    }

    public void setTopicGroupProgress(List<TopicGroupProgress> topicGroupProgress) {
        this.topicGroupProgress = topicGroupProgress;
    }

    @Override
    public String toString() {
        return "NsTopicGroupProgress{" +
                "namespace='" + namespace + '\'' +
                ", topicGroupProgress=" + topicGroupProgress +
                '}';
    }
}
