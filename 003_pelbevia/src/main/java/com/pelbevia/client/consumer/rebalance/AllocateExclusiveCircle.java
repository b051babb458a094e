package com.pelbevia.client.consumer.rebalance;

import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 独占轮询策略
 * Deals the sorted queues out to the consumers in turn: the consumer at position i gets queues i,
 * i + n, i + 2n and so on, n being the number of consumers. Each queue goes to exactly one
 * consumer.
 */
public class AllocateExclusiveCircle extends AbstractAllocateStrategy {

    @Override
    public List<TopicBrokerInfo> allocate(String consumerGroup, String currentCID, List<TopicBrokerInfo> mqAll,
            List<String> cidAll) {
        List<TopicBrokerInfo> result = new ArrayList<TopicBrokerInfo>();

        if (!check(consumerGroup, currentCID, mqAll, cidAll)) {
            return result;
        }

        int index = cidAll.indexOf(currentCID);
        // Example: 7 queues and 3 consumers give position 0 queues 0, 3 and 6 and position 1
        // queues 1 and 4; a position at or past the queue count gets none.
        for (int i = index; i < mqAll.size(); i += cidAll.size()) {
            result.add(mqAll.get(i));
        }
        return result;
    }

    @Override
    public String getName() {
        return "EXCLUSIVE_CIRCLE";
    }
}
