package com.pelbevia.client.request;

import com.pelbevia.client.exception.RequestTimeoutException;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.request.common.RequestCallback;
import com.pelbevia.client.request.common.RequestMessage;
import com.pelbevia.client.request.common.SendRequestResult;

/**
 * Sending side of request/reply. Call start before either request method, and call shutdown when
 * finished.
 */
public interface TLQRequest {

	/**
	 * 启动
	 *
	 * @throws TLQClientException
	 */
	public void start() throws TLQClientException;

	/**
	 * 关闭
	 */
	public void shutdown();

	/**
	 * 同步请求
	 * 
	 * @param msg
	 *            消息
	 * @param timeout
	 *            超时时间
	 * @return
	 * @throws RequestTimeoutException
	 * @throws TLQClientException
	 * @throws RemotingException
	 * @throws TLQBrokerException
	 * @throws InterruptedException
	 */
	public SendRequestResult request(RequestMessage msg, long timeout) throws RequestTimeoutException, TLQClientException, RemotingException, TLQBrokerException,
	InterruptedException;

	/**
	 * 异步请求
	 * 
	 * @param msg
	 *            消息
	 * @param timeout
	 *            超时时间
	 * @param sendCallback
	 *            回调函数
	 * @throws TLQClientException
	 * @throws RemotingException
	 * @throws InterruptedException
	 * @throws TLQBrokerException
	 */
	public void request(RequestMessage msg, RequestCallback sendCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException,
	TLQBrokerException;

}
