/*
 * Carries per-message system properties such as tag, delay level, message id, retry count, dead
 * letter queue, source topic and domain, send and deliver times, communication mode and a
 * msgidOffset string. It is a mutable bean with a getter and setter for each field and no
 * validation in any setter, plus a toString summary.
 */
package com.pelbevia.client.remoting.common;

import com.pelbevia.client.common.CommunicationMode;

public class SystemProperties {
    /**
     * 消息的标签，一般用于筛选
     */
    private String tag;
    /**
     * 消息的延迟等级
     */
    private Integer delayLevel;
    /**
     * 消息唯一标识
     */
    private String msgId;
    /**
     * 客户端消费消息重试次数
     */
    private Integer reconsumeTimes;
    /**
     * 死信队列
     */
    private DeadLetterQueue deadLetterQueue;
    /**
     * 源 topic，保存消息源队列的 topic
     */
    private String sourceTopic;
    /**
     * 消息源域名
     */
    private String sourceDomain;
    /**
     * 消息的发送时间
     */
    private long sendTime;
    /**
     * 消息的实际投递时间
     */
    private long deliverTime;

    /**
     * Null until set, and not part of toString.
     */
    private CommunicationMode communicationMode;

    /**
     * Stored apart from msgId; setting one never changes the other.
     */
    private String msgidOffset;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /**
     * Returns null when no delay level was set, since the field is a boxed Integer; unboxing it
     * into an int would then throw NullPointerException.
     */
    public Integer getDelayLevel() {
        return delayLevel;
    }

    public void setDelayLevel(Integer delayLevel) {
        this.delayLevel = delayLevel;
    }

    /**
     * Like delayLevel, null until set, so a caller counting retries must handle null rather than
     * assume 0.
     */
    public Integer getReconsumeTimes() {
        return reconsumeTimes;
    }

    public void setReconsumeTimes(Integer reconsumeTimes) {
        this.reconsumeTimes = reconsumeTimes;
    }

    public String getSourceDomain() {
        return sourceDomain;
    }

    public void setSourceDomain(String sourceDomain) {
        this.sourceDomain = sourceDomain;
    }

    public DeadLetterQueue getDeadLetterQueue() {
        return deadLetterQueue;
    }

    public void setDeadLetterQueue(DeadLetterQueue deadLetterQueue) {
        this.deadLetterQueue = deadLetterQueue;
    }

    public String getSourceTopic() {
        return sourceTopic;
    }

    public void setSourceTopic(String sourceTopic) {
        this.sourceTopic = sourceTopic;
    }

    /**
     * Unlike the boxed fields, sendTime and deliverTime are primitive longs that read 0 when never
     * set, so 0 and an unset time look the same.
     */
    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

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

    @Override
    public String toString() {
        // Quotes the string fields and prints null for unset references; deadLetterQueue,
        // communicationMode and msgidOffset are left out.
        return "SystemProperties{" +
                "tag='" + tag + '\'' +
                ", delayLevel=" + delayLevel +
                ", msgId='" + msgId + '\'' +
                ", reconsumeTimes=" + reconsumeTimes +
                ", sourceTopic='" + sourceTopic + '\'' +
                ", sourceDomain='" + sourceDomain + '\'' +
                ", sendTime=" + sendTime +
                ", deliverTime=" + deliverTime +
                '}';
    }
}
