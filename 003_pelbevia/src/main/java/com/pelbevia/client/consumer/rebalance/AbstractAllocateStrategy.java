/*
 * Base for allocation strategies that adds a shared input check. It logs a warning and returns
 * false when the current consumer id is empty, when the broker list or the consumer-id list is
 * null or empty, or when the current id is not among all ids.
 */
package com.pelbevia.client.consumer.rebalance;

import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.utils.Validators;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

public abstract class AbstractAllocateStrategy implements AllocateMessageQueueStrategy {

    private static final Logger log = LoggerFactory.getLogger(AbstractAllocateStrategy.class);

    /**
     * Subclasses can call this before allocating, so that they never divide an empty list or
     * allocate for a consumer outside the group.
     */
    public boolean check(String consumerGroup, String currentCID, List<TopicBrokerInfo> mqAll, List<String> cidAll) {
        if (Validators.isEmpty(currentCID)
                || CollectionUtils.isEmpty(mqAll)
                || CollectionUtils.isEmpty(cidAll)) {
            log.warn("Invalid allocation parameters: consumerGroup={}, currentCID={}, mqAll.size={}, cidAll={}",
                    consumerGroup,
                    currentCID,
                    mqAll != null ? mqAll.size() : 0,
                    cidAll);
            return false;
        }

        if (!cidAll.contains(currentCID)) {
            log.warn(
                    "[BUG] ConsumerGroup: {} The consumerId: {} not in cidAll: {}",
                    consumerGroup,
                    currentCID,
                    cidAll);
            return false;
        }
        return true;
    }
}
