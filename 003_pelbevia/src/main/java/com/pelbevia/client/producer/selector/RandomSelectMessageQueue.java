/*
 * Picks a random available broker, drawing again a bounded number of times to avoid the broker
 * named by lastBrokerName.
 */
package com.pelbevia.client.producer.selector;

import com.pelbevia.client.latency.TLQFaultStrategy;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RandomSelectMessageQueue extends AbstractSelectMessageQueue implements SelectMessageQueue {
    /**
     * Seeded from the clock when the selector is created and shared by all calls on this instance.
     */
    private Random random = new Random(System.currentTimeMillis());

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
        // The loop runs while count is 0 or more: with 3 brokers count starts at 6, so it makes
        // seven draws, for 6 down to 0.
        int count = brokerInfoList.size() * 2;
        while (count >= 0) {
            count --;
            int pos = random.nextInt(brokerInfoList.size());
            TopicBrokerInfo randomBroker = brokerInfoList.get(pos);
            if (randomBroker.getBrokerName().equals(lastBrokerName)){
                continue;
            }
            return randomBroker;
        }
        // Reached when every draw hit lastBrokerName, even if a different broker was in the list.
        return null;
    }

}
