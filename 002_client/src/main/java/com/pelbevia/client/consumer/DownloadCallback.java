/*
 * Receives an asynchronous download's outcome: a DownloadResult, or the thrown error.
 */
package com.pelbevia.client.consumer;

public interface DownloadCallback {
    void onSuccess(final DownloadResult downloadResult);
    void onException(final Throwable e);
}
