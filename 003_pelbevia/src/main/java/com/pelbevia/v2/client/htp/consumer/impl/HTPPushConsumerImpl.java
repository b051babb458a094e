/*
 * Runs a push-style consumer over a message client. start() checks the configuration and builds
 * the collaborators: the shared client instance, the rebalancer, the pull API wrapper and the
 * consume service for the chosen listener. Over TCP it also resolves topic routes, sets up offsets
 * and an inner producer, then starts the background tasks. After that, per-queue pull requests
 * cycle through pullMessage. Each request is deferred under flow control or re-queued after its
 * asynchronous callback, and pulled batches go to offset handling and then to the consume service.
 * serviceState gates most operations. The pause flag and the subscription map held by the
 * rebalancer are shared across pull, rebalance and caller threads. Subscriptions and the listener
 * must be set before start().
 */
package com.pelbevia.v2.client.htp.consumer.impl;

import com.pelbevia.v2.client.common.ClientRegisterType;
import com.pelbevia.v2.client.common.CommunicationMode;
import com.pelbevia.v2.client.common.FilterAPI;
import com.pelbevia.v2.client.common.MixAll;
import com.pelbevia.v2.client.common.ModeType;
import com.pelbevia.v2.client.common.ServiceState;
import com.pelbevia.v2.client.common.UtilAll;
import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.v2.client.consumer.ConsumeMessageService;
import com.pelbevia.v2.client.consumer.PullCallback;
import com.pelbevia.v2.client.consumer.PullMessageService;
import com.pelbevia.v2.client.consumer.PullResult;
import com.pelbevia.v2.client.consumer.TLQConsumerPushInner;
import com.pelbevia.v2.client.consumer.common.ConsumeModel;
import com.pelbevia.v2.client.consumer.common.ConsumerCommon;
import com.pelbevia.v2.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.v2.client.consumer.common.ProcessQueue;
import com.pelbevia.v2.client.consumer.common.PullFromWhere;
import com.pelbevia.v2.client.consumer.common.PullRequest;
import com.pelbevia.v2.client.consumer.common.PullType;
import com.pelbevia.v2.client.consumer.common.SubscribeType;
import com.pelbevia.v2.client.consumer.common.SubscriptionData;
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
import com.pelbevia.v2.client.exception.HTPClientException;
import com.pelbevia.v2.client.exception.HTPException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.factory.TLQClientInstance;
import com.pelbevia.v2.client.factory.TLQClientManager;
import com.pelbevia.v2.client.factory.TLQResetConsumerOffset;
import com.pelbevia.v2.client.factory.ThreadFactoryImpl;
import com.pelbevia.v2.client.htp.consumer.HTPPushConsumer;
import com.pelbevia.v2.client.htp.producer.HtpProducer;
import com.pelbevia.v2.client.message.Message;
import com.pelbevia.v2.client.message.MessageExt;
import com.pelbevia.v2.client.message.MessageOffset;
import com.pelbevia.v2.client.message.TopicMapping;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.remoting.common.IpUtils;
import com.pelbevia.v2.client.remoting.netty.ProtocolType;
import com.pelbevia.v2.client.utils.OffsetUtils;
import com.pelbevia.v2.client.utils.TopicUtils;
import com.pelbevia.v2.client.utils.Validators;
import com.pelbevia.v2.commons.collections.CollectionUtils;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements the inner push-consumer contract that the client instance, rebalancer and pull
 * service call back into. Most getters read the wrapped HTPPushConsumer on every call rather than
 * caching, so they return its current settings.
 */
public class HTPPushConsumerImpl implements TLQConsumerPushInner {
    private final static Logger log = LoggerFactory.getLogger(HTPPushConsumerImpl.class);

    /**
     * Delay some time when exception occur
     */
    protected long pullTimeDelayMillsWhenException = 3000;
    /**
     * Delay when the consumer is suspended
     */
    protected static final long PULL_TIME_DELAY_MILLS_WHEN_SUSPEND = 1000;

    /**
     * Set by suspend() and cleared by resume(). While it is set, pullMessage defers every request
     * by 1000 ms and doRebalance does nothing. It is volatile because pull and rebalance threads
     * read it while caller threads write it.
     */
    protected volatile boolean pause = false;
    private final int putGet = 1;

    private final HTPPushConsumer htpPushConsumer;
    /**
     * Built with this instance at construction, so subscribe() can fill its subscription map
     * before start(). It also holds the topic-to-queue table and the process-queue table used by
     * sendMessageBack and persistConsumerOffset.
     */
    private final RebalanceImpl rebalanceImpl = new RebalancePushImpl(this);
    /**
     * Moves CREATE_JUST → START_FAILED → RUNNING → SHUTDOWN_ALREADY, with START_FAILED also
     * reachable after RUNNING if the TCP steps fail. Only CREATE_JUST lets start() proceed.
     * pullMessage, fetchConsumeOffset and updateConsumeOffset all require RUNNING.
     */
    protected volatile ServiceState serviceState = ServiceState.CREATE_JUST;
    /**
     * Stays null until start() gets it from TLQClientManager. The default branch of shutdown
     * checks for null because start can fail before this is assigned.
     */
    protected TLQClientInstance mQClientFactory;
    protected PullAPIWrapper pullAPIWrapper;
    protected MessageListener messageListenerInner;
    protected ConsumeMessageService consumeMessageService;
    private PullMessageService pullMessageService;
    /**
     * Holds the regex passed to subscribe(). A later regex replaces an earlier one. Regex
     * subscriptions are kept only here, not in the subscription map, and start() passes the rule
     * to the name-server topic lookup.
     */
    private volatile String subRule;
    /**
     * Assigned only by initOffsetStore in broadcasting mode. The offset reads and writes in this
     * class reach it through broadcasting-only branches.
     */
    protected OffsetStore offsetStore;
    /**
     * Chosen in start() from the listener type. It decides whether pullMessage applies the orderly
     * temp-message check or the concurrent span check.
     */
    protected boolean consumeOrderly = false;

    /**
     * Flow control interval
     */
    protected static final long PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL = 50;

    /**
     * Flow control times
     */
    protected long queueFlowControlTimes = 0;

    /**
     * 30 000 ms. Both the long-poll and the plain pull calls receive it as their timeout argument.
     */
    protected static final long CONSUMER_TIMEOUT_MILLIS_WHEN_SUSPEND = 1000 * 30;

    /**
     * 4 × 1024 × 1024 = 4 194 304 bytes. It is sent as the receive buffer size on every pull and
     * also returned by getRecvBufSize.
     */
    protected int recvBufSize = 1024 * 1024 * 4;

    /**
     * sendMessageBack sends directly to the broker only when the queue's next request time equals
     * this value.
     */
    private static final int NO_REQUEST_TIME = -1;

    /**
     * Timeout in milliseconds for the direct consumerSendMessageBack call.
     */
    private static final int TIMEOUT = 5000;

    /**
     * Bounded at 50 000 tasks. Once the queue is full, the pool's default handler rejects new
     * tasks with RejectedExecutionException.
     */
    private final BlockingQueue<Runnable> asyncPullThreadPoolQueue;

    private final ExecutorService defaultPullSenderExecutor;

    /**
     * An optional replacement for the default pull executor. When it is null, getAsyncPullExecutor
     * falls back to the default pool.
     */
    private ExecutorService asyncPullExecutor;

    /**
     * Created only in the TCP branch of start(). Failed messages are resent through it as normal
     * messages.
     */
    private HtpProducer htpProducer;

    protected TLQResetConsumerOffset tlqResetConsumerOffset;

    /**
     * Core and maximum sizes both equal the processor count. Because the work queue is bounded and
     * non-blocking, the pool stays at that fixed size, and the 60 s keep-alive does not apply to
     * core threads here. Threads take the "AsyncPullExecutor_" prefix.
     */
    public HTPPushConsumerImpl(final HTPPushConsumer htpPushConsumer) {
        this.htpPushConsumer = htpPushConsumer;
        asyncPullThreadPoolQueue = new LinkedBlockingQueue<>(50000);
        defaultPullSenderExecutor = new ThreadPoolExecutor(
                Runtime.getRuntime().availableProcessors(),
                Runtime.getRuntime().availableProcessors(),
                60000,
                TimeUnit.MILLISECONDS,
                asyncPullThreadPoolQueue,
                new ThreadFactoryImpl("AsyncPullExecutor_")
        );
    }

    /**
     * Evaluated on each long-poll pull, so setting an executor later affects the pulls that
     * follow. shutdown() stops only the default pool, never one supplied here.
     */
    public ExecutorService getAsyncPullExecutor() {
        return null == asyncPullExecutor ? defaultPullSenderExecutor : asyncPullExecutor;
    }

    public void setAsyncPullExecutor(ExecutorService asyncPullExecutor) {
        this.asyncPullExecutor = asyncPullExecutor;
    }

    public HTPPushConsumer getHtpPushConsumer() {
        return htpPushConsumer;
    }

    public void start() throws HTPException {

        ClientConfig clientConfig = htpPushConsumer.getClientConfig();
        switch (this.serviceState) {
            case CREATE_JUST:
                // The state is marked START_FAILED before any check, so an exception from any
                // later step leaves the consumer unable to restart, because start() rejects that
                // state.
                this.serviceState = ServiceState.START_FAILED;
                if (Validators.isEmpty(clientConfig.getNamesrvAddr())) {
                    throw new TLQClientException("NamesrvAddr cannot be empty!", null);
                }
                log.info("the push consumer [{}] start beginning.", htpPushConsumer.getConsumerId());
                // Client instances are fetched or created per configuration, so several consumers
                // can share one. That is why shutdown unregisters this group before shutting the
                // instance down.
                this.mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(clientConfig, ClientRegisterType.PUBLISH_SUBSCRIBE);
                log.info("clientid = {}", mQClientFactory.getClientId());
                // Must come after mQClientFactory is assigned, because checkConfig reads the
                // client id and dead-letter topic from its client config.
                this.checkConfig();
                this.tlqResetConsumerOffset = new TLQResetConsumerOffset(mQClientFactory, clientConfig);

                checkPullMaxNums(htpPushConsumer.getPullBatchSize());
                // Adds the retry-topic subscription before any route lookup, so the retry topic is
                // included in the broker lookup below.
                this.copySubscription();

                this.pullAPIWrapper = new PullAPIWrapper(
                        mQClientFactory,
                        htpPushConsumer.getConsumerGroup());

                this.rebalanceImpl.setConsumerGroup(htpPushConsumer.getConsumerGroup());
                this.rebalanceImpl.setMessageModel(htpPushConsumer.getConsumeModel());
                this.rebalanceImpl.setAllocateMessageQueueStrategy(htpPushConsumer.getAllocateStrategy());
                this.rebalanceImpl.setmQClientFactory(this.mQClientFactory);

                // checkConfig has already rejected any other listener type, so one of these two
                // branches always assigns consumeMessageService.
                if (this.messageListenerInner instanceof MessageListenerConcurrently) {
                    this.consumeOrderly = false;
                    this.consumeMessageService =
                            new ConsumeMessageConcurrentlyService(this, (MessageListenerConcurrently) this.messageListenerInner);
                } else if (this.messageListenerInner instanceof MessageListenerOrderly) {
                    this.consumeOrderly = true;
                    this.consumeMessageService =
                            new ConsumeMessageOrderlyService(this, (MessageListenerOrderly) this.messageListenerInner);
                }

                // Registration fails when the client instance already holds this group. The state
                // is reset to CREATE_JUST and the consume service is stopped before the exception
                // is thrown.
                boolean registerOK = mQClientFactory.registerConsumer(htpPushConsumer.getConsumerGroup(), this);
                if (!registerOK) {
                    this.serviceState = ServiceState.CREATE_JUST;
                    this.consumeMessageService.shutdown(0L);
                    throw new TLQClientException("The push consumer consumerGroup[" + htpPushConsumer.getConsumerGroup()
                            + "] has been created before, specify another name please.", null);
                }

                // The pull service is created here for every protocol but started only in the TCP
                // branch below.
                this.pullMessageService = new PullMessageService(mQClientFactory);

                mQClientFactory.start();

                //上报订阅信息
                mQClientFactory.setConsumerRelationTable(htpPushConsumer.getConsumerId(), new ConsumerRelationInfo(getSubscriptionInner().keySet(), htpPushConsumer.getDomain(), mQClientFactory.getClientId(), htpPushConsumer.getConsumerGroup()));

                log.info("the push consumer [{}] start OK.", htpPushConsumer.getConsumerId());
                // RUNNING is set before the TCP steps below. If route lookup or the inner producer
                // fails after this, the state goes back to START_FAILED.
                this.serviceState = ServiceState.RUNNING;
                break;
            // All non-initial states reject a second start, including START_FAILED, so a failed
            // consumer has to be replaced rather than restarted.
            case RUNNING:
            case START_FAILED:
            case SHUTDOWN_ALREADY:
                throw new TLQClientException("The PushConsumer service state not OK, maybe started once, "
                        + this.serviceState, null);
            default:
                break;
        }

        // For any other protocol type, start() ends once the state is RUNNING, without routes,
        // offsets, an inner producer or background pulling.
        if (ProtocolType.TCP == htpPushConsumer.getProtocolType()) {

            // Route lookup runs up front unless delayed topic creation is allowed. Broadcasting
            // always runs it, so a TCP broadcasting consumer always gets its local offset store.
            if (!clientConfig.isAllowCreateTopicDelayed() || ConsumeModel.BROADCASTING.equals(getMessageModel())) {
                //update SubscribeTopic topicRoute
                TopicUtils.getTopicListByRegex(getSubscriptionInner(), subRule,
                        clientConfig, mQClientFactory.getChooseNamesrv(),
                        mQClientFactory.getMQClientAPIImpl());
                this.checkSub();
                ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoMap = updateTopicSubscribeInfoWhenSubscriptionChanged();
                this.initOffsetStore(brokerInfoMap, clientConfig);
                // Only routed topics whose names do not start with "%RETRY%_" count. For example,
                // subscriptions {"orders", retry topic} with a route found only for the retry
                // topic give a count of 0, and start fails.
                long topicCount = brokerInfoMap.keySet().stream().filter(topic -> !topic.startsWith("%RETRY%_")).count();
                if (topicCount == 0L) {
                    Set<String> topicSet = getSubscriptionInner().keySet();
                    // keySet() is a view, so removeIf deletes the retry and dead-letter entries
                    // from the subscription map itself. The error message then lists only the
                    // plain topics.
                    topicSet.removeIf(topic -> topic.startsWith("%RETRY%_") || topic.startsWith("%DLQ%_"));
                    this.serviceState = ServiceState.START_FAILED;
                    throw new TLQClientException("No route info of these topics: " + String.join(", ", topicSet), null);
                }
            }

            try {
                // The inner producer connects through the name server this client chose and uses
                // the fixed group "CLIENT_INNER_PRODUCER". Any failure marks the consumer
                // START_FAILED and is wrapped.
                htpProducer = new HtpProducer("tcp://" + mQClientFactory.getChooseNamesrv());
                htpProducer.setProducerGroup("CLIENT_INNER_PRODUCER");
                htpProducer.resetClientConfig(clientConfig);
                htpProducer.getHtpProducerImpl().start(false);
            } catch (Exception e) {
                this.serviceState = ServiceState.START_FAILED;
                throw new HTPClientException("Inner producer start exception", e);
            }

            mQClientFactory.startSendHeartbeat();
            //start OffsetTask
            this.mQClientFactory.startOffsetTask();

            // Rebalancing is started and triggered once immediately, before the pull service
            // starts. Every pullMessage run then passes the RUNNING check set earlier.
            this.mQClientFactory.rebalanceStart();
            this.mQClientFactory.rebalanceImmediately();
            this.mQClientFactory.startWorkScheduledTask();
            //start pullMessages
            this.pullMessageService.start();

            //start listenChangeTask
            this.mQClientFactory.startListenChangeTask(htpPushConsumer.getConsumerGroup());
            //更新订阅组信息
            this.mQClientFactory.updateSubscriptionScheduledTask(subRule, getSubscriptionInner());
        }

    }

    /**
     * A regex is only validated and stored in subRule. A plain topic is validated and put into the
     * subscription map keyed by name, and subscribing to the same name twice replaces the earlier
     * entry.
     */
    public void subscribe(String topic) throws TLQClientException {
        boolean isRegex = Validators.checkTopicIsRegex(topic);
        if (isRegex) {
            subRule = topic;
            Validators.checkTopicRegex(topic);
        } else {
            Validators.checkTopic(topic);
            SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(topic, false);
            this.getSubscriptionInner().put(topic, subscriptionData);
        }
    }

    /**
     * Runs only during start(). Any failure, including from building the retry subscription, is
     * wrapped in TLQClientException.
     */
    private void copySubscription() throws TLQClientException {
        try {
            if (null == this.messageListenerInner) {
                this.messageListenerInner = this.getMessageListenerInner();
            }
            switch (this.getMessageModel()) {
                case CLUSTERING:
                    // Only clustering with PullContinue and a concurrent listener subscribes to
                    // the group's retry topic. sendMessageBack later looks for this exact
                    // subscription before it registers the retry queue for rebalancing.
                    if (PullType.PullContinue.equals(htpPushConsumer.getPullType()) && this.messageListenerInner instanceof MessageListenerConcurrently) {
                        final String retryTopic = MixAll.getRetryTopic(this.getHtpPushConsumer().getConsumerGroup());
                        SubscriptionData subscriptionData = FilterAPI.buildSubscriptionDataByRetryTopic(retryTopic);
                        rebalanceImpl.getSubscriptionInnerMap().put(retryTopic, subscriptionData);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            throw new TLQClientException("subscription exception", e);
        }
    }

    /**
     * In broadcasting mode, acknowledging does nothing, because progress is kept in the local
     * offset store by processPullResult.
     */
    public void acknowledge(Message message) throws HTPException {
        if (ConsumeModel.CLUSTERING.equals(htpPushConsumer.getConsumeModel())) {
            mQClientFactory.acknowledge(message);
        }
    }

    @Override
    public ConcurrentMap<String, SubscriptionData> getSubscriptionInner() {
        return rebalanceImpl.getSubscriptionInnerMap();
    }

    @Override
    public String getClusterName() {
        return htpPushConsumer.getCluster();
    }

    @Override
    public int getRecvBufSize() {
        return recvBufSize;
    }

    @Override
    public SubscribeType getSubscribeType() {
        return null;
    }

    /**
     * Accepts 1 through 2000 inclusive. For example, 0 or 2001 is logged and rejected.
     */
    public static void checkPullMaxNums(int maxNums) throws TLQClientException {
        if (maxNums < 1 || maxNums > 2000) {
            log.error("the consumer pullMaxSize Out of range [1, 2000]");
            throw new TLQClientException("the consumer pullMaxSize Out of range [1, 2000]", null);
        }
    }

    /**
     * Fails only when there are no plain subscriptions, no regex rule, and delayed topic creation
     * is disabled. With delayed creation enabled, an empty subscription passes.
     */
    private void checkSub() throws TLQClientException {
        if (null == this.getSubscriptionInner() || (this.getSubscriptionInner().size() == 0 && Validators.isEmpty(subRule))) {
            if (!mQClientFactory.getClientConfig().isAllowCreateTopicDelayed()) {
                log.error("Consumer subscription information is null");
                throw new TLQClientException("Consumer subscription information is null", null);
            }
        }
    }

    /**
     * Checks identity fields first, then the listener, then the consume-model and pull-type
     * combinations, then the numeric ranges. The first failing check throws TLQClientException.
     */
    private void checkConfig() throws TLQClientException {

        //检查consumerId
        Validators.checkConsumerId(this.htpPushConsumer.getConsumerId());
        //检查groupname
        Validators.checkGroup(this.htpPushConsumer.getConsumerGroup());
        //检查间隔时间
        Validators.checkWaitInterval(this.htpPushConsumer.getWaitInterval());
        Validators.checkClientId(this.mQClientFactory.getClientConfig().getClientId());
        //check死信队列
        if (UtilAll.isNotBlank(this.mQClientFactory.getClientConfig().getDeadLetterTopic())) {
            Validators.checkTopic(this.mQClientFactory.getClientConfig().getDeadLetterTopic());
        }

        if (null == this.messageListenerInner) {
            throw new TLQClientException("messageListener is null", null);
        }

        // A listener implementing neither interface is rejected here. This guarantees that start()
        // assigns a consume service.
        boolean orderly = this.getMessageListenerInner() instanceof MessageListenerOrderly;
        boolean concurrently = this.getMessageListenerInner() instanceof MessageListenerConcurrently;
        if (!orderly && !concurrently) {
            throw new TLQClientException("messageListener must be instanceof MessageListenerOrderly or MessageListenerConcurrently", null);
        }

        //检查消息监听 列表个数
        if (htpPushConsumer.getMessageListenerCount() < 1) {
            throw new TLQClientException("messageListenerCount not less than 1", null);
        }

        switch (htpPushConsumer.getConsumeModel()) {
            case BROADCASTING:
                // Broadcasting accepts only PullOffset, and clustering below accepts anything
                // except PullOffset.
                if (!PullType.PullOffset.equals(htpPushConsumer.getPullType())) {
                    log.error("BROADCASTING is not supported " + htpPushConsumer.getPullType());
                    throw new TLQClientException("BROADCASTING is not supported " + htpPushConsumer.getPullType(), null);
                }
                break;
            case CLUSTERING:
                if (PullType.PullOffset.equals(htpPushConsumer.getPullType())) {
                    log.error("CLUSTERING is not supported " + htpPushConsumer.getPullType());
                    throw new TLQClientException("CLUSTERING is not supported " + htpPushConsumer.getPullType(), null);
                }
                if (!PullType.PullContinue.equals(htpPushConsumer.getPullType())) {
                    // Clustering without PullContinue has no retry subscription, so this sets the
                    // consumer's max reconsume count to 0. This changes the user's configuration
                    // object.
                    htpPushConsumer.setMaxReconsumeTimes(0);
                }
                break;
            default:
                break;
        }

        // Range is 0 to 65535. pullMessage treats 0 as "re-pull immediately" and any positive
        // value as a delay in milliseconds.
        if (htpPushConsumer.getPullInterval() < 0 || htpPushConsumer.getPullInterval() > 65535) {
            throw new TLQClientException("pullInterval Out of range [0, 65535]", null);
        }

        if (htpPushConsumer.getPullBatchSize() < 1 || htpPushConsumer.getPullBatchSize() > 2000) {
            throw new TLQClientException("the pullMaxSize Out of range [1, 2000]", null);
        }

        // Measured in MiB, matching pullMessage, which compares whole MiB of cached bytes against
        // this limit.
        if (htpPushConsumer.getMaxCachedBufferSize() < 1 || htpPushConsumer.getMaxCachedBufferSize() > 1024) {
            throw new TLQClientException("maxCachedBufferSize Out of range [1, 1024]", null);
        }

        if (htpPushConsumer.getMaxCachedMessageCount() < 1 || htpPushConsumer.getMaxCachedMessageCount() > 65535) {
            throw new TLQClientException("maxCachedMessageCount Out of range [1, 65535]", null);
        }

        if (htpPushConsumer.getMessageListenerCount() < 1 || htpPushConsumer.getMessageListenerCount() > 1000) {
            throw new TLQClientException("messageListenerCount Out of range [1, 1000]", null);
        }
    }

    /**
     * Logs each subscribed topic, then asks the client instance for the brokers serving every
     * entry in the map. It returns a map from topic name to that topic's broker set.
     */
    private ConcurrentMap<String, Set<TopicBrokerInfo>> updateTopicSubscribeInfoWhenSubscriptionChanged() throws TLQClientException {
        ConcurrentMap<String, SubscriptionData> subTable = getSubscriptionInner();
        subTable.keySet().forEach(t -> {
            log.info("topic is " + t);
        });
        return mQClientFactory.getTopicBrokerInfo(subTable, htpPushConsumer.getDomain(), 1, htpPushConsumer.getConsumerId(), htpPushConsumer.getConsumerGroup());
    }

    /**
     * Only broadcasting gets a store: a local file store for this group. With RemoteOffset, remote
     * offsets are loaded into it first, then the local file is loaded. An IOException from the
     * file becomes HTPException.
     */
    public void initOffsetStore(ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoMap, ClientConfig clientConfig) throws HTPException {
        if (ConsumeModel.BROADCASTING.equals(getMessageModel())) {
            this.offsetStore = new LocalFileOffsetStore(mQClientFactory, htpPushConsumer.getConsumerGroup());
            if (PullFromWhere.RemoteOffset.equals(htpPushConsumer.getPullFromWhere())) {
                OffsetUtils.loadRemoteOffset(mQClientFactory.getChooseNamesrv(), brokerInfoMap, clientConfig, this.offsetStore);
            }
            try {
                this.offsetStore.load();
            } catch (IOException e) {
                throw new HTPException("Failed to load the offset file", e);
            }
        }
    }

    @Override
    public void processPullResult(PullResult pullResult, TopicBrokerInfo brokerInfo) {
        switch (getMessageModel()) {
            case BROADCASTING:
                /**local*/
                MessageOffset offset = new MessageOffset(pullResult.getMaxBatchConsumeOffset().getConsumequeueOffset(), pullResult.getMaxBatchConsumeOffset().getRaftEntryIndex());
                updateConsumeOffset(brokerInfo, offset);
                break;
            case CLUSTERING:
                if (htpPushConsumer.isAutoAck()) {
                    /** server */
                    mQClientFactory.consumerCommitAck(pullResult, brokerInfo);
                } else {
                    /** local*/
                    mQClientFactory.saveLocalOffsetStore(pullResult);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void executePullRequestImmediately(final PullRequest pullRequest) {
        pullMessageService.executePullRequestImmediately(pullRequest);
    }

    @Override
    public long getConsumeConcurrentlyMaxSpan() {
        return 0;
    }

    /**
     * Synchronized so concurrent shutdowns run one after another, and a second call sees
     * SHUTDOWN_ALREADY and returns.
     */
    public synchronized void shutdown(final long awaitTerminateMillis) {
        switch (this.serviceState) {
            case CREATE_JUST:
                break;
            case RUNNING:
                // The consume service stops first. The offsets are then persisted while the state
                // is still RUNNING, because persistConsumerOffset requires RUNNING. The state
                // changes only after the client instance and pool are stopped.
                this.consumeMessageService.shutdown(awaitTerminateMillis);
                this.persistConsumerOffset();
                this.mQClientFactory.unregisterConsumer(htpPushConsumer.getConsumerGroup());
                if (htpPushConsumer.getProtocolType() == ProtocolType.TCP) {
                    unRegisterConsumerAllBroker(this);
                }
                if (this.htpProducer != null) {
                    this.htpProducer.getHtpProducerImpl().shutdown(false);
                }
                this.mQClientFactory.shutdown();
                this.defaultPullSenderExecutor.shutdown();
                log.info("the consumer [{}] shutdown OK", htpPushConsumer.getConsumerGroup());
                this.rebalanceImpl.destroy();
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                if (tlqResetConsumerOffset != null) {
                    tlqResetConsumerOffset.clean();
                }

                break;
            case SHUTDOWN_ALREADY:
                break;
            default:
                // START_FAILED ends up here. mQClientFactory is null if start failed before it was
                // created, for example on an empty name-server address, so only the pool is
                // stopped.
                if (this.mQClientFactory != null) {
                    this.mQClientFactory.unregisterConsumer(htpPushConsumer.getConsumerGroup());
                    if (htpPushConsumer.getProtocolType() == ProtocolType.TCP) {
                        unRegisterConsumerAllBroker(this);
                    }
                    this.mQClientFactory.shutdown();
                }
                this.defaultPullSenderExecutor.shutdown();
                log.info("the consumer [{}] shutdown OK", htpPushConsumer.getConsumerGroup());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                if (tlqResetConsumerOffset != null) {
                    tlqResetConsumerOffset.clean();
                }
                break;
        }
    }

    public void unRegisterConsumerAllBroker(final TLQConsumerPushInner consumer) {
        mQClientFactory.unRegisterConsumerAllBroker(consumer);
    }

    /**
     * Runs once per queue each time a request comes due. Every path either returns because the
     * queue was dropped, or re-queues the request now or later, so each live queue keeps cycling.
     */
    @Override
    public void pullMessage(final PullRequest pullRequest) {
        final ProcessQueue processQueue = pullRequest.getProcessQueue();
        // A dropped queue is not re-queued, which ends the pull cycle for that queue.
        if (processQueue.isDropped()) {
            log.info("the pull request[{}] is dropped.", pullRequest.toString());
            return;
        }

        try {
            this.makeSureStateOK();
        } catch (TLQClientException e) {
            log.warn("pullMessage exception, consumer state not ok", e);
            this.executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
            return;
        }

        if (this.isPause()) {
            log.warn("consumer was paused, execute pull request later. consumerId={}, group={}", htpPushConsumer.getConsumerId(), htpPushConsumer.getConsumerGroup());
            this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_SUSPEND);
            return;
        }

        // Integer division rounds down to whole MiB. For example, 5 767 168 cached bytes give 5
        // MiB, which exceeds a 4 MiB limit. Anything under 5 MiB counts as 4 and passes that
        // limit.
        long cachedMessageCount = processQueue.getMsgCount().get();
        long cachedMessageSizeInMiB = processQueue.getMsgSize().get() / (1024 * 1024);
        //流控 Number message exceeding the limit
        if (cachedMessageCount > htpPushConsumer.getMaxCachedMessageCount()) {
            this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
            if ((queueFlowControlTimes++ % 1000) == 0) {
                log.warn(
                        "the cached message count exceeds the threshold {}, so do flow control,  count={}, size={} MiB, pullRequest={}, flowControlTimes={}",
                        htpPushConsumer.getMaxCachedMessageCount(), cachedMessageCount, cachedMessageSizeInMiB, pullRequest, queueFlowControlTimes);
            }
            return;
        }

        // Memory  exceeding the limit
        if (cachedMessageSizeInMiB > htpPushConsumer.getMaxCachedBufferSize()) {
            this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
            if ((queueFlowControlTimes++ % 1000) == 0) {
                log.warn(
                        "the cached message size exceeds the threshold {} MiB, so do flow control, count={}, size={} MiB, pullRequest={}, flowControlTimes={}",
                        htpPushConsumer.getMaxCachedBufferSize(), cachedMessageCount, cachedMessageSizeInMiB, pullRequest, queueFlowControlTimes);
            }
            return;
        }

        if (this.consumeOrderly) {
            // Orderly consumption waits for the cached temp messages to be handled before pulling
            // more.
            if (pullRequest.getProcessQueue().hasTempMessage()) {
                this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
                return;
            }
        } else {
            //流控2
            if (processQueue.getMaxSpan() > htpPushConsumer.getConcurrentlyMaxSpan()) {
                this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
                log.warn(
                        "the queue's messages, span too long, so do flow control, minOffset={}, maxOffset={}, maxSpan={}, pullRequest={}",
                        processQueue.getMsgTreeMap().firstKey(), processQueue.getMsgTreeMap().lastKey(), processQueue.getMaxSpan(),
                        pullRequest);
                return;
            }
        }

        // An empty map here means every plain topic was unsubscribed. A regex rule alone does not
        // count, and the request is retried after the exception delay.
        if (this.getSubscriptionInner().size() == 0) {
            this.executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
            log.warn("find the consumer's subscription is unSubscribe, {}", pullRequest);
            return;
        }

        final String consumerGroup = htpPushConsumer.getConsumerGroup();
        // The callback re-queues the request on every handled status. For any other status, or a
        // null result, the request is not re-queued.
        final PullCallback pullCallback = new PullCallback() {
            @Override
            public void onSuccess(PullResult pullResult) {
                if (pullResult != null) {
                    switch (pullResult.getPullStatus()) {
                        case FOUND:
                            //拉消息 成功
                            if (pullResult.getMsgFoundList() == null || pullResult.getMsgFoundList().isEmpty()) {
                                // A FOUND status with an empty list is treated like an immediate
                                // re-pull without long polling.
                                pullRequest.setSuspendTimeout(0L);
                                executePullRequestImmediately(pullRequest);
                                break;
                            }
                            //赋值
                            pullResult.setMessageQueue(pullRequest.getMessageQueue());
                            //赋值consumerId
                            pullResult.setConsumerId(pullRequest.getConsumerId());
                            final ConsumerRelationInfo relationInfo = mQClientFactory.getConsumerRelationInfo(pullResult.getConsumerId());

                            // This must run before the wrapper and the offset handling, because it
                            // stamps each message with queue metadata and consecutive offsets.
                            handleRaftMessageHeaderInfo(pullResult, pullRequest.getMessageQueue());
                            pullResult.setGroupName(consumerGroup);

                            pullAPIWrapper.processPullResult(pullResult, relationInfo, pullRequest.getMessageQueue());

                            // Offsets are committed or stored here, before submitConsumeRequest.
                            // With auto-ack clustering, the server is acknowledged before the
                            // listener sees the batch.
                            processPullResult(pullResult, pullRequest.getMessageQueue());

                            //处理拉到的消息（存入processQueue）
                            boolean dispatchToConsume = processQueue.putMessage(pullResult.getMsgFoundList());
                            consumeMessageService.submitConsumeRequest(
                                    pullResult.getMsgFoundList(),
                                    processQueue,
                                    pullRequest.getMessageQueue(),
                                    dispatchToConsume,
                                    pullResult,
                                    mQClientFactory);

                            if (getHtpPushConsumer().getPullInterval() > 0) {
                                executePullRequestLater(pullRequest, getHtpPushConsumer().getPullInterval());
                            } else {
                                pullRequest.setSuspendTimeout(0L);
                                executePullRequestImmediately(pullRequest);
                            }
                            break;
                        case NO_NEW_MSG:
                            // Enables long polling for the next pull. In the ACL-error branch,
                            // executePullRequestLater resets the timeout to 0, so only the
                            // immediate branch long-polls.
                            pullRequest.setSuspendTimeout(getHtpPushConsumer().getLongPollingTime());
                            if (pullResult.aclErrorCode()) {
                                executePullRequestLater(pullRequest, getHtpPushConsumer().getLongPollingTime());
                            } else {
                                executePullRequestImmediately(pullRequest);
                            }
                            break;
                        case MSG_DELETED:
                            // For broadcasting, the stored offset jumps to the broker's minimum
                            // offset so the next pull starts from the oldest message still
                            // present.
                            if (getMessageModel().equals(ConsumeModel.BROADCASTING)) {
                                log.info("repull from " + pullResult.getMinConsumeQueueOffset());
                                updateConsumeOffset(pullRequest.getMessageQueue(), pullResult.getMinConsumeOffset());
                            }
                            pullRequest.setSuspendTimeout(0L);
                            executePullRequestImmediately(pullRequest);
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onException(Throwable e) {
                log.warn("execute the pull request exception", e);
                executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
            }
        };
        try {
            // Combines consume model, pull type and allocation strategy into the numeric code sent
            // with each pull.
            int consumeModelInt = ConsumerCommon.getConsumeModelInt(htpPushConsumer.getConsumeModel(), htpPushConsumer.getPullType(), htpPushConsumer.getAllocateStrategy());
            MessageOffset consumerOffset = getConsumerOffset(pullRequest.getMessageQueue());
            log.debug("push topic：{}, Broker Name：{},consumerOffset：{}", pullRequest.getMessageQueue().getTopicName(), pullRequest.getMessageQueue().getBrokerName(), consumerOffset);
            // Broadcasting rejects any pull type except PullOffset. For clustering with
            // PullEndContinue, the consumer offset is reset on the server before every pull.
            checkPullType(this, consumerOffset, pullRequest.getMessageQueue());
            // A positive suspend timeout selects the long-poll call, which also gets the async
            // executor. Otherwise a plain asynchronous pull is sent.
            if (pullRequest.getSuspendTimeout() > 0) {
                pullAPIWrapper.pullAsyncSuspendMessageKernelImpl(
                        pullRequest.getMessageQueue(),
                        consumerOffset,
                        mQClientFactory.getClientId(),
                        htpPushConsumer.getConsumerGroup(),
                        pullRequest.getMessageQueue().getTopicName(),
                        htpPushConsumer.getDomain(),
                        htpPushConsumer.getConsumerId(),
                        htpPushConsumer.getPullBatchSize(),
                        recvBufSize,
                        CONSUMER_TIMEOUT_MILLIS_WHEN_SUSPEND,
                        consumeModelInt,
                        CommunicationMode.ASYNC,
                        pullCallback,
                        pullRequest.getSuspendTimeout(),
                        getAsyncPullExecutor());
            } else {
                pullAPIWrapper.pullKernelImpl(
                        pullRequest.getMessageQueue(),
                        consumerOffset,
                        mQClientFactory.getClientId(),
                        htpPushConsumer.getConsumerGroup(),
                        pullRequest.getMessageQueue().getTopicName(),
                        htpPushConsumer.getDomain(),
                        htpPushConsumer.getConsumerId(),
                        htpPushConsumer.getPullBatchSize(),
                        recvBufSize,
                        CONSUMER_TIMEOUT_MILLIS_WHEN_SUSPEND,
                        consumeModelInt,
                        CommunicationMode.ASYNC,
                        pullCallback);
            }
        } catch (Exception e) {
            log.warn("push pullKernelImpl to broker [{}] exception {}", pullRequest.getMessageQueue(), e);
            executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
        }
    }

    /**
     * The brokerInfo here is the request's queue. The reset passes only the consume-queue part of
     * the offset, which in clustering mode is the pull-type code from getConsumerOffset.
     */
    private void checkPullType(TLQConsumerPushInner consumer, MessageOffset offset, TopicBrokerInfo brokerInfo) throws TLQClientException {
        PullType pullType = consumer.getPullType();
        if (consumer.getMessageModel().equals(ConsumeModel.BROADCASTING)) {
            if (!pullType.equals(PullType.PullOffset)) {
                throw new TLQClientException("BROADCASTING only supports PullOffset", null);
            }
        } else {
            if (consumer.getPullType().equals(PullType.PullEndContinue)) {
                tlqResetConsumerOffset.resetConsumerOffset(consumer, offset.getConsumequeueOffset(), brokerInfo);
            }
        }
    }

    /**
     * Minimum and maximum both return the listener count, so the consume pool is fixed at that
     * size (1 to 1000 per checkConfig).
     */
    @Override
    public int getConsumeThreadMin() {
        return htpPushConsumer.getMessageListenerCount();
    }

    @Override
    public int getConsumeThreadMax() {
        return htpPushConsumer.getMessageListenerCount();
    }

    @Override
    public long getSuspendCurrentQueueTimeMillis() {
        return htpPushConsumer.getSuspendTime();
    }

    @Override
    public int getPullThresholdForQueue() {
        return htpPushConsumer.getMaxCachedMessageCount();
    }

    @Override
    public int getPullThresholdSizeForQueue() {
        return htpPushConsumer.getMaxCachedBufferSize();
    }

    @Override
    public long getPullInterval() {
        return htpPushConsumer.getPullInterval();
    }

    @Override
    public int getConsumeMessageBatchMaxSize() {
        return htpPushConsumer.getConsumeMessageBatchMaxSize();
    }

    @Override
    public int getPullBatchSize() {
        return htpPushConsumer.getPullBatchSize();
    }

    @Override
    public String getClientId() {
        return htpPushConsumer.getClientId();
    }

    @Override
    public ModeType getModeType() {
        return ModeType.TOPIC;
    }

    public void setModeType(ModeType modeType) {

    }

    @Override
    public PullType getPullType() {
        return htpPushConsumer.getPullType();
    }

    @Override
    public AllocateMessageQueueStrategy getAllocateStrategy() {
        return htpPushConsumer.getAllocateStrategy();
    }

    /**
     * Broadcasting always reports auto-ack. Only clustering respects the user setting.
     */
    @Override
    public boolean isAutoAck() {
        boolean autoAck = true;

        if (ConsumeModel.CLUSTERING.equals(getMessageModel())) {
            autoAck = htpPushConsumer.isAutoAck();
        }
        return autoAck;
    }

    /**
     * Removes only a plain topic from the map. A regex rule in subRule is left in place.
     */
    public void unsubscribe(String topic) {
        this.rebalanceImpl.getSubscriptionInnerMap().remove(topic);
    }

    public void registerMessageListener(MessageListener messageListener) {
        this.messageListenerInner = messageListener;
    }

    @Override
    public String getConsumerGroupName() {
        return this.htpPushConsumer.getConsumerGroup();
    }

    @Override
    public int getPutGet() {
        return putGet;
    }

    /**
     * Skipped while paused, so a suspended consumer keeps its current queues until resume()
     * rebalances.
     */
    @Override
    public void doRebalance() {
        if (!this.pause) {
            this.rebalanceImpl.doRebalance(this.isConsumeOrderly(), this);
        }
    }

    /**
     * The flag is cleared before rebalancing, otherwise doRebalance would still see the pause and
     * skip.
     */
    public void resume() {
        this.pause = false;
        doRebalance();
        log.info("resume this consumer, {}", htpPushConsumer.getConsumerGroup());
    }

    public boolean isConsumeOrderly() {
        return consumeOrderly;
    }

    @Override
    public String getConsumerId() {
        return htpPushConsumer.getConsumerId();
    }

    @Override
    public String getDomain() {
        return htpPushConsumer.getDomain();
    }

    @Override
    public ProtocolType getProtocolType() {
        return htpPushConsumer.getProtocolType();
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        return null;
    }

    @Override
    public ConsumeModel getMessageModel() {
        return htpPushConsumer.getConsumeModel();
    }

    /**
     * Broadcasting, and clustering with any pull type other than the three listed, return 0.
     */
    @Override
    public long getNextOffset() {
        long nextOffset = 0;

        if (ConsumeModel.CLUSTERING.equals(this.getMessageModel())) {
            switch (this.getPullType()) {
                case PullLatest:
                    nextOffset = -2;
                    break;
                case PullContinue:
                    nextOffset = -1;
                    break;
                case PullEndContinue:
                    nextOffset = -3;
                    break;
                default:
                    break;
            }
        }

        return nextOffset;
    }

    @Override
    public void sendMessageBack(MessageExt msg, int delayLevel, TopicBrokerInfo mq) throws HTPException {
        boolean needRetry = true;
        Message newMsg = buildNewMsg(msg, delayLevel);

        try {
            Objects.requireNonNull(msg, "msg cannot be null");
            Objects.requireNonNull(this.getHtpPushConsumer(), "consumer cannot be null");
            if (mq.ok() && (mq.getNextRequestTime() == NO_REQUEST_TIME) && (mq.getBrokerBusy() == 0)) {
                String addr = IpUtils.getAddr(mq);
                this.mQClientFactory.getMQClientAPIImpl().consumerSendMessageBack(addr, newMsg, this.getHtpPushConsumer().getConsumerGroup(), delayLevel, TIMEOUT);
            } else {
                this.sendMessageBackAsNormalMessage(newMsg);
                needRetry = false;
            }
        } catch (Exception e) {
            log.error("Failed to send message back to MQ", e);
            if (needRetry) {
                sendMessageBackAsNormalMessage(newMsg);
            }
        }

        // The first send-back for a group with a retry subscription marks it created. It then
        // registers one retry queue, a copy of mq renamed to the retry topic, and triggers a
        // rebalance so that queue starts being pulled. The created flag prevents any repeat.
        SubscriptionData subscriptionData = getSubscriptionInner().get(MixAll.getRetryTopic(this.getConsumerGroupName()));
        if (subscriptionData != null) {
            if (!subscriptionData.isCreated()) {
                subscriptionData.setCreated(true);
                final String retryTopic = MixAll.getRetryTopic(this.getConsumerGroupName());
                final TopicBrokerInfo retryMq = mq.copy();
                retryMq.setTopicName(retryTopic);
                rebalanceImpl.getTopicSubscribeInfoTable().put(retryTopic, Collections.singleton(retryMq));
                mQClientFactory.rebalanceImmediately();
            }
        }
    }

    @Override
    public void sendMessageBack(MessageExt msg) throws HTPException {
        try {
            Message newMsg = buildNewMsg(msg, msg.getDelayTimeLevel());
            sendMessageBackAsNormalMessage(newMsg);
        } catch (Exception e) {
            throw new HTPException(e);
        }
    }

    protected void sendMessageBackAsNormalMessage(Message msg) throws HTPException {
        this.htpProducer.send(msg);
    }

    @Override
    public String getDeadLetterTopic() {
        return htpPushConsumer.getDeadLetterTopic();
    }

    @Override
    public OffsetStore getOffsetStore() {
        return offsetStore;
    }

    @Override
    public long getWaitInterval() {
        return htpPushConsumer.getWaitInterval();
    }

    /**
     * Clears the suspend timeout, so a delayed pull always uses the plain pull call rather than
     * long polling.
     */
    protected void executePullRequestLater(final PullRequest pullRequest, final long timeDelay) {
        pullRequest.setSuspendTimeout(0L);
        pullMessageService.executePullRequestLater(pullRequest, timeDelay);
    }

    protected void makeSureStateOK() throws TLQClientException {
        if (this.serviceState != ServiceState.RUNNING) {
            throw new TLQClientException("The consumer service state not OK, "
                    + this.serviceState, null);
        }
    }

    /**
     * 获取消费进度
     */
    public MessageOffset fetchConsumeOffset(TopicBrokerInfo tb, boolean fromStore) throws TLQClientException {
        makeSureStateOK();
        return this.offsetStore.readOffset(tb, fromStore ? ReadOffsetType.READ_FROM_STORE : ReadOffsetType.MEMORY_FIRST_THEN_STORE);
    }

    /**
     * Broadcasting reads the stored position. Clustering sends the pull-type code in the first
     * field and 0 in the second, so the position is not tracked locally. Any other model throws an
     * unchecked exception, which pullMessage catches and retries.
     */
    public MessageOffset getConsumerOffset(TopicBrokerInfo brokerInfo) throws TLQClientException {
        MessageOffset consumerOffset = null;
        switch (this.getMessageModel()) {
            case BROADCASTING:
                consumerOffset = this.fetchConsumeOffset(brokerInfo, false);
                break;
            case CLUSTERING:
                long pullTypeInt = ConsumerCommon.getPullTypeInt(htpPushConsumer.getPullType());
                consumerOffset = new MessageOffset(pullTypeInt, 0L);
                break;
            default:
                break;
        }
        if (null == consumerOffset) {
            throw new RuntimeException(" consumerOffset  is not supported  ");
        }

        return consumerOffset;
    }

    /**
     * Only broadcasting persists. The process-queue keys are copied into a HashSet so a concurrent
     * rebalance cannot change the set during persistAll. Failures are logged, not thrown, so
     * shutdown continues.
     */
    @Override
    public void persistConsumerOffset() {
        try {
            if (ConsumeModel.BROADCASTING.equals(this.getMessageModel())) {
                this.makeSureStateOK();
                Set<TopicBrokerInfo> allocateMq = this.rebalanceImpl.getProcessQueueTable().keySet();
                Set<TopicBrokerInfo> mqs = new HashSet<>(allocateMq);
                this.offsetStore.persistAll(mqs);
            }
        } catch (Exception e) {
            log.error("group: " + htpPushConsumer.getConsumerGroup() + " persistConsumerOffset exception", e);
        }
    }

    /**
     * Wraps the state failure as unchecked so it can be called from processPullResult and the pull
     * callback, which declare no checked exceptions.
     */
    public void updateConsumeOffset(TopicBrokerInfo tb, MessageOffset offset) {
        try {
            this.makeSureStateOK();
        } catch (TLQClientException e) {
            throw new RuntimeException(e);
        }
        this.offsetStore.updateOffset(tb, offset);
    }

    /**
     * Route updates for topics not in the subscription map are ignored, so only subscribed topics
     * get queue sets in the rebalancer.
     */
    @Override
    public void updateTopicSubscribeInfo(TopicMapping topicMapping, Set<TopicBrokerInfo> info) {
        Map<String, SubscriptionData> subTable = getSubscriptionInner();
        if (subTable != null) {
            if (subTable.containsKey(topicMapping.getTopic())) {
                this.rebalanceImpl.getTopicSubscribeInfoTable().put(topicMapping.getTopic(), info);
            }
        }
    }

    @Override
    public boolean isSubscribeTopicNeedUpdate(String topic) {
        return false;
    }

    @Override
    public int getMaxReconsumeTimes() {
        return htpPushConsumer.getMaxReconsumeTimes();
    }

    public void suspend() {
        this.pause = true;
        log.info("suspend this consumer, {}", htpPushConsumer.getConsumerGroup());
    }

    @Override
    public PullFromWhere getPullFromWhere() {
        return htpPushConsumer.getPullFromWhere();
    }

    public TLQClientInstance getmQClientFactory() {
        return mQClientFactory;
    }

    /**
     * Overwrites broker, domain, topic and cluster on each message with the pulled queue's values,
     * and numbers messages consecutively from the batch's minimum offset. For example, a minimum
     * of 100 with three messages gives 100, 101 and 102. The result is then tagged with queue,
     * topic, domain and client id.
     */
    private void handleRaftMessageHeaderInfo(PullResult pullResult, TopicBrokerInfo topicBrokerInfo) {
        if (pullResult != null) {
            if (CollectionUtils.isNotEmpty(pullResult.getMsgFoundList())) {
                long beginOffset = pullResult.getMinConsumeQueueOffset();
                Iterator<MessageExt> iterator = pullResult.getMsgFoundList().iterator();
                while (iterator.hasNext()) {
                    MessageExt messageExt = iterator.next();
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
            pullResult.setClientId(mQClientFactory.getClientId());
        }
    }

    public MessageListener getMessageListenerInner() {
        return messageListenerInner;
    }


    public boolean isPause() {
        return pause;
    }

}
