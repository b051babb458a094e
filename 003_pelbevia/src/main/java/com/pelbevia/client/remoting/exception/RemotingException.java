package com.pelbevia.client.remoting.exception;

import com.pelbevia.client.exception.HTPException;

/**
 * Base of the transport failures: connect, send, timeout and too many requests.
 */
public class RemotingException extends HTPException {
    /**
     * The message text is taken as given; the subclasses build theirs from an address.
     */
    private static final long serialVersionUID = -5690687334570505110L;

    public RemotingException(String message) {
        super(message);
    }

    public RemotingException(String message, Throwable cause) {
        super(message, cause);
    }
}
