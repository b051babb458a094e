package com.pelbevia.client.exception;

/**
 * A request/reply call, or an async offset call, got no answer in time.
 */
public class RequestTimeoutException extends HTPClientException {
    private static final long serialVersionUID = 2315284532542478932L;

    /**
     * Built this way, the code reads -1, as set by the parent constructor.
     */
    public RequestTimeoutException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }

    public RequestTimeoutException(int responseCode, String errorMessage) {
        super(responseCode, errorMessage);
    }
}
