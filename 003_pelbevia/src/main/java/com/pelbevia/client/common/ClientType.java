package com.pelbevia.client.common;

/**
 * HEAVY is the heavy client and LIGHT is the light client.
 */
public enum ClientType {
    // 重客户端
    HEAVY,
    // 轻客户端
    LIGHT;

}
