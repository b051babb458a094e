/*
 * Topic pull consumer that connects a TLQTopicPullConsumer settings object to the pull, download
 * and offset machinery inherited from TLQPullConsumerAbstract. Each public pull, file-download and
 * offset method forwards to an inherited method and passes this object, so the base class can read
 * its settings through the TLQConsumerPullInner getters. Most of those getters delegate to the
 * wrapped consumer. start and shutdown hand this instance to the inherited lifecycle. Routing
 * lookups go through mQClientFactory using the inherited subscriptionInner table. Rebalancing,
 * offset storing and the subscription-update hooks are empty or return fixed values, and every
 * pull takes its offset from the caller.
 */
package com.pelbevia.client.consumer.topic;

import com.pelbevia.client.admin.TopicPartition;
import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.DirectPullData;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.DownloadCallback;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.TLQConsumerPullInner;
import com.pelbevia.client.consumer.TLQPullConsumerAbstract;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.consumer.store.OffsetStore;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentMap;

public class TLQTopicPullConsumerImpl extends TLQPullConsumerAbstract implements TLQConsumerPullInner {
    private static Logger log = LoggerFactory.getLogger(TLQTopicPullConsumerImpl.class);
    /**
     * The user-facing consumer whose settings back most getters here; it is set once in the
     * constructor and never replaced.
     */
    private final TLQTopicPullConsumer defaultMQPullConsumer;

    public TLQTopicPullConsumerImpl(TLQTopicPullConsumer consumer){
       this.defaultMQPullConsumer = consumer;
    }

    /**
     * Synchronous pull where no broker is named, unlike the BrokerSelector overloads further down;
     * this object supplies group, domain and subscription settings to the inherited
     * implementation.
     */
    public PullResult pullMessage(final PullType pullType, final long consumerOffset,
                                  final int maxNums, final long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        PullResult result =  pullMessageSyncImpl(pullType, consumerOffset,
                this, maxNums,timeout);

        return result;
    }

    /**
     * Asynchronous form of the pull above; the outcome goes to pullCallback instead of being
     * returned.
     */
    public void pullMessageAsync(final PullType pullType,final long consumerOffset,
                                  final int maxNums, final PullCallback pullCallback, final long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        pullMessageAsyncImpl(pullType, consumerOffset,this, maxNums,pullCallback,timeout);
    }

    /**
     * Synchronous file download into path; the inherited implementation returns the DownloadResult
     * and may throw IOException while handling the path.
     */
    public DownloadResult pullFileMessage(final String path, final PullType pullType,
                                          final long consumerOffset, final long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException,
            IOException {
        DownloadResult result = pullFileMessageSyncImpl(path, pullType,
                consumerOffset, this, timeout);

        return result;
    }

    /**
     * Callback variant of pullFileMessage; the inherited method takes this consumer before timeout
     * and callback, so the argument order differs from this signature.
     */
    public void pullFileMessageAsnyc(String path, PullType pullType, long consumerOffset, long timeout, DownloadCallback callback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException,
            IOException {
        pullFileMessageAsyncImpl(path, pullType, consumerOffset,
                this, timeout, callback);
    }


    /**
     * No-op; together with the null allocation strategy below, nothing in this class assigns
     * queues.
     */
    @Override
    public void doRebalance() {

    }

    @Override
    public String getConsumerGroupName() {
        return defaultMQPullConsumer.getConsumerGroup();
    }

    @Override
    public int getPutGet() {
        return defaultMQPullConsumer.getPutGet();
    }

    @Override
    public String getConsumerId() {
        return defaultMQPullConsumer.getConsumerId();
    }

    @Override
    public ModeType getModeType() {
        return defaultMQPullConsumer.getModeType();
    }

    @Override
    public String getDomain() {
        return defaultMQPullConsumer.getDomain();
    }

    @Override
    public String getClusterName() {
        return defaultMQPullConsumer.getCluster();
    }

    @Override
    public PullType getPullType() {
        return defaultMQPullConsumer.getPullType();
    }

    @Override
    public AllocateMessageQueueStrategy getAllocateStrategy() {
        return null;
    }

    /**
     * Fixed to false, so the wrapped consumer's configuration has no say over automatic
     * acknowledgement here.
     */
    @Override
    public boolean isAutoAck() {
        return false;
    }

    /**
     * Returns the inherited map itself rather than a copy, so callers see later subscription
     * changes.
     */
    @Override
    public ConcurrentMap<String, SubscriptionData> getSubscriptionInner() {
        return subscriptionInner;
    }


    @Override
    public boolean autoCommit() {
        return defaultMQPullConsumer.getAutoCommit();
    }

    @Override
    public long getPullTimeoutMs() {
        return defaultMQPullConsumer.getPullTimeoutMs();
    }


    @Override
    public void setBroadCasting() {
        this.defaultMQPullConsumer.setBroadCasting();
    }

    @Override
    public String getClientId() {
        return defaultMQPullConsumer.getClientId();
    }


    /**
     * Wraps one broker entry in a new TopicPublishInfo whose broker list holds just that element.
     */
    private TopicPublishInfo getTopicPublishInfo(TopicBrokerInfo topicBrokerInfo) {
        TopicPublishInfo publishInfo = new TopicPublishInfo();
        List<TopicBrokerInfo> list = new ArrayList<TopicBrokerInfo>();
        list.add(topicBrokerInfo);
        publishInfo.setTopicBrokerInfos(list);

        return publishInfo;
    }

    public TLQTopicPullConsumer getDefaultMQPullConsumer() {
        return defaultMQPullConsumer;
    }

    /**
     * Delegates to the inherited shutdown overload with this instance as the consumer to stop.
     */
    public void shutdown(){
        this.shutdown(this);
    }

    /**
     * Starts through the inherited lifecycle, using the client config held by the wrapped
     * consumer.
     */
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        this.start(this.getDefaultMQPullConsumer().getClientConfig(),this);
    }

    /**
     * Routing for the only subscribed topic: more than one subscription throws TLQClientException,
     * and with none, iterator().next() throws NoSuchElementException. Example: with subscriptions
     * {orders}, this returns the broker set looked up for orders.
     */
    public Set<TopicBrokerInfo> getTopicBrokerInfoList() throws InterruptedException, RemotingConnectException, RemotingTimeoutException, RemotingSendRequestException, TLQClientException {
        if(this.getSubscriptionInner().size() > 1){
            throw new TLQClientException("To subscribe to multiple topics, please specify the topic to get the routing information.！",null);
        }

        return getTopicBrokerInfoList(this.getSubscriptionInner().keySet().iterator().next());
    }

    /**
     * Refreshes routing for every subscribed topic and keeps only this topic's entry; a topic
     * absent from the returned map yields null.
     */
    public Set<TopicBrokerInfo> getTopicBrokerInfoList(String topic) throws InterruptedException, RemotingConnectException, RemotingTimeoutException, RemotingSendRequestException, TLQClientException {
        return this.updateTopicSubscribeInfoWhenSubscriptionChanged().get(topic);
    }

    /**
     * Each call queries the client factory afresh with the whole subscription table plus domain,
     * the getPutGet value, consumer id and group; nothing is cached in this class.
     */
    private ConcurrentMap<String, Set<TopicBrokerInfo>> updateTopicSubscribeInfoWhenSubscriptionChanged() throws InterruptedException, RemotingTimeoutException, TLQClientException, RemotingSendRequestException, RemotingConnectException {
        ConcurrentMap<String, SubscriptionData> subTable = this.getSubscriptionInner();
        return mQClientFactory.getTopicBrokerInfo(subTable,defaultMQPullConsumer.getDomain(),defaultMQPullConsumer.getPutGet(),defaultMQPullConsumer.getConsumerId(),defaultMQPullConsumer.getConsumerGroup());
    }

    @Override
    public int getRecvBufSize() {
        return defaultMQPullConsumer.getRecvBufSize();
    }

    @Override
    public SubscribeType getSubscribeType() {
        return defaultMQPullConsumer.getSubscribeType();
    }

    @Override
    public ProtocolType getProtocolType() {
        return defaultMQPullConsumer.getProtocolType();
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        return defaultMQPullConsumer.getClientRegisterType();
    }

    @Override
    public ConsumeModel getMessageModel() {
        return this.defaultMQPullConsumer.getConsumeModel();
    }

    /**
     * Returns null; persistConsumerOffset below is empty too, so this class does not save
     * committed positions.
     */
    @Override
    public OffsetStore getOffsetStore() {
        return null;
    }

    @Override
    public long getWaitInterval() {
        return defaultMQPullConsumer.getWaitInterval();
    }

    @Override
    public void persistConsumerOffset() {

    }

    /**
     * No-op: routing is fetched on demand by getTopicBrokerInfoList instead of being pushed in
     * here.
     */
    @Override
    public void updateTopicSubscribeInfo(TopicMapping topicMapping, Set<TopicBrokerInfo> info) {

    }

    /**
     * Always false, so no topic is reported as needing a routing refresh.
     */
    @Override
    public boolean isSubscribeTopicNeedUpdate(String topic) {
        return false;
    }


    /**
     * Synchronous pull from the broker chosen by brokerInfo; this overload passes this consumer as
     * the last argument.
     */
    public PullResult pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums, long timeout) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        return pullMessageImpl(brokerInfo, pullType, consumerOffset, maxNums, timeout, this);
    }

    /**
     * Callback form of the broker-targeted pull above; the result goes to pullCallback.
     */
    public void pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        pullMessageImpl(brokerInfo, pullType, consumerOffset, maxNums, pullCallback, timeout, this);
    }

    /**
     * pullData goes in the broker position and is also wrapped by Optional.of, which throws
     * NullPointerException when pullData is null.
     */
    public void pullMessage(DirectPullData pullData, PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        pullMessageImpl(pullData, pullType, consumerOffset, maxNums, pullCallback, timeout, this, Optional.of(pullData));
    }

    /**
     * Synchronous file download from the broker chosen by brokerInfo into path.
     */
    public DownloadResult pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType, long consumerOffset, long timeout) throws InterruptedException, IOException, RemotingException, TLQBrokerException, TLQClientException {
        return pullFileMessageImpl(brokerInfo, path, pullType, consumerOffset, timeout, this);
    }

    /**
     * Callback form of the broker-targeted download; the outcome reaches callback.
     */
    public void pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType, long consumerOffset, long timeout, DownloadCallback callback) throws TLQClientException, InterruptedException, RemotingException, TLQBrokerException, IOException {
        pullFileMessageImpl(brokerInfo, path, pullType, consumerOffset, timeout, callback, this);
    }

    /**
     * Asks brokers reached through brokerSelector in domain for the first offset of each partition
     * of topics; the true flag picks beginning offsets, and the future completes with a map keyed
     * by TopicPartition.
     */
    public CompletableFuture<Map<TopicPartition, Long>> beginningOffsets(String domain, BrokerSelector brokerSelector,
                                                           Collection<String> topics, TLQTopicPullConsumerImpl defaultMQPullConsumerImpl, int timeOutMs) {
        return fetchBeginOrEndOffsets(domain, brokerSelector, topics,
                this, timeOutMs, true);
    }

    /**
     * Same helper with the flag set to false, which yields end offsets per partition.
     */
    public CompletableFuture<Map<TopicPartition, Long>> endOffsets(String domain, BrokerSelector brokerSelector,
                                                         Collection<String> topics, TLQTopicPullConsumerImpl defaultMQPullConsumerImpl, int timeOutMs) {
        return fetchBeginOrEndOffsets(domain, brokerSelector, topics,
                this, timeOutMs, false);
    }
}
