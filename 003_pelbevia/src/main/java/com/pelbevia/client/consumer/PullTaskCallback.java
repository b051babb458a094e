/*
 * Work run for one topic-broker pair on each scheduled pull; the context lets it set the delay
 * before the next run.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.producer.TopicBrokerInfo;

public interface PullTaskCallback {

    void doPullTask(final TopicBrokerInfo topicBrokerInfo, final PullTaskContext context);
}
