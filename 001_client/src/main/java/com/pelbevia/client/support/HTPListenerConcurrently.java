package com.pelbevia.client.support;

import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.listener.ConsumeConcurrentlyContext;
import com.pelbevia.client.consumer.listener.ConsumeConcurrentlyStatus;

/**
 * Concurrent message listener; HTPListenerContainer wraps it in DefaultMessageListenerConcurrently
 * and returns its status to the push consumer unchanged.
 */
public interface HTPListenerConcurrently<T> extends HTPListener {

    /**
     * This method is called whenever a set of messages are received from broker.
     *
     * @param message the pulled messages
     * @param context the concurrent consume context
     */
    ConsumeConcurrentlyStatus onMessage(final PullResult message, final ConsumeConcurrentlyContext context) ;

}
