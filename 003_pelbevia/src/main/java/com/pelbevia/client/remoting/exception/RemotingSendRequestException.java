/*
 * Signals that writing a request to the given address failed; the message names the address.
 */
package com.pelbevia.client.remoting.exception;

/**
 * Writing the request to the channel failed.
 */
public class RemotingSendRequestException extends RemotingException {
    private static final long serialVersionUID = 5391285827332471674L;

    /**
     * Builds the exception with no cause.
     */
    public RemotingSendRequestException(String addr) {
        this(addr, null);
    }

    public RemotingSendRequestException(String addr, Throwable cause) {
        super("send request to <" + addr + "> failed", cause);
    }
}
