/*
 * Declares the lifecycle of a consumer that receives messages through a registered MessageListener
 * instead of explicit pull calls. It covers start and shutdown, subscribing and unsubscribing
 * topics, and suspending and resuming pulls from the broker.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.consumer.listener.MessageListener;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;

/**
 * Only start and subscribe declare checked exceptions; start can fail with remoting connect, send
 * or timeout errors or with interruption.
 */
public interface ITLQPushConsumer {
    /**
     * 启动PushConsumer
     */
    void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException;

    /**
     * 关闭PushConsumer
     */
    void shutdown();

    /**
     * 注册监听消息
     * @param messageListener 消息监听器
     */
    void registerMessageListener(final MessageListener messageListener);

    /**
     * 订阅主题
     * @param topic 主题名
     * @throws TLQClientException
     */
    void subscribe(final String topic) throws TLQClientException;


    /**
     * 退订某个主题的消息
     * @param topic 主题名
     */
    void unsubscribe(final String topic);

    /**
     * 暂停从Broker拉取消息
     */
    public void suspend();

    /**
     * 恢复从Broker拉取消息
     */
    public void resume();

}
