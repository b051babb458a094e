/*
 * Node roll policy keyed by an int code; parseMode gives BY_NODE for 1 and BY_TOPIC for any other
 * value.
 */
package com.pelbevia.client.common;

public enum  NodeRollPolicy {
    BY_NODE(1),// 按节点

    BY_TOPIC(0);// 按主题

    private int value;

    NodeRollPolicy(int value ){
        this.value = value;
    }

    public static NodeRollPolicy parseMode(int value){
        return value == BY_NODE.value ? BY_NODE:BY_TOPIC;
    }
}
