/*
 * Lists the five kinds of registration a client can make.
 */
package com.pelbevia.client.common;

public enum ClientRegisterType {
    MANAGER,
    PUBLISH_SUBSCRIBE,
    REQUEST,
    REQUEST_CLUSTER,
    REPLY_CLUSTER;

}
