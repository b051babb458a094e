package com.pelbevia.client.common;

/**
 * A broker selection that also names the domain, topic and consumer group to pull with, so one
 * consumer can pull for another group or topic on the chosen broker.
 */
public class DirectPullData extends BrokerSelector {
    private String domainName;
    private String topicName;
    private String consumerGroup;

    public DirectPullData(String brokerName, String domainName, String topicName, String consumerGroup) {
        // The name goes to the parent, so brokerSelect filters by it; the address stays null
        // unless set later.
        super(brokerName);
        // No setters exist, so domain, topic and group are fixed once constructed.
        this.domainName = domainName;
        this.topicName = topicName;
        this.consumerGroup = consumerGroup;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getTopicName() {
        return topicName;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }
}
