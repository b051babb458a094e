/*
 * Collects messages into a batch container and sends each batch as one synchronous batch request
 * on the base producer's async sender executor, then reports the outcome to every message's own
 * callback. A send validates and stamps the message, then adds it under the lock on this instance;
 * a batch that fills up, or a message that will not fit, makes the current batch go out first. A
 * single-thread scheduler also flushes the batch once per batching delay while the service state
 * is RUNNING. The scheduled flush, send and shutdown all take the same lock, so only one thread
 * touches the container at a time. start must run before send, and shutdown flushes the batch
 * before it stops the base producer and the scheduler.
 */
package com.pelbevia.client.high.producer;

import com.pelbevia.client.common.BreakPointState;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.high.batch.BatchMessageContainerBase;
import com.pelbevia.client.high.batch.BatchMessageContainerImpl;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.SendStatus;
import com.pelbevia.client.producer.TLQProducerAbstract;
import com.pelbevia.client.producer.TLQProducerInner;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 基于topic的异步投递实现，支持批量消息发送
 */

@Deprecated
public class TLQHighLevelProducerImpl extends TLQProducerAbstract implements TLQProducerInner {

    private static Logger log = LoggerFactory.getLogger(TLQHighLevelProducerImpl.class);

    /**
     * Configuration holder that supplies the producer group, send timeout, batching delay, size
     * limits and identifiers that this class reports through the producer interface.
     */
    private final TLQHighLevelProducer tlqTopicProducer;
    /**
     * Pending batch shared by caller threads and the timer thread; every read or change goes
     * through a block synchronized on this.
     */
    private final BatchMessageContainerBase batchMessageContainer = new BatchMessageContainerImpl();
    /**
     * Runs only the periodic flush, on one thread named TLQHighLevelSendThread, so two timed
     * flushes never overlap.
     */
    private final ScheduledExecutorService sendMessageExecutorService;

    public TLQHighLevelProducerImpl(final TLQHighLevelProducer tlqTopicProducer) {
        this.tlqTopicProducer = tlqTopicProducer;

        this.sendMessageExecutorService = Executors.newSingleThreadScheduledExecutor(
                r -> new Thread(r, "TLQHighLevelSendThread")
        );
    }

    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // The container gets the producer before the base start, so it has its batching limits
        // before any message can arrive.
        batchMessageContainer.setProducer(tlqTopicProducer);
        super.start(true, tlqTopicProducer.getClientConfig(), this);

//        定时检查是否需要发送缓存消息
        this.sendMessageExecutorService.scheduleAtFixedRate(() -> {
            try {
                synchronized (this) {
                    // This check stops the timer from flushing after shutdown has changed the
                    // state. Leftover batched messages are flushed by shutdown itself.
                    if (this.getServiceState() != ServiceState.RUNNING) {
                        return;
                    }

                    batchMessageAndSend();
                }
            } catch (Exception e) {
                log.error("ScheduledTask batchMessageAndSend exception", e);
            }
        }, 0, tlqTopicProducer.getBatchingMaxPublishDelayMs(), TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        // The pending batch is handed to the async sender first, and the async sender gets up to
        // the send timeout to finish it while the producer still runs. The base producer is shut
        // down next. The scheduler is stopped afterwards, and its next tick returns early because
        // the state is no longer RUNNING.
        synchronized (this) {
            batchMessageAndSend();
        }
        awaitAsyncSends(tlqTopicProducer.getSendMsgTimeout());
        super.shutdown(true, this, super.getAsyncSenderExecutor());
        sendMessageExecutorService.shutdown();
    }

    public void send(Message msg, SendCallback sendCallback) throws TLQClientException, RemotingException, InterruptedException {
        // The state is read before taking the lock, so a send that passes this check can still
        // race with shutdown.
        if (this.getServiceState() != ServiceState.RUNNING) {
            throw new TLQClientException("The producer service state not OK, " + this.getServiceState(), null);
        }

        // Validation and message stamping happen outside the lock; the message id is used later as
        // the key that finds this message's callback.
        Validators.checkMessage(msg, this);
        setMessageInfo(msg, this);

        synchronized (this) {
            batchAndSendMessage(msg, sendCallback);
        }
    }

    /**
     * 设置回调线程池
     *
     * @param callbackExecutor 回调时使用的线程池
     */
    public void setCallbackExecutor(final ExecutorService callbackExecutor) {
        super.getmQClientFactory().getMQClientAPIImpl().getRemotingClient().setCallbackExecutor(callbackExecutor);
    }

    public TLQHighLevelProducer getTLQTopicProducer() {
        return tlqTopicProducer;
    }

    public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable) {
        super.getMqFaultStrategy().setSendLatencyFaultEnable(sendLatencyFaultEnable);
    }

    /**
     * 将消息投递到批量投递列表中，批量列表已满或容量不足时先发送已有的批量消息
     * @param msg 需要投递的消息
     * @param callback 投递结果的回调
     */
    private void batchAndSendMessage(Message msg, SendCallback callback) {
        // When the message fits, add reports whether the batch is now full, and a full batch is
        // flushed at once. When it does not fit, the existing batch goes out first and the message
        // starts a new batch.
        if (canAddToCurrentBatch(msg)) {
            boolean isBatchFull = batchMessageContainer.add(msg, callback);
            if (isBatchFull) {
                batchMessageAndSend();
            }
        } else {
            doBatchSendAndAdd(msg, callback);
        }
    }

    /**
     * 检查当前批量容器的消息是否超过批量参数的限制
     * @param msg 需要投递的消息
     * @return true表示当前批量容器还有剩余批量发送的容量，可以加入当前批量发送列表
     */
    private boolean canAddToCurrentBatch(Message msg) {
        return batchMessageContainer.haveEnoughSpace(msg);
    }

    /**
     * 发送当前批量容器中的消息，再将消息加入容器中
     * @param msg 需要投递的消息
     * @param callback 投递结果的回调
     */
    private void doBatchSendAndAdd(Message msg, SendCallback callback) {
        batchMessageAndSend();

        batchMessageContainer.add(msg, callback);
    }

    /**
     * 取出批量容器的消息进行发送到服务器
     */
    private void batchMessageAndSend() {
//        若批量列表为空，直接返回
        if (batchMessageContainer.isEmpty()) {
            return;
        }

        // The messages and callbacks are read before clear, so this batch travels to the sender
        // and the container is free for the next messages.
        List<Message> sendMsgs = batchMessageContainer.getSendMessages();
        Map<String, SendCallback> sendCallbackMap = batchMessageContainer.getSendCallbackMap();

        batchMessageContainer.clear();

        asyncSendBatch(sendMsgs, sendCallbackMap);
    }

    /**
     * The whole list goes out in one SYNC call with the send timeout, and the result counts for
     * every message in it. For example, with three messages of which two have callbacks, a
     * non-null result gives two onSuccess calls. Each call carries its own message id and the
     * shared broker id. A null result or an exception gives two onException calls with the same
     * exception object.
     */
    private void asyncSendBatch(List<Message> sendMsgs,
                                Map<String, SendCallback> sendCallbackMap) {
        super.getAsyncSenderExecutor().submit(() -> {
            SendBatchResult sendBatchResult = null;
            Exception exception = null;

            try {
                sendBatchResult = sendBatchDefaultImpl(
                        sendMsgs,
                        CommunicationMode.SYNC,
                        null,
                        tlqTopicProducer.getSendMsgTimeout(), this
                );
            } catch (Exception e) {
                exception = e;
            }


            // A message whose id has no callback in the map is skipped.
            for (Message sendMsg : sendMsgs) {
                SendCallback sendCallback = sendCallbackMap.get(sendMsg.getMsgId());
                if (sendCallback != null) {
//                    若发送失败无论是返回错误还是发生异常，均作为异常处理
                    if (sendBatchResult != null) {
                        SendResult sendResult = new SendResult(SendStatus.SEND_OK, sendMsg.getMsgId(), sendBatchResult.getBrokerId());
                        sendCallback.onSuccess(sendResult);
                    } else {
                        // When the send returned null without throwing, one TLQClientException is
                        // created here and the same instance is passed to every later callback.
                        if (exception == null) {
                            exception = new TLQClientException("Failed to send message", null);
                        }
                        sendCallback.onException(exception);
                    }
                }
            }
        });
    }

    @Override
    public int getPutGet() {
        return getTLQTopicProducer().getPutGet();
    }

    @Override
    public String getProducerGroupName() {
        return tlqTopicProducer.getProducerGroup();
    }

    @Override
    public ModeType getModeType() {
        return tlqTopicProducer.getModeType();
    }

    @Override
    public String getDomain() {
        return tlqTopicProducer.getDomain();
    }

    @Override
    public String getClusterName() {
        return tlqTopicProducer.getCluster();
    }


    @Override
    public int getRetryTimesWhenSendFailed() {
        return tlqTopicProducer.getRetryTimesWhenSendFailed();
    }

    @Override
    public String getProducerId() {
        return tlqTopicProducer.getProducerId();
    }

    /**
     * Removes the given broker entry for this producer's id from the shared client factory.
     */
    @Override
    public void removeProducerTable(TopicBrokerInfo messageQueue) {
        super.getmQClientFactory().removeAndUnRegisterBroker(tlqTopicProducer.getProducerId(), messageQueue);
    }

    @Override
    public ProtocolType getProtocolType() {
        return getTLQTopicProducer().getProtocolType();
    }

    @Override
    public int getMaxMessageSize() {
        return tlqTopicProducer.getMaxMessageSize();
    }

    @Override
    public String getNamesrvAddr() {
        return tlqTopicProducer.getNamesrvAddr();
    }

    /**
     * This producer reports no file transfer settings: zero retries, zero file timeout, no
     * breakpoint state, and a UDP size of zero.
     */
    @Override
    public int getRetryTimesWhenSendFileFailed() {
        return 0;
    }

    @Override
    public long getSendFileTimeout() {
        return 0;
    }

    @Override
    public BreakPointState getBreakPointTrans() {
        return null;
    }

    @Override
    public int getUdpMaxMessageSize() {
        return 0;
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        return tlqTopicProducer.getClientRegisterType();
    }

    /**
     * Topic routing bookkeeping is handled by the base class helpers.
     */
    @Override
    public boolean isPublishTopicNeedUpdate(String topic) {
        return super.isPublishTopicNeedUpdateAbstract(topic);
    }

    @Override
    public Set<String> getPublishTopicList() {
        return super.getPublishTopicListAbstract();
    }

    @Override
    public void updateTopicPublishInfo(String topic, Boolean ok) {
        super.updateTopicPublishInfoAbstract(topic, ok);
    }


}
