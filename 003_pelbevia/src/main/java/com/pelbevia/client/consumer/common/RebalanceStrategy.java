package com.pelbevia.client.consumer.common;

/**
 * Names an allocate strategy for a consumer group; ConsumerCommon.getAllocateStrategy turns it
 * into the strategy object.
 */
public enum RebalanceStrategy {
    ExclusiveCircle,
    ShareCircle,
    ShareAll
}
