package com.pelbevia.client.consumer;

/**
 * Pull-side view of a consumer, adding commit mode and a pull timeout.
 */
public interface TLQConsumerPullInner extends TLQConsumerInner {

    /**
     * @return auto commit or non auto commit
     */
    boolean autoCommit();

    long getPullTimeoutMs();

    void setBroadCasting();
}
