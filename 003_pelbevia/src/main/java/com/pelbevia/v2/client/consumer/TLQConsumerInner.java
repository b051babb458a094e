/*
 * Declares what the client internals read from, and ask of, a consumer. That covers identity
 * (group, consumer and client ids), domain and cluster, pull, subscribe and protocol types, the
 * allocation strategy, the offset store and the subscription map. It also covers rebalancing,
 * offset persistence and refreshing a topic's broker set. It has no state or default methods;
 * TLQConsumerPushInner extends it with push settings and redeclares getPullType and
 * getMessageModel.
 */
package com.pelbevia.v2.client.consumer;

import com.pelbevia.v2.client.common.ClientRegisterType;
import com.pelbevia.v2.client.common.ModeType;
import com.pelbevia.v2.client.consumer.common.ConsumeModel;
import com.pelbevia.v2.client.consumer.common.PullType;
import com.pelbevia.v2.client.consumer.common.SubscribeType;
import com.pelbevia.v2.client.consumer.common.SubscriptionData;
import com.pelbevia.v2.client.consumer.store.OffsetStore;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.message.TopicMapping;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.remoting.netty.ProtocolType;

import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public interface TLQConsumerInner {

    void doRebalance();

    String getConsumerGroupName();

    int getPutGet();

    String getConsumerId();

    String getClientId();

    @Deprecated
    ModeType getModeType();

    String getDomain();

    PullType getPullType();

    AllocateMessageQueueStrategy getAllocateStrategy();

    boolean isAutoAck();

    ConcurrentMap<String, SubscriptionData> getSubscriptionInner();

    String getClusterName();

    int getRecvBufSize();

    SubscribeType getSubscribeType();

    ProtocolType getProtocolType();

    @Deprecated
    ClientRegisterType getClientRegisterType();

    ConsumeModel getMessageModel();

    OffsetStore getOffsetStore();
    /**
     * @return query file result interval(ms)
     */
    long getWaitInterval();

    /**
     * Declared to throw the checked TLQClientException, so every caller that persists offsets must
     * handle or rethrow it.
     */
    void persistConsumerOffset() throws TLQClientException;


    /**
     * Takes one topic mapping together with its whole set of broker entries, not a single broker.
     */
    void updateTopicSubscribeInfo(final TopicMapping topic, final Set<TopicBrokerInfo> info);

    boolean isSubscribeTopicNeedUpdate(final String topic);


}
