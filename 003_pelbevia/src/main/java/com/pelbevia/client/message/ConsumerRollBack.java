package com.pelbevia.client.message;

/**
 * Moves a consumer group's progress on a topic back to a point in time.
 */
public class ConsumerRollBack {
    /**
     * A plain holder with no validation. Every field is null or 0 until set.
     */
    private String clientId;
    private String topicName;
    private String groupName;
    private String domain;
    /**
     * The point in time to go back to, as the int the wire request carries.
     */
    private int rollbackTimeStamp;
    /**
     * A long, unlike rollbackTimeStamp, so it is not limited to the int range.
     */
    private long identifier;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getRollbackTimeStamp() {
        return rollbackTimeStamp;
    }

    /**
     * An int tops out at 2147483647. A millisecond epoch value, such as one from
     * System.currentTimeMillis(), does not fit without a cast that loses it.
     */
    public void setRollbackTimeStamp(int rollbackTimeStamp) {
        this.rollbackTimeStamp = rollbackTimeStamp;
    }

    public long getIdentifier() {
        return identifier;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }
}
