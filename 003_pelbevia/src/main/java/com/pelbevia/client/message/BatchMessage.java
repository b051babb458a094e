package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.Collection;

/**
 * Messages sent together in one request, with the client, group and producer they come from.
 */
public class BatchMessage extends CommonMessage {
    /**
     * Held by reference. Nothing here copies or checks the collection, so a null or empty one is
     * stored as given.
     */
    private Collection<Message> messages;

    public Collection<Message> getMessages() {
        return messages;
    }

    public void setMessages(Collection<Message> messages) {
        this.messages = messages;
    }

    /**
     * Same value as getProducerID.
     */
    public String getProducerId() {
        return getProducerID();
    }

    public void setProducerId(String producerId) {
        setProducerID(producerId);
    }
}
