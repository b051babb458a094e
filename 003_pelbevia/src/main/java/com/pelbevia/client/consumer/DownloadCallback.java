/*
 * Completion hooks for an asynchronous file download: a DownloadResult or an error.
 */
package com.pelbevia.client.consumer;

public interface DownloadCallback {
    void onSuccess(final DownloadResult downloadResult);

    void onException(final Throwable e);
}
