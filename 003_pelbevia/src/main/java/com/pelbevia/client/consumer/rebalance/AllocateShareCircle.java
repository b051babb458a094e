/*
 * Round-robin sharing: with at least as many consumers as queues, each consumer gets the one queue
 * at its position modulo the queue count. With fewer consumers, the exclusive circle strategy
 * decides.
 */
package com.pelbevia.client.consumer.rebalance;

import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 共享轮询策略
 */
public class AllocateShareCircle extends AbstractAllocateStrategy {

    @Override
    public List<TopicBrokerInfo> allocate(String consumerGroup, String currentCID, List<TopicBrokerInfo> mqAll,
            List<String> cidAll) {
        List<TopicBrokerInfo> result = new ArrayList<TopicBrokerInfo>();

        if (!check(consumerGroup, currentCID, mqAll, cidAll)) {
            return result;
        }
        // Equal counts also take this branch, which gives each consumer a distinct queue.
        if (cidAll.size() >= mqAll.size()) {
            // 消费者不少于队列, 共享模式下, 公平分配到每个broker上
            return consumerAllocateToBroker(currentCID, mqAll, cidAll);
        }

        AllocateExclusiveCircle exclusiveAveragely = new AllocateExclusiveCircle();
        return exclusiveAveragely.allocate(consumerGroup, currentCID, mqAll, cidAll);
    }

    private List<TopicBrokerInfo> consumerAllocateToBroker(String currentCID, List<TopicBrokerInfo> mqAll,
            List<String> cidAll) {
        List<TopicBrokerInfo> result = new ArrayList<>();
        // 按消费者下标对broker数量取模轮询分配
        int index = cidAll.indexOf(currentCID);
        // Example: 5 consumers over 2 queues map indexes 0..4 to queues 0,1,0,1,0, so three
        // consumers share queue 0.
        result.add(mqAll.get(index % mqAll.size()));
        return result;
    }

    @Override
    public String getName() {
        return "SHARE_CIRCLE";
    }
}
