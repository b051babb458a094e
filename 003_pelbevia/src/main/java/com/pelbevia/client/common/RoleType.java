/*
 * The two roles a party can take in request-reply messaging.
 */
package com.pelbevia.client.common;

public enum RoleType {
    // 请求者
    REQUESTOR,
    // 响应者
    REPLIER;

}
