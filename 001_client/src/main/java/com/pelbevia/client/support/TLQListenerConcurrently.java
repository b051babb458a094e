package com.pelbevia.client.support;

import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.listener.ConsumeConcurrentlyStatus;

/**
 * Concurrent listener without a consume context; whatever status it returns is the only result of
 * each pulled batch.
 */
public interface TLQListenerConcurrently<T> extends TLQListener {

    /**
     * This method is called whenever a set of messages are received from broker.
     *
     * @param message the pulled messages
     */
    ConsumeConcurrentlyStatus onMessage(final PullResult message) ;

}
