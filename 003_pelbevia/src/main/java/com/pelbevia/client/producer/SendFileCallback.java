package com.pelbevia.client.producer;

/**
 * Result sink for asynchronous file sends.
 */
public interface SendFileCallback {
    /**
     * Callback method called if the message is sent successfully.
     * @param sendFileResult the sending result
     */
    void onSuccess(final SendFileResult sendFileResult);

    /**
     * Callback method called if an exception happens
     * @param e the throwable 
     */
    void onException(final Throwable e);
}
