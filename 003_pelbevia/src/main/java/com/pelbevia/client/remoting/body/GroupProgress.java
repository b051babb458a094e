/*
 * Holds one group's name, consumer offset, message count and a status code exactly as callers set
 * them. Nothing is computed, and toString prints the four fields in order.
 */
package com.pelbevia.client.remoting.body;

public class GroupProgress {
    private String groupName;
    private long consumerOffset;
    private long consumerMsgNum;
    /**
     * A plain int that nothing in this class maps to a meaning; an object never given a status
     * reads 0.
     */
    private int statusCode;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public long getConsumerOffset() {
        return consumerOffset;
    }

    public void setConsumerOffset(long consumerOffset) {
        this.consumerOffset = consumerOffset;
    }

    public long getConsumerMsgNum() {
        return consumerMsgNum;
    }

    public void setConsumerMsgNum(long consumerMsgNum) {
        this.consumerMsgNum = consumerMsgNum;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "GroupProgress{" +
                "groupName='" + groupName + '\'' +
                ", consumerOffset=" + consumerOffset +
                ", consumerMsgNum=" + consumerMsgNum +
                ", statusCode=" + statusCode +
                '}';
    }
}
