package com.pelbevia.v2.client.remoting;

import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;

/**
 * Called when an async remote invocation finishes with its response future.
 */
public interface InvokeCallback {
	void operationComplete(final ResponseFuture responseFuture) throws InterruptedException, RemotingSendRequestException;
}
