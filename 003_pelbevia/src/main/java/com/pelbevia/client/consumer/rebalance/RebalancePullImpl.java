/*
 * Rebalance implementation for pull consumers that leaves the rebalance steps inactive. It ignores
 * broker changes and pull-request dispatch, answers true for every removal query and returns a
 * start offset of 0. It is built around either an HTPPullConsumerImpl or a
 * TLQPullConsumerAbstract, and only one of those two fields is set by any constructor.
 */
package com.pelbevia.client.consumer.rebalance;

import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.TLQPullConsumerAbstract;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ProcessQueue;
import com.pelbevia.client.consumer.common.PullRequest;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.htp.consumer.impl.HTPPullConsumerImpl;
import com.pelbevia.client.producer.TopicBrokerInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.Set;

public class RebalancePullImpl extends RebalanceImpl {
    private static final Logger log = LoggerFactory.getLogger(RebalancePullImpl.class);
    private final TLQPullConsumerAbstract tlqPullConsumerAbstract;
    private final HTPPullConsumerImpl pullConsumer;

    /**
     * The parameter type selects which five-argument constructor runs; the group, model, strategy
     * and client factory are all passed as null.
     */
    public RebalancePullImpl(final HTPPullConsumerImpl PullConsumer) {
        this(null, null, null, null, PullConsumer);
    }
    
    public RebalancePullImpl(final TLQPullConsumerAbstract tlqPullConsumerAbstract) {
        this(null, null, null, null, tlqPullConsumerAbstract);
    }

    public RebalancePullImpl(final String consumerGroup, final ConsumeModel consumeModel,
                             final AllocateMessageQueueStrategy allocateMessageQueueStrategy,
                             final TLQClientInstance mQClientFactory, final HTPPullConsumerImpl pullConsumer) {
        super(mQClientFactory, allocateMessageQueueStrategy, consumeModel, consumerGroup);
        // The other consumer reference is always null, so code in this class can tell which kind
        // of consumer it was built for.
        this.pullConsumer = pullConsumer;
        this.tlqPullConsumerAbstract = null;
        
    }

    public RebalancePullImpl(final String consumerGroup, final ConsumeModel consumeModel,
            final AllocateMessageQueueStrategy allocateMessageQueueStrategy,
            final TLQClientInstance mQClientFactory, final TLQPullConsumerAbstract tlqPullConsumerAbstract) {
		super(mQClientFactory, allocateMessageQueueStrategy, consumeModel, consumerGroup);
		this.pullConsumer = null;
		this.tlqPullConsumerAbstract = tlqPullConsumerAbstract;
	}

    /**
     * Broker changes are ignored here.
     */
    @Override
    public void topicBrokerChanged(String topic, Set<TopicBrokerInfo> tbAll, Set<TopicBrokerInfo> tbDivided) {
        //do nothing
    }

    @Override
    public void dispatchPullRequest(List<PullRequest> pullRequestList) {
        //do nothing
    }

    @Override
    public boolean removeUnnecessaryTopicBrokerInfo(TopicBrokerInfo TB, ProcessQueue pq) {
        return true;
    }

    /**
     * Pull requests are never dispatched in pull mode, so no start offset is needed.
     */
    @Override
    public long computePullFromWhere(TopicBrokerInfo mq) {
        return 0;
    }
}
