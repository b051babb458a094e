package com.pelbevia.client.admin;

/**
 * The offset found for a searched timestamp, with the timestamp of the message at that offset.
 */
public class OffsetAndTimestamp {
    private final long offset;
    private final long timestamp;

    /**
     * Both values are stored as given, with no range check, and never change afterwards.
     */
    public OffsetAndTimestamp(long offset, long timestamp) {
        this.offset = offset;
        this.timestamp = timestamp;
    }

    public long getOffset() {
        return offset;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "OffsetAndTimestamp{offset=" + offset + ", timestamp=" + timestamp + '}';
    }
}
