/*
 * Implements the shared producer machinery: a start/shutdown state machine around a
 * TLQClientInstance, plus synchronous, asynchronous and one-way sending of single messages,
 * message batches and files. Each routed send first requires the RUNNING state and resolves a
 * TopicPublishInfo through tryToFindTopicPublishInfo and doFilter. It then picks a TopicBrokerInfo
 * through the TLQFaultStrategy and the configured SelectMessageQueue, hands the request to the
 * client API, feeds latency back into the fault strategy, and clears the cached route after remote
 * or broker errors. Asynchronous entry points run the same routines on an executor and report
 * failures to the caller's callback. File sends consult a local Store for resume records and may
 * split a file into segment tasks that cancel one another when one fails.
 */
package com.pelbevia.client.producer;

import com.pelbevia.client.common.BalanceMode;
import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.CheckType;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.RouteFilterPolicy;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.latency.TLQFaultStrategy;
import com.pelbevia.client.message.BatchMessage;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.FileMessageResult;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.SplitFileMessage;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.selector.HashSelectMessageQueue;
import com.pelbevia.client.producer.selector.PollingSelectMessageQueue;
import com.pelbevia.client.producer.selector.RandomSelectMessageQueue;
import com.pelbevia.client.producer.selector.SelectMessageQueue;
import com.pelbevia.client.producer.selector.SelectStrategy;
import com.pelbevia.client.producer.topic.TLQTopicProducerImpl;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.store.LocalFileBalanceStore;
import com.pelbevia.client.store.Store;
import com.pelbevia.client.trace.hook.SendMessageContext;
import com.pelbevia.client.trace.hook.SendMessageHook;
import com.pelbevia.client.utils.FileUtils;
import com.pelbevia.client.utils.MessageIdUtils;
import com.pelbevia.client.utils.Validators;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/**
 * Abstract base class for message producers
 */
public abstract class TLQProducerAbstract {

    private static Logger log = LoggerFactory.getLogger(TLQProducerAbstract.class);

    /**
     * Client instance obtained from TLQClientManager in start(); it stays null until then, which
     * is why the default shutdown branch checks it before use.
     */
    private TLQClientInstance mQClientFactory;

    /**
     * Tracks per-broker latency and isolation, keyed by broker unique id; every send attempt
     * reports its elapsed time here, and broker selection reads it back.
     */
    private TLQFaultStrategy mqFaultStrategy = new TLQFaultStrategy();

    /**
     * Bounded work queue of the default async executor, holding at most 10 waiting tasks beyond
     * those already running.
     */
    private final BlockingQueue<Runnable> asyncSenderThreadPoolQueue;

    /**
     * Executor used by the async send methods unless setAsyncSenderExecutor supplies another one.
     */
    private final ExecutorService defaultAsyncSenderExecutor;

    /**
     * Queue-selection strategy handed to the fault strategy when picking a broker; it starts as
     * polling and is replaced through setSelectMessageQueue.
     */
    private SelectMessageQueue selectMessageQueue = new PollingSelectMessageQueue();

    private String topic;

    /**
     * Optional replacement for the default async executor; getAsyncSenderExecutor falls back to
     * the default while this is null.
     */
    private ExecutorService asyncSenderExecutor;

    /**
     * Resume records for file uploads: sendFileDefaultImpl loads a broker id and a file hash by
     * file name, and breakContinueFile removes the record once an upload ends.
     */
    private final Store store;

    /**
     * Lifecycle state: CREATE_JUST until start(), RUNNING after a successful start(), START_FAILED
     * if start() throws part-way, SHUTDOWN_ALREADY after shutdown(). Sends are accepted only in
     * RUNNING.
     */
    private ServiceState serviceState = ServiceState.CREATE_JUST;

    private final Lock topicRouteLock = new ReentrantLock();

    /**
     * Topic or queue bound by the first successful registration in SERVER balance mode; empty
     * until then, and later registrations must name the same one.
     */
    private String oldTopicName = "";

    /**
     * Topic name to a flag that is set to true once that topic's publish info has been updated as
     * ok; a false or missing entry means the topic still needs an update.
     */
    private final ConcurrentMap<String, Boolean> topicPublishInfoTable = new ConcurrentHashMap<String, Boolean>();

    /**
     * Hooks called around each kernel send, in registration order.
     */
    private final List<SendMessageHook> sendMessageHookList = new ArrayList<SendMessageHook>();

    public TLQProducerAbstract() {

        // Each producer gets its own local resume store for file uploads.
        this.store = new LocalFileBalanceStore();
        // Capacity 10: when all core threads are busy and 10 tasks are waiting, the next
        // submission is handed to the rejection policy.
        this.asyncSenderThreadPoolQueue = new LinkedBlockingQueue<Runnable>(10);
        // Core and maximum sizes are both the CPU count, so the pool never grows past it; the
        // 60-second keep-alive only matters for threads above the core size. With CallerRunsPolicy
        // a full pool runs the task on the submitting thread, so an async send can block its
        // caller, and once the pool is shut down the policy drops the task without throwing.
        this.defaultAsyncSenderExecutor = new ThreadPoolExecutor(
                Runtime.getRuntime().availableProcessors(),
                Runtime.getRuntime().availableProcessors(),
                1000 * 60,
                TimeUnit.MILLISECONDS,
                this.asyncSenderThreadPoolQueue,
                new ThreadFactory() {
                    private AtomicInteger threadIndex = new AtomicInteger(0);

                    @Override
                    public Thread newThread(Runnable r) {
                        // Threads are numbered from 1 as they are created, e.g.
                        // AsyncSendExecutor_1, AsyncSendExecutor_2.
                        return new Thread(r, "AsyncSendExecutor_" + this.threadIndex.incrementAndGet());
                    }
                }, new ThreadPoolExecutor.CallerRunsPolicy());
    }

    public void start(boolean startFactory, ClientConfig clientConfig, TLQProducerInner producer) throws TLQClientException,
            InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Only CREATE_JUST can start; the other three known states throw, so start() succeeds at
        // most once unless group registration fails.
        switch (this.serviceState) {
            case CREATE_JUST:
                // The state is set to START_FAILED before any step that can throw, so an exception
                // from config checks, instance creation or factory start leaves the producer
                // unable to be started again.
                this.serviceState = ServiceState.START_FAILED;

                // Check parameter configuration
                checkConfig(producer.getProducerGroupName(), clientConfig.getClientId(), producer.getProducerId());

                // Initialize the current instance
                mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(clientConfig, producer.getClientRegisterType());

                // Checked after the client instance is created, so an empty name-server address
                // still leaves the state START_FAILED.
                if (Validators.isEmpty(clientConfig.getNamesrvAddr())) {
                    throw new TLQClientException("NamesrvAddr cannot be empty!", null);
                }

                log.info("the producer [{}] start beginning.", producer.getProducerGroupName());

                // Register the producer with the current instance
                boolean registerOK = mQClientFactory.registerProducer(producer.getProducerGroupName(), producer);

                // A rejected registration means the group name is taken; resetting to CREATE_JUST
                // lets start() be called again instead of leaving START_FAILED.
                if (!registerOK) {
                    this.serviceState = ServiceState.CREATE_JUST;

                    log.error("The producer producerGroup [" + producer.getProducerGroupName()
                            + "] has been created before, specify another name please.");
                    throw new TLQClientException("The producer producerGroup [" + producer.getProducerGroupName()
                            + "] has been created before, specify another name please.", null);
                }

                // Passing false leaves the client instance to be started elsewhere, and it also
                // skips the scheduled work task below.
                if (startFactory) {
                    mQClientFactory.start();
                }

                log.info("the producer [{}] start OK. ",producer.getProducerId());
                this.serviceState = ServiceState.RUNNING;
                break;
            // RUNNING, START_FAILED and SHUTDOWN_ALREADY all refuse a second start with the
            // current state in the message.
            case RUNNING:
            case START_FAILED:
            case SHUTDOWN_ALREADY:
                log.error("The producer service state not OK, maybe started once, " + this.serviceState);
                throw new TLQClientException("The producer service state not OK, maybe started once, " + this.serviceState,
                        null);
            default:
                break;
        }

        // Reached only after a successful first start, since every other known state throws above;
        // the scheduled work task is started only for TCP producers that also started the factory.
        if (ProtocolType.TCP == producer.getProtocolType()&&startFactory) {
            mQClientFactory.startWorkScheduledTask();
        }
    }

    /**
     * In CLIENT balance mode, looks up the route of the default topic or default queue chosen by
     * the producer's mode type; in any other balance mode it returns null without a lookup.
     */
    private TopicPublishInfo updateTopicSubscribeInfoWhenSubscriptionChanged(TLQProducerInner producer, BalanceMode balanceMode) throws TLQClientException {
        if (balanceMode == BalanceMode.CLIENT) {
            String topicName;
            if(producer.getModeType()== ModeType.TOPIC){
                topicName = "DEFAULT_TLQ9_TOPIC";
            }else{
                topicName = "DEFAULT_TLQ9_QUEUE";
            }
            TopicMapping topicMapping=TopicMapping.getProducerTopicMapping(producer.getDomain(),producer.getModeType(),
                    topicName,producer.getPutGet(),producer.getProducerId(),producer.getProducerGroupName(),
                    producer.getClusterName());
            return mQClientFactory.tryToFindTopicPublishInfo(topicMapping);
        }
        return null;
    }

    /**
     * Registers the producer on each broker in turn and returns the outcome of the last
     * registration only, so an earlier failure is hidden by a later success; a null or empty list
     * throws instead.
     */
    private boolean registerProducerAllBroker(List<TopicBrokerInfo> brokerInfoSet, TLQProducerInner producer) throws TLQClientException {
        boolean register = false;
        if (brokerInfoSet != null && !brokerInfoSet.isEmpty()) {
            for (TopicBrokerInfo brokerInfo : brokerInfoSet) {
                register = producerRegisterToBroker(brokerInfo, producer, "");
            }
            return register;
        }
        throw new TLQClientException("No route info of this producer [" + producer.getProducerId() + "]", null);
    }

    /**
     * CREATE_JUST and SHUTDOWN_ALREADY do nothing, so repeated shutdown calls are harmless. The
     * executor shut down is the one passed in, not necessarily the one this instance uses for
     * async sends.
     */
    public void shutdown(boolean shutdownFactory,TLQProducerInner producer,ExecutorService defaultAsyncSenderExecutor) {
        switch (this.serviceState) {
            // Nothing was registered yet, so there is nothing to undo and the state stays
            // CREATE_JUST.
            case CREATE_JUST:
                break;
            case RUNNING:
                this.mQClientFactory.unregisterProducer(producer.getProducerGroupName());
                if (producer.getProtocolType() == ProtocolType.TCP) {
                    unRegisterProducerAllBroker(producer);
                }
                // Stops the given executor from taking new tasks; tasks already queued may still
                // run.
                defaultAsyncSenderExecutor.shutdown();
                if (shutdownFactory) {
                    this.mQClientFactory.shutdown();
                }
                log.info("the producer [{}] shutdown OK",producer.getProducerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
            case SHUTDOWN_ALREADY:
                break;
            // Covers START_FAILED: start() may have thrown before the client instance was
            // assigned, so every use of it is guarded by a null check.
            default:
                if (this.mQClientFactory != null) {
                    this.mQClientFactory.unregisterProducer(producer.getProducerGroupName());
                    if (producer.getProtocolType() == ProtocolType.TCP) {
                        unRegisterProducerAllBroker(producer);
                    }
                }
                defaultAsyncSenderExecutor.shutdown();
                if (shutdownFactory && this.mQClientFactory != null) {
                    this.mQClientFactory.shutdown();
                }
                log.info("the producer [{}] shutdown OK",producer.getProducerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
        }
    }

    /**
     * Same transitions as the other shutdown overload; the only difference is that awaitTime is
     * forwarded to the client instance's shutdown.
     */
    public void shutdown(boolean shutdownFactory,TLQProducerInner producer,ExecutorService defaultAsyncSenderExecutor,long awaitTime) {
        switch (this.serviceState) {
            case CREATE_JUST:
                break;
            case RUNNING:
                this.mQClientFactory.unregisterProducer(producer.getProducerGroupName());
                if (producer.getProtocolType() == ProtocolType.TCP) {
                    unRegisterProducerAllBroker(producer);
                }
                defaultAsyncSenderExecutor.shutdown();
                if (shutdownFactory) {
                    this.mQClientFactory.shutdown(awaitTime);
                }
                log.info("the producer [{}] shutdown OK",producer.getProducerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
            case SHUTDOWN_ALREADY:
                break;
            default:
                if (this.mQClientFactory != null) {
                    this.mQClientFactory.unregisterProducer(producer.getProducerGroupName());
                    if (producer.getProtocolType() == ProtocolType.TCP) {
                        unRegisterProducerAllBroker(producer);
                    }
                }
                defaultAsyncSenderExecutor.shutdown();
                if (shutdownFactory && this.mQClientFactory != null) {
                    this.mQClientFactory.shutdown(awaitTime);
                }
                log.info("the producer [{}] shutdown OK",producer.getProducerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
        }
    }

    /**
     * Delegates with no broker selector, so the fault strategy alone chooses the broker.
     */
    protected SendBatchResult sendBatchDefaultImpl(Collection<Message> messages, CommunicationMode communicationMode, SendBatchCallback sendCallback, long timeout, TLQProducerInner producerInner) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return sendBatchDefaultImpl(messages, communicationMode, sendCallback, timeout, producerInner, Optional.empty());
    }

    protected SendBatchResult sendBatchDefaultImpl(Collection<Message> messages,
                                                   CommunicationMode communicationMode,
                                                   SendBatchCallback sendCallback,
                                                   long timeout,
                                                   TLQProducerInner producerInner,
                                                   Optional<BrokerSelector> brokerSelector) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Throws unless the producer is RUNNING, before any route lookup.
        this.makeSureStateOK();
        // The client instance derives the single topic the batch is routed by.
        String topicName = mQClientFactory.getBatchMessageTopic(messages);
        // The first argument true selects the routing policy used for message sends; file sends
        // pass false.
        TopicPublishInfo topicPublishInfo = tryToFindTopicPublishInfo(producerInner,topicName, RouteFilterPolicy.getRoutePolicy(true,producerInner.getModeType().equals(ModeType.TOPIC)));

        // A null route or one that is not ok skips the loop and ends in the "No route info"
        // exception at the bottom.
        if (topicPublishInfo != null && topicPublishInfo.ok()) {
            // None of the servers are normal
            if(topicPublishInfo.allBusyFlag()){
                log.error("broker all busy!");
                throw new TLQBrokerException(ResponseCode.CB_RESOURCE_BUSY.getStateCode(),
                        ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,ResponseCode.CB_RESOURCE_BUSY.getStateCode()));
            }

            // Built once and reused by every attempt, so message ids generated by setMessageInfo
            // stay the same across retries.
            BatchMessage msg = getBatchMessage(messages, mQClientFactory.getClientId(), producerInner);

            SendBatchResult sendResult = null;
            TopicBrokerInfo mq = null;

            // Synchronous sends are retried up to getRetryTimesWhenSendFailed() times; asynchronous and one-way sends are not retried.
            int timesTotal = communicationMode == CommunicationMode.SYNC ? 1 + producerInner.getRetryTimesWhenSendFailed() : 1;

            for (int times = 0; times < timesTotal; times++) {
                // After the first attempt the route is fetched again, because failed attempts may
                // have cleared the cached route.
                if (times > 0) {
                    topicPublishInfo = tryToFindTopicPublishInfo(producerInner, topicName, RouteFilterPolicy.getRoutePolicy(true,producerInner.getModeType().equals(ModeType.TOPIC)));
                }

                // These timestamps are reset at the start of every attempt, so the timeout check
                // below measures only the current attempt.
                long beginTimestampFirst = System.currentTimeMillis();
                long beginTimestampPrev = beginTimestampFirst;
                long endTimestamp = beginTimestampFirst;

                // On a retry this is the broker chosen by the previous attempt, and it is passed
                // to the fault strategy; on the first attempt it is null.
                String lastBrokerName = null == mq ? null : mq.getBrokerName();

                TopicPublishInfo finalTopicPublishInfo = topicPublishInfo;

                // If a broker selector is given and its broker name appears in the current route,
                // that broker is used; otherwise the strategy's pick is used. The orElse argument
                // is evaluated in every case, so the strategy selection runs even when the
                // selector matches.
                TopicBrokerInfo mqSelected = brokerSelector.flatMap(r -> finalTopicPublishInfo.getTopicBrokerInfos().stream().filter(tb -> Objects.equals(tb.getBrokerName(), r.getBrokerName())).findFirst()).orElse(selectOneMessageQueueForTopicPublishInfo(topicPublishInfo, lastBrokerName));

                // The strategy returned nothing, e.g. because the route has no brokers left; this
                // error code is not retried.
                if (mqSelected == null) {
                    log.error("no available broker!");
                    throw new TLQClientException(11012, "No available broker nodes!");
                }
                mq = mqSelected;

                // Busy count recorded on this broker by earlier CB_RESOURCE_BUSY replies; it is
                // also the base for the increment in the broker-exception handler.
                int brokerBusyCount = mq.getBrokerBusy();

                // A busy broker is skipped while attempts remain; on the last attempt it is used
                // anyway. Example: with 3 attempts and a busy broker at attempts 0 and 1, the send
                // happens at attempt 2. If every broker is busy, the send fails at once.
                if(brokerBusyCount!=0){
                    if(topicPublishInfo.allBusyFlag()){
                        log.error("broker all busy!");
                        throw new TLQBrokerException(ResponseCode.CB_RESOURCE_BUSY.getStateCode(),
                                ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,ResponseCode.CB_RESOURCE_BUSY.getStateCode()));
                    }else{
                        if(times+1<timesTotal){
                            continue;
                        }
                    }
                }

                try {
                    //Start timer
                    beginTimestampPrev = System.currentTimeMillis();
                    // Remaining budget for this attempt; the kernel receives timeout minus the
                    // time already spent here.
                    long costTime = beginTimestampPrev - beginTimestampFirst;
                    if (timeout < costTime) {
                        throw new RemotingTooMuchRequestException("sendBatchPublicMessage call timeout");
                    }
                    //Send message content through server
                    sendResult = sendBatchKernelImpl(msg, topicName, mq, communicationMode, sendCallback, topicPublishInfo, timeout - costTime, producerInner);
                    endTimestamp = System.currentTimeMillis();
                    //Send success and link latency
                    this.updateFaultItem(mq.getBrokerUniqueId(), endTimestamp - beginTimestampPrev, false);
                    // ASYNC and ONEWAY return after one send, whatever the result; only SYNC
                    // inspects the status.
                    switch (communicationMode) {
                        case ASYNC:
                            return sendResult;
                        case ONEWAY:
                            return sendResult;
                        // A SYNC result that is null or not SEND_OK falls through to the next
                        // attempt; after the last attempt the loop ends and that result is
                        // returned.
                        case SYNC:
                            if (sendResult != null && sendResult.getSendStatus() == SendStatus.SEND_OK) {
                                return sendResult;
                            }

                            continue;
                        default:
                            break;
                    }
                } catch (RemotingException e) {
                    endTimestamp = System.currentTimeMillis();
                    //Send failure, link latency, Redistribution
                    this.updateFaultItem(mq.getBrokerUniqueId(), endTimestamp - beginTimestampPrev, true);
                    // Dropping the route forces the next attempt's lookup to refetch it, including
                    // any address change.
                    clearTopicRouteCache(producerInner,topicName);
                    log.error(String.format("sendBatchKernelImpl exception, retry immediately, retry times: %s, response time: %sms, Broker: %s",
                            times + 1,
                            endTimestamp - beginTimestampPrev,
                            mq), e);
                    if (times + 1 >= timesTotal) {
                        throw e;
                    }
                } catch (TLQClientException e) {
                    endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(mq.getBrokerUniqueId(), endTimestamp - beginTimestampPrev, true);
                    log.error(String.format("sendBatchKernelImpl exception, retry immediately, retry times: %s, response time: %sms, Broker: %s",
                            times + 1,
                            endTimestamp - beginTimestampPrev,
                            mq), e);
                    throw e;
                } catch (TLQBrokerException e) {
                    endTimestamp = System.currentTimeMillis();
                    //update Delay Items
                    this.updateFaultItem(mq.getBrokerUniqueId(), endTimestamp - beginTimestampPrev, true);
                    clearTopicRouteCache(producerInner,topicName);
                    log.error(String.format("sendBatchKernelImpl exception, retry immediately, retry times: %s, response time: %sms, Broker: %s",
                            times + 1,
                            endTimestamp - beginTimestampPrev,
                            mq), e);
                    // Busy reply: the broker's busy count grows so that the next attempts skip it,
                    // and the error is rethrown only on the last attempt.
                    if (e.getResponseCode() == ResponseCode.CB_RESOURCE_BUSY.getStateCode()) {
                        mq.setBrokerBusy(brokerBusyCount+1);
                        if(times+1 >= timesTotal){
                            throw e;
                        }
                    } else {
                        // Any other broker error resets the busy count and ends the send.
                        mq.clearBusyState();
                        throw e;
                    }
                } catch (InterruptedException e) {
                    endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(mq.getBrokerUniqueId(), endTimestamp - beginTimestampPrev, false);
                    log.error(String.format("sendBatchKernelImpl exception, retry immediately, retry times: %s, response time: %sms, Broker: %s",
                            times + 1,
                            endTimestamp - beginTimestampPrev,
                            mq), e);
                    throw e;
                }finally {
                    // Runs after every attempt, including those that return or continue.
                    Validators.removeMessageSize();
                }

            }

            // Reached only for SYNC when no attempt returned SEND_OK: the last result, which may
            // be null if every attempt was skipped or failed.
            return sendResult;
        }

        // Error 11011 is raised when the route lookup returned nothing usable.
        log.error("No route info of domain:" + producerInner.getDomain() + " and topic/queue: " + topicName);
        throw new TLQClientException(11011,
                "No route info of domain:" + producerInner.getDomain() + " and topic/queue: " + topicName);
    }

    /**
     * Wraps the collection in one BatchMessage stamped with client id, group and producer id; each
     * contained message gets its id checked or generated by setMessageInfo.
     */
    private BatchMessage getBatchMessage(final Collection<Message> messages, final String clientId, TLQProducerInner producerInner) throws TLQClientException {
        BatchMessage message = new BatchMessage();
        message.setMessages(messages);
        message.setClientId(clientId);
        message.setGroupName(producerInner.getProducerGroupName());
        message.setProducerId(producerInner.getProducerId());
        for (Message msg : messages) {
            setMessageInfo(msg, producerInner);
        }
        return message;
    }


    /**
     * Sends one batch to one broker: it resolves the address, checks sizes, runs the before-hooks,
     * sends, then records the broker and runs the after-hooks.
     */
    private SendBatchResult sendBatchKernelImpl(final BatchMessage message, String topicOrQueue, final TopicBrokerInfo mq,
                                                final CommunicationMode communicationMode, final SendBatchCallback sendCallback,
                                                final TopicPublishInfo topicPublishInfo, final long timeout, TLQProducerInner producerInner) throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException {
        long beginStartTime = System.currentTimeMillis();
        String brokerAddr = mQClientFactory.findBrokerAddressInPublish(mq);
        // If no address is known, the route is looked up again and the address lookup retried; the
        // returned route is not kept. The broker's size limit is checked against every message in
        // the batch before anything is sent.
        if (null == brokerAddr) {
            tryToFindTopicPublishInfo(producerInner, topicOrQueue, RouteFilterPolicy.getRoutePolicy(true,producerInner.getModeType().equals(ModeType.TOPIC)));
            brokerAddr = mQClientFactory.findBrokerAddressInPublish(mq);
        }

        //Single message size validation
        Validators.checkBrokerSizeLimit(mq.getMsgLimitSize(), message.getMessages());

        // A still-missing address falls through to the "The broker not exist" client exception.
        if (brokerAddr != null) {
            // The hooks receive a copy of the batch's messages as a list; context is null when no
            // hook is registered.
            SendMessageContext context = executeSendMessageHookBefore(new ArrayList<Message>(message.getMessages()), mq, brokerAddr, producerInner);

            try {

                SendBatchResult sendResult = null;
                switch (communicationMode) {
                    // ASYNC gets one more deadline check before the client API takes over with the
                    // callback.
                    case ASYNC:

                        // Time spent in address lookup and size checks is subtracted from the
                        // budget passed in.
                        long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                        if (timeout < costTimeAsync) {
                            throw new RemotingTooMuchRequestException("sendBatchKernelImpl call timeout");
                        }

                        // In ASYNC mode the client API receives the callback and a retry count of
                        // getRetryTimesWhenSendFailed() + 1; whether it returns a result before
                        // completion is up to the client API.
                        sendResult = mQClientFactory.getMQClientAPIImpl().sendBatchMessage(
                                brokerAddr,
                                mq.getBrokerName(),
                                mq,
                                message,
                                timeout - costTimeAsync,
                                communicationMode,
                                sendCallback,
                                topicPublishInfo,
                                mQClientFactory,
                                producerInner.getRetryTimesWhenSendFailed() + 1,
                                producerInner
                        );
                        break;
                    case ONEWAY:
                    // ONEWAY and SYNC share one call with no callback and a retry count of 0,
                    // since retries for SYNC happen in sendBatchDefaultImpl.
                    case SYNC:
                        long costTimeSync = System.currentTimeMillis() - beginStartTime;
                        if (timeout < costTimeSync) {
                            throw new RemotingTooMuchRequestException("sendBatchKernelImpl call timeout");
                        }
                        // The remaining budget, timeout minus costTimeSync, is what the client API
                        // may wait for a reply.
                        sendResult = mQClientFactory.getMQClientAPIImpl().sendBatchMessage(
                                brokerAddr,
                                mq.getBrokerName(),
                                mq,
                                message,
                                timeout - costTimeSync,
                                communicationMode,
                                null,
                                topicPublishInfo,
                                mQClientFactory,
                                0,
                                producerInner);

                        break;
                    default:
                        assert false;
                        break;
                }

                // A null result, possible in ASYNC or ONEWAY mode, skips the broker id and the
                // after-hooks.
                if (sendResult != null) {
                    sendResult.setBrokerId(mq.getBrokerName());
                    executeSendMessageHookAfter(context, sendResult.getSendStatus());
                }
                return sendResult;
            } catch (RemotingException e) {
                throw e;
            } catch (TLQBrokerException e) {
                throw e;
            } catch (InterruptedException e) {
                throw e;
            }
        }

        // Thrown when neither the first address lookup nor the one after the route refresh found
        // an address.
        throw new TLQClientException("The broker not exist", null);
    }

    /**
     *  Validates the message id, or generates one when automatic generation is enabled
     */
    protected void setMessageInfo(Message msg, TLQProducerInner producerInner) throws TLQClientException {
        // A null message is ignored. A message that already has an id keeps it after a length
        // check; otherwise an id is generated only when both the message and the client config
        // allow it, else the id stays empty.
        if (msg != null) {
            // An id supplied by the caller stops processing here, so it is never replaced by a
            // generated one.
            if (!Validators.isEmpty(msg.getMsgId())) {
                Validators.checkHtpCons(CheckType.MSGID_LEN,msg.getMsgId());
                return;
            }

            // Both switches must be on: the message-level flag and the client-wide setting.
            if (msg.isMessageIdAutoGeneration()&& mQClientFactory.getClientConfig().isMessageIdAutoGeneration()) {
                msg.setMsgId(MessageIdUtils.createMessageId());
            }

        }
    }

    /**
     * Delegates with no broker selector.
     */
    protected SendResult sendDefaultImpl(Message msg, CommunicationMode communicationMode, SendCallback sendCallback, long timeout, TLQProducerInner producerInner) throws TLQBrokerException, RemotingException, TLQClientException, InterruptedException {
        return sendDefaultImpl(msg,communicationMode,sendCallback,timeout,producerInner, Optional.empty());
    }

    /**
     * Sends one message with the same retry, busy-skip and fault-reporting rules as the batch
     * path, except that a given broker selector is strict: if its broker is missing from the
     * route, the route is refetched and the attempt repeated instead of falling back to the
     * strategy.
     */
    protected SendResult sendDefaultImpl(Message msg,
                                         CommunicationMode communicationMode,
                                         SendCallback sendCallback,
                                         long timeout,
                                         TLQProducerInner producerInner,
                                         Optional<BrokerSelector> brokerSelector) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Requires RUNNING before the message is validated.
        this.makeSureStateOK();

        // Validates the message against this producer's settings before any route lookup.
        Validators.checkMessage(msg, producerInner);

        String routeTopic = msg.getTopic();
        // Messages on retry or dead-letter topics are routed by the source topic kept in their
        // system properties. Example: a message on "%RETRY%_orders" whose source topic is "orders"
        // uses the route of "orders".
        if(msg.getTopic().startsWith("%RETRY%_") || msg.getTopic().startsWith("%DLQ%_")) {
            routeTopic = msg.getSystemProperties().getSourceTopic();
        }

        // Routing policy true, the same as for batches.
        TopicPublishInfo topicPublishInfo = tryToFindTopicPublishInfo(producerInner, routeTopic, RouteFilterPolicy.getRoutePolicy(true,producerInner.getModeType().equals(ModeType.TOPIC)));
        // A null or non-ok route skips the loop and ends in error 11011 below.
        if (topicPublishInfo != null && topicPublishInfo.ok()) {
            // None of the servers are normal
            if(topicPublishInfo.allBusyFlag()){
                log.error("broker all busy!");
                throw new TLQBrokerException(ResponseCode.CB_RESOURCE_BUSY.getStateCode(),
                        ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,ResponseCode.CB_RESOURCE_BUSY.getStateCode()));
            }

            // Called once before the loop, so every attempt resends the same message id.
            setMessageInfo(msg, producerInner);

            SendResult sendResult = null;

            // Synchronous sends are retried up to getRetryTimesWhenSendFailed() times; asynchronous and one-way sends are not retried.
            int timesTotal = communicationMode == CommunicationMode.SYNC ? 1 + producerInner.getRetryTimesWhenSendFailed() : 1;

            for (int times = 0; times < timesTotal; times++) {
                // Later attempts refetch the route, since failures and missing selector brokers
                // clear the cached one.
                if (times > 0) {
                    topicPublishInfo = tryToFindTopicPublishInfo(producerInner,routeTopic,RouteFilterPolicy.getRoutePolicy(true,producerInner.getModeType().equals(ModeType.TOPIC)));
                }

                TopicBrokerInfo mq = null;
                String lastBrokerName = null == mq ? null : mq.getBrokerName();

                TopicPublishInfo finalTopicPublishInfo = topicPublishInfo;
                // With a selector, only its named broker may be used.
                if(brokerSelector.isPresent()) {
                    // When brokerSelector is configured, make sure the currently configured BrokerName exists in the current topicPublishInfo, otherwise reacquire routingTable
                    TopicBrokerInfo mqSelected = brokerSelector.flatMap(r -> finalTopicPublishInfo.getTopicBrokerInfos().stream().filter(tb -> Objects.equals(tb.getBrokerName(), r.getBrokerName())).findFirst()).orElse(null);
                    // The named broker is not in the current route: its cache entry is cleared and
                    // the attempt repeated; once attempts run out, CLIENT_BROKER_NOT_EXIST is
                    // thrown.
                    if (mqSelected == null) {
                        clearTopicRouteCache(producerInner, msg.getTopic());
                        // With ASYNC or ONEWAY there is only one attempt, so a missing selector
                        // broker fails at once.
                        if (times + 1 < timesTotal) {
                            continue;
                        }
                        log.error(ResponseCode.CLIENT_BROKER_NOT_EXIST.getRemark());
                        throw new TLQClientException(ResponseCode.CLIENT_BROKER_NOT_EXIST);
                    }
                    mq = mqSelected;
                } else {
                    mq = selectOneMessageQueueForTopicPublishInfo(topicPublishInfo, lastBrokerName);
                }

                // Only the strategy path can reach this with null; it raises error 11012.
                if (mq == null) {
                    log.error("no available broker!");
                    throw new TLQClientException(11012, "No available broker nodes!");
                }

                // The busy count is read but, unlike the batch path, a busy broker is not skipped
                // here; it only serves as the base for the increment after a busy reply.
                int brokerBusyCount = mq.getBrokerBusy();

                // Reset per attempt, so the timeout check below measures only the current attempt.
                long beginTimestampFirst = System.currentTimeMillis();
                long beginTimestampPrev = beginTimestampFirst;
                try {
                    //Start timer
                    beginTimestampPrev = System.currentTimeMillis();
                    long costTime = beginTimestampPrev - beginTimestampFirst;
                    // An expired budget is logged and thrown as a remote exception, so the
                    // remote-exception handler below treats it like a remote failure.
                    if (timeout < costTime) {
                        String info = "sendDefaultImpl call timeout";
                        log.error(info);
                        throw new RemotingTooMuchRequestException(info);
                    }
                    //Send message content through server
                    sendResult = sendKernelImpl(msg, mq, communicationMode, sendCallback, topicPublishInfo, timeout - costTime, producerInner);
                    long endTimestamp = System.currentTimeMillis();
                    //Send success and link latency
                    this.updateFaultItem(mq.getBrokerUniqueId(), endTimestamp - beginTimestampPrev, false);
                    // ASYNC and ONEWAY return the first result; SYNC continues unless it got
                    // SEND_OK.
                    switch (communicationMode) {
                        case ASYNC:
                            return sendResult;
                        case ONEWAY:
                            return sendResult;
                        // A SYNC result that is null or not SEND_OK leads to another attempt, and
                        // after the last one the loop ends.
                        case SYNC:
                            if (sendResult != null && sendResult.getSendStatus() == SendStatus.SEND_OK) {
                                return sendResult;
                            }
                            continue;
                        default:
                            break;
                    }
                } catch (RemotingException e) {
                    long endTimestamp = System.currentTimeMillis();
                    if (mq != null) {
                        //Send failure and link latency
                        updateFaultItem(mq.getBrokerUniqueId(), endTimestamp - beginTimestampPrev, true);
                    }
                    // The cache entry removed is the one for the message's own topic.
                    clearTopicRouteCache(producerInner,msg.getTopic());
                    log.error(String.format("RemotingException, retry immediately, retry times: %s, response time: %sms, Broker: %s",
                            times + 1,
                            endTimestamp - beginTimestampPrev,
                            mq), e);
                    if (times + 1 >= timesTotal) {
                        throw e;
                    }
                } catch (TLQClientException e) {
                    long endTimestamp = System.currentTimeMillis();
                    if (mq != null) {
                        updateFaultItem(mq.getBrokerUniqueId(), endTimestamp - beginTimestampPrev, true);
                    }
                    log.error(String.format("TLQClientException , retry immediately, retry times: %s, response time: %sms, Broker: %s",
                            times + 1,
                            endTimestamp - beginTimestampPrev,
                            mq), e);
                    throw e;
                } catch (TLQBrokerException e) {
                    long endTimestamp = System.currentTimeMillis();
                    if (mq != null) {
                        updateFaultItem(mq.getBrokerUniqueId(), endTimestamp - beginTimestampPrev, true);
                    }
                    clearTopicRouteCache(producerInner,msg.getTopic());
                    log.error(String.format("TLQBrokerException , retry immediately, retry times: %s, response time: %sms, Broker: %s",
                            times + 1,
                            endTimestamp - beginTimestampPrev,
                            mq), e);
                    // Example: with 3 attempts, busy replies at attempts 0 and 1 continue; a busy
                    // reply at attempt 2 is thrown.
                    if (e.getResponseCode() == ResponseCode.CB_RESOURCE_BUSY.getStateCode()) {
                        mq.setBrokerBusy(brokerBusyCount+1);
                        if(times + 1 >= timesTotal){
                            throw e;
                        }
                    }else{
                        mq.clearBusyState();
                        throw e;
                    }

                } catch (InterruptedException e) {
                    long endTimestamp = System.currentTimeMillis();
                    updateFaultItem(mq.getBrokerUniqueId(), endTimestamp - beginTimestampPrev, false);
                    log.error(String.format("InterruptedException , retry immediately, retry times: %s, response time: %sms, Broker: %s",
                            times + 1,
                            endTimestamp - beginTimestampPrev,
                            mq), e);
                    throw e;
                }finally {
                    // Runs after every attempt, including returns and continues.
                    Validators.removeMessageSize();
                }
            }
            // Reached only for SYNC when no attempt got SEND_OK; this is the last result, possibly
            // null.
            return sendResult;
        }
        // Error 11011 uses the message's topic in the text even when routing used the source
        // topic.
        log.error("No route info of domain:" + producerInner.getDomain() + " and topic/queue: " + msg.getTopic());
        throw new TLQClientException(11011,
                "No route info of domain:" + producerInner.getDomain() + " and topic/queue: " + msg.getTopic());
    }

    /**
     * Builds the same producer mapping that tryToFindTopicPublishInfo uses, so the entry removed
     * from the client instance is the one later lookups would read.
     */
    private void clearTopicRouteCache(TLQProducerInner producerInner, String topicOrQueue) {
        TopicMapping topicMapping=TopicMapping.getProducerTopicMapping(producerInner.getDomain(),producerInner.getModeType(),
                topicOrQueue,producerInner.getPutGet(),producerInner.getProducerId(),producerInner.getProducerGroupName(),
                producerInner.getClusterName());
        mQClientFactory.removeTopicRouteTable(topicMapping);

    }

    /**
     * Sends one message to one chosen broker: it resolves the address, checks size, runs the hooks
     * and sends according to the mode.
     */
    private SendResult sendKernelImpl(final Message msg, final TopicBrokerInfo mq, final CommunicationMode communicationMode,
                                      final SendCallback sendCallback, final TopicPublishInfo topicPublishInfo, final long timeout, TLQProducerInner producerInner)
            throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException {
        long beginStartTime = System.currentTimeMillis();
        //The server address of the query message
        String brokerAddr = mQClientFactory.findBrokerAddressInPublish(mq);
        // If the address is unknown, the route of the message's topic is refetched and the address
        // lookup retried once. The broker's size limit is then checked against this message before
        // sending.
        if (null == brokerAddr) {
            tryToFindTopicPublishInfo(producerInner,msg.getTopic(),RouteFilterPolicy.getRoutePolicy(true,producerInner.getModeType().equals(ModeType.TOPIC)));
            brokerAddr = mQClientFactory.findBrokerAddressInPublish(mq);
        }

        //Single message size validation
        Validators.checkBrokerSizeLimit(mq.getMsgLimitSize(), msg);

        // Without an address the method ends with "The broker not exist".
        if (brokerAddr != null) {
            // The hooks see a one-element list holding this message; context is null when there
            // are no hooks.
            SendMessageContext context = executeSendMessageHookBefore(Collections.singletonList(msg), mq, brokerAddr, producerInner);

            try {

                SendResult sendResult = null;
                switch (communicationMode) {
                    // The ASYNC branch rechecks the deadline after the address lookup and size
                    // check.
                    case ASYNC:

                        long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                        if (timeout < costTimeAsync) {
                            throw new RemotingTooMuchRequestException("sendKernelImpl call timeout");
                        }
                        // The ASYNC call carries the callback and getRetryTimesWhenSendFailed() as
                        // the retry count, with no +1 unlike the batch path.
                        sendResult = mQClientFactory.getMQClientAPIImpl()
                                .sendMessage(brokerAddr,
                                        mq,
                                        msg,
                                        timeout - costTimeAsync,
                                        communicationMode,
                                        sendCallback,
                                        mQClientFactory,
                                        producerInner.getRetryTimesWhenSendFailed(),
                                        mq.getBrokerName(),
                                        topicPublishInfo,
                                        producerInner);
                        break;
                    case ONEWAY:
                    // ONEWAY and SYNC share a shorter overload without a callback or retry count;
                    // SYNC retries are driven by sendDefaultImpl.
                    case SYNC:
                        long costTimeSync = System.currentTimeMillis() - beginStartTime;
                        if (timeout < costTimeSync) {
                            throw new RemotingTooMuchRequestException("sendKernelImpl call timeout");
                        }

                        // The remaining budget after the address lookup and size check is what the
                        // send may wait.
                        sendResult = mQClientFactory.getMQClientAPIImpl()
                                .sendMessage(brokerAddr,
                                        mq,
                                        msg,
                                        timeout - costTimeSync,
                                        mQClientFactory,
                                        communicationMode,
                                        producerInner);
                        break;
                    default:
                        assert false;
                        break;
                }

                // A null result skips the broker name and the after-hooks.
                if (sendResult != null) {
                    sendResult.setBrokerName(mq.getBrokerName());
                    executeSendMessageHookAfter(context, sendResult.getSendStatus());
                }

                return sendResult;
            } catch (RemotingException e) {
                throw e;
            } catch (TLQBrokerException e) {
                throw e;
            } catch (InterruptedException e) {
                throw e;
            }
        }

        // No address even after the route refresh.
        throw new TLQClientException("The broker not exist", null);
    }

    /**
     * Builds the message for one file range. For files no longer than 4194304 bytes the body is
     * read here and isBigFile is set false; larger files get no body and keep the default big-file
     * flag and upload size.
     */
    private SplitFileMessage getSplitFileMessage(final FileMessage msg, long startPosition, long endPosition,
                                                 long realFileSize, long originalSize, int index, String fileHash,
                                                 String splitFileHash, TLQProducerInner producerInner) {
        SplitFileMessage message = new SplitFileMessage();
        // File attribute 0 for every split message built here.
        message.setFileAttr(0);
        message.setTopic(msg.getTopic());
        message.setFile(msg.getFile());
        message.setStartPosition(startPosition);
        message.setEndPosition(endPosition);
        message.setFilePath(msg.getFile().getParent());
        message.setIndex(index);
        message.setFileHash(fileHash);
        message.setSplitFileHash(splitFileHash);
        message.setRealFileSize(realFileSize);
        message.setOriginalSize(originalSize);
        message.setFileName(msg.getFile().getName());

        // The threshold is on the whole file length, not on the range, and the body is read from
        // startPosition up to the file's full length.
        if (msg.getFile().length() <= 4194304L) {
            message.setBody(FileUtils.getFileData(msg.getFile(), startPosition, msg.getFile().length()));
            // Upload the length of the file body
            message.setUploadSize(msg.getFile().length());

            message.setBigFile(false);
        }

        // The breakpoint-transfer setting is sent as its enum ordinal, so reordering that enum
        // changes what goes on the wire.
        message.setBreakPointTrans(producerInner.getBreakPointTrans().ordinal());
        // default location
        message.setPosition(startPosition);
        message.setProducerID(producerInner.getProducerId());
        message.setDomain(producerInner.getDomain());
        message.setProperties(msg.getProperties());
        message.setAttr(msg.getAttr());
        // The id comes from the source FileMessage, so every segment of a file carries the same
        // message id.
        message.setMsgId(msg.getMsgId());
        message.setProperties(msg.getProperties());

        return message;
    }


    /**
     * Falls back to the default executor while no custom one has been set.
     */
    public ExecutorService getAsyncSenderExecutor() {
        return null == asyncSenderExecutor ? defaultAsyncSenderExecutor : asyncSenderExecutor;
    }

    /**
     * Replacing the executor does not shut down the default one; the async methods submit to this
     * one from now on.
     */
    public void setAsyncSenderExecutor(ExecutorService asyncSenderExecutor) {
        this.asyncSenderExecutor = asyncSenderExecutor;
    }

    /**
     * Stops the async sender taking new sends and waits up to the timeout for those already handed
     * to it, so they go out while the producer still runs.
     */
    protected void awaitAsyncSends(long timeoutMillis) {
        // Shuts down the current async executor; after this, submissions to it are rejected or
        // dropped, depending on its policy.
        getAsyncSenderExecutor().shutdown();
        try {
            getAsyncSenderExecutor().awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see that the wait was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Delegates with no broker selector.
     */
    public void sendBatchAsync(final Collection<Message> messages, final SendBatchCallback sendCallback, final long timeout, TLQProducerInner producerInner) throws TLQClientException, RemotingException, InterruptedException {
        sendBatchAsync(messages,  sendCallback,  timeout,  producerInner, Optional.empty());
    }

    /**
     * Queues a batch send on the async executor; the time the task waits in the queue is taken
     * from its timeout.
     */
    public void sendBatchAsync(final Collection<Message> messages,
                               final SendBatchCallback sendCallback,
                               final long timeout,
                               TLQProducerInner producerInner,
                               Optional<BrokerSelector> brokerSelector) throws TLQClientException {

        // Taken at submission time so the queue wait can be measured when the task starts.
        long beginStartTime = System.currentTimeMillis();
        // The default executor runs the task on the caller's thread when saturated, so this call
        // can block for the whole send.
        ExecutorService executor = this.getAsyncSenderExecutor();
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // Example: timeout 3000 ms and a 500 ms queue wait leave 2500 ms for
                    // sendBatchDefaultImpl.
                    long costTime = System.currentTimeMillis() - beginStartTime;
                    if (timeout > costTime) {
                        try {
                            sendBatchDefaultImpl(messages, CommunicationMode.ASYNC, sendCallback, timeout - costTime, producerInner,brokerSelector);
                        } catch (Exception e) {
                            // Any failure, including a failed state check or a missing route, goes
                            // to the callback, not the submitter.
                            sendCallback.onException(e);
                        }
                    } else {
                        // The budget was used up in the queue, so the callback gets a timeout
                        // exception and nothing is sent.
                        sendCallback.onException(new RemotingTooMuchRequestException("DEFAULT ASYNC sendBatch call timeout"));
                    }
                }

            });
        } catch (RejectedExecutionException e) {
            // Rejection from the executor becomes a client exception on the submitting thread;
            // with the default executor this does not occur, since its policy runs or drops the
            // task instead.
            throw new TLQClientException("executor rejected ", e);
        }
    }

    /**
     * Delegates with no broker selector.
     */
    public void sendAsync(final Message msg, final SendCallback sendCallback, final long timeout, TLQProducerInner producerInner)
            throws TLQClientException {
        sendAsync(msg, sendCallback, timeout, producerInner, Optional.empty());
    }

    /**
     * Same queue-wait accounting as sendBatchAsync, for a single message.
     */
    public void sendAsync(final Message msg, final SendCallback sendCallback, final long timeout, TLQProducerInner producerInner,
                          Optional<BrokerSelector> brokerSelector) throws TLQClientException {
        // Submission time, used by the task to compute its remaining budget.
        long beginStartTime = System.currentTimeMillis();
        ExecutorService executor = this.getAsyncSenderExecutor();
        try {
            // A RejectedExecutionException thrown by submit is turned into a TLQClientException
            // below.
            executor.submit(() -> {
                long costTime = System.currentTimeMillis() - beginStartTime;
                // Example: timeout 1000 ms with 1200 ms in the queue goes to the else branch and
                // the callback gets a timeout.
                if (timeout > costTime) {
                    try {
                        sendDefaultImpl(msg, CommunicationMode.ASYNC, sendCallback, timeout - costTime, producerInner, brokerSelector);
                    } catch (Exception e) {
                        sendCallback.onException(e);
                    }
                } else {
                    // No send happens once the queue wait exceeds the timeout.
                    sendCallback.onException(new RemotingTooMuchRequestException("DEFAULT ASYNC send call timeout"));
                }
            });
        } catch (RejectedExecutionException e) {
            // Thrown to the caller, since the callback cannot run for a rejected task.
            throw new TLQClientException("executor rejected ", e);
        }
    }

    /**
     * Queues a single-piece file send; its result and its failures both go to the callback.
     */
    public void sendFileAsync(final FileMessage message, final SendFileCallback callback, final long timeout, final TLQProducerInner producerInner) throws TLQClientException {
        ExecutorService executor = this.getAsyncSenderExecutor();
        // The start time is taken after the executor is fetched, just before submit.
        long beginStartTime = System.currentTimeMillis();
        try {
            executor.submit(new Runnable() {

                @Override
                public void run() {
                    // The remaining budget after the queue wait is passed to sendFileDefaultImpl.
                    long costTime = System.currentTimeMillis() - beginStartTime;
                    if (timeout > costTime) {
                        try {
                            sendFileDefaultImpl(message, CommunicationMode.ASYNC, callback, producerInner, timeout - costTime);
                        } catch (Exception e) {
                            callback.onException(e);
                        }
                    } else {
                        callback.onException(new RemotingTooMuchRequestException("DEFAULT ASYNC sendFile call timeout"));
                    }
                }

            });
        } catch (RejectedExecutionException e) {
            // A rejected submission is reported to the caller, not to the callback.
            throw new TLQClientException("AsyncSenderFileExecutor executor rejected ", e);
        }

    }


    /**
     * The queue wait is checked, but the full original timeout is passed on. Segment uploads are
     * then run on the common fork-join pool, not on the executor this task is running on.
     */
    public void sendMultiFileAsync(final FileMessage message, final SendFileCallback callback, final long timeout, final TLQProducerInner producerInner) throws Exception {
        // The executor that runs this wrapper task and the fork-join pool that runs the segments
        // are separate.
        ExecutorService executor = this.getAsyncSenderExecutor();
        long beginStartTime = System.currentTimeMillis();
        try {
            executor.submit(new Runnable() {

                @Override
                public void run() {
                    long costTime = System.currentTimeMillis() - beginStartTime;
                    if (timeout > costTime) {
                        try {
                            // The segment futures are awaited inside this task, so it holds an
                            // async-executor thread until every segment finishes.
                            sendMultiFileDefaultImpl(message, CommunicationMode.ASYNC, callback, producerInner, ForkJoinPool.commonPool(), timeout);
                        } catch (Exception e) {
                            callback.onException(e);
                        }
                    } else {
                        callback.onException(new RemotingTooMuchRequestException("DEFAULT ASYNC sendMultiFile call timeout"));
                    }
                }

            });
        } catch (RejectedExecutionException e) {
            // Rejection is reported to the caller as a client exception.
            throw new TLQClientException("AsyncSenderFileExecutor executor rejected ", e);
        }

    }

    /**
     * Returns the first broker whose name equals brokerId, or null if none does; brokerId must not
     * be null, since equals is called on it.
     */
    protected TopicBrokerInfo findTopicBrokerInfoForBrokerId(final List<TopicBrokerInfo> topicBrokerInfos, final String brokerId) {
        TopicBrokerInfo mqSelected = null;
        for (TopicBrokerInfo brokerInfo : topicBrokerInfos) {
            // The match is on broker name, which is also what the resume store records.
            if (brokerId.equals(brokerInfo.getBrokerName())) {
                mqSelected = brokerInfo;
                break;
            }
        }
        return mqSelected;
    }

    /**
     * Uploads a whole file as one segment to one broker, reusing the broker recorded for a resumed
     * transfer and stopping with FILE_EXIST when the stored hash for the same file name differs.
     */
    protected SendFileResult sendFileDefaultImpl(FileMessage msg, CommunicationMode communicationMode, SendFileCallback sendCallback, TLQProducerInner producerInner, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        this.makeSureStateOK();
        // The file message is validated and its id set before the route lookup, so the id is the
        // same in every attempt.
        Validators.checkFileMessage(msg, producerInner);
        setMessageInfo(msg, producerInner);

        // Routing policy false is the file-send policy, unlike the true used for messages.
        TopicPublishInfo topicPublishInfo = tryToFindTopicPublishInfo(producerInner,msg.getTopic(),RouteFilterPolicy.getRoutePolicy(false,producerInner.getModeType().equals(ModeType.TOPIC)));
        if (topicPublishInfo != null && topicPublishInfo.ok()) {
            SendFileResult sendResult = null;
            TopicBrokerInfo mq = null;
            // Synchronous sends are retried up to getRetryTimesWhenSendFailed() times; asynchronous sends are not retried.
            int timesTotal = communicationMode == CommunicationMode.SYNC ? 1 + producerInner.getRetryTimesWhenSendFailed() : 1;
            // Counts busy replies across attempts; it is only written to the log.
            int brokerBusyCount = 0;
            // A SYNC send makes up to 1 + retries attempts; ASYNC makes one.
            for (int times = 0; times < timesTotal; times++) {
                String brokerAddr = null;
                // Later attempts refetch the route.
                if (times > 0) {
                    topicPublishInfo = tryToFindTopicPublishInfo(producerInner,msg.getTopic(),RouteFilterPolicy.getRoutePolicy(false,producerInner.getModeType().equals(ModeType.TOPIC)));
                }

                try {
                    // The broker chosen by the previous attempt, or null on the first, is passed
                    // to the strategy.
                    String lastBrokerName = null == mq ? null : mq.getBrokerName();
                    // If the strategy returns null, this attempt does nothing and the loop moves
                    // on.
                    TopicBrokerInfo mqSelected = selectOneMessageQueueForTopicPublishInfo(topicPublishInfo, lastBrokerName);
                    if (mqSelected != null) {
                        mq = mqSelected;

                        // Querying breakpoint resume data files
                        String hash = String.valueOf(msg.getFile().getName().hashCode());
                        // The hash is the decimal string of the file name's hashCode unless MD5
                        // checking is enabled, in which case the file content's MD5 is used; the
                        // resume store is queried with this value.
                        if (mQClientFactory.getClientConfig().isCheckFileMD5()) {
                            hash = FileUtils.getFileMD5(msg.getFile());
                        }
                        // A stored broker id means an earlier upload of this file and hash went to
                        // that broker, so it replaces the strategy's choice.
                        String oldBrokerId = store.load(msg.getFile().getName(), hash);
                        // The stored broker must still be in the current route, otherwise the send
                        // fails without a retry.
                        if (!Validators.isEmpty(oldBrokerId)) {
                            mq = findTopicBrokerInfoForBrokerId(topicPublishInfo.getTopicBrokerInfos(), oldBrokerId);
                            // A missing resume broker is a client exception, which is rethrown by
                            // the client-exception handler below.
                            if (mq == null) {
                                log.error("Current file name [" + msg.getFile().getName() + "] brokerId[" + oldBrokerId + "] for breakpoint resume does not exist");
                                throw new TLQClientException("Current file name [" + msg.getFile().getName() + "] brokerId[" + oldBrokerId + "] for breakpoint resume does not exist", null);
                            }
                        }

                        // Looked up by file name only, so any earlier upload of a file with the
                        // same name is compared.
                        String oldHash = store.getFileHash(msg.getFile().getName());
                        // A stored hash that differs from the current one gives FILE_EXIST. It is
                        // reported to the callback, if there is one, and the method returns.
                        if (!Validators.isEmpty(oldHash) && !oldHash.equals(hash)) {
                            log.info("Resumable file [{}] found, the file hash[{}] is different from the file hash[{}] that requires resumable", msg.getFile().getName(), hash, oldHash);
                            // FILE_EXIST is returned, or passed to the callback, without any
                            // upload.
                            sendResult = new SendFileResult(SendStatus.FILE_EXIST);
                            if (sendCallback != null) {
                                sendCallback.onSuccess(sendResult);
                            }
                            return sendResult;
                        }


                        // The one segment covers byte 0 to the file length, with index 0 and the
                        // whole-file hash used as both file hash and segment hash.
                        SplitFileMessage message = getSplitFileMessage(msg, 0, msg.getFile().length(), msg.getFile().length(),
                                msg.getFile().length(), 0, hash, hash, producerInner);
                        log.info("producer starts uploading files to broker [{}], file name [{}], file path [{}], file size [{}], file hash [{}]", IpUtils.getAddr(mq), message.getFileName(), message.getFilePath(), message.getRealFileSize(), message.getFileHash());

                        // No task is passed, so the upload cannot be cancelled from outside.
                        sendResult = sendFileKernelImpl(message, mq, communicationMode, null, producerInner, timeout);

                        // A non-null result gets the broker name as its broker id.
                        if (sendResult != null) {
                            sendResult.setBrokerId(mq.getBrokerName());
                        }

                        // ASYNC reports through the callback; SYNC returns the result.
                        switch (communicationMode) {
                            // The callback's onSuccess receives the result even when it is null.
                            case ASYNC:
                                if (sendCallback != null) {
                                    sendCallback.onSuccess(sendResult);
                                }
                                // With ASYNC there is one attempt, so continue ends the loop and
                                // the method returns the result.
                                continue;
                            // SYNC returns after the first attempt that reaches the upload,
                            // whatever its result.
                            case SYNC:
                                return sendResult;

                            default:
                                break;
                        }
                    }
                } catch (RemotingException e) {
                    // Remote failures are retried; on the last attempt they are thrown.
                    log.error(String.format("sendFileKernelImpl exception, resend immediately, resend times: %s, Broker: %s", times + 1, brokerAddr), e);
                    if (times + 1 >= timesTotal) {
                        throw e;
                    }
                } catch (InterruptedException e) {
                    // An interrupt is logged and not rethrown; the loop goes on to the next
                    // attempt or returns the current result.
                    log.error(String.format("sendFileKernelImpl exception, resend immediately, resend times: %s, Broker: %s", times + 1, brokerAddr), e);
                } catch (TLQBrokerException e) {
                    // Broker errors are logged and never rethrown; the loop moves on.
                    log.error(String.format("sendFileKernelImpl exception, resend immediately, resend times: %s, Broker: %s", times + 1, brokerAddr), e);
                    // If the broker reports the producer as not registered, the client instance
                    // drops that registration, so the next attempt's producerRegisterToBroker
                    // registers again.
                    if (ResponseCode.CB_PRODUCER_NOT_REGISTER.getStateCode() == e.getResponseCode()) {
                        mQClientFactory.removeAndUnRegisterBroker(producerInner.getProducerId(), mq);
                    } else if (ResponseCode.CB_RESOURCE_BUSY.getStateCode() == e.getResponseCode()) {
                        // Busy replies only increase the logged counter here; unlike message
                        // sends, they change no broker state.
                        ++brokerBusyCount;
                        log.error(String.format("brokerBusy resend times：%s",brokerBusyCount));
                    }
                } catch (TLQClientException e) {
                    // Client errors, such as a resume broker missing from the route, end the
                    // upload.
                    log.error(String.format("sendFileKernelImpl exception, resend immediately, resend times: %s, Broker: %s", times + 1, brokerAddr), e);
                    throw e;
                }

            }

            // Reached when all attempts passed without returning; the result is null unless set by
            // an earlier attempt.
            return sendResult;
        } else {
            // A missing or non-ok route gives error 11011.
            log.error("No route info of domain:" + producerInner.getDomain() + " and topic/queue: " + msg.getTopic());
            throw new TLQClientException(11011, "No route info of domain:" + producerInner.getDomain() + " and topic/queue: " + msg.getTopic());
        }

    }

    /**
     * Resolves the broker address, refreshing the route once if needed, then makes sure the
     * producer is registered with that broker for the message's topic before anything is uploaded.
     */
    private SendFileResult sendFileKernelImpl(SplitFileMessage msg, TopicBrokerInfo mq, CommunicationMode communicationMode, UploadFileTask task, TLQProducerInner producerInner, long timeout) throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException, IOException {
        long beginTimestampFirst = System.currentTimeMillis();
        long beginTimestampPrev = beginTimestampFirst;
        // An unknown address triggers one route refresh with the file policy, then a second
        // address lookup.
        String brokerAddr = mQClientFactory.findBrokerAddressInPublish(mq);
        if (null == brokerAddr) {
            tryToFindTopicPublishInfo(producerInner,msg.getTopic(),RouteFilterPolicy.getRoutePolicy(false,producerInner.getModeType().equals(ModeType.TOPIC)));
            brokerAddr = mQClientFactory.findBrokerAddressInPublish(mq);
        }

        // Without an address the method throws "send file to broker info is null".
        if (brokerAddr != null) {

            // Register producer
            boolean isOk = producerRegisterToBroker(mq, producerInner, msg.getTopic());
            // A failed registration is raised as a remote exception naming the producer and broker
            // address.
            if (!isOk) {
                throw new RemotingTooMuchRequestException("producer [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
            }

            SendFileResult sendResult = null;

            return sendResult;
        }


        // Reached only when no broker address could be found.
        throw new TLQClientException("send file to broker info is null ", null);
    }


    /**
     * Uploads a split file piece by piece from msg's current position: each pass maps a region,
     * sends it and reacts to the status, until the end, a failure or cancellation of the task.
     */
    private SendFileResult breakContinueFile(long fileId, String msgId, String brokerAddr, FileChannel fileChannel, SplitFileMessage msg, TopicBrokerInfo mq, UploadFileTask task, TLQProducerInner producerInner, long timeout) throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException, IOException {
        // Upload size is clamped to what is left of the range. Example: position 8388608, upload
        // size 4194304 and end position 10000000 sum to 12582912, which is at least the end, so
        // the size becomes 1611392; otherwise it is set to 4194304.
        if (msg.getPosition() + msg.getUploadSize() >= msg.getEndPosition()) {
            msg.setUploadSize(msg.getEndPosition() - msg.getPosition());

        } else {
            // Any piece that does not reach the end is sent as 4194304 bytes.
            msg.setUploadSize(4194304L);
        }

        long beginTimestampFirst = System.currentTimeMillis();
        long beginTimestampPrev = beginTimestampFirst;
        int sendFileTotal = 1;

        boolean continueSend = true;
        // Without a task the loop runs until a status stops it; with a task it also stops once the
        // task's canceld flag is set, in which case the method returns null.
        while (continueSend && (task == null || (task != null && !task.canceld))) {
            Exception exception = null;
            // Maps the region from the current position of the current upload size read-only and
            // loads it into memory.
            MappedByteBuffer map = fileChannel.map(FileChannel.MapMode.READ_ONLY, msg.getPosition(), msg.getUploadSize()).load();
            map.asReadOnlyBuffer().flip();
            // Each asReadOnlyBuffer() call returns a new view positioned at 0 with the mapping's
            // full limit, so arr is sized to and filled with the whole mapped region; the flip
            // above affects only a discarded view.
            byte[] arr = new byte[map.asReadOnlyBuffer().remaining()];
            map.asReadOnlyBuffer().get(arr);
            msg.setBody(arr);
            msg.setMsgId(msgId);
            msg.setFileId(fileId);
            // clear() resets the mapping's position and limit; the bytes were already copied into
            // arr.
            map.clear();

            //Start timer
            beginTimestampPrev = System.currentTimeMillis();

            // Elapsed time is measured from the method's first call, so the budget covers all
            // pieces, not just one.
            long costTime = beginTimestampPrev - beginTimestampFirst;
            // The piece is abandoned once the whole transfer has run past the timeout.
            if (timeout < costTime) {
                throw new RemotingTooMuchRequestException("sendFile call timeout");
            }
            log.info("[{}] second successive file information [{}]", sendFileTotal, msg);

            // Counts passes; the log line above shows the number before the increment.
            sendFileTotal++;

            // Each piece is sent with the remaining budget, timeout minus costTime.
            FileMessageResult result = sendSyncFile(brokerAddr, msg, exception, producerInner, mq, timeout - costTime);

            // The file status of the reply decides whether to go on, finish or fail.
            switch (result.getFileStatus()) {
                // Continue means the loop maps the next region.
                case SEND_CONTINUE:
                    continueSend = true;
                    break;
                // On completion the resume record for this file, hash and broker is removed, and
                // the result carries the broker's message id and file id.
                case SEND_END:
                    store.remove(msg.getFileName(), msg.getFileHash(), mq.getBrokerName());
                    return new SendFileResult(SendStatus.SEND_OK, result.getMsgId(), result.getFileId());
                // Failure is final: the number of tries and the cause go into a client exception.
                case SEND_FAIL:
                    String info = String.format("Send File [%s] times, still failed: [%s],  Topic: %s, Broker: %s", result.getTimes(), result.getException() != null ? result.getException().getMessage() : "", msg.getTopic(), mq.toString());
                    log.error(info, result.getException());
                    throw new TLQClientException(info, result.getException());
                default:
                    break;
            }

        }

        // Reached when the task was cancelled before the upload ended.
        return null;
    }

    private FileMessageResult sendSyncFile(String brokerAddr, SplitFileMessage msg, Exception exception,
                                           TLQProducerInner producerInner, TopicBrokerInfo mq, long timeout) {
        FileMessageResult result = new FileMessageResult(FileStatus.SEND_FAIL);
        return result;
    }

    /**
     * Sends one message straight to a host:port address given by the caller, skipping route
     * lookup, broker selection and fault reporting; the client API receives a one-broker route
     * built here.
     */
    protected void sendDirectDefaultImpl(String brokerAddr, Message msg, CommunicationMode communicationMode, SendCallback sendCallback, long timeout, TLQTopicProducerImpl producerInner) throws TLQBrokerException, RemotingException, InterruptedException, TLQClientException {
        this.makeSureStateOK();
        Validators.checkMessage(msg, producerInner);

        // The message id is checked or generated as in the routed paths.
        setMessageInfo(msg, producerInner);

        // A synthetic broker entry: host from before the colon, port from after it; an address
        // without a colon fails with ArrayIndexOutOfBoundsException at the split.
        TopicBrokerInfo topicBrokerInfo = new TopicBrokerInfo();
        topicBrokerInfo.setIp(brokerAddr.split(":")[0]);
        topicBrokerInfo.setPort(IpUtils.IpToInt(brokerAddr.split(":")[1]));
        topicBrokerInfo.setBrokerName("1001");

        // The route handed to the client API lists only the synthetic broker.
        TopicPublishInfo info = new TopicPublishInfo();
        info.getTopicBrokerInfos().add(topicBrokerInfo);


            // The retry count passed is getRetryTimesWhenSendFailed() + 1, and the call's result
            // is not returned.
            mQClientFactory.getMQClientAPIImpl().sendMessage(brokerAddr, topicBrokerInfo, msg, timeout, communicationMode, sendCallback, mQClientFactory, producerInner.getRetryTimesWhenSendFailed() + 1, topicBrokerInfo.getBrokerName(),info, producerInner);

    }

    /**
     * Counts are read from the shared client instance, so they cover every producer registered on
     * it.
     */
    public int getInFlightAsyncRequestsNum(){
        return mQClientFactory.getInFlightAsyncRequestsNum();
    }

    /**
     * Delegates to the client instance.
     */
    public int getMaxInFlightAsyncRequestsNum() {
        return mQClientFactory.getMaxInFlightAsyncRequestsNum();
    }

    /**
     * Delegates to the client instance.
     */
    public int getInFlightRequestNum(){
        return mQClientFactory.getInFlightRequestsNum();
    }

    /**
     * One segment upload run on a worker thread; a failing sibling can cancel it through cancel(),
     * which breakContinueFile checks between pieces.
     */
    static class UploadFileTask implements Callable<SendFileResult> {
        private SplitFileMessage fileMessage;
        private TopicBrokerInfo mq;
        private CommunicationMode communicationMode;
        private TLQProducerAbstract defaultMQProducer;
        private TLQProducerInner producerInner;
        private long timeout;
        /**
         * Volatile so that a cancel from one worker is seen by the thread running this task's
         * upload loop.
         */
        private volatile boolean canceld = false;

        public UploadFileTask(SplitFileMessage fileMessage, TopicBrokerInfo mq, CommunicationMode communicationMode,
                              TLQProducerAbstract defaultMQProducer, TLQProducerInner producerInner, long timeout) {
            this.fileMessage = fileMessage;
            this.mq = mq;
            this.communicationMode = communicationMode;
            this.defaultMQProducer = defaultMQProducer;
            this.producerInner = producerInner;
            this.timeout = timeout;
        }

        /**
         * Passes itself as the task so the kernel can see its cancel flag.
         */
        @Override
        public SendFileResult call() throws Exception {
            return defaultMQProducer.sendFileKernelImpl(fileMessage, mq, communicationMode, this, producerInner, timeout);
        }

        /**
         * Double-checked so that only the first cancel logs and sets the flag. The lock is the
         * class monitor, shared by all tasks.
         */
        public void cancel() {
            if (!canceld) {
                synchronized (UploadFileTask.class) {
                    if (!canceld) {
                        System.out.println(Thread.currentThread().getName() + " canceld  start....");
                        canceld = true;
                    }
                }
            }
        }
    }

    /**
     * Send large files
     */
    protected SendFileResult sendMultiFileDefaultImpl(FileMessage msg, CommunicationMode communicationMode,
                                                      SendFileCallback sendCallback, TLQProducerInner producerInner,
                                                      ExecutorService executor, long timeout) throws Exception {
        long beginTimestampFirst = System.currentTimeMillis();
        long beginTimestampPrev = beginTimestampFirst;
        // The state check comes after the start timestamp, so validation and route lookup count
        // against the timeout.
        this.makeSureStateOK();
        Validators.checkFileMessage(msg, producerInner);

        // Routing uses the file policy, the same as single-piece file sends.
        TopicPublishInfo topicPublishInfo = tryToFindTopicPublishInfo(producerInner,msg.getTopic(),RouteFilterPolicy.getRoutePolicy(false,producerInner.getModeType().equals(ModeType.TOPIC)));
        if (topicPublishInfo != null && topicPublishInfo.ok()) {
            TopicBrokerInfo mq = null;
            SendFileResult sendResult = null;
            String lastBrokerName = null == mq ? null : mq.getBrokerName();
            // One broker is chosen for all segments; lastBrokerName is null here. If the strategy
            // returns null, nothing is sent and null is returned.
            TopicBrokerInfo mqSelected = selectOneMessageQueueForTopicPublishInfo(topicPublishInfo, lastBrokerName);
            if (mqSelected != null) {
                mq = mqSelected;
                try {
                    // Split the file into segments
                    long count = FileUtils.getSplitFileNum(msg.getFile(), 209715200L);
                    // Segment count from FileUtils.getSplitFileNum with a size of 209715200 bytes,
                    // cast to int for the split.
                    List<SplitFileData> splitFileList = FileUtils.getMultiSplitFileData(msg.getFile(), (int) count);
                    // ASYNC and SYNC take the same path: both wait for every segment and report
                    // through the callback when one is given.
                    switch (communicationMode) {
                        case ASYNC:
                        case SYNC:
                            List<UploadFileTask> taskList = new ArrayList<UploadFileTask>();
                            // Whole-file hash: name hashCode, or content MD5 when MD5 checking is
                            // enabled.
                            String hash = String.valueOf(msg.getFile().getName().hashCode());
                            if (mQClientFactory.getClientConfig().isCheckFileMD5()) {
                                hash = FileUtils.getFileMD5(msg.getFile());
                            }

                            // The deadline is checked once here; each task then gets timeout minus
                            // costTime.
                            beginTimestampPrev = System.currentTimeMillis();
                            long costTime = beginTimestampPrev - beginTimestampFirst;
                            if (timeout < costTime) {
                                throw new RemotingTooMuchRequestException("sendFile call timeout");
                            }
                            // One task per segment, each carrying its own range, a length equal to
                            // its range, and the MD5 of just that range as its segment hash.
                            for (SplitFileData splitFile : splitFileList) {

                                //Creating a task, each task encapsulates information about the segmented file (SplitFileMessage message)
                                SplitFileMessage message = getSplitFileMessage(msg, splitFile.getStartPosition(),
                                        splitFile.getEndPosition(), splitFile.getEndPosition() - splitFile.getStartPosition(), splitFile.getEndPosition() - splitFile.getStartPosition(),
                                        splitFile.getIndex(), hash, FileUtils.getFileMD5(msg.getFile(), splitFile.getStartPosition(), splitFile.getEndPosition()), producerInner);

                                // All tasks share the broker, mode and remaining budget.
                                taskList.add(new UploadFileTask(message, mq, communicationMode, this, producerInner, timeout - costTime));

                            }
                            // Tasks run on the given executor, which sendMultiFileAsync sets to
                            // the common fork-join pool.
                            List<CompletableFuture<SendFileResult>> futureList = new ArrayList<CompletableFuture<SendFileResult>>();
                            for (final UploadFileTask task : taskList) {
                                // The supplier never throws: exceptions become a null result, so
                                // the futures complete normally.
                                CompletableFuture<SendFileResult> future = CompletableFuture
                                        .supplyAsync(new Supplier<SendFileResult>() {
                                            @Override
                                            public SendFileResult get() {
                                                SendFileResult result = null;
                                                try {
                                                    // On an exception the result stays null, so callback
                                                    // runs here and again below; cancel ignores the
                                                    // repeat.
                                                    result = task.call();
                                                } catch (Exception e) {
                                                    log.warn("CompletableFuture supplyAsync send file exception ", e);
                                                    callback(result, task, taskList);
                                                }
                                                // A null or SEND_FAILED result cancels every other
                                                // task.
                                                if (result == null || result.getSendStatus() == SendStatus.SEND_FAILED) {
                                                    log.warn("CompletableFuture supplyAsync send file exception ");
                                                    callback(result, task, taskList);
                                                }
                                                return result;

                                            }
                                        }, executor);

                                futureList.add(future);
                            }


                            List<SendFileResult> resultList = new ArrayList<SendFileResult>();
                            // Futures are awaited in segment order; this blocks until each
                            // finishes.
                            for (CompletableFuture<SendFileResult> future : futureList) {
                                SendFileResult sendFileResult = future.get();
                                resultList.add(sendFileResult);
                            }

                            // Any failed or null segment makes the overall result SEND_FAILED.
                            sendResult = getSendFileResult(resultList);

                            // The callback gets the combined result in both ASYNC and SYNC mode.
                            if (sendCallback != null) {
                                sendCallback.onSuccess(sendResult);
                            }
                        // Reached by fall-through from ASYNC/SYNC as well, so the switch ends here
                        // in every case.
                        default:
                            break;
                    }

                } catch (Exception e) {
                    // Any failure records a fixed 3000 ms latency for the broker, without
                    // isolation, then rethrows.
                    this.updateFaultItem(mq.getBrokerUniqueId(), 3 * 1000, false);
                    log.warn(String.format("sendMultiFileDefaultImpl exception, topic: %s, Broker: %s", msg.getTopic(), mq), e);
                    throw e;
                }
            }

            return sendResult;
        } else {
            // No route: a client exception without error code 11011, unlike the other paths.
            throw new TLQClientException("No route info of this topic: " + msg.getTopic(), null);
        }

    }


    /**
     * Combines segment results: SEND_FAILED unless every result is non-null and not SEND_FAILED,
     * in which case the first segment's result stands for the file. Example: [OK, FAILED, OK]
     * stops counting at 1, so 1 != 3 and the result is SEND_FAILED. A null or empty list is
     * SEND_FAILED.
     */
    public SendFileResult getSendFileResult(List<SendFileResult> resultList) {
        SendFileResult sendFileResult = new SendFileResult(SendStatus.SEND_FAILED);
        if (resultList != null && !resultList.isEmpty()) {
            int total = 0;
            for (SendFileResult result : resultList) {
                // Counting stops at the first bad result, so total equals the list size only when
                // all succeed.
                if (result == null || result.getSendStatus() == SendStatus.SEND_FAILED) {
                    break;
                }
                total++;
            }
            // All segments succeeded: return the result of the first segment
            if (total == resultList.size()) {
                sendFileResult = resultList.get(0);
            }
            return sendFileResult;
        } else {
            return sendFileResult;
        }
    }

    /**
     * When the given result is null or SEND_FAILED, cancels every other task in the list,
     * identified by reference; the failing task itself is not cancelled. A good result does
     * nothing.
     */
    public static void callback(SendFileResult result, UploadFileTask task, List<UploadFileTask> taskList) {
        if (result == null || result.getSendStatus() == SendStatus.SEND_FAILED) {
            for (UploadFileTask t : taskList) {
                if (t != task) {
                    t.cancel();
                }
            }
        }
    }

    /**
     * Registers the producer with the broker unless it is already registered.
     * In server load balancing mode the topic or queue bound at the first registration
     * must match the one used when sending later.
     */
    public synchronized boolean producerRegisterToBroker(final TopicBrokerInfo brokerInfo, final TLQProducerInner producerInner,final String topicOrQueue) throws TLQClientException {
        if (ProtocolType.UDP == producerInner.getProtocolType()) {
            return true;
        }
        // An existing registration short-circuits before any balance-mode check, so a topic
        // mismatch is not detected for an already registered broker.
        if (mQClientFactory.checkProducerIsRegister(brokerInfo, producerInner.getProducerId())) {
            return true;
        }

        String temp = "";
        // CLIENT mode registers with an empty topic; SERVER mode binds the topic or queue being
        // sent to.
        switch (mQClientFactory.getBalanceMode()) {
            case CLIENT:
                temp = "";
                break;
            // Example: the first registration binds "A"; a later call for "B" on any broker throws
            // 11008, while "A" proceeds.
            case SERVER:
                // The topic or queue must match the one bound at the first registration
                if (!Validators.isEmpty(oldTopicName) && !topicOrQueue.equals(oldTopicName)) {
                    log.error("Load balancing mode [" + mQClientFactory.getBalanceMode() + "] producer under ["
                            + producerInner.getProducerId() + "] The topicOrQueue[" + oldTopicName
                            + "] bound during registration is inconsistent with the topicOrQueue[" + topicOrQueue
                            + "] specified during message sending.");
                    throw new TLQClientException(11008,
                            "负载均衡模式 [" + mQClientFactory.getBalanceMode() + "]下producer[" + producerInner.getProducerId() + "]注册时绑定的topicOrQueue[" + oldTopicName + "]与发送消息时指定的topicOrQueue[" + topicOrQueue + "]不一致");
                }
                // In SERVER mode the bound name sent to the broker is the caller's topic or queue.
                temp = topicOrQueue;
                break;
        }
        // The method is synchronized on this producer, so oldTopicName is read and set by one
        // thread at a time.
        boolean registerOK = mQClientFactory.registerProducerRemoteWithLock(brokerInfo, producerInner.getProducerId(), producerInner.getDomain(), producerInner.getModeType(), temp);
        if (registerOK) {
            // Cache the name of the first topic bound during registration under server load balance
            if (mQClientFactory.getBalanceMode() == BalanceMode.SERVER && Validators.isEmpty(oldTopicName)) {
                // Only the first successful SERVER registration sets the bound name; later ones
                // leave it unchanged.
                oldTopicName = temp;
            }
            return true;
        }

        // A failed remote registration returns false; sendFileKernelImpl turns that into an
        // exception.
        return false;

    }

    /**
     * Looks up the routing information of the topic or queue and filters it by the given policy.
     */
    protected synchronized TopicPublishInfo tryToFindTopicPublishInfo(TLQProducerInner producerInner, String topicOrQueue, RouteFilterPolicy policy) throws TLQClientException {
        TopicMapping topicMapping=TopicMapping.getProducerTopicMapping(producerInner.getDomain(),producerInner.getModeType(),
                topicOrQueue,producerInner.getPutGet(),producerInner.getProducerId(),producerInner.getProducerGroupName(),
                producerInner.getClusterName());
        // The client instance resolves the route for this mapping; doFilter then drops brokers by
        // policy.
        TopicPublishInfo info = mQClientFactory.tryToFindTopicPublishInfo(topicMapping);
        // Synchronized, so route lookup and filtering do not run concurrently for this producer.
        return doFilter(info, policy, producerInner, topicOrQueue);
    }

    /**
     * Removes brokers from the list that info returns, through its iterator: raft brokers under
     * ONLY_NORMAL_SERVER, non-raft brokers under ONLY_RAFT_SERVER; other policies keep all.
     */
    protected TopicPublishInfo doFilter(TopicPublishInfo info, RouteFilterPolicy policy, TLQProducerInner producerInner, String topicOrQueue) throws TLQClientException {
        if(info !=null){
            List<TopicBrokerInfo> list = info.getTopicBrokerInfos();
            boolean filtered = false;
            // An empty or null broker list skips filtering.
            if(CollectionUtils.isNotEmpty(list)) {
                Iterator<TopicBrokerInfo> iterator = list.iterator();
                while(iterator.hasNext()) {
                    TopicBrokerInfo broker = iterator.next();
                    // Removing a raft broker under the normal-only policy marks the route as
                    // filtered.
                    if(broker.isRaft()==1 && policy.equals(RouteFilterPolicy.ONLY_NORMAL_SERVER)) {
                        iterator.remove();
                        filtered = true;
                    }
                    // Removals under the raft-only policy do not set the filtered flag, so they
                    // never trigger the exception below.
                    if(broker.isRaft()==0 && policy.equals(RouteFilterPolicy.ONLY_RAFT_SERVER)) {
                        iterator.remove();
                    }
                }
            }
            // Throws only when normal-only filtering removed brokers and left the route not ok;
            // otherwise the route is returned, even if it is not ok.
            if(filtered && !info.ok()) {
                log.error("No normal route info of domain:" + producerInner.getDomain() + " and topic: " + topicOrQueue + "");
                throw new TLQClientException(
                        "No normal route info of domain:" + producerInner.getDomain() + " and topic: " + topicOrQueue + "", null);
            }
            return info;

        }else {
            // A missing route is logged and returned as null; callers then raise their own "No
            // route info" error.
            log.error("No normal route info of domain:" + producerInner.getDomain() + " and topic: " + topicOrQueue + "");
            return null;
        }
    }

    /**
     * Chooses one broker through the fault strategy and the configured selection strategy,
     * returning null for a null route or one with no brokers.
     */
    public TopicBrokerInfo selectOneMessageQueueForTopicPublishInfo(TopicPublishInfo topInfo, String lastBrokerName) {
        if (topInfo == null || topInfo.getTopicBrokerInfos().isEmpty()) {
            log.info("No routing information！");
            return null;
        }

        // the client id is the hash key
        String hashKey=mQClientFactory.getClientId();

        // The client id is the hash key, so hash selection maps a given client to the same broker
        // while the route is unchanged.
        return mqFaultStrategy.selectOneMessageQueue(topInfo, getSelectMessageQueue(), lastBrokerName, hashKey);

    }

    /**
     * With no brokers it returns null, with one broker it returns that one, and with more it lets
     * the fault strategy choose; topInfo must not be null, since its list is read first.
     */
    public TopicBrokerInfo selectBrokerForDelay(TopicPublishInfo topInfo, String lastBrokerName){
        TopicBrokerInfo brokerInfo = null;
        if(topInfo.getTopicBrokerInfos().size() == 0) {
            log.info("No routing information！");
            return null;
        } else if (topInfo != null && CollectionUtils.isNotEmpty(topInfo.getTopicBrokerInfos()) && topInfo.getTopicBrokerInfos().size() == 1 ) {
            // A single broker is returned without consulting the fault strategy.
            return topInfo.getTopicBrokerInfos().get(0);
        } else {
            // Only routes with two or more brokers reach the fault strategy.
            brokerInfo = mqFaultStrategy.selectOneBroker(topInfo, lastBrokerName);
            return brokerInfo;
        }
    }

    /**
     * Delegates the check for this broker id to the fault strategy.
     */
    public boolean checkBrokerIsBusy(String brokerId){
        boolean result=mqFaultStrategy.checkDelayBrokerIsAvailable(brokerId);
        return result;
    }

    /**
     * Records latency for a broker; isolation true after a failed send, false after a success or
     * interrupt.
     */
    public void updateFaultItem(final String brokerUniqueId, final long currentLatency, boolean isolation) {
        this.mqFaultStrategy.updateFaultItem(brokerUniqueId, currentLatency, isolation);
    }

    /**
     * Forwards a delay record for the broker to the fault strategy.
     */
    public void updateDelayItem(final String brokerUniqueId, final long startTimeStamp, long delayTimes) {
        this.mqFaultStrategy.updateDelayItem(brokerUniqueId, startTimeStamp, delayTimes);
    }

    /**
     * Hooks are kept in registration order and called in that order for every kernel send.
     */
    public void registerSendMessageHook(final SendMessageHook hook) {
        this.sendMessageHookList.add(hook);
        log.info("register sendMessage Hook, {}", hook.hookName());
    }

    /**
     * Tells the registered hooks that the messages go to the broker; the context they share with
     * the after call, null when no hook is registered.
     */
    private SendMessageContext executeSendMessageHookBefore(List<Message> msgList, TopicBrokerInfo mq, String brokerAddr, TLQProducerInner producerInner) {
        // With no hooks registered no context is built, and the after-call then does nothing.
        if (this.sendMessageHookList.isEmpty()) {
            return null;
        }
        SendMessageContext context = new SendMessageContext();
        context.setProducerGroup(producerInner.getProducerGroupName());
        context.setNamespace(producerInner.getDomain());
        context.setClientId(mQClientFactory.getClientId());
        context.setBrokerName(mq.getBrokerName());
        context.setBrokerAddr(brokerAddr);
        context.setMsgList(msgList);
        // A hook's exception, or any Throwable, is logged and the remaining hooks still run; the
        // send goes on.
        for (SendMessageHook hook : this.sendMessageHookList) {
            try {
                hook.sendMessageBefore(context);
            } catch (Throwable e) {
                log.warn("sendMessageHook {} executeHookBefore exception", hook.hookName(), e);
            }
        }
        return context;
    }

    /**
     * Tells the registered hooks the result of a send that returned one (an asynchronous send's
     * result goes to its callback instead).
     */
    private void executeSendMessageHookAfter(SendMessageContext context, SendStatus sendStatus) {
        // A null context means no hooks were registered when the send began.
        if (context == null) {
            return;
        }
        // Success means exactly SEND_OK; the status text is the enum's string form.
        context.setSuccess(sendStatus == SendStatus.SEND_OK);
        context.setStatus(String.valueOf(sendStatus));
        // As in the before-call, a failing hook is logged and does not affect the send.
        for (SendMessageHook hook : this.sendMessageHookList) {
            try {
                hook.sendMessageAfter(context);
            } catch (Throwable e) {
                log.warn("sendMessageHook {} executeHookAfter exception", hook.hookName(), e);
            }
        }
    }

    /**
     * Guard used by every send entry point that runs a send.
     */
    private void makeSureStateOK() throws TLQClientException {
        // Any state other than RUNNING, including before start and after shutdown, rejects the
        // send.
        if (this.serviceState != ServiceState.RUNNING) {
            throw new TLQClientException("The producer service state not OK, " + this.serviceState, null);
        }
    }

    /**
     * Unregistering from the brokers is delegated to the client instance.
     */
    private void unRegisterProducerAllBroker(TLQProducerInner producerInner) {

       mQClientFactory.unRegisterProducerAllBroker(producerInner);

    }


    /**
     * True when the topic is missing from the table or mapped to false.
     */
    public boolean isPublishTopicNeedUpdateAbstract(String topic) {
        // An absent entry counts as false.
        boolean b = Optional.ofNullable(topicPublishInfoTable.get(topic)).orElse(false);
        return !b;
    }

    /**
     * Returns a new set, so later table changes do not show through it.
     */
    public Set<String> getPublishTopicListAbstract() {
        // Copies the current keys of the concurrent table.
        Set<String> topicList = new HashSet<String>();
        topicList.addAll(topicPublishInfoTable.keySet());
        return topicList;
    }
    /**
     * Only an ok of true is recorded; false leaves any earlier entry in place. A null ok throws
     * NullPointerException on unboxing, and a null topic is ignored.
     */
    public void updateTopicPublishInfoAbstract(String topic, Boolean ok) {
        if (ok) {
            if (topic != null) {
                topicPublishInfoTable.put(topic, true);
            }
        }
    }

    /**
     * check client parameters
     */
    protected void checkConfig(String producerGroup, String clientId, String producerId) throws TLQClientException {
        // Validation order: producer id, then group, then client id; the first failure throws.
        Validators.checkProducerId(producerId);
        Validators.checkGroup(producerGroup);
        Validators.checkClientId(clientId);
    }

    public TLQClientInstance getmQClientFactory() {
        return mQClientFactory;
    }

    public TLQFaultStrategy getMqFaultStrategy() {
        return mqFaultStrategy;
    }

    public ServiceState getServiceState() {
        return serviceState;
    }

    /**
     * Returns the live map, not a copy, so callers' changes affect
     * isPublishTopicNeedUpdateAbstract.
     */
    public ConcurrentMap<String, Boolean> getTopicPublishInfoTable() {
        return topicPublishInfoTable;
    }

    public SelectMessageQueue getSelectMessageQueue() {
        return selectMessageQueue;
    }

    /**
     * A new selector instance replaces the current one for later broker choices; a null strategy
     * throws NullPointerException at the switch.
     */
    public void setSelectMessageQueue(SelectStrategy selectStrategy) {
        switch (selectStrategy){
            case HASH:selectMessageQueue = new HashSelectMessageQueue();
            break;
            case RANDOM:selectMessageQueue = new RandomSelectMessageQueue();
            break;
            // Any value other than HASH and RANDOM falls back to polling, the default at
            // construction.
            default:selectMessageQueue = new PollingSelectMessageQueue();
            break;
        }
    }
}
