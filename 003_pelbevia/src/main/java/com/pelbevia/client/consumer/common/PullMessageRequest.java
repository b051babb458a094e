package com.pelbevia.client.consumer.common;

import com.pelbevia.client.message.MessageOffset;

/**
 * What a consumer asks one broker for in a pull: who pulls, from which topic or queue, from which
 * offset, how many messages, and how long the broker may hold the request.
 */
public class PullMessageRequest {
    private String clientId;
    private String consumerId;
    private String topic;
    private String groupName;
    private String domain;
    private String brokerName;
    private int pullNum;
    private int recvBufSize;
    private int consumeFlag;
    private int queid;
    private boolean autoCommit;
    private int consumeModeInt;
    /**
     * Seconds the broker may hold the pull while it has no message; 0 answers at once.
     */
    private int suspendTimeout;
    /**
     * Null until setOffset or setConsumeQueOffset is called. Both write this field, so the later
     * call wins.
     */
    private MessageOffset offset;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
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

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public int getPullNum() {
        return pullNum;
    }

    public void setPullNum(int pullNum) {
        this.pullNum = pullNum;
    }

    public int getRecvBufSize() {
        return recvBufSize;
    }

    public void setRecvBufSize(int recvBufSize) {
        this.recvBufSize = recvBufSize;
    }

    public int getConsumeFlag() {
        return consumeFlag;
    }

    public void setConsumeFlag(int consumeFlag) {
        this.consumeFlag = consumeFlag;
    }

    public int getQueid() {
        return queid;
    }

    public void setQueid(int queid) {
        this.queid = queid;
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public int getConsumeModeInt() {
        return consumeModeInt;
    }

    public void setConsumeModeInt(int consumeModeInt) {
        this.consumeModeInt = consumeModeInt;
    }

    public int getSuspendTimeout() {
        return suspendTimeout;
    }

    /**
     * Seconds here, not the milliseconds PullRequest uses. For example, 15000 ms there is 15 here.
     */
    public void setSuspendTimeout(int suspendTimeout) {
        this.suspendTimeout = suspendTimeout;
    }

    public MessageOffset getOffset() {
        return offset;
    }

    public void setOffset(MessageOffset offset) {
        this.offset = offset;
    }

    /**
     * A bare consume-queue offset, or a pull-type marker such as -1, with no raft entry index.
     */
    public void setConsumeQueOffset(long consumeQueOffset) {
        // Discards any raft entry index set earlier. For example, setConsumeQueOffset(-1) gives
        // MessageOffset(-1, 0).
        this.offset = new MessageOffset(consumeQueOffset, 0);
    }
}
