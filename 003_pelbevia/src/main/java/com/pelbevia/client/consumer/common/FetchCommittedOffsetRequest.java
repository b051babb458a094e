package com.pelbevia.client.consumer.common;

import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.Collection;

/**
 * Asks a broker for the offsets a consumer group has committed on the given topics.
 */
public class FetchCommittedOffsetRequest extends CommonMessage {
    private Collection<String> topics;

    /**
     * Stores the caller's collection reference, so later changes to that collection show in this
     * request.
     */
    public void setTopics(Collection<String> topics) {
        this.topics = topics;
    }
}
