/*
 * Holds a concurrent map from TopicBrokerInfo to MessageOffset, which RemotingSerializable turns
 * into JSON and reads back.
 */
package com.pelbevia.client.consumer.store;

import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.RemotingSerializable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class OffsetSerializeWrapper extends RemotingSerializable {
    private ConcurrentMap<TopicBrokerInfo, MessageOffset> offsetTable =
        new ConcurrentHashMap<TopicBrokerInfo, MessageOffset>();

    /**
     * Returns the live map, so callers fill it in place before serializing.
     */
    public ConcurrentMap<TopicBrokerInfo, MessageOffset> getOffsetTable() {
        return offsetTable;
    }
}
