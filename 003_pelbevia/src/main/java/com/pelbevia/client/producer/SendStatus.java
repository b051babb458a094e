package com.pelbevia.client.producer;

/**
 * FILE_EXIST applies to file sends and is neither plain success nor failure.
 */
public enum SendStatus {
    /**
     * Send successfully
     */
    SEND_OK,
    /**
     * Send failure
     */
    SEND_FAILED,
    /**
     * File already exist
     */
    FILE_EXIST;
}
