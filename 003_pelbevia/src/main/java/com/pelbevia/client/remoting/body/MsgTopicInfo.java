/*
 * Describes one topic by its name, its message count and the MessageOffset values at each end of
 * its range. An object is built through one of three constructors or through the setters, and
 * toString prints the offsets through MessageOffset's own string form.
 */
package com.pelbevia.client.remoting.body;

import com.pelbevia.client.message.MessageOffset;

public class MsgTopicInfo {

    private String topicName;

    private long msgNum;

    private MessageOffset minOffset;

    private MessageOffset maxOffset;

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public long getMsgNum() {
        return msgNum;
    }

    public void setMsgNum(long msgNum) {
        this.msgNum = msgNum;
    }

    public MessageOffset getMinOffset() {
        return minOffset;
    }

    public void setMinOffset(MessageOffset minOffset) {
        this.minOffset = minOffset;
    }

    public MessageOffset getMaxOffset() {
        return maxOffset;
    }

    public void setMaxOffset(MessageOffset maxOffset) {
        this.maxOffset = maxOffset;
    }

    public MsgTopicInfo() {
    }


    /**
     * Use this when the offsets are unknown; minOffset and maxOffset stay null until they are set.
     */
    public MsgTopicInfo(String topicName, long msgNum) {
        this.topicName = topicName;
        this.msgNum = msgNum;
    }

    /**
     * Nothing compares minOffset with maxOffset or checks msgNum against them; the values are kept
     * as passed.
     */
    public MsgTopicInfo(String topicName, long msgNum, MessageOffset minOffset, MessageOffset maxOffset) {
        this.topicName = topicName;
        this.msgNum = msgNum;
        this.minOffset = minOffset;
        this.maxOffset = maxOffset;
    }

    @Override
    public String toString() {
        return "MsgTopicInfo{" +
                "topicName='" + topicName + '\'' +
                ", msgNum=" + msgNum +
                ", minOffset=" + minOffset +
                ", maxOffset=" + maxOffset +
                '}';
    }
}
