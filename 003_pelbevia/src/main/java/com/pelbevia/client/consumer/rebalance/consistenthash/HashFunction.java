package com.pelbevia.client.consumer.rebalance.consistenthash;

/**
 * Maps a key to a position on the hash ring.
 */
public interface HashFunction {

    /**
     * Any long is a valid position, negatives included; ring order is signed.
     */
    long hash(String key);
}
