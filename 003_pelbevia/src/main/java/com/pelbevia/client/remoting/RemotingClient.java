/*
 * Client side of the remoting layer. It sends RemotingCommand requests to an address
 * synchronously, asynchronously with an InvokeCallback, or one-way. It also exposes connection
 * handling, processor registration and in-flight request counts. Lifecycle and RPC hook
 * registration come from RemotingService.
 */
package com.pelbevia.client.remoting;

import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.NettyRequestProcessor;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.channel.Channel;

import java.util.concurrent.ExecutorService;

public interface RemotingClient extends RemotingService {
	/**
	 * Returns the response command; the signature lets it report timeout, connect and send
	 * failures as separate exceptions.
	 */
	RemotingCommand invokeSync(final String addr, final RemotingCommand request, final long timeoutMillis)
			throws InterruptedException, RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException;

	/**
	 * No return value; the outcome reaches invokeCallback.
	 */
	void invokeAsync(final String addr, final RemotingCommand request, final long timeoutMillis,
                     final InvokeCallback invokeCallback)
			throws InterruptedException, RemotingConnectException, RemotingTooMuchRequestException, RemotingTimeoutException,
			RemotingSendRequestException;


	void invokeOneway(final String addr, final RemotingCommand request, final long timeoutMillis)
			throws InterruptedException, RemotingConnectException, RemotingTooMuchRequestException, RemotingTimeoutException,
			RemotingSendRequestException;


	/**
	 * Receives the executor that TLQTopicProducerImpl.setCallbackExecutor passes down.
	 */
	void setCallbackExecutor(final ExecutorService callbackExecutor);

	void closeChannel(final String addr);

	Channel getAndCreateConnection(final String addr) throws RemotingConnectException, InterruptedException;


	void registerProcessor(final int requestCode, final NettyRequestProcessor processor) ;

	/**
	 * Three counters follow: in-flight async requests, their maximum, and all in-flight requests.
	 */
	int getInFlightAsyncRequestsNum();

	int getMaxInFlightAsyncRequestsNum();

	int getInFlightRequestsNum();

}
