/*
 * Names the input checks: seven length limits and one group filter rule.
 */
package com.pelbevia.client.common;

public enum CheckType {
    MSGID_LEN,
    DOMAIN_LEN,
    GROUP_LEN,
    TOPIC_LEN,
    CLIENTID_LEN,
    CLUSTER_NAME_LEN,
    SERVER_NAME_LEN,
    GROUP_FILTER_RULE
}
