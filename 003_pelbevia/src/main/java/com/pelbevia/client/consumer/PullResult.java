/*
 * Carries what one pull brought back, filled through setters after being built with only the
 * status, and perhaps the topic. The two builders derive data from the found list and the copied
 * identity fields. buildOffsetList reads each message's own offset. buildAckInfo copies the queue
 * offset range, history offset and identity into a new ConsumerAck whose count is the list size.
 * aclErrorCode reads only the broker status code. A null found list is treated as empty by both
 * builders and by toString.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.enums.ResponseCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of one pull: its status, the messages found, the offsets the broker reported, the
 * broker's status code, and the topic, group, domain, queue, consumer and client the messages
 * were pulled for.
 */
public class PullResult {
    private PullStatus pullStatus;
    /**
     * Null until set, and it may stay null for a pull that found nothing; every method here allows
     * for that.
     */
    private List<MessageExt> msgFoundList;
    /**
     * Lower end of the consume-queue range copied into the ack; ConsumerAck.getOffset expands
     * min..max inclusively, so 10 and 12 give offsets 10, 11 and 12.
     */
    private long minConsumeQueueOffset;
    private long maxConsumeQueueOffset;
    /**
     * Offsets that carry a raft entry index, kept apart from the plain queue offsets above and not
     * copied into the ack.
     */
    private MessageOffset minConsumeOffset;
    private MessageOffset maxConsumeOffset;
    /**
     * Highest offset among the messages of this batch; (0, 0) until a batch sets it.
     */
    private MessageOffset maxBatchConsumeOffset = new MessageOffset(0, 0);
    /**
     * Passed unchanged inside the ack built by buildAckInfo.
     */
    private long consumeHistoryOffset;
    /**
     * Broker response code, 0 until set; aclErrorCode is the only method here that reads it.
     */
    private int statueCode;
    private Integer requestId;
    private String topic;
    private String groupName;
    private String domain;
    private int queueId;
    private String consumerId;
    private String clientId;
    private TopicBrokerInfo messageQueue;

    /**
     * Every other field keeps its Java default (null list and strings, 0 offsets and codes); only
     * maxBatchConsumeOffset is preset.
     */
    public PullResult(PullStatus pullStatus) {
        this.pullStatus = pullStatus;
    }

    /**
     * For a pull that found no topic yet: the topic field holds the subscription (or its rule).
     */
    public PullResult(PullStatus pullStatus, String topic) {
        this.pullStatus = pullStatus;
        this.topic = topic;
    }

    /**
     * True when the broker refused the pull for account or permission reasons.
     */
    public boolean aclErrorCode() {
        // Checks the stored code against five permission or auth codes; any other code gives
        // false.
        return statueCode == ResponseCode.CB_AUTH_FAILED.getStateCode()
                || statueCode == ResponseCode.CB_PERM_ADMIN_DENY.getStateCode()
                || statueCode == ResponseCode.CB_PERM_GROUP_DENY.getStateCode()
                || statueCode == ResponseCode.CB_PERM_DOMAIN_DENY.getStateCode()
                || statueCode == ResponseCode.CB_PERM_TOPIC_DENY.getStateCode();
    }

    /**
     * The offset of each message found, in list order.
     */
    public List<MessageOffset> buildOffsetList() {
        // A fresh list on each call, so changing it leaves this result untouched.
        List<MessageOffset> offsetList = new ArrayList<MessageOffset>();
        // No list means an empty result, not null.
        if (msgFoundList != null) {
            for (MessageExt messageExt : msgFoundList) {
                // Taken from each message rather than from the min and max fields, so the offsets
                // follow list order.
                offsetList.add(messageExt.getOffset());
            }
        }
        return offsetList;
    }

    /**
     * An acknowledgement of every message found, for the topic, group and consumer of this result.
     */
    public ConsumerAck buildAckInfo() {
        // Built anew on every call; later changes to this result do not reach an ack already
        // built.
        ConsumerAck consumerAck = new ConsumerAck();
        consumerAck.setTopic(topic);
        consumerAck.setGroupName(groupName);
        consumerAck.setDomain(domain);
        consumerAck.setQueueId(queueId);
        consumerAck.setConsumerId(consumerId);
        consumerAck.setClientId(clientId);
        // The range goes in as stored, with no check that min is at most max or that it matches
        // the messages found.
        consumerAck.setMinConsumeQueueOffset(minConsumeQueueOffset);
        consumerAck.setMaxConsumeQueueOffset(maxConsumeQueueOffset);
        consumerAck.setConsumeHistoryOffset(consumeHistoryOffset);
        // Count of messages, not the width of the range: three messages with min 10 and max 14
        // still give 3, and a null list gives 0.
        consumerAck.setAckNum(msgFoundList == null ? 0 : msgFoundList.size());
        return consumerAck;
    }

    public PullStatus getPullStatus() {
        return pullStatus;
    }

    public void setPullStatus(PullStatus pullStatus) {
        this.pullStatus = pullStatus;
    }

    public List<MessageExt> getMsgFoundList() {
        return msgFoundList;
    }

    public void setMsgFoundList(List<MessageExt> msgFoundList) {
        this.msgFoundList = msgFoundList;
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

    public MessageOffset getMinConsumeOffset() {
        return minConsumeOffset;
    }

    public void setMinConsumeOffset(MessageOffset minConsumeOffset) {
        this.minConsumeOffset = minConsumeOffset;
    }

    public MessageOffset getMaxConsumeOffset() {
        return maxConsumeOffset;
    }

    public void setMaxConsumeOffset(MessageOffset maxConsumeOffset) {
        this.maxConsumeOffset = maxConsumeOffset;
    }

    public MessageOffset getMaxBatchConsumeOffset() {
        return maxBatchConsumeOffset;
    }

    public void setMaxBatchConsumeOffset(MessageOffset maxBatchConsumeOffset) {
        this.maxBatchConsumeOffset = maxBatchConsumeOffset;
    }

    public long getConsumeHistoryOffset() {
        return consumeHistoryOffset;
    }

    public void setConsumeHistoryOffset(long consumeHistoryOffset) {
        this.consumeHistoryOffset = consumeHistoryOffset;
    }

    public int getStatueCode() {
        return statueCode;
    }

    public void setStatueCode(int statueCode) {
        this.statueCode = statueCode;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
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

    public int getQueueId() {
        return queueId;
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

    public TopicBrokerInfo getMessageQueue() {
        return messageQueue;
    }

    public void setMessageQueue(TopicBrokerInfo messageQueue) {
        this.messageQueue = messageQueue;
    }

    @Override
    public String toString() {
        // Prints the list size rather than the messages, and "null" when there is no list, which
        // keeps the log line short.
        return "PullResult [pullStatus=" + pullStatus + ", statueCode=" + statueCode + ", topic=" + topic
                + ", groupName=" + groupName + ", minConsumeQueueOffset=" + minConsumeQueueOffset
                + ", maxConsumeQueueOffset=" + maxConsumeQueueOffset + ", msgFoundList="
                + (msgFoundList == null ? null : msgFoundList.size()) + "]";
    }
}
