/*
 * Lists the three outcomes a pull can report in a PullFileResult.
 */
package com.pelbevia.client.consumer;

public enum PullStatus {
    FOUND,
    NO_NEW_MSG,
    MSG_DELETED
}
