package com.pelbevia.client.message;

/**
 * Message as seen after the broker has stored it, adding broker, queue and offset details. Several
 * fields are only stored here; the broker ID and send time read and write other state.
 */
public class MessageExt extends Message{
    private static final long serialVersionUID = 5720810158625748049L;

    /**
     * The time of actually sending the message into broker
     */
    private int time;
    /**
     * Where the message came from
     */
    private String srcNode;
    /**
     * Offset in ConsumeQueue
     */
    private long consumeQueueOffset;
    /**
     * The queue id the message was sent to
     */
    private int queueID;

    /**
     * The cluster where the broker came from
     */
    private String cluster;

    /**
     * The namespace where the message came from, equals broker's clusterName by default
     */
    private String domain;

    /**
     * priority usage ： The ID of the broker where the message was sent, uniquely identify one broker, used for deduplicating message
     */
    @Deprecated
    private long brokerId;

    /**
     * Broker's name where message was sent.
     */
    private String brokerName;
    /**
     * Offset in CommitLog
     */
    private long commitLogOffset;

    /**
     * Offset of this message which stores consumequeueOffset or raftEntryIndex,
     * If the log model is raft,it stores raftEntryIndex;
     * If the log model is proxy, it stores consumequeueOffset.
     */
    private MessageOffset offset;

    /**
     * Get the cluster where the message came from.
     *
     * @return cloud node name
     */
    public String getCluster() {
        // May be null when the cluster was never set.
        return cluster;
    }

    /**
     * Set cloud node name where the message came from.
     *
     * @param cluster the cloud node name
     */
    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    /**
     * Overrides only delegate to Message, so the retry count lives in the parent.
     */
    @Override
    public int getReconsumeTimes() {
        return super.getReconsumeTimes();
    }

    @Override
    public void setReconsumeTimes(int reconsumeTimes) {
        super.setReconsumeTimes(reconsumeTimes);
    }

    /**
     * Get the namespace where the message came from, equals broker's clusterName by default.
     *
     * @return the namespace which message came from
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Set the namespace where the message came from.
     *
     * @param domain the namespace which the message came from
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Get the ID of the broker where the message was sent, uniquely identify one broker, used for deduplicating message
     *
     * @return brokerID parsed from the broker name, or 0 if it is not a number.
     */
    @Deprecated
    public long getBrokerId() {
        // The broker ID is not kept in the brokerId field. It is parsed back from brokerName, so
        // setBrokerName and setBrokerId overwrite each other.
        try {
            // A null or non-numeric name, such as "broker-a", throws inside parseLong and is
            // caught below.
            return Long.parseLong(brokerName);
        } catch (Exception e) {
            // Any parse failure gives 0, so 0 also means "no numeric broker name".
            return 0;
        }
    }

    /**
     * Set the ID of the broker where the message was sent, uniquely identify one broker, used for deduplicating message
     *
     * @param brokerId the brokerID, stored as the broker name
     */
    @Deprecated
    public void setBrokerId(long brokerId) {
        // For example, setBrokerId(7) stores "7" as the broker name, and getBrokerId then returns
        // 7.
        this.brokerName = String.valueOf(brokerId);
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public long getCommitLogOffset() {
        return commitLogOffset;
    }

    public void setCommitLogOffset(long commitLogOffset) {
        this.commitLogOffset = commitLogOffset;
    }

    /**
     * Get the time of actually sending the message into Broker
     *
     * @return timestamp
     */
    @Deprecated
    public int getTime() {
        // Reads the parent's send time and casts it to int. Values above Integer.MAX_VALUE wrap,
        // so a millisecond timestamp does not fit here.
        return (int)super.getSendTime();
    }

    /**
     *  Set the time of actually sending the message into Broker
     *  usage: Consumer execution for message filter.
     * @param time timestamp
     */
    @Deprecated
    public void setTime(int time) {
        // Writes into the parent's send time, not into the time field, which keeps its default of
        // 0.
        super.setSendTime(time);
    }

    /**
     * Get where the message came from
     *
     * @return the source node which message came from
     */
    public String getSrcNode() {
        return srcNode;
    }

    /**
     * Set the source node happened to produce message.
     * usage: Consumer execution for message filter.
     *
     * @param srcNode source node which produced message
     */
    public void setSrcNode(String srcNode) {
        this.srcNode = srcNode;
    }

    /**
     * Get the logic offset
     *
     * @return logic offset in long.
     *
     */
    public long getConsumeQueueOffset() {
        return consumeQueueOffset;
    }

    /**
     * Set the logic offset
     *
     * @param consumeQueueOffset the logic offset in long.
     */
    public void setConsumeQueueOffset(long consumeQueueOffset) {
        this.consumeQueueOffset = consumeQueueOffset;
    }

    /**
     * Get the queue id where the message was stored in.
     *
     * @return queue id
     */
    public int getQueueID() {
        return queueID;
    }

    /**
     * Set the queue id which message was stored in.
     *
     * @param queueID the queue id
     */
    public void setQueueID(int queueID) {
        this.queueID = queueID;
    }

    /**
     * Holds either a consume queue offset or a raft entry index, depending on the log model. It
     * may be null when never set.
     */
    public MessageOffset getOffset() {
        return offset;
    }

    public void setOffset(MessageOffset offset) {
        this.offset = offset;
    }

    /**
     * The id the broker side gives the stored message, the one set as the message's offset id when
     * it is pulled.
     */
    public String getServerMsgId() {
        return getMsgidOffset();
    }

    @Override
    public String toString() {
        // Prints the time and brokerId fields, which no setter in this class writes, so both show
        // 0 whatever getTime or getBrokerId return. The body is decoded with the platform charset
        // and a null body throws here.
        return "MessageExt{" + "time=" + time + ",reconsumeTimes=" + getReconsumeTimes() + ", consumeQueueOffset=" + consumeQueueOffset + ", queueID=" + queueID + ", cluster=" + cluster + ", namespace=" + domain + ", brokerId=" + brokerId
            + ", commitLogOffset=" + commitLogOffset + ", Message{" + "  topic='" + getTopic() + '\'' + ", attr="
            + getAttr() + ", userAttr=" + getUserAttr() + ", body=" + new String(getBody()) + ", msgId='" + getMsgId() + '\'' + ", properties='" + getProperties() + '\'' + ", systemProperties='" + getSystemProperties().toString() + '\'' + '}' + '}';
    }
}
