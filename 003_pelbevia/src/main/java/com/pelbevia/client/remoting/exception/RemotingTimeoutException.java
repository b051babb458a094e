package com.pelbevia.client.remoting.exception;

/**
 * No response came within the timeout, or a permit for the request could not be had in time.
 */
public class RemotingTimeoutException extends RemotingException {
    private static final long serialVersionUID = 4106899185095245979L;

    public RemotingTimeoutException(String message) {
        super(message);
    }

    /**
     * The message reads, for example, "wait response on the channel <host:port> timeout,
     * 3000(ms)".
     */
    public RemotingTimeoutException(String addr, long timeoutMillis, Throwable cause) {
        super("wait response on the channel <" + addr + "> timeout, " + timeoutMillis + "(ms)", cause);
    }
}
