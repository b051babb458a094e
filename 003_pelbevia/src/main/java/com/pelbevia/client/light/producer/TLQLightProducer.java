/*
 * Exposes a deprecated message producer by building one TLQProducer and forwarding each call to
 * it. The constructor marks that producer as a light client before anything else touches it, so
 * single, one-way, batch and file sends all go out through it in that mode. Besides a static
 * logger, the wrapper keeps only the final reference to the wrapped producer, so every getter
 * reads it and every setter writes it directly. Send results and exceptions return to the caller
 * unchanged. The wrapper itself adds no retries, checks or ordering between start, sending and
 * shutdown.
 */
package com.pelbevia.client.light.producer;

import com.pelbevia.client.common.BreakPointState;
import com.pelbevia.client.common.ClientType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendFileResult;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.TLQProducer;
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
 * 消息生产者
 **/
@Deprecated
public class TLQLightProducer {

    /**
     * Final, so setProducerGroup and the other setters reconfigure this one producer instead of
     * replacing it. Being transient keeps it out of Java serialization of the wrapper.
     */
    protected final transient TLQProducer tlqTopicProducer;
    private static Logger log = LoggerFactory.getLogger(TLQLightProducer.class);

    /**
     * Constructor using the default producer group.
     */
    public TLQLightProducer() {
        // With no argument the group name is the literal DEFAULT_PRODUCER, so producers built this
        // way carry the same group until setProducerGroup is called.
        this("DEFAULT_PRODUCER");
    }

    /**
     * Constructor specifying producer group.
     */
    public TLQLightProducer(final String producerGroup) {
        this.tlqTopicProducer = new TLQProducer(producerGroup);
        this.tlqTopicProducer.setClientType(ClientType.LIGHT);  // 设置生产者为轻量级
    }

    /**
     * Start this producer instance.
     * <p>
     * <strong> Much internal initializing procedures are carried out to make this instance prepared, thus, it's a must
     * to invoke this method before sending or querying messages. </strong>
     * </p>
     *
     * @throws TLQClientException if there is any client error.
     */
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Declares the same client, interrupt and remoting exceptions as the wrapped start, and
        // catches none of them.
        this.tlqTopicProducer.start();
    }

    /**
     * This method shuts down this producer instance and releases related resources.
     */
    public void shutdown() {
        this.tlqTopicProducer.shutdown();
    }

    /**
     * 发送消息，默认超时时长
     */
    public SendResult send(Message msg) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // This overload passes no timeout and leaves it to the wrapped producer. The next overload
        // supplies one for a single call.
        return this.tlqTopicProducer.send(msg);
    }

    /**
     * 发送消息，自定义超时时长
     */
    public SendResult send(final Message msg, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.tlqTopicProducer.send(msg, timeout);
    }

    /**
     * 单向发送消息，默认超时时长
     */
    public void sendOneway(final Message msg) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        // Returns nothing, so unlike send the caller gets no SendResult to confirm delivery.
        // Errors can still surface as the declared exceptions.
        this.tlqTopicProducer.sendOneway(msg);
    }

    /**
     * 单向发送消息，自定义超时时长
     */
    public void sendOneway(final Message msg, long timeout) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        this.tlqTopicProducer.sendOneway(msg, timeout);
    }

    /**
     * 发送文件
     */
    public SendFileResult sendFile(FileMessage message, final long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        // The timeout is passed explicitly because there is no file overload without one.
        // IOException is declared on top of the send errors.
        return this.tlqTopicProducer.sendFile(message, timeout);
    }

    public SendBatchResult sendBatch(final Collection<Message> msgs) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // The timeout is read from the wrapped producer at every call, so a batch timeout changed
        // on it later applies to the next batch. For example, if getSendBatchMsgTimeout returns
        // 3000, this call behaves as sendBatch(msgs, 3000).
        return this.tlqTopicProducer.sendBatch(msgs, this.tlqTopicProducer.getSendBatchMsgTimeout());
    }

    public SendBatchResult sendBatch(final Collection<Message> msgs, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // The collection goes through unchanged. An empty or null collection is not filtered here
        // and reaches the wrapped producer as given.
        return this.tlqTopicProducer.sendBatch(msgs, timeout);
    }

    public String getProducerGroup() {
        return this.tlqTopicProducer.getProducerGroup();
    }

    public void setProducerGroup(String producerGroup) {
        this.tlqTopicProducer.setProducerGroup(producerGroup);
    }

    public ProtocolType getProtocolType() {
        return this.tlqTopicProducer.getProtocolType();
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.tlqTopicProducer.setProtocolType(protocolType);
    }

    public String getClientId() {
        return this.tlqTopicProducer.getClientId();
    }

    public void setClientId(String clientId) {
        this.tlqTopicProducer.setClientId(clientId);
    }

    public ClientConfig getClientConfig() {
        // Unlike the consumer wrapper, which returns its consumer as the config, this asks the
        // wrapped producer for its ClientConfig.
        return this.tlqTopicProducer.getClientConfig();
    }

    public Integer getManagerReconnectCount() {
        return this.tlqTopicProducer.getManagerReconnectCount();
    }

    public void setManagerReconnectCount(Integer managerReconnectCount) {
        this.tlqTopicProducer.setManagerReconnectCount(managerReconnectCount);
    }

    public Integer getBrokerReconnectCount() {
        return this.tlqTopicProducer.getBrokerReconnectCount();
    }

    public void setBrokerReconnectCount(Integer brokerReconnectCount) {
        this.tlqTopicProducer.setBrokerReconnectCount(brokerReconnectCount);
    }

    public BreakPointState getBreakPointTrans() {
        return this.tlqTopicProducer.getBreakPointTrans();
    }

    public void setBreakPointTrans(BreakPointState breakPointTrans) {
        this.tlqTopicProducer.setBreakPointTrans(breakPointTrans);
    }

    public int getUserProxy() {
        return this.tlqTopicProducer.getUserProxy();
    }

    public void setUserProxy(int userProxy) {
        this.tlqTopicProducer.setUserProxy(userProxy);
    }

    public String getConfigPath() {

        return this.tlqTopicProducer.getConfigPath();
    }

    public void setConfigPath(String configPath) {
        this.tlqTopicProducer.setConfigPath(configPath);
    }

    public String getNamesrvAddr() {
        return this.tlqTopicProducer.getNamesrvAddr();
    }

    public void setNamesrvAddr(String namesrvAddr) throws TLQClientException {
        // Declared to throw TLQClientException, so an address the wrapped producer refuses is
        // reported here. setDomain below is declared to throw the same way.
        this.tlqTopicProducer.setNamesrvAddr(namesrvAddr);
    }

    public int getClientCallbackExecutorThreads() {
        return this.tlqTopicProducer.getClientCallbackExecutorThreads();
    }

    public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
        this.tlqTopicProducer.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
    }

    public String getDomain() {
        return this.tlqTopicProducer.getDomain();
    }

    public void setDomain(String domain) throws TLQClientException {
        this.tlqTopicProducer.setDomain(domain);
    }

    public int getHeartbeatWorkInterval() {
        return this.tlqTopicProducer.getHeartbeatWorkInterval();
    }

    public void setHeartbeatWorkInterval(int heartbeatWorkInterval) {
        this.tlqTopicProducer.setHeartbeatWorkInterval(heartbeatWorkInterval);
    }

    public int getRetryTimesWhenSendFailed() {
        return this.tlqTopicProducer.getRetryTimesWhenSendFailed();
    }

    public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
        // Stores the retry count on the wrapped producer only. send, sendOneway and sendBatch in
        // this wrapper never retry on their own.
        this.tlqTopicProducer.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
    }

    public ModeType getModeType() {
        return this.tlqTopicProducer.getModeType();
    }

    public void setModeType(ModeType modeType) {
        this.tlqTopicProducer.setModeType(modeType);
    }

    public boolean isCheckFileMD5() {
        return this.tlqTopicProducer.isCheckFileMD5();
    }

    public void setCheckFileMD5(boolean checkFileMD5) {
        // Sets the MD5 flag on the wrapped producer. sendFile here forwards the message without
        // computing or comparing any digest itself.
        this.tlqTopicProducer.setCheckFileMD5(checkFileMD5);
    }

    public void setBrokerRouteReconnectCount(int brokerRouteReconnectCount) {
        // This setter and setEnbaleRouteRetry below have no matching getters, so these two values
        // can be written but not read back through the wrapper.
        this.tlqTopicProducer.setBrokerRouteReconnectCount(brokerRouteReconnectCount);
    }

    public void setEnbaleRouteRetry(boolean enbaleRouteRetry) {
        this.tlqTopicProducer.setEnbaleRouteRetry(enbaleRouteRetry);
    }
}
