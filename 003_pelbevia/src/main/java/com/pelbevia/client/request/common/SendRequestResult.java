/*
 * Result of a request send: a status, the requestor id and the returned body bytes.
 */
package com.pelbevia.client.request.common;

import com.pelbevia.client.producer.SendStatus;

public class SendRequestResult {
    private SendStatus sendStatus;

    private String requestorID;

    private byte[] body;

    /**
     * Leaves all three fields null until the setters run.
     */
    public SendRequestResult(){
    }

    public SendRequestResult(SendStatus sendStatus,String requestorId,byte[] body){
        this.sendStatus = sendStatus;
        this.requestorID = requestorId;
        this.body = body;
    }

    public SendStatus getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(SendStatus sendStatus) {
        this.sendStatus = sendStatus;
    }

    public String getRequestorID() {
        return requestorID;
    }

    public void setRequestorID(String requestorID) {
        this.requestorID = requestorID;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * The body is decoded with the platform default charset, so binary content may print
     * unreadably; a null body prints as null.
     */
    @Override
    public String toString() {
        return "SendRequestResult{" +
                "sendStatus=" + sendStatus +
                ", requestorID='" + requestorID + '\'' +
                ", body=" + (body == null ? "null" : new String(body)) +
                '}';
    }
}
