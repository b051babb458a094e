package com.pelbevia.client.consumer;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.remoting.netty.ProtocolType;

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
}
