package com.pelbevia.client.consumer.store;

/**
 * Where to get ingress message offset
 */
public enum ReadOffsetType {
    /**
     * From memory
     */
    READ_FROM_MEMORY,
    /**
     * From storage
     */
    READ_FROM_STORE,
    /**
     * From memory in priority
     */
    MEMORY_FIRST_THEN_STORE,
    /**
     * The trailing semicolon ends the constant list, leaving room for members to be added after
     * it.
     */
    ;
}
