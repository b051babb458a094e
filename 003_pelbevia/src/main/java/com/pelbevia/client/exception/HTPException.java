/*
 * Base checked exception for the client; its constructors only forward a message, a cause, or both
 * to Exception.
 */
package com.pelbevia.client.exception;

public class HTPException  extends Exception {
    public HTPException(String message) {
        super(message);
    }

    public HTPException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * An Exception argument selects this overload, which acts the same as the Throwable one.
     */
    public HTPException(Exception e) {
        super(e);
    }

    public HTPException(Throwable cause) {
        super(cause);
    }
}
