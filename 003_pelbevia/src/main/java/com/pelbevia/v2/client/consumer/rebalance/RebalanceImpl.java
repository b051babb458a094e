/*
 * Keeps one consumer's set of owned queues in step with the brokers hosting its topics.
 * doRebalance visits each topic in topicSubscribeInfoTable, and rebalanceByTopic picks the target
 * queues: all of them when broadcasting, or the strategy's share of the sorted broker and consumer
 * lists when clustering. updateProcessQueueTableInRebalance then drops queues no longer assigned
 * and creates a ProcessQueue and PullRequest for each new one. Afterwards, queues of unsubscribed
 * topics are dropped. Subclasses supply three hooks: whether a queue may be removed, a notice when
 * the assignment changed, and the dispatch of new pull requests.
 */
package com.pelbevia.v2.client.consumer.rebalance;

import com.pelbevia.v2.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.v2.client.consumer.TLQConsumerInner;
import com.pelbevia.v2.client.consumer.common.ConsumeModel;
import com.pelbevia.v2.client.consumer.common.ProcessQueue;
import com.pelbevia.v2.client.consumer.common.PullRequest;
import com.pelbevia.v2.client.consumer.common.SubscriptionData;
import com.pelbevia.v2.client.factory.TLQClientInstance;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.commons.collections.CollectionUtils;
import com.pelbevia.v2.commons.collections.MapUtils;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 平衡实现类
 */
public abstract class RebalanceImpl {
    private static Logger log = LoggerFactory.getLogger(RebalanceImpl.class);

    /**
     * Holds one ProcessQueue per owned queue. Every path that removes an entry (rebalance,
     * truncation, destroy) first marks its ProcessQueue dropped.
     */
    protected final ConcurrentMap<TopicBrokerInfo, ProcessQueue> processQueueTable =
            new ConcurrentHashMap<>(64);
    // 订阅消息，（一个客户端包括多个topic）
    protected final ConcurrentMap<String, SubscriptionData> subscriptionInnerMap =
            new ConcurrentHashMap<>();

    // topicSubscribeInfoTable = 相同的一个topic分布在多个broker上
    protected final ConcurrentMap<String, Set<TopicBrokerInfo>> topicSubscribeInfoTable =
            new ConcurrentHashMap<>();
    /**
     * Supplies the group's consumer id list and this client's id. That id is passed as currentCID,
     * so strategies can only find this consumer's position if the id appears in the list.
     */
    protected TLQClientInstance mQClientFactory;
    // 消息分配队列策略
    protected AllocateMessageQueueStrategy allocateMessageQueueStrategy;
    /**
     * Only BROADCASTING and CLUSTERING trigger allocation; any other value leaves the table
     * untouched.
     */
    protected ConsumeModel consumeModel;
    protected String consumerGroup;

    public RebalanceImpl(TLQClientInstance mQClientFactory, AllocateMessageQueueStrategy allocateMessageQueueStrategy,
            ConsumeModel consumeModel, String consumerGroup) {
        super();
        this.mQClientFactory = mQClientFactory;
        this.allocateMessageQueueStrategy = allocateMessageQueueStrategy;
        this.consumeModel = consumeModel;
        this.consumerGroup = consumerGroup;
    }

    public void unlock(TopicBrokerInfo mq, final boolean oneway) {
        // 释放队列锁, 默认空实现
    }



    /**
     * Rebalances every topic in topicSubscribeInfoTable when the consumer's subscription map is
     * non-null and that table is non-empty. The truncation at the end runs either way, so
     * unsubscribed queues are dropped even when no topic is known.
     */
    public void doRebalance(boolean isOrder, TLQConsumerInner tlqConsumerInner) {
        /* A consumer do rebalance for all subscribed topic */
        // 1.获取订阅信息
        ConcurrentMap<String, SubscriptionData> subTable = tlqConsumerInner.getSubscriptionInner();
        if (subTable != null && MapUtils.isNotEmpty(topicSubscribeInfoTable)) {
            // 2.轮询主题-订阅信息
            for (Map.Entry<String, Set<TopicBrokerInfo>> entry : topicSubscribeInfoTable
                    .entrySet()) {
                String topic = entry.getKey();
                // 3.根据主题做平衡
                rebalanceByTopic(topic, isOrder, tlqConsumerInner);
            }
        }
        // 4.清除不用的消息队列
        truncateMessageQueueNotMyTopic(tlqConsumerInner.getConsumerId());
    }

    /**
     * Only flags the subscription; the matching queues are dropped by
     * truncateMessageQueueNotMyTopic on the next doRebalance. An unknown topic is ignored.
     */
    public void unSubscriptionInner(String topic) {
        if (this.getSubscriptionInnerMap().get(topic) != null) {
            this.getSubscriptionInnerMap().get(topic).setUnSubscribe(true);
        }

    }

    /**
     * When the topic has no broker set, only an empty change notice is sent, and the queues this
     * consumer already holds for the topic stay in place.
     */
    private void rebalanceByTopic(String topic, boolean isOrder, TLQConsumerInner tlqConsumerInner) {
        // 获取topic分布的broker信息
        log.debug("---------------------------------------rebalance Topic 【{}】", topic);
        log.info(topic + " topic.count=" + topicSubscribeInfoTable.size());
        Set<TopicBrokerInfo> tbSet = topicSubscribeInfoTable.get(topic);

        if (tbSet != null) {
            log.info(topic + " broker.count=" + tbSet.size());
            switch (consumeModel) {
                case BROADCASTING: {
                    // When broadcasting, every broker of the topic is assigned, so
                    // topicBrokerChanged gets the full set twice.
                    boolean changed = updateProcessQueueTableInRebalance(topic, isOrder,
                            tlqConsumerInner.getConsumerId(), tbSet, tlqConsumerInner.getConsumerGroupName());
                    if (changed) {
                        topicBrokerChanged(topic, tbSet, tbSet);
                    }
                    break;
                }
                case CLUSTERING: {
                    // 获取同一个消费组的consumer的id
                    List<String> cidAll = mQClientFactory.findConsumerIdList(consumerGroup);
                    // 有目标 topic的broker和有该消费组的consumer
                    if (CollectionUtils.isNotEmpty(tbSet) && CollectionUtils.isNotEmpty(cidAll)) {
                        log.info(consumerGroup + " consumer.count =" + cidAll.size());
                        List<TopicBrokerInfo> tbAll = new ArrayList<>();
                        tbAll.addAll(tbSet);
                        // 统一排序每次都拿到一个有序的消费者和brokerInfo
                        Collections.sort(tbAll);
                        Collections.sort(cidAll);
                        log.debug("---------------------------------------start");
                        tbAll.forEach(tb -> log.debug("brokername = " + tb.getBrokerName()));
                        cidAll.forEach(cid -> log.debug("cid = " + cid));
                        AllocateMessageQueueStrategy strategy = this.allocateMessageQueueStrategy;
                        log.debug("AllocateMessageName = " + strategy.getName());
                        List<TopicBrokerInfo> allocateResult = null;
                        try {
                            allocateResult = strategy.allocate(consumerGroup, this.mQClientFactory.getClientId(),
                                    tbAll,
                                    cidAll);
                        } catch (Throwable e) {
                            log.error("AllocateMessageQueueStrategy.allocate Exception. allocateMessageQueueStrategyName={}",
                                    strategy.getName(), e);
                            // On a strategy failure, the method returns before processQueueTable
                            // is touched, so the previous assignment stays.
                            return;
                        }

                        // The set removes duplicates from the strategy result. A null result
                        // becomes an empty set, which drops every queue of this topic that this
                        // consumer held.
                        Set<TopicBrokerInfo> allocateResultSet = new HashSet<TopicBrokerInfo>();
                        if (allocateResult != null) {
                            allocateResultSet.addAll(allocateResult);
                        }
                        log.info(mQClientFactory.getClientId() + " after allocate.count = " + allocateResultSet.size());
                        allocateResultSet.forEach(
                                a -> log.debug(mQClientFactory.getClientId() + " -> " + a.getBrokerName()));
                        log.debug("-----------------------------------------end");
                        // 检查之前的队列是否需要移除
                        boolean changed = updateProcessQueueTableInRebalance(topic, isOrder,
                                tlqConsumerInner.getConsumerId(), allocateResultSet,
                                tlqConsumerInner.getConsumerGroupName());
                        if (changed) {
                            // 通知子类分配结果已变化
                            topicBrokerChanged(topic, tbSet, allocateResultSet);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            // 无目标topic的broker
            topicBrokerChanged(topic, Collections.emptySet(), Collections.emptySet());
            log.warn("doRebalance, {}, but the topic[{}] not exist.", consumerGroup, topic);
        }
    }



    private void truncateMessageQueueNotMyTopic(String consumerId) {
        Map<String, SubscriptionData> subTable = this.getSubscriptionInnerMap();

        // If the name is missing, the first test short-circuits the ||, so get is only reached for
        // names present in the map. Removing keys while iterating a ConcurrentHashMap key set is
        // allowed.
        for (TopicBrokerInfo mq : this.processQueueTable.keySet()) {
            // 移除topic不在订阅信息中或已取消订阅的队列
            if (subTable != null && !subTable.containsKey(TLQClientInstance.getTopicOrQueue(mq)) || (subTable != null
                    && subTable.get(TLQClientInstance.getTopicOrQueue(mq)).isUnSubscribe()
                    && subTable.containsKey(TLQClientInstance.getTopicOrQueue(mq)))) {
                ProcessQueue pq = this.processQueueTable.remove(mq);
                // A null pq means the entry was removed between the key scan and this remove, so
                // nothing is marked.
                if (pq != null) {
                    pq.setDropped(true);
                    log.info("doRebalance, {}, truncateMessageQueueNotMyTopic remove unnecessary mq, {}", consumerId,
                            mq);
                }
            }
        }

    }

    /**
     * Applies mqSet as this consumer's queues for the topic and returns true if any queue was
     * removed or added. Entries of other topics are left alone.
     */
    private boolean updateProcessQueueTableInRebalance(final String topic, final boolean isOrder,
            String consumerId,
            final Set<TopicBrokerInfo> mqSet, String group) {
        boolean changed = false;
        // 1.先将新队列没有的老队列中的pq移除
        Iterator<Map.Entry<TopicBrokerInfo, ProcessQueue>> it =
                this.processQueueTable.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<TopicBrokerInfo, ProcessQueue> next = it.next();
            TopicBrokerInfo mq = next.getKey();
            ProcessQueue pq = next.getValue();
            // topic相同但是mq不在新分配结果中

            if (mq.getTopicName().equals(topic) && !mqSet.contains(mq)) {
                // Dropped is set before the hook is asked, so a queue the hook refuses to release
                // stays in the table already marked dropped.
                pq.setDropped(true);
                if (this.removeUnnecessaryTopicBrokerInfo(mq, pq)) {
                    // 移除新队列没有的旧的queuebroker
                    it.remove();
                    changed = true;
                    log.info("doRebalance, {}, remove unnecessary mq, {}", this.consumerGroup, mq);
                }
            }
        }
        // 1已经移除无用的旧queuebroker ，2此处为新添加的queuebroker创建对应的pull任务

        List<PullRequest> pullRequestList = new ArrayList<>();
        for (TopicBrokerInfo mq : mqSet) {
            if (!this.processQueueTable.containsKey(mq)) {
                // 新出现的mq，创建新队列
                ProcessQueue pq = new ProcessQueue();
                pq.setLocked(true);
                // putIfAbsent keeps a queue inserted concurrently instead of overwriting it. Only
                // a winning insert gets a PullRequest, so this path never gives one queue two
                // requests.
                ProcessQueue pre = this.processQueueTable.putIfAbsent(mq, pq);
                if (pre != null) {
                    log.info("doRequest, {}, mq already exists, {}", this.consumerGroup, mq);
                } else {
                    log.info("doRequest, {}, add a new mq, {}", this.consumerGroup, mq);
                    PullRequest pullRequest = new PullRequest();
                    pullRequest.setConsumerId(consumerId);
                    pullRequest.setMessageQueue(mq);
                    pullRequest.setProcessQueue(pq);
                    pullRequest.setGroup(group);
                    pullRequestList.add(pullRequest);
                    changed = true;
                }
            }
        }
        // The list holds only queues inserted by this call, and it is dispatched even when empty.
        log.info(topic + " allocate size = " + pullRequestList.size());
        pullRequestList.forEach(s -> log.info(s.toString()));

        // 添加到拉取队列
        this.dispatchPullRequest(pullRequestList);
        return changed;
    }

    /**
     * Called for each queue leaving its topic's assignment, after the queue is marked dropped.
     * Returning true lets the entry be removed.
     */
    public abstract boolean removeUnnecessaryTopicBrokerInfo(final TopicBrokerInfo TB, final ProcessQueue pq);

    /**
     * tbAll is the topic's full broker set and tbDivided is this consumer's share. The hook is
     * called after a change, and also with two empty sets when the topic has no brokers.
     */
    public abstract void topicBrokerChanged(String topic, Set<TopicBrokerInfo> tbAll, Set<TopicBrokerInfo> tbDivided);

    /**
     * Receives the PullRequests for the queues newly added during one update.
     */
    public abstract void dispatchPullRequest(final List<PullRequest> pullRequestList);

    public ConcurrentMap<TopicBrokerInfo, ProcessQueue> getProcessQueueTable() {
        return processQueueTable;
    }

    public TLQClientInstance getmQClientFactory() {
        return mQClientFactory;
    }

    public void setmQClientFactory(TLQClientInstance mQClientFactory) {
        this.mQClientFactory = mQClientFactory;
    }

    /**
     * Marks every queue dropped before clearing, so code still holding one of these ProcessQueue
     * objects sees it as dropped.
     */
    public void destroy() {
        Iterator<Map.Entry<TopicBrokerInfo, ProcessQueue>> it = this.processQueueTable.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<TopicBrokerInfo, ProcessQueue> next = it.next();
            next.getValue().setDropped(true);
        }

        this.processQueueTable.clear();
    }

    public AllocateMessageQueueStrategy getAllocateMessageQueueStrategy() {
        return allocateMessageQueueStrategy;
    }



    public void setAllocateMessageQueueStrategy(AllocateMessageQueueStrategy allocateMessageQueueStrategy) {
        this.allocateMessageQueueStrategy = allocateMessageQueueStrategy;
    }

    public ConsumeModel getMessageModel() {
        return consumeModel;
    }

    public void setMessageModel(ConsumeModel consumeModel) {
        this.consumeModel = consumeModel;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }


    /**
     * Returns the live map: its entries decide which topics doRebalance visits and which brokers
     * are candidates.
     */
    public ConcurrentMap<String, Set<TopicBrokerInfo>> getTopicSubscribeInfoTable() {
        return topicSubscribeInfoTable;
    }

    public ConcurrentMap<String, SubscriptionData> getSubscriptionInnerMap() {
        return subscriptionInnerMap;
    }



}
