/*
 * Pull-mode rebalance whose hooks do nothing. Every queue leaving an assignment may be removed,
 * change notices are ignored, and new pull requests are not dispatched, so rebalancing only
 * maintains processQueueTable.
 */
package com.pelbevia.v2.client.consumer.rebalance;

import com.pelbevia.v2.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.v2.client.consumer.TLQPullConsumerAbstract;
import com.pelbevia.v2.client.consumer.common.ConsumeModel;
import com.pelbevia.v2.client.consumer.common.ProcessQueue;
import com.pelbevia.v2.client.consumer.common.PullRequest;
import com.pelbevia.v2.client.factory.TLQClientInstance;
import com.pelbevia.v2.client.htp.consumer.impl.HTPPullConsumerImpl;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;

import java.util.List;
import java.util.Set;

/**
 * 拉模式平衡实现类
 */
public class RebalancePullImpl extends RebalanceImpl {
	private static Logger log = LoggerFactory.getLogger(RebalancePullImpl.class);

	private final TLQPullConsumerAbstract tlqPullConsumerAbstract;

	private final HTPPullConsumerImpl pullConsumer;

	/**
	 * The single-argument constructors leave group, model, strategy and factory null. These must
	 * be set through the inherited setters before rebalanceByTopic runs, because a null model
	 * makes its switch throw NullPointerException.
	 */
	public RebalancePullImpl(HTPPullConsumerImpl pullConsumer) {
		this(null, null, null, null, pullConsumer);
	}

	public RebalancePullImpl(TLQPullConsumerAbstract tlqPullConsumerAbstract) {
		this(null, null, null, null, tlqPullConsumerAbstract);
	}

	/**
	 * Each full constructor stores exactly one of the two consumer references and leaves the other
	 * null.
	 */
	public RebalancePullImpl(String consumerGroup, ConsumeModel consumeModel,
			AllocateMessageQueueStrategy allocateMessageQueueStrategy, TLQClientInstance mQClientFactory,
			HTPPullConsumerImpl pullConsumer) {
		super(mQClientFactory, allocateMessageQueueStrategy, consumeModel, consumerGroup);
		this.pullConsumer = pullConsumer;
		this.tlqPullConsumerAbstract = null;
	}

	public RebalancePullImpl(String consumerGroup, ConsumeModel consumeModel,
			AllocateMessageQueueStrategy allocateMessageQueueStrategy, TLQClientInstance mQClientFactory,
			TLQPullConsumerAbstract tlqPullConsumerAbstract) {
		super(mQClientFactory, allocateMessageQueueStrategy, consumeModel, consumerGroup);
		this.pullConsumer = null;
		this.tlqPullConsumerAbstract = tlqPullConsumerAbstract;
	}

	@Override
	public boolean removeUnnecessaryTopicBrokerInfo(final TopicBrokerInfo TB, ProcessQueue pq) {
		return true;
	}

	@Override
	public void topicBrokerChanged(String topic, Set<TopicBrokerInfo> tbAll, Set<TopicBrokerInfo> tbDivided) {
	}

	@Override
	public void dispatchPullRequest(List<PullRequest> pullRequestList) {
		// 拉模式无需分发拉取请求
	}
}
