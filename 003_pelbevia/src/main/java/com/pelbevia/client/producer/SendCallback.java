package com.pelbevia.client.producer;

/**
 * Result sink for asynchronous single-message sends.
 */
public interface SendCallback {
    /**
     * Callback method called if the message is sent successfully.
     * @param sendResult the sending result
     */
    void onSuccess(final SendResult sendResult);

    /**
     * Callback method called if an exception happens
     * @param e the throwable
     */
    void onException(final Throwable e);
}
