/*
 * Contract for taking pulled message batches, with their process queue, source entry, pull result
 * and client instance, into consumption, and for stopping it with or without a wait bound in
 * milliseconds.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.consumer.common.ProcessQueue;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.List;

public interface ConsumeMessageService {

    void shutdown();

    void submitConsumeRequest(
            final List<MessageExt> msgs,
            final ProcessQueue processQueue,
            final TopicBrokerInfo mq,
            final boolean dispatchToConsume,
            PullResult pullResult,
            final TLQClientInstance clientInstance);

    void shutdown(long awaitTerminateMillis);
}
