package com.pelbevia.client.support;

/**
 * A convenient interface for TLQ Consumer lifecycle management.
 * <p>
 * It provides with a callback interface before its start, making the configuration
 * changes applied on the consumer to be applied to this client before it starts.
 *
 */
public interface HTPConsumerLifecycleListener<T> {

    /**
     * This method will be invoked before the TLQ client start.
     *
     * @param consumer the consumer about to be started
     */
    void prepareStart(final T consumer);
}
