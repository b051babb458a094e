/*
 * A pull-style message consumer that wraps a TLQPullConsumer holding its settings and hands the
 * real pull, download, start and shutdown work to methods inherited from TLQPullConsumerAbstract.
 * Each of those calls passes this object as the TLQConsumerPullInner argument, so the base class
 * reads group, domain, consume model, timeouts and the like back through the getters below, which
 * forward to the wrapped consumer. Pull calls come in synchronous and callback forms, for plain
 * messages or for files written to a local path, and either let the base class choose the broker
 * or take a BrokerSelector. Route lookups ask mQClientFactory for broker info covering the current
 * subscription table and pick one topic's set from the answer.
 */
package com.pelbevia.v2.client.consumer.impl;

import com.pelbevia.v2.client.common.BrokerSelector;
import com.pelbevia.v2.client.common.ClientRegisterType;
import com.pelbevia.v2.client.common.ModeType;
import com.pelbevia.v2.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.v2.client.consumer.DownloadCallback;
import com.pelbevia.v2.client.consumer.DownloadResult;
import com.pelbevia.v2.client.consumer.PullCallback;
import com.pelbevia.v2.client.consumer.PullResult;
import com.pelbevia.v2.client.consumer.QueryGroupProgressResult;
import com.pelbevia.v2.client.consumer.TLQConsumerPullInner;
import com.pelbevia.v2.client.consumer.TLQPullConsumerAbstract;
import com.pelbevia.v2.client.consumer.common.ConsumeModel;
import com.pelbevia.v2.client.consumer.common.PullType;
import com.pelbevia.v2.client.consumer.common.SubscribeType;
import com.pelbevia.v2.client.consumer.common.SubscriptionData;
import com.pelbevia.v2.client.consumer.store.OffsetStore;
import com.pelbevia.v2.client.exception.TLQBrokerException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.message.TopicMapping;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.producer.TopicPublishInfo;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.v2.client.remoting.netty.ProtocolType;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * Ties the shared pull logic of the abstract base to the settings held by one TLQPullConsumer.
 */
public class TLQPullConsumerImpl extends TLQPullConsumerAbstract implements TLQConsumerPullInner {
    private static Logger log = LoggerFactory.getLogger(TLQPullConsumerImpl.class);

    /**
     * The single source of configuration: every getter reads it at call time rather than caching a
     * value, so later changes to this object show up in the next call.
     */
    private final TLQPullConsumer defaultMQPullConsumer;

    public TLQPullConsumerImpl(TLQPullConsumer defaultMQPullConsumer) {
        this.defaultMQPullConsumer = defaultMQPullConsumer;
    }

    /**
     * Synchronous pull where the base class picks the broker; returns at most maxNums messages
     * starting from consumerOffset.
     */
    public PullResult pullMessage(final PullType pullType, final long consumerOffset, final int maxNums,
                                  final long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return pullMessageSyncImpl(pullType, consumerOffset, this, maxNums, timeout);
    }

    /**
     * Callback form of the pull above; the result reaches pullCallback instead of being returned.
     */
    public void pullMessageAsync(final PullType pullType, final long consumerOffset, final int maxNums,
                                 final PullCallback pullCallback, final long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        pullMessageAsyncImpl(pullType, consumerOffset, this, maxNums, pullCallback, timeout);
    }

    /**
     * Downloads a file message into the given local path and returns the outcome; the async form
     * below reports through a DownloadCallback.
     */
    public DownloadResult pullFileMessage(String path, PullType pullType, long consumerOffset, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        return pullFileMessageSyncImpl(path, pullType, consumerOffset, this, timeout);
    }

    public void pullFileMessageAsnyc(String path, PullType pullType, long consumerOffset, long timeout, DownloadCallback callback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        pullFileMessageAsyncImpl(path, pullType, consumerOffset, this, timeout, callback);
    }


    @Override
    public void doRebalance() {
        // Rebalancing is run by rebalanceImpl, given this consumer so it can read the group,
        // subscriptions and allocation strategy from here.
        this.rebalanceImpl.doRebalance(false, this);
    }

    @Override
    public String getConsumerGroupName() {
        return this.defaultMQPullConsumer.getConsumerGroup();
    }

    @Override
    public ConcurrentMap<String, SubscriptionData> getSubscriptionInner() {
        // The subscription table is the one kept by rebalanceImpl, so route lookups and progress
        // queries in this class see the same subscriptions.
        return rebalanceImpl.getSubscriptionInnerMap();
    }

    @Override
    public int getPutGet() {
        return this.defaultMQPullConsumer.getPutGet();
    }
    //获取消费者Id
    @Override
    public String getConsumerId() {
        return this.defaultMQPullConsumer.getConsumerId();
    }

    @Override
    public ModeType getModeType() {
        return this.defaultMQPullConsumer.getModeType();
    }

    @Override
    public String getDomain() {
        return this.defaultMQPullConsumer.getDomain();
    }

    @Override
    public String getClusterName() {
        return this.defaultMQPullConsumer.getCluster();
    }

    @Override
    public PullType getPullType() {
        return this.defaultMQPullConsumer.getPullType();
    }

    @Override
    public AllocateMessageQueueStrategy getAllocateStrategy() {
        return this.defaultMQPullConsumer.getAllocateMessageQueueStrategy();
    }

    /**
     * Auto-acknowledge depends on the consume model: only in CLUSTERING does the autoCommit
     * setting count, and any other model, or a null model, yields true. For example CLUSTERING
     * with autoCommit false gives false, while the same setting under another model gives true.
     */
    @Override
    public boolean isAutoAck() {
        boolean autoAck = true;
        if (ConsumeModel.CLUSTERING.equals(getMessageModel())) {
            autoAck = this.defaultMQPullConsumer.getAutoCommit();
        }
        return autoAck;
    }

    /**
     * Unlike isAutoAck, this returns the raw autoCommit setting whatever the consume model is.
     */
    @Override
    public boolean autoCommit() {
        return this.defaultMQPullConsumer.getAutoCommit();
    }

    @Override
    public long getPullTimeoutMs() {
        return this.defaultMQPullConsumer.getPullTimeoutMs();
    }

    @Override
    public void setBroadCasting() {
        this.defaultMQPullConsumer.setBroadCasting();
    }
    @Override
    public String getClientId() {
        return this.defaultMQPullConsumer.getClientId();
    }

    /**
     * Builds a publish-info object whose broker list holds just the one given entry.
     */
    private TopicPublishInfo getTopicPublishInfo(TopicBrokerInfo topicBrokerInfo) {
        TopicPublishInfo publishInfo = new TopicPublishInfo();
        List<TopicBrokerInfo> list = new ArrayList<TopicBrokerInfo>();
        list.add(topicBrokerInfo);
        publishInfo.setTopicBrokerInfos(list);
        return publishInfo;
    }

    public TLQPullConsumer getDefaultMQPullConsumer() {
        return defaultMQPullConsumer;
    }

    public void shutdown() {
      shutdown(this);
    }

    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Startup uses the client configuration of the wrapped consumer and registers this object
        // as the consumer the base class drives.
        start(this.getDefaultMQPullConsumer().getClientConfig(), this);
    }

    /**
     * 获取所有消息主题路由信息对象集合。
     * @return 消息主题路由信息复制集合
     * @throws TLQClientException
     * @throws RemotingConnectException
     * @throws RemotingSendRequestException
     * @throws RemotingTimeoutException
     * @throws InterruptedException
     *
     */
    public Set<TopicBrokerInfo> getTopicBrokerInfoList()
            throws TLQClientException, InterruptedException, RemotingTimeoutException,
            RemotingSendRequestException, RemotingConnectException {
        // Passing no topic works only when exactly one topic is subscribed; with several it throws
        // TLQClientException.
        return updateTopicSubscribeInfoWhenSubscriptionChanged(null);
    }

    /**
     * 获取指定主题路由信息集合。
     * @param topic 主题
     * @return 指定主题路由信息集合
     * @throws TLQClientException
     * @throws RemotingConnectException
     * @throws RemotingSendRequestException
     * @throws RemotingTimeoutException
     * @throws InterruptedException
     *
     */
    public Set<TopicBrokerInfo> getTopicBrokerInfoList(String topic)
            throws TLQClientException, InterruptedException, RemotingTimeoutException,
            RemotingSendRequestException, RemotingConnectException {
        return updateTopicSubscribeInfoWhenSubscriptionChanged(topic);
    }

    /**
     * 更新主题路由信息。
     * <p>如果订阅的存在多个主题，则需要传入specialTopic参数</p>
     * @param specialTopic 主题
     * @return 主题路由信息
     * @throws TLQClientException
     * @throws RemotingConnectException
     * @throws RemotingSendRequestException
     * @throws RemotingTimeoutException
     * @throws InterruptedException
     *
     */
    private Set<TopicBrokerInfo> updateTopicSubscribeInfoWhenSubscriptionChanged(String specialTopic)
            throws TLQClientException, InterruptedException, RemotingTimeoutException,
            RemotingSendRequestException, RemotingConnectException {
        // Routes are fetched for the whole subscription table at once, then one topic's set is
        // picked out of the returned map.
        ConcurrentMap<String, SubscriptionData> subTable = this.getSubscriptionInner();
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoMap = mQClientFactory
                .getTopicBrokerInfo(subTable, defaultMQPullConsumer.getDomain(), defaultMQPullConsumer.getPutGet(), defaultMQPullConsumer.getConsumerId(), defaultMQPullConsumer.getConsumerGroup());
        // With a single subscription the only set in the map is returned and specialTopic is not
        // consulted, so a topic name passed here has no effect. The result is a fresh HashSet, so
        // callers can change it without touching the map.
        if (subTable.size() == 1) {
            return new HashSet<TopicBrokerInfo>(brokerInfoMap.values().iterator().next());
        } else if (specialTopic == null) {
            //订阅多个主题时必须指定要返回路由信息的主题
            throw new TLQClientException("When subscribing to multiple topics, specify the topic to return routing information!", null);
        }
        // With several subscriptions the set for the named topic is copied out of the map.
        return new HashSet<TopicBrokerInfo>(brokerInfoMap.get(specialTopic));
    }

    /**
     * 获取消息队列消费进度信息。
     * @param timeout 超时时间
     * @return 消息队列消费进度信息
     * @throws InterruptedException
     * @throws RemotingConnectException
     * @throws RemotingSendRequestException
     * @throws RemotingTimeoutException
     * @throws TLQClientException
     * @throws TLQBrokerException
     *
     */
    public Set<QueryGroupProgressResult> getConsumerProgress(long timeout)
            throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException,
            RemotingConnectException, TLQClientException, TLQBrokerException {
        defaultMQPullConsumer.getDomain();
        defaultMQPullConsumer.getConsumerGroup();
        // Uses the no-argument route lookup, so this call throws TLQClientException when more than
        // one topic is subscribed; with one topic it takes the first broker of that topic's set.
        TopicBrokerInfo tb = this.getTopicBrokerInfoList().iterator().next();
        mQClientFactory.findBrokerAddressInPublish(tb);
        // Progress is queried for every subscription in the table, not only the topic resolved
        // above.
        return getConsumerProgress(this.getSubscriptionInner(), this, timeout);
    }


    @Override
    protected void pullFileMessageAsyncImpl(String path, PullType pullType, long offset, TLQConsumerPullInner consumer,
                                            long timeout, DownloadCallback callback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        // Overridden only to call the base implementation unchanged.
        super.pullFileMessageAsyncImpl(path, pullType, offset, consumer, timeout, callback);
    }

    @Override
    public int getRecvBufSize() {
        return this.defaultMQPullConsumer.getRecvBufSize();
    }

    @Override
    public SubscribeType getSubscribeType() {
        return this.defaultMQPullConsumer.getSubscribeType();
    }

    @Override
    public ProtocolType getProtocolType() {
        return this.defaultMQPullConsumer.getProtocolType();
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        return this.defaultMQPullConsumer.getClientRegisterType();
    }

    @Override
    public ConsumeModel getMessageModel() {
        return this.defaultMQPullConsumer.getConsumeModel();
    }

    @Override
    public OffsetStore getOffsetStore() {
        return null;
    }

    @Override
    public long getWaitInterval() {
        return this.defaultMQPullConsumer.getWaitInterval();
    }

    @Override
    public void persistConsumerOffset() {
    }

    @Override
    public void updateTopicSubscribeInfo(TopicMapping topicMapping, Set<TopicBrokerInfo> info) {

    }

    @Override
    public boolean isSubscribeTopicNeedUpdate(String topic) {
        // Decided by the shared check in the abstract base, given this consumer's topic name.
        return isSubscribeTopicNeedUpdateAbstarck(topic);
    }


    /**
     * The logger is static, so setLog swaps it for every instance of this class at once.
     */
    public static Logger getLog() {
        return log;
    }

    public static void setLog(Logger log) {
        TLQPullConsumerImpl.log = log;
    }

    /**
     * Callback pull aimed at the broker the caller chose through BrokerSelector rather than one
     * picked by the base class.
     */
    public void pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {
        pullMessageImpl(brokerInfo, pullType, consumerOffset, maxNums, pullCallback, timeout, this);
    }

    /**
     * Synchronous file download from the chosen broker into path, returning the DownloadResult.
     */
    public DownloadResult pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType, long consumerOffset, long timeout) throws InterruptedException, IOException, RemotingException, TLQBrokerException, TLQClientException {
        return pullFileMessageImpl(brokerInfo, path, pullType, consumerOffset, timeout, this);
    }

    /**
     * Same download from the chosen broker, but the outcome goes to the DownloadCallback.
     */
    public void pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType, long consumerOffset, long timeout, DownloadCallback callback) throws InterruptedException, IOException, RemotingException, TLQBrokerException, TLQClientException {
        pullFileMessageImpl(brokerInfo, path, pullType, consumerOffset, timeout, callback, this);
    }

    /**
     * Synchronous pull from the chosen broker, returning up to maxNums messages from
     * consumerOffset.
     */
    public PullResult pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums, long timeout) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        return pullMessageImpl(brokerInfo, pullType, consumerOffset, maxNums, timeout, this);
    }


}
