/*
 * Extends the consumer contract with what a push-style consumer needs: pull pacing and thresholds,
 * offset bookkeeping across pull results, and sending a failed message back. Its default methods
 * build that sent-back copy. buildNewMsg copies the message, routes it through setRetryTopic or
 * setDeadLetterQueue, then stamps the source topic, source domain, delay level and reconsume count
 * on it. These defaults read the group name, the retry limit and the dead-letter topic through
 * abstract getters, so the implementing consumer supplies the names.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.common.MixAll;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.consumer.common.PullFromWhere;
import com.pelbevia.client.consumer.common.PullRequest;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.common.DeadLetterQueue;
import com.pelbevia.client.remoting.common.Resource;

import java.util.Map;

public interface TLQConsumerPushInner extends TLQConsumerInner {

    /**
     * Redeclared from TLQConsumerInner, so one implementation serves both contracts.
     */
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
    
    Map<TopicBrokerInfo, Long> getPullConsumerOffset();
    
    PullType getPullType();
    
    public long getNextOffset();
    
    long getConsumerNextOffset(TopicBrokerInfo messageQueue, PullResult pullResult, long nowConsumerOffset);
    
	void processPullResult(PullResult pullResult, TopicBrokerInfo messageQueue);
	
	void executePullRequestImmediately(final PullRequest pullRequest);
	
	long getConsumeConcurrentlyMaxSpan();
	
	int getMaxReconsumeTimes();
	
	boolean isAutoCommit();

    PullFromWhere getPullFromWhere();

    void sendMessageBack(final MessageExt msg, final int delayLevel, final TopicBrokerInfo topicBrokerInfo)
            throws HTPException, InterruptedException;

    void sendMessageBack(final MessageExt msg) throws HTPException, InterruptedException;

    String getDeadLetterTopic();

    // -1 means no limit was configured; fall back to 32
    static int getMaxReconsumeTimes(final int maxReconsumeTimes) {
        // Any other value is returned unchanged; with 0, a reconsumeTimes of 1 already exceeds the
        // limit and goes to the dead-letter queue.
        return maxReconsumeTimes == -1 ? 32 : maxReconsumeTimes;
    }

    /**
     * Builds the copy sent back after a failed consume, carrying reconsumeTimes. It goes to the
     * group's retry topic while delayLevel is not -1 and reconsumeTimes is within the limit.
     * Otherwise it goes to the dead-letter queue. With a limit of -1 the limit is 32, so
     * reconsumeTimes 32 still retries and 33 goes to the dead-letter queue.
     */
    default Message buildNewMsg(final MessageExt msg, int delayLevel, int reconsumeTimes) {

        // The copy takes the original's topic, body, attributes and properties; its topic is then
        // overwritten by whichever target is chosen below.
        final Message newMsg =
                new Message(msg.getTopic(), msg.getBody(),
                        msg.getAttr(), msg.getUserAttr(),
                        msg.getSystemProperties(), msg.getProperties());

        // The instance limit passes through the static helper, so an unset -1 becomes 32 before
        // the comparison.
        int maxReconsumeTimes = getMaxReconsumeTimes(getMaxReconsumeTimes());

        if (delayLevel != -1 && reconsumeTimes <= maxReconsumeTimes) {
            // neglect delayLevel == -1 , it means message can not be consumed
            setRetryTopic(newMsg);
        } else {
            // The domain comes from the source message and goes into the dead-letter resource.
            setDeadLetterQueue(msg.getDomain(), newMsg);
        }

        // Set after routing because setTopic has already replaced the copy's topic, and this keeps
        // the origin visible to whoever reads the retry or dead-letter topic.
        newMsg.getSystemProperties().setSourceTopic(msg.getTopic());
        newMsg.getSystemProperties().setSourceDomain(msg.getDomain());
        // Stored on both paths, so a dead-letter copy can carry a delay level of -1.
        newMsg.setDelayTimeLevel(delayLevel);
        newMsg.setReconsumeTimes(reconsumeTimes);

        return newMsg;
    }

    default void setRetryTopic(final Message newMsg) {
        // MixAll.getRetryTopic derives the retry topic name from the consumer group name.
        final String retryTopic = MixAll.getRetryTopic(getConsumerGroupName());
        newMsg.setTopic(retryTopic);
    }

    default void setDeadLetterQueue(final String domain, final Message newMsg) {
        // The default name is %DLQ%_ plus the group name, so a group ORDERS gives %DLQ%_ORDERS; a
        // dead-letter topic that is not blank replaces it.
        String deadLetterQueueName = "%DLQ%_" + getConsumerGroupName();
        if (UtilAll.isNotBlank(getDeadLetterTopic())) {
            deadLetterQueueName = getDeadLetterTopic();
        }
        newMsg.setTopic(deadLetterQueueName);
        // The record pairs a Resource of queue name and source domain with the copy's message id.
        newMsg.getSystemProperties().setDeadLetterQueue(
                new DeadLetterQueue(new Resource(deadLetterQueueName, domain), newMsg.getMsgId()));
    }
}
