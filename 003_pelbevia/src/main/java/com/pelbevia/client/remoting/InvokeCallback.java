/*
 * Contract for code that is handed the ResponseFuture once a remote invocation completes.
 */
package com.pelbevia.client.remoting;

import com.pelbevia.client.remoting.exception.RemotingSendRequestException;

public interface InvokeCallback {
	void operationComplete(final ResponseFuture responseFuture) throws InterruptedException, RemotingSendRequestException;
}
