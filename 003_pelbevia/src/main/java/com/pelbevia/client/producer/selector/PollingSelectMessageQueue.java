/*
 * Rotates sends over the available brokers using a counter held on the topic's publish info, and
 * skips the broker named by lastBrokerName when another candidate exists.
 */
package com.pelbevia.client.producer.selector;

import com.pelbevia.client.latency.TLQFaultStrategy;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;

import java.util.ArrayList;
import java.util.List;

public class PollingSelectMessageQueue extends AbstractSelectMessageQueue implements SelectMessageQueue {


    @Override
    public TopicBrokerInfo selectOneMessageQueue(final TopicPublishInfo tpInfo,
                                                 final TLQFaultStrategy mqFaultStrategy, String lastBrokerName, String clientId) {

        List<TopicBrokerInfo> brokerInfoList = new ArrayList<>();
        getBrokerInfoList(tpInfo,mqFaultStrategy,brokerInfoList);

        if (brokerInfoList.isEmpty()) {
            return null;
        }else if (brokerInfoList.size() == 1) {
            return brokerInfoList.get(0);
        }
        // One counter value is taken per call; index then climbs so each position is tried once.
        // Example: value 7 with 3 brokers tries positions 1, 2, then 0, returning the first whose
        // name differs from lastBrokerName.
        int index = tpInfo.getSendWhichQueue().getAndIncrement();
        for (int i = 0; i < brokerInfoList.size(); i++) {
            int pos = Math.abs(index++) % brokerInfoList.size();
            // Math.abs of Integer.MIN_VALUE stays negative, so its remainder can be negative; this
            // maps that case to position 0.
            if (pos < 0) {
                pos = 0;
            }
            TopicBrokerInfo pollingBroker = brokerInfoList.get(pos);
            if (pollingBroker.getBrokerName().equals(lastBrokerName)){
                continue;
            }
            return pollingBroker;
        }
        // Reached only when every available broker carries the name lastBrokerName.
        return null;
    }

}
