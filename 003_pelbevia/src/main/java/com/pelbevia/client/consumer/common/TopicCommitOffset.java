package com.pelbevia.client.consumer.common;

/**
 * The offset a consumer group commits, or has committed, for one topic.
 */
public class TopicCommitOffset {
    /**
     * Final with no setter, so an instance never changes after construction.
     */
    private final long offset;

    public TopicCommitOffset(long offset) {
        this.offset = offset;
    }

    public long getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "TopicCommitOffset{offset=" + offset + '}';
    }
}
