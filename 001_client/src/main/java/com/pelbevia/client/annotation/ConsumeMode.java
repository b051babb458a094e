/*
 * The two consumption modes, concurrent or ordered, that both listener annotations offer through
 * consumerMode.
 */
package com.pelbevia.client.annotation;

public enum ConsumeMode {
    CONCURRENTLY,
    ORDERLY
}
