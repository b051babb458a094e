/*
 * Request that maps each topic name to an integer timestamp, on top of the shared CommonMessage
 * fields.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.Map;

public class TimestampOffsetRequest extends CommonMessage {
    /**
     * Keyed by topic name; package-private and null until setTopicToTimestamp runs.
     */
    Map<String /*topicName*/, Integer /* timestamp*/> topicToTimestamp;

    public static final int BEGIN_TIMESTAMP = -1;

    public static final int END_TIMESTAMP = -2;

    public Map<String, Integer> getTopicToTimestamp() {
        return topicToTimestamp;
    }

    public void setTopicToTimestamp(Map<String, Integer> topicToTimestamp) {
        this.topicToTimestamp = topicToTimestamp;
    }
}
