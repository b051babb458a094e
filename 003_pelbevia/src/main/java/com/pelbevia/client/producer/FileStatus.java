package com.pelbevia.client.producer;

/**
 * Progress states reported while a file is delivered in parts.
 */
public enum FileStatus {
    /**
     * File delivery failed
     */
    SEND_FAIL,
    /**
     * When there are too many files to be transferred, this status count is continuously sent.
     * Send the next file directly
     */
    SEND_CONTINUE,
    /**
     * Documents delivered successfully
     */
    SEND_END;
}
