package com.pelbevia.v2.client.remoting;

import com.pelbevia.v2.client.request.common.RequestMessage;

import java.util.List;

/**
 * Receives a list of request messages; the parameter name does not match its type.
 */
public interface InvokePullCallback {
	void operationComplete(final List<RequestMessage> responseFuture);

}
