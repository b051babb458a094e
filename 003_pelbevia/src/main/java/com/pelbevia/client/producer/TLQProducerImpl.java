/*
 * Wraps the inherited sending machinery in the producer calls: each send variant picks a
 * communication mode, SYNC for plain and file sends, ONEWAY, or the async paths that hand the
 * result to a callback, and passes the rest through unchanged. Batch sends are checked against
 * this producer's limits before anything goes out. start must run first, because
 * setCallbackExecutor and removeProducerTable reach the client factory that it sets up. The client
 * factory, the fault strategy and the published-topic table are all held by the abstract parent
 * and shared by every call made through this instance.
 */
package com.pelbevia.client.producer;

import com.pelbevia.client.common.BreakPointState;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.utils.Validators;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Implementation behind TLQProducer: reads every setting from the TLQProducer it belongs to and
 * does the sending through the inherited abstract producer, passing itself as the inner producer.
 */
public class TLQProducerImpl extends TLQProducerAbstract implements TLQProducerInner {
    /**
     * Every setting getter below reads this owner on each call and nothing is cached here, so a
     * setting changed on the owner is seen by the next send.
     */
    private final TLQProducer defaultMQProducer;

    /**
     * Only stores the owner; no connection or client factory exists until start is called.
     */
    public TLQProducerImpl(final TLQProducer defaultMQProducer) {
        this.defaultMQProducer = defaultMQProducer;
    }

    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // The owner's client config is read at start time, and this object is passed as the inner
        // producer whose getters the start path consults.
        start(true, defaultMQProducer.getClientConfig(), this);
    }

    public void shutdown() {
        // Hands the parent's async sender executor to the shutdown path along with this producer.
        shutdown(true, this, getAsyncSenderExecutor());
    }

    public SendResult send(Message msg, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // No callback is given and the whole timeout is passed on, unlike the batch send, which
        // first subtracts the checking time.
        return sendDefaultImpl(msg, CommunicationMode.SYNC, null, timeout, this);
    }

    public SendResult sendOneway(Message msg, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Same path as the sync send, told by the ONEWAY mode not to expect an answer.
        return sendDefaultImpl(msg, CommunicationMode.ONEWAY, null, timeout, this);
    }

    public void send(Message msg, SendCallback sendCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException {
        // The outcome reaches the caller only through sendCallback.
        sendAsync(msg, sendCallback, timeout, this);
    }

    public SendFileResult sendFile(FileMessage message, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        // The argument order differs from the message sends here: the inner producer comes before
        // the timeout.
        return sendFileDefaultImpl(message, CommunicationMode.SYNC, null, this, timeout);
    }

    public void sendFile(FileMessage message, SendFileCallback callback, long timeout) throws TLQClientException {
        sendFileAsync(message, callback, timeout, this);
    }

    /**
     * The time spent checking the batch is taken from the timeout, as in the topic producer.
     */
    public SendBatchResult sendBatch(Collection<Message> msgs, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        long beginStartTime = System.currentTimeMillis();
        Validators.checkBatchMessage(msgs, this);
        long costTime = System.currentTimeMillis() - beginStartTime;
        // For example, with a timeout of 3000 ms and 5 ms spent on checking, the batch goes out
        // with 2995 ms. If checking took longer than the whole timeout, nothing is sent and the
        // call fails here; if it took exactly the timeout, the send still starts, with 0 ms left.
        if (timeout < costTime) {
            throw new RemotingTooMuchRequestException("sendBatch call timeout");
        }
        return sendBatchDefaultImpl(msgs, CommunicationMode.SYNC, null, timeout - costTime, this);
    }

    public void sendBatch(Collection<Message> msgs, SendBatchCallback sendCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException {
        // A batch that fails the check throws here, before any async work starts. The time spent
        // checking is not taken from the timeout on this path.
        Validators.checkBatchMessage(msgs, this);
        sendBatchAsync(msgs, sendCallback, timeout, this);
    }

    /**
     * Needs the client factory, which start() sets up.
     */
    public void setCallbackExecutor(final ExecutorService callbackExecutor) {
        getmQClientFactory().getMQClientAPIImpl().getRemotingClient().setCallbackExecutor(callbackExecutor);
    }

    public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable) {
        // Changes the parent's fault strategy in place, so it affects later broker selection
        // through that strategy.
        getMqFaultStrategy().setSendLatencyFaultEnable(sendLatencyFaultEnable);
    }

    @Override
    public int getPutGet() {
        return defaultMQProducer.getPutGet();
    }

    @Override
    public String getProducerGroupName() {
        // The interface calls it the group name, but the owner stores it as its producer group.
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
        // Reads the owner's cluster setting.
        return defaultMQProducer.getCluster();
    }

    @Override
    public int getRetryTimesWhenSendFailed() {
        return defaultMQProducer.getRetryTimesWhenSendFailed();
    }

    @Override
    public String getProducerId() {
        return defaultMQProducer.getProducerId();
    }

    @Override
    public void removeProducerTable(TopicBrokerInfo messageQueue) {
        // The broker is unregistered under this producer's id; the call needs the client factory
        // that start creates.
        getmQClientFactory().removeAndUnRegisterBroker(defaultMQProducer.getProducerId(), messageQueue);
    }

    @Override
    public ProtocolType getProtocolType() {
        return defaultMQProducer.getProtocolType();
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
    public String getNamesrvAddr() {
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
        // The three topic-table methods below forward to the parent, which owns the table shared
        // by all sends.
        return isPublishTopicNeedUpdateAbstract(topic);
    }

    @Override
    public Set<String> getPublishTopicList() {
        return getPublishTopicListAbstract();
    }

    @Override
    public void updateTopicPublishInfo(String topic, Boolean ok) {
        updateTopicPublishInfoAbstract(topic, ok);
    }
}
