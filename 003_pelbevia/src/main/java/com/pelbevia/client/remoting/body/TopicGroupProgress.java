/*
 * Describes one topic's offset range and total message count, together with a list of per-group
 * progress entries, as a mutable bean with plain setters.
 */
package com.pelbevia.client.remoting.body;

import java.util.List;

public class TopicGroupProgress {
    private String topic;
    /**
     * Stored as given and not computed from minOffset and maxOffset, so nothing here ties it to
     * their span.
     */
    private long msgTotalNum;
    private long minOffset;
    private long maxOffset;
    /**
     * Kept by reference; toString prints it through List.toString, which calls each entry's own
     * toString.
     */
    private List<GroupProgress> groupProgress;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public long getMsgTotalNum() {
        return msgTotalNum;
    }

    public void setMsgTotalNum(long msgTotalNum) {
        this.msgTotalNum = msgTotalNum;
    }

    public List<GroupProgress> getGroupProgress() {
        return groupProgress;
    }

    public void setGroupProgress(List<GroupProgress> groupProgress) {
        this.groupProgress = groupProgress;
    }

    public long getMinOffset() {
        return minOffset;
    }

    public void setMinOffset(long minOffset) {
        this.minOffset = minOffset;
    }

    public long getMaxOffset() {
        return maxOffset;
    }

    public void setMaxOffset(long maxOffset) {
        this.maxOffset = maxOffset;
    }

    @Override
    public String toString() {
        return "TopicGroupProgress{" +
                "topic='" + topic + '\'' +
                ", msgTotalNum=" + msgTotalNum +
                ", minOffset=" + minOffset +
                ", maxOffset=" + maxOffset +
                ", groupProgress=" + groupProgress +
                '}';
    }
}
