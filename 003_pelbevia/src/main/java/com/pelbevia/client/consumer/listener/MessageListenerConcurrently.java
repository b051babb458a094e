package com.pelbevia.client.consumer.listener;

import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.exception.TLQClientException;

/**
 * Listener for batches that may be handled in parallel; per batch, it returns success or
 * RECONSUME_LATER.
 */
public interface MessageListenerConcurrently extends MessageListener {

    /**
     * It is not recommended to throw exceptions,you can use ConsumeConcurrentlyStatus.RECONSUME_LATER
     * instead,if message consume failed.
     */
    ConsumeConcurrentlyStatus consumeMessage(final PullResult msgs,
                                             final ConsumeConcurrentlyContext context) throws TLQClientException, InterruptedException;
}
