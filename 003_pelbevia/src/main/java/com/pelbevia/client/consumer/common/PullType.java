package com.pelbevia.client.consumer.common;

/**
 * Chooses where a pull starts. The consumerOffset argument of pullMessage goes with this value.
 */
public enum PullType {
    PullLatest,       //PullType of latest message
    PullContinue,     //PullType of continue message
    PullOffset,       //PullType of offset message
    PullEndContinue   //PullType of end continue message
}
