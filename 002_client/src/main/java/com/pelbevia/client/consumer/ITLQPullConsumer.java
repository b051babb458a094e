package com.pelbevia.client.consumer;

import com.pelbevia.client.admin.OffsetAndTimestamp;
import com.pelbevia.client.admin.TopicPartition;
import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.TopicCommitOffset;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Pull-style consumer: the caller asks for messages or files explicitly. Call start before any
 * pull, subscribe or offset query.
 */
public interface ITLQPullConsumer {
    void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException;

    Set<TopicBrokerInfo> getTopicBrokerInfoList() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException;

    void shutdown();

    /**
     * 订阅主题
     * @param topic 主题名
     * @throws TLQClientException
     */
    void subscribe(String topic) throws TLQClientException;


    /**
     * Subscribes to a topic with a SQL filter expression on messages.
     */
    void subscribeBySql(String topic,String sql) throws TLQClientException;


    /**
     * 同步获取消息
     * @param pullType 获取方式
     * @param SequenceOffset 获取开始地址
     * @param maxMsgNums 获取消息最大数量
     * @throws TLQClientException
     * @throws RemotingException
     * @throws InterruptedException
     */
    PullResult pullMessage(PullType pullType, long SequenceOffset, int maxMsgNums) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;
    /**
     * Same as the pull above, with an extra lastSeqNo value sent with the request.
     */
    PullResult pullMessage(PullType pullType, long SequenceOffset, int maxMsgNums,long lastSeqNo) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * 异步获取消息
     * @param pullType 获取方式
     * @param SequenceOffset 获取开始地址
     * @param maxMsgNums 获取消息最大数量
     * @param pullCallback 异步回调方式
     * @throws TLQClientException
     * @throws RemotingException
     * @throws InterruptedException
     */
    void pullMessage(PullType pullType, long SequenceOffset, int maxMsgNums, PullCallback pullCallback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;
    /**
     * Asynchronous pull with an explicit timeout; the variant without a timeout uses a default.
     */
    void pullMessage(PullType pullType, long SequenceOffset, int maxMsgNums, PullCallback pullCallback, long timeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;


    /**
     * Synchronous file download to path. The DownloadResult status tells success from a missing
     * file or a failure.
     */
    DownloadResult  pullFileMessage(String path, PullType pullType, long offset, long timeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;

    /**
     * Asynchronous form of the file download; the outcome is delivered through downloadCallback.
     */
    void  pullFileMessage(String path, PullType pullType, long offset, long timeoutMillis, DownloadCallback downloadCallback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;

    // 手动提交消费位置
    void consumerCommitAck(ConsumerAck ack,TopicBrokerInfo TopicBrokerInfo) throws InterruptedException, TLQClientException;


    /**
     * 通过broker选择器同步获取消息
     * @param brokerSelector broker选择器
     * @param pullType 获取方式
     * @param SequenceOffset 获取开始地址
     * @param maxMsgNums 获取消息最大数量
     * @throws TLQClientException
     * @throws RemotingException
     * @throws InterruptedException
     */
    PullResult pullMessage(BrokerSelector brokerSelector, PullType pullType, long SequenceOffset, int maxMsgNums) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;
    /**
     * Same as the selector-based pull above, with an explicit timeout in milliseconds.
     */
    PullResult pullMessage(BrokerSelector brokerSelector, PullType pullType, long SequenceOffset, int maxMsgNums,long timeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * 通过broker选择器异步获取消息
     * @param brokerSelector broker选择器
     * @param pullType 获取方式
     * @param SequenceOffset 获取开始地址
     * @param maxMsgNums 获取消息最大数量
     * @param pullCallback 异步回调方式
     * @throws TLQClientException
     * @throws RemotingException
     * @throws InterruptedException
     */
    void pullMessage(BrokerSelector brokerSelector, PullType pullType, long SequenceOffset, int maxMsgNums, PullCallback pullCallback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;
    /**
     * Asynchronous selector-based pull with an explicit timeout in milliseconds.
     */
    void pullMessage(BrokerSelector brokerSelector, PullType pullType, long SequenceOffset, int maxMsgNums, PullCallback pullCallback, long timeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * 通过broker选择器同步拉取文件
     * @param brokerSelector broker选择器
     * @param path 文件拉取地址
     * @param pullType 获取方式
     * @param offset 获取偏移量
     * @param timeoutMillis 同步超时时间
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     * @throws IOException
     */
    DownloadResult  pullFileMessage(BrokerSelector brokerSelector, String path,  PullType pullType, long offset, long timeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;

    /**
     *  通过broker选择器异步拉取文件
     * @param brokerSelector broker选择器
     * @param path 文件拉取地址
     * @param pullType 获取方式
     * @param offset 获取偏移量
     * @param timeoutMillis 异步超时时间
     * @param downloadCallback 异步下载回调
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     * @throws IOException
     */
    void  pullFileMessage(BrokerSelector brokerSelector, String path, PullType pullType, long offset, long timeoutMillis, DownloadCallback downloadCallback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;


    /**
     * Get the beginning serial number for each partition.
     *
     * @param topic   获取分区开始序号主题名
     * @param brokerSelector 指定broker
     * @param partitions  主题中分区名
     * @param timeoutMillis   获取超时时间
     * @return 开始序号
     */
    CompletableFuture<Map<TopicPartition, Long>> beginningOffsets(String topic, BrokerSelector brokerSelector, Collection<String> partitions, int timeoutMillis);

    /**
     * Get the end serial number for each partition.
     *
     * @param topic   获取分区结束序号主题名
     * @param brokerSelector 指定broker
     * @param partitions  主题中分区名
     * @param timeoutMillis   获取超时时间
     * @return 结束序号
     */
    CompletableFuture<Map<TopicPartition, Long>> endOffsets(String topic, BrokerSelector brokerSelector, Collection<String> partitions, int timeoutMillis);

    /**
     * Look up the offset the serial number by the message producer timestamp.
     *
     * @param topic   获取序号主题名
     * @param brokerSelector 指定broker
     * @param timestampsToSearch  主题中分区名 和对应的时间数据
     * @param timeoutMillis   获取超时时间
     * @return 时间对应的序号
     */
    CompletableFuture<Map<TopicPartition, OffsetAndTimestamp>>  offsetsForTimes(String topic, BrokerSelector brokerSelector, Map<String, Integer> timestampsToSearch, int timeoutMillis);


    /**
     * Get the last commit offsets for the given partitions.
     *
     * @param topic   获取提交快照主题名
     * @param brokerSelector 指定broker
     * @param consumerGroup   消费者组名
     * @param partitions   主题中分区名
     * @param timeoutMillis   获取超时时间
     */
    CompletableFuture<Map<TopicPartition, TopicCommitOffset>> committedOffset(String topic, BrokerSelector brokerSelector, String consumerGroup, Collection<String> partitions, int timeoutMillis);


    /**
     * Commit offsets for a given consumer group
     *
     * @param topic   获取提交快照主题名
     * @param brokerSelector 指定broker
     * @param consumerGroup   消费者组名
     * @param topicCommitOffsets 提交的消费者信息
     * @param timeoutMillis  超时时间
     */
    CompletableFuture<Map<TopicPartition, TopicCommitOffset>> commitOffset(String topic, BrokerSelector brokerSelector, String consumerGroup, Map<String, TopicCommitOffset> topicCommitOffsets, int timeoutMillis);

}
