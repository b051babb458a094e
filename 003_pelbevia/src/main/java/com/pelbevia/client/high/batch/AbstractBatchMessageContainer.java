package com.pelbevia.client.high.batch;

import com.pelbevia.client.high.producer.TLQHighLevelProducer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.utils.MessageUtil;

/**
 * Counts the messages and bytes of the batch being filled and holds them against the producer's
 * limits: at most getBatchingMaxMessages messages and getMaxMessageSize bytes per batch.
 */
public abstract class AbstractBatchMessageContainer implements BatchMessageContainerBase {

    /**
     * Subclasses keep this and currentBatchSizeBytes in step with the stored messages and reset
     * both on clear.
     */
    protected int numMessagesInBatch = 0;

    /**
     * Body plus attribute bytes of the messages in the batch, as MessageUtil counts them.
     */
    protected long currentBatchSizeBytes = 0;

    /**
     * Must be set before haveEnoughSpace or isBatchFull is called, as both read its limits.
     */
    private TLQHighLevelProducer producer;

    @Override
    public void setProducer(TLQHighLevelProducer producer) {
        this.producer = producer;
    }

    /**
     * True when the message fits next to those already in the batch.
     */
    @Override
    public boolean haveEnoughSpace(Message msg) {
        // E.g. with a 1000-byte limit and 900 bytes held, a 100-byte message fits and a 101-byte
        // one does not.
        return numMessagesInBatch < producer.getBatchingMaxMessages()
                && currentBatchSizeBytes + MessageUtil.getMessageSize(msg) <= producer.getMaxMessageSize();
    }

    /**
     * True once either limit is reached, so the batch should go out.
     */
    protected boolean isBatchFull() {
        // Uses >=, so reaching either limit exactly counts as full.
        return numMessagesInBatch >= producer.getBatchingMaxMessages()
                || currentBatchSizeBytes >= producer.getMaxMessageSize();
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
