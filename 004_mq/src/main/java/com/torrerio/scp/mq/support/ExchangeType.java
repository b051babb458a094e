package com.torrerio.scp.mq.support;

/**
 * 交换机类型
 */
public enum ExchangeType {
    /**
     * 按路由键直连
     */
    DIRECT
}
