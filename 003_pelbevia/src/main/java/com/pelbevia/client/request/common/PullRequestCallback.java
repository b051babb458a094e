/*
 * Receives a pull outcome: a PullRequestResult, or the exception raised.
 */
package com.pelbevia.client.request.common;

public interface PullRequestCallback {
    void onSuccess(final PullRequestResult result);

    void onException(final Throwable e);
}
