package com.pelbevia.client.support;

/**
 * Marker interface for message listeners receiving messages from broker.
 */

public interface HTPListener {
}
