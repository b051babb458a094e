package com.pelbevia.client.high.consumer;

import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;

import java.util.Collection;
import java.util.Set;

/**
 * Pull-style consumer interface: subscribe or assign queues, poll for results, then acknowledge if
 * not committing automatically.
 */
@Deprecated
public interface ITLQHighLevelConsumer {
    /**
     * Start the consumer
     */
    void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException;
    /**
     * Shutdown the consumer
     */
    void shutdown();
    /**
     * 订阅消息主题
     * @param topicName
     * @throws TLQClientException
     */
    void subscribe(String topicName) throws TLQClientException;
    /**
     * 指定消费的topic和broker
     * @param messageQueues topic和broker信息列表
     */
    void assign(Collection<TopicBrokerInfo> messageQueues);
    /**
     * seek指定messageQueue的pull offset
     * @param messageQueue topic和broker信息
     * @param offset offset
     * @throws TLQClientException
     */
    void seek(TopicBrokerInfo messageQueue, long offset) throws TLQClientException;
    /**
     * 获取订阅消息队列
     * @return topic和broker信息
     */
    Set<TopicBrokerInfo> getMessageQueue() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException;
    /**
     * 消费消息
     * @return PullResult 结果集合
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     */
    PullResult poll() throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;
    /**
     * 消费消息
     * @param timeoutMillis 超时时间
     * @return PullResult 结果集合
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     */
    PullResult poll(long timeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;
    /**
     * 客户端消息确认
     * @param consumerAck 确认列表
     * @throws TLQClientException
     */
    void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo messageQueue)
            throws InterruptedException, TLQClientException;

}
