package com.pelbevia.client.consumer.rebalance;

import com.pelbevia.client.consumer.TLQConsumerPushInner;
import com.pelbevia.client.consumer.common.ConsumerCommon;
import com.pelbevia.client.consumer.common.ProcessQueue;
import com.pelbevia.client.consumer.common.PullRequest;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.store.OffsetStore;
import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Rebalancing of a push consumer: every queue newly given to the consumer gets a pull request,
 * which is handed to the consumer's pull loop at once.
 */
public class RebalancePushImpl extends RebalanceImpl {

    /**
     * The consumer is set later through setConsumerInner, before the first rebalance.
     */
    public RebalancePushImpl() {
        super(null, null, null, null);
    }

    /**
     * Group, model, strategy and client instance are set through the setters before the consumer
     * starts.
     */
    public RebalancePushImpl(TLQConsumerPushInner consumerPushInner) {
        // Runs the no-arg constructor first, so the four values given to the base constructor
        // start null.
        this();
        this.consumerInner = consumerPushInner;
    }

    @Override
    public void dispatchPullRequest(List<PullRequest> pullRequestList) {
        for (PullRequest pullRequest : pullRequestList) {
            // Each request is handed over at once, in list order.
            this.consumerInner.executePullRequestImmediately(pullRequest);
        }
    }

    /**
     * A pull by offset starts at the consumer's configured offset; the other pull types start at
     * the broker-side marker of the type (-1 continue, -2 latest, -3 end continue).
     */
    @Override
    public long computePullFromWhere(TopicBrokerInfo mq) {
        PullType pullType = this.consumerInner.getPullType();
        if (PullType.PullOffset.equals(pullType)) {
            // The same configured offset is returned for every queue, whatever mq is.
            return this.consumerInner.getNextOffset();
        }
        return ConsumerCommon.getPullTypeInt(pullType);
    }

    /**
     * The queue's offset is written to the consumer's offset store, if it keeps one, before the
     * queue is let go.
     */
    @Override
    public boolean removeUnnecessaryTopicBrokerInfo(TopicBrokerInfo mq, ProcessQueue pq) {
        OffsetStore offsetStore = this.consumerInner.getOffsetStore();
        if (offsetStore != null) {
            // The store is given a one-element set holding only this queue.
            offsetStore.persistAll(Collections.singleton(mq));
        }
        // Returns true with or without an offset store; an exception from persistAll propagates
        // instead.
        return true;
    }

    /**
     * A push consumer keeps no per-topic state that depends on the allocation.
     */
    @Override
    public void topicBrokerChanged(String topic, Set<TopicBrokerInfo> tbAll, Set<TopicBrokerInfo> tbDivided) {
    }
}
