/*
 * Exposes a consumer's group name, id, register type, minimum and maximum consume thread counts,
 * broker info and srv name.
 */
package com.pelbevia.client.request.inner;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.producer.TopicBrokerInfo;

public interface RequestConsumer {
    String getConsumerGroupName();

    String getConsumerId();

    ClientRegisterType getClientRegisterType();

    int getConsumeThreadMin();

    int getConsumeThreadMax();

    TopicBrokerInfo getBrokerInfo();

    String getSrvName();
}
