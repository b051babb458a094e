/*
 * Client exception that can also be built from a ResponseCode value and keeps its own copies of
 * the code and text, which shadow the fields of HTPClientException. Every getter and setter is
 * overridden, so they read and write these copies and not the parent's fields.
 */
package com.pelbevia.client.exception;

import com.pelbevia.client.remoting.enums.ResponseCode;

public class TLQClientException extends HTPClientException {
    private static final long serialVersionUID = -5758410930844185841L;
    /**
     * The default -1 stands because the message-and-cause constructor never assigns this field, so
     * getResponseCode reports no known code.
     */
    private int responseCode = -1;
    private String errorMessage;

    public TLQClientException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.errorMessage = errorMessage;
    }

    public TLQClientException(int responseCode, String errorMessage) {
        super("Error Code :" + responseCode + "，Exception:" + errorMessage);
        this.responseCode = responseCode;
        this.errorMessage = errorMessage;
    }

    /**
     * The enum's state code and remark feed both the formatted message and the two stored fields.
     */
    public TLQClientException(ResponseCode responseCode) {
        super("Error Code :" + responseCode.getStateCode() + "，Exception:" + responseCode.getRemark());
        this.responseCode = responseCode.getStateCode();
        this.errorMessage = responseCode.getRemark();
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The covariant return type keeps chained calls typed as TLQClientException.
     */
    @Override
    public TLQClientException setResponseCode(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
