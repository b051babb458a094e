/*
 * Immutable exception for errors reported by the broker, holding the numeric response code and its
 * text next to the formatted message.
 */
package com.pelbevia.client.exception;

import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;

public class TLQBrokerException extends HTPException {

    private static final long serialVersionUID = 5975020272601250368L;


    private final int responseCode;


    private final String errorMessage;

    public TLQBrokerException(int responseCode, String errorMessage) {
        super("Error Code :" + responseCode + "，Exception:" + errorMessage);
        this.responseCode = responseCode;
        this.errorMessage = errorMessage;
    }

    /**
     * The text comes from ResponseCode for the given code inside the given code type and becomes
     * errorMessage, so callers pass only the number and its type.
     */
    public static TLQBrokerException FromTypeAndCode(int responseCode, ResponseCodeType type){
        String remark = ResponseCode.getStateCodeForRemark(type, responseCode);
        return new TLQBrokerException(responseCode,remark);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }


}
