/*
 * Declares how a pulled batch of messages is handed off for consumption, together with its process
 * queue, broker info, dispatch flag, pull result and client instance, plus a shutdown call.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.consumer.common.ProcessQueue;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.List;

public interface ConsumeMessageService {
    void shutdown();
    void submitConsumeRequest(List<MessageExt> msgs, final ProcessQueue processQueue,
                              final TopicBrokerInfo TopicBrokerInfo, final boolean dispathToConsume, PullResult pullFileResult, TLQClientInstance tongInstance);
}
