/*
 * Completion hooks for an asynchronous file pull: a PullFileResult or an error.
 */
package com.pelbevia.client.consumer;

public interface PullFileCallback {

    void onSuccess(PullFileResult pullFileResult);

    void onException(Throwable e);

}
