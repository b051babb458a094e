package com.pelbevia.client.producer.selector;

/**
 * Names the broker selection strategy passed to setRebalanceStrategy.
 */
public enum SelectStrategy {

    /** 均衡分组 */
    POLLING,

    /** 哈希分组 */
    HASH,

    /** 随机分组 */
    RANDOM

}
