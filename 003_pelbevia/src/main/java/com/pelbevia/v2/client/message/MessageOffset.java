/*
 * Mutable holder pairing two long positions for a message, a consumequeue offset and a raft entry
 * index, with a readable toString.
 */
package com.pelbevia.v2.client.message;

public class MessageOffset {

    /**
     * Offset of the broker consumequeue store
     */
    private long consumequeueOffset;

    /**
     * Raft offset of the node's log entry index
     */
    private long raftEntryIndex;

    /**
     * Both positions start at 0, so an unset value reads the same as a real zero.
     */
    public MessageOffset() {

    }

    /**
     * Consumequeue offset comes first, then the raft index; both are longs, so swapped arguments
     * still compile.
     */
    public MessageOffset(long consumequeueOffset, long raftEntryIndex) {
        this.consumequeueOffset = consumequeueOffset;
        this.raftEntryIndex = raftEntryIndex;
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

    @Override
    public String toString() {
        return "MessageOffset{" +
            "consumequeueOffset=" + consumequeueOffset +
            ", raftEntryIndex=" + raftEntryIndex +
            '}';
    }
}
