package com.pelbevia.client.producer;

/**
 * Result sink for asynchronous batch sends. One of the two methods is called per send.
 */
public interface SendBatchCallback {
    /**
     * Receives the batch result when the whole batch succeeds.
     */
    void onSuccess(final SendBatchResult sendBatchResult);

    /**
     * Callback method called if an exception happens
     * @param e the throwable
     */
    void onException(final Throwable e);
}
