package com.pelbevia.client.admin.common;

import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.Collection;

/**
 * Asks a broker for the parts of the given topics (command 6012).
 */
public class FetchTopicPartitionRequest extends CommonMessage {
    private Collection<String> topics;

    public FetchTopicPartitionRequest() {
        // Set in the constructor so every request carries command 6012 without the caller setting
        // it.
        setCommandType(6012);
    }

    public void setTopics(Collection<String> topics) {
        // Stored by reference, so later changes to the collection show up in this request.
        this.topics = topics;
    }
}
