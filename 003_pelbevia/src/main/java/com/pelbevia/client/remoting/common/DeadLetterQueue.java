package com.pelbevia.client.remoting.common;

/**
 * Where a message that can no longer be consumed goes: the dead-letter topic, and the id of the
 * message put there.
 */
public class DeadLetterQueue {
    /**
     * Both fields are final and set only by the constructor, which accepts null for either.
     */
    private final Resource topic;
    private final String messageId;

    public DeadLetterQueue(Resource topic, String messageId) {
        this.topic = topic;
        this.messageId = messageId;
    }

    public Resource getTopic() {
        return topic;
    }

    public String getMessageId() {
        return messageId;
    }
}
