/*
 * Hook points keyed by remote address: one is given only the outgoing request, the other both the
 * request and its response.
 */
package com.pelbevia.client.remoting;

import com.pelbevia.client.remoting.protocol.RemotingCommand;

public interface RPCHook {
	void doBeforeRequest(final String remoteAddr, final RemotingCommand request);

	void doAfterResponse(final String remoteAddr, final RemotingCommand request, final RemotingCommand response);
}
