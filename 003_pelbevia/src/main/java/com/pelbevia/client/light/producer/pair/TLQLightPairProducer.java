/*
 * Wraps one TLQPairProducer and forwards every lifecycle call, send call and property accessor to
 * it unchanged, holding no per-instance state besides that reference. The constructors create the
 * wrapped producer from a producer group name and set its client type to LIGHT before returning. A
 * caller sets properties through the setters, calls start, sends single messages, batches or
 * files, and finally calls shutdown. Each of these steps runs in the wrapped producer, and any
 * exception it throws passes through untouched.
 */
package com.pelbevia.client.light.producer.pair;

import com.pelbevia.client.common.BreakPointState;
import com.pelbevia.client.common.ClientType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendFileResult;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.pair.TLQPairProducer;
import com.pelbevia.client.producer.topic.TLQTopicProducer;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collection;

/**
 * 轻量级消息发送端，委托给 {@link TLQPairProducer}。
 */
@Deprecated
public class TLQLightPairProducer {

    /**
     * The delegate behind every method; being final, it is set once in the constructor and the
     * same instance serves the whole start, send and shutdown cycle.
     */
    protected final transient TLQPairProducer tlqPairProducer;

    private static Logger log = LoggerFactory.getLogger(TLQTopicProducer.class);

    /**
     * Constructor using the default producer group.
     */
    public TLQLightPairProducer() {
        // Chains to the one-argument constructor with the group name "DEFAULT_PRODUCER", so both
        // constructors share the same creation and LIGHT client-type setup.
        this("DEFAULT_PRODUCER");
    }

    /**
     * Constructor specifying the producer group.
     *
     * @param producerGroup
     *         the producer group name.
     */
    public TLQLightPairProducer(String producerGroup) {
        this.tlqPairProducer = new TLQPairProducer(producerGroup);
        // Setting the client type right after creation means the wrapped producer is already LIGHT
        // by the time a caller can reach start or any send method through this wrapper.
        this.tlqPairProducer.setClientType(ClientType.LIGHT);
    }

    /**
     * start the producer.
     */
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Start happens entirely in the wrapped producer; the declared client and remoting
        // exceptions reach the caller without any handling here.
        this.tlqPairProducer.start();
    }

    /**
     * Shutdown the producer.
     */
    public void shutdown() {
        // Shutdown is forwarded with nothing kept here to refuse later send calls, so what happens
        // after shutdown is decided by the wrapped producer.
        this.tlqPairProducer.shutdown();
    }

    /**
     * 发送消息。该接口没有回调。
     *
     * @param msg
     *         message to send.
     * @return SendResult instance to inform senders details of the deliverable, say Message ID of the message, {@link SendResult}
     * @throws TLQClientException
     */
    public SendResult send(Message msg) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // The one-argument send supplies no timeout here and leaves that choice to the wrapped
        // producer's own overload, whereas sendBatch below reads the batch default explicitly.
        return this.tlqPairProducer.send(msg);
    }

    /**
     * Same to {@link #send(Message)} with send timeout specified in addition.
     *
     * @param msg
     *         message to send.
     * @param timeout
     *         send timeout.
     * @return SendResult instance to inform senders details of the deliverable, say Message ID of the message, {@link SendResult}
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     */
    public SendResult send(Message msg, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.tlqPairProducer.send(msg, timeout);
    }

    /**
     * 发送文件消息。该接口没有回调。
     *
     * @param message
     *         message to send.
     * @param timeout
     *         客户端和底层进行文件传输时和底层的超时时间。
     * @return SendFileResult instance to inform senders details of the deliverable, {@link SendFileResult}
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     * @throws IOException
     */
    public SendFileResult sendFile(FileMessage message, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        // The only method here that declares IOException, which can come out of the wrapped
        // producer's file sending; the timeout is passed through unchanged.
        return this.tlqPairProducer.sendFile(message, timeout);
    }

    /**
     * Reads getSendBatchMsgTimeout from the wrapped producer on each call, so it behaves exactly
     * like the two-argument overload given that value; how a null or empty collection is handled
     * is left to the wrapped producer.
     */
    public SendBatchResult sendBatch(Collection<Message> messages) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.tlqPairProducer.sendBatch(messages, this.tlqPairProducer.getSendBatchMsgTimeout());
    }

    /**
     * Passes the caller's timeout unchanged, bypassing the wrapped producer's configured batch
     * default.
     */
    public SendBatchResult sendBatch(Collection<Message> messages, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.tlqPairProducer.sendBatch(messages, timeout);
    }

    /**
     * From here on, each getter and setter reads or writes the wrapped producer's property
     * directly; no copy is kept in this class, so a getter always reports the wrapped producer's
     * current value.
     */
    public String getProducerGroup() {
        return tlqPairProducer.getProducerGroup();
    }


    public void setProducerGroup(String producerGroup) {
        tlqPairProducer.setProducerGroup(producerGroup);
    }


    public ProtocolType getProtocolType() {
        return tlqPairProducer.getProtocolType();
    }


    public void setProtocolType(ProtocolType protocolType) {
        tlqPairProducer.setProtocolType(protocolType);
    }


    public String getClientId() {
        return tlqPairProducer.getClientId();
    }


    public void setClientId(String clientId) {
        tlqPairProducer.setClientId(clientId);
    }


    /**
     * Returns the configuration object exactly as the wrapped producer hands it out, with no copy
     * made in this class.
     */
    public ClientConfig getClientConfig() {
        return tlqPairProducer.getClientConfig();
    }


    public Integer getManagerReconnectCount() {
        return tlqPairProducer.getManagerReconnectCount();
    }


    public void setManagerReconnectCount(Integer managerReconnectCount) {
        tlqPairProducer.setManagerReconnectCount(managerReconnectCount);
    }


    public Integer getBrokerReconnectCount() {
        return tlqPairProducer.getBrokerReconnectCount();
    }


    public void setBrokerReconnectCount(Integer brokerReconnectCount) {
        tlqPairProducer.setBrokerReconnectCount(brokerReconnectCount);
    }


    public BreakPointState getBreakPointTrans() {
        return tlqPairProducer.getBreakPointTrans();
    }


    public void setBreakPointTrans(BreakPointState breakPointTrans) {
        tlqPairProducer.setBreakPointTrans(breakPointTrans);
    }


    public int getUserProxy() {
        return tlqPairProducer.getUserProxy();
    }


    public void setUserProxy(int userProxy) {
        tlqPairProducer.setUserProxy(userProxy);
    }


    public String getConfigPath() {
        return tlqPairProducer.getConfigPath();
    }


    public void setConfigPath(String configPath) {
        tlqPairProducer.setConfigPath(configPath);
    }


    public String getNamesrvAddr() {
        return tlqPairProducer.getNamesrvAddr();
    }


    /**
     * Unlike most setters here, it declares TLQClientException, which passes through from the
     * wrapped producer unchanged.
     */
    public void setNamesrvAddr(String namesrvAddr) throws TLQClientException {
        tlqPairProducer.setNamesrvAddr(namesrvAddr);
    }


    public int getClientCallbackExecutorThreads() {
        return tlqPairProducer.getClientCallbackExecutorThreads();
    }


    public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
        tlqPairProducer.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
    }


    public String getDomain() {
        return tlqPairProducer.getDomain();
    }

    /**
     * Like setNamesrvAddr, it declares TLQClientException and lets it pass through from the
     * wrapped producer.
     */
    public void setDomain(String domain) throws TLQClientException {
        tlqPairProducer.setDomain(domain);
    }


    public int getHeartbeatWorkInterval() {
        return tlqPairProducer.getHeartbeatWorkInterval();
    }


    /**
     * The heartbeatInterval argument is stored as the wrapped producer's heartbeat work interval,
     * with no conversion or range check here.
     */
    public void setHeartbeatWorkInterval(int heartbeatInterval) {
        tlqPairProducer.setHeartbeatWorkInterval(heartbeatInterval);
    }


    public int getRetryTimesWhenSendFailed() {
        return tlqPairProducer.getRetryTimesWhenSendFailed();
    }


    /**
     * The retry count goes straight to the wrapped producer; this class enforces no bound on it.
     */
    public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
        tlqPairProducer.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
    }

    /**
     * Credentials are write-only through this wrapper: there are no matching getters, and the
     * values are handed to the wrapped producer rather than stored here.
     */
    public void setUsername(String username) {
        this.tlqPairProducer.setUsername(username);
    }

    public void setPassword(String password) {
        this.tlqPairProducer.setPassword(password);
    }
}
