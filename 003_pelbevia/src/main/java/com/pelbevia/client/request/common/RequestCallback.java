/*
 * Receives a SendRequestResult on success, or the Throwable on failure.
 */
package com.pelbevia.client.request.common;

public interface RequestCallback {

    public void onSuccess(final SendRequestResult sendRequestResult);

    public void onException(final Throwable e);
}
