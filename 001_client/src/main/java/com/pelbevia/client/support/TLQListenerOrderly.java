/*
 * Handler contract for orderly consumption that receives each pulled batch and returns an orderly
 * status.
 */
package com.pelbevia.client.support;

import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.listener.ConsumeOrderlyStatus;

public interface TLQListenerOrderly<T> extends TLQListener {

    ConsumeOrderlyStatus onMessage(PullResult pullResult);
}
