/*
 * Lifecycle and RPC hook registration shared by remoting endpoints such as RemotingClient.
 */
package com.pelbevia.client.remoting;

public interface RemotingService {
	void start();

	void shutdown();

	void registerRPCHook(RPCHook rpcHook);

	void clearRPCHook();
}
