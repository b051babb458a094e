/*
 * Completion hooks for an asynchronous message pull: a PullResult or an error.
 */
package com.pelbevia.client.consumer;

public interface PullCallback {

    void onSuccess(PullResult pullResult);

    void onException(Throwable e);

}
