package com.pelbevia.client.consumer.common;

import com.pelbevia.client.producer.TopicBrokerInfo;

/**
 * One queue a push consumer pulls from, passed round the pull loop: the queue, its cache of pulled
 * messages, the next offset, and how long the next pull may be held by the broker.
 */
public class PullRequest {
    private String consumerId;
    private String group;
    private TopicBrokerInfo messageQueue;
    /**
     * The same ProcessQueue instance the consume service removes finished messages from, so both
     * see one cache.
     */
    private ProcessQueue processQueue;
    private long nextOffset;
    /**
     * Milliseconds the next pull may wait at the broker for a message; 0 pulls without waiting.
     */
    private long suspendTimeout;

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public TopicBrokerInfo getMessageQueue() {
        return messageQueue;
    }

    public void setMessageQueue(TopicBrokerInfo messageQueue) {
        this.messageQueue = messageQueue;
    }

    public ProcessQueue getProcessQueue() {
        return processQueue;
    }

    public void setProcessQueue(ProcessQueue processQueue) {
        this.processQueue = processQueue;
    }

    public long getNextOffset() {
        return nextOffset;
    }

    public void setNextOffset(long nextOffset) {
        this.nextOffset = nextOffset;
    }

    public long getSuspendTimeout() {
        return suspendTimeout;
    }

    /**
     * Milliseconds, unlike the seconds in PullMessageRequest. For example, 20000 here is 20 there.
     */
    public void setSuspendTimeout(long suspendTimeout) {
        this.suspendTimeout = suspendTimeout;
    }

    @Override
    public String toString() {
        return "PullRequest [consumerId=" + consumerId + ", group=" + group + ", messageQueue=" + messageQueue
                + ", nextOffset=" + nextOffset + ", suspendTimeout=" + suspendTimeout + "]";
    }
}
