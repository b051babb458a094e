/*
 * Contract for a push-style consumer: the caller registers a MessageListener that receives
 * messages, subscribes or unsubscribes topics, starts and shuts down the client, may suspend or
 * resume pulling, and acknowledges messages. acknowledge is documented to fail with
 * TLQClientException when the consumer is not started, so start must come before it.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.consumer.listener.MessageListener;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;

/**
 * start declares checked timeout, send and connect exceptions alongside TLQClientException and
 * InterruptedException, which callers must catch or declare.
 */
public interface ITLQPushConsumer {
    /**
     * 开启push-consumer业务
     */
    void start() throws TLQClientException, InterruptedException, RuntimeException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException;

    /**
     * 关闭push-consumer的相关客户端服务
     */
    void shutdown();

    /**
     * 客户端注册的消息监听器
     *
     * @param listener 客户端消息消费逻辑的类,推送过来为MQ消息对象
     */
    void registerMessageListener(MessageListener listener);

    /**
     * 订阅主题
     *
     * @param topic the topic to consume
     *
     */
    void subscribe(String topic) throws TLQClientException;

    /**
     * 取消订阅
     *
     * @param topic
     *
     */
    void unsubscribe(String topic);

    /**
     * 暂停向client拉去消息,一直阻塞
     */
    void suspend();

    /**
     * 恢复向client拉去消息
     */
    void resume();

    /**
     * consumer提交消息到服务端,主要适用于两种场景
     * 1、从sub_thread中拉取消息业务内容服务做完，返回一个ack用于区分返回到broker的是commit或rollback或unknown状态（从sub_thread拉取文件消息）
     * 2、事务消息的二次确认
     *
     * @param msg 提交消息的msg内容
     * @throws TLQClientException       系统内部错误或consumer为未启动状态
     */
    void acknowledge(final Message msg) throws TLQClientException;
}
