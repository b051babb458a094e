/*
 * Lets a producer read and reset the message count and the byte size of a batch.
 */
package com.pelbevia.client.high.batch;

/**
 * 处理批量
 */
public interface BatchMessageContainer {

    public void clear();

    public boolean isEmpty();

    public int getNumMessagesInBatch();

    public long getCurrentBatchSize();

}
