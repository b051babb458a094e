/*
 * Builds the candidate list shared by the hash, polling and random selectors: it copies the
 * topic's brokers that the fault strategy lets through, keeping their original order, so
 * subclasses index into a filtered list.
 */
package com.pelbevia.client.producer.selector;

import com.pelbevia.client.latency.TLQFaultStrategy;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;

import java.util.List;

public abstract class AbstractSelectMessageQueue implements SelectMessageQueue{

    private boolean isBrokerAvailable(TLQFaultStrategy mqFaultStrategy,TopicBrokerInfo mq){
        return !mqFaultStrategy.isSendLatencyFaultEnable() || mqFaultStrategy.isAvailable(mq.getBrokerName());
    }

    /**
     * Appends to the caller's list instead of returning a new one; every caller shown passes a
     * fresh empty list, so nothing from an earlier call carries over.
     */
    void getBrokerInfoList(TopicPublishInfo tpInfo, TLQFaultStrategy mqFaultStrategy, List<TopicBrokerInfo> brokerInfoList){
        /** 入列：排除不可用节点 */
        for (int i = 0; i < tpInfo.getTopicBrokerInfos().size(); i++) {
            TopicBrokerInfo mq = tpInfo.getTopicBrokerInfos().get(i);
            if (isBrokerAvailable(mqFaultStrategy,mq)) {
                brokerInfoList.add(mq);
            }
        }

    }

}
