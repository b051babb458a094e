package com.pelbevia.client.producer;

import com.pelbevia.client.common.BreakPointState;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.selector.SelectStrategy;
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
 * Public producer facade. Configuration lives in this object and the work is done by the
 * TLQProducerImpl built in the constructor.
 */
public class TLQProducer extends ClientConfig implements ITLQProducer {
    private static Logger log = LoggerFactory.getLogger(TLQProducer.class);
    /**
     * Wrapping internal implementations for virtually all methods presented in this class.
     */
    protected final transient TLQProducerImpl defaultMQProducerImpl;
    /**
     * Producer group conceptually aggregates all producer instances of exactly same role.
     */
    private String producerGroup;

    /**
     * Generated once when the TLQProducer is created, so later use of producerId does not require generating a UUID
     */
    private String producerId;

    /**
     * No setter exists, so this always reads 0.
     */
    private int putGet = 0;

    /**
     * Default timeout, in milliseconds, for the single-message send overloads without a timeout.
     */
    private int sendMsgTimeout = 3000;

    /**
     * Held for file sends. The sendFile methods shown always take an explicit timeout instead.
     */
    private int sendFileTimeout = 3000;

    /**
     * Default timeout, in milliseconds, for the batch overloads without a timeout.
     */
    private int sendBatchMsgTimeout = 3000;

    /**
     * Retry times for sending file. Duplication may be caused by this config.
     */
    private int retryTimesWhenSendFileFailed = 3;

    /**
     * Non option usage ：Compress message body threshold
     * Message body size exceeds the threshold value is will be compressed.
     */
    private int compressMsgBodyOverHowmuch = 1024 * 4;

    /**
     *                  maxMessageSize
     * Non option usage ：The maximum size of the message. The default value is 4M
     */
    private int maxMessageSize = 1024 * 1024 * 4;

    /**
     *                  udpMaxMessageSize
     * Non option usage : The maximum size of a message sent over UDP, in bytes.
     */
    private int udpMaxMessageSize = 1500;

    /**
     * Default is continuation mode.
     */
    private BreakPointState breakPointTrans = BreakPointState.CONTINUATION;

    /**
     * Default is topic mode.
     */
    private ModeType modeType = ModeType.TOPIC;

    /**
     * 默认生产者的注册类型为发布订阅模式
     */
    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;

    /**
     * Constructor specifying producer group.
     *
     */
    public TLQProducer() {
        // Group "DEFAULT_PRODUCER" is used when none is given.
        this("DEFAULT_PRODUCER");
    }

    /**
     * Constructor specifying producer group.
     *
     * @param producerGroup Producer group, see the name-sake field.
     */
    public TLQProducer(String producerGroup) {
        this.producerGroup = producerGroup;
        // Generated once per instance from 16 random characters, so a group change keeps the same
        // ID.
        this.producerId = MessageIdUtils.getRandomUUID(16);

        /**
         * Create a producer instance
         */
        this.defaultMQProducerImpl = new TLQProducerImpl(this);
    }


    /**
     * Start this producer instance.
     * <p>
     * <strong> Much internal initializing procedure are carried out to make this instance prepared, thus, it's a must
     * to invoke this method before sending or querying messages. </strong>
     * </p>
     *
     *
     */
    public void start()
            throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException,
            RemotingConnectException {
        // Must be called before any send. Everything is delegated to the implementation.
        this.defaultMQProducerImpl.start();
    }

    /**
     * This method shuts down this producer instance and releases related resources.
     */
    public void shutdown() {
        this.defaultMQProducerImpl.shutdown();

    }

    /**
     * Send message in synchronous mode. This method returns only when the sending procedure totally completes.
     *
     * <p/>
     *
     * <strong>Warn:</strong> this method has internal retry-mechanism, that is, internal implementation will retry
     * {@link ClientConfig#setRetryTimesWhenSendFailed} times before claiming failure. As a result, multiple messages
     * may be sent actually.
     *
     * @param msg Message to send.
     * @return {@link SendResult} instance to inform senders details of the deliverable, say Message ID of the message,
     *     {@link SendStatus} indicating broker storage/replication status, message queue sent to, etc.
     */
    @Override
    public SendResult send(
            final Message msg)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Uses the current sendMsgTimeout value, so a change through the setter affects later
        // calls.
        return this.defaultMQProducerImpl.send(msg, getSendMsgTimeout());
    }

    @Override public SendResult send(Message msg,
            long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.defaultMQProducerImpl.send(msg, timeout);
    }

    @Override public void send(Message msg,
            SendCallback sendCallback) throws TLQClientException, RemotingException, InterruptedException {
        // Shares the synchronous default timeout, sendMsgTimeout.
        this.defaultMQProducerImpl.send(msg, sendCallback, getSendMsgTimeout());
    }

    @Override public void send(Message msg, SendCallback sendCallback,
            long timeout) throws TLQClientException, RemotingException, InterruptedException {
         this.defaultMQProducerImpl.send(msg, sendCallback, timeout);
    }

    @Override
    @Deprecated public SendFileResult sendFile(FileMessage message,
            long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        // The call flows through and throws whatever the implementation raises.
        return defaultMQProducerImpl.sendFile(message, timeout);
    }

    @Override
    @Deprecated
    public void sendFile(FileMessage message, SendFileCallback callback, long timeout) throws TLQClientException {
        // Only the client exception is declared here, so the implementation's async path must not
        // throw the others.
        defaultMQProducerImpl.sendFile(message, callback, timeout);
    }

    @Override
    public SendBatchResult sendBatch(final Collection<Message> msgs)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Reads the field directly, without the getter.
        return this.defaultMQProducerImpl.sendBatch(msgs, sendBatchMsgTimeout);
    }

    @Override
    public SendBatchResult sendBatch(final Collection<Message> msgs, final long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.defaultMQProducerImpl.sendBatch(msgs, timeout);
    }

    @Override
    public void sendBatch(final Collection<Message> msgs, final SendBatchCallback sendCallback)
            throws TLQClientException, RemotingException, InterruptedException {
        this.defaultMQProducerImpl.sendBatch(msgs, sendCallback, sendBatchMsgTimeout);
    }

    @Override
    public void sendBatch(final Collection<Message> msgs, final SendBatchCallback sendCallback, final long timeout)
            throws TLQClientException, RemotingException, InterruptedException {
        this.defaultMQProducerImpl.sendBatch(msgs, sendCallback, timeout);
    }

    /**
     * Same to {@link #send(Message)}, except that message could be sent in <strong>oneway</strong> manner, which means
     * no SendResult would be retrieved and <strong>nobody cares</strong> to know whether or not message has reached
     * broker :)
     * <br/>
     * It's suitable for the usage, say log-accounting use case, where results won't be cared about or the case to
     * achieve best producers performance with all your hearts.
     * <p/>
     *
     *
     * @param msg message to send.
     */
    @Override
    public void sendOneway(final Message msg)
            throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
         // A oneway send still uses the message send timeout.
         this.defaultMQProducerImpl.sendOneway(msg, getSendMsgTimeout());
    }

    /**
     * Same to {@link #sendOneway(Message)} with send timeout specified in addition.
     *
     * @param msg message to send.
     * @param timeout send timeout.
     */
    @Override
    public void sendOneway(final Message msg,
            final long timeout) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
         this.defaultMQProducerImpl.sendOneway(msg, timeout);
    }



    /**
     * Replaces the executor the implementation uses to run callbacks.
     */
    public void setCallbackExecutor(final ExecutorService callbackExecutor) {
        this.defaultMQProducerImpl.setCallbackExecutor(callbackExecutor);
    }

    /**
     * Replaces the executor the implementation uses for asynchronous sends.
     */
    public void setAsyncSenderExecutor(final ExecutorService asyncSenderExecutor) {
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

    /**
     * Can be changed after the constructor. The implementation already holds this object, so it
     * reads the current value.
     */
    public void setProducerGroup(String producerGroup) {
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

    public int getMaxMessageSize() {
        return maxMessageSize;
    }

    public int getUdpMaxMessageSize() {
        return udpMaxMessageSize;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    public TLQProducerImpl getDefaultMQProducerImpl() {
        return defaultMQProducerImpl;
    }

    public String getProducerId() {
        return producerId;
    }

    public int getSendBatchMsgTimeout() {
        return sendBatchMsgTimeout;
    }

    /**
     * Set batch message timeout. The default timeout is 3000ms
     *
     * @param sendBatchMsgTimeout
     * max timeout to send batch messages, in milliseconds
     */
    public void setSendBatchMsgTimeout(int sendBatchMsgTimeout) {
        this.sendBatchMsgTimeout = sendBatchMsgTimeout;
    }

    /**
     * Pass the send latency fault switch on to the producer implementation.
     *
     */
    public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable) {
        // Stored only in the implementation, not in this object.
        this.defaultMQProducerImpl.setSendLatencyFaultEnable(sendLatencyFaultEnable);
    }

    public void setRebalanceStrategy(SelectStrategy selectStrategy) {
        // Despite the method name, this sets the queue selection strategy on the implementation.
        this.defaultMQProducerImpl.setSelectMessageQueue(selectStrategy);
    }

    @Override
    public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
        super.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
    }

    /**
     * Set whether message IDs are generated automatically.
     *
     * @param messageIdAutoGeneration
     * true to generate message IDs automatically, false otherwise
     */
    @Override
    public void setMessageIdAutoGeneration(boolean messageIdAutoGeneration) {
        super.setMessageIdAutoGeneration(messageIdAutoGeneration);
    }

    /**
     * Enable topic diffusion.
     *
     */
    public void enableTopicDiffusion() {
        // Stored in the inherited client configuration.
        super.setTopicDiffusion(true);
    }

    /**
     * Disable topic diffusion.
     *
     */
    public void disableTopicDiffusion() {
        super.setTopicDiffusion(false);
    }

    public int getPutGet() {
        return putGet;
    }

    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }
}
