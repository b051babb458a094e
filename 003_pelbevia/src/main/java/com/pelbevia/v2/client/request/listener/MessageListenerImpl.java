package com.pelbevia.v2.client.request.listener;

import com.pelbevia.v2.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.pelbevia.v2.client.consumer.listener.MessageListener;
import com.pelbevia.v2.client.request.common.PullRequestResult;

/**
 * Listener variant that takes a whole pull result plus its context instead of single messages.
 */
public interface MessageListenerImpl extends MessageListener {
    /**
     * The returned status tells the caller whether this batch counts as consumed.
     */
    ConsumeConcurrentlyStatus getMessage(final PullRequestResult msgs, final RequestContext context);
}
