package com.pelbevia.client.consumer;

import com.pelbevia.client.consumer.common.PullRequest;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.Map;

/**
 * Adds the hooks a push-style consumer needs: rebalancing, scheduling pull requests, flow-control
 * thresholds and offset tracking.
 */
public interface TLQConsumerPushInner extends TLQConsumerInner {

    void doRebalance();

    void pullMessage(final PullRequest pullRequest);

    int getConsumeThreadMin();

    int getConsumeThreadMax();

    long getSuspendCurrentQueueTimeMillis();

    int getPullThresholdForQueue();

    int getPullThresholdSizeForQueue();

    long getPullInterval();
    
    int getConsumeMessageBatchMaxSize();
    
    int getPullBatchSize();
    
    /**
     * Offsets are kept per TopicBrokerInfo, so each broker queue advances on its own.
     */
    Map<TopicBrokerInfo, Long> getPullConsumerOffset();
    
    PullType getPullType();
    
    public long getNextOffset();
    
    /**
     * Works out the offset for the next pull on one queue from the latest result and the offset
     * just consumed.
     */
    long getConsumerNextOffset(TopicBrokerInfo messageQueue, PullResult pullResult, long nowConsumerOffset);
    
	void processPullResult(PullResult pullResult, TopicBrokerInfo messageQueue);
	
	/**
	 * Queues the request at once, with none of the pull-interval delay.
	 */
	void executePullRequestImmediately(final PullRequest pullRequest);
	
	long getConsumeConcurrentlyMaxSpan();
	
	int getMaxReconsumeTimes();
	
	boolean isAutoCommit();
}
