/*
 * Public entry point of a pull-style consumer. It holds the consumer's settings: group, a
 * per-instance id, the default pull timeout, mode, subscription type and auto-commit. Every
 * lifecycle, subscribe, pull, file-download and ack call is forwarded to a TLQPullConsumerImpl
 * that the constructor builds with a reference back to this object. The impl reads settings
 * through that reference when it needs them, so setters called after construction still shape
 * later calls. Overloads without a timeout fill in consumerPullTimeoutMillis at call time, and the
 * BrokerSelector overloads target a chosen broker while the others take none.
 */
package com.pelbevia.client.consumer.impl;

import com.pelbevia.client.admin.OffsetAndTimestamp;
import com.pelbevia.client.admin.TopicPartition;
import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.DownloadCallback;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.ITLQPullConsumer;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.TopicCommitOffset;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.utils.MessageIdUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * 消息拉取 api入口
 */

public class TLQPullConsumer extends ClientConfig implements ITLQPullConsumer{
    //===== tlq field =====
    protected final transient TLQPullConsumerImpl defaultMQPullConsumerImpl;
    /**
     * Group name used in broker lookup and exposed to the impl through getConsumerGroupName; it is
     * DEFAULT_CONSUMER when the no-argument constructor is used.
     */
    private String consumerGroup;
    /**
     * Set once in the constructor and never changed, since there is no setter, so two consumers in
     * the same group still carry different ids.
     */
    private String consumerId;
    /**
     * Fixed at 1 with no setter; the impl reads it through getPutGet and passes it into the broker
     * lookup.
     */
    private int putGet=1;
    /**
     * Receive buffer size of 4 * 1024 * 1024 = 4,194,304 bytes; with no setter, every instance
     * reports this value to the impl.
     */
    private int recvBufSize = 4 * 1024 * 1024;
    private static final long CONSUMER_TIMEOUT_MILLIS_ROLLBACK = 0;
    /**
     * Timeout for pulls that do not pass one: 1000 * 10 = 10,000 ms. It is read when each pull is
     * called, so changing it affects only later pulls.
     */
    private long consumerPullTimeoutMillis=1000*10;
    /**
     * Mode used by the impl and in broker lookup unless setModeType replaces it.
     */
    private ModeType modeType = ModeType.TOPIC;
    private SubscribeType subscribeType = SubscribeType.TLQ_SUB_DURABLE;
    /**
     * Read by the impl through autoCommit(); it stays true unless setAutoCommit(false) is called.
     */
    private boolean autoCommit = true;
    /**
     * Has no setter, so every instance reports PUBLISH_SUBSCRIBE to the impl.
     */
    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;

    /**
     * Constructor specifying consumer group.
     *
     * @param consumerGroup Consumer group.
     */
    public TLQPullConsumer(String consumerGroup){
        this.consumerGroup = consumerGroup;
        // random id as consumer id
        this.consumerId = MessageIdUtils.getRandomUUID(16);
        // Built after group and id are assigned; the impl keeps only this back-reference and reads
        // settings through it rather than copying them.
        this.defaultMQPullConsumerImpl = new TLQPullConsumerImpl(this);
    }
    public TLQPullConsumer() {
        // Delegates to the group constructor with the fixed name DEFAULT_CONSUMER.
        this("DEFAULT_CONSUMER");
    }
    public String getConsumerGroup() {
        return consumerGroup;
    }
    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }
    public long getConsumerPullTimeoutMillis() {
        return consumerPullTimeoutMillis;
    }
    public void setConsumerPullTimeoutMillis(long consumerPullTimeoutMillis) {
        this.consumerPullTimeoutMillis = consumerPullTimeoutMillis;
    }

    /**
     * The impl starts by handing this object's client configuration, inherited from ClientConfig,
     * together with itself to its inherited start logic.
     */
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        this.defaultMQPullConsumerImpl.start();
    }

    /**
     * Recomputed on every call from the current subscription plus this consumer's domain, mode,
     * putGet, id, group and subscription type.
     */
    public Set<TopicBrokerInfo> getTopicBrokerInfoList() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        return this.defaultMQPullConsumerImpl.getTopicBrokerInfoList();
    }

    public void shutdown(){
        this.defaultMQPullConsumerImpl.shutdown();
    }
    /**
     * Subscription is kept by the impl, not by this object.
     */
    public void subscribe(String topicName) throws TLQClientException {
        this.defaultMQPullConsumerImpl.subscribe(topicName);
    }

    /**
     * Like subscribe, but also passes a filter expression for the topic.
     */
    public void subscribeBySql(String topicName,String expression) throws TLQClientException {
        this.defaultMQPullConsumerImpl.subscribeBySql(topicName,expression);
    }

    /**
     * Synchronous pull with no chosen broker; the stored default timeout is filled in here, and
     * the next overload takes an explicit one.
     */
    public PullResult pullMessage(PullType pullType, long consumerOffset, int maxNums) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.defaultMQPullConsumerImpl.pullMessage(pullType,consumerOffset,maxNums, consumerPullTimeoutMillis);
    }

    public PullResult pullMessage(PullType pullType, long consumerOffset, int maxNums, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.defaultMQPullConsumerImpl.pullMessage(pullType,consumerOffset,maxNums,timeout);
    }

    /**
     * Asynchronous form: pullCallback is handed on to the impl instead of a result being returned,
     * again with the default timeout.
     */
    public void pullMessage(PullType pullType, long consumerOffset,int maxNums,PullCallback pullCallback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException{
        this.defaultMQPullConsumerImpl.pullMessageAsync(pullType,consumerOffset,maxNums,pullCallback, consumerPullTimeoutMillis);
    }

    public void pullMessage(PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback,long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        this.defaultMQPullConsumerImpl.pullMessageAsync(pullType,consumerOffset,maxNums,pullCallback, timeout);
    }

    /**
     * Downloads a file message to path and returns a DownloadResult.
     */
    public DownloadResult pullFileMessage(String path, PullType pullType, long consumerOffset, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        return this.defaultMQPullConsumerImpl.pullFileMessage(path,pullType,consumerOffset,timeout);
    }
    /**
     * Asynchronous counterpart of the download above; the outcome goes to callback through the
     * impl's pullFileMessageAsnyc.
     */
    public void pullFileMessage(String path, PullType pullType, long consumerOffset, long timeout, DownloadCallback callback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        this.defaultMQPullConsumerImpl.pullFileMessageAsnyc(path,pullType,consumerOffset,timeout,callback);
    }

    @Override
    public PullResult pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Calls this object's own timeout overload, so both forms end in the impl's
        // broker-selector pull and an override of that overload covers both.
        return this.pullMessage(brokerInfo,pullType,consumerOffset,maxNums, consumerPullTimeoutMillis);
    }

    @Override
    public PullResult pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.defaultMQPullConsumerImpl.pullMessage(brokerInfo,pullType,consumerOffset,maxNums,timeout);
    }

    @Override
    public void pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Fills in the default timeout and goes through the callback overload that takes one.
        this.pullMessage(brokerInfo,pullType,consumerOffset,maxNums, pullCallback, consumerPullTimeoutMillis);
    }

    @Override
    public void pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        this.defaultMQPullConsumerImpl.pullMessage(brokerInfo,pullType,consumerOffset,maxNums, pullCallback, timeout);
    }

    @Override
    public DownloadResult pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType, long consumerOffset, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        return this.defaultMQPullConsumerImpl.pullFileMessage(brokerInfo, path,pullType,consumerOffset,timeout);
    }

    @Override
    public void pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType, long consumerOffset, long timeout, DownloadCallback callback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        this.defaultMQPullConsumerImpl.pullFileMessage(brokerInfo, path,pullType,consumerOffset,timeout,callback);
    }
    /**
     * Forwards the acknowledgement for the given broker queue to the impl.
     */
    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo messageQueue) throws InterruptedException, TLQClientException{
        this.defaultMQPullConsumerImpl.consumerCommitAck(consumerAck,messageQueue);
    }

    // -------------------------------------get set--------------------------------------------------------------------------------------
    public TLQPullConsumerImpl getDefaultMQPullConsumerImpl(){
        // Exposes the impl so callers can reach methods this class does not forward.
        return defaultMQPullConsumerImpl;
    }

    public String getConsumerId() {
        return consumerId;
    }
    public int getPutGet(){
        return putGet;
    }
    public int getRecvBufSize() {
        return recvBufSize;
    }
    public ModeType getModeType() {
        return modeType;
    }

    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    public SubscribeType getSubscribeType() {
        return subscribeType;
    }

    public void setSubscribeType(SubscribeType subscribeType) {
        this.subscribeType = subscribeType;
    }

    public boolean getAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }

    @Override
    public CompletableFuture<Map<TopicPartition, Long>> beginningOffsets(String domain, BrokerSelector brokerSelector, Collection<String> topics, int timeOutMs) {
        throw new RuntimeException("未实现方法，仅主题消费者支持");
    }

    @Override
    public CompletableFuture<Map<TopicPartition, Long>> endOffsets(String domain, BrokerSelector brokerSelector, Collection<String> topics, int timeOutMs) {
        throw new RuntimeException("未实现方法，仅主题消费者支持");
    }

    @Override
    public CompletableFuture<Map<TopicPartition, OffsetAndTimestamp>> offsetsForTimes(String domain, BrokerSelector brokerSelector, Map<String, Integer> timestampsToSearch, int timeOutMs) {
        throw new RuntimeException("未实现方法，仅主题消费者支持");

    }

    @Override
    public CompletableFuture<Map<TopicPartition, TopicCommitOffset>> committedOffset(String domain, BrokerSelector brokerSelector, String groupId, Collection<String> topics, int timeOutMs) {
        throw new RuntimeException("未实现方法，仅主题消费者支持");
    }

    @Override
    public CompletableFuture<Map<TopicPartition, TopicCommitOffset>> commitOffset(String domain, BrokerSelector brokerSelector, String groupId, Map<String, TopicCommitOffset> topicOffsetMap, int timeOutMs) {

        throw new RuntimeException("未实现方法，仅主题消费者支持");
    };
}
