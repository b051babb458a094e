/*
 * Holds the outcome of one file send: status, message id, file id and broker id. The constructors
 * fill different subsets, and none sets brokerId, which only setBrokerId fills.
 */
package com.pelbevia.client.producer;

public class SendFileResult {
    /**
     * Whether the file delivery status is successful
     */
    private SendStatus sendStatus;

    /**
     * Message id of the file
     */
    private String msgId;

    /**
     * Id of the file
     */
    private long fileId;

    /**
     * Broker ID of the file sent
     */
    private String brokerId;

    /**
     * Leaves every field at its default: null status, msgId and brokerId, and fileId 0.
     */
    public SendFileResult() {
    }

    public SendFileResult(SendStatus sendStatus, String msgId) {
        this.sendStatus = sendStatus;
        this.msgId = msgId;
    }

    public String getBrokerId() {
        return brokerId;
    }

    public void setBrokerId(String brokerId) {
        this.brokerId = brokerId;
    }

    /**
     * Sets only the status, so msgId and brokerId stay null and fileId stays 0.
     */
    public SendFileResult(SendStatus sendStatus) {
        this.sendStatus = sendStatus;
    }

    public SendFileResult(SendStatus sendStatus, String msgId, long fileId) {
        this.sendStatus = sendStatus;
        this.msgId = msgId;
        this.fileId = fileId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public SendStatus getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(SendStatus sendStatus) {
        this.sendStatus = sendStatus;
    }

    /**
     * Wraps msgId and brokerId in quotes, so a null one prints as 'null'.
     */
    @Override public String toString() {
        return "SendFileResult{" + "sendStatus=" + sendStatus + ", msgId='" + msgId + '\'' + ", fileId=" + fileId + ", brokerId='" + brokerId + '\'' + '}';
    }
}
