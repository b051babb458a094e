package com.pelbevia.client.consumer;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.consumer.store.OffsetStore;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.netty.ProtocolType;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * Read-only view of a consumer's registration settings: group, ids, mode, domain, subscriptions,
 * buffer size, subscribe type, protocol and register type.
 */
public interface TLQConsumerInner {
    /**
     * Implementers in this package must return the configured group name here.
     */
    public String getConsumerGroupName();

    public int getPutGet();

    public String getConsumerId();

    public String getClientId();

    public ModeType getModeType();

    public String getDomain();

    /**
     * Subscriptions are keyed by String in a concurrent map, so they may be read and changed from
     * more than one thread.
     */
    public ConcurrentMap<String, SubscriptionData> getSubscriptionInner();

    public int getRecvBufSize();

    public SubscribeType getSubscribeType();
    
    public ProtocolType getProtocolType();
    
    ClientRegisterType getClientRegisterType();

    void doRebalance();

    PullType getPullType();

    AllocateMessageQueueStrategy getAllocateStrategy();

    boolean isAutoAck();

    String getClusterName();

    ConsumeModel getMessageModel();

    /**
     * Where consume offsets are kept; persistConsumerOffset writes them out and may throw
     * TLQClientException.
     */
    OffsetStore getOffsetStore();
    /**
     * @return query file result interval(ms)
     */
    long getWaitInterval();

    void persistConsumerOffset() throws TLQClientException;

    void updateTopicSubscribeInfo(final TopicMapping topic, final Set<TopicBrokerInfo> info);

    boolean isSubscribeTopicNeedUpdate(final String topic);

    /**
     * Whether the broker acknowledges pulled messages by itself; a consumer that does not say so
     * acknowledges them from the client.
     */
    default boolean getBrokerAutoAck() {
        return false;
    }

    /**
     * The tags a pulled message must carry to be passed on; empty passes every message.
     */
    default List<String> getTagFilter() {
        return Collections.emptyList();
    }

    /**
     * The tag filter for one topic; without a filter of its own the topic uses getTagFilter().
     */
    default List<String> getTagFilter(String topic) {
        return getTagFilter();
    }
}
