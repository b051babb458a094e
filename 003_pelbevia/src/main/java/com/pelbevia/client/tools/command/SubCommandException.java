package com.pelbevia.client.tools.command;

/**
 * Thrown by a sub command when its work fails; the cause holds the underlying error.
 */
public class SubCommandException extends Exception {
    /**
     * Fixed serial version; changing it breaks reading instances serialized before.
     */
    private static final long serialVersionUID = 1L;

    public SubCommandException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
