/*
 * Two topic kinds used by the admin package; this enum is separate from common.TopicType.
 */
package com.pelbevia.client.admin.common;

public enum TopicType {
    // 主题模式
    STATE,
    // RING模式
    EVENT;

}
