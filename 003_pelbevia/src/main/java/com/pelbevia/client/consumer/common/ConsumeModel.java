package com.pelbevia.client.consumer.common;

import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.htp.client.proto.ClientBroker;

/**
 * How the consumers of one group share messages: each message goes to one consumer of the group
 * (clustering) or to every consumer (broadcasting).
 */
public enum ConsumeModel {
    BROADCASTING,
    CLUSTERING;

    /**
     * Wire form of the model, numbered as ConsumerCommon.getConsumeModelInt numbers it: 0 for
     * broadcasting; under clustering 1 for an exclusive strategy, 2 for a shared one or none, and
     * 0 for a name it does not know.
     */
    public static ClientBroker.CONSUME_MODEL getConsumeModel(ConsumeModel consumeModel, AllocateMessageQueueStrategy allocateStrategy) {
        int consumeModelInt = 0;
        // CLUSTERING.equals(null) is false, so a null model maps to 0, the same as broadcasting.
        if (CLUSTERING.equals(consumeModel)) {
            if (null == allocateStrategy || null == allocateStrategy.getName()) {
                consumeModelInt = 2;
            } else {
                // The null checks above are needed because a switch on a null String throws. Names
                // match case-sensitively, so "share_hash" falls to default and maps to 0.
                switch (allocateStrategy.getName()) {
                    case "EXCLUSIVE_AVERAGELY":
                    case "EXCLUSIVE_CIRCLE":
                    case "EXCLUSIVE_HASH":
                        consumeModelInt = 1;
                        break;
                    case "SHARE_AVERAGELY":
                    case "SHARE_CIRCLE":
                    case "SHARE_HASH":
                    case "SHARE_ALL":
                        consumeModelInt = 2;
                        break;
                    default:
                        break;
                }
            }
        }
        return getConsumeModel(consumeModelInt);
    }

    public static ClientBroker.CONSUME_MODEL getConsumeModel(int consumeModelInt) {
        // Protobuf's forNumber returns null for a number with no matching constant, so only
        // numbers the enum defines give a value.
        return ClientBroker.CONSUME_MODEL.forNumber(consumeModelInt);
    }
}
