/*
 * Links one topic name to a list of group names; it can be built empty and filled through setters,
 * or built in one step by the two-argument constructor.
 */
package com.pelbevia.client.remoting.body;

import java.util.List;

public class TopicGroup {
    private String topicName;
    /**
     * The list is kept by reference, not copied, so later changes to the caller's list are visible
     * here.
     */
    private List<String> groupName;

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public List<String> getGroupName() {
        return groupName;
    }

    public void setGroupName(List<String> groupName) {
        this.groupName = groupName;
    }

    /**
     * Leaves both fields null until the setters run.
     */
    public TopicGroup() {
    }

    public TopicGroup(String topicName, List<String> groupName) {
        this.topicName = topicName;
        this.groupName = groupName;
    }

    @Override
    public String toString() {
        return "TopicGroup{" +
                "topicName='" + topicName + '\'' +
                ", groupName=" + groupName +
                '}';
    }
}
