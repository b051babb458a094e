package com.pelbevia.client.trace;

/**
 * How the traced messages reached the consumer, or that the record is an acknowledgement.
 */
public enum TraceDispatcherType {
    PUSH,
    PULL_SYNC,
    PULL_ASYNC,
    ACK;

    public boolean isPUSH() {
        return this == PUSH;
    }

    /**
     * Both pull modes count as pull; ACK is neither push nor pull.
     */
    public boolean isPULL() {
        return this == PULL_SYNC || this == PULL_ASYNC;
    }
}
