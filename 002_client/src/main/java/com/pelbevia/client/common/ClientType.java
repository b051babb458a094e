/*
 * Two client kinds, HEAVY and LIGHT, carrying no extra data.
 */
package com.pelbevia.client.common;

public enum ClientType {
    HEAVY,
    LIGHT;
}
