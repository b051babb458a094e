/*
 * A RemotingException subtype that adds only a constructor passing its message to the parent.
 */
package com.pelbevia.client.remoting.exception;

public class RemotingTooMuchRequestException extends RemotingException {
    private static final long serialVersionUID = 4326919581254519654L;

    public RemotingTooMuchRequestException(String message) {
        super(message);
    }
}
