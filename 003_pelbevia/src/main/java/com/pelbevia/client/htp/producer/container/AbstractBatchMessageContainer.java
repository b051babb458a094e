package com.pelbevia.client.htp.producer.container;

import com.pelbevia.client.message.Message;
import com.pelbevia.client.utils.MessageUtil;

/**
 * Counts the messages and bytes of the batch being filled and holds them against the limits the
 * producer gives: a number of messages and a number of bytes per batch.
 */
public abstract class AbstractBatchMessageContainer implements BatchMessageContainerBase {

    protected int numMessagesInBatch = 0;

    /**
     * Body plus attribute bytes of the messages in the batch, as MessageUtil counts them.
     */
    protected long currentBatchSizeBytes = 0;

    /**
     * Zero until setProducer runs, so before that haveEnoughSpace returns false and isBatchFull
     * returns true.
     */
    private int maxBatchSize;

    private int maxMsgSize;

    /**
     * The producer passes its largest batch, in messages, and its largest batch, in bytes.
     */
    @Override
    public void setProducer(int index, int totalSite) {
        this.maxBatchSize = index;
        this.maxMsgSize = totalSite;
    }

    /**
     * True when the message fits next to those already in the batch.
     */
    @Override
    public boolean haveEnoughSpace(Message msg) {
        // Example: with limits of 3 messages and 1000 bytes and two messages holding 900 bytes, a
        // 100-byte message fits and a 101-byte one does not.
        return numMessagesInBatch < maxBatchSize
                && currentBatchSizeBytes + MessageUtil.getMessageSize(msg) <= maxMsgSize;
    }

    /**
     * True once either limit is reached, so the batch should go out.
     */
    protected boolean isBatchFull() {
        // addMsg does not check these limits, so the counts can pass them. The >= comparison still
        // reports full in that case.
        return numMessagesInBatch >= maxBatchSize || currentBatchSizeBytes >= maxMsgSize;
    }

    @Override
    public int getNumMessagesInBatch() {
        return numMessagesInBatch;
    }

    @Override
    public long getCurrentBatchSize() {
        return currentBatchSizeBytes;
    }
}
