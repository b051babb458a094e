package com.pelbevia.client.remoting.exception;

/**
 * No usable channel to the address could be had.
 */
public class RemotingConnectException extends RemotingException {
    private static final long serialVersionUID = -5565366231695911316L;

    public RemotingConnectException(String addr) {
        // No cause is attached; a null addr prints as "<null>".
        this(addr, null);
    }

    public RemotingConnectException(String addr, Throwable cause) {
        super("connect to <" + addr + "> failed", cause);
    }
}
