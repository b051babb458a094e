package com.pelbevia.client.htp.producer;

import com.pelbevia.client.common.BreakPointState;
import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.exception.HTPClientException;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.htp.producer.container.BatchMessageContainerBase;
import com.pelbevia.client.htp.producer.container.BatchMessageContainerImpl;
import com.pelbevia.client.htp.producer.container.ResultFuture;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendBatchCallback;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.SendStatus;
import com.pelbevia.client.producer.TLQProducerAbstract;
import com.pelbevia.client.producer.TLQProducerInner;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.trace.AsyncTraceDispatcher;
import com.pelbevia.client.trace.TraceDispatcher;
import com.pelbevia.client.trace.TraceUtils;
import com.pelbevia.client.trace.hook.SendMessageTraceHookImpl;
import com.pelbevia.client.utils.MessageIdUtils;
import com.pelbevia.client.utils.Validators;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

/**
 * Starting, routing and the actual sending come from inherited TLQProducerAbstract methods. The
 * TLQProducerInner overrides below supply this producer's group, ids and limits, plus settings
 * read from the wrapped HtpProducer.
 */
public class HtpProducerImpl extends TLQProducerAbstract implements TLQProducerInner {

    private static final Logger log = LoggerFactory.getLogger(HtpProducerImpl.class);
    private final HtpProducer htpProducer;
    /**
     * Holds the pending aggregated messages and their ResultFutures, which flushes look up by
     * message id. Every add and every flush touches it while holding batchLock.
     */
    private final BatchMessageContainerBase batchMessageContainer = new BatchMessageContainerImpl();
    /**
     * Created in every constructor but only scheduled when innerBatch is on. Being
     * single-threaded, it never runs two periodic flushes at once. Shutdown stops it before the
     * last flush.
     */
    private final ScheduledExecutorService sendMessageExecutorService;

    /**
     * Constant reported through getPutGet.
     */
    private final int putGet = 0;
    /**
     * Generated once per instance and returned by getProducerId. removeProducerTable uses the
     * HtpProducer's id instead.
     */
    private final String producerId = MessageIdUtils.getRandomUUID(16);
    private String producerGroup = "DEFAULT_PRODUCER";
    /**
     * 4 * 1024 * 1024 = 4194304 bytes. It is handed to the container in start() and reported by
     * getMaxMessageSize.
     */
    private int maxMsgSize = 4 * 1024 * 1024;
    //动态指定
    private int maxBatchSize = 200;
    private ModeType modeType = ModeType.TOPIC;
    /**
     * Default budget for send, send-with-callback and sendOneway when innerBatch is on. It bounds
     * both the wait for batchLock and the ResultFuture's batch timeout.
     */
    private long batchTimeout = 3000;
    /**
     * Default budget for unbatched sends. It is also the wait applied to each ResultFuture's
     * response, to every aggregated group send, and to each wait step in the shutdown flush.
     */
    private int sendMsgTimeout = 3000;
    //动态指定
    private String topic;
    //动态指定
    private long batchDelayMs = TimeUnit.MILLISECONDS.toMillis(30);
    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;
    /**
     * Can only be changed while the service is in CREATE_JUST (see setInnerBatch). It decides
     * whether start() schedules flushes and whether single sends go through the container.
     */
    private boolean innerBatch = false;
    /**
     * Fair, so blocked senders get the lock in arrival order. It must be reentrant because the add
     * paths already hold it when they call batchMessageAndSend, which locks again.
     */
    private final Lock batchLock = new ReentrantLock(true);
    /**
     * Signalled at the end of every flush attempt in batchMessageAndSend.
     */
    private final Condition canSend = batchLock.newCondition();
    /**
     * True while a flush holds batchLock and hands the container off. Because it is volatile,
     * batchMessageAndSend can read it without the lock and return early when another flush is
     * already under way.
     */
    private volatile boolean sending = false;

    /**
     * 消息轨迹发送点
     */
    private AsyncTraceDispatcher traceDispatcher = null;

    /**
     * No default topic is set, so a message with a blank topic receives the current topic field,
     * which stays null until setTopic is called.
     */
    public HtpProducerImpl(HtpProducer htpProducer) {
        this.htpProducer = htpProducer;
        // The flush thread is named HTPSendThread so it can be picked out in thread dumps.
        this.sendMessageExecutorService = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "HTPSendThread"));
    }


    /**
     * The default topic is applied to messages sent without one. It is validated in start() only
     * if it is not blank.
     */
    public HtpProducerImpl(HtpProducer htpProducer, String topic) {
        this.htpProducer = htpProducer;
        this.sendMessageExecutorService = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "HTPSendThread"));
        this.topic = topic;
    }

    /**
     * Starts the base producer, then sets up aggregation if enabled, then tracing. Only
     * InterruptedException is turned into an HTPException here, and the batching and tracing steps
     * run only after the base start returns normally.
     */
    public void start() throws HTPException {
        try {
            if (UtilAll.isNotBlank(topic)) {
                Validators.checkTopic(topic);
            }
            // Passes this object as the TLQProducerInner, so the base reads group, ids and limits
            // from the getters below.
            start(true, htpProducer.getClientConfig(), this);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new HTPException("Client Abnormal Interruptions", e);
        }
        // The container limits are fixed here, so setMaxBatchSize and setMaxMsgSize must be called
        // before start() to take effect.
        if (innerBatch) {
            batchMessageContainer.setProducer(maxBatchSize, maxMsgSize);
            // The body catches every Exception because ScheduledExecutorService cancels later runs
            // of a periodic task once a run throws. The first run starts immediately, then one
            // runs every batchDelayMs.
            sendMessageExecutorService.scheduleAtFixedRate(() -> {
                try {
                    // Runs that arrive before the base reaches RUNNING, or after it leaves
                    // RUNNING, return without sending.
                    if (getServiceState() != ServiceState.RUNNING) {
                        return;
                    }
                    batchMessageAndSend();
                } catch (Exception e) {
                    log.error("ScheduledTask batchMessageAndSend exception", e);
                }
            }, 0, batchDelayMs, TimeUnit.MILLISECONDS);
            log.info("Init Inner Batch Container=>maxBatchSize:{}，maxMsgSize:{}，batchDelayMs:{}", maxBatchSize, maxMsgSize, batchDelayMs);
        }
        //初始化消息轨迹
        initMessageTrace();
    }

    /**
     * Starts only the base producer. Unlike start(), it does not validate the topic, configure or
     * schedule the batch container, or initialise tracing.
     */
    public void start(boolean startFactory) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        start(startFactory, htpProducer.getClientConfig(), this);
    }

    /**
     * The flush scheduler is stopped before the factory and the async sender, so no new flush
     * starts during shutdown. The pending batch is then flushed while the producer still runs.
     */
    public void shutdown() {
        //批量关闭
        if (innerBatch) {
            //先关闭延迟任务 后续再关闭线程
            sendMessageExecutorService.shutdown();
            // Done before the base shutdown so the final batch is still sent while the producer is
            // RUNNING.
            flushPendingBatch();
        }
        // The async sender executor is passed along so the base can stop it together with the
        // factory.
        shutdown(true, this, getAsyncSenderExecutor());
        // The trace dispatcher is stopped last, after the producer that feeds it. It is null when
        // tracing was not initialised.
        if(null != traceDispatcher) {
            traceDispatcher.shutdown();
        }
    }

    /**
     * Same order as shutdown(), but the caller decides whether the client factory is shut down
     * too.
     */
    public void shutdown(boolean shutdownFactory) {
        if (innerBatch) {
            //先关闭延迟任务 后续再关闭线程
            sendMessageExecutorService.shutdown();
            flushPendingBatch();
        }
        shutdown(shutdownFactory, this, getAsyncSenderExecutor());
        if(null != traceDispatcher) {
            traceDispatcher.shutdown();
        }
    }

    /**
     * Same order as shutdown(), with awaitTime passed on to the base shutdown.
     */
    public void shutdown(long awaitTime) {
        if (innerBatch) {
            //先关闭延迟任务 后续再关闭线程
            sendMessageExecutorService.shutdown();
            flushPendingBatch();
        }
        shutdown(true, this, getAsyncSenderExecutor(), awaitTime);
        if(null != traceDispatcher) {
            traceDispatcher.shutdown();
        }
    }


    /**
     * Waits for a flush the stopped scheduler may still be running, flushes what is left in the
     * container and gives the async sender up to the send timeout to finish, so the batch is sent
     * before the base shutdown stops the producer and its factory.
     */
    private void flushPendingBatch() {
        try {
            // The boolean result is ignored. If the last periodic flush is still running after
            // sendMsgTimeout, the code goes ahead anyway, and batchMessageAndSend then either
            // waits for batchLock or returns because sending is still true.
            sendMessageExecutorService.awaitTermination(sendMsgTimeout, TimeUnit.MILLISECONDS);
            batchMessageAndSend();
            // Inherited helper called with the same sendMsgTimeout bound.
            awaitAsyncSends(sendMsgTimeout);
        } catch (HTPException e) {
            log.error("Flush pending batch messages on shutdown exception", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and skips the rest of the flush. The caller's base
            // shutdown still runs afterwards.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The budget depends on the mode: batchTimeout (3000 ms by default) when aggregating,
     * sendMsgTimeout otherwise.
     */
    public SendResult send(Message msg) throws HTPException {
        return send(msg, innerBatch ? batchTimeout : sendMsgTimeout);
    }

    public SendResult send(Message msg, long timeout) throws HTPException  {
        // costTime is the time spent validating. Only the remainder is handed on; for example, a
        // 3000 ms timeout with 4 ms of validation leaves 2996 ms.
        long costTime = checkMsgAndSet(msg, timeout) ;
        // Messages that Validators.delayMsg flags are always sent individually, even when
        // innerBatch is on.
        if (innerBatch && !Validators.delayMsg(msg)) {
            // Blocks until the batch holding this message reports a result for it (see
            // batchAndSendMessageSync).
            return batchAndSendMessageSync(msg, new ResultFuture(timeout - costTime));
        }
        return this.sendImpl(msg, CommunicationMode.SYNC, null, timeout - costTime, this);
    }

    /**
     * Both HTPException and InterruptedException are wrapped in a new HTPException, so an
     * HTPException thrown below reaches the caller as the cause of another one.
     */
    private SendResult sendImpl(Message msg, CommunicationMode communicationMode, SendCallback sendCallback, long timeout, TLQProducerInner producerInner)  throws HTPException{
        SendResult sendResult = null;
        try {
            sendResult = sendDefaultImpl(msg, communicationMode, sendCallback, timeout, producerInner);
        } catch (HTPException | InterruptedException e) {
            e.printStackTrace();
            throw new HTPException(e);
        }
        return sendResult;
    }

    /**
     * Uses the same timeout choice as send(Message).
     */
    public void send(Message msg, SendCallback sendCallback) throws HTPException {
        send(msg, sendCallback, innerBatch ? batchTimeout : sendMsgTimeout);
    }

    public void send(Message msg, SendCallback sendCallback, long timeout) throws HTPException  {
        long costTime = checkMsgAndSet(msg, timeout) ;
        if (innerBatch && !Validators.delayMsg(msg)) {
            // Returns once the message is queued. The callback later fires from the flush task, or
            // at once if the lock cannot be taken in time.
            batchAndSendMessageAsync(msg, new ResultFuture(timeout - costTime, sendCallback));
        }else {
            sendAsync(msg, sendCallback, timeout  - costTime, this);
        }
    }

    /**
     * The timeout checked during validation and the one used afterwards come from the same branch:
     * batchTimeout when aggregating, sendMsgTimeout otherwise.
     */
    public void sendOneway(Message msg) throws HTPException {
        long costTime = checkMsgAndSet(msg, innerBatch ? batchTimeout : sendMsgTimeout) ;
        if (innerBatch && !Validators.delayMsg(msg)) {
            // Although this is one-way, the caller still blocks in waitResponse until the batch
            // holding the message is dispatched (see batchAndSendMessageOneWay).
            batchAndSendMessageOneWay(msg, new ResultFuture(batchTimeout - costTime));
        } else {
            sendImpl(msg, CommunicationMode.ONEWAY, null, sendMsgTimeout  - costTime, this);
        }
    }

    /**
     * Always sends directly, bypassing the container even when innerBatch is on. A null selector
     * becomes Optional.empty().
     */
    public SendResult send(Message msg, BrokerSelector brokerSelector, long timeout) throws HTPException, InterruptedException {
        long costTime = checkMsgAndSet(msg, timeout) ;
        return this.sendDefaultImpl(msg, CommunicationMode.SYNC, null, timeout  - costTime, this, Optional.ofNullable(brokerSelector));
    }

    /**
     * Async counterpart of the selector overload; it also never enters the container.
     */
    public void send(Message msg, BrokerSelector brokerSelector, SendCallback sendCallback, long timeout) throws HTPException, InterruptedException {
        long costTime = checkMsgAndSet(msg, timeout) ;
        this.sendAsync(msg, sendCallback, timeout  - costTime, this, Optional.ofNullable(brokerSelector));
    }

    /**
     * The caller's collection is validated as one unit and sent as one batch, so the inner batch
     * container is not used.
     */
    public SendBatchResult sendBatch(Collection<Message> messages, long timeout) throws HTPException, InterruptedException {
        long costTime = checkMsgAndSet(messages, timeout) ;
        return sendBatchDefaultImpl(messages, CommunicationMode.SYNC, null, timeout - costTime, this);
    }

    /**
     * Same validation as the sync overload, with completion reported through the batch callback.
     */
    public void sendBatch(Collection<Message> messages, SendBatchCallback sendCallback, long timeout) throws HTPException, InterruptedException {
        long costTime = checkMsgAndSet(messages, timeout) ;
        this.sendBatchAsync(messages, sendCallback, timeout - costTime, this);
    }

    /**
     * Selector variant of the sync batch send. A null selector becomes Optional.empty().
     */
    public SendBatchResult sendBatch(Collection<Message> messages, BrokerSelector brokerSelector, long timeout) throws HTPException, InterruptedException {
        long costTime = checkMsgAndSet(messages, timeout) ;
        return sendBatchDefaultImpl(messages, CommunicationMode.SYNC, null, timeout - costTime, this, Optional.ofNullable(brokerSelector));
    }

    /**
     * Selector variant of the async batch send. The timeout comes before the selector in this
     * overload's parameter order.
     */
    public void sendBatch(Collection<Message> messages, SendBatchCallback sendCallback, long timeout, BrokerSelector brokerSelector) throws HTPException, InterruptedException {
        long costTime = checkMsgAndSet(messages, timeout) ;
        this.sendBatchAsync(messages, sendCallback, timeout - costTime, this, Optional.ofNullable(brokerSelector));
    }
    /**
     * Fails fast unless the service is RUNNING, then fills in the default topic before validation
     * so the check sees the final topic. It returns the milliseconds spent, which callers subtract
     * from their budget.
     */
    private long checkMsgAndSet(Message msg, long timeout) throws HTPClientException, RemotingTooMuchRequestException {
        long beginTimestampFirst = System.currentTimeMillis();
        // 检查生产者的服务状态是否正常
        if (getServiceState() != ServiceState.RUNNING) {
            throw new HTPClientException("The producer service state not OK, " + getServiceState(), null);
        }

        // 设置消息的默认主题
        setDefaultTopic(msg);

        // 检查并验证消息内容
        Validators.checkMessage(msg, this);

        // 设置消息属性和维度等信息
        setMessageInfo(msg, this);

        // 获取当前时间戳
        long beginTimestampPrev = System.currentTimeMillis();
        // 计算耗时
        long costTime = beginTimestampPrev - beginTimestampFirst;

        // 如果超过超时限制，抛出异常
        if (timeout < costTime) {
            log.error("HtpProducerImpl call timeout");
            // Validation alone used up the whole budget, so no send is attempted.
            throw new RemotingTooMuchRequestException("HtpProducerImpl call timeout");
        }
        // 返回耗时信息
        return costTime;
    }

    /**
     * Batch counterpart: it applies the default topic, info and validation to each message, sums
     * their sizes for one batch-size check, and returns the elapsed milliseconds.
     */
    private long checkMsgAndSet(Collection<Message> msg, long timeout) throws HTPClientException, RemotingTooMuchRequestException {
        long beginTimestampFirst = System.currentTimeMillis();
        // 检查生产者的服务状态是否正常
        if (getServiceState() != ServiceState.RUNNING) {
            throw new HTPClientException("The producer service state not OK, " + getServiceState(), null);
        }
        // A null or empty batch is rejected with code 11008 before any message is touched.
        if (null == msg || msg.isEmpty()) {
            log.error("the batch message is null!");
            throw new TLQClientException(11008, "the batch message is null");
        }

        // Running total of attribute bytes plus body bytes over all messages, checked once after
        // the loop.
        long messageSize = 0;
        // Once both flags are set, the batch is rejected. For example, [normal, normal, delayed]
        // fails on the third message, after the first two were already stamped.
        boolean delayMsgFlag = false, normalMsgFlag = false;
        for (Message m : msg) {
            // 设置消息的默认主题
            setDefaultTopic(m);
            // The default topic is applied before this check, so delayMsg sees the final topic.
            if (Validators.delayMsg(m)) {
                delayMsgFlag = true;
            } else {
                normalMsgFlag = true;
            }
            // 批量消息不支持同时存在普通消息和延时消息
            if (delayMsgFlag && normalMsgFlag) {
                log.error("Batch messages do not support both normal and delayed messages!");
                throw new TLQClientException(11008, "Batch messages do not support both normal and delayed messages");
            }

            // 设置消息属性和维度等信息
            setMessageInfo(m, this);
            // 检查并验证消息内容
            Validators.checkMessage(m, this);
            // Here setMessageInfo runs before checkMessage, the reverse of the single-message
            // order, so the size includes any attributes setMessageInfo adds.
            messageSize += getMessageSize(m);
        }

        // The long total is narrowed to int for the batch-size check.
        Validators.checkBatchMessage((int) messageSize, this);

        // 获取当前时间戳
        long beginTimestampPrev = System.currentTimeMillis();
        // 计算耗时
        long costTime = beginTimestampPrev - beginTimestampFirst;

        // 如果超过超时限制，抛出异常
        if (timeout < costTime) {
            log.error("HtpProducerImpl sendBatch call timeout");
            throw new RemotingTooMuchRequestException("HtpProducerImpl sendBatch call timeout");
        }
        // 返回耗时信息
        return costTime;
    }

    /**
     * Changes the caller's Message in place. A topic that is already set is never overwritten.
     */
    private void setDefaultTopic(Message message) {
        // 若消息未包含topic，则设置操作主题为默认主题
        if (UtilAll.isBlank(message.getTopic())) {
            message.setTopic(topic);
        }
    }

    /**
     * 计算整个message的占用大小 message attributes大小 + body大小
     * @param message
     * @return
     */
    private long getMessageSize(Message message){
        // Attribute bytes plus body length. For example, 120 attribute bytes and a 1000-byte body
        // give 1120.
        long attributeSize = Validators.getAttrMessageSize(message);
        return attributeSize + message.getBody().length;
    }

    public void setCallbackExecutor(final ExecutorService callbackExecutor) {
        //获取MQClientAPIImpl, 再获取其RemotingClient，再调用RemotingClient的set方法
        getmQClientFactory().getMQClientAPIImpl().getRemotingClient().setCallbackExecutor(callbackExecutor);
    }

    public HtpProducer getHtpProducer() {
        return htpProducer;
    }

    /**
     * Passed straight to the inherited fault strategy, which affects broker selection for later
     * sends.
     */
    public void setSendLatencyFaultEnable(final boolean sendLatencyFaultEnable) {
        getMqFaultStrategy().setSendLatencyFaultEnable(sendLatencyFaultEnable);
    }

    /**
     * Adds the message under batchLock, flushing first when it does not fit or right after it
     * fills the container. It then waits on the ResultFuture outside the lock, so other senders
     * can keep adding while this one waits.
     */
    private void batchAndSendMessageOneWay(Message msg, ResultFuture resultFuture) throws HTPException {
        boolean locked = false;
        try {
            // tryLockWithRetry either returns true or throws, so a lock timeout reaches the caller
            // as an HTPException.
            locked = tryLockWithRetry(resultFuture.getTimeoutMillis());
            if (!locked) {
                throw new HTPException("Unable to acquire lock within timeout");
            }
            if (canAddToCurrentBatch(msg)) {
                // addMsg returns true when the container is now full, and that batch is sent
                // immediately instead of waiting for the scheduler.
                boolean isBatchFull = batchMessageContainer.addMsg(msg, resultFuture, CommunicationMode.ONEWAY);
                if (isBatchFull) {
                    batchMessageAndSend();
                }
            } else {
                // The current batch is shipped first, so the message that did not fit starts a new
                // batch. The full flag returned by this addMsg is not checked.
                batchMessageAndSend();
                batchMessageContainer.addMsg(msg, resultFuture, CommunicationMode.ONEWAY);
            }
        } finally {
            // Unlocks only if this call actually acquired the lock.
            if (locked) {
                batchLock.unlock();
            }
        }
        // Waits up to sendMsgTimeout with the configured retry count. Its result is discarded
        // because this is one-way.
        resultFuture.waitResponse(sendMsgTimeout, getRetryTimesWhenSendFailed());
    }

    /**
     * Same add-or-flush steps as the one-way path. It then waits for this message's own result
     * from the flush task.
     */
    private SendResult batchAndSendMessageSync(Message msg, ResultFuture resultFuture) throws HTPException {
        boolean locked = false;
        try {
            locked = tryLockWithRetry(resultFuture.getTimeoutMillis());
            if (!locked) {
                return new SendResult(SendStatus.SEND_FAILED, msg.getMsgId());
            }
            if (canAddToCurrentBatch(msg)) {
                boolean isBatchFull = batchMessageContainer.addMsg(msg, resultFuture, CommunicationMode.SYNC);
                if (isBatchFull) {
                    batchMessageAndSend();
                }
            } else {
                batchMessageAndSend();
                batchMessageContainer.addMsg(msg, resultFuture, CommunicationMode.SYNC);
            }
        } finally {
            if (locked) {
                batchLock.unlock();
            }
        }
        SendResult sendResult = resultFuture.waitResponse(sendMsgTimeout, getRetryTimesWhenSendFailed());
        // A null response, for example when the wait ends without a result, becomes SEND_FAILED
        // carrying the message id, so callers always receive a non-null result.
        return Optional.ofNullable(sendResult).orElse(new SendResult(SendStatus.SEND_FAILED, msg.getMsgId()));
    }


    /**
     * Never throws to the caller. A lock timeout or a flush failure is sent to the callback
     * through resultFuture.onException.
     */
    private void batchAndSendMessageAsync(Message msg, ResultFuture resultFuture) {
        boolean locked = false;
        try {
            locked = tryLockWithRetry(resultFuture.getTimeoutMillis());
            if (!locked) {
                resultFuture.onException(new HTPException("Unable to acquire lock within timeout"));
                return;
            }
            if (canAddToCurrentBatch(msg)) {
                boolean isBatchFull = batchMessageContainer.addMsg(msg, resultFuture, CommunicationMode.ASYNC);
                if (isBatchFull) {
                    batchMessageAndSend();
                }
            } else {
                batchMessageAndSend();
                batchMessageContainer.addMsg(msg, resultFuture, CommunicationMode.ASYNC);
            }
        } catch (HTPException e) {
            // This also catches the lock-timeout HTPException thrown by tryLockWithRetry.
            resultFuture.onException(e);
        } finally {
            if (locked) {
                batchLock.unlock();
            }
        }
    }

    /**
     * The container decides by its own size and count limits whether the message fits in the
     * current batch.
     */
    private boolean canAddToCurrentBatch(Message msg) {
        return batchMessageContainer.haveEnoughSpace(msg);
    }

    /**
     * Makes a single timed tryLock attempt, for example waiting up to 3000 ms for a 3000 ms
     * budget. It returns true or throws, and restores the interrupt flag before throwing on
     * interrupt.
     */
    private boolean tryLockWithRetry(long timeout) throws HTPException {
        try {
            if (!batchLock.tryLock(timeout, TimeUnit.MILLISECONDS)) {
                throw new HTPException("Unable to acquire lock within timeout");
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new HTPException("Thread interrupted while acquiring locks", e);
        }
    }

    /**
     * Takes everything pending and hands it to asyncSendBatch, which only queues executor tasks,
     * so the lock is held just long enough to empty the container. It is called both by senders
     * that already hold batchLock, re-entering it, and by the scheduler and shutdown without it.
     */
    private void batchMessageAndSend() throws HTPException {
        // A cheap check without the lock. Emptiness is checked again below once the lock is held.
        if (sending || batchMessageContainer.isEmpty()) {
            return;
        }
        batchLock.lock();
        try {
            sending = true;
            if (!batchMessageContainer.isEmpty()) {
                // Both the messages and their futures are read before clear(), so the next message
                // added goes into a fresh batch.
                List<Message> sendMsgs = batchMessageContainer.getSendMessages();
                Map<String, ResultFuture> sendResultFutureMap = batchMessageContainer.getSendResultFutureMap();
                batchMessageContainer.clear();
                asyncSendBatch(sendMsgs, sendResultFutureMap);
            }
        } finally {
            // Reset in finally so a failed flush does not leave sending stuck at true and block
            // later flushes.
            sending = false;
            canSend.signalAll();
            batchLock.unlock();
        }
    }

    /**
     * Splits the batch into groups and sends each group on its own executor task, so mixed topics
     * or modes never share a send. For example, three SYNC messages and two ASYNC messages on
     * topic A become two tasks.
     */
    private void asyncSendBatch(List<Message> sendMsgs, Map<String, ResultFuture> sendResultFutureMap) {
        if (CollectionUtils.isEmpty(sendMsgs)) {
            return;
        }
        Map<String, Map<CommunicationMode, List<Message>>> sendMsgMap = sendMsgs.stream()
                .collect(Collectors.groupingBy(Message::getTopic, Collectors.groupingBy(Message::getCommunicationMode)));
        sendMsgMap.forEach((topic, messageList) -> {
            // Each (topic, mode) group becomes one task. Results are written back by message id in
            // the loop after the switch.
            messageList.forEach((communicationMode, messages) -> getAsyncSenderExecutor().execute(() -> {
                AtomicReference<SendBatchResult> sendBatchResult = new AtomicReference<>();
                AtomicReference<Exception> exception = new AtomicReference<>();
                try {
                    switch (communicationMode) {
                        case SYNC:
                            // Drops messages whose futures already timed out or are missing. Those
                            // futures were answered inside preHandleMessage.
                            preHandleMessage(messages, sendResultFutureMap, communicationMode);
                            if (CollectionUtils.isEmpty(messages)) {
                                // Returning here skips the result loop, which is fine because
                                // every removed message was already answered or had no future.
                                return;
                            }
                            // The group is sent with the full sendMsgTimeout, not with what is
                            // left of each caller's own budget.
                            sendBatchResult.set(sendBatchDefaultImpl(messages, communicationMode, null, getSendMsgTimeout(), this));
                            break;
                        case ASYNC:
                            //SendBatchResult不为空时，异步回调要求调用回调函数onSuccess;为空时，onException
                            preHandleMessage(messages, sendResultFutureMap, communicationMode);
                            if (CollectionUtils.isEmpty(messages)) {
                                return;
                            }
                            // The latch keeps the task alive until the callback or the catch block
                            // below records an outcome, so the result loop sees it. Exactly one of
                            // them counts down.
                            CountDownLatch countDownLatch = new CountDownLatch(1);
                            SendBatchCallback sendBatchCallback = new SendBatchCallback() {
                                @Override
                                public void onSuccess(SendBatchResult sendResult) {
                                    sendBatchResult.set(sendResult);
                                    countDownLatch.countDown();
                                }
                                @Override
                                public void onException(Throwable e) {
                                    log.error("Async aggregation mode onException：", e);
                                    exception.set(new HTPException("Async aggregation mode onException：", e));
                                    countDownLatch.countDown();
                                }
                            };
                            try {
                                sendBatchDefaultImpl(messages, communicationMode, sendBatchCallback, getSendMsgTimeout(), this);
                            } catch (Exception e) {
                                log.error("Async aggregation mode send exception", e);
                                exception.set(new HTPException(communicationMode.name() + "Async aggregation mode send exception", e));
                                countDownLatch.countDown();
                            } finally {
                                // Waits with no timeout until the callback or the catch block
                                // counts down.
                                countDownLatch.await();
                            }
                            break;
                        // One-way groups skip preHandleMessage, so messages whose batch timeout
                        // has passed are still sent.
                        case ONEWAY:
                            if (CollectionUtils.isEmpty(messages)) {
                                return;
                            }
                            try {
                                // A send failure is logged and recorded so the futures in the loop
                                // receive it. The case then falls through to default, which only
                                // breaks.
                                sendBatchResult.set(sendBatchDefaultImpl(messages, communicationMode, null, getSendMsgTimeout(), this));
                            } catch (Exception e) {
                                log.error("Oneway aggregation mode send exception", e);
                                exception.set(new HTPException(communicationMode.name() + "Oneway aggregation mode send exception", e));
                            }
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Records any other failure, such as a SYNC send that throws or an interrupted
                    // latch wait, so every future in the group still receives an outcome.
                    exception.set(new HTPException(communicationMode.name() + "aggregation mode send exception", e));
                }
                // Runs for every mode and hands each remaining message its outcome through its own
                // ResultFuture.
                for (Message sendMsg : messages) {
                    ResultFuture resultFuture = sendResultFutureMap.get(sendMsg.getMsgId());
                    if (resultFuture != null) {
                        // Set on every future found here, whether the group succeeded or failed.
                        resultFuture.setSendResultOK(true);
                        if (resultFuture.isAsync()) {
                            // Each message gets its own SendResult built from the batch status,
                            // the cluster and broker name, and that message's offset id taken from
                            // the batch result.
                            if (sendBatchResult.get() != null) {
                                SendResult sendResult = new SendResult(sendBatchResult.get().getSendStatus(), sendMsg.getMsgId(), getClusterName(), sendBatchResult.get().getBrokerName(), sendBatchResult.get().getOffsetMsgId(sendMsg.getMsgId()));
                                resultFuture.onSuccess(sendResult);
                            } else {
                                // Ensures the async callback always gets a non-null exception when
                                // no batch result was recorded.
                                if (exception.get() == null) {
                                    exception.set(new HTPClientException("Failed to send message", null));
                                }
                                resultFuture.onException(exception.get());
                            }
                        } else {
                            // Sync and one-way futures get the result together with any recorded
                            // exception, which may be null on success.
                            if (sendBatchResult.get() != null) {
                                SendResult sendResult = new SendResult(sendBatchResult.get().getSendStatus(), sendMsg.getMsgId(), getClusterName(), sendBatchResult.get().getBrokerName(), sendBatchResult.get().getOffsetMsgId(sendMsg.getMsgId()));
                                resultFuture.putResult(sendResult, exception.get());
                            } else {
                                // With no batch result, the waiting caller receives SEND_FAILED
                                // for its own message id.
                                SendResult sendResult = new SendResult(SendStatus.SEND_FAILED, sendMsg.getMsgId());
                                resultFuture.putResult(sendResult, exception.get());
                            }
                        }
                    }
                }
            }));
        });
    }

    /**
     * Filters a SYNC or ASYNC group in place before sending. It drops messages that have no
     * future, and answers and drops those whose batch timeout has passed, so only live messages
     * reach the broker.
     */
    private void preHandleMessage(List<Message> messages, Map<String, ResultFuture> sendResultFutureMap, CommunicationMode communicationMode) {
        messages.removeIf(message -> {
            ResultFuture resultFuture = sendResultFutureMap.get(message.getMsgId());
            if (resultFuture == null) {
                // 无对应结果则直接删除消息
                return true;
            }
            if (resultFuture.isBatchTimeout()) {
                if (communicationMode == CommunicationMode.SYNC) {
                    SendResult sendResult = new SendResult(SendStatus.SEND_FAILED, message.getMsgId());
                    // Releases the blocked SYNC caller right away with SEND_FAILED and no
                    // exception.
                    resultFuture.putResult(sendResult, null);
                } else if (communicationMode == CommunicationMode.ASYNC) {
                    // Timed-out ASYNC messages are reported through onSuccess with SEND_FAILED
                    // status, not through onException, so callbacks must check the status.
                    resultFuture.onSuccess(new SendResult(SendStatus.SEND_FAILED, message.getMsgId()));
                }
                return true;
            }
            return false;
        });
    }

    @Override
    public int getPutGet() {
        return this.putGet;
    }
    @Override
    public String getProducerGroupName() {
        return this.producerGroup;
    }

    public void setProducerGroupName(String producerGroup) {
        this.producerGroup = producerGroup;
    }

    @Override
    public ModeType getModeType() {
        return this.modeType;
    }

    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    @Override
    public String getDomain() {
        return getHtpProducer().getDomain();
    }

    @Override
    public String getClusterName() {
        return getHtpProducer().getCluster();
    }

    @Override
    public int getRetryTimesWhenSendFailed() {
        return getHtpProducer().getRetryTimesWhenSendFailed();
    }

    @Override
    public String getProducerId() {
        return this.producerId;
    }

    /**
     * Always 0 for this producer.
     */
    @Override
    public int getRetryTimesWhenSendFileFailed() {
        return 0;
    }

    /**
     * Uses the HtpProducer's producer id, not the producerId field of this class.
     */
    @Override
    public void removeProducerTable(TopicBrokerInfo messageQueue) {
        this.getmQClientFactory().removeAndUnRegisterBroker(this.getHtpProducer().getProducerId(), messageQueue);
    }

    /**
     * Always 0 for this producer.
     */
    @Override
    public long getSendFileTimeout() {
        return 0;
    }

    /**
     * Always null for this producer.
     */
    @Override
    public BreakPointState getBreakPointTrans() {
        return null;
    }

    @Override
    public ProtocolType getProtocolType() {
        return getHtpProducer().getProtocolType();
    }

    /**
     * Returns the field directly, so setMaxMsgSize takes effect here immediately but reaches the
     * container only through start().
     */
    @Override
    public int getMaxMessageSize() {
        return this.maxMsgSize;
    }

    @Override
    public String getNamesrvAddr() {
        return this.getHtpProducer().getNamesrvAddr();
    }

    /**
     * Always 0 for this producer.
     */
    @Override
    public int getUdpMaxMessageSize() {
        return 0;
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        return this.clientRegisterType;
    }

    @Override
    public boolean isPublishTopicNeedUpdate(String topic){
        return this.isPublishTopicNeedUpdateAbstract(topic);
    }

    @Override
    public Set<String> getPublishTopicList() {
        return this.getPublishTopicListAbstract();
    }

    @Override
    public void updateTopicPublishInfo(final String topic, final Boolean ok) {
        this.updateTopicPublishInfoAbstract(topic, ok);
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * Reaches the batch container only if called before start().
     */
    public void setMaxMsgSize(int maxMsgSize) {
        this.maxMsgSize = maxMsgSize;
    }

    /**
     * Reaches the batch container only if called before start().
     */
    public void setMaxBatchSize(int maxBatchSize) {
        this.maxBatchSize = maxBatchSize;
    }

    public long getBatchTimeout() {
        return batchTimeout;
    }

    /**
     * Takes an int but stores a long. It affects later sends, because timeouts are read from the
     * field on every call.
     */
    public void setBatchTimeout(int batchTimeout) {
        this.batchTimeout = batchTimeout;
    }

    public int getSendMsgTimeout() {
        return sendMsgTimeout;
    }

    public void setSendMsgTimeout(int sendMsgTimeout) {
        this.sendMsgTimeout = sendMsgTimeout;
    }

    public long getBatchDelayMs() {
        return batchDelayMs;
    }

    /**
     * Has no effect once start() has scheduled the flush task with the old period.
     */
    public void setBatchDelayMs(long batchDelayMs) {
        this.batchDelayMs = batchDelayMs;
    }

    /**
     * Rejects the change outside CREATE_JUST, so the container is never switched on or off while
     * sends or scheduled flushes are running.
     */
    public void setInnerBatch(boolean innerBatch) throws HTPException {
        // 在设置innerBatch之前，检查当前服务状态是否正在创建过程中
        if (getServiceState() != ServiceState.CREATE_JUST) {
            throw new HTPClientException("The producer service state not OK, " + getServiceState(), null);
        }
        this.innerBatch = innerBatch;
    }

    /**
     * 启用消息轨迹时初始化消息轨迹
     */
    private void initMessageTrace() {
        try {
            traceDispatcher = TraceUtils.initTraceDispatcher(this.getmQClientFactory(),producerGroup, TraceDispatcher.Type.PRODUCE,this.htpProducer.getConnectTimeoutMills());
            // initTraceDispatcher may return null, and the send hook is registered only when it
            // does not.
            if(null != traceDispatcher){
                this.registerSendMessageHook(new SendMessageTraceHookImpl(traceDispatcher));
            }
        } catch (Exception e) {
            log.error("Failed to initialize message trace",e);
            traceDispatcher = null;
        }
    }
}
