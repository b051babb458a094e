package com.pelbevia.v2.client.remoting.common;

import com.pelbevia.v2.client.common.CommunicationMode;

/**
 * The Java Inner implementation of System Properties.
 */
public class SystemProperties {
    /**
     * Plain mutable holder with no synchronization and no validation; every field starts as null,
     * zero or unset until a setter runs.
     */
    private String tag;
    /**
     * Boxed Integer so that an unset delay level stays null rather than reading as 0.
     */
    private Integer delayLevel;
    private String msgId;
    /**
     * Boxed like delayLevel, so null means never set and callers unboxing it must check for null
     * first.
     */
    private Integer reconsumeTimes;
    private DeadLetterQueue deadLetterQueue;
    private String sourceTopic;
    private String sourceDomain;
    /**
     * Primitive long, so an unset send time reads as 0 and cannot be told apart from an explicit
     * 0.
     */
    private long sendTime;
    private long deliverTime;
    private CommunicationMode communicationMode;

    /**
     * Kept as a String, with no parsing or format check on set.
     */
    private String msgidOffset;

    /**
     * Access for tag property id
     *
     * @return the tag of System Property
     */
    public String getTag() {
        return tag;
    }

    /**
     * Set tag property value
     *
     * @param tag the specified tag value
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Access for messageId property id
     *
     * @return the messageId of System Property
     */
    public String getMsgId() {
        return msgId;
    }

    /**
     * Set messageId property value
     *
     * @param msgId the specified messageId value
     */
    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /**
     * Access for delayLevel property id
     *
     * @return the delayLevel of System Property
     */
    public Integer getDelayLevel() {
        return delayLevel;
    }

    /**
     * Set delayLevel property value
     *
     * @param delayLevel the specified delayLevel value
     */
    public void setDelayLevel(Integer delayLevel) {
        this.delayLevel = delayLevel;
    }

    /**
     * Access for reconsumeTimes property id
     *
     * @return the reconsumeTimes of System Property
     */
    public Integer getReconsumeTimes() {
        return reconsumeTimes;
    }

    /**
     * Set reconsumeTimes property value
     *
     * @param reconsumeTimes the specified reconsumeTimes value
     */
    public void setReconsumeTimes(Integer reconsumeTimes) {
        this.reconsumeTimes = reconsumeTimes;
    }

    /**
     * Access for sourceDomain property id
     *
     * @return the sourceDomain of System Property
     */
    public String getSourceDomain() {
        return sourceDomain;
    }

    /**
     * Set sourceDomain property value
     *
     * @param sourceDomain the specified sourceDomain value
     */
    public void setSourceDomain(String sourceDomain) {
        this.sourceDomain = sourceDomain;
    }

    /**
     * Access for deadLetterQueue property id
     *
     * @return the deadLetterQueue of System Property
     */
    public DeadLetterQueue getDeadLetterQueue() {
        return deadLetterQueue;
    }

    /**
     * Set deadLetterQueue property value
     *
     * @param deadLetterQueue the specified deadLetterQueue value
     */
    public void setDeadLetterQueue(DeadLetterQueue deadLetterQueue) {
        this.deadLetterQueue = deadLetterQueue;
    }

    /**
     * Access for sourceTopic property id
     *
     * @return the sourceTopic of System Property
     */
    public String getSourceTopic() {
        return sourceTopic;
    }

    /**
     * Set sourceTopic property value
     *
     * @param sourceTopic the specified sourceTopic value
     */
    public void setSourceTopic(String sourceTopic) {
        this.sourceTopic = sourceTopic;
    }

    /**
     * Access for sendTime property id
     *
     * @return the sendTime of System Property
     */
    public long getSendTime() {
        return sendTime;
    }

    /**
     * Set sendTime property value
     *
     * @param sendTime the specified sendTime value
     */
    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    /**
     * Starts as null until set.
     */
    public CommunicationMode getCommunicationMode() {
        return communicationMode;
    }

    public void setCommunicationMode(CommunicationMode communicationMode) {
        this.communicationMode = communicationMode;
    }

    public String getMsgidOffset() {
        return msgidOffset;
    }

    public void setMsgidOffset(String msgidOffset) {
        this.msgidOffset = msgidOffset;
    }

    public long getDeliverTime() {
        return deliverTime;
    }

    public void setDeliverTime(long deliverTime) {
        this.deliverTime = deliverTime;
    }

    /**
     * communicationMode and msgidOffset are left out of this text, so two instances differing only
     * in those fields print the same.
     */
    @Override
    public String toString() {
        return "SystemProperties{" +
                "tag='" + tag + '\'' +
                ", delayLevel=" + delayLevel +
                ", msgId='" + msgId + '\'' +
                ", reconsumeTimes=" + reconsumeTimes +
                ", deadLetterQueue=" + deadLetterQueue +
                ", sourceTopic='" + sourceTopic + '\'' +
                ", sourceDomain='" + sourceDomain + '\'' +
                ", sendTime=" + sendTime +
                ", deliverTime=" + deliverTime +
                '}';
    }
}
