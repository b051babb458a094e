/*
 * Pull consumer whose caller decides when, where and from which offset to read. Settings come from
 * the wrapped TLQPullConsumer, and the pull, download, start, shutdown and progress calls are
 * handled by inherited base methods that receive this object as their context. Routes are fetched
 * from mQClientFactory on demand rather than kept. Because of that, the rebalance, offset-store
 * and route-update hooks are empty or return null or false.
 */
package com.pelbevia.client.consumer.impl;

import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.DownloadCallback;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.QueryGroupProgressResult;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public class TLQPullConsumerImpl extends TLQPullConsumerAbstract implements TLQConsumerPullInner {

    private static Logger log = LoggerFactory.getLogger(TLQPullConsumerImpl.class);
    /**
     * Settings holder, fixed at construction; nearly every getter below reads from it, so the base
     * code sees the caller's configuration through this object.
     */
    private final TLQPullConsumer defaultMQPullConsumer;


    /**
     * 构造方法
     */
    public TLQPullConsumerImpl(TLQPullConsumer defaultMQPullConsumer) {
        this.defaultMQPullConsumer = defaultMQPullConsumer;
    }

    /**
     * Blocking pull of up to nums messages starting at messageId; passing this lets the base read
     * group, mode, domain and other settings through the getters below.
     */
    public PullResult pullMessage(PullType pullType, long messageId, int nums, long timeout)
        throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return pullMessageSyncImpl(pullType, messageId, this, nums, timeout);
    }

    /**
     * Non-blocking form of the pull above; the outcome reaches callBack instead of being returned.
     */
    public void pullMessageAsync(PullType pullType, long messageId, int nums, PullCallback callBack, long timeout)
        throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        pullMessageAsyncImpl(pullType, messageId, this, nums, callBack, timeout);
    }

    public DownloadResult pullFileMessage(String id, PullType pullType, long messageId, long timeout)
        throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        // Blocking download of the file message identified by id; it can also fail with
        // IOException, unlike a plain pull.
        return pullFileMessageSyncImpl(id, pullType, messageId, this, timeout);
    }

    public void pullFileMessageAsnyc(String id, PullType pullType, long messageId, long timeout, DownloadCallback callBack)
        throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        pullFileMessageAsyncImpl(id, pullType, messageId, this, timeout, callBack);
    }

    @Override
    public String getConsumerGroupName() {
        return this.defaultMQPullConsumer.getConsumerGroup();
    }

    @Override
    public int getPutGet() {
        return this.defaultMQPullConsumer.getPutGet();
    }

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
    public boolean autoCommit() {
        // Maps the wrapper's auto-commit setting onto the interface's autoCommit query.
        return this.defaultMQPullConsumer.getAutoCommit();
    }

    @Override
    public String getClientId() {
        return this.defaultMQPullConsumer.getClientId();
    }

    private TopicPublishInfo getTopicPublishInfo(TopicBrokerInfo topicBrokerInfo) {
        TopicPublishInfo publishInfo = new TopicPublishInfo();
        List<TopicBrokerInfo> list = new ArrayList<>();
        list.add(topicBrokerInfo);
        publishInfo.setTopicBrokerInfos(list);
        return publishInfo;
    }

    public TLQPullConsumer getDefaultMQPullConsumer() {
        return defaultMQPullConsumer;
    }

    /**
     * 关闭Consumer
     */
    public void shutdown() {
        // The base shutdown needs this object to reach the consumer's own settings and state.
        this.shutdown(this);
    }

    /**
     * 启动consumer
     */
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException,
        RemotingSendRequestException, RemotingConnectException {
        // Starts from the wrapper's client configuration rather than the wrapper itself, unlike
        // the push consumer, which passes its whole wrapper.
        this.start(this.getDefaultMQPullConsumer().getClientConfig(), this);
    }

    /**
     * 查询Consumer组中所有Consumer的消费进度详情
     *
     * @return 进度详情
     */
    public Set<QueryGroupProgressResult> getConsumerProgress(long timeout)
        throws TLQClientException, InterruptedException, RemotingConnectException, TLQBrokerException,
        RemotingTimeoutException, RemotingSendRequestException {
        // Progress covers every topic in the current subscription table.
        return this.getConsumerProgress(this.getSubscriptionInner(), this, timeout);
    }

    public Set<QueryGroupProgressResult> getConsumerProgress(List<Long> tbList, long timeout)
        throws TLQClientException, InterruptedException, RemotingConnectException, TLQBrokerException,
        RemotingTimeoutException, RemotingSendRequestException {
        // Same query, with tbList passed on to the base together with the subscription table.
        return this.getConsumerProgress(tbList, this.getSubscriptionInner(), this, timeout);
    }

    public Set<TopicBrokerInfo> getTopicBrokerInfoList() throws TLQClientException, InterruptedException,
        RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // A null topic only works while exactly one topic is subscribed; otherwise the lookup
        // below throws.
        return this.updateTopicSubscribeInfoWhenSubscriptionChanged(null);
    }

    public Set<TopicBrokerInfo> getTopicBrokerInfoList(String topic) throws TLQClientException, InterruptedException,
        RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        return this.updateTopicSubscribeInfoWhenSubscriptionChanged(topic);
    }

    private Set<TopicBrokerInfo> updateTopicSubscribeInfoWhenSubscriptionChanged(String topic)
        throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // The whole subscription table is sent so the factory can return routes for every
        // subscribed topic in one call, keyed by topic.
        ConcurrentMap<String, SubscriptionData> subTable = this.getSubscriptionInner();

        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoMap = this.mQClientFactory
            .getTopicBrokerInfo(subTable, this.defaultMQPullConsumer.getDomain(), this.getModeType(), this.defaultMQPullConsumer.getPutGet(),
                this.defaultMQPullConsumer.getConsumerId(), this.defaultMQPullConsumer.getConsumerGroup(), this.defaultMQPullConsumer.getSubscribeType());
        // With exactly one subscription the topic argument is ignored and the only entry is
        // returned. For example, if only "A" is subscribed, asking for "B" still yields the routes
        // of "A".
        if (subTable.size() == 1) {
            // Returns a new HashSet so the caller can modify the result without touching the map
            // built by the factory.
            return new HashSet<>(brokerInfoMap.values().iterator().next());
        } else {
            // With several subscriptions the caller must name one of the subscribed topics; a null
            // topic is rejected with a client exception.
            if (topic == null)
                throw new TLQClientException("订阅多个主题时，请指定topic返回路由信息！", null);
            else
                return new HashSet<>(brokerInfoMap.get(topic));
        }
    }

    @Override
    public int getRecvBufSize() {
        return this.defaultMQPullConsumer.getRecvBufSize();
    }

    /**
     * Left empty: the caller picks the queues it pulls from, so there is nothing to rebalance.
     */
    @Override
    public void doRebalance() {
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
        // No allocate strategy, matching the empty doRebalance: queue choice stays with the
        // caller.
        return null;
    }

    @Override
    public boolean isAutoAck() {
        boolean autoAck = true;
        // Broadcasting always acknowledges automatically, while clustering follows the auto-commit
        // setting. For example, clustering with auto-commit false gives false, and broadcasting
        // with auto-commit false still gives true.
        if (ConsumeModel.CLUSTERING.equals(getMessageModel())) {
            autoAck = this.defaultMQPullConsumer.getAutoCommit();
        }
        return autoAck;
    }

    @Override
    public ConsumeModel getMessageModel() {
        return this.defaultMQPullConsumer.getConsumeModel();
    }

    @Override
    public long getPullTimeoutMs() {
        return this.defaultMQPullConsumer.getPullTimeoutMs();
    }

    @Override
    public void setBroadCasting() {
        // Switches the wrapper to broadcast mode, which changes what getMessageModel and therefore
        // isAutoAck report.
        this.defaultMQPullConsumer.setBroadCasting();
    }

    /**
     * No offset store: the caller passes the offset of every pull.
     */
    @Override
    public OffsetStore getOffsetStore() {
        return null;
    }

    @Override
    public long getWaitInterval() {
        return this.defaultMQPullConsumer.getWaitInterval();
    }

    /**
     * Nothing to persist, since getOffsetStore returns null and offsets are passed on every pull.
     */
    @Override
    public void persistConsumerOffset() {
    }

    /**
     * Empty: routes are looked up on each pull, so route updates are not kept.
     */
    @Override
    public void updateTopicSubscribeInfo(TopicMapping topic, Set<TopicBrokerInfo> info) {
    }

    @Override
    public boolean isSubscribeTopicNeedUpdate(String topic) {
        // Always false, so no topic is ever reported as needing its routes refreshed.
        return false;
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

    /**
     * 按照路由拉取消息
     */
    public void pullMessage(BrokerSelector brokerInfo, PullType pullType, long messageId, int nums, PullCallback callBack, long timeout)
        throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {
        // Pulls from the broker the caller picked in brokerInfo rather than looking up routes; the
        // result goes to callBack.
        pullMessageImpl(brokerInfo, pullType, messageId, nums, callBack, timeout, this);
    }

    public DownloadResult pullFileMessage(BrokerSelector brokerInfo, String id, PullType pullType, long messageId, long timeout)
        throws InterruptedException, IOException, RemotingException, TLQBrokerException, TLQClientException {
        // Blocking file download from a caller-chosen broker.
        return pullFileMessageImpl(brokerInfo, id, pullType, messageId, timeout, this);
    }

    public void pullFileMessage(BrokerSelector brokerInfo, String id, PullType pullType, long messageId, long timeout, DownloadCallback callBack)
        throws InterruptedException, IOException, RemotingException, TLQBrokerException, TLQClientException {
        // Callback form of the download above, with the same broker choice.
        pullFileMessageImpl(brokerInfo, id, pullType, messageId, timeout, callBack, this);
    }

    public PullResult pullMessage(BrokerSelector brokerInfo, PullType pullType, long messageId, int nums, long timeout)
        throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        // Blocking pull from a caller-chosen broker, returning the result directly.
        return pullMessageImpl(brokerInfo, pullType, messageId, nums, timeout, this);
    }
}
