/*
 * Contract for a pull-style consumer in the v2 client, where the caller drives each fetch. The
 * caller subscribes a topic, optionally with a SQL filter, then pulls by PullType, offset and
 * count. Each pull is either synchronous, returning a PullResult, or asynchronous with a
 * PullCallback, each with an optional timeout and an optional BrokerSelector. Consume offsets can
 * be read and moved through fetchConsumeOffset and updateConsumeOffset, and messages are confirmed
 * with acknowledge or consumerCommitAck, which are documented to fail when the consumer is not
 * started.
 */
package com.pelbevia.v2.client.consumer;

import com.pelbevia.v2.client.common.BrokerSelector;
import com.pelbevia.v2.client.common.NodeRollPolicy;
import com.pelbevia.v2.client.consumer.common.ConsumerAck;
import com.pelbevia.v2.client.consumer.common.PullType;
import com.pelbevia.v2.client.consumer.listener.TopicBrokerListener;
import com.pelbevia.v2.client.exception.TLQBrokerException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.message.Message;
import com.pelbevia.v2.client.message.MessageOffset;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;

import java.io.IOException;
import java.util.Set;

/**
 * Every pull and download method declares TLQBrokerException and InterruptedException alongside
 * client and remoting exceptions. Callers of the asynchronous forms must therefore handle failures
 * thrown by the call itself as well as those delivered to the callback. Unlike the push consumer,
 * acknowledge here also declares InterruptedException. The selector-less overloads and the
 * selector overloads take the same remaining arguments in the same order.
 */
public interface ITLQPullConsumer {
    /**
     * 开启pull-consumer业务
     */
    void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException;

    /**
     * 关闭pull-consumer的相关客户端服务
     */
    void shutdown();

    /**
     * 主动获取可用的托管主题和zk集群
     *
     * @return 可用的托起主题、zk集群列表
     */
    Set<TopicBrokerInfo> getTopicBrokerInfoList() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException;

    /**
     * 根据订阅主题,默认的pull客户端不支持sql过滤,sql一定为""或null,默认拉取该主题里所有的消息
     *
     * @param topic the topic to consume
     */
    void subscribe(String topic) throws TLQClientException;

    /**
     * 根据订阅主题以及相对应的sql语句订阅信息，sql过滤支持发布者的属性和消息的属性
     * 支持的条件表达式如下，如果sql为"",即为订阅该主题内所有的消息。
     * 常量类型目前支持UUID/IP/NUMBER/STRING
     * 属性值过滤的条件可以为：IN/BETWEEN/=/>/</>=/<=/</>/!=/</∈/∉
     *
     * @param topic the topic to consume
     * @param sql
     */
    void subscribeBySql(String topic, String sql) throws TLQClientException;

    /**
     * 根据启动的consumer设置的订阅主题获取offset拉取消息,同步拉消息
     *
     * @param type
     * @param offset
     * @param nums
     * @return
     */
    PullResult pullMessage(PullType type, long offset, int nums) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * 根据启动的consumer设置的订阅主题获取offset拉取消息,同步拉消息
     *
     * @param type
     * @param offset
     * @param nums
     * @param timeoutMillis 拉消息的超时时间
     * @return
     */
    PullResult pullMessage(PullType type, long offset, int nums, long timeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * 根据启动的consumer设置的订阅主题获取offset拉取消息,异步拉消息
     *
     * @param type
     * @param offset
     * @param nums
     * @param callback pull完成之后的callback函数，接收消息并对消息消费
     */
    void pullMessage(PullType type, long offset, int nums, PullCallback callback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * 根据启动的consumer设置的订阅主题获取offset拉取消息,异步拉消息
     *
     * @param type
     * @param offset
     * @param nums
     * @param callback      pull完成之后的callback函数，接收消息并对消息消费
     * @param timeoutMillis 拉消息的超时时间
     */
    void pullMessage(PullType type, long offset, int nums, PullCallback callback, long timeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * pull-consumer的新特性，接受大文件消息，同步拉取模式,从指定的topic拉取指定的大文件消息内容并写入自定义文件中
     */
    @Deprecated
    DownloadResult pullFileMessage(String filePath, PullType type, long offset, long timeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;

    /**
     * pull-consumer的新特性，接受大文件消息，异步拉取模式
     */
    @Deprecated
    void pullFileMessage(String filePath,PullType type, long offset, long timeoutMillis, DownloadCallback callback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;

    /**
     * consumer提交消息到服务端,主要适用于两种场景
     * 1、从sub_thread中拉取消息业务内容服务做完，返回一个ack用于区分返回到broker的是commit或rollback或unknown状态（从sub_thread拉取文件消息）
     * 2、事务消息的二次确认
     *
     * @param mq  提交消息的topic主题以及zk集群信息
     * @param ack 填充了topic/msgId/txnId等信息的ack内容
     * @throws InterruptedException     服务端无响应或超时的异常
     * @throws TLQClientException       系统内部错误或consumer为未启动状态
     */
    void consumerCommitAck(final ConsumerAck ack, TopicBrokerInfo mq) throws InterruptedException, TLQClientException;

    /**
     * Selector-taking counterpart of pullMessage(type, offset, nums), with the same return type
     * and exceptions and a BrokerSelector as the first argument.
     */
    PullResult pullMessage(BrokerSelector selector, PullType type, long offset, int nums) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * Counterpart of the synchronous form with timeoutMillis, which keeps its place as the last
     * argument.
     */
    PullResult pullMessage(BrokerSelector selector, PullType type, long offset, int nums, long timeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * Asynchronous counterpart: returns nothing and hands the outcome to the PullCallback, like
     * pullMessage(type, offset, nums, callback).
     */
    void pullMessage(BrokerSelector selector, PullType type, long offset, int nums, PullCallback callback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * Asynchronous form with both a callback and a timeout, in the same order as the selector-less
     * overload: callback before timeoutMillis.
     */
    void pullMessage(BrokerSelector selector, PullType type, long offset, int nums, PullCallback callback, long timeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * Deprecated like the selector-less pullFileMessage; filePath follows the selector, and unlike
     * pullMessage there is no message count, only an offset and a timeout.
     */
    @Deprecated
    DownloadResult pullFileMessage(BrokerSelector selector, String filePath, PullType type, long offset, long timeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;

    /**
     * Asynchronous deprecated download that reports through a DownloadCallback, given last, after
     * timeoutMillis.
     */
    @Deprecated
    void pullFileMessage(BrokerSelector selector, String filePath, PullType type, long offset, long timeoutMillis, DownloadCallback callback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;

    /**
     * 用于展示topic主题和订阅组的消费状态
     *
     * @return
     * @throws InterruptedException
     * @throws RemotingConnectException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws TLQClientException
     * @throws TLQBrokerException
     */
    Set<QueryGroupProgressResult> getConsumerProgress() throws InterruptedException, RemotingConnectException, RemotingTimeoutException, RemotingSendRequestException, TLQClientException, TLQBrokerException;

    /**
     * Takes a topic name and a TopicBrokerListener and, unlike the pull methods around it,
     * declares no checked exceptions.
     */
    public void registerTopicBrokerListener(String topic, TopicBrokerListener listener);

    /**
     * 获取当前消费offset
     *
     * @param mq
     * @param isStored
     * @return
     * @throws TLQClientException
     */
    MessageOffset fetchConsumeOffset(final TopicBrokerInfo mq, final boolean isStored) throws TLQClientException;

    /**
     * 更新消费offset
     *
     * @param mq
     * @param offset
     * @throws TLQClientException
     */
    void updateConsumeOffset(final TopicBrokerInfo mq, final MessageOffset offset) throws TLQClientException;

    /**
     * consumer提交消息到服务端,主要适用于两种场景
     * 1、从sub_thread中拉取消息业务内容服务做完，返回一个ack用于区分返回到broker的是commit或rollback或unknown状态（从sub_thread拉取文件消息）
     * 2、事务消息的二次确认
     *
     * @param msg 提交消息的msg内容
     * @throws InterruptedException     服务端无响应或超时的异常
     * @throws TLQClientException       系统内部错误或consumer为未启动状态
     */
    void acknowledge(final Message msg) throws TLQClientException, InterruptedException;

    /**
     * 设置pull的节点选择策略
     *
     * @param nodeRollPolicy
     */
    void setPullNodeRollPolicy(NodeRollPolicy nodeRollPolicy);
}
