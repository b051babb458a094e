/*
 * Carries counters and a time for one namespace and topic pair as a mutable bean whose setters
 * store values as given. No field is computed from another, so a reader of this object gets
 * exactly the numbers that were put in.
 */
package com.pelbevia.client.remoting.body;

public class ScheduleMsgStatistic {
    /**
     * The three counts are set independently, and nothing here keeps deliveredNum plus failedNum
     * within msgNum.
     */
    private long msgNum;
    private long deliveredNum;
    private long failedNum;
    private long maxTime;
    private String namespace;
    private String topic;

    public long getMsgNum() {
        return msgNum;
    }

    public void setMsgNum(long msgNum) {
        this.msgNum = msgNum;
    }

    public long getDeliveredNum() {
        return deliveredNum;
    }

    public void setDeliveredNum(long deliveredNum) {
        this.deliveredNum = deliveredNum;
    }

    public long getFailedNum() {
        return failedNum;
    }

    public void setFailedNum(long failedNum) {
        this.failedNum = failedNum;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    @Override
    public String toString() {
        // Prints the fields in declaration order, with namespace and topic wrapped in single
        // quotes.
        return "ScheduleMsgStatistic{" +
                "msgNum=" + msgNum +
                ", deliveredNum=" + deliveredNum +
                ", failedNum=" + failedNum +
                ", maxTime=" + maxTime +
                ", namespace='" + namespace + '\'' +
                ", topic='" + topic + '\'' +
                '}';
    }
}
