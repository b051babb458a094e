/*
 * Load-balancing mode keyed by an int code; parseMode gives CLIENT for 1 and SERVER for any other
 * value.
 */
package com.pelbevia.client.common;

/**
 * 负载均衡模式
 */
public enum BalanceMode {

    CLIENT(1),// 客户端负载均衡

    SERVER(0);// 服务端负载均衡

    private int value;

    BalanceMode(int value ){
        this.value = value;
    }

    public static BalanceMode parseMode(int value){
        return value == CLIENT.value ? CLIENT:SERVER;
    }
}
