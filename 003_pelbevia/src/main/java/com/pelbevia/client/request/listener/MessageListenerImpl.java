/*
 * Adds to MessageListener a callback that takes a PullRequestResult with its RequestContext and
 * returns a ConsumeConcurrentlyStatus.
 */
package com.pelbevia.client.request.listener;

import com.pelbevia.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.pelbevia.client.consumer.listener.MessageListener;
import com.pelbevia.client.request.common.PullRequestResult;

public interface MessageListenerImpl extends MessageListener {
    ConsumeConcurrentlyStatus getMessage(final PullRequestResult msgs, final RequestContext context);
}
