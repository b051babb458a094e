package com.pelbevia.client.trace.hook;

/**
 * Called by a producer before a send and after its result (or failure) is known.
 */
public interface SendMessageHook {
    String hookName();

    /**
     * Runs before the send; whatever it stores in the context is what sendMessageAfter later
     * reads.
     */
    void sendMessageBefore(SendMessageContext context);

    void sendMessageAfter(SendMessageContext context);
}
