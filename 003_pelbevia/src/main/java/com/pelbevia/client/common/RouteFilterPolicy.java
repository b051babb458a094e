/*
 * Server filters for routing; getRoutePolicy returns ALL_SERVER only when both flags are true and
 * ONLY_NORMAL_SERVER otherwise, never ONLY_RAFT_SERVER.
 */
package com.pelbevia.client.common;

public enum RouteFilterPolicy {

    ONLY_NORMAL_SERVER,

    ONLY_RAFT_SERVER,

    ALL_SERVER;


    public static RouteFilterPolicy getRoutePolicy(boolean isBuff, boolean isTopic) {
        // 如果是缓冲并且是主题
        if (isTopic && isBuff) {
            return ALL_SERVER;
        } else {
            return ONLY_NORMAL_SERVER;
        }
    }
}
