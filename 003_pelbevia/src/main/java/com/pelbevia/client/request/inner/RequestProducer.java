/*
 * Exposes a producer's id, send-failure retry count and srv name, picks a TopicBrokerInfo for
 * given zones, and registers a producer with a broker.
 */
package com.pelbevia.client.request.inner;

import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.List;

public interface RequestProducer {
    String getProducerId();

    int getRetryTimesWhenSendFailed();

    TopicBrokerInfo selectOneMessageQueueForTopicPublishInfo(List<String> zones);

    boolean clientRegisterToBroker(TopicBrokerInfo before, RequestProducer requestProducer);

    String getSrvName();
}
