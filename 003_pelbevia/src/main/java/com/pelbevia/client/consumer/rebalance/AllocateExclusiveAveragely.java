/*
 * Gives each consumer a contiguous block of queues chosen by its position in the consumer list, so
 * a queue goes to one consumer only, and the first mod consumers each take one extra queue.
 */
package com.pelbevia.client.consumer.rebalance;

import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 独占均分策略
 */
public class AllocateExclusiveAveragely extends AbstractAllocateStrategy {

    public AllocateExclusiveAveragely() {
    }

    @Override
    public List<TopicBrokerInfo> allocate(String consumerGroup, String currentCID, List<TopicBrokerInfo> mqAll, List<String> cidAll) {
        List<TopicBrokerInfo> result = new ArrayList<TopicBrokerInfo>();

        if (!check(consumerGroup, currentCID, mqAll, cidAll)) {
            return result;
        }

        int index = cidAll.indexOf(currentCID);
        int mod = mqAll.size() % cidAll.size();
        int size = mqAll.size() / cidAll.size();
        int start;
        // Example: 5 queues and 2 consumers give mod 1 and size 2. Consumer 0 gets size 3 from
        // start 0 (queues 0-2), and consumer 1 starts at 3*1+0=3 (queues 3-4).
        if (mod > 0) {
            if (index < mod) {
                size = size + 1;
                start = size * index;
            } else {
                start = (size + 1) * mod + (index - mod) * size;
            }
        } else {
            start = size * index;
        }

        for (int i = start; i < start + size; i++) {
            result.add(mqAll.get(i));
        }
        return result;
    }

    @Override
    public String getName() {
        return "EXCLUSIVE_AVERAGELY";
    }

}
