/*
 * Kinds of client a registration can declare, five in all.
 */
package com.pelbevia.client.common;

public enum ClientRegisterType {
    MANAGER,
    PUBLISH_SUBSCRIBE,
    REQUEST,
    REQUEST_CLUSTER,
    REPLY_CLUSTER
}
