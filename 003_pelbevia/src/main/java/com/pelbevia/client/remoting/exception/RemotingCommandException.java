package com.pelbevia.client.remoting.exception;

/**
 * A command could not be read into the expected result.
 */
public class RemotingCommandException extends RemotingException {
    private static final long serialVersionUID = -6061365915274953096L;

    /**
     * Takes only a message; no cause can be attached.
     */
    public RemotingCommandException(String message) {
        super(message);
    }
}
