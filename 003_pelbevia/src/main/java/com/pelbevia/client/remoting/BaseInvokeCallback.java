/*
 * Base for remoting callbacks that must run the client API's after-request RPC hooks before their
 * own handling. operationComplete calls execRpcHooksAfterRequest first and only then onComplete,
 * so subclasses see the future after the hooks have run.
 */
package com.pelbevia.client.remoting;

import com.pelbevia.client.factory.TLQClientAPIImpl;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;

public abstract class BaseInvokeCallback implements InvokeCallback{
	private final TLQClientAPIImpl tlqClientAPI;

	public BaseInvokeCallback(TLQClientAPIImpl tlqClientAPI){
		this.tlqClientAPI=tlqClientAPI;
	}

	@Override
	public void operationComplete(ResponseFuture responseFuture) throws RemotingSendRequestException {
		tlqClientAPI.execRpcHooksAfterRequest(responseFuture);
		onComplete(responseFuture);
	}

	abstract public void onComplete(ResponseFuture responseFuture);
}
