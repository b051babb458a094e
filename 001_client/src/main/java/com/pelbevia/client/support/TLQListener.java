package com.pelbevia.client.support;

/**
 * Marker interface for TLQ listeners receiving messages from broker.
 */
public interface TLQListener {
}
