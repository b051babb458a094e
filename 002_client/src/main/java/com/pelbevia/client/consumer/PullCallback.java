/*
 * Receives an asynchronous pull's outcome: a PullResult, or the thrown error.
 */
package com.pelbevia.client.consumer;

public interface PullCallback {
    void onSuccess(PullResult pullResult);

    void onException(Throwable e);
}
