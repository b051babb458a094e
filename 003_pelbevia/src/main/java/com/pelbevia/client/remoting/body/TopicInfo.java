package com.pelbevia.client.remoting.body;

/**
 * One topic of a namespace as listed by a broker.
 */
public class TopicInfo {
    private String topicName;

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    @Override
    public String toString() {
        // A null topicName prints as 'null' between the quotes.
        return "TopicInfo{" +
                "topicName='" + topicName + '\'' +
                '}';
    }
}
