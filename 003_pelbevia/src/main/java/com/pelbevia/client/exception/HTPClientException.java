/*
 * Checked client-side exception that keeps the response code and the raw error text apart from the
 * formatted exception message. The code-plus-text constructor builds that message from both
 * values, and setResponseCode returns the same object so the code can be set while throwing.
 */
package com.pelbevia.client.exception;

public class HTPClientException extends HTPException {
    private static final long serialVersionUID = -5758410930844185841L;
    private int responseCode;
    private String errorMessage;

    public HTPClientException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        // -1 means no response code is known when only a text and a cause are wrapped.
        responseCode = -1;
        this.errorMessage = errorMessage;
    }

    public HTPClientException(int responseCode, String errorMessage) {
        super("Error Code :" + responseCode + "，Exception:" + errorMessage);
        this.responseCode = responseCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Only the exception message is set, so responseCode stays 0 and errorMessage stays null.
     */
    public HTPClientException(String message) {
        super(message);
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Returning this allows a chained call such as throw e.setResponseCode(500).
     */
    public HTPClientException setResponseCode(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
