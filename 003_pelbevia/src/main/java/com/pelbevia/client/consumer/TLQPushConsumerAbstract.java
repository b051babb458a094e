/*
 * Implements the push-style consumer lifecycle and its pull loop. A single subscription is
 * recorded first: a regex rule is kept in subRule, and a plain topic or queue goes into the
 * rebalance subscription map. start then obtains the client instance, validates the configuration,
 * picks an orderly or concurrent consume service from the listener type and registers the consumer
 * locally and at the brokers. Only after that does it launch rebalancing, the pull service and the
 * scheduled tasks. pullMessage is the body of the loop: each PullRequest passes drop, state,
 * pause, flow-control, subscription and registration checks, is sent asynchronously, and is
 * re-queued through pullMessageService from the callback. serviceState gates every public
 * operation; shutdown tears the pieces down in roughly the reverse order.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.FilterAPI;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.client.consumer.common.ProcessQueue;
import com.pelbevia.client.consumer.common.PullRequest;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.consumer.listener.MessageListener;
import com.pelbevia.client.consumer.listener.MessageListenerConcurrently;
import com.pelbevia.client.consumer.listener.MessageListenerOrderly;
import com.pelbevia.client.consumer.rebalance.RebalanceImpl;
import com.pelbevia.client.consumer.rebalance.RebalancePushImpl;
import com.pelbevia.client.consumer.service.ConsumeMessageConcurrentlyService;
import com.pelbevia.client.consumer.service.ConsumeMessageOrderlyService;
import com.pelbevia.client.consumer.service.PullAPIWrapper;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.utils.TopicUtils;
import com.pelbevia.client.utils.Validators;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * Base class that concrete push consumers extend; it holds all per-consumer state, while
 * consumer-specific settings such as thresholds, ids and domain are read from the
 * TLQConsumerPushInner passed into each method.
 */
public abstract class TLQPushConsumerAbstract {
    /**
     *  异常时，等待3秒
     */
    protected long pullTimeDelayMillsWhenException = 3000L;
    /**
     * 流控等待是50毫秒
     */
    protected static final long PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL = 50L;
    /**
     * Retry delay used while the consumer is paused, so a paused consumer polls its pause flag
     * once per second per queue instead of pulling.
     */
    protected static final long PULL_TIME_DELAY_MILLS_WHEN_SUSPEND = 1000L;
    /**
     * Passed to pullKernelImpl as its timeout argument (30 000 ms) for every asynchronous pull.
     */
    protected static final long CONSUMER_TIMEOUT_MILLIS_WHEN_SUSPEND = 1000L * 30;

    /**
     * Logging instance
     */
    private static Logger log = LoggerFactory.getLogger(TLQPushConsumerAbstract.class);

    /**
     * 服务状态
     */
    protected volatile ServiceState serviceState = ServiceState.CREATE_JUST;

    /**
     * rebalance 实现
     */
    protected final RebalanceImpl rebalanceImpl = new RebalancePushImpl();

    /**
     * Null until start assigns it from TLQClientManager; pullMessage, shutdown and checkConfig all
     * dereference it, so they depend on start having reached that assignment.
     */
    protected TLQClientInstance mQClientFactory;

    /**
     * 消息监听器
     */
    protected MessageListener messageListenerInner;

    /**
     * 拉取消息的
     */
    protected PullAPIWrapper pullAPIWrapper;

    /**
     * 是否暂停
     */
    protected volatile boolean pause = false;

    /**
     * 是否顺序监听
     */
    protected boolean consumeOrderly = false;

    /**
     * 订阅表达式
     */
    protected String subRule;

    /**
     * 消费消息服务
     */
    protected ConsumeMessageService consumeMessageService;

    /**
     * 拉取消息服务
     */
    private PullMessageService pullMessageService;

    /**
     *  流控次数
     */
    protected long queueFlowControlTimes = 0;

    /**
     * 默认的拉取者
     */
    public TLQPushConsumerAbstract() {
    }

    /**
     * 订阅
     *
     * @param topicOrQueue 主题名称或者队列名称
     * @throws TLQClientException
     */
    public synchronized void   subscribe(String topicOrQueue) throws TLQClientException {
        // Runs before any validation, so a second subscribe call is rejected whether the first one
        // stored a regex rule or a plain topic.
        checkSubscriptionRule();

        // A regex subscription is kept only in subRule and not in the subscription map; start
        // later expands it into concrete topics through TopicUtils.getTopicListByRegex.
        boolean isRegex = Validators.checkTopicIsRegex(topicOrQueue);
        if (isRegex) {
            // 订阅表达式：必须是正则
            this.subRule = topicOrQueue;
            Validators.checkTopicRegex(topicOrQueue);
        } else {
            Validators.checkTopic(topicOrQueue);

            // isRegex is always false on this branch, so the data is built as a plain topic
            // subscription keyed by the exact name.
            SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(topicOrQueue, isRegex);
            this.rebalanceImpl.getSubscriptionInner().put(topicOrQueue, subscriptionData);
        }   // if_else
    }   // subscribe

    /**
     * {@link #subscribe(String)}
     *
     * @param topicOrQueue 主题名称或者队列名称
     * @param expression   过滤表达式
     * @throws TLQClientException
     */
    public void subscribeBySql(String topicOrQueue, String expression) throws TLQClientException {
        // Unlike subscribe, this validates the name before the single-subscription check and is
        // not synchronized; the map key is again the topic or queue name.
        Validators.checkTopic(topicOrQueue);
        checkSubscriptionRule();

        // The filter expression is the first argument here, which is the reverse of the (name,
        // flag) order used by subscribe.
        final SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(expression, topicOrQueue);
        this.rebalanceImpl.getSubscriptionInner().put(topicOrQueue, subscriptionData);
    }   // subscribeBySql

    /**
     * 检测订阅规则
     */
    private void checkSubscriptionRule() throws TLQClientException {
        // Holds the rule of at most one subscription per consumer: an existing map entry or a
        // non-empty subRule both count as already subscribed.
        if (this.rebalanceImpl.getSubscriptionInner().size() > 0 || !Validators.isEmpty(this.subRule)) {
            throw new TLQClientException("当前暂不支持订阅多个主题！", null);
        }   // if
    }   // checkSubscriptionRule

    /**
     * 确保状态正常
     *
     * @throws TLQClientException
     */
    protected void makeSureStateOK() throws TLQClientException {
        // Only RUNNING passes; CREATE_JUST, START_FAILED and SHUTDOWN_ALREADY all throw, which is
        // how pulls and acks are refused outside a successful start.
        if (this.serviceState != ServiceState.RUNNING) {
            throw new TLQClientException("The consumer service state not OK, " + this.serviceState, null);
        }
    }   // makeSureStateOK

    /**
     * 拉取指定的消息
     *
     * @param pullRequest
     * @param consumer    消费者
     */
    public void pullMessage(final PullRequest pullRequest, final TLQConsumerPushInner consumer) {
        // A dropped process queue ends this request's loop for good: it returns without
        // rescheduling, unlike every other early exit below.
        final ProcessQueue processQueue = pullRequest.getProcessQueue();
        if (processQueue.isDropped()) {
            log.info("the pull request[{}] is dropped.", pullRequest.toString());
            return;
        }

        try {
            // While the consumer is not RUNNING (for example between start's START_FAILED step and
            // RUNNING), the request is retried after pullTimeDelayMillsWhenException, 3000 ms by
            // default.
            this.makeSureStateOK();
        } catch (TLQClientException e) {
            log.warn("pullMessage exception, consumer state not ok", e);
            this.executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
            return;
        }

        // Pausing does not discard requests; each one keeps cycling every
        // PULL_TIME_DELAY_MILLS_WHEN_SUSPEND until setPause(false).
        if (this.isPause()) {
            log.warn("consumer was paused, execute pull request later. consumerId={}, group={}", consumer.getConsumerId(),
                    consumer.getConsumerGroupName());
            this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_SUSPEND);
            return;
        }

        // Integer division truncates to whole MiB, e.g. 5 500 000 cached bytes / 1 048 576 = 5
        // MiB, so the size check below only trips once a full extra MiB is cached.
        long cachedMessageCount = processQueue.getMsgCount().get();
        long cachedMessageSizeInMiB = processQueue.getMsgSize().get() / (1024 * 1024);

        // 超过阈值，执行流控
        if (cachedMessageCount > consumer.getPullThresholdForQueue()) {
            // Over the message-count limit (range 1 to 65535 per checkConfig) the request is
            // retried after only 50 ms, so pulling resumes quickly once consumption drains the
            // queue.
            this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
            // Post-increment makes the log fire on counts 0, 1000, 2000 and so on; the counter is
            // shared with the size check below, so both kinds of flow control advance the same
            // sampling.
            if ((queueFlowControlTimes++ % 1000) == 0) {
                log.warn(
                        "the cached message count exceeds the threshold {}, so do flow control, "
                                + " count={}, size={} MiB, pullRequest={}, flowControlTimes={}",
                        consumer.getPullThresholdForQueue(), cachedMessageCount, cachedMessageSizeInMiB, pullRequest,
                        queueFlowControlTimes);
            }   // if
            return;
        }   // if

        // 超过阈值，执行流控
        if (cachedMessageSizeInMiB > consumer.getPullThresholdSizeForQueue()) {
            // Same 50 ms back-off for the byte-size limit, whose threshold is in MiB and bounded
            // to 1 to 1024 by checkConfig.
            this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
            if ((queueFlowControlTimes++ % 1000) == 0) {
                log.warn(
                        "the cached message size exceeds the threshold {} MiB, so do flow control, "
                                + "count={}, size={} MiB, pullRequest={}, flowControlTimes={}", consumer.getPullThresholdSizeForQueue(),
                        cachedMessageCount, cachedMessageSizeInMiB, pullRequest, queueFlowControlTimes);
            }   // if
            return;
        }   // if

        if (!this.consumeOrderly) {
            // Concurrent consumption only: when the offset span of cached messages exceeds the
            // configured maximum, pulling waits so one slow message cannot let the cache stretch
            // arbitrarily far ahead.
            if (processQueue.getMaxSpan() > consumer.getConsumeConcurrentlyMaxSpan()) {
                this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
                log.warn(
                        "the queue's messages, span too long, so do flow control, minOffset={}, maxOffset={}, maxSpan={}, pullRequest={}",
                        processQueue.getMsgTreeMap().firstKey(), processQueue.getMsgTreeMap().lastKey(),
                        processQueue.getMaxSpan(), pullRequest);
                return;
            }   // if
        } else {
            // Orderly consumption only: pending temporary messages in the process queue hold back
            // the next pull by 50 ms.
            if (pullRequest.getProcessQueue().hasTempMessage()) {
                this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
                return;
            }   // if
        }   // if

        // Looked up by the queue's topic name; a missing entry or one marked unsubscribed keeps
        // the request alive but retries it on the 3000 ms exception delay.
        final SubscriptionData subscriptionData =
                consumer.getSubscriptionInner().get(pullRequest.getMessageQueue().getTopicName());
        if (null == subscriptionData || subscriptionData.isUnSubscribe()) {
            this.executePullRequestLater(pullRequest, this.pullTimeDelayMillsWhenException);
            log.warn("find the consumer's subscription is unSubscribe, {}", pullRequest);
            return;
        }   // if

        // Registration with this queue's broker is checked before every pull; on failure no
        // request is sent and the pull is retried later.
        if (!mQClientFactory.consumerRegisterToBroker(pullRequest.getMessageQueue(), consumer)) {
            this.executePullRequestLater(pullRequest, this.pullTimeDelayMillsWhenException);
            log.warn("consumer [" + consumer.getConsumerId() + "] register broker [" +
                    pullRequest.getMessageQueue() + "] fail !");
            return;
        }   // if

        // Runs on the asynchronous reply; on success it hands messages to the consume service and
        // re-queues the request, and on error it re-queues after the exception delay.
        PullCallback pullCallback = new PullCallback() {
            @Override
            public void onSuccess(PullResult pullResult) {
                if (pullResult != null) {
                    switch (pullResult.getPullStatus()) {
                        case FOUND:
                            // FOUND with an empty list re-pulls at once with the unchanged offset,
                            // since there is nothing to process.
                            if (pullResult.getMsgFoundList() == null || pullResult.getMsgFoundList().isEmpty()) {
                                executePullRequestImmediately(pullRequest);
                            } else {
                                ConsumerRelationInfo consumerRelationInfo =
                                        mQClientFactory.getConsumerRelationInfo(pullResult.getConsumerId());
                                // 补充消息头字段
                                handleRaftMessageHeaderInfo(pullResult, pullRequest.getMessageQueue());
                                // 对拉取结果进行后处理
                                pullResult.setMessageQueue(pullRequest.getMessageQueue());
                                pullAPIWrapper.processPullResult(pullResult, consumerRelationInfo,
                                        pullRequest.getMessageQueue());
                                // 更新拉取点的offset
                                long nextOffset = consumer.getConsumerNextOffset(pullRequest.getMessageQueue(),
                                        pullResult,
                                        pullRequest.getNextOffset());

                                // 更新拉取的偏移点
                                pullRequest.setNextOffset(nextOffset);

                                consumer.processPullResult(pullResult, pullRequest.getMessageQueue());

                                // putMessage's result is passed on as dispatchToConsume, letting
                                // the process queue tell the consume service whether to start
                                // consuming this batch.
                                boolean dispatchToConsume = processQueue.putMessage(pullResult.getMsgFoundList());

                                consumeMessageService.submitConsumeRequest(pullResult.getMsgFoundList(),
                                        processQueue,
                                        pullRequest.getMessageQueue(), dispatchToConsume, pullResult, mQClientFactory);

                                // A positive pullInterval (0 to 65535 per checkConfig) throttles
                                // the loop between successful pulls; 0 pulls again immediately.
                                if (consumer.getPullInterval() > 0) {
                                    executePullRequestLater(pullRequest, consumer.getPullInterval());
                                } else {
                                    executePullRequestImmediately(pullRequest);
                                }   // if_else
                            }   // if
                            break;
                        case NO_NEW_MSG:
                            //说明需要重置offset为最小值
                            if (pullRequest.getNextOffset() < pullResult.getMinConsumeQueueOffset()
                                    && consumer.getPullType().equals(PullType.PullOffset)) {
                                System.out.println("重置offset:" + pullResult.getMinConsumeQueueOffset());
                                pullRequest.setNextOffset(pullResult.getMinConsumeQueueOffset());
                            }
                            executePullRequestLater(pullRequest, 2000L);
                            break;
                        default:
                            break;
                    }   // switch
                }   // if
            }   // onSuccess

            @Override
            public void onException(Throwable e) {
                // 注册丢失，从新注册
                if (e instanceof TLQBrokerException) {
                    TLQBrokerException brokerException = (TLQBrokerException) e;
                    // The broker code is compared by ordinal; on a not-registered reply the cached
                    // registration for this queue's broker is removed, and the method still falls
                    // through to log and retry like any other error.
                    if (ResponseCode.CB_CONSUMER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()) {
                        mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(),
                                pullRequest.getMessageQueue());
                    }   // if
                }   // if

                log.error("execute the pull request exception", e);
                executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
            }   // onException
        };  // new for pullCallback

        try {
            // Logs broker id, offset and topic of each push pull at debug level.
            log.debug("【push拉取】节点：{},nextOffset：{},topic：{}",pullRequest.getMessageQueue().getBrokerId(),
                    pullRequest.getNextOffset(),pullRequest.getMessageQueue().getTopicName());
            // Sent with CommunicationMode.ASYNC, so results arrive in pullCallback; only
            // exceptions thrown while sending are handled by the catch below.
            pullAPIWrapper.pullKernelImpl(pullRequest.getMessageQueue(),
                    pullRequest.getNextOffset(),
                    mQClientFactory.getClientId(),
                    consumer.getConsumerGroupName(),
                    pullRequest.getMessageQueue().getTopicName(),
                    consumer.getDomain(),
                    consumer.getConsumerId(),
                    consumer.getPullBatchSize(),
                    consumer.getRecvBufSize(),
                    CONSUMER_TIMEOUT_MILLIS_WHEN_SUSPEND,
                    CommunicationMode.ASYNC, pullCallback);
        } catch (Exception e) {
            log.error("push pullKernelImpl to broker [{}] exception {}",
                    pullRequest.getMessageQueue(), e);
            // A synchronous send failure takes the same 3000 ms retry path as an asynchronous
            // error, so the request stays in the loop.
            this.executePullRequestLater(pullRequest, this.pullTimeDelayMillsWhenException);
        }   // try_catch
    }   // pullMessage

    //补充消息头字段：节点、域、主题或队列、集群及消费偏移
    private void handleRaftMessageHeaderInfo(PullResult pullResult, TopicBrokerInfo topicBrokerInfo) {
        // Does nothing for a null result or an empty message list.
        if (pullResult != null && CollectionUtils.isNotEmpty(pullResult.getMsgFoundList())) {
            // Offsets are assigned consecutively from the result's minimum consume-queue offset in
            // list order, e.g. minimum 100 with three messages gives 100, 101, 102.
            long beginOffset = pullResult.getMinConsumeQueueOffset();
            for (MessageExt messageExt : pullResult.getMsgFoundList()) {
                messageExt.setBrokerId(topicBrokerInfo.getBrokerId());
                messageExt.setDomain(topicBrokerInfo.getDomain());
                // An empty topic name on the broker info means a queue subscription, so the queue
                // name is used instead.
                String topicOrQueue =
                        Validators.isEmpty(topicBrokerInfo.getTopicName()) ? topicBrokerInfo.getQueueName() :
                                topicBrokerInfo.getTopicName();
                messageExt.setTopicOrQueue(topicOrQueue);
                messageExt.setCluster(topicBrokerInfo.getCluster());
                messageExt.setConsumeQueueOffset(beginOffset++);
            }
        }
    }

    //消息应答操作
    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo brokerInfo) throws
            InterruptedException, TLQClientException {
        // State is checked before the null check, so a non-running consumer throws
        // TLQClientException even for a null ack; a null ack on a running one throws
        // InterruptedException.
        this.makeSureStateOK();
        if (consumerAck == null) {
            throw new InterruptedException("consumerAck is null");
        }   // if
        mQClientFactory.consumerAck(brokerInfo, consumerAck);
    }

    /**
     * 关闭实例
     */
    public synchronized void shutdown(TLQConsumerPushInner consumer) {
        // CREATE_JUST and SHUTDOWN_ALREADY are no-ops, RUNNING gets the full teardown, and any
        // other state, such as START_FAILED, only unregisters and shuts the client instance down.
        switch (this.serviceState) {
            case CREATE_JUST:
                break;
            case RUNNING:
                // Consumption and pulling stop first so no new requests reach the client instance
                // while it is being unregistered and shut down.
                this.consumeMessageService.shutdown();
                this.pullMessageService.shutdown(true);
                this.mQClientFactory.unregisterConsumer(consumer.getConsumerId());

                // Only TCP consumers send explicit unregister requests to every broker; other
                // protocols rely on the local unregister above.
                if (consumer.getProtocolType() == ProtocolType.TCP) {
                    // 如果是tcp需要发送注销请求
                    this.mQClientFactory.unRegisterConsumerAllBroker(consumer);
                }
                this.mQClientFactory.shutdown();
                log.info("the consumer [{}] shutdown OK", consumer.getConsumerId());
                // The rebalance state is destroyed only on the RUNNING path, after the client
                // instance has been shut down.
                this.rebalanceImpl.destroy();
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
            case SHUTDOWN_ALREADY:
                break;
            default:
                mQClientFactory.unregisterConsumer(consumer.getConsumerId());
                this.mQClientFactory.shutdown();
                log.info("the consumer [{}] shutdown OK", consumer.getConsumerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
        }   // switch
    }   // shutdown

    /**
     * 更新订阅信息
     *
     * @param consumer 消费者
     * @throws TLQClientException
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     */
    private ConcurrentMap<String, Set<TopicBrokerInfo>> updateTopicSubscribeInfoWhenSubscriptionChanged(
            TLQConsumerPushInner consumer)
            throws TLQClientException, InterruptedException, RemotingTimeoutException,
            RemotingSendRequestException, RemotingConnectException {
        // Resolves broker routes for every entry in the subscription map, returning a map from
        // topic to its broker infos; start treats an empty result as missing routes.
        ConcurrentMap<String, SubscriptionData> subTable = consumer.getSubscriptionInner();
        return mQClientFactory.getTopicBrokerInfo(subTable, consumer.getDomain(), consumer.getModeType(),
                consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(),
                consumer.getSubscribeType());
    }   // updateTopicSubscribeInfoWhenSubscriptionChanged

    /**
     * 启动
     *
     * @throws TLQClientException
     */
    public synchronized void start(ClientConfig clientConfig, TLQConsumerPushInner consumer) throws
            TLQClientException, InterruptedException, RemotingTimeoutException,
            RemotingSendRequestException, RemotingConnectException {
        switch (this.serviceState) {
            case CREATE_JUST:
                // The name-server address is mandatory; checking it before any state change leaves
                // the consumer in CREATE_JUST so start can be called again after fixing the
                // config.
                if (Validators.isEmpty(clientConfig.getNamesrvAddr())) {
                    throw new TLQClientException("管理节点地址不能为空!", null);
                }   // if
                log.info("the push consumer [{}] start beginning.", consumer.getConsumerId());

                // 构建订阅关系
                TopicUtils.getTopicListByRegex(this.rebalanceImpl.getSubscriptionInner(), getSubRule(), clientConfig);
                // From here any exception leaves the state at START_FAILED, and a later start call
                // then throws instead of retrying.
                this.serviceState = ServiceState.START_FAILED;
                this.mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(clientConfig
                        , consumer.getClientRegisterType());

                // checkConfig must run after mQClientFactory is set because it validates the
                // client id taken from it.
                this.checkConfig(consumer);
                Validators.checkConsumerPullMode(consumer);
                Validators.checkConsumerModeType(consumer, consumer.getPullType());
                Validators.checkPullMaxNums(consumer, consumer.getPullBatchSize());

                this.pullAPIWrapper = new PullAPIWrapper(this.mQClientFactory,
                        consumer.getConsumerGroupName());
                // checkConfig has already required one of the two listener types, so exactly one
                // branch runs and consumeOrderly decides which flow-control rule pullMessage
                // applies.
                if (getMessageListenerInner() instanceof MessageListenerConcurrently) {
                    this.consumeOrderly = false;
                    this.consumeMessageService = new ConsumeMessageConcurrentlyService(
                            consumer, (MessageListenerConcurrently) this.getMessageListenerInner());
                } else if (this.getMessageListenerInner() instanceof MessageListenerOrderly) {
                    this.consumeOrderly = true;
                    this.consumeMessageService = new ConsumeMessageOrderlyService(consumer, (MessageListenerOrderly)
                            this.getMessageListenerInner());
                }   // if_else

                // Local registration fails for a consumer id already in use; the state is reset to
                // CREATE_JUST and the new consume service is shut down so a retry with another id
                // can start cleanly.
                boolean registerOK = mQClientFactory.registerConsumer(consumer.getConsumerId(), consumer);
                if (!registerOK) {
                    this.serviceState = ServiceState.CREATE_JUST;
                    this.consumeMessageService.shutdown();
                    throw new TLQClientException("The push consumer consumerId[" + consumer.getConsumerId()
                            + "] has been created before, specify another name please.",
                            null);
                }   // if

                // The rebalance implementation is wired to the client instance and consumer before
                // the client instance starts.
                this.rebalanceImpl.setmQClientFactory(this.mQClientFactory);
                this.rebalanceImpl.setConsumerInner(consumer);

                this.pullMessageService = new PullMessageService(this.mQClientFactory);

                // The client instance is started before the consumer relation table entry is
                // written.
                this.mQClientFactory.start();

                //设置消费者关系信息
                mQClientFactory.setConsumerRelationTable(consumer.getConsumerId(), new ConsumerRelationInfo(
                        consumer.getSubscriptionInner()
                                .keySet(), consumer.getDomain(), mQClientFactory.getClientId(),
                        consumer.getConsumerGroupName()
                ));

                log.info("the push consumer [{}] start OK.", consumer.getConsumerId());

                // RUNNING is set before broker routes are fetched below, so makeSureStateOK
                // already passes while route resolution and broker registration run.
                this.serviceState = ServiceState.RUNNING;
                break;
            // A second start call in any later state is rejected.
            case RUNNING:
            case SHUTDOWN_ALREADY:
            case START_FAILED:
                throw new TLQClientException("The PushConsumer service state not OK, maybe started once, "
                        + this.serviceState, null);
            default:
                break;
        }   // switch

        // Reached only from CREATE_JUST or an unlisted state, since the other states throw above.
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoMap = this.updateTopicSubscribeInfoWhenSubscriptionChanged(consumer);
        // No routes are tolerated only when delayed topic creation is allowed; otherwise start
        // fails here.
        if (brokerInfoMap.size() == 0 && !clientConfig.isAllowCreateTopicDelayed()) {
            throw new TLQClientException("No route info of this topic"
                    + consumer.getSubscriptionInner().keySet(), null);
        }   // if

        if (brokerInfoMap.size() > 0) {
            Validators.checkPullMessageType(brokerInfoMap, consumer.getPullType());
            Iterator<Map.Entry<String, Set<TopicBrokerInfo>>> it = brokerInfoMap.entrySet().iterator();
            boolean register = false;
            // 循环主题
            while (it.hasNext()) {
                Map.Entry<String, Set<TopicBrokerInfo>> entry = it.next();
                // register is overwritten on each entry, so the final check reflects only the last
                // topic, e.g. topic A registered and topic B failing gives false, while the
                // reverse order gives true.
                register = mQClientFactory.registerConsumerAllBroker(new HashSet<>(entry.getValue()),
                        consumer, null);
            }

            if (!register) {
                throw new TLQClientException("The consumer consumerId [" + consumer.getConsumerId()
                        + "] register failed.", null);
            }   // if
        }   // if

        // After registration succeeds, an immediate rebalance runs first, then pulling starts,
        // then the scheduled work and the subscription-update task that receives subRule and the
        // subscription map.
        this.mQClientFactory.rebalanceImmediately();
        this.pullMessageService.start();
        this.mQClientFactory.startWorkScheduledTask();

        this.mQClientFactory.updateSubscriptionScheduledTask(this.subRule,
                this.getRebalanceImpl().getSubscriptionInner(),
                consumer);
    }   // start

    /**
     * 注册所有节点
     *
     * @param brokerInfoSet
     * @param topicSet
     * @return
     * @throws TLQClientException
     */
    private boolean registerConsumerAllBroker(Set<TopicBrokerInfo> brokerInfoSet, String topicSet,
            TLQConsumerPushInner consumer) throws TLQClientException {
        // Returns the outcome for the last broker iterated; brokers already registered count as
        // true, and a null or empty set throws because the topic has no route.
        boolean register = false;
        if (brokerInfoSet != null && !brokerInfoSet.isEmpty()) {
            for (TopicBrokerInfo brokerInfo : brokerInfoSet) {
                if (!mQClientFactory.checkConsumerIsRegister(brokerInfo, consumer.getConsumerId())) {
                    register = mQClientFactory.registerConsumerRemoteWithLock(consumer.getConsumerGroupName(),
                            brokerInfo,
                            consumer.getConsumerId(), consumer.getModeType(), consumer.getDomain(),
                            null, consumer.getSubscribeType());
                } else {
                    register = true;
                }   // if
            }   // for
        } else {
            throw new TLQClientException("No route info of this topic [" + topicSet + "]", null);
        }   // if_else
        return register;
    }   // registerConsumerAllBroker

    /**
     * 延时指定时间后，再次加入队列
     *
     * @param pullRequest
     */
    protected void executePullRequestLater(final PullRequest pullRequest, final long timeDelay) {
        // pullMessageService is created only in start, so this and the other scheduling helpers
        // need a started consumer.
        this.pullMessageService.executePullRequestLater(pullRequest, timeDelay);
    }   // executePullRequestLater

    /**
     * 是否暂停
     *
     * @return
     */
    public boolean isPause() {
        // Volatile so a setPause call from another thread is seen by the pull threads on their
        // next pullMessage check.
        return pause;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }

    /**
     * 立即拉取
     *
     * @param pullRequest
     */
    public void executePullRequestImmediately(final PullRequest pullRequest) {
        this.pullMessageService.executePullRequestImmediately(pullRequest);
    }   // executePullRequestImmediately

    /**
     * Delegates arbitrary delayed tasks to the same scheduler that runs pull requests.
     */
    public void executeTaskLater(final Runnable r, final long timeDelay) {
        this.pullMessageService.executeTaskLater(r, timeDelay);
    }   // executeTaskLater

    /**
     * Must be called before start; start chooses the consume service from this listener and
     * checkConfig rejects null.
     */
    public void registerMessageListener(MessageListener messageListener) {
        this.messageListenerInner = messageListener;
    }

    /**
     * 校验配置
     *
     * @param consumer 消费者
     * @throws TLQClientException
     */
    protected void checkConfig(TLQConsumerPushInner consumer) throws TLQClientException {
        Validators.checkGroup(consumer.getConsumerGroupName());
        Validators.checkConsumerId(consumer.getConsumerId());
        // Uses the client instance's id, which is why start calls this only after assigning
        // mQClientFactory.
        Validators.checkClientId(this.mQClientFactory.getClientId());

        // 校验消费订阅信息
        if (null == consumer.getSubscriptionInner() || consumer.getSubscriptionInner().size() == 0) {
            if (!this.mQClientFactory.getClientConfig().isAllowCreateTopicDelayed()) {
                throw new TLQClientException("订阅信息 is null", null);
            }   // if
        }   // if

        if (null == getMessageListenerInner()) {
            throw new TLQClientException("messageListener is null", null);
        }   // if

        boolean orderly = this.getMessageListenerInner() instanceof MessageListenerOrderly;
        boolean concurrently = this.getMessageListenerInner() instanceof MessageListenerConcurrently;
        // Any other MessageListener subtype is rejected here, so start always finds one of the two
        // consume services.
        if (!orderly && !concurrently) {
            throw new TLQClientException("messageListener must be instanceof MessageListenerOrderly or " +
                    "MessageListenerConcurrently", null);
        }   // if

        // Both thread bounds must lie in 1 to 1000 and min must not exceed max, e.g. min 20 with
        // max 10 is rejected.
        if (consumer.getConsumeThreadMin() < 1 || consumer.getConsumeThreadMin() > 1000) {
            throw new TLQClientException("consumeThreadMin Out of range [1, 1000]", null);
        }   // if

        if (consumer.getConsumeThreadMax() < 1 || consumer.getConsumeThreadMax() > 1000) {
            throw new TLQClientException("consumeThreadMax Out of range [1, 1000]", null);
        }   // if

        if (consumer.getConsumeThreadMin() > consumer.getConsumeThreadMax()) {
            throw new TLQClientException("consumeThreadMin (" + consumer.getConsumeThreadMin() + ") is larger than " +
                    "consumeThreadMax (" + consumer.getConsumeThreadMax() + ")", null);
        }   // if

        // Upper bound on cached messages per queue used by pullMessage's count-based flow control.
        if (consumer.getPullThresholdForQueue() < 1 || consumer.getPullThresholdForQueue() > 65535) {
            throw new TLQClientException("pullThresholdForQueue Out of range [1, 65535]", null);
        }   // if

        // Measured in MiB, matching the truncated MiB value computed in pullMessage.
        if (consumer.getPullThresholdSizeForQueue() < 1 || consumer.getPullThresholdSizeForQueue() > 1024) {
            throw new TLQClientException("pullThresholdSizeForQueue Out of range [1, 1024]", null);
        }   // if

        // 0 is allowed and means pull again immediately after a successful batch.
        if (consumer.getPullInterval() < 0 || consumer.getPullInterval() > 65535) {
            throw new TLQClientException("pullInterval Out of range [0, 65535]", null);
        }   // if

        if (consumer.getConsumeMessageBatchMaxSize() < 1 || consumer.getConsumeMessageBatchMaxSize() > 1024) {
            throw new TLQClientException("consumeMessageBatchMaxSize Out of range [1, 1024]", null);
        }   // if

        // Bounds the per-pull batch size passed to pullKernelImpl; start also runs
        // Validators.checkPullMaxNums on the same value afterwards.
        if (consumer.getPullBatchSize() < 1 || consumer.getPullBatchSize() > 2000) {
            throw new TLQClientException("the pullMaxSize Out of range [1, 2000]", null);
        }   // if
    }   // checkConfig

    public ConsumeMessageService getConsumeMessageService() {
        return consumeMessageService;
    }

    public void setConsumeMessageService(ConsumeMessageService consumeMessageService) {
        this.consumeMessageService = consumeMessageService;
    }

    public RebalanceImpl getRebalanceImpl() {
        return rebalanceImpl;
    }

    /**
     * Returns null before start has obtained the client instance.
     */
    public TLQClientInstance getmQClientFactory() {
        return mQClientFactory;
    }

    public MessageListener getMessageListenerInner() {
        return this.messageListenerInner;
    }

    /**
     * Non-empty only after a regex subscribe; start and the subscription-update task read it.
     */
    public String getSubRule() {
        return subRule;
    }
}   // TLQPushConsumerAbstract
