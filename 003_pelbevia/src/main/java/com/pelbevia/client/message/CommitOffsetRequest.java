package com.pelbevia.client.message;

import com.pelbevia.client.consumer.common.TopicCommitOffset;
import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.Map;

/**
 * Commits a consumer group's offsets to a broker, one offset per topic.
 */
public class CommitOffsetRequest extends CommonMessage {
    private Map<String, TopicCommitOffset> topicOffsetMap;

    /**
     * Stores the caller's map by reference, so later changes to that map show up in this request.
     */
    public void setTopicOffsetMap(Map<String, TopicCommitOffset> topicOffsetMap) {
        this.topicOffsetMap = topicOffsetMap;
    }
}
