/*
 * The two model kinds, TOPIC and QUEUE, each carrying the same text as its constant name, returned
 * by getModeType.
 */
package com.pelbevia.client.annotation;

public enum ModelType {
    /**
     * 模型类型，TOPIC
     */
    TOPIC("TOPIC"),
    /**
     * 模型类型，QUEUE
     */
    QUEUE("QUEUE");

    ModelType(String modeType) {
        this.modeType = modeType;
    }

    private final String modeType;

    public String getModeType() {
        return modeType;
    }
}
