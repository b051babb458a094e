/*
 * Holds the per-message fields of one trace event as plain mutable properties with no checks; a
 * TraceContext lists one TraceBean per message. In the send hook each bean gets topic, tag,
 * message id, body size and send time, and the other fields keep their defaults (null or 0).
 */
package com.pelbevia.client.trace;

/**
 * The per-message part of a trace record.
 */
public class TraceBean {
    private String topic;
    private String tag;
    private String msgId;
    private String serverMsgId;
    /**
     * Body length in bytes; the send hook writes 0 for a message with no body.
     */
    private int msgSize;
    private long offset;
    private long raftIndex;
    /**
     * Copied from the message's own send time, not from the trace event time.
     */
    private long sendTime;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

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

    public String getServerMsgId() {
        return serverMsgId;
    }

    public void setServerMsgId(String serverMsgId) {
        this.serverMsgId = serverMsgId;
    }

    public int getMsgSize() {
        return msgSize;
    }

    public void setMsgSize(int msgSize) {
        this.msgSize = msgSize;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getRaftIndex() {
        return raftIndex;
    }

    public void setRaftIndex(long raftIndex) {
        this.raftIndex = raftIndex;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }
}
