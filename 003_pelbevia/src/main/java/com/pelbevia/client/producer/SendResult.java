/*
 * Holds the outcome of one send. The three constructors fill the status and message id, then
 * optionally the broker name, or also the cluster name and offset message id. Only the status can
 * be read back here, and only the broker name can be changed after creation. toString shows all
 * five fields, with unset ones printed as null.
 */
package com.pelbevia.client.producer;

/**
 * Outcome of sending one message. Fields not given to the chosen constructor stay null.
 */
public class SendResult {
    private SendStatus sendStatus;

    private String msgId;

    private String clusterName;

    /**
     * Name of the broker that took the message
     */
    private String brokerName;

    private String offsetMsgId;

    public SendResult(SendStatus sendStatus, String msgId) {
        this.sendStatus = sendStatus;
        this.msgId = msgId;
    }

    public SendResult(SendStatus sendStatus, String msgId, String brokerName) {
        this.sendStatus = sendStatus;
        this.msgId = msgId;
        this.brokerName = brokerName;
    }

    public SendResult(SendStatus sendStatus, String msgId, String clusterName, String brokerName, String offsetMsgId) {
        this.sendStatus = sendStatus;
        this.msgId = msgId;
        this.clusterName = clusterName;
        this.brokerName = brokerName;
        this.offsetMsgId = offsetMsgId;
    }

    public SendStatus getSendStatus() {
        return sendStatus;
    }

    /**
     * Lets the broker be filled in for a result built with the two-argument constructor. It also
     * overwrites any broker name a constructor set.
     */
    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    @Override
    public String toString() {
        return "SendResult{" + "sendStatus=" + sendStatus + ", msgId='" + msgId + '\'' + ", clusterName='" + clusterName + '\''
                + ", brokerName='" + brokerName + '\'' + ", offsetMsgId='" + offsetMsgId + '\'' + '}';
    }
}
