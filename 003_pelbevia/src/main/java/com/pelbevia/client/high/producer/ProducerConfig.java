/*
 * Mutable holder of producer settings. Its defaults are a 3000 ms batch send timeout, a 30 ms
 * maximum batching delay, 200 messages per batch and one request broker.
 */
package com.pelbevia.client.high.producer;

import java.util.concurrent.TimeUnit;

public class ProducerConfig {
    private String producerGroup;

    private int sendBatchMsgTimeout = 3000;

    /**
     * Converting milliseconds to milliseconds leaves 30; the TimeUnit call only makes the unit
     * explicit.
     */
    private long batchingMaxPublishDelayMs = TimeUnit.MILLISECONDS.toMillis(30);

    private int batchingMaxMessages = 200;

    private int maxNumRequestBroker = 1;

    public String getProducerGroup() {
        return producerGroup;
    }

    /**
     * Setters store values as given with no range checks, so zero or negative values pass straight
     * through.
     */
    public void setProducerGroup(String producerGroup) {
        this.producerGroup = producerGroup;
    }

    public int getSendBatchMsgTimeout() {
        return sendBatchMsgTimeout;
    }

    public void setSendBatchMsgTimeout(int sendBatchMsgTimeout) {
        this.sendBatchMsgTimeout = sendBatchMsgTimeout;
    }

    public long getBatchingMaxPublishDelayMs() {
        return batchingMaxPublishDelayMs;
    }

    public void setBatchingMaxPublishDelayMs(long batchingMaxPublishDelayMs) {
        this.batchingMaxPublishDelayMs = batchingMaxPublishDelayMs;
    }

    public int getBatchingMaxMessages() {
        return batchingMaxMessages;
    }

    public void setBatchingMaxMessages(int batchingMaxMessages) {
        this.batchingMaxMessages = batchingMaxMessages;
    }

    public int getMaxNumRequestBroker() {
        return maxNumRequestBroker;
    }

    public void setMaxNumRequestBroker(int maxNumRequestBroker) {
        this.maxNumRequestBroker = maxNumRequestBroker;
    }
}
