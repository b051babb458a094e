/*
 * Receives an asynchronous file pull's outcome: a PullFileResult, or the error.
 */
package com.pelbevia.client.consumer;

public interface PullFileCallback {
    void onSuccess(final PullFileResult pullFileResult);

    void onException(final Throwable e);
}
