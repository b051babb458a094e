package com.pelbevia.client.htp.producer.container;

/**
 * HttpGateway 基础携带者接口
 */

public interface BatchMessageContainer {
    /**
     * Clear.
     */
    void clear();

    /**
     * Is empty boolean.
     *
     * @return the boolean
     */
    boolean isEmpty();

    /**
     * Number of message int.
     *
     * @return the int
     */
    int getNumMessagesInBatch();

    /**
     * Long of message.
     *
     * @return the long
     */
    long getCurrentBatchSize();
}
