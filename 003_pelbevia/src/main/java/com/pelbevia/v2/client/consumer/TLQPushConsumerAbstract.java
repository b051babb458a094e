/*
 * Runs a push-style consumer over a shared client instance. start validates the configuration,
 * picks a concurrent or orderly consume service from the registered listener, registers the
 * consumer, sets RUNNING and then starts the internal producer, heartbeat, offset, rebalance and
 * pull tasks. Each PullRequest then cycles through pullMessage: pause and flow-control checks, an
 * asynchronous pull (long-polling when a suspend timeout is set), and a callback that stores found
 * messages, submits them for consumption and re-queues the same request at once or after a delay.
 * The volatile serviceState gates acks, offset reads and pulls, while shutdown tears down what
 * start built. Failed messages go back to the broker directly or are republished through the
 * internal producer.
 */
package com.pelbevia.v2.client.consumer;

import com.pelbevia.v2.client.common.CommunicationMode;
import com.pelbevia.v2.client.common.FilterAPI;
import com.pelbevia.v2.client.common.MixAll;
import com.pelbevia.v2.client.common.ServiceState;
import com.pelbevia.v2.client.common.UtilAll;
import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.consumer.common.ConsumeModel;
import com.pelbevia.v2.client.consumer.common.ConsumerAck;
import com.pelbevia.v2.client.consumer.common.ConsumerCommon;
import com.pelbevia.v2.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.v2.client.consumer.common.ProcessQueue;
import com.pelbevia.v2.client.consumer.common.PullFromWhere;
import com.pelbevia.v2.client.consumer.common.PullRequest;
import com.pelbevia.v2.client.consumer.common.PullType;
import com.pelbevia.v2.client.consumer.common.SubscriptionData;
import com.pelbevia.v2.client.consumer.impl.TLQPushConsumer;
import com.pelbevia.v2.client.consumer.listener.MessageListener;
import com.pelbevia.v2.client.consumer.listener.MessageListenerConcurrently;
import com.pelbevia.v2.client.consumer.listener.MessageListenerOrderly;
import com.pelbevia.v2.client.consumer.rebalance.RebalanceImpl;
import com.pelbevia.v2.client.consumer.rebalance.RebalancePushImpl;
import com.pelbevia.v2.client.consumer.service.ConsumeMessageConcurrentlyService;
import com.pelbevia.v2.client.consumer.service.ConsumeMessageOrderlyService;
import com.pelbevia.v2.client.consumer.service.PullAPIWrapper;
import com.pelbevia.v2.client.consumer.store.LocalFileOffsetStore;
import com.pelbevia.v2.client.consumer.store.OffsetStore;
import com.pelbevia.v2.client.consumer.store.ReadOffsetType;
import com.pelbevia.v2.client.exception.HTPException;
import com.pelbevia.v2.client.exception.TLQBrokerException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.factory.TLQClientInstance;
import com.pelbevia.v2.client.factory.TLQClientManager;
import com.pelbevia.v2.client.factory.TLQResetConsumerOffset;
import com.pelbevia.v2.client.factory.ThreadFactoryImpl;
import com.pelbevia.v2.client.message.Message;
import com.pelbevia.v2.client.message.MessageExt;
import com.pelbevia.v2.client.message.MessageOffset;
import com.pelbevia.v2.client.producer.TLQProducer;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.remoting.common.IpUtils;
import com.pelbevia.v2.client.remoting.enums.ResponseCode;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.v2.client.remoting.netty.ProtocolType;
import com.pelbevia.v2.client.utils.OffsetUtils;
import com.pelbevia.v2.client.utils.TopicUtils;
import com.pelbevia.v2.client.utils.Validators;
import com.pelbevia.v2.commons.collections.CollectionUtils;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract  class TLQPushConsumerAbstract {
    private static Logger log = LoggerFactory.getLogger(TLQPushConsumerAbstract.class);


    /**
     * Delay some time when exception occur
     */
    protected long pullTimeDelayMillsWhenException = 3000;
    /**
     * Flow control interval
     */
    protected static final long PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL = 50;
    /**
     * Delay some time when suspend pull service
     */
    protected static final long PULL_TIME_DELAY_MILLS_WHEN_SUSPEND = 1000;
    /**
     * Timeout of 30000 ms passed to both the long-polling and the plain pull calls in pullMessage.
     */
    protected static final long CONSUMER_TIMEOUT_MILLIS_WHEN_SUSPEND = 1000 * 30;
    /**
     * Volatile so pull callbacks on other threads see the transitions written by the synchronized
     * start and shutdown.
     */
    protected volatile ServiceState serviceState = ServiceState.CREATE_JUST;
    /**
     * Holds the subscription map that subscribe, subscribeBySql and copySubscription fill, and the
     * topic-to-queue table that sendMessageBackAbstract extends with the retry topic.
     */
    protected final RebalanceImpl rebalanceImpl = new RebalancePushImpl(this);
    /**
     * Assigned only in start, so every method that dereferences it needs start to have run first.
     */
    protected TLQClientInstance mQClientFactory;

    /**
     * Set by registerMessageListener; copySubscription falls back to the consumer's own listener
     * when this is still null.
     */
    protected MessageListener messageListenerInner;

    /**
     * Pulling API wrapper
     */
    protected PullAPIWrapper pullAPIWrapper;
    /**
     * Flow control
     */
    protected volatile boolean pause = false;
    /**
     * Selects which extra flow-control check pullMessage applies: the span limit when false, the
     * temporary-message check when true.
     */
    protected boolean consumeOrderly = false;
    /**
     * Chosen in start from the listener type and fed by the pull callback through
     * submitConsumeRequest.
     */
    protected ConsumeMessageService consumeMessageService;

    /**
     * Created in start; executePullRequestLater, executePullRequestImmediately and
     * executeTaskLater all delegate to it, so they require start first.
     */
    private PullMessageService pullMessageService;
    private OffsetStore offsetStore;
    /**
     * Holds a regex topic from subscribe; start expands it into concrete topics, and a non-empty
     * value blocks any later subscribe.
     */
    protected String subRule;
    /**
     * Shared by the count and the size flow-control branches, so together they log one warning per
     * thousand throttled pulls.
     */
    protected long queueFlowControlTimes = 0;
    /**
     * Internal producer built near the end of start; used to republish messages and shut down in
     * the RUNNING branch of shutdown.
     */
    private TLQProducer tlqProducer;
    /**
     * Created in start, used by checkPullType for PullEndContinue consumers, and cleaned on
     * shutdown.
     */
    protected TLQResetConsumerOffset tlqResetConsumerOffset ;

    /**
     * Bounded to 50000 queued tasks for the default async pull executor.
     */
    private final BlockingQueue<Runnable> asyncPullThreadPoolQueue = new LinkedBlockingQueue<>(50000);
    /**
     * Core and maximum size are both the processor count, so the pool stays fixed and the 60 s
     * keep-alive does not shrink it.
     */
    private final ExecutorService defaultPullSenderExecutor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),
            Runtime.getRuntime().availableProcessors(),
            1000 * 60,
            TimeUnit.MILLISECONDS,
            asyncPullThreadPoolQueue,
            new ThreadFactoryImpl("AsyncPullExecutor_"));
    /**
     * Optional override; when null, getAsyncPullExecutor falls back to the default pool.
     */
    private ExecutorService asyncPullExecutor;
    /**
     * Marker a queue's next request time must equal for sendMessageBackAbstract to treat the queue
     * as ready for a direct send-back.
     */
    private final static int NO_REQUEST_TIME = -1;
    private final static int TIMEOUT = 5000;//请求超时等待时间;


    /**
     * 获取IMpl层的consumer对象
     */
    public abstract TLQPushConsumer getTLQPushConsumer();


    /**
     * Invoked from checkConfig when a clustering consumer uses PullOffset.
     */
    public abstract void setBroadCasting();

    /**
     * Only the long-polling pull path passes this executor to the pull wrapper.
     */
    public ExecutorService getAsyncPullExecutor() {
        return null == asyncPullExecutor ? defaultPullSenderExecutor : asyncPullExecutor;
    }

    public void setAsyncPullExecutor(ExecutorService asyncPullExecutor) {
        this.asyncPullExecutor = asyncPullExecutor;
    }

    /**
     * Only one subscription is allowed: a regex is kept in subRule and resolved to topics during
     * start, while a plain topic goes straight into the rebalance subscription map.
     */
    public void subscribe(String topic)
            throws TLQClientException {
        // Rejects the call if any topic or regex rule is already present.
        checkSubscriptionRule();
        boolean isRegex = Validators.checkTopicIsRegex(topic);
        if (isRegex) {
            this.subRule = topic;
            Validators.checkTopicRegex(topic);
        } else {
            Validators.checkTopic(topic);
            SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(topic, isRegex);
            rebalanceImpl.getSubscriptionInnerMap().put(topic, subscriptionData);
        }
    }


    /**
     * Builds an expression-filtered subscription and puts it under the topic, replacing any entry
     * with the same topic; it does not call checkSubscriptionRule.
     */
    public void subscribeBySql(String topic, String expression)
            throws TLQClientException {
        Validators.checkTopic(topic);
        SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(expression, topic);
        rebalanceImpl.getSubscriptionInnerMap().put(topic, subscriptionData);
    }

    /**
     * Any state other than RUNNING fails, including the window inside start before RUNNING is set.
     */
    protected void makeSureStateOK() throws TLQClientException {
        if (this.serviceState != ServiceState.RUNNING) {
            throw new TLQClientException("The consumer service state not OK, "
                    + this.serviceState, null);
        }
    }

    /**
     * Checks run in a fixed order: dropped queue, service state, pause, cached count, cached size,
     * then span or temporary messages, then subscription; each failing check reschedules the
     * request and returns without pulling.
     */
    public void pullMessage(final PullRequest pullRequest, final TLQConsumerPushInner consumer) {
        final ProcessQueue processQueue = pullRequest.getProcessQueue();
        // A dropped queue is not rescheduled, so the pull cycle for that request ends here.
        if (processQueue.isDropped()) {
            log.info("the pull request[{}] is dropped.", pullRequest.toString());
            return;
        }
        try {

            // While not RUNNING the request is retried after pullTimeDelayMillsWhenException, 3000
            // ms by default.
            this.makeSureStateOK();
        } catch (TLQClientException e) {
            log.warn("pullMessage exception, consumer state not ok", e);
            this.executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
            return;
        }


        // Paused consumers keep their requests alive, retrying every 1000 ms until
        // setPause(false).
        if (this.isPause()) {
            log.warn("consumer was paused, execute pull request later. consumerId={}, group={}", consumer.getConsumerId(), consumer.getConsumerGroupName());
            this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_SUSPEND);
            return;
        }

        long cachedMessageCount = processQueue.getMsgCount().get();
        // Integer division truncates, so 1572864 bytes counts as 1 MiB; with a threshold of 100
        // the size check trips only from 101 whole MiB.
        long cachedMessageSizeInMiB = processQueue.getMsgSize().get() / (1024 * 1024);

        // checkConfig limits this threshold to [1, 65535]; once the cached count exceeds it, the
        // request is retried after 50 ms.
        if (cachedMessageCount > consumer.getPullThresholdForQueue()) {
            this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
            // The post-increment compares the old value, so warnings fire on the 1st, 1001st,
            // 2001st throttled pull and so on.
            if ((queueFlowControlTimes++ % 1000) == 0) {
                log.warn("the cached message count exceeds the threshold {}, so do flow control,  count={}, size={} MiB, pullRequest={}, flowControlTimes={}",
                        consumer.getPullThresholdForQueue(), cachedMessageCount, cachedMessageSizeInMiB, pullRequest, queueFlowControlTimes);
            }
            return;
        }

        if (cachedMessageSizeInMiB > consumer.getPullThresholdSizeForQueue()) {
            this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
            if ((queueFlowControlTimes++ % 1000) == 0) {
                log.warn("the cached message size exceeds the threshold {} MiB, so do flow control, count={}, size={} MiB, pullRequest={}, flowControlTimes={}",
                        consumer.getPullThresholdSizeForQueue(), cachedMessageCount, cachedMessageSizeInMiB, pullRequest, queueFlowControlTimes);
            }
            return;
        }

        // Concurrent consumption delays pulling while the span reported by the process queue
        // exceeds consumeConcurrentlyMaxSpan; orderly consumption instead waits until the process
        // queue holds no temporary messages.
        if (!this.consumeOrderly) {
            if (processQueue.getMaxSpan() > consumer.getConsumeConcurrentlyMaxSpan()) {

                this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);

                log.warn("the queue's messages, span too long, so do flow control, minOffset={}, maxOffset={}, maxSpan={}, pullRequest={}",
                        processQueue.getMsgTreeMap().firstKey(), processQueue.getMsgTreeMap().lastKey(), processQueue.getMaxSpan(),
                        pullRequest);
                return;
            }
        } else {
            if (pullRequest.getProcessQueue().hasTempMessage()) {
                this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
                return;
            }
        }

        // Subscriptions are looked up by the queue's topic; a missing or unsubscribed entry keeps
        // the request retrying at the exception delay rather than ending it.
        final SubscriptionData subscriptionData = consumer.getSubscriptionInner().get(pullRequest.getMessageQueue().getTopicName());
        if (null == subscriptionData || subscriptionData.isUnSubscribe()) {
            this.executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
            log.warn("find the consumer's subscription is unSubscribe, {}", pullRequest);
            return;
        }


        // Runs when the pull completes; every status except the default case re-queues the same
        // request, which keeps the per-queue pull cycle going.
        PullCallback pullCallback = new PullCallback() {
            @Override
            public void onSuccess(PullResult pullResult) {
                if (pullResult != null) {
                    switch (pullResult.getPullStatus()) {
                        case FOUND:
                            // A FOUND result with no messages re-pulls at once without long
                            // polling.
                            if (pullResult.getMsgFoundList() == null || pullResult.getMsgFoundList().isEmpty()) {
                                pullRequest.setSuspendTimeout(0);
                                executePullRequestImmediately(pullRequest);
                            } else {
                                pullResult.setConsumerId(pullRequest.getConsumerId());
                                // Relation info comes from the table filled in start by
                                // setConsumerRelationTable under the consumer id.
                                ConsumerRelationInfo consumerRelationInfo = mQClientFactory.getConsumerRelationInfo(pullResult.getConsumerId());
                                // Must run before processPullResult: it stamps broker, domain,
                                // topic and cluster on each message and numbers their queue
                                // offsets.
                                handleRaftMessageHeaderInfo(pullResult, pullRequest.getMessageQueue());
                                pullResult.setGroupName(consumer.getConsumerGroupName());
                                pullResult.setMessageQueue(pullRequest.getMessageQueue());
                                pullAPIWrapper.processPullResult(pullResult, consumerRelationInfo, pullRequest.getMessageQueue());
                                consumer.processPullResult(pullResult, pullRequest.getMessageQueue());


                                // putMessage's return value tells the consume service whether to
                                // dispatch a consume task for this batch.
                                boolean dispatchToConsume = processQueue.putMessage(pullResult.getMsgFoundList());
                                consumeMessageService.submitConsumeRequest(
                                        pullResult.getMsgFoundList(),
                                        processQueue,
                                        pullRequest.getMessageQueue(),
                                        dispatchToConsume,
                                        pullResult,
                                        mQClientFactory);

                                // A positive pullInterval spaces out pulls; with 0 the next pull
                                // starts at once and, with the suspend timeout cleared, is not
                                // long-polled.
                                if (consumer.getPullInterval() > 0) {
                                    executePullRequestLater(pullRequest, consumer.getPullInterval());
                                } else {
                                    pullRequest.setSuspendTimeout(0);
                                    executePullRequestImmediately(pullRequest);
                                }

                            }
                            break;
                        case NO_NEW_MSG:
                            // Only PullOffset consumers move forward to the broker's minimum; e.g.
                            // next offset 5 and minimum 20 makes the next pull start at 20.
                            if (pullRequest.getNextOffset() < pullResult.getMinConsumeQueueOffset() && consumer.getPullType().equals(PullType.PullOffset)) {
                                pullRequest.setNextOffset(pullResult.getMinConsumeQueueOffset());
                            }
                            // The long-polling timeout applies only to the immediate branch,
                            // because executePullRequestLater resets it to 0.
                            pullRequest.setSuspendTimeout(getTLQPushConsumer().getLongPollingTime());
                            if (pullResult.aclErrorCode()) {
                                executePullRequestLater(pullRequest, getTLQPushConsumer().getLongPollingTime());
                            } else {
                                executePullRequestImmediately(pullRequest);
                            }
                            break;
                        case MSG_DELETED:
                            // For broadcasting, the max consumed offset becomes the minimum
                            // consume offset minus one before the result goes to
                            // consumer.processPullResult; e.g. minimum 120 records 119 with the
                            // minimum's raft entry index.
                            if (getMessageModel().equals(ConsumeModel.BROADCASTING)) {
                                log.info("repull from " + pullResult.getMinConsumeQueueOffset());
                                pullResult.setMaxBatchConsumeOffset(new MessageOffset(pullResult.getMinConsumeOffset().getConsumequeueOffset() - 1,
                                        pullResult.getMinConsumeOffset().getRaftEntryIndex()));
                                consumer.processPullResult(pullResult, pullRequest.getMessageQueue());
                            }
                            pullRequest.setSuspendTimeout(0);
                            executePullRequestImmediately(pullRequest);

                            break;
                        default:
                            break;

                    }
                }
            }

            @Override
            public void onException(Throwable e) {
                // A not-registered response removes this broker from the consumer's registration
                // table before the usual delayed retry.
                if (e instanceof TLQBrokerException) {
                    TLQBrokerException responseException = (TLQBrokerException) e;
                    if (ResponseCode.CB_CONSUMER_NOT_REGISTER.getStateCode() == responseException.getResponseCode()) {
                        mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(),pullRequest.getMessageQueue());
                    }
                }
                log.warn("execute the pull request exception", e);
                TLQPushConsumerAbstract.this.executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
            }
        };

        try {
            // Encodes the message model, pull type and allocation strategy into the single integer
            // the pull call carries.
            int consumeModeInt = ConsumerCommon.getConsumeModelInt(consumer.getMessageModel(), consumer.getPullType(), consumer.getAllocateStrategy());

            // Recomputed on every pull, so broadcasting consumers always send the latest stored
            // offset.
            MessageOffset nextOffset = getConsumerOffset(pullRequest.getMessageQueue(), consumer);
            log.info("[Push Pull] Node: {},nextOffset：{}", pullRequest.getMessageQueue().getBrokerName(), nextOffset);
            // Throws for a broadcasting consumer that is not PullOffset; the catch below then
            // retries later, so such a consumer never pulls.
            checkPullType(consumer, pullRequest.getNextOffset(), pullRequest.getMessageQueue());
            // A positive suspend timeout selects the long-polling call, which also takes that
            // timeout and the async pull executor; otherwise a plain asynchronous pull is sent.
            if (pullRequest.getSuspendTimeout() > 0) {
                pullAPIWrapper.pullAsyncSuspendMessageKernelImpl(
                        pullRequest.getMessageQueue(),
                        nextOffset,
                        mQClientFactory.getClientId(),
                        consumer.getConsumerGroupName(),
                        pullRequest.getMessageQueue().getTopicName(),
                        consumer.getDomain(),
                        consumer.getConsumerId(),
                        consumer.getPullBatchSize(),
                        consumer.getRecvBufSize(),
                        CONSUMER_TIMEOUT_MILLIS_WHEN_SUSPEND,
                        consumeModeInt,
                        CommunicationMode.ASYNC,
                        pullCallback,
                        pullRequest.getSuspendTimeout(),
                        this.getAsyncPullExecutor());
            } else {
                pullAPIWrapper.pullKernelImpl(
                        pullRequest.getMessageQueue(),
                        nextOffset,
                        mQClientFactory.getClientId(),
                        consumer.getConsumerGroupName(),
                        pullRequest.getMessageQueue().getTopicName(),
                        consumer.getDomain(),
                        consumer.getConsumerId(),
                        consumer.getPullBatchSize(),
                        consumer.getRecvBufSize(),
                        CONSUMER_TIMEOUT_MILLIS_WHEN_SUSPEND,
                        consumeModeInt,
                        CommunicationMode.ASYNC,
                        pullCallback
                );

            }
        } catch (Exception e) {
            // Any exception raised while preparing or sending the pull is logged and the request
            // retried after the exception delay.
            log.warn("push pullKernelImpl to broker [{}] exception {}", pullRequest.getMessageQueue(), e);
            this.executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
        }
    }


    /**
     * Broadcasting allows only PullOffset; for other models, PullEndContinue asks
     * tlqResetConsumerOffset to reset the offset using the request's next offset.
     */
    private void checkPullType(TLQConsumerPushInner consumer, long offset, TopicBrokerInfo topicBrokerInfo) throws TLQClientException {
        PullType pullType = consumer.getPullType();
        if (consumer.getMessageModel().equals(ConsumeModel.BROADCASTING)) {
            if (!pullType.equals(PullType.PullOffset)) {
                throw new TLQClientException("BROADCASTING is supported PullOffset", null);
            }
        } else if (consumer.getPullType().equals(PullType.PullEndContinue)) {
            tlqResetConsumerOffset.resetConsumerOffset(consumer, offset, topicBrokerInfo);
        }
    }

    /**
     * Messages are numbered from the result's minimum consume queue offset; e.g. minimum 40 with
     * three messages gives 40, 41 and 42.
     */
    private void handleRaftMessageHeaderInfo(PullResult pullResult, TopicBrokerInfo topicBrokerInfo) {
        if (pullResult != null) {
            if (CollectionUtils.isNotEmpty(pullResult.getMsgFoundList())) {
                long beginOffset = pullResult.getMinConsumeQueueOffset();
                for (MessageExt messageExt : pullResult.getMsgFoundList()) {
                    messageExt.setBrokerName(topicBrokerInfo.getBrokerName());
                    messageExt.setDomain(topicBrokerInfo.getDomain());
                    messageExt.setTopic(topicBrokerInfo.getTopicName());
                    messageExt.setCluster(topicBrokerInfo.getCluster());
                    messageExt.setConsumeQueueOffset(beginOffset++);
                }
            }
            pullResult.setMessageQueue(topicBrokerInfo);
            pullResult.setTopic(topicBrokerInfo.getTopicName());
            pullResult.setDomain(topicBrokerInfo.getDomain());
            pullResult.setClientId(this.mQClientFactory.getClientId());
        }
    }


    /**
     * Requires RUNNING; a null ack raises InterruptedException, and only clustering consumers send
     * the ack, so broadcasting makes this a no-op.
     */
    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo topicBrokerInfo) throws InterruptedException, TLQClientException {
        this.makeSureStateOK();
        if (consumerAck == null) {
            throw new InterruptedException("consumerAck is null");
        }
        if (ConsumeModel.CLUSTERING.equals(getTLQPushConsumer().getConsumeModel())) {
            this.mQClientFactory.consumerAck(topicBrokerInfo, consumerAck);
        }
    }

    /**
     * Has no state check; for clustering consumers an HTPException from the client is rethrown
     * unchecked as a RuntimeException.
     */
    public void acknowledge(Message message) throws TLQClientException {
        if (ConsumeModel.CLUSTERING.equals(getTLQPushConsumer().getConsumeModel())) {
            try {
                this.mQClientFactory.acknowledge(message);
            } catch (HTPException e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Synchronized with start. CREATE_JUST and SHUTDOWN_ALREADY do nothing; RUNNING stops
     * consumption, pulling, the producer and the client; other states only unregister and stop the
     * client, since the services may not have been created.
     */
    public synchronized void shutdown(TLQConsumerPushInner consumer) {
        switch (this.serviceState) {
            case CREATE_JUST:
                break;
            case RUNNING:
                // Consumption stops before pulling so no new consume tasks are submitted for
                // messages still being fetched.
                this.consumeMessageService.shutdown(0);
                this.pullMessageService.shutdown(true);
                this.mQClientFactory.unregisterConsumer(consumer.getConsumerGroupName());
                // Broker-side unregistration is sent only over TCP.
                if (consumer.getProtocolType() == ProtocolType.TCP) {
                    mQClientFactory.unRegisterConsumerAllBroker(consumer);
                }
                this.tlqProducer.getDefaultMQProducerImpl().shutdown(false);
                this.mQClientFactory.shutdown();
                log.info("the consumer [{}] shutdown OK", consumer.getConsumerGroupName());
                this.rebalanceImpl.destroy();
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                if(tlqResetConsumerOffset != null){
                    tlqResetConsumerOffset.clean();
                }
                break;
            case SHUTDOWN_ALREADY:
                break;
            default:
                this.mQClientFactory.unregisterConsumer(consumer.getConsumerGroupName());
                if (consumer.getProtocolType() == ProtocolType.TCP) {
                    mQClientFactory.unRegisterConsumerAllBroker(consumer);
                }
                this.mQClientFactory.shutdown();
                log.info("the consumer [{}] shutdown OK", consumer.getConsumerGroupName());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                if(tlqResetConsumerOffset != null){
                    tlqResetConsumerOffset.clean();
                }
                break;
        }
    }

    /**
     * Asks the client for the broker queues of every topic in the consumer's subscription table,
     * keyed by topic.
     */
    private ConcurrentMap<String, Set<TopicBrokerInfo>> updateTopicSubscribeInfoWhenSubscriptionChanged(TLQConsumerPushInner consumer) throws TLQClientException,
            InterruptedException,
            RemotingTimeoutException,
            RemotingSendRequestException,
            RemotingConnectException {
        ConcurrentMap<String, SubscriptionData> subTable = consumer.getSubscriptionInner();
        return mQClientFactory.getTopicBrokerInfo(subTable, consumer.getDomain(), consumer.getPutGet(),consumer.getConsumerId(), consumer.getConsumerGroupName());
    }

    /**
     * Synchronized. Only CREATE_JUST performs startup; RUNNING, SHUTDOWN_ALREADY and START_FAILED
     * throw, so a consumer whose start failed cannot be started again.
     */
    public synchronized void start(ClientConfig clientConfig, TLQConsumerPushInner consumer) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        switch (this.serviceState) {
            case CREATE_JUST:
                if (Validators.isEmpty(clientConfig.getNamesrvAddr())) {
                    throw new TLQClientException("NamesrvAddr cannot be empty !", null);
                }
                log.info("the push consumer [{}] start beginning.", consumer.getConsumerId());
                // Set early so any exception from here on leaves the consumer in START_FAILED.
                this.serviceState = ServiceState.START_FAILED;
                this.mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(clientConfig, consumer.getClientRegisterType());
                // Must follow the client lookup, because checkConfig reads the client
                // configuration.
                this.checkConfig(consumer);
                Validators.checkConsumerPullMode(consumer);

                tlqResetConsumerOffset = new TLQResetConsumerOffset(mQClientFactory, clientConfig);
                Validators.checkConsumerModeType(consumer, consumer.getPullType());
                Validators.checkPullMaxNums(consumer, consumer.getPullBatchSize());
                // Adds the group's retry-topic subscription where it applies, before topics are
                // resolved and the subscription check runs.
                this.copySubscription();

                this.pullAPIWrapper = new PullAPIWrapper(
                        mQClientFactory, consumer.getConsumerGroupName());

                // checkConfig has already guaranteed the listener is one of these two types, so a
                // consume service is always set here.
                if (this.getMessageListenerInner() instanceof MessageListenerConcurrently) {
                    this.consumeOrderly = false;
                    this.consumeMessageService =
                            new ConsumeMessageConcurrentlyService(consumer, (MessageListenerConcurrently) this.getMessageListenerInner());

                } else if (this.getMessageListenerInner() instanceof MessageListenerOrderly) {
                    this.consumeOrderly = true;

                    this.consumeMessageService =
                            new ConsumeMessageOrderlyService(consumer, (MessageListenerOrderly) this.getMessageListenerInner());
                }
                // Registration fails when the group name is already registered on this client; the
                // state returns to CREATE_JUST, so start may be retried with another name.
                boolean registerOK = mQClientFactory.registerConsumer(consumer.getConsumerGroupName(), consumer);
                if (!registerOK) {
                    this.serviceState = ServiceState.CREATE_JUST;
                    this.consumeMessageService.shutdown(0);
                    throw new TLQClientException("The push consumer consumerGroupName[" + consumer.getConsumerGroupName()
                            + "] has been created before, specify another name please.", null);
                }

                // Rebalance needs the client, model, group and strategy before the client and its
                // rebalance tasks start below.
                this.rebalanceImpl.setmQClientFactory(this.mQClientFactory);
                this.rebalanceImpl.setMessageModel(consumer.getMessageModel());
                this.rebalanceImpl.setConsumerGroup(consumer.getConsumerGroupName());
                this.rebalanceImpl.setAllocateMessageQueueStrategy(consumer.getAllocateStrategy());


                this.pullMessageService = new PullMessageService(this.mQClientFactory);
                this.mQClientFactory.start();

                // Expands the regex rule into concrete topics in the subscription map before
                // checkSub, so a regex-only subscription passes.
                TopicUtils.getTopicListByRegex(rebalanceImpl.getSubscriptionInnerMap(), this.getSubRule(), clientConfig, mQClientFactory.getChooseNamesrv(), mQClientFactory.getMQClientAPIImpl());
                checkSub(consumer);
                // Stores the topics, domain and ids that the pull callback later reads back by
                // consumer id.
                mQClientFactory.setConsumerRelationTable(consumer.getConsumerId(), new ConsumerRelationInfo(
                        consumer.getSubscriptionInner().keySet(),
                        consumer.getDomain(),
                        this.mQClientFactory.getClientId(),
                        consumer.getConsumerGroupName()));
                log.info("the push consumer [{}] start OK.", consumer.getConsumerId());

                // RUNNING is set before the remaining startup steps so pulls they trigger pass
                // makeSureStateOK; a failure below switches it to START_FAILED.
                this.serviceState = ServiceState.RUNNING;
                break;
            case RUNNING:
            case SHUTDOWN_ALREADY:
            case START_FAILED:
                throw new TLQClientException("The PushConsumer service state not OK, maybe started once, "
                        + this.serviceState, null);
            default:
                break;
        }
        try {
            // Route lookup runs for every successful pass through the switch.
            ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoMap = updateTopicSubscribeInfoWhenSubscriptionChanged(consumer);

            initOffsetStore(brokerInfoMap, clientConfig, consumer);

            // retry topics do not count as routed topics
            long topicCount = brokerInfoMap.keySet().stream().filter(topic -> !topic.startsWith("%RETRY%_")).count();
            // Without a routed topic and with delayed topic creation off, start fails, naming the
            // subscribed topics but not the retry topics.
            if (topicCount == 0 && !clientConfig.isAllowCreateTopicDelayed()) {
                Set<String> topicSet = consumer.getSubscriptionInner().keySet();
                topicSet.removeIf(topic -> topic.startsWith("%RETRY%_"));
                throw new TLQClientException("No route info of these topics: " + String.join(", ", topicSet), null);
            }
            // The internal producer starts before rebalancing and pulling, so republishing is
            // available once messages arrive.
            this.tlqProducer = new TLQProducer("CLIENT_INNER_PRODUCER");
            this.tlqProducer.resetClientConfig(clientConfig);
            this.tlqProducer.getDefaultMQProducerImpl().start(false);
            this.mQClientFactory.startSendHeartbeat();
            this.mQClientFactory.startOffsetTask();
            // Rebalance starts and runs once immediately before the pull service starts, then the
            // scheduled work and subscription-refresh tasks begin.
            this.mQClientFactory.rebalanceStart();
            this.mQClientFactory.rebalanceImmediately();
            this.pullMessageService.start();
            this.mQClientFactory.startWorkScheduledTask();

            this.mQClientFactory.updateSubscriptionScheduledTask(this.subRule, this.getRebalanceImpl().getSubscriptionInnerMap());
        } catch (Exception e) {
            // Marks the failure and rethrows the original exception to the caller.
            this.serviceState = ServiceState.START_FAILED;
            throw e;
        }
    }

    /**
     * Clearing the suspend timeout means a delayed re-pull always uses the plain pull, never long
     * polling.
     */
    protected void executePullRequestLater(final PullRequest pullRequest, final long timeDelay) {
        pullRequest.setSuspendTimeout(0);
        pullMessageService.executePullRequestLater(pullRequest, timeDelay);
    }

    public boolean isPause() {
        return pause;
    }

    public void setPause(boolean pause) {
        // Takes effect when each request next enters pullMessage; pulls already sent still
        // complete.
        this.pause = pause;
    }


    /**
     * Unlike executePullRequestLater, keeps the request's suspend timeout, which decides whether
     * the next pull long-polls.
     */
    public void executePullRequestImmediately(final PullRequest pullRequest) {
        pullMessageService.executePullRequestImmediately(pullRequest);
    }

    /**
     * Reuses the pull service's scheduler for arbitrary delayed tasks.
     */
    public void executeTaskLater(final Runnable r, final long timeDelay) {
        pullMessageService.executeTaskLater(r, timeDelay);
    }

    /**
     * Must be called before start, since checkConfig rejects a null listener.
     */
    public void registerMessageListener(MessageListener messageListener) {
        this.messageListenerInner = messageListener;
    }


    /**
     * && binds tighter than ||, so this passes when the map is non-null and non-empty, or whenever
     * delayed topic creation is allowed.
     */
    protected void checkSub(TLQConsumerPushInner consumer) throws TLQClientException {
        if (null != consumer.getSubscriptionInner() &&
                consumer.getSubscriptionInner().size() != 0 ||
                this.mQClientFactory.getClientConfig().isAllowCreateTopicDelayed()) {
            return;
        }

        throw new TLQClientException("Subscription information is null", null);
    }

    /**
     * Range checks: thread counts in [1, 1000] with min not above max, queue thresholds [1, 65535]
     * messages and [1, 1024] MiB, pull interval [0, 65535], consume batch [1, 1024], pull batch
     * [1, 2000].
     */
    protected void checkConfig(TLQConsumerPushInner consumer) throws TLQClientException {
        Validators.checkGroup(consumer.getConsumerGroupName());
        Validators.checkConsumerId(consumer.getConsumerId());
        Validators.checkWaitInterval(consumer.getWaitInterval());
        Validators.checkClientId(consumer.getClientId());
        // A dead-letter topic is validated only when one is configured.
        if (UtilAll.isNotBlank(this.mQClientFactory.getClientConfig().getDeadLetterTopic())) {
            Validators.checkTopic(this.mQClientFactory.getClientConfig().getDeadLetterTopic());
        }
        if (null == this.getMessageListenerInner()) {
            throw new TLQClientException("messageListener is null", null);
        }

        boolean orderly = this.getMessageListenerInner() instanceof MessageListenerOrderly;
        boolean concurrently = this.getMessageListenerInner() instanceof MessageListenerConcurrently;
        if (!orderly && !concurrently) {
            throw new TLQClientException("messageListener must be instanceof MessageListenerOrderly or MessageListenerConcurrently", null);
        }

        if (consumer.getConsumeThreadMin() < 1 || consumer.getConsumeThreadMin() > 1000) {
            throw new TLQClientException("consumeThreadMin Out of range [1, 1000]", null);
        }

        if (consumer.getConsumeThreadMax() < 1 || consumer.getConsumeThreadMax() > 1000) {
            throw new TLQClientException("consumeThreadMax Out of range [1, 1000]", null);
        }

        if (consumer.getConsumeThreadMin() > consumer.getConsumeThreadMax()) {
            throw new TLQClientException("consumeThreadMin (" + consumer.getConsumeThreadMin() + ") is larger than consumeThreadMax (" + consumer.getConsumeThreadMax() + ")", null);
        }

        if (consumer.getPullThresholdForQueue() < 1 || consumer.getPullThresholdForQueue() > 65535) {
            throw new TLQClientException("pullThresholdForQueue Out of range [1, 65535]", null);
        }

        if (consumer.getPullThresholdSizeForQueue() < 1 || consumer.getPullThresholdSizeForQueue() > 1024) {
            throw new TLQClientException("pullThresholdSizeForQueue Out of range [1, 1024]", null);
        }

        if (consumer.getPullInterval() < 0 || consumer.getPullInterval() > 65535) {
            throw new TLQClientException("pullInterval Out of range [0, 65535]", null);
        }

        if (consumer.getConsumeMessageBatchMaxSize() < 1 || consumer.getConsumeMessageBatchMaxSize() > 1024) {
            throw new TLQClientException("consumeMessageBatchMaxSize Out of range [1, 1024]", null);
        }

        if (consumer.getPullBatchSize() < 1 || consumer.getPullBatchSize() > 2000) {
            throw new TLQClientException("the pullMaxSize Out of range [1, 2000]", null);
        }
        //对消费方式和消费类型做检查
        switch (consumer.getMessageModel()) {
            // Broadcasting consumers may only use PullOffset.
            case BROADCASTING:
                if (!PullType.PullOffset.equals(consumer.getPullType())) {
                    log.error("BROADCASTING is not supported " + consumer.getPullType());
                    throw new TLQClientException("BROADCASTING is not supported" + consumer.getPullType(), null);
                }
                break;
            case CLUSTERING:
                // A clustering consumer with PullOffset is switched over through setBroadCasting.
                if (PullType.PullOffset.equals(consumer.getPullType())) {
                    this.setBroadCasting();
                }
                if(!PullType.PullContinue.equals(consumer.getPullType())){
                    //拉取类型不为PullContinue时，重试次数设为0
                    this.getTLQPushConsumer().setMaxReconsumeTimes(0);
                }
            default:
                break;
        }
    }


    /**
     * Once a topic or regex rule exists, any further subscribe fails; this includes the retry
     * topic that start adds.
     */
    private void checkSubscriptionRule() throws TLQClientException {
        if ((this.rebalanceImpl.getSubscriptionInnerMap().size() > 0) ||
                !Validators.isEmpty(this.subRule)) {
            throw new TLQClientException("Subscribing to multiple topics is not currently supported！", null);
        }
    }

    public String getSubRule() {
        return subRule;
    }

    public ConsumeMessageService getConsumeMessageService() {
        return consumeMessageService;
    }

    public void setConsumeMessageService(ConsumeMessageService consumeMessageService) {
        this.consumeMessageService = consumeMessageService;
    }

    public RebalanceImpl getRebalanceImpl() {
        return rebalanceImpl;
    }

    public TLQClientInstance getmQClientFactory() {
        return mQClientFactory;
    }

    public MessageListener getMessageListenerInner() {
        return messageListenerInner;
    }

    public OffsetStore getOffsetStore() {
        return offsetStore;
    }

    public void setOffsetStore(OffsetStore offsetStore) {
        this.offsetStore = offsetStore;
    }

    public boolean isConsumeOrderly() {
        return consumeOrderly;
    }

    /**
     * Returns the model start copied into rebalanceImpl, or null before start; getConsumerOffset
     * switches on it, so it requires start first.
     */
    public ConsumeModel getMessageModel() {
        ConsumeModel model = this.rebalanceImpl.getMessageModel();
        if (model != null) {
            return model;
        }
        return null;
    }


    /**
     * A queue that is ok, has no scheduled next request time and is not busy gets a direct
     * send-back with the delay level and a 5000 ms timeout; otherwise the message is republished
     * through the internal producer.
     */
    public void sendMessageBackAbstract(Message msg, int delayLevel, TopicBrokerInfo mq) throws TLQBrokerException,
            RemotingException,
            TLQClientException,
            InterruptedException {
        boolean needRetry = true;
        try {
            Objects.requireNonNull(msg, "msg cannot be null");
            Objects.requireNonNull(getTLQPushConsumer(), "consumer cannot be null");
            if (!mq.ok() || mq.getNextRequestTime() != NO_REQUEST_TIME || mq.getBrokerBusy() != 0) {
                sendMessageBackAsNormalMessage(msg);
                // Cleared only after a successful republish, so if the republish throws a
                // non-client exception it is attempted once more from the catch below.
                needRetry = false;
            } else {
                String addr = IpUtils.getAddr(mq);
                this.mQClientFactory.getMQClientAPIImpl().consumerSendMessageBack(addr, msg, this.getTLQPushConsumer().getConsumerGroup(), delayLevel, TIMEOUT);
            }
        } catch (TLQClientException e) {
            log.error("Failed to send message back to MQ", e);
            throw e;
        } catch (Exception e) {
            log.error("Failed to send message back to MQ", e);
            if (needRetry) {
                sendMessageBackAsNormalMessage(msg);
            }
        }
        // The first send-back for a retry subscription registers one queue for the retry topic, a
        // copy of mq renamed, and triggers an immediate rebalance; the created flag keeps this to
        // once.
        SubscriptionData subscriptionData = this.getRebalanceImpl().getSubscriptionInnerMap().get(MixAll.getRetryTopic(this.getTLQPushConsumer().getConsumerGroup()));
        if (subscriptionData != null && !subscriptionData.isCreated()) {
            subscriptionData.setCreated(true);
            String retryTopic = MixAll.getRetryTopic(this.getTLQPushConsumer().getConsumerGroup());
            TopicBrokerInfo retryMq = mq.copy();
            retryMq.setTopicName(retryTopic);
            this.rebalanceImpl.getTopicSubscribeInfoTable().put(retryTopic, Collections.singleton(retryMq));
            this.mQClientFactory.rebalanceImmediately();
        }
    }

    /**
     * Depends on the producer that start creates.
     */
    protected void sendMessageBackAsNormalMessage(Message msg) throws TLQBrokerException, RemotingException, TLQClientException, InterruptedException {
        tlqProducer.send(msg);
    }

    /**
     * A retry-topic subscription is added only for clustering consumers with PullContinue and a
     * concurrent listener; any failure, including a null consume model, is rethrown as
     * TLQClientException.
     */
    private void copySubscription() throws TLQClientException {
        try {
            if (null == messageListenerInner) {
                messageListenerInner = this.getTLQPushConsumer().getMessageListener();
            }
            // clustering consumers with PullContinue subscribe to the group's retry topic
            if (Objects.requireNonNull(this.getTLQPushConsumer().getConsumeModel()) == ConsumeModel.CLUSTERING
                    && PullType.PullContinue.equals(this.getTLQPushConsumer().getPullType())
                    && messageListenerInner instanceof MessageListenerConcurrently) {
                String retryTopic = MixAll.getRetryTopic(this.getTLQPushConsumer().getConsumerGroup());
                SubscriptionData subscriptionData = FilterAPI.buildSubscriptionDataByRetryTopic(retryTopic);
                this.rebalanceImpl.getSubscriptionInnerMap().put(retryTopic, subscriptionData);
            }
        } catch (Exception e) {
            throw new TLQClientException("subscription exception", e);
        }
    }

    /**
     * Only broadcasting consumers get an offset store, backed by a local file; clustering
     * consumers leave it unset and never read it, since getConsumerOffset does not use it for
     * them.
     */
    public void initOffsetStore(ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoMap, ClientConfig clientConfig, TLQConsumerPushInner consumer)
            throws TLQClientException {
        if (ConsumeModel.BROADCASTING.equals(this.getMessageModel())) {
            this.offsetStore = new LocalFileOffsetStore(this.mQClientFactory, consumer.getConsumerGroupName());
            // With RemoteOffset, remote offsets for the routed queues are loaded into the store
            // before the local file is read.
            if(PullFromWhere.RemoteOffset.equals(consumer.getPullFromWhere())) {
                OffsetUtils.loadRemoteOffset(mQClientFactory.getChooseNamesrv(), brokerInfoMap, clientConfig, offsetStore);
            }
            try {
                //读取的本地的
                this.offsetStore.load();
            } catch (IOException e) {
                throw new TLQClientException("Failed to load the offset file", e);
            }
        }
    }

    /**
     * Broadcasting reads the stored offset but never goes below consumer.getNextOffset(); e.g.
     * stored 10 and next 25 gives offset 25 with raft index 0. Clustering sends the pull type's
     * integer as the offset.
     */
    public MessageOffset getConsumerOffset(TopicBrokerInfo topicBrokerInfo, TLQConsumerPushInner consumer) throws TLQClientException {
        MessageOffset messageOffset = null;
        switch (this.getMessageModel()) {
            case BROADCASTING:
                messageOffset = this.fetchConsumeOffset(topicBrokerInfo, false);
                if(messageOffset.getConsumequeueOffset() < consumer.getNextOffset()){
                    messageOffset = new MessageOffset(consumer.getNextOffset(),0);
                }
                break;
            case CLUSTERING:
                long offsetInt = ConsumerCommon.getPullTypeInt(consumer.getPullType());
                messageOffset = new MessageOffset(offsetInt, 0);
                break;
            default:
                break;
        }
        // Reached when the model matches neither case, so the pull is retried later by
        // pullMessage's catch.
        if (null == messageOffset) {
            throw new RuntimeException(" consumerOffset  is not supported  ");
        }
        return messageOffset;

    }

    /**
     * Requires RUNNING; fromStore true reads the store directly, otherwise memory is tried first
     * and the store second.
     */
    public MessageOffset fetchConsumeOffset(TopicBrokerInfo tb, boolean fromStore)
            throws TLQClientException {
        this.makeSureStateOK();
        return offsetStore.readOffset(tb, fromStore ? ReadOffsetType.READ_FROM_STORE : ReadOffsetType.MEMORY_FIRST_THEN_STORE);
    }


}
