/*
 * Response message sent by TLQServerImpl.sendDefaultImpl, carrying a requestor id, two ints and a
 * byte body.
 */
package com.pelbevia.client.request.common;

public class RequestorResp {

    //消息内容
    private byte[] body;

    private String requestorID;

    private int requestId;

    private int requestData;

    /**
     * Stores the array reference as given; checkRequestMessage later requires a non-empty
     * requestorID and allows a null body.
     */
    public RequestorResp(String requestorID, byte[] msg, int requestId, int requestData){
        this.requestorID = requestorID;
        this.requestId = requestId;
        this.requestData = requestData;
        this.body = msg;
    }

    public RequestorResp(){

    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getRequestData() {
        return requestData;
    }

    public void setRequestData(int requestData) {
        this.requestData = requestData;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getRequestorID() {
        return requestorID;
    }

    public void setRequestorID(String requestorID) {
        this.requestorID = requestorID;
    }

    /**
     * The body is decoded with the platform default charset, so non-text bytes print as
     * replacement characters.
     */
    @Override
    public String toString() {
        return "RequestorResp{" +
                "body=" + (body == null ? "null" : new String(body)) +
                ", requestorID='" + requestorID + '\'' +
                ", requestId=" + requestId +
                ", requestData=" + requestData +
                '}';
    }
}
