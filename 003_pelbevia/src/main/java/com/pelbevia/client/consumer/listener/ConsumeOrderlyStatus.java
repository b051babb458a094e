/*
 * Outcome an orderly listener returns: handled, or to be consumed again later.
 */
package com.pelbevia.client.consumer.listener;

public enum ConsumeOrderlyStatus {

    /**
     * success
     */
    CONSUME_SUCCESS,
    /**
     * re-consume
     */
    RECONSUME_LATER;
}
