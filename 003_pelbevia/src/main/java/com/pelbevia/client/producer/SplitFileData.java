package com.pelbevia.client.producer;

/**
 * One segment of a file cut for upload: the byte range [startPosition, endPosition) and its place
 * among the segments, counted from 0.
 */
public class SplitFileData {
    private final long startPosition;
    private final long endPosition;
    private final int index;

    /**
     * Length is endPosition minus startPosition. For example, 0 and 209715200 describe one 200 MiB
     * segment with index 0.
     */
    public SplitFileData(long startPosition, long endPosition, int index) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.index = index;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public int getIndex() {
        return index;
    }
}
