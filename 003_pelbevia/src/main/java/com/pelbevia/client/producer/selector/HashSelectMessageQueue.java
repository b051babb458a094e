/*
 * Maps a hash key onto one of the currently available brokers, so a given key keeps reaching the
 * same broker while the filtered list stays unchanged; lastBrokerName is not consulted here.
 */
package com.pelbevia.client.producer.selector;

import com.pelbevia.client.latency.TLQFaultStrategy;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;

import java.util.ArrayList;
import java.util.List;

public class HashSelectMessageQueue extends AbstractSelectMessageQueue implements SelectMessageQueue{

    @Override
    public TopicBrokerInfo selectOneMessageQueue(TopicPublishInfo tpInfo, TLQFaultStrategy mqFaultStrategy, String lastBrokerName, String hashKey) {
        List<TopicBrokerInfo> brokerInfoList = new ArrayList<>();
        getBrokerInfoList(tpInfo,mqFaultStrategy,brokerInfoList);

        if (brokerInfoList.isEmpty()) {
            return null;
        }
        if (brokerInfoList.size() == 1) {
            return brokerInfoList.get(0);
        }
        if (hashKey == null)
            hashKey = "";
        // A null key is hashed as the empty string. Example: a key whose hashCode is -7 with 3
        // brokers gives -7 % 3 = -1, which the next step turns into index 1.
        int pos = hashKey.hashCode() % brokerInfoList.size();
        if (pos < 0) {
            pos = Math.abs(pos);//负数取其对应的正数
        }
        return brokerInfoList.get(pos);
    }

}
