/*
 * Implements a push-style consumer whose settings are read through a wrapped TLQPushConsumer,
 * while the inherited base class runs pulling, rebalancing and offset storage. Pull results are
 * routed by consume model: clustering either acknowledges to the broker or saves offsets locally,
 * and broadcasting records offsets in the offset store, which persistConsumerOffset later writes
 * out. A pause flag set by suspend and cleared by resume decides whether doRebalance does any
 * work. The subscription table and topic route table held by rebalanceImpl are shared by the
 * rebalance, route-update and queue-lookup methods. setAllocateStrategy must be called before
 * start, because start copies the strategy into rebalanceImpl.
 */
package com.pelbevia.v2.client.consumer.impl;

import com.pelbevia.v2.client.common.ClientRegisterType;
import com.pelbevia.v2.client.common.ModeType;
import com.pelbevia.v2.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.v2.client.consumer.PullResult;
import com.pelbevia.v2.client.consumer.TLQConsumerPushInner;
import com.pelbevia.v2.client.consumer.TLQPushConsumerAbstract;
import com.pelbevia.v2.client.consumer.common.ConsumeModel;
import com.pelbevia.v2.client.consumer.common.PullFromWhere;
import com.pelbevia.v2.client.consumer.common.PullRequest;
import com.pelbevia.v2.client.consumer.common.PullType;
import com.pelbevia.v2.client.consumer.common.SubscribeType;
import com.pelbevia.v2.client.consumer.common.SubscriptionData;
import com.pelbevia.v2.client.exception.TLQBrokerException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.message.Message;
import com.pelbevia.v2.client.message.MessageExt;
import com.pelbevia.v2.client.message.MessageOffset;
import com.pelbevia.v2.client.message.TopicMapping;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.v2.client.remoting.netty.ProtocolType;
import com.pelbevia.v2.commons.collections.CollectionUtils;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Each override passes itself to the inherited start, shutdown and pullMessage overloads, so the
 * base class can call back into these getters during its work.
 */
public class TLQPushConsumerImpl extends TLQPushConsumerAbstract implements TLQConsumerPushInner {

    private static Logger log = LoggerFactory.getLogger(TLQPushConsumerImpl.class);

    /**
     * The source of almost every setting below; the getters read it on each call, so later changes
     * to it are seen, except the exception delay, which is copied once.
     */
    private final TLQPushConsumer defaultMQPushConsumer;

    private Map<TopicBrokerInfo, Long> pullConsumerOffset = new ConcurrentHashMap<TopicBrokerInfo, Long>();

    private AllocateMessageQueueStrategy allocateStrategy;

    public TLQPushConsumerImpl(final TLQPushConsumer defaultMQPushConsumer) {
        this.defaultMQPushConsumer = defaultMQPushConsumer;
        // Copied here once; setPullTimeDelayMillsWhenException is the only way to change it
        // afterwards.
        this.pullTimeDelayMillsWhenException = defaultMQPushConsumer.getPullTimeDelayMillsWhenException();
    }

    public TLQPushConsumer getDefaultMQPushConsumer() {
        return defaultMQPushConsumer;
    }
    @Override
    public void pullMessage(final PullRequest pullRequest){
        // Hands the request to the inherited overload, with this object as the callback that
        // supplies settings and handles results.
        pullMessage(pullRequest, this);
    }

    @Override
    public void processPullResult(final PullResult pullResult, TopicBrokerInfo brokerInfo) {
        switch (this.getMessageModel()) {
            case CLUSTERING:
                if(this.defaultMQPushConsumer.getAutoCommit()){
                    this.mQClientFactory.consumerCommitAck(pullResult,brokerInfo);
                }else{
                    this.mQClientFactory.saveLocalOffsetStore(pullResult);
                }

                break;
            case BROADCASTING:
                // 广播不提交位点
                MessageOffset offset = new MessageOffset(
                                pullResult.getMaxBatchConsumeOffset().getConsumequeueOffset(),
                                pullResult.getMaxBatchConsumeOffset().getRaftEntryIndex());
                this.updateConsumeOffset(brokerInfo,offset);
                break;
            default:
                break;
        }
    }

    public void updateConsumeOffset(TopicBrokerInfo tb, MessageOffset offset) {
        // The state check throws a checked exception, which is wrapped in a RuntimeException
        // because this method declares none.
        try {
            this.makeSureStateOK();
        } catch (TLQClientException e) {
            throw new RuntimeException(e);
        }
        this.getOffsetStore().updateOffset(tb, offset);
    }

    @Override
    public long getConsumeConcurrentlyMaxSpan() {
        return this.defaultMQPushConsumer.getConsumeConcurrentlyMaxSpan();
    }

    public void shutdown() {
        this.shutdown(this);
    }

    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // This must run before the inherited start so that rebalancing begins with the chosen
        // strategy; if it is unset, the value passed is null.
        this.rebalanceImpl.setAllocateMessageQueueStrategy(this.getAllocateStrategy());
        this.start(this.defaultMQPushConsumer,this);
    }

    @Override
    public int getConsumeThreadMin() {
        return this.defaultMQPushConsumer.getConsumeThreadMin();
    }

    @Override
    public int getConsumeThreadMax() {
        return this.defaultMQPushConsumer.getConsumeThreadMax();
    }

    @Override
    public long getSuspendCurrentQueueTimeMillis() {
        return this.defaultMQPushConsumer.getSuspendCurrentQueueTimeMillis();
    }

    @Override
    public int getPullThresholdForQueue() {
        return this.defaultMQPushConsumer.getPullThresholdForQueue();
    }

    @Override
    public int getPullThresholdSizeForQueue() {
        return this.defaultMQPushConsumer.getPullThresholdSizeForQueue();
    }

    @Override
    public long getPullInterval() {
        return this.defaultMQPushConsumer.getPullInterval();
    }

    @Override
    public int getConsumeMessageBatchMaxSize() {
        return this.defaultMQPushConsumer.getConsumeMessageBatchMaxSize();
    }

    @Override
    public String getClientId() {
        return this.defaultMQPushConsumer.getClientId();
    }

    @Override
    public int getPullBatchSize() {
        // QUEUE mode always pulls one message at a time, whatever is configured; for example, a
        // configured batch size of 32 still returns 1 here.
        if(this.defaultMQPushConsumer.getModeType() == ModeType.QUEUE){
            return 1;
        }
        return this.defaultMQPushConsumer.getPullBatchSize();
    }

    @Override
    public PullType getPullType() {
        return this.defaultMQPushConsumer.getPullType();
    }

    @Override
    public AllocateMessageQueueStrategy getAllocateStrategy() {
        return allocateStrategy;
    }

    public void setAllocateStrategy(AllocateMessageQueueStrategy allocateStrategy) {
        this.allocateStrategy = allocateStrategy;
    }

    @Override
    public boolean isAutoAck() {
        // Only clustering reads the auto-commit setting. Broadcasting, or any other model, reports
        // true, which matches processPullResult never committing to the broker in that mode.
        boolean autoAck = true;
        if (ConsumeModel.CLUSTERING.equals(getMessageModel())) {
            autoAck = this.defaultMQPushConsumer.getAutoCommit();
        }
        return autoAck;
    }

    @Override
    public ConcurrentMap<String, SubscriptionData> getSubscriptionInner() {
        return this.rebalanceImpl.getSubscriptionInnerMap();
    }

    public void unsubscribe(String topic) {
        // Removes the topic from the subscription table that rebalancing and route updates read.
        this.rebalanceImpl.unSubscriptionInner(topic);
    }

    @Override
    public boolean isConsumeOrderly() {
        return consumeOrderly;
    }

    public void setConsumeOrderly(boolean consumeOrderly) {
        this.consumeOrderly = consumeOrderly;
    }

    @Override
    public String getConsumerGroupName() {
        return defaultMQPushConsumer.getConsumerGroup();
    }

    @Override
    public void doRebalance() {
        // While paused, rebalancing is skipped completely, so queue assignments stay as they were
        // until resume runs.
        if (!this.pause) {
            this.rebalanceImpl.doRebalance(this.isConsumeOrderly(),this);
        }
    }

    public void resume() {
        // The flag is cleared first, so the rebalance that follows is not skipped and queues are
        // reassigned at once instead of waiting for the next scheduled rebalance.
        this.pause = false;
        this.doRebalance();
        log.info("resume this consumer, {}", this.defaultMQPushConsumer.getConsumerGroup());
    }

    @Override
    public int getPutGet() {
        return getDefaultMQPushConsumer().getPutGet();
    }

    @Override
    public String getConsumerId() {
        return this.defaultMQPushConsumer.getConsumerId();
    }

    @Override
    public ModeType getModeType() {
        return this.defaultMQPushConsumer.getModeType();
    }

    @Override
    public String getDomain() {
        return this.defaultMQPushConsumer.getDomain();
    }

    @Override
    public String getClusterName() {
        return this.defaultMQPushConsumer.getCluster();
    }

    @Override
    public int getRecvBufSize() {
        return this.defaultMQPushConsumer.getRecvBufSize();
    }

    @Override
    public SubscribeType getSubscribeType() {
        return defaultMQPushConsumer.getSubscribeType();
    }

    @Override
    public ProtocolType getProtocolType() {
        return defaultMQPushConsumer.getProtocolType();
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        return defaultMQPushConsumer.getClientRegisterType();
    }

    @Override
    public ConsumeModel getMessageModel() {
        return this.defaultMQPushConsumer.getConsumeModel();
    }

    @Override
    public long getNextOffset() {
        return this.defaultMQPushConsumer.getNextOffset();
    }

    @Override
    public PullFromWhere getPullFromWhere() {
        return this.defaultMQPushConsumer.getPullFromWhere();
    }

    @Override
    public TLQPushConsumer getTLQPushConsumer() {
        return this.defaultMQPushConsumer;
    }

    @Override
    public void persistConsumerOffset() {
        try {
            // Only broadcasting keeps offsets in a local store that needs persisting; in
            // clustering mode this method does nothing.
            if (ConsumeModel.BROADCASTING.equals(getMessageModel())) {
                this.makeSureStateOK();
                Set<TopicBrokerInfo> allocateMq = this.rebalanceImpl.getProcessQueueTable().keySet();
                // persistAll receives a copy of the currently assigned queues, a snapshot of the
                // keys at this moment, not the table's live key view.
                Set<TopicBrokerInfo> mqs = new HashSet<TopicBrokerInfo>(allocateMq);
                this.getOffsetStore().persistAll(mqs);
            }
        } catch (Exception e) {
            // Failures, including a failed state check, are logged and swallowed, so a caller on a
            // timer keeps running.
            log.error("group: " + this.defaultMQPushConsumer.getConsumerGroup() + " persistConsumerOffset exception", e);
        }
    }

    @Override
    public void updateTopicSubscribeInfo(TopicMapping topicMapping, Set<TopicBrokerInfo> info) {
        final Map<String, SubscriptionData> subTable = getSubscriptionInnerMap();
        if (subTable != null) {
            // Route info is stored when the topic is subscribed, or when nothing is subscribed
            // yet. For example, with a table holding only "A", an update for "B" is dropped. A
            // null table stores nothing.
            if (subTable.containsKey(topicMapping.getTopic()) || subTable.size() == 0) {
                this.rebalanceImpl.getTopicSubscribeInfoTable().put(topicMapping.getTopic(), info);
            }
        }
    }

    public ConcurrentMap<String, SubscriptionData> getSubscriptionInnerMap() {
        return this.rebalanceImpl.getSubscriptionInnerMap();
    }

    @Override
    public boolean isSubscribeTopicNeedUpdate(String topic) {
        return false;
    }

    @Override
    public int getMaxReconsumeTimes() {
        return this.defaultMQPushConsumer.getMaxReconsumeTimes();
    }

    public void suspend() {
        // Only sets the flag; later calls to doRebalance return without doing anything until
        // resume clears it.
        this.pause = true;
        log.info("suspend this consumer, {}", this.defaultMQPushConsumer.getConsumerGroup());
    }

    public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
        this.pullTimeDelayMillsWhenException = pullTimeDelayMillsWhenException;
    }

    private void checkeTopic() throws TLQClientException {
        // A null table and an empty table are both rejected with the same exception.
        if (this.getSubscriptionInner()==null || CollectionUtils.isEmpty(this.getSubscriptionInner().keySet())){
            throw new TLQClientException("The subscription information cannot be empty! ", null);
        }
    }


    /**
     * 获取消息队列
     */
    public Set<TopicBrokerInfo> fetchSubscribeMessageQueues() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // With several subscriptions there is no way to pick one topic, so the caller must use the
        // overload that takes a topic.
        if (this.getSubscriptionInner().size() > 1){
            throw new TLQClientException(
                    "When subscribing to multiple topics, specify the topic to return routing information!",
                    null);
        }
        String topic = this.getSubscriptionInner().keySet().iterator().next();
        return fetchSubscribeMessageQueues(topic);
    }

    /**
     * 获取消息队列
     *
     * @param topic 用户指定主题
     * @return TopicBrokerInfo set
     */
    public Set<TopicBrokerInfo> fetchSubscribeMessageQueues(String topic) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // The state check runs before the subscription check, so a consumer in a bad state fails
        // for that reason first.
        this.makeSureStateOK();
        this.checkeTopic();
        ConcurrentMap<String, SubscriptionData> subTable = this.getSubscriptionInner();
        // Routes are requested for the whole subscription table, and only the entry for the given
        // topic is returned; a topic missing from the result map gives null.
        return mQClientFactory.getTopicBrokerInfo(subTable, this.defaultMQPushConsumer.getDomain(), this.defaultMQPushConsumer.getPutGet(),this.defaultMQPushConsumer.getConsumerId(),this.defaultMQPushConsumer.getConsumerGroup()).get(topic);
    }

    private TopicBrokerInfo getTopicBrokerInfo() throws TLQClientException, TLQBrokerException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        Set<TopicBrokerInfo> brokerInfoSet =this.fetchSubscribeMessageQueues();
        TopicBrokerInfo mq = mQClientFactory.findBrokerAddrByTopic(new ArrayList<TopicBrokerInfo>(brokerInfoSet));
        if(mq == null){
            throw new TLQBrokerException(0,"Route is empty!");
        }
        return mq;
    }

    @Override
    public long getWaitInterval() {
        return defaultMQPushConsumer.getWaitInterval();
    }

    @Override
    public void sendMessageBack(MessageExt msg, int delayLevel, TopicBrokerInfo messageQueue)
            throws TLQBrokerException, RemotingException, TLQClientException, InterruptedException {
        // Sends the rebuilt message back to the given queue with the caller's delay level.
        Message newMsg = buildNewMsg(msg, delayLevel);
        sendMessageBackAbstract(newMsg, delayLevel, messageQueue);
    }

    @Override
    public void sendMessageBack(MessageExt msg) throws TLQBrokerException, RemotingException, TLQClientException, InterruptedException {
        // Uses the message's own delay level and sends the copy as an ordinary message, with no
        // target queue given.
        Message newMsg = buildNewMsg(msg, msg.getDelayTimeLevel());
        sendMessageBackAsNormalMessage(newMsg);
    }

    @Override
    public String getDeadLetterTopic() {
        return defaultMQPushConsumer.getDeadLetterTopic();
    }

    @Override
    public void setBroadCasting() {
        defaultMQPushConsumer.setBroadCasting();
    }

}
