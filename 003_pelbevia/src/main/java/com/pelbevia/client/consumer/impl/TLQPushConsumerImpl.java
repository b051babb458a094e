/*
 * Push consumer: the inherited base and rebalanceImpl own subscriptions, process queues and the
 * pull loop, while this class supplies settings from the wrapped TLQPushConsumer and per-pull
 * decisions. After each pull, getConsumerNextOffset picks the next offset from the pull type and
 * processPullResult hands acknowledgement to mQClientFactory. A pause flag stops rebalancing
 * between suspend and resume. Messages that fail can be sent back through sendMessageBack, either
 * to a given queue or to the held queue matching their broker and topic.
 */
package com.pelbevia.client.consumer.impl;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.TLQConsumerPushInner;
import com.pelbevia.client.consumer.TLQPushConsumerAbstract;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.PullFromWhere;
import com.pelbevia.client.consumer.common.PullRequest;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.consumer.store.OffsetStore;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TLQPushConsumerImpl extends TLQPushConsumerAbstract implements TLQConsumerPushInner {

    private static Logger log = LoggerFactory.getLogger(TLQPushConsumerImpl.class);

    //push消费模式的consumer包装
    private final TLQPushConsumer defaultMQPushConsumer;

    //pull模式待确认消息队列consumerOffset询问队列
    private Map<TopicBrokerInfo, Long> pullConsumerOffset = new ConcurrentHashMap<>();

    public TLQPushConsumerImpl(TLQPushConsumer defaultMQPushConsumer) {
        this.defaultMQPushConsumer = defaultMQPushConsumer;
        // Copies the wrapper's exception back-off into the inherited field once; later changes to
        // the wrapper are not seen unless the setter below is called.
        this.pullTimeDelayMillsWhenException = defaultMQPushConsumer.getPullTimeDelayMillsWhenException();
    }

    public TLQPushConsumer getDefaultMQPushConsumer() {
        return defaultMQPushConsumer;
    }

    @Override
    public void pullMessage(PullRequest pullRequest) {
        // Hands the request to the inherited pull loop, with this object supplying settings and
        // the callbacks below.
        pullMessage(pullRequest, this);
    }

    @Override
    public long getConsumerNextOffset(TopicBrokerInfo messageQueue, PullResult pullResult, long prevOffset) {
        // Defaults to the previous offset, so a PullOffset pull that found nothing, or a type not
        // listed, keeps the same position.
        long nextOffset = prevOffset;
        switch (this.getDefaultMQPushConsumer().getPullType()) {
            case PullLatest:
                // PullLatest, PullContinue and PullEndContinue return fixed values (-2, -1, -3)
                // that do not depend on the pull result.
                nextOffset = -2;
                break;
            case PullOffset:
                // Advances only when messages actually came back. For example, a FOUND result
                // whose highest queue offset is 41 gives 42, while an empty result keeps
                // prevOffset.
                if (pullResult.getPullStatus() == PullStatus.FOUND && pullResult.getMsgFoundList().size() > 0) {
                    nextOffset = pullResult.getMaxConsumeQueueOffset() + 1;
                }
                break;
            case PullContinue:
                nextOffset = -1;
                break;
            case PullEndContinue:
                nextOffset = -3;
                break;
        }
        return nextOffset;
    }

    @Override
    public void processPullResult(PullResult pullResult, final TopicBrokerInfo messageQueue) {
        // Whether and how to acknowledge is decided by the factory from mode, auto-commit and pull
        // type; this method only passes them along with the result and queue.
        mQClientFactory.consumerAutoCommitAck(this.defaultMQPushConsumer.getModeType() ,this.defaultMQPushConsumer.getAutoCommit() ,
                this.defaultMQPushConsumer.getPullType() ,pullResult, messageQueue);
    }

    @Override
    public long getConsumeConcurrentlyMaxSpan() {
        return this.defaultMQPushConsumer.getConsumeConcurrentlyMaxSpan();
    }

    public void shutdown() {
        this.shutdown(this);
    }

    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException,
        RemotingSendRequestException, RemotingConnectException {
        // The base start receives the whole wrapper, not just its client configuration.
        this.start(this.defaultMQPushConsumer, this);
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
        // QUEUE mode always pulls one message at a time. For example, a configured batch size of
        // 32 still yields 1 in QUEUE mode and 32 in any other mode.
        if (this.defaultMQPushConsumer.getModeType() == ModeType.QUEUE)
            return 1;
        else
            return this.defaultMQPushConsumer.getPullBatchSize();
    }

    @Override
    public PullType getPullType() {
        return this.defaultMQPushConsumer.getPullType();
    }

    @Override
    public long getNextOffset() {
        return this.defaultMQPushConsumer.getNextOffset();
    }

    /**
     * 获取订阅列表
     */
    @Override
    public ConcurrentMap<String, SubscriptionData> getSubscriptionInner() {
        // Subscriptions are held by rebalanceImpl, so adding or removing them there changes what
        // rebalancing and route lookups see.
        return this.rebalanceImpl.getSubscriptionInner();
    }

    /**
     * 取消订阅
     */
    public void unsubscribe(final String topic) {
        // Removes the topic from the subscription table that later rebalances read.
        this.rebalanceImpl.unSubscriptionInner(topic);
    }

    public boolean isConsumeOrderly() {
        return consumeOrderly;
    }

    public void setConsumeOrderly(boolean consumeOrderly) {
        this.consumeOrderly = consumeOrderly;
    }

    @Override
    public String getConsumerGroupName() {
        return this.defaultMQPushConsumer.getConsumerGroup();
    }

    @Override
    public void doRebalance() {
        // While suspended, rebalance calls do nothing, so no queues are reassigned until resume.
        if (!this.pause) {
            this.rebalanceImpl.doRebalance(this.isConsumeOrderly(), this);
        }
    }

    /**
     * 恢复
     */
    public void resume() {
        // The flag must be cleared before doRebalance, or the guard above would skip the immediate
        // rebalance.
        this.pause = false;
        doRebalance();
        log.info("resume this consumer, {}", this.defaultMQPushConsumer.getConsumerGroup());
    }

    @Override
    public int getPutGet() {
        return this.getDefaultMQPushConsumer().getPutGet();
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
    public int getRecvBufSize() {
        return this.defaultMQPushConsumer.getRecvBufSize();
    }

    @Override
    public SubscribeType getSubscribeType() {
        return this.defaultMQPushConsumer.getSubscribeType();
    }

    @Override
    public ProtocolType getProtocolType() {
        return this.defaultMQPushConsumer.getProtocolType();
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        return this.defaultMQPushConsumer.getClientRegisterType();
    }

    @Override
    public int getMaxReconsumeTimes() {
        return this.defaultMQPushConsumer.getMaxReconsumeTimes();
    }

    @Override
    public boolean isAutoCommit() {
        return this.defaultMQPushConsumer.getAutoCommit();
    }

    /**
     * 挂起
     */
    public void suspend() {
        // Only sets the flag; this class does not stop pulls that are already in progress.
        this.pause = true;
        log.info("suspend this consumer, {}", this.defaultMQPushConsumer.getConsumerGroup());
    }

    public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
        this.pullTimeDelayMillsWhenException = pullTimeDelayMillsWhenException;
    }

    /**
     * 检查订阅主题
     *
     * @throws TLQClientException
     */
    private void checkeTopic() throws TLQClientException {
        // Rejects both a null table and one with no topics.
        if (this.getSubscriptionInner() == null || CollectionUtils.isEmpty(this.getSubscriptionInner().keySet()))
            throw new TLQClientException("订阅信息不能为空! ",null);
    }

    /**
     * 仅当订阅一个topic时，才可以使用该接口获取路由信息
     */
    public Set<TopicBrokerInfo> fetchSubscribeMessageQueues() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // More than one topic needs an explicit topic. With none, next() on the empty key set
        // throws NoSuchElementException before checkeTopic runs.
        if (this.getSubscriptionInner().size() > 1)
            throw new TLQClientException("订阅多个主题时，请指定主题获取路由信息！",null);
        return fetchSubscribeMessageQueues(this.getSubscriptionInner().keySet().iterator().next());
    }

    public Set<TopicBrokerInfo> fetchSubscribeMessageQueues(String topic) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // State is checked before the subscription, then the factory returns routes for all
        // subscribed topics.
        this.makeSureStateOK();
        this.checkeTopic();

        ConcurrentMap<String, SubscriptionData> subTable = this.getSubscriptionInner();
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoMap = this.mQClientFactory
            .getTopicBrokerInfo(subTable, this.defaultMQPushConsumer.getDomain(), this.getModeType(),
                this.defaultMQPushConsumer.getPutGet(), this.defaultMQPushConsumer.getConsumerId(),
                this.defaultMQPushConsumer.getConsumerGroup() ,this.getSubscribeType());
        // Returns null when the topic is not one of the keys in the factory's result.
        return brokerInfoMap.get(topic);
    }


    private TopicBrokerInfo getTopicBrokerInfo() throws TLQClientException, TLQBrokerException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        Set<TopicBrokerInfo> brokerInfoSet = this.fetchSubscribeMessageQueues();
        TopicBrokerInfo mq = mQClientFactory.findBrokerAddrByTopic(new ArrayList<>(brokerInfoSet));
        if (mq == null) {
            throw new TLQBrokerException(0, "路由为空!");
        }
        return mq;
    }

    @Override
    public Map<TopicBrokerInfo, Long> getPullConsumerOffset() {
        return pullConsumerOffset;
    }

    /**
     * No allocate strategy: every consumer of the group pulls from every queue of its topic.
     */
    @Override
    public AllocateMessageQueueStrategy getAllocateStrategy() {
        return null;
    }

    @Override
    public boolean isAutoAck() {
        boolean autoAck = true;
        if (ConsumeModel.CLUSTERING.equals(getMessageModel())) {
            autoAck = this.defaultMQPushConsumer.getAutoCommit();
        }
        return autoAck;
    }

    @Override
    public String getClusterName() {
        return this.defaultMQPushConsumer.getCluster();
    }

    @Override
    public ConsumeModel getMessageModel() {
        return this.defaultMQPushConsumer.getConsumeModel();
    }

    /**
     * Start offsets come from the pull type and the configured next offset, never from an offset
     * file.
     */
    @Override
    public PullFromWhere getPullFromWhere() {
        // Always LocalOffset, whatever the configuration.
        return PullFromWhere.LocalOffset;
    }

    /**
     * No offset store: each pull request carries the offset of its queue.
     */
    @Override
    public OffsetStore getOffsetStore() {
        return null;
    }

    @Override
    public long getWaitInterval() {
        return defaultMQPushConsumer.getWaitInterval();
    }

    /**
     * Nothing to write out: without an offset store the offsets live in the pull requests.
     */
    @Override
    public void persistConsumerOffset() {
    }

    @Override
    public void updateTopicSubscribeInfo(TopicMapping topicMapping, Set<TopicBrokerInfo> info) {
        final Map<String, SubscriptionData> subTable = getSubscriptionInner();
        if (subTable != null) {
            // Stores routes for a subscribed topic, or for any topic while the table is empty; a
            // null table ignores the update.
            if (subTable.containsKey(topicMapping.getTopic()) || subTable.size() == 0) {
                this.rebalanceImpl.getTopicSubscribeInfoTable().put(topicMapping.getTopic(), info);
            }
        }
    }

    @Override
    public boolean isSubscribeTopicNeedUpdate(String topic) {
        // Always false, so no subscribed topic is ever reported as needing its routes refreshed.
        return false;
    }

    @Override
    public String getDeadLetterTopic() {
        return defaultMQPushConsumer.getDeadLetterTopic();
    }

    /**
     * Rebuilds the message with the given delay level and sends it back through the broker of the
     * queue it came from.
     */
    @Override
    public void sendMessageBack(MessageExt msg, int delayLevel, TopicBrokerInfo messageQueue)
            throws HTPException, InterruptedException {
        // The rebuilt message carries the given delay level and the original reconsume count. It
        // is sent to the address derived from messageQueue with a fixed timeout of 5000 ms.
        Message newMsg = buildNewMsg(msg, delayLevel, msg.getReconsumeTimes());
        try {
            this.mQClientFactory.getMQClientAPIImpl().consumerSendMessageBack(IpUtils.getAddr(messageQueue), newMsg,
                    getConsumerGroupName(), delayLevel, 5000);
        } catch (RemotingException e) {
            // Remoting failures reach the caller as a client exception with the cause kept.
            throw new TLQClientException("Failed to send message back to MQ", e);
        }
    }

    /**
     * Sends the message back, with its own delay level, through the queue of this consumer that it
     * was pulled from: same broker and topic.
     */
    @Override
    public void sendMessageBack(MessageExt msg) throws HTPException, InterruptedException {
        // Takes the first held queue with the same broker id and topic as the message, so it only
        // works for queues currently in the process queue table.
        for (TopicBrokerInfo mq : this.rebalanceImpl.getProcessQueueTable().keySet()) {
            if (mq.getBrokerId() == msg.getBrokerId() && mq.getTopicName().equals(msg.getTopic())) {
                sendMessageBack(msg, msg.getDelayTimeLevel(), mq);
                return;
            }
        }
        // Reached when no held queue matches, for example after a rebalance has moved the
        // message's queue away from this consumer.
        throw new TLQClientException("No queue of topic " + msg.getTopic() + " on broker " + msg.getBrokerId()
                + " is held by this consumer", null);
    }
}
