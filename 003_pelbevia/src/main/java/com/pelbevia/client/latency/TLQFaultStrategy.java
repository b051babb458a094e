package com.pelbevia.client.latency;

import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.producer.selector.PollingSelectMessageQueue;
import com.pelbevia.client.producer.selector.SelectMessageQueue;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TLQ 延迟故障策略类
 */
public class TLQFaultStrategy {

    private static Logger log = LoggerFactory.getLogger(TLQFaultStrategy.class);

    private final LatencyFaultTolerance<String> latencyFaultTolerance = new LatencyFaultToleranceImpl();

    /**
     * False by default, and in that case updateFaultItem records nothing.
     */
    private boolean sendLatencyFaultEnable = false;

    /**
     * This array and notAvailableDuration are read by the same index. latencyMax must be
     * ascending, and notAvailableDuration must be at least as long. Example: latency 600 matches
     * 550 at index 2, giving 20000 ms. Latency 30 matches nothing, giving 0.
     */
    private long[] latencyMax = {50L, 100L, 550L, 1000L, 2000L, 3000L, 15000L};

    private long[] notAvailableDuration = {0L, 0L, 20000L, 30000L, 30000L, 30000L, 30000L};

    /**
     * Gets not available duration.
     *
     * @return the not available duration
     */
    public long[] getNotAvailableDuration() {
        return notAvailableDuration;
    }

    /**
     * Sets not available duration.
     *
     * @param notAvailableDuration the not available duration
     */
    public void setNotAvailableDuration(long[] notAvailableDuration) {
        // Replaced as is, with no check of length or order against latencyMax.
        this.notAvailableDuration = notAvailableDuration;
    }

    /**
     * Gets latency max.
     *
     * @return the latency max
     */
    public long[] getLatencyMax() {
        return latencyMax;
    }

    /**
     * Sets latency max.
     *
     * @param latencyMax the latency max
     */
    public void setLatencyMax(long[] latencyMax) {
        this.latencyMax = latencyMax;
    }

    /**
     * Is send latency fault enable boolean.
     *
     * @return the boolean
     */
    public boolean isSendLatencyFaultEnable() {
        return sendLatencyFaultEnable;
    }

    /**
     * Sets send latency fault enable.
     *
     * @param sendLatencyFaultEnable the send latency fault enable
     */
    public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable) {
        this.sendLatencyFaultEnable = sendLatencyFaultEnable;
    }


    /**
     * Select one message queue topic broker info.
     *
     * @param tpInfo       the tp info
     * @param selectMessageQueue the select message queue
     * @param lastBrokerName     the last broker name
     * @param clientId           the client id
     * @return the topic broker info
     */
    public TopicBrokerInfo selectOneMessageQueue(final TopicPublishInfo tpInfo, SelectMessageQueue selectMessageQueue, final String lastBrokerName, final String clientId) {

        TopicBrokerInfo brokerInfo = null;
        // Returns null when tpInfo is null or has no broker infos.
        if (tpInfo != null && CollectionUtils.isNotEmpty(tpInfo.getTopicBrokerInfos())) {
            SelectMessageQueue selector = selectMessageQueue;
            // Without a selector, a new PollingSelectMessageQueue is created on every call.
            if (selector == null) {
                selector = new PollingSelectMessageQueue();
            }
            brokerInfo = selector.selectOneMessageQueue(tpInfo, this, lastBrokerName, clientId);
        }
        return brokerInfo;
    }

    /**
     * Select one message queue topic broker info.
     *
     * @param tpInfo         the tp info
     * @param lastBrokerId   the last broker name
     * @return the topic broker info
     */
    public TopicBrokerInfo selectOneBroker(final TopicPublishInfo tpInfo, final String lastBrokerId) {
            try {
                TopicBrokerInfo mq = null;
                // The counter advances once per call, so successive calls start scanning at
                // different brokers.
                int index = tpInfo.getSendWhichQueue().getAndIncrement();
                for (int i = 0; i < tpInfo.getTopicBrokerInfos().size(); i++) {
                    // Math.abs(Integer.MIN_VALUE) stays negative and gives a negative remainder.
                    // The check below clamps it to 0 so get() does not fail.
                    int pos = Math.abs(index++) % tpInfo.getTopicBrokerInfos().size();
                    if (pos < 0){
                        pos = 0;
                    }
                    mq = tpInfo.getTopicBrokerInfos().get(pos);
                    // Prefers a broker with nextRequestTime -1 and brokerBusy 0. If none
                    // qualifies, the last broker examined is returned. An empty list returns null.
                    if (mq.getNextRequestTime() == -1 && mq.getBrokerBusy() == 0) {
                        return mq;
                    }
                }
                return mq;
            } catch (Exception e) {
                // Any failure during the scan falls back to tpInfo.selectOneMessageQueue with the
                // last broker id.
                log.info("Error occurred when selecting message queue", e);
                return tpInfo.selectOneMessageQueue(lastBrokerId);
            }
    }

    /**
     * Is available boolean.
     *
     * @param brokerId the broker id
     * @return the boolean
     */
    public boolean isAvailable(final String brokerId) {
        return latencyFaultTolerance.isAvailable(brokerId);
    }

    /**
     * Check delay broker is available boolean.
     *
     * @param brokerId the broker id
     * @return the boolean
     */
    public boolean checkDelayBrokerIsAvailable(final String brokerId) {
        return latencyFaultTolerance.delayBrokerIsAvailable(brokerId);
    }


    /**
     * Update fault item.
     *
     * @param brokerUniqueId the broker id
     * @param currentLatency the current latency
     * @param isolation      the isolation
     */
    public void updateFaultItem(final String brokerUniqueId, final long currentLatency, boolean isolation) {
        if (this.sendLatencyFaultEnable && isolation) {
            // This runs only when isolation is true, so the duration is always looked up for
            // 30000. With the default arrays that matches 15000 at index 6 and gives 30000 ms.
            // currentLatency is still passed on.
            long duration = computeNotAvailableDuration(isolation ? 30000 : currentLatency);
            latencyFaultTolerance.updateFaultItem(brokerUniqueId, currentLatency, duration);
        }
    }

    /**
     * Update delay item.
     *
     * @param brokerUniqueId the broker id
     * @param endTimeStamp   the end time stamp
     * @param delayTime      the delay time
     */
    public void updateDelayItem(final String brokerUniqueId, final long endTimeStamp, final long delayTime) {
        latencyFaultTolerance.updateDelayItem(brokerUniqueId, endTimeStamp, delayTime);
    }

    /**
     * 根据延迟计算不可用时长
     *
     * @param currentLatency the current latency
     * @return long long
     */
    private long computeNotAvailableDuration(final long currentLatency) {
        // Scans from the highest threshold down, so the largest threshold not above the latency
        // wins.
        for (int i = latencyMax.length - 1; i >= 0; i--) {
            if (currentLatency >= latencyMax[i])
                return this.notAvailableDuration[i];
        }

        return 0;
    }
}
