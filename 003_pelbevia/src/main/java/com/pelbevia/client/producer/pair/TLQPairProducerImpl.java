/*
 * Send engine behind TLQPairProducer. It inherits the shared send, file, batch, start and shutdown
 * logic from TLQProducerAbstract and implements TLQProducerInner so that logic can query producer
 * settings. Each send method chooses SYNC, ONEWAY or an async path and passes this object as the
 * inner callback, so the base class calls back here for group, id, protocol, size limits and retry
 * counts. Those getters read the owning TLQPairProducer on every call rather than caching values.
 * Topic publish bookkeeping is forwarded to the base class's Abstract helpers.
 */
package com.pelbevia.client.producer.pair;

import com.pelbevia.client.common.BreakPointState;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendBatchCallback;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendFileCallback;
import com.pelbevia.client.producer.SendFileResult;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.TLQProducerAbstract;
import com.pelbevia.client.producer.TLQProducerInner;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class TLQPairProducerImpl extends TLQProducerAbstract implements TLQProducerInner {
    private static Logger log = LoggerFactory.getLogger(TLQPairProducerImpl.class);
    /**
     * The facade that created this object. It is the single source of the settings that the
     * TLQProducerInner getters return.
     */
    private final TLQPairProducer defaultMQProducer;

    public TLQPairProducerImpl(final TLQPairProducer defaultMQProducer) {
        this.defaultMQProducer = defaultMQProducer;
    }

    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Checked before the shared start logic runs, so a UDP-configured producer fails fast with
        // code 11008.
        if(getProtocolType() == ProtocolType.UDP){
            throw new TLQClientException(11008, "UDP mode does not support sending information in queue for the time being!");
        }

        // The facade's client config and this object, acting as the inner callback, go to the
        // shared start logic.
        start(true, defaultMQProducer.getClientConfig(), this );
    }

    public void shutdown() {
        // The async sender executor is handed over so the shared shutdown logic can deal with it
        // alongside this producer.
        shutdown(true, this, getAsyncSenderExecutor());
    }

    public SendResult send(Message msg, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // SYNC mode with no callback, so the caller gets the SendResult back directly.
        return sendDefaultImpl(msg, CommunicationMode.SYNC, null, timeout, this);
    }

    public SendResult sendOneway(Message msg, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // ONEWAY mode, again with no callback; whatever the shared logic returns is passed
        // straight back.
        return sendDefaultImpl(msg, CommunicationMode.ONEWAY, null, timeout, this);
    }

    public void send(Message msg, SendCallback sendCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException {
        // Async path; the result reaches sendCallback instead of being returned.
        sendAsync(msg, sendCallback, timeout, this);
    }

    public SendFileResult sendFile(FileMessage message, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        return sendFileDefaultImpl(message, CommunicationMode.SYNC, null, this, timeout);
    }

    public void sendFile(FileMessage message, SendFileCallback callback, long timeout) throws TLQClientException {
        sendFileAsync(message, callback, timeout, this);
    }

    public SendFileResult sendMultiFile(FileMessage message, long timeout) throws Exception {
        // The async sender executor is passed even on the synchronous multi-file path, for the
        // shared logic to use.
        return sendMultiFileDefaultImpl(message, CommunicationMode.SYNC, null, this, getAsyncSenderExecutor(), timeout);
    }

    public void sendMultiFile(FileMessage message, SendFileCallback callback, long timeout) throws Exception {
        sendMultiFileAsync(message, callback, timeout, this);
    }

    public SendBatchResult sendBatch(Collection<Message> messages, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {

        long beginStartTime = System.currentTimeMillis();
        // Validation runs first, so an invalid batch throws before any timeout check or send.
        Validators.checkBatchMessage(messages, this);
        long costTime = System.currentTimeMillis() - beginStartTime;

        // Fails only if validation alone outlasted the timeout. For example, with timeout 3000 and
        // 5 ms of validation, 3000 < 5 is false and the send goes ahead. The full 3000, not 2995,
        // is then passed on.
        if (timeout < costTime) {
            throw new RemotingTooMuchRequestException("sendBatch call timeout");
        }

        return  sendBatchDefaultImpl(messages, CommunicationMode.SYNC, null, timeout, this);
    }

    public void sendBatch(Collection<Message> messages
            , SendBatchCallback sendCallback
            , long timeout) throws TLQClientException, RemotingException, InterruptedException {
        // The async form validates the same way but has no elapsed-time check.
        Validators.checkBatchMessage(messages, this);
        sendBatchAsync(messages, sendCallback, timeout, this);
    }


    public void setCallbackExecutor(final ExecutorService callbackExecutor) {
        // Reaches the remoting client through the client factory held by the base class.
        this.getmQClientFactory().getMQClientAPIImpl().getRemotingClient().setCallbackExecutor(callbackExecutor);
    }

    public TLQPairProducer getDefaultMQProducer() {
        return defaultMQProducer;
    }

    public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable) {
        this.getMqFaultStrategy().setSendLatencyFaultEnable(sendLatencyFaultEnable);
    }

    @Override
    public int getPutGet() {
        return getDefaultMQProducer().getPutGet();
    }

    @Override
    public String getProducerGroupName() {
        return defaultMQProducer.getProducerGroup();
    }

    @Override
    public ModeType getModeType() {
        return defaultMQProducer.getModeType();
    }

    @Override
    public String getDomain() {
        return defaultMQProducer.getDomain();
    }

    @Override
    public String getClusterName() {
        return defaultMQProducer.getCluster();
    }

    @Override
    public int getRetryTimesWhenSendFailed()
    {
        return defaultMQProducer.getRetryTimesWhenSendFailed();
    }

    @Override
    public String getProducerId() {
        return defaultMQProducer.getProducerId();
    }

    @Override
    public void removeProducerTable(TopicBrokerInfo messageQueue) {
        // Unregisters the given broker entry under this producer's id through the client factory.
        getmQClientFactory().removeAndUnRegisterBroker(defaultMQProducer.getProducerId(),messageQueue);
    }

    @Override
    public ProtocolType getProtocolType() {
        // Comes from the facade's ClientConfig; start() reads it to reject UDP.
        return getDefaultMQProducer().getProtocolType();
    }

    @Override
    public int getMaxMessageSize() {
        return defaultMQProducer.getMaxMessageSize();
    }

    @Override
    public int getUdpMaxMessageSize() {
        return defaultMQProducer.getUdpMaxMessageSize();
    }

    @Override
    public String getNamesrvAddr()
    {
        return defaultMQProducer.getNamesrvAddr();
    }

    @Override
    public int getRetryTimesWhenSendFileFailed() {
        return defaultMQProducer.getRetryTimesWhenSendFileFailed();
    }

    @Override
    public long getSendFileTimeout() {
        return defaultMQProducer.getSendFileTimeout();
    }
    @Override
    public BreakPointState getBreakPointTrans() {
        return defaultMQProducer.getBreakPointTrans();
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        return defaultMQProducer.getClientRegisterType();
    }

    @Override
    public boolean isPublishTopicNeedUpdate(String topic) {
        // Forwards to the base class's topic bookkeeping, as do the two methods that follow.
        return isPublishTopicNeedUpdateAbstract(topic);
    }

    @Override
    public Set<String> getPublishTopicList() {
        return getPublishTopicListAbstract();
    }

    @Override
    public void updateTopicPublishInfo(String topic, Boolean isTopicOk) {
        updateTopicPublishInfoAbstract(topic, isTopicOk);
    }
}
