/*
 * Implements the shared sending engine for producers: lifecycle, route lookup and filtering,
 * broker choice with latency-based fault tracking, and send paths for single messages, batches,
 * whole files and files split into pieces. Each send first checks that start has moved the state
 * to RUNNING. It then resolves a TopicPublishInfo through the client instance, picks a
 * TopicBrokerInfo, registers the producer on that broker and hands the request to the client API
 * object. Async variants run the synchronous logic as a task on a sender executor and report
 * through callbacks. File uploads keep a local resume record of file name, hash and broker id
 * until the broker reports completion.
 */
package com.pelbevia.client.producer;

import com.pelbevia.client.common.BalanceMode;
import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.CNTopicZoneDataInfo;
import com.pelbevia.client.common.CNTopicZoneInfo;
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
import com.pelbevia.client.remoting.protocol.ClientMessageData;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.store.LocalFileBalanceStore;
import com.pelbevia.client.store.Store;
import com.pelbevia.client.utils.FileUtils;
import com.pelbevia.client.utils.MessageIdUtils;
import com.pelbevia.client.utils.SnowflakeIdGenerator;
import com.pelbevia.client.utils.Validators;
import com.pelbevia.commons.collections.CollectionUtils;
import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public abstract class TLQProducerAbstract {
    private static Logger log = LoggerFactory.getLogger(TLQProducerAbstract.class);

    /**
     * Lifecycle state. start moves CREATE_JUST to RUNNING, shutdown moves RUNNING to
     * SHUTDOWN_ALREADY, and makeSureStateOK rejects every send unless the state is RUNNING.
     */
    private ServiceState serviceState = ServiceState.CREATE_JUST;
    /**
     * Shared client instance obtained in start. Every route lookup, broker address query,
     * registration and network call goes through it, so only the constructor and the executor
     * accessors work before start has run.
     */
    private TLQClientInstance mQClientFactory;
    /**
     * Per-producer record of broker latency and busy delays. updateFaultItem and updateDelayItem
     * feed it after each attempt, and it is read when a broker is chosen.
     */
    private TLQFaultStrategy mqFaultStrategy = new TLQFaultStrategy();

    private final BlockingQueue<Runnable> asyncSenderThreadPoolQueue;
    /**
     * Fallback pool for async sends, used whenever setAsyncSenderExecutor has not supplied an
     * executor.
     */
    private final ExecutorService defaultAsyncSenderExecutor;
    private ExecutorService asyncSenderExecutor;
    /**
     * Local resume records keyed by file name and hash, each holding the broker id chosen for that
     * upload.
     */
    private final Store store = new LocalFileBalanceStore();
    /**
     * In SERVER balance mode this holds the topic or queue bound at the first successful broker
     * registration. It is empty until then and is never set in CLIENT mode.
     */
    private String oldTopicOrQueue = "";

    public TLQProducerAbstract() {
        // Only ten tasks can wait in this queue. Once it is full and every thread is busy, the
        // CallerRunsPolicy below makes the submitting thread run the task itself, so an async send
        // call can block its caller for the whole send.
        this.asyncSenderThreadPoolQueue = new LinkedBlockingQueue<Runnable>(10);
        // Core and maximum size are both the processor count, so the pool never grows past it, and
        // the 60000 ms keep-alive only applies to threads above the core size.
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
                        // Threads are numbered from 1 within this pool, giving names such as
                        // AsyncSenderFileExecutor_1.
                        return new Thread(r, "AsyncSenderFileExecutor_" + this.threadIndex.incrementAndGet());
                    }
                }, new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * The state is set to START_FAILED before any step that can throw. A start that fails part
     * way, for example on an empty name server address, therefore cannot be retried on this
     * object; only a duplicate producer id resets it to CREATE_JUST. Calling start from RUNNING,
     * START_FAILED or SHUTDOWN_ALREADY throws.
     */
    public void start(boolean startFactory, ClientConfig clientConfig, TLQProducerInner producer) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        switch (this.serviceState) {
            case CREATE_JUST:
                this.serviceState = ServiceState.START_FAILED;
                // The client instance is fetched before the address check, so it is obtained even
                // when the check then fails.
                this.mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(clientConfig, producer.getClientRegisterType());
                if (Validators.isEmpty(clientConfig.getNamesrvAddr())) {
                    throw new TLQClientException("管理节点地址不能为空!", null);
                }
                log.info("the producer [{}] start beginning.", producer.getProducerId());

                // Producer id, group and the client id of the shared instance are validated before
                // the producer is registered locally, so an invalid id leaves nothing registered.
                checkConfig(producer.getProducerGroupName(), mQClientFactory.getClientId(), producer.getProducerId());
                // Local registration is keyed by producer id, and false means that id is already
                // taken. The state then goes back to CREATE_JUST so that start can be called
                // again.
                boolean registerOK = mQClientFactory.registerProducer(producer.getProducerId(), producer);
                if (!registerOK) {
                    this.serviceState = ServiceState.CREATE_JUST;
                    log.error("The producer producerId [" + producer.getProducerId() + "] has been created before, specify another name please.");
                    throw new TLQClientException("The producer producerId [" + producer.getProducerId() + "] has been created before, specify another name please.", null);
                }

                // When startFactory is false the shared instance is not started here.
                if (startFactory) {
                    mQClientFactory.start();
                }

                log.info("the producer [{}] start OK. ", producer.getProducerId());
                this.serviceState = ServiceState.RUNNING;
                break;
            case RUNNING:
            case START_FAILED:
            case SHUTDOWN_ALREADY:
                log.error("The producer service state not OK, maybe started once, " + this.serviceState);
                throw new TLQClientException("The producer service state not OK, maybe started once, " + this.serviceState, null);
            default:
                break;
        }
        // In CLIENT balance mode the fault strategy's latency-based avoidance is switched on. This
        // runs only on the successful path, because every other listed state throws in the switch.
        if (mQClientFactory.getBalanceMode() == BalanceMode.CLIENT) {
            this.getMqFaultStrategy().setSendLatencyFaultEnable(true);
        }
        // Only TCP producers fetch routes and register with brokers during start. Other protocols
        // register on their first send, and producerRegisterToBroker skips registration entirely
        // for UDP.
        if (ProtocolType.TCP == producer.getProtocolType()) {
            //从管理面获取topic相关路由
            //当发送不存在的topic的时候，通过此步骤可判断topic是否存在并且初始化producer id和broker映射关系
            TopicPublishInfo topicPublishInfo = updateTopicSubscribeInfoWhenSubscriptionChanged(producer, mQClientFactory.getBalanceMode());
            // Registration with every broker happens here only in CLIENT mode with a non-empty
            // route. In SERVER mode registration waits for the first send, because
            // producerRegisterToBroker then binds the topic or queue being sent to.
            if (topicPublishInfo != null && topicPublishInfo.getTopicBrokerInfos() != null && !topicPublishInfo.getTopicBrokerInfos().isEmpty() && mQClientFactory.getBalanceMode() == BalanceMode.CLIENT) {
                boolean register = registerProducerAllBroker(topicPublishInfo.getTopicBrokerInfos(), producer);
                if (!register) {
                    log.error("The producer producerId[" + producer.getProducerId() + "] register to broker failed.");
                    throw new TLQClientException("The producer producerId[" + producer.getProducerId() + "] register to broker failed.", null);
                }
            }
            // Periodic work of the client instance starts only for TCP producers, and only after
            // any broker registration above succeeded.
            mQClientFactory.startWorkScheduledTask();
        }
    }

    /**
     * Looks up the route of a default name for this producer's mode and returns null outside
     * CLIENT mode, in which case start skips broker registration.
     */
    private TopicPublishInfo updateTopicSubscribeInfoWhenSubscriptionChanged(TLQProducerInner producer, BalanceMode balanceMode) throws TLQClientException {
        if (balanceMode == BalanceMode.CLIENT) {
            // In CLIENT mode tryToFindTopicPublishInfo maps every topic to DEFAULT_TLQ9_TOPIC and
            // every queue to DEFAULT_TLQ9_QUEUE, so the route for these names is the one every
            // send of this producer uses.
            String topicOrQueue = producer.getModeType() == ModeType.TOPIC ? "DEFAULT_TLQ9_TOPIC" : "DEFAULT_TLQ9_QUEUE";
            TopicMapping topicMapping = TopicMapping.getProducerTopicMapping(producer.getDomain(),
                    producer.getModeType(),
                    topicOrQueue,
                    producer.getPutGet(),
                    producer.getProducerId(),
                    producer.getProducerGroupName());
            return mQClientFactory.tryToFindTopicPublishInfo(topicMapping);
        }
        return null;
    }

    ///到所有broker 进行 producer id注册
    private boolean registerProducerAllBroker(List<TopicBrokerInfo> brokerInfoSet, TLQProducerInner producer) throws TLQClientException {
        boolean register = false;
        if (brokerInfoSet == null || brokerInfoSet.isEmpty()) {
            throw new TLQClientException("No route info of this producer [" + producer.getProducerId() + "]", null);
        } else {
            for (TopicBrokerInfo brokerInfo : brokerInfoSet) {
                register = producerRegisterToBroker(brokerInfo, producer, "");
            }
            return register;
        }
    }

    /**
     * Undoes start, but only from RUNNING. It removes the local registration, unregisters from all
     * brokers for TCP producers, shuts down the executor passed in and, if asked, the shared
     * client instance. In any other state it does nothing, so a second shutdown is harmless, and
     * after SHUTDOWN_ALREADY start throws.
     */
    public void shutdown(boolean shutdownFactory, TLQProducerInner producer, ExecutorService defaultAsyncSenderExecutor) {
        switch (this.serviceState) {
            case RUNNING:
                mQClientFactory.unregisterProducer(producer.getProducerId());
                if (producer.getProtocolType() == ProtocolType.TCP) {
                    unRegisterProducerAllBroker(producer.getProducerId());
                }
                // Already queued tasks still finish but no new ones are accepted. The argument is
                // what gets shut down, not necessarily this object's default pool.
                defaultAsyncSenderExecutor.shutdown();
                if (shutdownFactory) {
                    mQClientFactory.shutdown();
                }
                log.info("the producer [{}] shutdown OK", producer.getProducerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
            default:
                break;
        }
    }

    /**
     * Overload without a broker selector, so the fault strategy always chooses the broker.
     */
    protected SendBatchResult sendBatchDefaultImpl(Collection<Message> messages, final CommunicationMode communicationMode, final SendBatchCallback sendCallback, final long timeout, TLQProducerInner producerInner)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return sendBatchDefaultImpl(messages, communicationMode, sendCallback, timeout, producerInner, Optional.empty());
    }

    /**
     * SYNC mode makes 1 + retryTimesWhenSendFailed attempts and ASYNC and ONEWAY make one, so with
     * retryTimesWhenSendFailed 2 a SYNC batch gets up to 3 attempts. The same BatchMessage, with
     * one batch id, goes out on every attempt. When attempts run out without an early return, the
     * last result is returned, which may be null or not SEND_OK.
     */
    protected SendBatchResult sendBatchDefaultImpl(Collection<Message> messages, final CommunicationMode communicationMode, final SendBatchCallback sendCallback, final long timeout, TLQProducerInner producerInner, Optional<BrokerSelector> brokerSelector)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        this.makeSureStateOK();

        // The client instance derives one topic or queue name from the whole collection, and that
        // single name drives every route lookup for the batch.
        String topicOrQueue = mQClientFactory.getBatchMessageTopic(messages);
        // 获取对应域下topic路由是否存在，如果不存在返回一个没有返回码的topic路由信息
        TopicPublishInfo topicPublishInfo = this.tryToFindTopicPublishInfo(producerInner, topicOrQueue,
                RouteFilterPolicy.getRoutePolicy(true, producerInner.getModeType().equals(ModeType.TOPIC)));
        // The batch is built, and message ids assigned, before the route is checked. Ids are
        // therefore set even when the method then throws for lack of a route.
        BatchMessage msg = getBatchMessage(messages, mQClientFactory.getClientId(), producerInner);
        if (topicPublishInfo != null && topicPublishInfo.ok()) {
            SendBatchResult sendResult = null;
            TopicBrokerInfo mq = null;
            final int timesTotal = communicationMode == CommunicationMode.SYNC ? 1 + producerInner.getRetryTimesWhenSendFailed() : 1;
            //重试机制
            for (int times = 0; times < timesTotal; times++) {
                //当第1次不成功时,需要重新查询topicpublish信息
                if (times > 0) {
                    // Attempts after the first fetch the route again, so brokers removed or
                    // re-registered during earlier attempts are taken into account.
                    topicPublishInfo = this.tryToFindTopicPublishInfo(producerInner, topicOrQueue, RouteFilterPolicy.getRoutePolicy(true, producerInner.getModeType().equals(ModeType.TOPIC)));
                }
                long beginTimestampFirst = System.currentTimeMillis();
                long beginTimestampPrev = beginTimestampFirst;
                long endTimestamp = beginTimestampFirst;
                // Broker id of the previous attempt, null on the first one, passed to the fault
                // strategy when it chooses a broker.
                String lastBrokerName = null == mq ? null : String.valueOf(mq.getBrokerId());
                final TopicPublishInfo finalTopicPublishInfo = topicPublishInfo;
                // A selector picks the broker whose id it names, if that broker is in the current
                // route; otherwise the fault strategy chooses. Because orElse takes a value, the
                // fault strategy call runs even when the selector matches.
                TopicBrokerInfo mqSelected = brokerSelector.flatMap(r -> finalTopicPublishInfo.getTopicBrokerInfos().stream().filter(tb -> tb.getBrokerId() == r.getBrokerId()).findFirst()).orElse(selectOneMessageQueueForTopicPublishInfo(topicPublishInfo, mQClientFactory.getClientConfig().getUserProxy(), lastBrokerName));
                // Having no broker at all is a client error, thrown at once without another
                // attempt.
                if (mqSelected == null) {
                    log.error("broker节点信息为空!");
                    throw new TLQClientException(10011, "broker节点信息为空!");
                }
                //更新 brokerid
                mq = mqSelected;
                try {
                    beginTimestampPrev = System.currentTimeMillis();
                    long costTime = beginTimestampPrev - beginTimestampFirst;
                    // Elapsed time is measured from the start of this attempt, and the remainder
                    // is passed on as the timeout of the kernel send.
                    if (timeout < costTime) {
                        throw new RemotingTooMuchRequestException("sendBatchPublicMessage call timeout");
                    }
                    sendResult = this.sendBatchKernelImpl(msg, topicOrQueue, mq, communicationMode, sendCallback, topicPublishInfo, timeout - costTime, producerInner);
                    endTimestamp = System.currentTimeMillis();
                    // A completed call counts as a healthy sample for this broker: its latency is
                    // recorded with isolation off, whatever the send status.
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, false);
                    switch (communicationMode) {
                        case ASYNC:
                        case ONEWAY:
                            return sendResult;
                        // A SYNC result that is null or not SEND_OK falls through to the default
                        // branch, and the loop tries again if attempts remain.
                        case SYNC:
                            if (sendResult != null && sendResult.getSendStatus() == SendStatus.SEND_OK) {
                                return sendResult;
                            }
                        default:
                            break;
                    }
                } catch (RemotingException e) {
                    endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, true);
                    log.error(String.format("sendBatchKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s",
                            times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    if ((times + 1) < timesTotal) {
                        continue;
                    }
                    throw e;
                } catch (TLQClientException e) {
                    endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, true);
                    log.error(String.format("sendBatchKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s",
                            times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    throw e;
                } catch (TLQBrokerException e) {
                    endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, true);
                    log.error(String.format("sendBatchKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s",
                            times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    // A producer-not-registered reply drops the broker registration in the client
                    // instance, and the next attempt registers again through the kernel path. On
                    // the last attempt the loop then ends and the last result, possibly null, is
                    // returned instead of an exception.
                    if (ResponseCode.CB_PRODUCER_NOT_REGISTER.ordinal() == e.getResponseCode()) {
                        this.mQClientFactory.removeAndUnRegisterBroker(producerInner.getProducerId(), mq);
                        continue;
                    }
                    throw e;
                } catch (InterruptedException e) {
                    endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, false);
                    log.error(String.format("sendBatchKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s",
                            times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    throw e;
                }
            }
            return sendResult;
        }

        // Reached when the lookup returns null or a route that is not ok.
        log.error("No route info of domain:" + producerInner.getDomain() + " and topic/queue: " + topicOrQueue);
        throw new TLQClientException("No route info of domain:" + producerInner.getDomain() + " and topic/queue: " + topicOrQueue, null);
    }

    /**
     * Wraps the collection in one BatchMessage stamped with the client id, the producer id and a
     * batch id from the Snowflake generator. Each message also gets an id through setMessageInfo.
     */
    private BatchMessage getBatchMessage(Collection<Message> messages, String clientId, TLQProducerInner producerInner) {
        SnowflakeIdGenerator generator = SnowflakeIdGenerator.getInstance();
        long batchId = generator.nextId();

        BatchMessage message = new BatchMessage();
        message.setMessages(messages);
        message.setClientId(clientId);
        message.setProducerId(producerInner.getProducerId());
        message.setBatchId(batchId);
        //添加消息属性
        for (Message msg : messages) {
            setMessageInfo(msg, producerInner);
        }
        return message;
    }

    /**
     * A missing broker address triggers one route refresh and a second lookup; if it is still
     * missing, a client exception says the broker does not exist. Failed registration aborts only
     * SYNC sends. ASYNC passes the callback and retryTimesWhenSendFailed + 1 as its retry budget
     * to the client API, while SYNC and ONEWAY pass no callback and 0.
     */
    private SendBatchResult sendBatchKernelImpl(BatchMessage message, String topicOrQueue, TopicBrokerInfo mq, CommunicationMode communicationMode, SendBatchCallback sendCallback, TopicPublishInfo topicPublishInfo, long timeout, TLQProducerInner producerInner)
            throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException {
        long beginStartTime = System.currentTimeMillis();
        //管理节点查询brokerip
        String brokerAddr = this.mQClientFactory.findBrokerAddressInPublish(mq);
        if (null == brokerAddr) {
            // The refresh result is not used; the call only reloads the client instance's route
            // data so that the second address lookup can succeed.
            tryToFindTopicPublishInfo(producerInner, topicOrQueue, RouteFilterPolicy.getRoutePolicy(true, producerInner.getModeType().equals(ModeType.TOPIC)));
            brokerAddr = this.mQClientFactory.findBrokerAddressInPublish(mq);
        }
        if (brokerAddr != null) {
            boolean result = this.producerRegisterToBroker(mq, producerInner, topicOrQueue);
            if (!result && communicationMode == CommunicationMode.SYNC) {
                log.error("producer [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
                throw new RemotingTooMuchRequestException("producer [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
            }
            try {
                SendBatchResult sendResult = null;
                switch (communicationMode) {
                    case ASYNC:
                        // Time spent on address lookup and registration is taken off the timeout
                        // before the network call. With a timeout of 3000 ms and 120 ms already
                        // spent, the API gets 2880 ms.
                        long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                        if (timeout < costTimeAsync) {
                            throw new RemotingTooMuchRequestException("sendBatchKernelImpl call timeout");
                        }
                        sendResult = this.mQClientFactory.getMQClientAPIImpl().sendBatchMessage(brokerAddr, String.valueOf(mq.getBrokerId()), mq, message, timeout - costTimeAsync, communicationMode, sendCallback, topicPublishInfo, this.mQClientFactory, producerInner.getRetryTimesWhenSendFailed() + 1, producerInner);
                        break;
                    case ONEWAY:
                    case SYNC:
                        long costTimeSync = System.currentTimeMillis() - beginStartTime;
                        if (timeout < costTimeSync) {
                            throw new RemotingTooMuchRequestException("sendBatchKernelImpl call timeout");
                        }
                        sendResult = this.mQClientFactory.getMQClientAPIImpl().sendBatchMessage(brokerAddr, String.valueOf(mq.getBrokerId()), mq, message, timeout - costTimeSync, communicationMode, null, topicPublishInfo, this.mQClientFactory, 0, producerInner);
                        break;
                    default:
                        assert false;
                        break;
                }
                // The chosen broker id is stamped on the result in string form so the caller can
                // see where the batch went.
                if (sendResult != null) {
                    sendResult.setBrokerId(String.valueOf(mq.getBrokerId()));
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
        throw new TLQClientException("The broker not exist", null);
    }

    /**
     * A message gets a generated id only when it has none and allows auto-generation. A null
     * message is ignored, and an existing id is kept, so a resent message keeps the same id.
     */
    protected void setMessageInfo(Message msg, TLQProducerInner producerInner) {
        if (msg != null) {
            if (Validators.isEmpty(msg.getMsgId()) && msg.isMessageIdAutoGeneration()) {
                msg.setMsgId(MessageIdUtils.createMessageId());
            }

        }
    }

    /**
     * Uses the same attempt budget as batches: 1 + retryTimesWhenSendFailed for SYNC, 1 otherwise.
     * Unlike the batch path, remoting and broker failures also drop the cached route for this
     * topic so that the next attempt fetches it again. An ASYNC broker-busy reply also sleeps with
     * a growing backoff.
     */
    protected SendResult sendDefaultImpl(Message msg, final CommunicationMode communicationMode, final SendCallback sendCallback, final long timeout, TLQProducerInner producerInner) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        this.makeSureStateOK();
        Validators.checkMessage(msg, producerInner);

        setMessageInfo(msg, producerInner);
        // 获取对应域下topic路由是否存在，如果不存在返回一个没有返回码的topic路由信息
        TopicPublishInfo topicPublishInfo = tryToFindTopicPublishInfo(producerInner, msg.getTopicOrQueue(), RouteFilterPolicy.getRoutePolicy(true, producerInner.getModeType().equals(ModeType.TOPIC)));
        if (topicPublishInfo != null && topicPublishInfo.ok()) {
            SendResult sendResult = null;
            final int timesTotal = communicationMode == CommunicationMode.SYNC ? 1 + producerInner.getRetryTimesWhenSendFailed() : 1;
            int brokerBusyCount = 0;

            //重试机制
            for (int times = 0; times < timesTotal; times++) {
                //当第1次不成功时,需要重新查询topicpublish信息
                if (times > 0) {
                    topicPublishInfo = tryToFindTopicPublishInfo(producerInner, msg.getTopicOrQueue(), RouteFilterPolicy.getRoutePolicy(true, producerInner.getModeType().equals(ModeType.TOPIC)));
                }
                TopicBrokerInfo mq = null;
                String lastBrokerName = null == mq ? null : String.valueOf(mq.getBrokerId());

                // The broker is chosen anew for each attempt, from the route fetched for that
                // attempt.
                mq = selectOneMessageQueueForTopicPublishInfo(topicPublishInfo, mQClientFactory.getClientConfig().getUserProxy(), lastBrokerName);
                checkBrokerIsBusy(String.valueOf(mq.getBrokerId()));

                long beginTimestampFirst = System.currentTimeMillis();
                long beginTimestampPrev = beginTimestampFirst;
                try {
                    beginTimestampPrev = System.currentTimeMillis();
                    long costTime = beginTimestampPrev - beginTimestampFirst;

                    if (timeout < costTime) {
                        log.error("sendDefaultImpl call timeout");
                        throw new RemotingTooMuchRequestException("sendDefaultImpl call timeout");
                    }
                    //实际向某个具体的broker进行消息发送
                    sendResult = this.sendKernelImpl(msg, mq, communicationMode, sendCallback, topicPublishInfo, timeout - costTime, producerInner);
                    long endTimestamp = System.currentTimeMillis();

                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, false);
                    switch (communicationMode) {
                        case ASYNC:
                        case ONEWAY:
                            return sendResult;
                        case SYNC:
                            // As in the batch path, a SYNC result other than SEND_OK goes on to
                            // another attempt.
                            if (sendResult != null && sendResult.getSendStatus() == SendStatus.SEND_OK) {
                                return sendResult;
                            }
                        default:
                            break;
                    }
                } catch (RemotingException e) {

                    long endTimestamp = System.currentTimeMillis();
                    if (mq != null) {
                        this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, true);
                    }
                    // Dropping the cached route forces the next attempt's lookup to fetch it from
                    // the management side.
                    clearTopicRouteCache(producerInner, msg.getTopicOrQueue());
                    log.error(String.format("sendKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    if ((times + 1) < timesTotal) {
                        continue;
                    }
                    throw e;
                } catch (TLQClientException e) {

                    long endTimestamp = System.currentTimeMillis();
                    if (mq != null) {
                        this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, true);
                    }
                    log.error(String.format("sendKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    throw e;
                } catch (TLQBrokerException e) {
                    long endTimestamp = System.currentTimeMillis();
                    if (mq != null) {
                        this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, true);
                    }
                    clearTopicRouteCache(producerInner, msg.getTopicOrQueue());
                    log.error(String.format("sendKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    // Producer-not-registered drops the broker registration. Unlike the batch
                    // path, the failure then still goes through the busy check and the retry rules
                    // below.
                    if (ResponseCode.CB_PRODUCER_NOT_REGISTER.ordinal() == e.getResponseCode()) {
                        this.mQClientFactory.removeAndUnRegisterBroker(producerInner.getProducerId(), mq);

                    }

                    // The ASYNC busy backoff is 2 to the power of the busy count plus 100 ms,
                    // capped at 60000 ms. The first busy reply waits 102 ms, the second 104 ms and
                    // the tenth 1124 ms; from the sixteenth on the cap applies. The sleep runs on
                    // the sending thread, and the broker's delay window is recorded afterwards for
                    // the fault strategy.
                    if (e.getResponseCode() == ResponseCode.CB_RESOURCE_BUSY.ordinal() && communicationMode == CommunicationMode.ASYNC) {

                        brokerBusyCount++;
                        long delayTime = (long) (Math.pow(2, brokerBusyCount)) + 100L;
                        delayTime = delayTime > 60000 ? 60000 : delayTime;
                        Thread.sleep(delayTime);
                        log.error(String.format("BrokerBusy重试次数：%s, 时间: %s", brokerBusyCount, System.currentTimeMillis()), e);
                        this.updateDelayItem(String.valueOf(mq.getBrokerId()), System.currentTimeMillis(), delayTime);
                    }
                    if ((times + 1) < timesTotal) {
                        continue;
                    }
                    throw e;

                } catch (InterruptedException e) {
                    // Interruption is rethrown at once without retry.
                    long endTimestamp = System.currentTimeMillis();
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), endTimestamp - beginTimestampPrev, false);
                    log.error(String.format("sendKernelImpl exception, 立即重试,重试次数：%s, 响应时间: %sms, Broker: %s", times + 1, endTimestamp - beginTimestampPrev, mq), e);
                    throw e;
                }
            }

            return sendResult;
        }

        log.error("No route info of domain:" + producerInner.getDomain() + " and topic/queue: " + msg.getTopicOrQueue());
        throw new TLQClientException("No route info of domain:" + producerInner.getDomain() + " and topic/queue: " + msg.getTopicOrQueue(), null);
    }

    /**
     * Removes the cached route for this producer's mapping of the topic or queue, so the next
     * tryToFindTopicPublishInfo has to fetch it again.
     */
    private void clearTopicRouteCache(TLQProducerInner producerInner, String topicOrQueue) {

        TopicMapping topicMapping = TopicMapping.getProducerTopicMapping(producerInner.getDomain(),
                producerInner.getModeType(),
                topicOrQueue,
                producerInner.getPutGet(),
                producerInner.getProducerId(),
                producerInner.getProducerGroupName());
        mQClientFactory.removeTopicRouteTable(topicMapping);
    }

    /**
     * Makes one single-message attempt. It resolves the broker address, refreshing the route once
     * if needed, registers the producer and sends with the time left. ASYNC uses the API overload
     * that takes the callback, retry budget, broker id and route, and SYNC and ONEWAY use the
     * shorter overload.
     */
    private SendResult sendKernelImpl(final Message msg, TopicBrokerInfo mq, final CommunicationMode communicationMode, final SendCallback sendCallback, final TopicPublishInfo topicPublishInfo, final long timeout, TLQProducerInner producerInner)
            throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException {
        long beginStartTime = System.currentTimeMillis();
        //从本地路由中查询此broker对应的brokerAddr,若没有从管理节点获取
        String brokerAddr = this.mQClientFactory.findBrokerAddressInPublish(mq);
        if (null == brokerAddr) {
            tryToFindTopicPublishInfo(producerInner, msg.getTopicOrQueue(), RouteFilterPolicy.getRoutePolicy(true, producerInner.getModeType().equals(ModeType.TOPIC)));
            brokerAddr = this.mQClientFactory.findBrokerAddressInPublish(mq);
        }

        if (brokerAddr != null) {
            final TopicBrokerInfo finalMq = mq;

            // Registration failure stops only SYNC sends; ASYNC and ONEWAY go ahead and send
            // anyway.
            boolean result = this.producerRegisterToBroker(mq, producerInner, msg.getTopicOrQueue());
            if (!result && communicationMode == CommunicationMode.SYNC) {
                log.error("producer [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
                throw new RemotingTooMuchRequestException("producer [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
            }
            try {
                SendResult sendResult = null;
                switch (communicationMode) {
                    case ASYNC:
                        long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                        if (timeout < costTimeAsync) {
                            throw new RemotingTooMuchRequestException("sendKernelImpl call timeout");
                        }

                        sendResult = this.mQClientFactory.getMQClientAPIImpl().sendMessage(brokerAddr, mq, msg, timeout - costTimeAsync, communicationMode, sendCallback, this.mQClientFactory, producerInner.getRetryTimesWhenSendFailed() + 1, String.valueOf(finalMq.getBrokerId()), topicPublishInfo, producerInner);
                        break;
                    case ONEWAY:
                    case SYNC:
                        long costTimeSync = System.currentTimeMillis() - beginStartTime;
                        if (timeout < costTimeSync) {
                            throw new RemotingTooMuchRequestException("sendKernelImpl call timeout");
                        }
                        sendResult = this.mQClientFactory.getMQClientAPIImpl().sendMessage(brokerAddr, mq, msg, timeout - costTimeSync, this.mQClientFactory, communicationMode, producerInner);
                        break;
                    default:
                        assert false;
                        break;
                }
                if (sendResult != null) {
                    sendResult.setBrokerId(String.valueOf(mq.getBrokerId()));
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
        throw new TLQClientException("The broker not exist", null);
    }

    /**
     * Builds the upload unit for the file range from startPosition to endPosition, together with
     * its hashes, sizes, piece index, the producer's resume mode, domain, properties and message
     * id.
     */
    private SplitFileMessage getSplitFileMessage(FileMessage msg, long startPosition, long endPosition, long realFileSize, long originalSize, int index, String fileHash, String splitFileHash, TLQProducerInner producerInner) {
        SplitFileMessage message = new SplitFileMessage();
        message.setFileAttr(0);
        message.setTopicOrQueue(msg.getTopicOrQueue());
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
        // 不超过4M的文件整体读入消息体
        if (msg.getFile().length() <= 4194304L) {
            byte[] fileData = FileUtils.getFileData(msg.getFile(), startPosition, msg.getFile().length());
            message.setBody(fileData);
            message.setUploadSize(msg.getFile().length());
            message.setBigFile(false);
        }
        // The resume mode enum is sent as its ordinal.
        message.setBreakPointTrans(producerInner.getBreakPointTrans().ordinal());
        message.setPosition(startPosition);
        message.setProducerID(producerInner.getProducerId());
        message.setDomain(producerInner.getDomain());
        message.setProperties(msg.getProperties());
        message.setAttr(msg.getAttr());
        message.setMsgId(msg.getMsgId());
        message.setProperties(msg.getProperties());
        return message;
    }

    public ExecutorService getAsyncSenderExecutor() {
        // Returns the custom executor if one was set, otherwise the default pool.
        return (null == asyncSenderExecutor ? defaultAsyncSenderExecutor : asyncSenderExecutor);
    }

    /**
     * Passing null goes back to the default pool. A custom executor is only shut down if the
     * caller passes it to shutdown.
     */
    public void setAsyncSenderExecutor(ExecutorService asyncSenderExecutor) {
        this.asyncSenderExecutor = asyncSenderExecutor;
    }

    public void sendBatchAsync(final Collection<Message> messages, final SendBatchCallback sendCallback, final long timeout, TLQProducerInner producerInner)
            throws TLQClientException, RemotingException, InterruptedException {
        this.sendBatchAsync(messages, sendCallback, timeout, producerInner, Optional.empty());
    }

    /**
     * Queues the batch on the sender executor and returns at once. The timeout also covers queue
     * time: with 3000 ms and 500 ms spent waiting in the queue, the send gets 2500 ms. A task that
     * starts after the deadline reports a timeout to the callback without sending, and every
     * failure reaches the callback rather than the caller.
     */
    public void sendBatchAsync(final Collection<Message> messages, final SendBatchCallback sendCallback, final long timeout, TLQProducerInner producerInner, Optional<BrokerSelector> brokerSelector)
            throws TLQClientException, RemotingException, InterruptedException {
        final long beginStartTime = System.currentTimeMillis();
        ExecutorService executor = this.getAsyncSenderExecutor();
        try {
            executor.submit(new Runnable() {
                @SuppressWarnings("rawtypes")
                @Override
                public void run() {
                    long costTime = System.currentTimeMillis() - beginStartTime;
                    if (timeout > costTime) {
                        try {
                            sendBatchDefaultImpl(messages, CommunicationMode.ASYNC, sendCallback, timeout - costTime, producerInner, brokerSelector);
                        } catch (Exception e) {
                            sendCallback.onException(e);

                        }
                    } else {
                        sendCallback.onException(
                                new RemotingTooMuchRequestException("DEFAULT ASYNC sendBatch call timeout"));

                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // Only submission refusal reaches the caller. With the default pool's CallerRunsPolicy
            // this happens only after that pool is shut down, whereas a custom executor may refuse
            // at any time.
            throw new TLQClientException("executor rejected ", e);
        }
    }

    /**
     * Follows the same pattern as sendBatchAsync for one message: queue time counts against the
     * timeout, and every error, including a missing route, goes to the callback.
     */
    public void sendAsync(final Message msg, final SendCallback sendCallback, final long timeout, TLQProducerInner producerInner)
            throws TLQClientException {
        final long beginStartTime = System.currentTimeMillis();
        ExecutorService executor = this.getAsyncSenderExecutor();
        try {
            executor.submit(() -> {
                long costTime = System.currentTimeMillis() - beginStartTime;
                if (timeout > costTime) {
                    try {
                        sendDefaultImpl(msg, CommunicationMode.ASYNC, sendCallback, timeout - costTime, producerInner);
                    } catch (Exception e1) {
                        sendCallback.onException(e1);
                    }
                } else {
                    sendCallback.onException(new RemotingTooMuchRequestException("DEFAULT ASYNC send call timeout"));
                }
            });
        } catch (RejectedExecutionException e) {
            throw new TLQClientException("executor rejected ", e);
        }
    }


    /**
     * Queues a single-request file upload. The remaining time becomes the upload timeout, and
     * every failure goes to the callback.
     */
    public void sendFileAsync(final FileMessage message, final SendFileCallback callback, final long timeout, TLQProducerInner producerInner)
            throws TLQClientException {
        ExecutorService executor = this.getAsyncSenderExecutor();
        final long beginStartTime = System.currentTimeMillis();
        try {
            executor.submit(new Runnable() {
                @SuppressWarnings("rawtypes")
                @Override
                public void run() {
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
            throw new TLQClientException("AsyncSenderFileExecutor executor rejected ", e);
        }
    }


    /**
     * Queues a split-file upload. Unlike the other async methods it passes the full timeout, not
     * the remainder. It also hands the same sender executor to sendMultiFileDefaultImpl, which
     * runs the pieces there while this task waits for them.
     */
    public void sendMultiFileAsync(final FileMessage message, final SendFileCallback callback, final long timeout, TLQProducerInner producerInner)
            throws Exception {
        ExecutorService executor = this.getAsyncSenderExecutor();
        final long beginStartTime = System.currentTimeMillis();
        try {
            executor.submit(new Runnable() {
                @SuppressWarnings("rawtypes")
                @Override
                public void run() {
                    long costTime = System.currentTimeMillis() - beginStartTime;
                    if (timeout > costTime) {
                        try {
                            sendMultiFileDefaultImpl(message, CommunicationMode.ASYNC, callback, producerInner, getAsyncSenderExecutor(), timeout);
                        } catch (Exception e) {
                            callback.onException(e);
                        }
                    } else {
                        callback.onException(
                                new RemotingTooMuchRequestException("DEFAULT ASYNC sendMultiFile call timeout"));
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            throw new TLQClientException("AsyncSenderFileExecutor executor rejected ", e);
        }
    }


    //根据brokerId查找对应的broker
    protected TopicBrokerInfo findTopicBrokerInfoForBrokerId(List<TopicBrokerInfo> topicBrokerInfos, String brokerId) {
        TopicBrokerInfo mqSelected = null;

        for (TopicBrokerInfo brokerInfo : topicBrokerInfos) {
            if (brokerId.equals(String.valueOf(brokerInfo.getBrokerId()))) {
                mqSelected = brokerInfo;
                break;
            }
        }
        return mqSelected;
    }

    /**
     * Uploads a whole file as one unit to one broker, resuming on the broker recorded for an
     * earlier upload with the same name and hash. Routes are looked up with false as the route
     * policy's first argument, where message sends pass true. SYNC returns the first completed
     * upload result, while ASYNC reports it through onSuccess and leaves the loop. The hash is the
     * file name's hashCode as a string unless MD5 checking is on.
     */
    protected SendFileResult sendFileDefaultImpl(final FileMessage msg, final CommunicationMode communicationMode, final SendFileCallback sendCallback, TLQProducerInner producerInner, final long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        this.makeSureStateOK();
        Validators.checkFileMessage(msg, producerInner);
        setMessageInfo(msg, producerInner);
        // 获取对应域下topic路由是否存在，如果不存在返回一个没有返回码的topic路由信息
        TopicPublishInfo topicPublishInfo = tryToFindTopicPublishInfo(producerInner, msg.getTopicOrQueue(), RouteFilterPolicy.getRoutePolicy(false, producerInner.getModeType().equals(ModeType.TOPIC)));
        if (topicPublishInfo != null && topicPublishInfo.ok()) {
            SendFileResult sendResult = null;

            TopicBrokerInfo mq = null;
            final int timesTotal = communicationMode == CommunicationMode.SYNC ? 1 + producerInner.getRetryTimesWhenSendFailed() : 1;
            int brokerBusyCount = 0;
            //重试机制
            for (int times = 0; times < timesTotal; times++) {
                String brokerAddr = null;
                if (times > 0) {
                    topicPublishInfo = tryToFindTopicPublishInfo(producerInner, msg.getTopicOrQueue(), RouteFilterPolicy.getRoutePolicy(false, producerInner.getModeType().equals(ModeType.TOPIC)));
                }
                try {
                    String lastBrokerName = null == mq ? null : String.valueOf(mq.getBrokerId());
                    // A null selection moves on to the next attempt. If it was the last one, the
                    // method returns the current result, which may be null.
                    TopicBrokerInfo mqSelected = selectOneMessageQueueForTopicPublishInfo(topicPublishInfo, mQClientFactory.getClientConfig().getUserProxy(), lastBrokerName);
                    if (mqSelected == null) {
                        continue;
                    }
                    mq = mqSelected;
                    String hash = String.valueOf(msg.getFile().getName().hashCode());
                    if (this.mQClientFactory.getClientConfig().isCheckFileMD5()) {
                        hash = FileUtils.getFileMD5(msg.getFile());
                    }

                    //获取本地存储中保存的上次断点续传选择的brokerId
                    String oldBrokerId = store.load(msg.getFile().getName(), hash);
                    if (!Validators.isEmpty(oldBrokerId)) {
                        //根据断点续传本地存储中保存的上次选择的brokerId，继续查询其brokerAddr
                        mq = findTopicBrokerInfoForBrokerId(topicPublishInfo.getTopicBrokerInfos(), oldBrokerId);
                        if (mq == null) {
                            log.error("当前文件名称[" + msg.getFile().getName() + "]断点续传对应的brokerId[" + oldBrokerId + "]不存在");
                            throw new TLQClientException("当前文件[" + msg.getFile().getName() + "]断点续传对应的brokerId[" + oldBrokerId + "]不存在", null);
                        }
                    }

                    String oldHash = store.getFileHash(msg.getFile().getName());
                    // A stored hash that differs means a file with this name is already partly
                    // uploaded with other content. FILE_EXIST is reported to the callback, if
                    // there is one, and the method returns.
                    if (!Validators.isEmpty(oldHash) && !oldHash.equals(hash)) {
                        log.info("查找到断点续传文件[{}],文件hash[{}]与需要断点续传的文件hash[{}]不一样", msg.getFile().getName(), hash, oldHash);
                        sendResult = new SendFileResult(SendStatus.FILE_EXIST);
                        if (sendCallback != null) {
                            sendCallback.onSuccess(sendResult);
                        }
                        return sendResult;
                    }
                    // The whole file is one unit: range 0 to the file length, real and original
                    // size both equal to the length, index 0, and the file hash doubling as the
                    // piece hash.
                    SplitFileMessage message = getSplitFileMessage(msg, 0, msg.getFile().length(), msg.getFile().length(), msg.getFile().length(), 0, hash, hash, producerInner);

                    log.info("producer开始向broker 【{}】上传文件,文件名称【{}】,文件路径【{}】,文件大小【{}】,文件hash【{}】 ", IpUtils.getAddr(mq), message.getFileName(), message.getFilePath(), message.getRealFileSize(), message.getFileHash());

                    // No UploadFileTask is passed, so chunk streaming on this path cannot be
                    // cancelled and runs until it ends or fails.
                    sendResult = this.sendFileKernelImpl(message, mq, communicationMode, null, producerInner, timeout);
                    if (sendResult != null) {
                        sendResult.setBrokerId(String.valueOf(mq.getBrokerId()));
                    }
                    switch (communicationMode) {
                        case ASYNC:
                            if (sendCallback != null) {
                                sendCallback.onSuccess(sendResult);
                            }
                            continue;
                        case SYNC:
                            return sendResult;
                        default:
                            break;
                    }
                } catch (RemotingException e) {
                    log.error(String.format("sendFileKernelImpl exception, 立即重发, 重发次数: %s, Broker: %s", times + 1, brokerAddr), e);
                    if ((times + 1) < timesTotal) {
                        continue;
                    }
                    throw e;
                } catch (InterruptedException e) {
                    log.error(String.format("sendFileKernelImpl exception, 立即重发, 重发次数: %s, Broker: %s", times + 1, brokerAddr), e);
                } catch (TLQBrokerException e) {
                    log.error(String.format("sendFileKernelImpl exception, 立即重发, 重发次数: %s, Broker: %s", times + 1, brokerAddr), e);
                    if (ResponseCode.CB_PRODUCER_NOT_REGISTER.ordinal() == e.getResponseCode()) {
                        this.mQClientFactory.removeAndUnRegisterBroker(producerInner.getProducerId(), mq);

                    } else if (ResponseCode.CB_RESOURCE_BUSY.ordinal() == e.getResponseCode()) {
                        brokerBusyCount++;
                        log.error(String.format("brokerBusy重发次数：%s", brokerBusyCount));
                    }
                    if ((times + 1) < timesTotal) {
                        continue;
                    }
                    throw e;
                } catch (TLQClientException e) {
                    log.error(String.format("sendFileKernelImpl exception, 立即重发, 重发次数: %s, Broker: %s", times + 1, brokerAddr), e);
                    // Client errors stop retrying and are thrown to the caller.
                    throw e;
                }
            }

            return sendResult;
        }

        log.error("No route info of domain:" + producerInner.getDomain() + " and topic/queue: " + msg.getTopicOrQueue());
        throw new TLQClientException("No route info of domain:" + producerInner.getDomain() + " and topic/queue: " + msg.getTopicOrQueue(), null);
    }

    //普通文件发送
    private SendFileResult sendFileKernelImpl(final SplitFileMessage msg, TopicBrokerInfo mq, final CommunicationMode communicationMode, final UploadFileTask task, TLQProducerInner producerInner, final long timeout)
            throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException, IOException {

        // Opens or resumes an upload on one broker. The resume record is written before the first
        // request and removed once the broker reports the file complete. A small file ends with
        // the first reply. For a big file the reply carries the broker's offset and a type, and
        // breakContinueFile sends the rest. Failed registration throws in every mode, and a null
        // response gives a null result.
        long beginTimestampFirst = System.currentTimeMillis();
        long beginTimestampPrev = beginTimestampFirst;
        String brokerAddr = this.mQClientFactory.findBrokerAddressInPublish(mq);
        if (null == brokerAddr) {
            tryToFindTopicPublishInfo(producerInner, msg.getTopicOrQueue(), RouteFilterPolicy.getRoutePolicy(false, producerInner.getModeType().equals(ModeType.TOPIC)));
            brokerAddr = this.mQClientFactory.findBrokerAddressInPublish(mq);
        }

        if (brokerAddr != null) {
            boolean result = this.producerRegisterToBroker(mq, producerInner, msg.getTopicOrQueue());
            if (!result) {
                throw new RemotingTooMuchRequestException("producer [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
            }

            SendFileResult sendResult = null;
            switch (communicationMode) {
                case ASYNC:
                case SYNC:
                    beginTimestampPrev = System.currentTimeMillis();
                    long costTime = beginTimestampPrev - beginTimestampFirst;
                    if (timeout < costTime) {
                        throw new RemotingTooMuchRequestException("sendFile call timeout");
                    }
                    //断点续传的信息存在本地文件中(文件名；文件hash；上一次选择的brokerId)
                    store.persist(msg.getFileName(), msg.getFileHash(), String.valueOf(mq.getBrokerId()));
                    FileChannel fileChannel = null;
                    RemotingCommand response = mQClientFactory.getMQClientAPIImpl().sendFileMessage(brokerAddr, msg, timeout - costTime, this.mQClientFactory, 1012);
                    if (response != null) {
                        if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
                            ClientMessageData.CBSendFileResponse sendFileResponse = (ClientMessageData.CBSendFileResponse) response.getMessage();
                            log.info("broker 返回已经上传的文件偏移量offset:" + sendFileResponse.getFileOffset());
                            beginTimestampPrev = System.currentTimeMillis();
                            costTime = beginTimestampPrev - beginTimestampFirst;
                            if (timeout < costTime) {
                                throw new RemotingTooMuchRequestException("sendFile call timeout");
                            }
                            if (sendFileResponse != null) {
                                if (!msg.isBigFile()) {
                                    log.info("The file is less than 4M, and the transfer has been completed");
                                    log.info(" FileId:[{}],MsgId:[{}],Domain:[{}],TopicOrQueue:[{}],FileBodySize:[{}]---->Broker:[{}]  [{}]", msg.getFileId(), msg.getMsgId(), msg.getDomain(), msg.getTopicOrQueue(), msg.getBody().length, brokerAddr, response.getRemark());
                                    // The first request already carried the whole small file, so
                                    // the record is removed and success returned straight away.
                                    store.remove(msg.getFileName(), msg.getFileHash(), String.valueOf(mq.getBrokerId()));
                                    return new SendFileResult(SendStatus.SEND_OK, sendFileResponse.getMsgID(), sendFileResponse.getFileID());
                                } else {
                                    fileChannel = FileChannel.open(msg.getFile().toPath(), StandardOpenOption.READ);
                                    try {
                                        switch (sendFileResponse.getType()) {
                                            case 0:
                                                // Type 0 adds the offset to the current position.
                                                // With position 0, end 10485760 and offset 4194304,
                                                // streaming resumes at 4194304; an offset of
                                                // 10485760 or more means the broker holds
                                                // everything, and SEND_OK is returned.
                                                if (msg.getPosition() + sendFileResponse.getFileOffset() >= msg.getEndPosition()) {
                                                    store.remove(msg.getFileName(), msg.getFileHash(), String.valueOf(mq.getBrokerId()));
                                                    return new SendFileResult(SendStatus.SEND_OK, sendFileResponse.getMsgID(), sendFileResponse.getFileID());
                                                }
                                                msg.setPosition(msg.getPosition() + sendFileResponse.getFileOffset());
                                                sendResult = breakContinueFile(sendFileResponse.getFileID(), sendFileResponse.getMsgID(), brokerAddr, fileChannel, msg, mq, task, producerInner, timeout - costTime);
                                                break;
                                            case 1:
                                                // Type 1 reports a complete file as FILE_EXIST. A
                                                // partial file resumes at startPosition plus the
                                                // offset, so the offset is measured from the piece
                                                // start rather than from the current position.
                                                if (msg.getPosition() + sendFileResponse.getFileOffset() >= msg.getEndPosition()) {
                                                    store.remove(msg.getFileName(), msg.getFileHash(), String.valueOf(mq.getBrokerId()));
                                                    return new SendFileResult(SendStatus.FILE_EXIST);
                                                }
                                                msg.setPosition(msg.getStartPosition() + sendFileResponse.getFileOffset());
                                                sendResult = breakContinueFile(sendFileResponse.getFileID(), sendFileResponse.getMsgID(), brokerAddr, fileChannel, msg, mq, task, producerInner, timeout - costTime);
                                                break;
                                            default:
                                                log.error("文件传输返回type错误 [type=]" + sendFileResponse.getType());
                                                throw new TLQBrokerException(-1, "文件传输返回type错误 [type=]" + sendFileResponse.getType());
                                        }
                                    } finally {
                                        // The channel is closed in finally, whether streaming ends
                                        // normally, returns early or throws.
                                        fileChannel.close();
                                    }
                                }
                            }
                        } else {
                            // Any non-success status becomes a TLQBrokerException carrying that
                            // code, so the callers' not-registered and busy handling can act on
                            // it.
                            log.error("send file message exception 错误码:{},异常信息: {}", response.getStatusCode(), response.getRemark());
                            throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode()));
                        }
                    }
                    break;
                default:
                    break;
            }

            return sendResult;
        }

        throw new TLQClientException("send file to broker info is null ", null);
    }

    /**
     * Streams the rest of a big file from the message's position in chunks of at most 4194304
     * bytes, one synchronous request per chunk. It stops when the broker reports the end, a chunk
     * fails or the task is cancelled. This method sets the first chunk size, and sendSyncFile
     * moves the position and sets the next size after each accepted chunk. It returns null only
     * when cancellation stops the loop.
     */
    private SendFileResult breakContinueFile(long fileId, String msgId, String brokerAddr, FileChannel fileChannel, SplitFileMessage msg, TopicBrokerInfo mq, UploadFileTask task, TLQProducerInner producerInner, long timeout) throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException, IOException {
        //修改每次传输的最后一段文件的大小
        if (msg.getPosition() + msg.getUploadSize() >= msg.getEndPosition()) {
            msg.setUploadSize(msg.getEndPosition() - msg.getPosition());
        } else {
            //文件分片上传
            msg.setUploadSize(4194304L);
        }

        long beginTimestampFirst = System.currentTimeMillis();
        long beginTimestampPrev = beginTimestampFirst;
        int sendFileTotal = 1;
        boolean continueSend = true;
        // The task is null for a whole-file upload, which therefore cannot be stopped. For split
        // uploads the cancel flag is checked before each chunk, so cancellation takes effect
        // between chunks, not during one.
        while (continueSend && (task == null || (task != null && !task.canceld))) {
            Exception exception = null;
            // Maps exactly the chunk range read-only and copies it into a new array for the body.
            // The message id and file id from the broker's first reply go on every chunk.
            MappedByteBuffer map = fileChannel.map(FileChannel.MapMode.READ_ONLY, msg.getPosition(), msg.getUploadSize()).load();
            map.asReadOnlyBuffer().flip();
            byte[] arr = new byte[map.asReadOnlyBuffer().remaining()];
            map.asReadOnlyBuffer().get(arr);
            msg.setBody(arr);
            msg.setMsgId(msgId);
            msg.setFileId(fileId);
            map.clear();
            beginTimestampPrev = System.currentTimeMillis();
            // The timeout covers the whole streaming loop, so the time elapsed since the loop
            // began is subtracted before each chunk.
            long costTime = beginTimestampPrev - beginTimestampFirst;
            if (timeout < costTime) {
                throw new RemotingTooMuchRequestException("sendFile call timeout");
            }
            log.info("第【{}】次续传文件信息【{}】", sendFileTotal, msg);
            sendFileTotal++;
            FileMessageResult result = sendSyncFile(brokerAddr, msg, exception, producerInner, mq, timeout - costTime);
            switch (result.getFileStatus()) {
                // SEND_CONTINUE loops again with the position and size that sendSyncFile has
                // already advanced.
                case SEND_CONTINUE:
                    continueSend = true;
                    break;
                case SEND_END:
                    store.remove(msg.getFileName(), msg.getFileHash(), String.valueOf(mq.getBrokerId()));
                    return new SendFileResult(SendStatus.SEND_OK, result.getMsgId(), result.getFileId());
                // SEND_FAIL stops streaming with a client exception that keeps the cause. The
                // resume record is left in place, so a later upload of the same file can continue
                // from the same broker.
                case SEND_FAIL:
                    String info = String.format("Send File [%s] times, still failed: [%s],  Topic: %s, Broker: %s",
                            result.getTimes(), result.getException() != null ? result.getException().getMessage() : "", msg.getTopicOrQueue(), mq.toString());
                    log.error(info, result.getException());
                    throw new TLQClientException(info, result.getException());
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Sends one chunk and turns the broker's ack into a FileMessageResult instead of throwing. The
     * result starts as SEND_FAIL, so a null response, a null ack or an unknown ack type ends as
     * SEND_FAIL with no exception attached. Caught exceptions are stored on the result. Producer
     * registration on the broker is checked before each chunk.
     */
    private FileMessageResult sendSyncFile(String brokerAddr, SplitFileMessage msg, Exception exception, TLQProducerInner producerInner, TopicBrokerInfo mq, long timeout) {

        FileMessageResult result = new FileMessageResult(FileStatus.SEND_FAIL);
        try {
            long beginTimestampFirst = System.currentTimeMillis();
            long beginTimestampPrev = beginTimestampFirst;
            exception = null;
            beginTimestampPrev = System.currentTimeMillis();
            long costTime = beginTimestampPrev - beginTimestampFirst;
            if (timeout < costTime) {
                throw new RemotingTooMuchRequestException("sendFile call timeout");
            }
            boolean registerResult = this.producerRegisterToBroker(mq, producerInner, msg.getTopicOrQueue());
            if (!registerResult) {
                throw new RemotingTooMuchRequestException("producer [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
            }

            RemotingCommand fileResponse = mQClientFactory.getMQClientAPIImpl().sendFileMessage(brokerAddr, msg, timeout - costTime, this.mQClientFactory, 1014);
            if (fileResponse != null) {
                if (ResponseCode.CB_SUCCESS.ordinal() == fileResponse.getStatusCode()) {
                    ClientMessageData.MessageFileAck messageFileAck = (ClientMessageData.MessageFileAck) fileResponse.getMessage();
                    if (messageFileAck != null) {
                        switch (messageFileAck.getType()) {
                            case 0:
                                // On a type 0 ack, an offset at or past the end finishes the
                                // upload with the message's own id. Otherwise the position moves
                                // by the chunk just sent, not by the ack offset, and the next size
                                // is trimmed. From position 4194304 with size 4194304 and end
                                // 10485760, the next chunk starts at 8388608 and is 2097152 bytes
                                // long.
                                if (messageFileAck.getFileOffset() >= msg.getEndPosition()) {
                                    result.setFileStatus(FileStatus.SEND_END);
                                    result.setMsgId(msg.getMsgId());
                                    result.setFileId(messageFileAck.getFileID());
                                } else {
                                    msg.setPosition(msg.getPosition() + msg.getUploadSize());
                                    //修改每次传输的最后一段文件的大小
                                    if (msg.getPosition() + msg.getUploadSize() >= msg.getEndPosition()) {
                                        msg.setUploadSize(msg.getEndPosition() - msg.getPosition());
                                    } else {
                                        msg.setUploadSize(4194304L);
                                    }
                                    result.setFileStatus(FileStatus.SEND_CONTINUE);
                                }
                                log.info("FileName:[{}],FileId:[{}],FileSize:[{}],TopicOrQueue:[{}]---->Broker:[{}],FileStatus:[{}],[{}]", msg.getFileName(), msg.getFileId(), msg.getBody().length, msg.getTopicOrQueue(), brokerAddr, result.getFileStatus(), fileResponse.getRemark());
                                return result;
                            case 1:
                                // A type 1 ack ends the upload at once, taking the message id and
                                // file id from the ack.
                                result.setFileStatus(FileStatus.SEND_END);
                                result.setMsgId(messageFileAck.getMsgID());
                                result.setFileId(messageFileAck.getFileID());
                                log.info("FileName:[{}],FileId:[{}],FileSize:[{}],TopicOrQueue:[{}]---->Broker:[{}],FileStatus:[{}],[{}]", msg.getFileName(), msg.getFileId(), msg.getBody().length, msg.getTopicOrQueue(), brokerAddr, result.getFileStatus(), fileResponse.getRemark());
                                return result;
                            default:
                                break;
                        }
                    }
                } else {
                    throw new TLQBrokerException(fileResponse.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, fileResponse.getStatusCode()));
                }
            }
        } catch (RemotingException e) {
            log.error(String.format("sendFileKernelImpl exception, Broker: %s", brokerAddr), e);
            exception = e;
        } catch (InterruptedException e) {
            log.error(String.format("sendFileKernelImpl exception,  Broker: %s", brokerAddr), e);
            exception = e;
        } catch (TLQBrokerException e) {
            log.error(String.format("sendFileKernelImpl exception, Broker: %s", brokerAddr), e);
            exception = e;
        } catch (TLQClientException e) {
            log.error(String.format("sendFileKernelImpl exception, Broker: %s", brokerAddr), e);
            exception = e;
        }
        if (exception != null) {
            result.setException(exception);
            result.setFileStatus(FileStatus.SEND_FAIL);
        }
        return result;
    }

    /**
     * Sends one message straight to a given host:port, with no route lookup, producer registration
     * or fault tracking. A one-entry route with the fixed broker id 1001 is built and passed to
     * the callback-taking API overload. brokerAddr must contain a colon followed by text, or the
     * split indexing throws. No retry loop runs here; retryTimesWhenSendFailed + 1 goes to the API
     * as its budget.
     */
    protected void sendDirectDefaultImpl(String brokerAddr, final Message msg, final CommunicationMode communicationMode, final SendCallback sendCallback, final long timeout, TLQTopicProducerImpl producerInner)
            throws TLQBrokerException, RemotingException, InterruptedException, TLQClientException {
        this.makeSureStateOK();
        Validators.checkMessage(msg, producerInner);
        setMessageInfo(msg, producerInner);
        TopicBrokerInfo topicBrokerInfo = new TopicBrokerInfo();
        topicBrokerInfo.setIpaddr(IpUtils.IpToInt(brokerAddr.split(":")[0]));
        topicBrokerInfo.setPort(IpUtils.IpToInt(brokerAddr.split(":")[1]));
        topicBrokerInfo.setBrokerId(1001);
        TopicPublishInfo info = new TopicPublishInfo();
        info.getTopicBrokerInfos().add(topicBrokerInfo);
        this.mQClientFactory.getMQClientAPIImpl().sendMessage(brokerAddr, topicBrokerInfo, msg, timeout, communicationMode, sendCallback, this.mQClientFactory, producerInner.getRetryTimesWhenSendFailed() + 1, String.valueOf(topicBrokerInfo.getBrokerId()), info, producerInner);
    }

    /**
     * One piece of a split upload. It runs sendFileKernelImpl with itself as the task, so the
     * streaming loop can see its cancel flag. In sendMultiFileDefaultImpl the started flag lets
     * only one thread run the piece: an executor thread or the waiting thread, whichever wins
     * compareAndSet first.
     */
    static class UploadFileTask implements Callable<SendFileResult> {
        private SplitFileMessage fileMessage;
        private TopicBrokerInfo mq;
        private CommunicationMode communicationMode;
        private TLQProducerAbstract defaultMQProducer;
        private TLQProducerInner producerInner;
        private long timeout;

        /**
         * Set by cancel from another piece's thread and read between chunks; volatile makes the
         * write visible to the streaming thread.
         */
        private volatile boolean canceld = false;
        private final AtomicBoolean started = new AtomicBoolean(false);

        @Override
        public SendFileResult call() throws Exception {
            return this.defaultMQProducer.sendFileKernelImpl(this.fileMessage, this.mq, this.communicationMode, this, this.producerInner, timeout);
        }

        /**
         * Sets the cancel flag once. The check is repeated under a lock on the class, shared by
         * all tasks, so the notice is printed only once even when cancel is called from several
         * threads at the same time.
         */
        public void cancel() {
            if (!canceld) {
                synchronized (UploadFileTask.class) {
                    if (!canceld) {
                        System.out.println(Thread.currentThread().getName() + " canceld  start....");
                        canceld = true;
                    } else {
                        return;
                    }
                }
            } else {
                return;
            }

        }

        public UploadFileTask(SplitFileMessage fileMessage, TopicBrokerInfo mq, CommunicationMode communicationMode, TLQProducerAbstract producer, TLQProducerInner producerInner, long timeout) {
            this.fileMessage = fileMessage;
            this.mq = mq;
            this.communicationMode = communicationMode;
            this.defaultMQProducer = producer;
            this.producerInner = producerInner;
            this.timeout = timeout;
        }
    }

    /**
     * Splits a file into the number of pieces that FileUtils derives from a piece size of
     * 209715200 bytes, uploads them in parallel on the executor and merges the results. Every
     * piece shares the whole-file hash and the chosen broker, with its own range, index and MD5.
     * Unlike sendFileDefaultImpl, no retry loop runs and no resume record is consulted when
     * choosing the broker. Any exception records a fault sample and is rethrown.
     */
    protected SendFileResult sendMultiFileDefaultImpl(final FileMessage msg, final CommunicationMode communicationMode, final SendFileCallback sendCallback, TLQProducerInner producerInner, final ExecutorService executor, final long timeout)
            throws Exception {
        long beginTimestampFirst = System.currentTimeMillis();
        long beginTimestampPrev = beginTimestampFirst;
        this.makeSureStateOK();
        Validators.checkFileMessage(msg, producerInner);
        // 获取对应域下topic路由是否存在，如果不存在返回一个没有返回码的topic路由信息
        TopicPublishInfo topicPublishInfo = tryToFindTopicPublishInfo(producerInner, msg.getTopicOrQueue(), RouteFilterPolicy.getRoutePolicy(false, producerInner.getModeType().equals(ModeType.TOPIC)));
        if (topicPublishInfo != null && topicPublishInfo.ok()) {
            TopicBrokerInfo mq = null;
            SendFileResult sendResult = null;
            String lastBrokerName = null == mq ? null : String.valueOf(mq.getBrokerId());
            TopicBrokerInfo mqSelected = selectOneMessageQueueForTopicPublishInfo(topicPublishInfo, mQClientFactory.getClientConfig().getUserProxy(), lastBrokerName);
            if (mqSelected != null) {
                mq = mqSelected;
                try {
                    long count = FileUtils.getSplitFileNum(msg.getFile(), 209715200L);
                    // The piece count is cast to int, and the piece ranges come from FileUtils.
                    List<SplitFileData> splitFileList = FileUtils.getMultiSplitFileData(msg.getFile(), (int) count);
                    switch (communicationMode) {
                        case ASYNC:
                        case SYNC:
                            //1、拆分文件
                            List<UploadFileTask> taskList = new ArrayList<UploadFileTask>();

                            //文件hash获取
                            String hash = String.valueOf(msg.getFile().getName().hashCode());
                            if (this.mQClientFactory.getClientConfig().isCheckFileMD5()) {
                                hash = FileUtils.getFileMD5(msg.getFile());
                            }

                            beginTimestampPrev = System.currentTimeMillis();
                            long costTime = beginTimestampPrev - beginTimestampFirst;
                            if (timeout < costTime) {
                                throw new RemotingTooMuchRequestException("sendFile call timeout");
                            }

                            for (SplitFileData splitFile : splitFileList) {
                                // A piece's real and original size are both its range length. Each
                                // piece hashes its own range, which reads that part of the file
                                // once more before any upload starts.
                                SplitFileMessage message = getSplitFileMessage(msg, splitFile.getStartPosition(), splitFile.getEndPosition(), splitFile.getEndPosition() - splitFile.getStartPosition(), splitFile.getEndPosition() - splitFile.getStartPosition(), splitFile.getIndex(), hash, FileUtils.getFileMD5(msg.getFile(), splitFile.getStartPosition(), splitFile.getEndPosition()), producerInner);
                                // Every task gets the same budget, the timeout minus the time
                                // spent so far, counted again from when that task begins.
                                taskList.add(new UploadFileTask(message, mq, communicationMode, this, producerInner, timeout - costTime));
                            }
                            //2、开启多线程上传
                            List<CompletableFuture<SendFileResult>> futureList = new ArrayList<CompletableFuture<SendFileResult>>();
                            List<Supplier<SendFileResult>> supplierList = new ArrayList<Supplier<SendFileResult>>();
                            for (UploadFileTask task : taskList) {
                                // A failed piece, whether by exception, null result or
                                // SEND_FAILED, cancels every other piece through callback. Its own
                                // result, null after an exception, is still returned.
                                Supplier<SendFileResult> supplier = new Supplier<SendFileResult>() {
                                    @Override
                                    public SendFileResult get() {
                                        SendFileResult result = null;
                                        try {
                                            result = task.call();
                                        } catch (Exception e) {
                                            log.warn("CompletableFuture supplyAsync 发送文件异常 ", e);
                                            callback(result, task, taskList);
                                        }

                                        if (result == null || result.getSendStatus() == SendStatus.SEND_FAILED) {
                                            log.warn("CompletableFuture supplyAsync 发送文件失败 ");
                                            callback(result, task, taskList);
                                        }
                                        return result;
                                    }
                                };
                                supplierList.add(supplier);
                                // The executor runs the piece only if no thread has claimed it
                                // yet. Otherwise the future completes with null, and the result
                                // comes from the thread that did run it.
                                CompletableFuture<SendFileResult> future = CompletableFuture.supplyAsync(() -> task.started.compareAndSet(false, true) ? supplier.get() : null, executor);
                                futureList.add(future);
                            }
                            //3、合并结果
                            List<SendFileResult> resultList = new ArrayList<SendFileResult>();
                            for (int i = 0; i < futureList.size(); i++) {
                                CompletableFuture<SendFileResult> future = futureList.get(i);
                                // Waits for every piece in order. A piece that no thread has
                                // started yet is run here on this thread, so waiting never depends
                                // on a piece still queued on the executor that runs this method.
                                SendFileResult sendFileResult = taskList.get(i).started.compareAndSet(false, true) ? supplierList.get(i).get() : future.get();
                                resultList.add(sendFileResult);
                            }
                            // The merged result is SEND_OK only if every piece succeeded. Failure
                            // shows up as a SEND_FAILED result rather than an exception, and
                            // onSuccess is called either way.
                            sendResult = getSendFileResult(resultList);
                            if (sendCallback != null) {
                                sendCallback.onSuccess(sendResult);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Any failure is recorded for the broker as 3000 ms of latency with isolation
                    // off before being rethrown.
                    this.updateFaultItem(String.valueOf(mq.getBrokerId()), 3000, false);
                    log.warn(String.format("sendMultiFileDefaultImpl exception, topic: %s, Broker: %s", msg.getTopicOrQueue(), mq), e);
                    throw e;
                }
            }
            // Null when no broker could be selected.
            return sendResult;
        }
        throw new TLQClientException("No route info of this topic: " + msg.getTopicOrQueue(), null);
    }

    /**
     * SEND_FAILED unless every entry is non-null and not SEND_FAILED, in which case the first
     * piece's result stands for the whole file. For three results where the second is null, the
     * count stops at 1 and SEND_FAILED is returned. A null or empty list also gives SEND_FAILED.
     */
    public SendFileResult getSendFileResult(List<SendFileResult> resultList) {
        SendFileResult sendFileResult = new SendFileResult(SendStatus.SEND_FAILED);
        if (resultList == null || resultList.isEmpty()) {
            return sendFileResult;
        }
        int total = 0;
        for (SendFileResult result : resultList) {
            if (result == null || result.getSendStatus() == SendStatus.SEND_FAILED) {
                break;
            } else {
                total++;
            }
        }
        if (total == resultList.size()) {
            sendFileResult = resultList.get(0);
        }
        return sendFileResult;
    }

    /**
     * A failed or missing result cancels every task in the list except the given one; each
     * cancelled piece stops before its next chunk. A successful result changes nothing.
     */
    public static void callback(SendFileResult result, UploadFileTask task, List<UploadFileTask> taskList) {
        if (result == null || result.getSendStatus() == SendStatus.SEND_FAILED) {
            for (UploadFileTask task1 : taskList) {
                if (task1 != task)
                    task1.cancel();
            }
        }

    }

    /**
     * Returns true when the producer id is already registered on the broker or registration
     * succeeds, and UDP skips it. In CLIENT mode the registration carries an empty topic. In
     * SERVER mode it carries the topic or queue being sent to, and the first success binds the
     * producer to that name. Synchronizing on this producer makes the check, the remote call and
     * the binding one step.
     */
    public synchronized boolean producerRegisterToBroker(TopicBrokerInfo brokerInfo, TLQProducerInner producerInner, String topicOrQueue) throws TLQClientException {
        if (ProtocolType.UDP == producerInner.getProtocolType()) {
            return true;
        }
        if (this.mQClientFactory.checkProducerIsRegister(brokerInfo, producerInner.getProducerId())) {
            return true;
        }
        String temp = "";
        switch (this.mQClientFactory.getBalanceMode()) {
            case CLIENT:
                temp = "";
                break;
            case SERVER:
                // Once a name is bound, another name throws only when a broker still needs
                // registration. With A bound, sending to B passes on a broker where the producer
                // is already registered and throws on a new one.
                if (!Validators.isEmpty(oldTopicOrQueue) && !topicOrQueue.equals(oldTopicOrQueue)) {
                    log.error("负载均衡模式 [" + mQClientFactory.getBalanceMode() + "]下producer[" + producerInner.getProducerId() + "]注册时绑定的topicOrQueue[" + oldTopicOrQueue + "]与发送消息时指定的topicOrQueue[" + topicOrQueue + "]不一致");
                    throw new TLQClientException(10008, "负载均衡模式 [" + mQClientFactory.getBalanceMode() + "]下producer[" + producerInner.getProducerId() + "]注册时绑定的topicOrQueue[" + oldTopicOrQueue + "]与发送消息时指定的topicOrQueue[" + topicOrQueue + "]不一致");
                }
                temp = topicOrQueue;
                break;
            default:
                break;
        }
        boolean registerResult = this.mQClientFactory.registerProducerRemoteWithLock(brokerInfo, producerInner.getProducerId(), producerInner.getDomain(), producerInner.getModeType(), temp);
        if (registerResult) {
            // The binding is written only after the remote registration succeeds, so a failed
            // first registration leaves the producer unbound.
            if (this.mQClientFactory.getBalanceMode() == BalanceMode.SERVER && Validators.isEmpty(oldTopicOrQueue)) {
                oldTopicOrQueue = temp;
            }
            return true;
        }
        return false;
    }

    /**
     * Resolves the route for a topic or queue through the client instance and then filters it by
     * policy. In CLIENT mode the real name is checked, then replaced by the default topic or queue
     * name, so every topic of a mode shares one route. In SERVER mode the real name is looked up.
     * Because the method is synchronized, lookups from concurrent sends of this producer run one
     * at a time.
     */
    protected synchronized TopicPublishInfo tryToFindTopicPublishInfo(TLQProducerInner producerInner, String topicOrQueue, RouteFilterPolicy policy) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQBrokerException {
        TopicMapping topicMapping = TopicMapping.getProducerTopicMapping(producerInner.getDomain(),
                producerInner.getModeType(),
                topicOrQueue,
                producerInner.getPutGet(),
                producerInner.getProducerId(),
                producerInner.getProducerGroupName());
        //负载均衡方式是客户端且以topic方式投递时，需要进行topic合法性校验
        if (this.mQClientFactory.getBalanceMode() == BalanceMode.CLIENT && ModeType.TOPIC == producerInner.getModeType()) {
            // Topics are checked against the client instance's topic check table, keyed by topic
            // and domain. On a miss the table is filled from the server for this one topic and
            // read again, and a second miss throws.
            CNTopicZoneDataInfo dataInfo = CNTopicZoneDataInfo.getCNTopicZoneDataInfo(topicMapping.getTopicOrQueue(), producerInner.getDomain());
            CNTopicZoneInfo topicZoneInfo = (CNTopicZoneInfo) this.mQClientFactory.getTopicCheckTable().get(dataInfo);
            if (topicZoneInfo == null) {
                this.mQClientFactory.getTopicListOfServer(Arrays.asList(dataInfo));
                topicZoneInfo = (CNTopicZoneInfo) this.mQClientFactory.getTopicCheckTable().get(dataInfo);
                if (topicZoneInfo == null) {
                    log.error("消息所属topic [" + dataInfo + "] 在管理节点中不存在！");
                    throw new TLQClientException(10005, "消息所属topic [" + dataInfo + "] 在管理节点中不存在！");
                }
            }
            topicMapping.setTopicOrQueue("DEFAULT_TLQ9_TOPIC");
        }

        if (this.mQClientFactory.getBalanceMode() == BalanceMode.CLIENT && ModeType.QUEUE == producerInner.getModeType()) {
            topicMapping.setTopicOrQueue("DEFAULT_TLQ9_QUEUE");
        }

        TopicPublishInfo info = this.mQClientFactory.tryToFindTopicPublishInfo(topicMapping);
        //对获取到的路由进行过滤处理
        return doFilter(info, policy, producerInner, topicOrQueue);
    }

    /**
     * Removes the brokers the policy excludes: raft brokers under ONLY_NORMAL_SERVER and non-raft
     * brokers under ONLY_RAFT_SERVER. Entries are removed in place from the list the route object
     * returns. Only the first kind of removal is checked, and if it leaves the route not ok a
     * client exception is thrown. A null route prints a notice and returns null.
     */
    protected TopicPublishInfo doFilter(TopicPublishInfo info, RouteFilterPolicy policy, TLQProducerInner producerInner, String topicOrQueue) throws TLQClientException {
        if (info != null) {
            List<TopicBrokerInfo> list = info.getTopicBrokerInfos();
            boolean filtered = false;
            if (CollectionUtils.isNotEmpty(list)) {
                Iterator<TopicBrokerInfo> iterator = list.iterator();
                while (iterator.hasNext()) {
                    TopicBrokerInfo broker = iterator.next();
                    //说明是raft节点
                    if (broker.isRaft() == 1 && policy.equals(RouteFilterPolicy.ONLY_NORMAL_SERVER)) {
                        iterator.remove();
                        filtered = true;
                    }
                    if (broker.isRaft() == 0 && policy.equals(RouteFilterPolicy.ONLY_RAFT_SERVER)) {
                        iterator.remove();
                    }
                }
            }
            if (filtered) {
                if (!info.ok()) {
                    log.error("No normal route info of domain:" + producerInner.getDomain() + " and topic/queue: " + topicOrQueue + ",raft broker not support file message or queue mode.");
                    throw new TLQClientException("No normal route info of domain:" + producerInner.getDomain() + " and topic/queue: " + topicOrQueue + ",raft broker not support file message or queue mode.", null);
                }
            }
            return info;
        } else {
            System.out.println("路由为空！");
        }

        return null;
    }

    /**
     * Returns null for an empty route and the only entry for a one-entry route. Otherwise, for
     * useProxy 0 or 1, the fault strategy chooses, given the last broker id; any other value
     * returns null. The batch path treats null as an error and the whole-file path as a skipped
     * attempt. A null topInfo throws at the first size check.
     */
    public TopicBrokerInfo selectOneMessageQueueForTopicPublishInfo(final TopicPublishInfo topInfo, int useProxy, String lastBrokerName) {

        TopicBrokerInfo brokerInfo = null;
        if (topInfo.getTopicBrokerInfos().size() == 0) {
            log.info("没有路由信息！");
            return null;
        }
        if (topInfo != null && CollectionUtils.isNotEmpty(topInfo.getTopicBrokerInfos()) && (topInfo.getTopicBrokerInfos().size() == 1)) {
            return topInfo.getTopicBrokerInfos().get(0);
        }
        switch (useProxy) {
            case 0:
            case 1:
                brokerInfo = mqFaultStrategy.selectOneMessageQueue(topInfo, lastBrokerName);
                break;
            default:
                break;
        }
        return brokerInfo;
    }

    /**
     * Uses the same empty and single-entry shortcuts, then lets the fault strategy choose a broker
     * without any proxy setting.
     */
    public TopicBrokerInfo selectBrokerForDelay(final TopicPublishInfo topInfo, String lastBrokerName) {
        TopicBrokerInfo brokerInfo = null;
        if (topInfo.getTopicBrokerInfos().size() == 0) {
            log.info("没有路由信息！");
            return null;
        }
        if (topInfo != null && CollectionUtils.isNotEmpty(topInfo.getTopicBrokerInfos()) && (topInfo.getTopicBrokerInfos().size() == 1)) {
            return topInfo.getTopicBrokerInfos().get(0);
        }
        brokerInfo = mqFaultStrategy.selectOneBroker(topInfo, lastBrokerName);
        return brokerInfo;
    }

    public boolean checkBrokerIsBusy(String brokerId) {
        return mqFaultStrategy.checkDelayBrokerIsAvailable(brokerId);

    }

    /**
     * Records one attempt's latency for a broker id. The send paths pass isolation true for
     * remoting, client and broker failures, and false for successes and interruptions.
     */
    public void updateFaultItem(final String brokerName, final long currentLatency, boolean isolation) {
        mqFaultStrategy.updateFaultItem(brokerName, currentLatency, isolation);
    }

    /**
     * Records a busy broker's delay window as a start time and a delay length in milliseconds,
     * both taken from the busy backoff in sendDefaultImpl.
     */
    public void updateDelayItem(final String brokerName, final long startTimeStamp, final long delayTimes) {
        mqFaultStrategy.updateDelayItem(brokerName, startTimeStamp, delayTimes);
    }

    /**
     * Gate for every send path. Any state other than RUNNING throws: before start, after a failed
     * start and after shutdown.
     */
    private void makeSureStateOK() throws TLQClientException {
        if (this.serviceState != ServiceState.RUNNING) {
            throw new TLQClientException("The producer service state not OK, " + this.serviceState, null);
        }
    }

    private void unRegisterProducerAllBroker(String producerId) {
        this.mQClientFactory.unRegisterProducerAllBroker(producerId);
    }

    protected void checkConfig(String producerGroup, String clientId, String producerId) throws TLQClientException {
        Validators.checkProducerId(producerId);
        Validators.checkGroup(producerGroup);
        Validators.checkClientId(clientId);
    }

    public int getInFlightAsyncRequestsNum() {
        return mQClientFactory.getInFlightAsyncRequestsNum();
    }

    public int getMaxInFlightAsyncRequestsNum() {
        return mQClientFactory.getMaxInFlightAsyncRequestsNum();
    }

    public int getInFlightRequestNum() {
        return mQClientFactory.getInFlightRequestsNum();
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
}
