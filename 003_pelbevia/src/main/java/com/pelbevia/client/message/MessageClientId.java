package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.List;

/**
 * Asks the broker about the client instances with the given ids.
 */
public class MessageClientId extends CommonMessage {
    private List<String> clientIds;

    public List<String> getClientIds() {
        return clientIds;
    }

    /**
     * Keeps the caller's list reference, and a null list is stored as is.
     */
    public void setClientIds(List<String> clientIds) {
        this.clientIds = clientIds;
    }
}
