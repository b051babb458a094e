/*
 * Deprecated pull-based consumer that hands out results through poll. Each poll first drains
 * results that pull callbacks have queued, and otherwise dispatches new asynchronous pulls until
 * its deadline passes. sendPull takes queues from a work queue that maybeUpdateUnSentRequestBroker
 * refills, and it allows one in-flight pull per broker id. The callbacks advance nextPullOffset
 * and release the broker. assign limits the refill to chosen queues, seek sets where the next pull
 * of a queue starts, and most interface getters forward to the wrapped TLQHighLevelConsumer while
 * the rest return fixed null or false values or do nothing.
 */
package com.pelbevia.client.high.consumer;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.TLQConsumerPullInner;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.store.OffsetStore;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

@Deprecated
public class TLQHighLevelConsumerImpl extends TLQHighLevelConsumerAbstract implements TLQConsumerPullInner {
    private final static Logger log = LoggerFactory.getLogger(TLQHighLevelConsumerImpl.class);

    /**
     * Settings source: domain, ids, group, pull type, batch size and timeouts are read from it on
     * each call rather than copied here.
     */
    private final transient TLQHighLevelConsumer tlqHighLevelConsumer;

    private enum SubscriptionType {
        NONE,
        SUBSCRIBE,
        ASSIGN
    }
    /**
     * Starts as SUBSCRIBE, so every fetched queue is pulled until assign switches it to ASSIGN;
     * assign is the only method here that changes it.
     */
    private SubscriptionType subscriptionType = SubscriptionType.SUBSCRIBE;

    /**
     * Next offset to request per queue, and a queue with no entry is pulled from offset 0. It is
     * written by seek and by pull callbacks, hence the concurrent map.
     */
    private final Map<TopicBrokerInfo, Long> nextPullOffset = new ConcurrentHashMap<>();

    /**
     * Filled by successful pull callbacks and drained by poll, one result per call.
     */
    private final BlockingQueue<PullResult> completedPulls = new LinkedBlockingQueue<>();

    /**
     * Queues waiting for a pull request; it is refilled only once empty, so each queue gets a turn
     * before any queue is added again.
     */
    private final BlockingQueue<TopicBrokerInfo> unSentRequestBroker = new LinkedBlockingQueue<>();

    /**
     * Broker ids with a pull in flight. Because it is keyed by id rather than by queue, two queues
     * on the same broker never have pulls outstanding at once.
     */
    private final Set<Long> sendingBroker = ConcurrentHashMap.newKeySet();

    /**
     * A plain HashSet; it is written by assign and read by maybeUpdateUnSentRequestBroker under
     * poll, and both hold this object's lock.
     */
    private final Set<TopicBrokerInfo> assignedMessageQueue = new HashSet<>();

    /**
     * Upper bound on the number of pulls dispatched in one sendPull call.
     */
    private final int MAX_REQUEST_BROKER_NUM = 16;

    public TLQHighLevelConsumerImpl(TLQHighLevelConsumer tlqHighLevelConsumer) {
        this.tlqHighLevelConsumer = tlqHighLevelConsumer;
    }

    /**
     * Replaces any earlier assignment. Offsets already in nextPullOffset are kept, and queues
     * already waiting in unSentRequestBroker are still pulled until it empties and is refilled
     * through the filter.
     */
    public synchronized void assign(Collection<TopicBrokerInfo> messageQueues) {
        if (messageQueues == null || messageQueues.isEmpty()) {
            throw new IllegalArgumentException("Message queues can not be null or empty.");
        }

        subscriptionType = SubscriptionType.ASSIGN;
        assignedMessageQueue.clear();
        assignedMessageQueue.addAll(messageQueues);
    }

    /**
     * Takes effect on the next dispatch for this queue; a later FOUND result for the queue
     * overwrites it with its own next offset.
     */
    public synchronized void seek(TopicBrokerInfo messageQueue, long offset) {
        nextPullOffset.put(messageQueue, offset);
    }

    /**
     * Fetches the subscription afresh on each call; one sendPull round calls it once, or twice
     * when the work queue needs a refill.
     */
    public ConcurrentMap<String, Set<TopicBrokerInfo>> getMessageQueue() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        return fetchSubscribeMessageQueues(this.subscriptionInner, tlqHighLevelConsumer.getDomain(),
                tlqHighLevelConsumer.getModeType(), tlqHighLevelConsumer.getPutGet(), tlqHighLevelConsumer.getConsumerId(),
                tlqHighLevelConsumer.getConsumerGroup(), tlqHighLevelConsumer.getSubscribeType());
    }

    /**
     * Returns the first queued result, or a new NO_NEW_MSG result once timeoutMs has elapsed. Each
     * pass with nothing queued calls sendPull with the remaining time, so results from pulls
     * started in one pass are picked up in a later pass. A timeoutMs of zero or less skips the
     * loop and returns NO_NEW_MSG at once.
     */
    public synchronized PullResult poll(long timeoutMs) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        long endTime = System.currentTimeMillis() + timeoutMs;
        while(endTime - System.currentTimeMillis() > 0) {
            PullResult pullResult = completedPulls.poll();
            if (pullResult != null) {
                return pullResult;
            } else {
                sendPull(endTime - System.currentTimeMillis());
            }
        }
        return new PullResult(PullStatus.NO_NEW_MSG);
    }

    /**
     * Dispatches at most min(16, queue count) pulls. With 5 queues it polls unSentRequestBroker at
     * most 5 times, and a polled queue whose broker id is already in sendingBroker is dropped for
     * this round rather than put back.
     */
    private void sendPull(long timeoutMs) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        long endTime = System.currentTimeMillis() + timeoutMs;
        maybeUpdateUnSentRequestBroker();

        // Only the first map entry's queue set is used to size the round.
        Set<TopicBrokerInfo> messageQueue = getMessageQueue().values().iterator().next();
        int maxRequestBrokerNum = MAX_REQUEST_BROKER_NUM;

        if (CollectionUtils.isEmpty(messageQueue)) {
            maxRequestBrokerNum = 0;
        } else if (messageQueue.size() < MAX_REQUEST_BROKER_NUM) {
            maxRequestBrokerNum = messageQueue.size();
        }

        Set<TopicBrokerInfo> topicBrokerInfos = new HashSet<>();
        for (int i = 0; i < maxRequestBrokerNum; i++) {
            TopicBrokerInfo topicBrokerInfo = unSentRequestBroker.poll();
            if (topicBrokerInfo == null) break;
            if (!sendingBroker.contains(topicBrokerInfo.getBrokerId())) {
                topicBrokerInfos.add(topicBrokerInfo);
            }
        }
        // Nothing to dispatch, so return and let poll check completedPulls again.
        if (topicBrokerInfos.isEmpty()) return;

        for (TopicBrokerInfo topicBrokerInfo : topicBrokerInfos) {
            // Marks the broker busy before sending, so another round cannot pick it while this
            // request is outstanding.
            sendingBroker.add(topicBrokerInfo.getBrokerId());
            Long offset = nextPullOffset.get(topicBrokerInfo);
            if (offset == null) offset = 0L;
            try {
                // Each request gets whatever time remains of this call's deadline.
                pullMessageASync(this.tlqHighLevelConsumer.getPullType(), offset, topicBrokerInfo, this,
                        this.tlqHighLevelConsumer.getPullBatchNum(),
                        new PullCallback() {
                    @Override
                    public void onSuccess(PullResult pullResult) {
                        if (pullResult.getPullStatus() == PullStatus.FOUND) {
                            // The next pull starts one past the highest offset returned: a max
                            // offset of 41 gives 42. Results other than FOUND are not queued and
                            // leave the offset unchanged, so the queue is pulled again from the
                            // same offset.
                            nextPullOffset.put(topicBrokerInfo, pullResult.getMaxConsumeQueueOffset() + 1);
                            completedPulls.offer(pullResult);
                        }
                        // Released after the offset update, so the next pull of this broker reads
                        // the advanced offset.
                        sendingBroker.remove(topicBrokerInfo.getBrokerId());
                    }

                    @Override
                    public void onException(Throwable e) {
                        // A failure releases the broker without touching the offset, so the next
                        // pull repeats the same offset.
                        sendingBroker.remove(topicBrokerInfo.getBrokerId());
                    }
                }, endTime - System.currentTimeMillis());
            } catch (Exception e) {
                // A send that throws at once must also release the broker, or its id would stay
                // marked busy.
                sendingBroker.remove(topicBrokerInfo.getBrokerId());
                log.error("pullMessageASync({}, {}, {}) have error", this.tlqHighLevelConsumer.getPullType(), offset, topicBrokerInfo, e);
            }
        }

    }

    /**
     * With SUBSCRIBE every queue of the first map entry is enqueued, and with ASSIGN only those in
     * assignedMessageQueue are. It does nothing while any queue is still waiting.
     */
    private void maybeUpdateUnSentRequestBroker() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        if (unSentRequestBroker.size() == 0) {
            Set<TopicBrokerInfo> brokerInfos = getMessageQueue().values().iterator().next();
            brokerInfos.forEach(topicBrokerInfo -> {
                if (subscriptionType == SubscriptionType.ASSIGN) {
                    if(assignedMessageQueue.contains(topicBrokerInfo)) {
                        unSentRequestBroker.offer(topicBrokerInfo);
                    }
                } else {
                    unSentRequestBroker.offer(topicBrokerInfo);
                }
            });
        }
    }

    public void shutdown() {
        shutdown(this);
    }

    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Hands the wrapped consumer's client config and this object to the inherited start.
        start(this.getDefaultLiteConsumer().getClientConfig(), this);
    }

    public TLQHighLevelConsumer getDefaultLiteConsumer() {
        return this.tlqHighLevelConsumer;
    }

    @Override
    public void doRebalance() {
    }

    @Override
    public String getConsumerGroupName() {
        return this.tlqHighLevelConsumer.getConsumerGroup();
    }

    @Override
    public int getPutGet() {
        return this.tlqHighLevelConsumer.getPutGet();
    }

    @Override
    public String getConsumerId() {
        return tlqHighLevelConsumer.getConsumerId();
    }

    @Override
    public String getClientId() {
        return tlqHighLevelConsumer.getClientId();
    }

    @Override
    public ModeType getModeType() {
        return tlqHighLevelConsumer.getModeType();
    }

    @Override
    public String getDomain() {
        return this.tlqHighLevelConsumer.getDomain();
    }

    @Override
    public String getClusterName() { return this.tlqHighLevelConsumer.getCluster(); }

    /**
     * Null here; sendPull reads the pull type from the wrapped consumer instead.
     */
    @Override
    public PullType getPullType() {
        return null;
    }

    @Override
    public AllocateMessageQueueStrategy getAllocateStrategy() {
        return null;
    }

    @Override
    public boolean isAutoAck() {
        return false;
    }

    @Override
    public int getRecvBufSize() {
        return this.tlqHighLevelConsumer.getRecvBufSize();
    }

    @Override
    public SubscribeType getSubscribeType() {
        return this.tlqHighLevelConsumer.getSubscribeType();
    }

    @Override
    public ProtocolType getProtocolType() {
        return tlqHighLevelConsumer.getProtocolType();
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        return tlqHighLevelConsumer.getClientRegisterType();
    }

    @Override
    public ConsumeModel getMessageModel() {
        return null;
    }

    /**
     * No offset store: read positions are held only in nextPullOffset in memory.
     */
    @Override
    public OffsetStore getOffsetStore() {
        return null;
    }

    @Override
    public long getWaitInterval() {
        return this.tlqHighLevelConsumer.getWaitInterval();
    }

    @Override
    public void persistConsumerOffset() {
    }

    @Override
    public void updateTopicSubscribeInfo(TopicMapping topicMapping, Set<TopicBrokerInfo> info) {
    }

    @Override
    public boolean isSubscribeTopicNeedUpdate(String topic) {
        return false;
    }

    @Override
    public boolean autoCommit() {
        return tlqHighLevelConsumer.getAutoCommit();
    }

    @Override
    public long getPullTimeoutMs() {
        // Uses the wrapped consumer's connect timeout as the pull timeout.
        return tlqHighLevelConsumer.getConnectTimeoutMills();
    }

    @Override
    public void setBroadCasting() {
    }
}
