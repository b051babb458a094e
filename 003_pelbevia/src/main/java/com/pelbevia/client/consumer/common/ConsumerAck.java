/*
 * Holds one acknowledgement as plain fields set one by one, as PullResult.buildAckInfo does. Its
 * only derived value comes from getOffset, which turns the stored min and max consume-queue
 * offsets into one MessageOffset per offset. ackNum is stored beside that range and is never
 * checked against it.
 */
package com.pelbevia.client.consumer.common;

import com.pelbevia.client.message.MessageOffset;

import java.util.ArrayList;
import java.util.List;

/**
 * Acknowledgement of consumed messages of one topic or queue: the offset range, the number of
 * messages and the offsets of each, with the group and client that consumed them.
 */
public class ConsumerAck {
    private String topic;
    private String groupName;
    private String domain;
    private String consumerId;
    private String clientId;
    private int queueId;
    /**
     * Inclusive lower bound for getOffset; with both bounds left at 0 the ack still yields one
     * offset, 0.
     */
    private long minConsumeQueueOffset;
    private long maxConsumeQueueOffset;
    private long consumeHistoryOffset;
    /**
     * Kept apart from the range; nothing here makes it equal max - min + 1.
     */
    private int ackNum;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * A queue name is carried in the topic field.
     */
    public void setTopicOrQueue(String topicOrQueue) {
        // Writes the same field as setTopic, so whichever setter runs last wins.
        this.topic = topicOrQueue;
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

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public long getMinConsumeQueueOffset() {
        return minConsumeQueueOffset;
    }

    public void setMinConsumeQueueOffset(long minConsumeQueueOffset) {
        this.minConsumeQueueOffset = minConsumeQueueOffset;
    }

    public long getMaxConsumeQueueOffset() {
        return maxConsumeQueueOffset;
    }

    public void setMaxConsumeQueueOffset(long maxConsumeQueueOffset) {
        this.maxConsumeQueueOffset = maxConsumeQueueOffset;
    }

    public long getConsumeHistoryOffset() {
        return consumeHistoryOffset;
    }

    public void setConsumeHistoryOffset(long consumeHistoryOffset) {
        this.consumeHistoryOffset = consumeHistoryOffset;
    }

    public int getAckNum() {
        return ackNum;
    }

    public void setAckNum(int ackNum) {
        this.ackNum = ackNum;
    }

    /**
     * The offsets to acknowledge: every offset from the minimum to the maximum consume-queue
     * offset, both included, with no raft entry index.
     */
    public List<MessageOffset> getOffset() {
        // A new list on each call, sized by the range, so a wide range builds a large list.
        List<MessageOffset> range = new ArrayList<MessageOffset>();
        // Inclusive on both ends: min 5 and max 7 give 5, 6 and 7, while a min above the max gives
        // an empty list.
        for (long queueOffset = minConsumeQueueOffset; queueOffset <= maxConsumeQueueOffset; queueOffset++) {
            // Every entry gets raft index 0 as its second argument.
            range.add(new MessageOffset(queueOffset, 0));
        }
        return range;
    }

    @Override
    public String toString() {
        // Prints the bounds and the count but not the expanded offset list.
        return "ConsumerAck{" +
                "topic='" + topic + '\'' +
                ", groupName='" + groupName + '\'' +
                ", domain='" + domain + '\'' +
                ", consumerId='" + consumerId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", queueId=" + queueId +
                ", minConsumeQueueOffset=" + minConsumeQueueOffset +
                ", maxConsumeQueueOffset=" + maxConsumeQueueOffset +
                ", consumeHistoryOffset=" + consumeHistoryOffset +
                ", ackNum=" + ackNum +
                '}';
    }
}
