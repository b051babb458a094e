/*
 * Holds a message position as a pair of a consume-queue offset and a raft log index, plus an
 * optional offset time and message id. Equality, hashing and the text form depend only on the
 * pair, so the two extra fields ride along without changing how offsets compare or print.
 */
package com.pelbevia.client.message;

import java.util.Objects;

public class MessageOffset {
    /**
     * topic对应消息队列下的逻辑offset
     */
    private long consumequeueOffset;
    /**
     * raft日志中对应的index
     */
    private long raftEntryIndex;

    private long offsetTime;

    private String msgId;

    /**
     * Leaves both offsets and offsetTime at 0 and msgId null until setters run.
     */
    public MessageOffset() {
    }

    public MessageOffset(long consumequeueOffset, long raftEntryIndex) {
        this.consumequeueOffset = consumequeueOffset;
        this.raftEntryIndex = raftEntryIndex;
    }

    public MessageOffset(long consumequeueOffset, long raftEntryIndex, long offsetTime) {
        this.consumequeueOffset = consumequeueOffset;
        this.raftEntryIndex = raftEntryIndex;
        this.offsetTime = offsetTime;
    }

    public long getConsumequeueOffset() {
        return consumequeueOffset;
    }

    public void setConsumequeueOffset(long consumequeueOffset) {
        this.consumequeueOffset = consumequeueOffset;
    }

    public long getRaftEntryIndex() {
        return raftEntryIndex;
    }

    public void setRaftEntryIndex(long raftEntryIndex) {
        this.raftEntryIndex = raftEntryIndex;
    }

    public long getOffsetTime() {
        return offsetTime;
    }

    public void setOffsetTime(long offsetTime) {
        this.offsetTime = offsetTime;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MessageOffset that = (MessageOffset) o;
        // Equality ignores offsetTime and msgId: (5, 12) with msgId "a" equals (5, 12) with msgId
        // "b", and hashCode uses the same two fields so equal objects hash alike; getClass also
        // keeps subclasses from ever matching.
        return consumequeueOffset == that.consumequeueOffset && raftEntryIndex == that.raftEntryIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(consumequeueOffset, raftEntryIndex);
    }

    @Override
    public String toString() {
        return "MessageOffset{" +
                "consumequeueOffset=" + consumequeueOffset +
                ", raftEntryIndex=" + raftEntryIndex +
                '}';
    }
}
