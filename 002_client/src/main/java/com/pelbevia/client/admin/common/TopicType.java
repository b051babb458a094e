/*
 * Distinguishes two topic kinds, STATE and EVENT, with no attached data.
 */
package com.pelbevia.client.admin.common;

public enum TopicType {
    STATE,
    EVENT;
}
