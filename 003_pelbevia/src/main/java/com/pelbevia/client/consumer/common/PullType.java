package com.pelbevia.client.consumer.common;

import com.pelbevia.htp.client.proto.ClientBroker;

/**
 * Chooses where a pull starts. The consumerOffset argument of pullMessage goes with this value.
 */
public enum PullType {
    PullLatest,       //PullType of latest message
    PullContinue,     //PullType of continue message
    PullOffset,       //PullType of offset message
    PullEndContinue;  //PullType of end continue message

    /**
     * Wire form of the pull type, sent with the consumer's registration.
     */
    public static ClientBroker.CONSUME_FROM_WHERE getConsumerFromWhere(PullType pullType) {
        if (pullType == null) {
            return ClientBroker.CONSUME_FROM_WHERE.CONSUME_FROM_CONTINUE;
        }
        switch (pullType) {
            case PullLatest:
                return ClientBroker.CONSUME_FROM_WHERE.CONSUME_FROM_LATEST;
            case PullOffset:
                return ClientBroker.CONSUME_FROM_WHERE.CONSUME_FROM_OFFSET;
            case PullEndContinue:
                return ClientBroker.CONSUME_FROM_WHERE.CONSUME_FROM_END_CONTINUE;
            default:
                return ClientBroker.CONSUME_FROM_WHERE.CONSUME_FROM_CONTINUE;
        }
    }
}
