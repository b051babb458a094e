package com.pelbevia.client.producer;

import com.pelbevia.client.latency.ThreadLocalIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * The route of one topic or queue: the brokers it lives on, and the counter the selectors turn to
 * go round them.
 */
public class TopicPublishInfo {

    /**
     * Starts empty and is filled in place while a route is read; route filters also remove from it
     * in place.
     */
    private List<TopicBrokerInfo> topicBrokerInfos = new ArrayList<TopicBrokerInfo>();

    /**
     * It is final and kept apart from the broker list, so setTopicBrokerInfos swaps the brokers
     * but keeps the same counter.
     */
    private final ThreadLocalIndex sendWhichQueue = new ThreadLocalIndex();

    /**
     * A route is usable when it names at least one broker.
     */
    public boolean ok() {
        return null != this.topicBrokerInfos && !this.topicBrokerInfos.isEmpty();
    }

    /**
     * True when every broker of the route has answered busy and its next request time has not come
     * yet. An empty route is not all busy.
     */
    public boolean allBusyFlag() {
        if (!ok()) {
            return false;
        }
        long now = System.currentTimeMillis();
        for (TopicBrokerInfo brokerInfo : this.topicBrokerInfos) {
            // One broker that is not busy, has no next request time (-1), or whose time has come
            // is enough to make the route not all busy.
            if (brokerInfo.getBrokerBusy() == 0 || brokerInfo.getNextRequestTime() == -1L
                    || brokerInfo.getNextRequestTime() <= now) {
                return false;
            }
        }
        return true;
    }

    /**
     * Goes round the brokers from the counter and returns the first not named lastBrokerName; if
     * every broker has that name, the one at the counter. Null for an empty route.
     */
    public TopicBrokerInfo selectOneMessageQueue(final String lastBrokerName) {
        int size = this.topicBrokerInfos.size();
        if (size == 0) {
            return null;
        }
        // The counter is read once, and the loop steps a local copy, so a call draws a single
        // value unless the fallback below runs.
        int index = this.sendWhichQueue.getAndIncrement();
        for (int i = 0; i < size; i++) {
            int pos = Math.abs(index++) % size;
            // Math.abs(Integer.MIN_VALUE) stays negative, so the modulo can be negative too. With
            // size 3 it gives -2, which is mapped to 0.
            if (pos < 0) {
                pos = 0;
            }
            TopicBrokerInfo brokerInfo = this.topicBrokerInfos.get(pos);
            if (lastBrokerName == null || !lastBrokerName.equals(brokerInfo.getBrokerName())) {
                return brokerInfo;
            }
        }
        // This is reached only when every broker is named lastBrokerName. It draws a fresh counter
        // value, so repeated calls still go round.
        int pos = Math.abs(this.sendWhichQueue.getAndIncrement()) % size;
        return this.topicBrokerInfos.get(pos < 0 ? 0 : pos);
    }

    public List<TopicBrokerInfo> getTopicBrokerInfos() {
        return topicBrokerInfos;
    }

    public void setTopicBrokerInfos(List<TopicBrokerInfo> topicBrokerInfos) {
        this.topicBrokerInfos = topicBrokerInfos;
    }

    public ThreadLocalIndex getSendWhichQueue() {
        return sendWhichQueue;
    }

    @Override
    public String toString() {
        return "TopicPublishInfo{" +
                "topicBrokerInfos=" + topicBrokerInfos +
                ", sendWhichQueue=" + sendWhichQueue +
                '}';
    }
}
