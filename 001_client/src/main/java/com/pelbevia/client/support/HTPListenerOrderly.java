package com.pelbevia.client.support;

import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.listener.ConsumeOrderlyContext;
import com.pelbevia.client.consumer.listener.ConsumeOrderlyStatus;

/**
 * This interface defines orderly message listener, receiving messages from broker.
 */
public interface HTPListenerOrderly<T> extends HTPListener {

    /**
     * This method is called whenever a set of messages are received from broker.
     *
     * @param message the pulled messages
     * @param context the orderly consume context
     */
    ConsumeOrderlyStatus onMessage(final PullResult message, final ConsumeOrderlyContext context) ;

}
