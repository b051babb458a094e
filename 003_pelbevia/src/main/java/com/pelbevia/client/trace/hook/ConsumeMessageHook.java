package com.pelbevia.client.trace.hook;

/**
 * Called by a consumer before and after it hands messages to the application, and when it acks
 * or nacks them.
 */
public interface ConsumeMessageHook {
    String hookName();

    void consumeMessageBefore(ConsumeMessageContext context);

    void consumeMessageAfter(ConsumeMessageContext context);

    /**
     * Takes both acks and nacks; there is no separate nack call.
     */
    void consumeMessageAck(ConsumeMessageContext context);
}
