package com.pelbevia.client.consumer.rebalance.consistenthash;

/**
 * A physical node placed on the hash ring; its key decides where its virtual nodes land.
 */
public interface Node {

    /**
     * Nodes with equal keys take the same ring positions; the last one added keeps them.
     */
    String getKey();
}
