package com.pelbevia.client.consumer.rebalance;

import com.pelbevia.client.consumer.TLQConsumerInner;
import com.pelbevia.client.consumer.TLQConsumerPushInner;
import com.pelbevia.client.consumer.common.ProcessQueue;
import com.pelbevia.client.consumer.common.PullRequest;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps processQueueTable in step with the subscriptions of a push consumer, creating pull
 * requests for newly routed queues and dropping the rest.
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

	/**
	 * 按订阅关系逐个主题/队列重新分配mq，并移除不再订阅的mq
	 * @param isOrder 客户端是否有序监听
	 * @param consumerPushInner 客户端监听消息回调
	 */
	public void doRebalance(boolean isOrder,TLQConsumerPushInner consumerPushInner) {
		// Only topics in the callback's subscription map are rebalanced here, but the settings for
		// each are read from this object's own subscriptionInner.
		Map<String, SubscriptionData> subTable = consumerPushInner.getSubscriptionInner();// 订阅关系
		if (subTable != null) {
			for (Map.Entry<String, SubscriptionData> entry : subTable.entrySet()) {// 遍历订阅关系
				final String topic = entry.getKey();// topicOrQueue
				this.rebalanceByTopic(topic,isOrder,consumerPushInner);
			}
		}

		// Runs after all topics are rebalanced, so queues whose topic left the subscription map
		// are dropped in the same pass.
		this.truncateMessageQueueNotMyTopic(consumerPushInner.getConsumerId());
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
			// Topics missing from subscriptionInner, or flagged as unsubscribed, are skipped and
			// keep their current queues until the truncate step.
			SubscriptionData subTable = this.subscriptionInner.get(topic);
			//过滤掉未订阅的
			if (subTable != null) {
				if(subTable.isUnSubscribe()){
					return;
				}
				String topicOrQueue = subTable.getTopicOrQueue();
				try {
					//向服务器获取的路由数据，topic-mq
					TopicMapping topicMapping = TopicMapping.getConsumerTopicMapping(consumerPushInner.getDomain(),consumerPushInner.getModeType(),topicOrQueue,consumerPushInner.getPutGet()
							,consumerPushInner.getConsumerId(),consumerPushInner.getConsumerGroupName(),consumerPushInner.getSubscribeType());
					TopicPublishInfo topicPublishInfo = mQClientFactory.tryToFindTopicPublishInfo(topicMapping);
					// With no usable route the table is left unchanged, so a temporary routing
					// failure does not drop live queues.
					if (topicPublishInfo != null && topicPublishInfo.ok()) {
						Set<TopicBrokerInfo> set = new HashSet<TopicBrokerInfo>();
						for (TopicBrokerInfo brokerInfo : topicPublishInfo.getTopicBrokerInfos()) {
							set.add(brokerInfo);
						}
						this.updateProcessQueueTableInRebalance(topicOrQueue, isOrder,consumerPushInner.getConsumerId(), set);
					}
				} catch (Throwable e) {
					log.error("tlqclient push-mode do rebalance Exception",e);
				}
			}

	}

	public ConcurrentMap<String, SubscriptionData> getSubscriptionInner() {
		return subscriptionInner;
	}

	public void unSubscriptionInner(String topic) {
		// Only flags the subscription; the entry stays in the map and its queues are removed on
		// the next rebalance.
		if (getSubscriptionInner().get(topic) != null){
			getSubscriptionInner().get(topic).setUnSubscribe(true);
		}
	}

	//移除不在订阅关系中或已取消订阅的mq，并标记其处理队列为丢弃
	private void truncateMessageQueueNotMyTopic(String consumerId) {
		Map<String, SubscriptionData> subTable = this.getSubscriptionInner();// 订阅关系

		for (TopicBrokerInfo mq : this.processQueueTable.keySet()) {// 处理队列
			// 遍历当前客户端订阅的队列，通过topic过滤,如果订阅关系表没有该队列
			if(subTable != null && !subTable.containsKey(TLQClientInstance.getTopicOrQueue(mq))){
				ProcessQueue pq = this.processQueueTable.remove(mq);// 移除队列
				if (pq != null) {
					// Marking dropped after removal tells any pull still holding this ProcessQueue
					// to stop.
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
	 *
	 * @param topicOrQueue 队列名称
	 * @param isOrder 是否有序
	 * @param consumerId 消费客户端唯一标识
	 * @param mqSet 当前主题能拉取到的mq
	 * @return 处理队列表是否有变化
	 */
	private boolean updateProcessQueueTableInRebalance(final String topicOrQueue, final boolean isOrder, final String consumerId, final Set<TopicBrokerInfo> mqSet) {
		boolean changed = false;

		//遍历processQueueTable 处理队列，看队列在不在mqSet中 不在的话移除掉
		Iterator<Map.Entry<TopicBrokerInfo, ProcessQueue>> it = this.processQueueTable.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<TopicBrokerInfo, ProcessQueue> next = it.next();
			TopicBrokerInfo mq = next.getKey();
			ProcessQueue pq = next.getValue();

			// Only queues of this topic are compared with mqSet; queues of other topics are left
			// for their own pass.
			if (TLQClientInstance.getTopicOrQueue(mq).equals(topicOrQueue)) {
				if (!mqSet.contains(mq)) {// 已不在当前mq集合中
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
				// The start offset is computed before insertion, so it is taken even when another
				// thread wins the race below.
				long nextOffset = this.computePullFromWhere(mq);// 开始消费的游标
				ProcessQueue pq = new ProcessQueue();
				// putIfAbsent keeps a single ProcessQueue per queue when rebalances overlap; the
				// loser creates no pull request.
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
		return changed;
	}

	public abstract void dispatchPullRequest(List<PullRequest> pullRequestList);

	public abstract long computePullFromWhere(TopicBrokerInfo mq);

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

	public void destroy() {
		Iterator<Map.Entry<TopicBrokerInfo, ProcessQueue>> it = this.processQueueTable.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<TopicBrokerInfo, ProcessQueue> next = it.next();
			// Every queue is marked dropped before the table is cleared so in-flight pulls see the
			// flag.
			next.getValue().setDropped(true);
		}

		this.processQueueTable.clear();
	}

}
