package com.pelbevia.client.request;

import com.pelbevia.client.consumer.listener.MessageListener;
import com.pelbevia.client.exception.RequestTimeoutException;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.request.common.PullRequestResult;
import com.pelbevia.client.request.common.RequestorResp;

/**
 * @Description: 消息者消息接收接口
 */
public interface TLQReceive {

	/**
	 * Call start before receive or send.
	 */
	public void start() throws TLQClientException;

	public void shutdown();

	/**
	 * Register a callback to handle message delivery.
	 *
	 * @param messageListener message listener.
	 */
	public void registerMessageListener(MessageListener messageListener);

	/**
	 * 消息拉取 同步模式
	 * 
	 * @param maxNums
	 * @param timeout
	 * @return
	 * @throws RequestTimeoutException
	 * @throws TLQClientException
	 * @throws RemotingException
	 * @throws TLQBrokerException
	 * @throws InterruptedException
	 */
	public PullRequestResult receive(int maxNums, long timeout) throws RequestTimeoutException, TLQClientException, RemotingException, TLQBrokerException,
	InterruptedException;

	/**
	 * 消息解析体 消息体 应答发布
	 * 
	 * @param resp
	 * @throws InterruptedException
	 * @throws RemotingException
	 * @throws TLQBrokerException
	 * @throws TLQClientException
	 */
	public void send(RequestorResp resp) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException;

}
