/*
 * Keeps track of which broker/queue entries (TopicBrokerInfo) this consumer currently reads, each
 * mapped to a ProcessQueue in processQueueTable, and reconciles that table during a rebalance. The
 * push path takes the topics from the push consumer's subscriptions, asks the client instance for
 * routes and keeps every broker entry of a route. The other path walks topicSubscribeInfoTable
 * and, in CLUSTERING mode, sorts the broker entries and the group's consumer ids so the allocation
 * strategy can pick this client's share. Both paths then drop entries that are no longer assigned,
 * create a ProcessQueue and a PullRequest for each new entry, and pass the new requests to
 * dispatchPullRequest. They finish by truncating entries whose topic is no longer subscribed.
 * Subclasses supply the four abstract hooks.
 */
package com.pelbevia.client.consumer.rebalance;

import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.TLQConsumerInner;
import com.pelbevia.client.consumer.TLQConsumerPushInner;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ProcessQueue;
import com.pelbevia.client.consumer.common.PullRequest;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
 * The push path reads subscriptionInner, while the other path iterates topicSubscribeInfoTable and
 * truncates against subscriptionInnerMap.
 */
public abstract class RebalanceImpl {
	private static Logger log = LoggerFactory.getLogger(RebalanceImpl.class);
	//（队列主题{队列名、broker地址、queueId}，ProcessQueue(处理队列)）
	protected final ConcurrentMap<TopicBrokerInfo, ProcessQueue> processQueueTable = new ConcurrentHashMap<TopicBrokerInfo, ProcessQueue>(64);
	//String topic, SubscriptionData subscriptionData 消费者订阅的topic
	protected ConcurrentMap<String, SubscriptionData> subscriptionInner = new ConcurrentHashMap<String, SubscriptionData>();
	//客户端实例
	protected TLQClientInstance mQClientFactory;
	//push消费者实例
	protected TLQConsumerPushInner consumerInner;
	// 订阅消息，（一个客户端包括多个topic）
	protected final ConcurrentMap<String, SubscriptionData> subscriptionInnerMap =
			new ConcurrentHashMap<>();
	// topicSubscribeInfoTable = 相同的一个topic分布在多个broker上
	protected final ConcurrentMap<String, Set<TopicBrokerInfo>> topicSubscribeInfoTable =
			new ConcurrentHashMap<>();
	// 消息分配队列策略
	protected AllocateMessageQueueStrategy allocateMessageQueueStrategy;
	/**
	 * Selects the branch in rebalanceByTopic; any value other than BROADCASTING or CLUSTERING
	 * leaves the table untouched.
	 */
	protected ConsumeModel consumeModel;
	/**
	 * Used to look up the peer consumer ids for CLUSTERING allocation, and in log lines.
	 */
	protected String consumerGroup;

	public RebalanceImpl(TLQClientInstance mQClientFactory, AllocateMessageQueueStrategy allocateMessageQueueStrategy,
			ConsumeModel consumeModel, String consumerGroup) {
		super();
		this.mQClientFactory = mQClientFactory;
		this.allocateMessageQueueStrategy = allocateMessageQueueStrategy;
		this.consumeModel = consumeModel;
		this.consumerGroup = consumerGroup;
	}

	/**
	 * 按订阅关系逐个主题/队列重新分配mq，并移除不再订阅的mq
	 * @param isOrder 客户端是否有序监听
	 * @param consumerPushInner 客户端监听消息回调
	 */
	public void doRebalance(boolean isOrder,TLQConsumerPushInner consumerPushInner) {
		// The push consumer's map decides which topics are visited, but rebalanceByTopic looks
		// each topic up in this object's own subscriptionInner, so a topic missing there is
		// skipped.
		Map<String, SubscriptionData> subTable = consumerPushInner.getSubscriptionInner();// 订阅关系
		if (subTable != null) {
			for (Map.Entry<String, SubscriptionData> entry : subTable.entrySet()) {// 遍历订阅关系
				final String topic = entry.getKey();// topicOrQueue
				this.rebalanceByTopic(topic,isOrder,consumerPushInner);
			}
		}

		// Runs even when subTable is null, because truncation checks this object's own
		// subscriptionInner.
		this.truncateMessageQueueNotMyTopic(consumerPushInner.getConsumerId());
	}

	public void doRebalance(boolean isOrder, TLQConsumerInner tlqConsumerInner) {
		/* A consumer do rebalance for all subscribed topic */
		// 1.获取订阅信息
		ConcurrentMap<String, SubscriptionData> subTable = tlqConsumerInner.getSubscriptionInner();
		// subTable only gates this path; the topics come from topicSubscribeInfoTable, and an
		// empty table goes straight to truncation.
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
		truncateMessageQueueNotMyTopic(tlqConsumerInner.getConsumerId(), this.getSubscriptionInnerMap());
	}

	/**
	 * 主题订阅和订阅关系
	 * MQ分配
	 * 结果更新
	 * @param topic 订阅的主题或者队列名
	 * @param isOrder 是否有序队列
	 * @param consumerPushInner 客户端回调实例
	 */
	private void rebalanceByTopic(final String topic,boolean isOrder,TLQConsumerPushInner consumerPushInner) {
			// A null entry means this object holds no subscription for the topic, and nothing
			// happens.
			SubscriptionData subTable = this.subscriptionInner.get(topic);
			//过滤掉未订阅的
			if (subTable != null) {
				// An unsubscribed topic is not refreshed here; its entries are removed later by
				// truncateMessageQueueNotMyTopic.
				if(subTable.isUnSubscribe()){
					return;
				}
				String topicOrQueue = subTable.getTopicOrQueue();
				try {
					//向服务器获取的路由数据，topic-mq
					TopicMapping topicMapping = TopicMapping.getConsumerTopicMapping(consumerPushInner.getDomain(),consumerPushInner.getModeType(),topicOrQueue,consumerPushInner.getPutGet()
							,consumerPushInner.getConsumerId(),consumerPushInner.getConsumerGroupName(),consumerPushInner.getSubscribeType());
					// A null route, or one that is not ok(), leaves this topic's entries unchanged
					// for this round.
					TopicPublishInfo topicPublishInfo = mQClientFactory.tryToFindTopicPublishInfo(topicMapping);
					if (topicPublishInfo != null && topicPublishInfo.ok()) {
						// No allocation strategy is applied on this path; every broker entry of
						// the route is kept.
						Set<TopicBrokerInfo> set = new HashSet<TopicBrokerInfo>();
						for (TopicBrokerInfo brokerInfo : topicPublishInfo.getTopicBrokerInfos()) {
							set.add(brokerInfo);
						}
						// Keyed by the subscription's topicOrQueue, which is also what the table
						// entries are compared against.
						this.updateProcessQueueTableInRebalance(topicOrQueue, isOrder,consumerPushInner.getConsumerId(), set);
					}
				} catch (Throwable e) {
					// Any Throwable is logged and swallowed, so one failing topic does not stop
					// the loop over the other topics.
					log.error("tlqclient push-mode do rebalance Exception",e);
				}
			}

	}

	private void rebalanceByTopic(String topic, boolean isOrder, TLQConsumerInner tlqConsumerInner) {
		// 获取topic分布的broker信息
		log.debug("---------------------------------------rebalance Topic 【{}】", topic);
		log.info(topic + " topic.count=" + topicSubscribeInfoTable.size());
		// A null set takes the else branch, which reports empty sets to topicBrokerChanged.
		Set<TopicBrokerInfo> tbSet = topicSubscribeInfoTable.get(topic);

		if (tbSet != null) {
			log.info(topic + " broker.count=" + tbSet.size());
			switch (consumeModel) {
				case BROADCASTING: {
					// Broadcasting assigns every broker entry to this consumer, so
					// topicBrokerChanged receives the same set as both arguments.
					boolean changed = updateProcessQueueTableInRebalance(topic, isOrder,
							tlqConsumerInner.getConsumerId(), tbSet, tlqConsumerInner.getConsumerGroupName());
					if (changed) {
						topicBrokerChanged(topic, tbSet, tbSet);
					}
					break;
				}
				// If the topic has no broker entries or the group has no consumer ids, nothing is
				// allocated and no existing entry is removed.
				case CLUSTERING: {
					// 获取同一个消费组的consumer的id
					List<String> cidAll = mQClientFactory.findConsumerIdList(consumerGroup);
					// 有目标 topic的broker和有该消费组的consumer
					if (CollectionUtils.isNotEmpty(tbSet) && CollectionUtils.isNotEmpty(cidAll)) {
						log.info(consumerGroup + " consumer.count =" + cidAll.size());
						// Both lists are sorted so the allocation input does not depend on set
						// iteration or lookup order; Collections.sort requires TopicBrokerInfo to
						// be Comparable.
						List<TopicBrokerInfo> tbAll = new ArrayList<>();
						tbAll.addAll(tbSet);
						// 统一排序每次都拿到一个有序的消费者和brokerInfo
						Collections.sort(tbAll);
						// This sorts the list returned by findConsumerIdList in place.
						Collections.sort(cidAll);
						log.debug("---------------------------------------start");
						tbAll.forEach(tb -> log.debug("brokername = " + tb.getBrokerName()));
						cidAll.forEach(cid -> log.debug("cid = " + cid));
						AllocateMessageQueueStrategy strategy = this.allocateMessageQueueStrategy;
						log.debug("AllocateMessageName = " + strategy.getName());
						List<TopicBrokerInfo> allocateResult = null;
						try {
							// The strategy receives the factory's client id as the current
							// consumer, together with the sorted broker entries and consumer ids.
							allocateResult = strategy.allocate(consumerGroup, this.mQClientFactory.getClientId(),
									tbAll,
									cidAll);
						} catch (Throwable e) {
							log.error("AllocateMessageQueueStrategy.allocate Exception. allocateMessageQueueStrategyName={}",
									strategy.getName(), e);
							// On an allocation failure the method exits, so this topic's table
							// entries stay exactly as they were.
							return;
						}

						Set<TopicBrokerInfo> allocateResultSet = new HashSet<TopicBrokerInfo>();
						// A null result counts as an empty share, so every existing entry of this
						// topic becomes a removal candidate.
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
						// topicBrokerChanged receives the full broker set together with this
						// client's share, and only when the table actually changed.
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
			// Also runs when the topic has no broker entries, after subclasses are told the topic
			// now has nothing assigned.
			log.warn("doRebalance, {}, but the topic[{}] not exist.", consumerGroup, topic);
		}
	}

	public ConcurrentMap<String, SubscriptionData> getSubscriptionInner() {
		return subscriptionInner;
	}

	/**
	 * Only flags the subscription; its table entries are removed on the next truncation pass.
	 */
	public void unSubscriptionInner(String topic) {
		if (getSubscriptionInner().get(topic) != null){
			getSubscriptionInner().get(topic).setUnSubscribe(true);
		}
	}

	//移除不在订阅关系中或已取消订阅的mq，并标记其处理队列为丢弃
	private void truncateMessageQueueNotMyTopic(String consumerId) {
		Map<String, SubscriptionData> subTable = this.getSubscriptionInner();// 订阅关系

		// Iterating the keys of a ConcurrentHashMap while removing from it is allowed, because the
		// iterator is weakly consistent.
		for (TopicBrokerInfo mq : this.processQueueTable.keySet()) {// 处理队列
			// 遍历当前客户端订阅的队列，通过topic过滤,如果订阅关系表没有该队列
			if(subTable != null && !subTable.containsKey(TLQClientInstance.getTopicOrQueue(mq))){
				// remove returns null if another path removed the entry first; in that case no
				// drop flag is set and nothing is logged.
				ProcessQueue pq = this.processQueueTable.remove(mq);// 移除队列
				if (pq != null) {
					pq.setDropped(true);
					log.info("doRebalance, {}, truncateMessageQueueNotMyTopic remove unnecessary mq, {}",consumerId, mq);
				}
			}else if (subTable != null && subTable.get(TLQClientInstance.getTopicOrQueue(mq)).isUnSubscribe() && subTable.containsKey(TLQClientInstance.getTopicOrQueue(mq))){// 已取消订阅
				ProcessQueue pq = this.processQueueTable.remove(mq);// 移除队列
				if (pq != null) {
					pq.setDropped(true);
					log.info("doRebalance, {}, truncateMessageQueueNotMyTopic remove unnecessary mq, {}",consumerId, mq);
				}
			}
		}
	}

	/**
	 * Same rule as the overload above, evaluated against the map passed in; when the key is absent
	 * the first disjunct already holds, so get(...) is only reached for keys that exist.
	 */
	private void truncateMessageQueueNotMyTopic(String consumerId, Map<String, SubscriptionData> subTable) {
		for (TopicBrokerInfo mq : this.processQueueTable.keySet()) {
			// 移除topic不在订阅信息中或已取消订阅的队列
			if (subTable != null && !subTable.containsKey(TLQClientInstance.getTopicOrQueue(mq)) || (subTable != null
					&& subTable.get(TLQClientInstance.getTopicOrQueue(mq)).isUnSubscribe()
					&& subTable.containsKey(TLQClientInstance.getTopicOrQueue(mq)))) {
				ProcessQueue pq = this.processQueueTable.remove(mq);
				if (pq != null) {
					pq.setDropped(true);
					log.info("doRebalance, {}, truncateMessageQueueNotMyTopic remove unnecessary mq, {}", consumerId,
							mq);
				}
			}
		}

	}

	/**
	 *
	 * @param topicOrQueue 队列名称
	 * @param isOrder 是否有序
	 * @param consumerId 消费客户端唯一标识
	 * @param mqSet 当前主题能拉取到的mq
	 * @return 处理队列表是否有变化
	 */
	private boolean updateProcessQueueTableInRebalance(final String topicOrQueue, final boolean isOrder, final String consumerId, final Set<TopicBrokerInfo> mqSet) {
		// Example: the table holds A and B for topic t, and mqSet is {B, C}. A is dropped and
		// removed, C gets a new ProcessQueue and PullRequest, B is untouched, and the method
		// returns true.
		boolean changed = false;

		//遍历processQueueTable 处理队列，看队列在不在mqSet中 不在的话移除掉
		Iterator<Map.Entry<TopicBrokerInfo, ProcessQueue>> it = this.processQueueTable.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<TopicBrokerInfo, ProcessQueue> next = it.next();
			TopicBrokerInfo mq = next.getKey();
			ProcessQueue pq = next.getValue();

			// Only entries of the given topicOrQueue are considered; entries of other topics are
			// left to their own rebalance.
			if (TLQClientInstance.getTopicOrQueue(mq).equals(topicOrQueue)) {
				if (!mqSet.contains(mq)) {// 已不在当前mq集合中
					// The drop flag is set before removal, so anyone still holding this
					// ProcessQueue can see that it is gone.
					pq.setDropped(true);
					it.remove();
					changed = true;
					log.info("updateProcessQueueTableInRebalance, {}, remove unnecessary mq, {}",consumerId, mq);

				}
			}
		}
		
		
		//拉取数据
		List<PullRequest> pullRequestList = new ArrayList<PullRequest>();
		for (TopicBrokerInfo mq : mqSet) {// 获得当前客户端的新数据（Mq中有而本地没有）
			if (!this.processQueueTable.containsKey(mq)) {
				// The starting offset comes from the subclass and is stored in the PullRequest as
				// nextOffset.
				long nextOffset = this.computePullFromWhere(mq);// 开始消费的游标
				ProcessQueue pq = new ProcessQueue();
				// putIfAbsent keeps an entry that is already present; in that case no request is
				// created and changed stays false.
				ProcessQueue pre = this.processQueueTable.putIfAbsent(mq, pq);
				if (pre != null) {
					log.info("doRequest, {}, mq already exists, {}", consumerId, mq);
				} else {
					log.info("doRequest, {}, add a new mq, {}", consumerId, mq);
					PullRequest pullRequest = new PullRequest();// 创建pullRequest
					pullRequest.setConsumerId(consumerId);
					pullRequest.setMessageQueue(mq);
					pullRequest.setProcessQueue(pq);
					pullRequest.setNextOffset(nextOffset);
					pullRequestList.add(pullRequest);
					changed = true;
				}

			}
		}
		//分发拉取请求到消费消息中
		this.dispatchPullRequest(pullRequestList);
		// True if at least one entry was removed or added.
		return changed;
	}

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
				// The drop flag is set even when the subclass refuses removal; such an entry stays
				// in the table and does not count as a change.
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
				// New process queues start locked on this path, which also sets the group and does
				// not call computePullFromWhere.
				pq.setLocked(true);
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
		log.info(topic + " allocate size = " + pullRequestList.size());
		pullRequestList.forEach(s -> log.info(s.toString()));

		// 添加到拉取队列
		this.dispatchPullRequest(pullRequestList);
		// True only if some entry was actually removed or added.
		return changed;
	}

	/**
	 * Returning true lets the caller remove the entry; false keeps it in the table, already marked
	 * dropped.
	 */
	public abstract boolean removeUnnecessaryTopicBrokerInfo(final TopicBrokerInfo TB, final ProcessQueue pq);

	/**
	 * tbAll is every broker entry of the topic and tbDivided is this client's share; both are
	 * empty when the topic has no broker info.
	 */
	public abstract void topicBrokerChanged(String topic, Set<TopicBrokerInfo> tbAll, Set<TopicBrokerInfo> tbDivided);

	/**
	 * Receives only newly created requests, and is called even when the list is empty.
	 */
	public abstract void dispatchPullRequest(List<PullRequest> pullRequestList);

	/**
	 * Called only by the push-path overload, once for each entry it adds.
	 */
	public abstract long computePullFromWhere(TopicBrokerInfo mq);

	/**
	 * Returns the live table, so callers see and affect the same state that the rebalance
	 * modifies.
	 */
	public ConcurrentMap<TopicBrokerInfo, ProcessQueue> getProcessQueueTable() {
		return processQueueTable;
	}

	public TLQClientInstance getmQClientFactory() {
		return mQClientFactory;
	}

	public void setmQClientFactory(TLQClientInstance mQClientFactory) {
		this.mQClientFactory = mQClientFactory;
	}

	public TLQConsumerInner getConsumerInner() {
		return consumerInner;
	}

	public void setConsumerInner(TLQConsumerPushInner consumerInner) {
		this.consumerInner = consumerInner;
	}

	/**
	 * Every ProcessQueue is flagged dropped before the table is emptied.
	 */
	public void destroy() {
		Iterator<Map.Entry<TopicBrokerInfo, ProcessQueue>> it = this.processQueueTable.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<TopicBrokerInfo, ProcessQueue> next = it.next();
			next.getValue().setDropped(true);
		}

		this.processQueueTable.clear();
	}

	public void setAllocateMessageQueueStrategy(AllocateMessageQueueStrategy allocateMessageQueueStrategy) {
		this.allocateMessageQueueStrategy = allocateMessageQueueStrategy;
	}

	/**
	 * Takes effect on the next rebalance, which reads consumeModel to choose a branch.
	 */
	public void setMessageModel(ConsumeModel consumeModel) {
		this.consumeModel = consumeModel;
	}

	public void setConsumerGroup(String consumerGroup) {
		this.consumerGroup = consumerGroup;
	}

	/**
	 * Returns the live map whose keys drive the topic loop of the non-push doRebalance.
	 */
	public ConcurrentMap<String, Set<TopicBrokerInfo>> getTopicSubscribeInfoTable() {
		return topicSubscribeInfoTable;
	}

	public ConcurrentMap<String, SubscriptionData> getSubscriptionInnerMap() {
		return subscriptionInnerMap;
	}

}
