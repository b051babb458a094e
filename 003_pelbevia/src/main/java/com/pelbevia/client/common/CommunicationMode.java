/*
 * Lists the three communication modes a call can use.
 */
package com.pelbevia.client.common;

public enum CommunicationMode {
    SYNC,
    ASYNC,
    ONEWAY
}
