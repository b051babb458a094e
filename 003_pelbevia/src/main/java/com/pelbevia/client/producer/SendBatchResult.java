package com.pelbevia.client.producer;

/**
 * Outcome of sending a batch: one status for all its messages, the id of the request that carried
 * them and the broker that took them.
 */
public class SendBatchResult {
    private SendStatus sendStatus;

    private String requestId;

    private String brokerName;

    /**
     * brokerName is left null here; sendBatchKernelImpl fills it through setBrokerId with the name
     * of the broker that handled the batch.
     */
    public SendBatchResult(SendStatus sendStatus, String requestId) {
        this.sendStatus = sendStatus;
        this.requestId = requestId;
    }

    public SendStatus getSendStatus() {
        return sendStatus;
    }

    /**
     * The broker id is the broker name, so this reads the same value as getBrokerName.
     */
    public String getBrokerId() {
        return brokerName;
    }

    public void setBrokerId(String brokerId) {
        this.brokerName = brokerId;
    }

    public String getBrokerName() {
        return brokerName;
    }

    /**
     * The broker's send reply carries only a status per message, so no offset id is known for any
     * message of the batch.
     */
    public String getOffsetMsgId(String msgId) {
        return null;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so a result that was never tagged shows brokerName='null'.
        return "SendBatchResult{" + "sendStatus=" + sendStatus + ", requestId='" + requestId + '\'' + ", brokerName='" + brokerName + '\'' + '}';
    }
}
