/*
 * Gives every consumer the whole queue list: when the check passes it returns the caller's mqAll
 * list itself, otherwise a new empty list.
 */
package com.pelbevia.client.consumer.rebalance;

import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 共享方式实现，每个消费者都消费所有队列
 */
public class AllocateShareAll extends AbstractAllocateStrategy {

    @Override
    public List<TopicBrokerInfo> allocate(String consumerGroup, String currentCID, List<TopicBrokerInfo> mqAll,
            List<String> cidAll) {
        if (!check(consumerGroup, currentCID, mqAll, cidAll)) {
            List<TopicBrokerInfo> result = new ArrayList<TopicBrokerInfo>();
            return result;
        }
        // This is the same list object that was passed in, so a change made through either
        // reference is seen by both.
        return mqAll;
    }

    @Override
    public String getName() {
        return "SHARE_ALL";
    }

}
