/*
 * Send modes: synchronous, asynchronous or one-way, with no attached values.
 */
package com.pelbevia.client.common;

public enum CommunicationMode {
    SYNC,
    ASYNC,
    ONEWAY
    ;

}
