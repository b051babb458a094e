/*
 * Client-facing topic producer: it keeps send settings as fields and forwards every start,
 * shutdown, send, batch, file and one-way call to a delegate built in the constructor, which
 * receives this object and so can read the settings back through its getters. Overloads without a
 * timeout fill in a default read at call time, sendMsgTimeout for single and one-way sends and
 * sendBatchMsgTimeout for batches. Broker selection strategy, latency fault checking, executors
 * and in-flight counts live on the delegate and are only passed through, while retries, message id
 * generation and topic diffusion go to inherited ClientConfig setters.
 */
package com.pelbevia.client.producer.topic;

import com.pelbevia.client.common.BreakPointState;
import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.Indicators;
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

public class TLQTopicProducer extends ClientConfig implements ITLQProducer, Indicators {


    /**
     * Built once in the constructor; final, so every call on this producer reaches the same
     * delegate, and transient, so default Java serialization skips it.
     */
    protected final transient TLQTopicProducerImpl defaultMQProducerImpl;

    private static Logger log = LoggerFactory.getLogger(TLQTopicProducer.class);

    /**
     * Set to DEFAULT_PRODUCER by the no-argument constructor; setProducerGroup can change it after
     * the delegate has been built.
     */
    private String producerGroup;
    /**
     * 生产者id
     **/
    private String producerId;


    /**
     * 同步or异步
     **/
    private int putGet = 0;

    /**
     * Timeout for sending messages synchronously，ms
     */
    private int sendMsgTimeout = 3000;
    /**
     * Timeout for sending files synchronously，ms
     */
    private int sendFileTimeout = 3000;
    /**
     * 批量消息发送超时时间
     */
    private int sendBatchMsgTimeout = 3000;
    /**
     * Maximum number of retry to resend files.
     */
    private int retryTimesWhenSendFileFailed = 3;
    /**
     * The messages which body size exceed this value will be compressed before sending to the TLQ broker, byte, default: 4096
     */
    private int compressMsgBodyOverHowMuch = 1024 * 4;
    /**
     * 批量消息最大长度，以字节为单位
     */
    private int maxMessageSize = 1024 * 1024 * 4;
    /**
     * the messages which body size less than udpMax , send udp
     */
    private int udpMaxMessageSize = 1500;

    /**
     * Enable breakpoint continuation
     */
    private BreakPointState breakPointTrans = BreakPointState.CONTINUATION;

    private ModeType modeType = ModeType.TOPIC;

    /**
     * This class offers only a getter, so the value stays PUBLISH_SUBSCRIBE.
     */
    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;

    /**
     * Chains to the group constructor, so the id and delegate are set up the same way whatever the
     * group.
     */
    public TLQTopicProducer() {
        this("DEFAULT_PRODUCER");
    }

    /**
     * Field initialisers, including all timeout and size defaults, run before this body, and the
     * group and id are assigned before the delegate is created, so the delegate sees a populated
     * configuration when it receives this. The producer id is generated here once and has no
     * setter.
     */
    public TLQTopicProducer(String producerGroup) {
        this.producerGroup = producerGroup;
        this.producerId = MessageIdUtils.getRandomUUID(16);
        defaultMQProducerImpl = new TLQTopicProducerImpl(this);
    }

    @Override
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        this.defaultMQProducerImpl.start();
    }

    @Override
    public void shutdown() {
        this.defaultMQProducerImpl.shutdown();
    }

    @Override
    public SendResult send(Message msg) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // The default comes from getSendMsgTimeout at call time, so a later setSendMsgTimeout
        // applies to the next send; its starting value is 3000 ms.
        return this.defaultMQProducerImpl.send(msg, getSendMsgTimeout());
    }

    @Override
    public SendResult send(Message msg, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.defaultMQProducerImpl.send(msg, timeout);
    }

    @Override
    public void send(Message msg, SendCallback sendCallback) throws TLQClientException, RemotingException, InterruptedException {
        // Asynchronous form: the outcome reaches sendCallback instead of being returned, with the
        // same sendMsgTimeout default as the synchronous send.
        this.defaultMQProducerImpl.send(msg, sendCallback, getSendMsgTimeout());
    }

    @Override
    public void send(Message msg, SendCallback sendCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException {
        this.defaultMQProducerImpl.send(msg, sendCallback, timeout);
    }


    /**
     * The timeout is forwarded as given; neither sendFileTimeout nor retryTimesWhenSendFileFailed
     * is read by this class, so any use of them rests with the delegate.
     */
    @Override
    @Deprecated
    public SendFileResult sendFile(FileMessage message, long timeout) throws TLQClientException, RemotingException, TLQBrokerException,
            InterruptedException, IOException {
        return this.defaultMQProducerImpl.sendFile(message, timeout);
    }

    @Override
    @Deprecated
    public void sendFile(FileMessage message, SendFileCallback callback, long timeout) throws TLQClientException, RemotingException,
            TLQBrokerException, InterruptedException, IOException {
        this.defaultMQProducerImpl.sendFile(message, callback, timeout);
    }

    @Override
    public SendBatchResult sendBatch(Collection<Message> messages) throws TLQClientException, RemotingException,
            TLQBrokerException, InterruptedException {
        // Batches default to sendBatchMsgTimeout, a separate setting from sendMsgTimeout, so
        // changing one leaves the other untouched; both start at 3000 ms.
        return this.defaultMQProducerImpl.sendBatch(messages, sendBatchMsgTimeout);
    }

    @Override
    public SendBatchResult sendBatch(Collection<Message> messages, long timeout) throws TLQClientException, RemotingException,
            TLQBrokerException, InterruptedException {
        return this.defaultMQProducerImpl.sendBatch(messages, timeout);
    }

    @Override
    public void sendBatch(Collection<Message> messages, SendBatchCallback sendCallback) throws TLQClientException,
            RemotingException, InterruptedException {
        this.defaultMQProducerImpl.sendBatch(messages, sendCallback, sendBatchMsgTimeout);
    }

    @Override
    public void sendBatch(Collection<Message> messages, SendBatchCallback sendCallback, long timeout) throws TLQClientException,
            RemotingException, InterruptedException {
        this.defaultMQProducerImpl.sendBatch(messages, sendCallback, timeout);
    }


    @Override
    public void sendOneway(Message msg) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        // One-way sends share the single-message default, read here straight from the field rather
        // than through the getter.
        this.defaultMQProducerImpl.sendOneway(msg, sendMsgTimeout);
    }

    @Override
    public void sendOneway(Message msg, long timeout) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        this.defaultMQProducerImpl.sendOneway(msg, timeout);
    }

    /**
     * The only overload here that accepts a BrokerSelector, which the delegate receives as its
     * last argument; this form has no default timeout.
     */
    public void sendBatch(Collection<Message> messages, BrokerSelector brokerSelector, SendBatchCallback sendCallback, long timeout)
            throws TLQClientException, RemotingException, InterruptedException {
        this.defaultMQProducerImpl.sendBatch(messages, sendCallback, timeout, brokerSelector);
    }

    /**
     * Both executors are stored only on the delegate; this class keeps no reference to them.
     */
    public void setCallbackExecutor(final ExecutorService callbackExecutor) {
        this.defaultMQProducerImpl.setCallbackExecutor(callbackExecutor);
    }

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

    public int getcompressMsgBodyOverHowMuch() {
        return compressMsgBodyOverHowMuch;
    }

    public void setcompressMsgBodyOverHowMuch(int compressMsgBodyOverHowMuch) {
        this.compressMsgBodyOverHowMuch = compressMsgBodyOverHowMuch;
    }

    /**
     * Batch size limit in bytes; the default 1024 * 1024 * 4 works out to 4,194,304 bytes.
     */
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

    public TLQTopicProducerImpl getDefaultMQProducerImpl() {
        return defaultMQProducerImpl;
    }

    public String getProducerId() { return producerId;  }

    public int getSendBatchMsgTimeout() {
        return sendBatchMsgTimeout;
    }

    /**
     * No setter is declared in this class, so this returns the initial value 0.
     */
    public int getPutGet() {
        return putGet;
    }

    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }

    public void setSendBatchMsgTimeout(int sendBatchMsgTimeout) {
        this.sendBatchMsgTimeout = sendBatchMsgTimeout;
    }


    /**
     * Goes straight to the delegate and is not stored here; the selectors consult the fault
     * strategy's availability check only while its latency fault flag is on.
     */
    public void setSendLatencyFaultEnable(boolean SendLatencyFaultEnable){
        this.defaultMQProducerImpl.setSendLatencyFaultEnable(SendLatencyFaultEnable);
    }

    /**
     * 用于(本周期发送统计)异步并发发送请求数量统计的指标数值
     */
    @Override
    public int getInFlightAsyncRequestsNum() {
        return this.defaultMQProducerImpl.getInFlightAsyncRequestsNum();
    }

    /**
     * 用于(当前状态)最大异步并发数量的指标数值
     */
    @Override
    public int getMaxInFlightAsyncRequestsNum() {
        return this.defaultMQProducerImpl.getMaxInFlightAsyncRequestsNum();
    }

    /**
     * 用于(发送过程中)请求并发数量统计的指标数值，包含(阻塞状态、异步)请求信息
     */
    @Override
    public int getInFlightRequestsNum() {
        return this.defaultMQProducerImpl.getInFlightRequestNum();
    }

    /**
     * Reads the delegate's current selector on each call, so the result reflects the latest
     * setRebalanceStrategy; the shown selectors return null when no available broker fits.
     */
    public SelectMessageQueue getSelectMessageQueue(){
        return  this.defaultMQProducerImpl.getSelectMessageQueue();
    }

    /** 设置均衡策略 */
    public void setRebalanceStrategy(SelectStrategy selectStrategy) {
        // Only the enum value is passed; the delegate decides which selector each of POLLING, HASH
        // or RANDOM yields. The polling and random selectors avoid the previous broker, while the
        // hash selector keeps a key on one broker.
        this.defaultMQProducerImpl.setSelectMessageQueue(selectStrategy);
    }


    @Override
    public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
        // Overrides only to forward the value unchanged to the inherited ClientConfig setter.
        super.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
    }

    @Override
    public void setMessageIdAutoGeneration(boolean messageIdAutoGeneration) {
        super.setMessageIdAutoGeneration(messageIdAutoGeneration);
    }

    public void enableTopicDiffusion(){
        // Both toggles write the same inherited topic diffusion flag, true here and false below,
        // and have no other effect in this class.
        super.setTopicDiffusion(true);
    }

    public void disableTopicDiffusion(){
        super.setTopicDiffusion(false);
    }

}
