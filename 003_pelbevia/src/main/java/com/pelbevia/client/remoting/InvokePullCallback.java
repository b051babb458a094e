/*
 * Callback that receives a list of RequestMessage objects on completion.
 */
package com.pelbevia.client.remoting;

import com.pelbevia.client.request.common.RequestMessage;

import java.util.List;

public interface InvokePullCallback {
	void operationComplete(final List<RequestMessage> responseFuture);

}
