/*
 * Gathers the fields of one request or reply. These are body bytes, an int request-data value, a
 * delay, an encryption key and type, a send time in seconds and a list of service names. There are
 * setters only, and no field is read or checked here.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.List;

/**
 * A request of the request-reply exchange, or the reply to one, as handed to the encoder.
 */
public class Request extends CommonMessage {
    private byte[] body;
    private int requestData;
    private int delayTime;
    private String encryptKey;
    private int encryptType;
    /**
     * Send time in seconds.
     */
    private int time;
    private List<String> svcnames;

    /**
     * The array is stored by reference, so later changes by the caller show in the request.
     */
    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setRequestData(int requestData) {
        this.requestData = requestData;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setSvcnames(List<String> svcnames) {
        this.svcnames = svcnames;
    }
}
