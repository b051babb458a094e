/*
 * Declares a pluggable allocation of topic-broker entries among consumer ids, and maps a
 * consumption model plus a strategy name to the broker's rebalance policy enum.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.htp.client.proto.ClientBroker;

import java.util.List;

public interface AllocateMessageQueueStrategy {

    List<TopicBrokerInfo> allocate(
            final String consumerGroup,
            final String currentCID,
            final List<TopicBrokerInfo> mqAll,
            final List<String> cidAll
    );

    /**
     * getRebalancePolicy matches this name exactly, including case, against its case labels.
     */
    String getName();

    static ClientBroker.REBALANCE_POLICY getRebalancePolicy(ConsumeModel consumeModel, AllocateMessageQueueStrategy allocateStrategy) {
        // Broadcasting wins over any strategy, including a null one.
        if (ConsumeModel.BROADCASTING.equals(consumeModel)) {
            return ClientBroker.REBALANCE_POLICY.REBALANCE_EXCLUSIVE_AVERAGELY;
        }

        // For any other model, a missing strategy or a missing name falls back to sharing all.
        if(null == allocateStrategy || null == allocateStrategy.getName()){
            return ClientBroker.REBALANCE_POLICY.REBALANCE_SHARE_ALL;
        }

        switch (allocateStrategy.getName()) {
            case "EXCLUSIVE_AVERAGELY":
                return ClientBroker.REBALANCE_POLICY.REBALANCE_EXCLUSIVE_AVERAGELY;
            case "EXCLUSIVE_CIRCLE":
                return ClientBroker.REBALANCE_POLICY.REBALANCE_EXCLUSIVE_AVERAGELY_BY_CIRCLE;
            case "EXCLUSIVE_HASH":
                return ClientBroker.REBALANCE_POLICY.REBALANCE_EXCLUSIVE_CONSISTENT_HASH;
            case "SHARE_AVERAGELY":
                return ClientBroker.REBALANCE_POLICY.REBALANCE_SHARE_AVERAGELY;
            case "SHARE_CIRCLE":
                return ClientBroker.REBALANCE_POLICY.REBALANCE_SHARE_AVERAGELY_BY_CIRCLE;
            case "SHARE_HASH":
                return ClientBroker.REBALANCE_POLICY.REBALANCE_SHARE_CONSISTENT_HASH;
            case "SHARE_ALL":
                return ClientBroker.REBALANCE_POLICY.REBALANCE_SHARE_ALL;
            // A name outside these labels, such as "exclusive_averagely" in lower case, gives
            // UNRECOGNIZED rather than a fallback policy.
            default:
                return ClientBroker.REBALANCE_POLICY.UNRECOGNIZED;
        }
    }
}
