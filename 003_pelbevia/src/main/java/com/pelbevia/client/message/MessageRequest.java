/*
 * Request that carries a list of MessageBuffer entries alongside the shared CommonMessage fields.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.List;

public class MessageRequest extends CommonMessage {
    /**
     * Null until set; the setter stores the given list reference as is.
     */
    private List<MessageBuffer> messageRequest;

    public List<MessageBuffer> getMessageRequest() {
        return messageRequest;
    }

    public void setMessageRequest(List<MessageBuffer> messageRequest) {
        this.messageRequest = messageRequest;
    }
}
