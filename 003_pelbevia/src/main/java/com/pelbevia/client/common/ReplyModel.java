/*
 * Reply models carrying int codes 0 and 1, exposed through getValue; no lookup from a code back to
 * a constant is provided.
 */
package com.pelbevia.client.common;

public enum ReplyModel {
    // 请求/响应模式
    MSG_REPLY(0),
    // 请求无响应模式
    MSG_ONEWAY(1);

    private int value;
    ReplyModel(int value) {
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }
}
