/*
 * Assigns queues in shared mode. When consumers are at least as many as queues, each consumer is
 * mapped to one queue and consecutive consumers share it. Otherwise the exclusive average split
 * decides.
 */
package com.pelbevia.client.consumer.rebalance;

import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 共享均分策略
 * 消费者数量不小于队列数量：该消费者仅分配到一个队列
 * 消费者数量小于队列数量：独占均分
 */
public class AllocateShareAveragely extends AbstractAllocateStrategy {

    @Override
    public List<TopicBrokerInfo> allocate(String consumerGroup, String currentCID, List<TopicBrokerInfo> mqAll,
            List<String> cidAll) {
        if (!check(consumerGroup, currentCID, mqAll, cidAll)) {
            return new ArrayList<>();
        }
        if (cidAll.size() >= mqAll.size()) {
            // 消费者不少于队列, 共享模式下, 公平分配到每个broker上
            return consumerAllocateToBroker(currentCID, mqAll, cidAll);
        }

        // A new exclusive strategy is made on each call, and it repeats the check before splitting
        // by position.
        AllocateExclusiveAveragely exclusiveAveragely = new AllocateExclusiveAveragely();
        // 消费者少于队列, 按独占均分
        return exclusiveAveragely.allocate(consumerGroup, currentCID, mqAll, cidAll);
    }

    private List<TopicBrokerInfo> consumerAllocateToBroker(String currentCID, List<TopicBrokerInfo> mqAll,
            List<String> cidAll) {
        List<TopicBrokerInfo> result = new ArrayList<>();
        int index = cidAll.indexOf(currentCID);
        int mod = cidAll.size() % mqAll.size();
        int size = cidAll.size() / mqAll.size();

        if (mod == 0) {
            // 每个broker分到size个连续的消费者
            result.add(mqAll.get(index / size));
        } else {
            // Example: 5 consumers and 2 queues give mod 1 and size 2. Indexes 0-2 map to queue 0
            // through index/3, and index 4 maps to 1 + (4-3)/2 = 1. Index 3 lands on queue 1 in
            // either branch.
            if (index <= (size + 1) * mod) {
                // 前mod个broker各分到size + 1个消费者
                result.add(mqAll.get(index / (size + 1)));
            } else {
                // 其余broker各分到size个消费者
                result.add(mqAll.get(mod + (index - (size + 1) * mod) / size));
            }
        }
        return result;
    }

    @Override
    public String getName() {
        return "SHARE_AVERAGELY";
    }
}
