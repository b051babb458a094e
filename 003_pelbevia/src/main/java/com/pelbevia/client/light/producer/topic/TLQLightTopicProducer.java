/*
 * Forwards every lifecycle call, send call and property accessor to one TLQTopicProducer, keeping
 * no per-instance state of its own beyond that reference. Either constructor builds the wrapped
 * producer for a producer group and sets its client type to LIGHT first. The expected flow is to
 * configure through the setters, start, send messages, batches or files, then shut down. All real
 * work happens in the wrapped producer, and exceptions it throws pass through untouched.
 */
package com.pelbevia.client.light.producer.topic;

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
 * 轻量级消息发送端，委托给 {@link TLQTopicProducer}。
 */
@Deprecated
public class TLQLightTopicProducer {

    /**
     * Final delegate set once in the constructor; every method below calls into this same
     * instance, so its lifecycle is this wrapper's lifecycle.
     */
    protected final transient TLQTopicProducer tlqTopicProducer;

    private static Logger log = LoggerFactory.getLogger(TLQTopicProducer.class);

    /**
     * Constructor using the default producer group.
     */
    public TLQLightTopicProducer() {
        // Delegates to the one-argument constructor with "DEFAULT_PRODUCER", so the LIGHT setup
        // below applies to both constructors.
        this("DEFAULT_PRODUCER");
    }

    /**
     * Constructor specifying the producer group.
     *
     * @param producerGroup
     *         the producer group name.
     */
    public TLQLightTopicProducer(String producerGroup) {
        this.tlqTopicProducer = new TLQTopicProducer(producerGroup);
        // The client type is set before the constructor returns, so no start or send call made
        // through this wrapper can reach the producer without it.
        this.tlqTopicProducer.setClientType(ClientType.LIGHT);
    }

    /**
     * start the producer.
     */
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // No connection work is done here; the checked client, timeout, request and connect
        // exceptions all propagate from the wrapped start.
        this.tlqTopicProducer.start();
    }

    /**
     * Shutdown the producer.
     */
    public void shutdown() {
        // Forwarded as is; this wrapper keeps no started or stopped flag, so calls made after
        // shutdown go to the wrapped producer unchanged.
        this.tlqTopicProducer.shutdown();
    }

    /**
     * 发送消息，该接口没有回调。
     *
     * @param msg
     *         message to send.
     * @return SendResult instance to inform senders details of the deliverable, say Message ID of the message, {@link SendResult}
     * @throws TLQClientException
     */
    public SendResult send(Message msg) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // No timeout is chosen here; the wrapped producer's one-argument send decides it, unlike
        // sendBatch, which fetches the batch default itself.
        return this.tlqTopicProducer.send(msg);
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
        return this.tlqTopicProducer.send(msg, timeout);
    }

    /**
     * 批量发送消息，使用默认的批量发送超时时间，该接口没有回调。
     *
     * @param messages
     *         要发送的消息的集合
     * @return 集合内每条消息的发送结果
     * @throws TLQClientException
     */
    public SendBatchResult sendBatch(Collection<Message> messages) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Fetches getSendBatchMsgTimeout at call time and hands it to the wrapped producer's
        // two-argument sendBatch, so a default changed on the wrapped producer applies to the next
        // call.
        return this.tlqTopicProducer.sendBatch(messages, this.tlqTopicProducer.getSendBatchMsgTimeout());
    }

    /**
     * Uses the caller's timeout in place of the configured batch default; the collection is passed
     * through without any check for null or emptiness here.
     */
    public SendBatchResult sendBatch(Collection<Message> messages, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.tlqTopicProducer.sendBatch(messages, timeout);
    }

    /**
     * 发送文件
     *
     * @param message
     *         要发送的文件
     * @param timeout
     *         发送超时时间
     * @return 文件发送结果
     */
    public SendFileResult sendFile(FileMessage message, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        // Only this send path declares IOException, which can come from the wrapped producer's
        // file sending; the timeout is forwarded without change.
        return this.tlqTopicProducer.sendFile(message, timeout);
    }


    /**
     * The remaining accessors are pass-throughs to the wrapped producer's properties; since
     * nothing is cached here, each getter returns the wrapped producer's current value.
     */
    public String getProducerGroup() {
        return tlqTopicProducer.getProducerGroup();
    }


    public void setProducerGroup(String producerGroup) {
        tlqTopicProducer.setProducerGroup(producerGroup);
    }


    public ProtocolType getProtocolType() {
        return tlqTopicProducer.getProtocolType();
    }


    public void setProtocolType(ProtocolType protocolType) {
        tlqTopicProducer.setProtocolType(protocolType);
    }


    public String getClientId() {
        return tlqTopicProducer.getClientId();
    }


    public void setClientId(String clientId) {
        tlqTopicProducer.setClientId(clientId);
    }


    /**
     * Hands back the configuration object the wrapped producer returns, without copying it in this
     * class.
     */
    public ClientConfig getClientConfig() {
        return tlqTopicProducer.getClientConfig();
    }


    public Integer getManagerReconnectCount() {
        return tlqTopicProducer.getManagerReconnectCount();
    }


    public void setManagerReconnectCount(Integer managerReconnectCount) {
        tlqTopicProducer.setManagerReconnectCount(managerReconnectCount);
    }


    public Integer getBrokerReconnectCount() {
        return tlqTopicProducer.getBrokerReconnectCount();
    }


    public void setBrokerReconnectCount(Integer brokerReconnectCount) {
        tlqTopicProducer.setBrokerReconnectCount(brokerReconnectCount);
    }


    public BreakPointState getBreakPointTrans() {
        return tlqTopicProducer.getBreakPointTrans();
    }


    public void setBreakPointTrans(BreakPointState breakPointTrans) {
        tlqTopicProducer.setBreakPointTrans(breakPointTrans);
    }


    public int getUserProxy() {
        return tlqTopicProducer.getUserProxy();
    }


    public void setUserProxy(int userProxy) {
        tlqTopicProducer.setUserProxy(userProxy);
    }


    public String getConfigPath() {
        return tlqTopicProducer.getConfigPath();
    }


    public void setConfigPath(String configPath) {
        tlqTopicProducer.setConfigPath(configPath);
    }


    public String getNamesrvAddr() {
        return tlqTopicProducer.getNamesrvAddr();
    }


    /**
     * One of two setters here that declare TLQClientException, letting it propagate from the
     * wrapped producer.
     */
    public void setNamesrvAddr(String namesrvAddr) throws TLQClientException {
        tlqTopicProducer.setNamesrvAddr(namesrvAddr);
    }


    public int getClientCallbackExecutorThreads() {
        return tlqTopicProducer.getClientCallbackExecutorThreads();
    }


    public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
        tlqTopicProducer.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
    }


    public String getDomain() {
        return tlqTopicProducer.getDomain();
    }

    /**
     * Passes TLQClientException through from the wrapped producer, the same way setNamesrvAddr
     * does.
     */
    public void setDomain(String domain) throws TLQClientException {
        tlqTopicProducer.setDomain(domain);
    }


    public int getHeartbeatWorkInterval() {
        return tlqTopicProducer.getHeartbeatWorkInterval();
    }


    /**
     * Forwards the heartbeatInterval argument to the wrapped producer's heartbeat work interval,
     * with no conversion or range check here.
     */
    public void setHeartbeatWorkInterval(int heartbeatInterval) {
        tlqTopicProducer.setHeartbeatWorkInterval(heartbeatInterval);
    }


    public int getRetryTimesWhenSendFailed() {
        return tlqTopicProducer.getRetryTimesWhenSendFailed();
    }


    /**
     * Stored in the wrapped producer only; this class places no limit on the retry count.
     */
    public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
        tlqTopicProducer.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
    }

    /**
     * Username and password can only be written through this wrapper, which has no getters for
     * them, and they go directly to the wrapped producer without being kept in this class.
     */
    public void setUsername(String username) {
        this.tlqTopicProducer.setUsername(username);
    }

    public void setPassword(String password) {
        this.tlqTopicProducer.setPassword(password);
    }
}
