package com.pelbevia.client.consumer.listener;

import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.exception.TLQClientException;

/**
 * Listener for batches that must keep their order; per batch, it returns success or
 * RECONSUME_LATER.
 */
public interface MessageListenerOrderly extends MessageListener {

    /**
     * It is not recommended to throw exceptions,you can use ConsumeOrderlyStatus.RECONSUME_LATER
     * instead,if message consume failed.
     */
    ConsumeOrderlyStatus consumeMessage(final PullResult msgs, final ConsumeOrderlyContext context)
            throws TLQClientException, InterruptedException;
}
