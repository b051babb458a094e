/*
 * The queue-mode producer that applications use. It keeps the user-facing settings and hands every
 * start, shutdown and send call to a TLQPairProducerImpl, which its constructor creates with a
 * reference back to this object. Overloads without a timeout fill in sendMsgTimeout or
 * sendBatchMsgTimeout, both 3000 by default, while the file-send methods always take an explicit
 * timeout. The impl reads group, id, sizes, retry counts, mode and break-point settings back
 * through this object's getters each time it needs them, so a setter call takes effect from the
 * next read on. Domain, cluster, name-server address and protocol come from the ClientConfig base.
 */
package com.pelbevia.client.producer.pair;

import com.pelbevia.client.common.BreakPointState;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.ITLQProducer;
import com.pelbevia.client.producer.SendBatchCallback;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendFileCallback;
import com.pelbevia.client.producer.SendFileResult;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.selector.SelectMessageQueue;
import com.pelbevia.client.producer.selector.SelectStrategy;
import com.pelbevia.client.producer.topic.TLQTopicProducer;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.utils.MessageIdUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

/**
 * 队列模式下使用的生产者。
 */
@Deprecated
public class TLQPairProducer extends ClientConfig implements ITLQProducer {
    /**
     * Wrapping internal implementations for virtually all methods presented in this class.
     */
    protected final transient TLQPairProducerImpl defaultMQProducerImpl;
    private static Logger log = LoggerFactory.getLogger(TLQTopicProducer.class);

    private String producerGroup;
    /**
     * Generated once in the constructor and never reassigned. The impl reports it as this
     * producer's id and passes it when it unregisters a broker.
     */
    private String producerId;
    /**
     * This class has no setter for it, and the impl hands it on through its own getPutGet.
     */
    private int putGet = 0;
    /**
     * Default for the send and sendOneway overloads that take no timeout. It is read on each call,
     * so setSendMsgTimeout affects later sends.
     */
    private int sendMsgTimeout = 3* 1000;
    /**
     * The sendFile and sendMultiFile methods here take their timeout as an argument. This value
     * reaches the engine only through the impl's getSendFileTimeout.
     */
    private int sendFileTimeout = 3* 1000;
    /**
     * Default for the sendBatch overloads without a timeout. The synchronous one fails before
     * sending if validating the batch already took longer than this.
     */
    private int sendBatchMsgTimeout = 3* 1000;

    /**
     * Read by the impl through getRetryTimesWhenSendFileFailed and applied by the shared file-send
     * logic.
     */
    private int retryTimesWhenSendFileFailed = 3;
    //压缩正文不超过多少的就不压缩了
    private int compressMsgBodyOverHowmuch = 1024 * 4;

    //最大的消息不允许超过多少， 默认4M
    private int maxMessageSize = 1024 * 1024 * 4;
    //udp模式下的最大消息
    private int udpMaxMessageSize = 1500;

    /**
     * Reported to the send engine through the impl's getBreakPointTrans and changed through
     * setBreakPointTrans.
     */
    private BreakPointState breakPointTrans = BreakPointState.CONTINUATION;

    private ModeType modeType = ModeType.QUEUE;

    /**
     * No setter exists in this class, so the impl always reports PUBLISH_SUBSCRIBE for this
     * producer.
     */
    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;


    /**
     * Delegates so that a producer id and an impl are created exactly as in the group constructor.
     */
    public TLQPairProducer() {
        this("DEFAULT_PRODUCER");
    }

    /**
     * Constructor specifying producer group.
     *
     * @param producerGroup Producer group, see the name-sake field.
     */
    public TLQPairProducer(final String producerGroup) {
        // Group and id are assigned before the impl is built. The impl holds this object and reads
        // those values back through getters.
        this.producerGroup = producerGroup;
        this.producerId = MessageIdUtils.getRandomUUID(16);
        // Passing this lets the impl query the current settings instead of copying them at
        // construction.
        defaultMQProducerImpl = new TLQPairProducerImpl(this);
    }

    /**
     * start pair-producer.
     * attention! don't support udp, will throw exception.
     */
    @Override
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // The impl throws TLQClientException 11008 here if the configured protocol is UDP, before
        // any start logic runs.
        this.defaultMQProducerImpl.start();
    }

    @Override
    public void shutdown() {
        // The impl passes its async sender executor to the shared shutdown logic.
        this.defaultMQProducerImpl.shutdown();
    }

    @Override
    public SendResult send(Message msg) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Synchronous send using the sendMsgTimeout value current at call time.
        return defaultMQProducerImpl.send(msg, sendMsgTimeout);
    }

    @Override
    public SendResult send(Message msg, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {

        return defaultMQProducerImpl.send(msg, timeout);
    }

    @Override
    public void send(final Message msg, SendCallback sendCallback) throws TLQClientException, RemotingException, InterruptedException {
        // The outcome is delivered to sendCallback rather than returned.
        defaultMQProducerImpl.send(msg, sendCallback, sendMsgTimeout);
    }

    @Override
    public void send(final Message msg, SendCallback sendCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException {
        defaultMQProducerImpl.send(msg, sendCallback, timeout);
    }

    @Override
    @Deprecated
    public SendFileResult sendFile(FileMessage message, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        // Synchronous file send; the timeout comes from the caller, not from sendFileTimeout.
        return defaultMQProducerImpl.sendFile(message, timeout);
    }

    @Override
    @Deprecated
    public void sendFile(FileMessage message, SendFileCallback callback, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        defaultMQProducerImpl.sendFile(message, callback, timeout);
    }

    public void sendMultiFile(FileMessage message, SendFileCallback callback, long timeout) throws Exception {
        // Only the callback form of multi-file sending is exposed by this class.
        defaultMQProducerImpl.sendMultiFile(message, callback, timeout);
    }

    @Override
    public SendBatchResult sendBatch(Collection<Message> messages) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // The impl validates the whole batch before sending it synchronously.
        return defaultMQProducerImpl.sendBatch(messages, this.sendBatchMsgTimeout);
    }

    @Override
    public SendBatchResult sendBatch(Collection<Message> messages, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return defaultMQProducerImpl.sendBatch(messages, timeout);
    }

    @Override
    public void sendBatch(Collection<Message> messages, SendBatchCallback sendCallback) throws TLQClientException, RemotingException, InterruptedException {
        defaultMQProducerImpl.sendBatch(messages, sendCallback, this.sendBatchMsgTimeout);
    }

    @Override
    public void sendBatch(Collection<Message> messages, SendBatchCallback sendCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException {
        defaultMQProducerImpl.sendBatch(messages, sendCallback, timeout);
    }

    @Override
    public void sendOneway(Message msg) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        // The impl returns a SendResult for one-way sends, and it is not passed on to the caller.
        this.defaultMQProducerImpl.sendOneway(msg, sendMsgTimeout);
    }

    @Override
    public void sendOneway(Message msg, long timeout) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        this.defaultMQProducerImpl.sendOneway(msg, timeout);
    }

    public void setCallbackExecutor(final ExecutorService callbackExecutor) {
        // The impl installs this executor on the remoting client it reaches through its client
        // factory.
        this.defaultMQProducerImpl.setCallbackExecutor(callbackExecutor);
    }

    public void setAsyncSenderExecutor(final ExecutorService asyncSenderExecutor) {
        // The impl later uses this executor for shutdown and for synchronous multi-file sends.
        this.defaultMQProducerImpl.setAsyncSenderExecutor(asyncSenderExecutor);
    }

    public BreakPointState getBreakPointTrans() {
        return breakPointTrans;
    }

    public void setBreakPointTrans(BreakPointState breakPointTrans) {
        this.breakPointTrans = breakPointTrans;
    }

    public String getProducerGroup() {
        return producerGroup;
    }

    public void setProducerGroup(String producerGroup) {
        // The impl reads the group through getProducerGroupName whenever it needs it, so the
        // change applies from the next read.
        this.producerGroup = producerGroup;
    }

    public int getRetryTimesWhenSendFileFailed() {
        return retryTimesWhenSendFileFailed;
    }

    public void setRetryTimesWhenSendFileFailed(int retryTimesWhenSendFileFailed) {
        this.retryTimesWhenSendFileFailed = retryTimesWhenSendFileFailed;
    }

    public int getSendFileTimeout() {
        return sendFileTimeout;
    }

    public void setSendFileTimeout(int sendFileTimeout) {
        this.sendFileTimeout = sendFileTimeout;
    }

    public int getSendMsgTimeout() {
        return sendMsgTimeout;
    }

    public void setSendMsgTimeout(int sendMsgTimeout) {
        this.sendMsgTimeout = sendMsgTimeout;
    }

    public int getCompressMsgBodyOverHowmuch() {
        return compressMsgBodyOverHowmuch;
    }

    public void setCompressMsgBodyOverHowmuch(int compressMsgBodyOverHowmuch) {
        this.compressMsgBodyOverHowmuch = compressMsgBodyOverHowmuch;
    }

    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }

    public int getMaxMessageSize() {
        return maxMessageSize;
    }

    public void setMaxMessageSize(int maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

    public int getUdpMaxMessageSize() {
        return udpMaxMessageSize;
    }

    public void setUdpMaxMessageSize(int udpMaxMessageSize) {
        this.udpMaxMessageSize = udpMaxMessageSize;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    public TLQPairProducerImpl getDefaultMQProducerImpl() {
        return defaultMQProducerImpl;
    }

    public String getProducerId() {
        return producerId;
    }

    public int getSendBatchMsgTimeout() {
        return sendBatchMsgTimeout;
    }

    public int getPutGet() {
        return putGet;
    }

    public void setSendBatchMsgTimeout(int sendBatchMsgTimeout) {
        this.sendBatchMsgTimeout = sendBatchMsgTimeout;
    }

    public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable) {
        // Toggles the impl's fault strategy, which governs latency-based fault handling when
        // sending.
        this.defaultMQProducerImpl.setSendLatencyFaultEnable(sendLatencyFaultEnable);
    }

    public SelectMessageQueue getSelectMessageQueue() {
        return defaultMQProducerImpl.getSelectMessageQueue();
    }

    public void setRebalanceStrategy(SelectStrategy selectStrategy) {
        // The strategy goes to the impl's queue selector, which getSelectMessageQueue returns.
        defaultMQProducerImpl.setSelectMessageQueue(selectStrategy);
    }

    @Override
    public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
        // Stores the value in ClientConfig, where the impl reads it back through
        // getRetryTimesWhenSendFailed.
        super.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
    }

    @Override
    public void setMessageIdAutoGeneration(boolean messageIdAutoGeneration) {
        super.setMessageIdAutoGeneration(messageIdAutoGeneration);
    }

    //启用topic分散
    public void enableTopicDiffusion() {
        super.setTopicDiffusion(true);
    }

    //禁用topic分散
    public void disableTopicDiffusion() {
        super.setTopicDiffusion(false);
    }
}
