/*
 * Holds one request of the request-reply exchange: body bytes, target service names, requestor and
 * client ids, a delay, and an encryption key and type. Only the requestor id and client id have
 * setters, so the other fields keep Java's defaults of null or zero here.
 */
package com.pelbevia.client.request.common;

import java.util.List;

/**
 * A request of the request-reply exchange: a body for the services named, and the requestor and
 * client it comes from.
 */
public class RequestMessage {
    private byte[] body;
    private List<String> svcnames;
    private String requestorID;
    private String clientID;
    private int delayTime;
    private String encryptKey;
    private int encryptType;

    public byte[] getBody() {
        return body;
    }

    public List<String> getSvcnames() {
        return svcnames;
    }

    public String getRequestorID() {
        return requestorID;
    }

    public void setRequestorID(String requestorID) {
        this.requestorID = requestorID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public int getEncryptType() {
        return encryptType;
    }

    @Override
    public String toString() {
        // The body becomes text in the platform default charset, and the encryption key is left
        // out of the string.
        return "RequestMessage{" +
                "svcnames=" + svcnames +
                ", requestorID='" + requestorID + '\'' +
                ", clientID='" + clientID + '\'' +
                ", delayTime=" + delayTime +
                ", encryptType=" + encryptType +
                ", body=" + (body == null ? "null" : new String(body)) +
                '}';
    }
}
