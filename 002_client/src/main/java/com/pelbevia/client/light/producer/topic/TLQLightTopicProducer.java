/*
 * Wraps a TLQTopicProducer that is built in the constructor and marked as a ClientType.LIGHT
 * client, and forwards lifecycle, send and configuration calls to it unchanged. That wrapped
 * producer is the only state, and every getter and setter reads or writes it directly, so a
 * setting made here is the delegate's own setting. Callers configure it, call start, send single
 * messages, files or batches, and then call shutdown. Any rules on call order come from
 * TLQTopicProducer, and its exceptions pass through here without being caught.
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
import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collection;

/**
 * 轻量级主题producer
 */
public class TLQLightTopicProducer {

    /**
     * The logger is obtained under TLQTopicProducer's class, so any entries it writes carry that
     * name rather than this class's.
     */
    private static Logger log = LoggerFactory.getLogger(TLQTopicProducer.class);

    /**
     * Every call goes to this delegate. Being final, it always refers to the producer built in the
     * constructor, and transient keeps it out of Java serialization.
     */
    protected final transient TLQTopicProducer tlqTopicProducer;

    /**
     * The no-argument form uses the group name DEFAULT_PRODUCER.
     */
    public TLQLightTopicProducer() {
        this("DEFAULT_PRODUCER");
    }

    public TLQLightTopicProducer(String producerGroup) {
        tlqTopicProducer = new TLQTopicProducer(producerGroup);
        // The client type is set inside the constructor, before any caller can reach start, so the
        // delegate is already marked as a light client when it starts.
        tlqTopicProducer.setClientType(ClientType.LIGHT);
    }

    /**
     * The connection, timeout and client exceptions listed here are the delegate's own, passed up
     * as they are.
     */
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException,
            RemotingSendRequestException, RemotingConnectException {
        tlqTopicProducer.start();
    }

    public void shutdown() {
        tlqTopicProducer.shutdown();
    }

    /**
     * A single-message send with no timeout argument, handled entirely by the delegate's
     * one-argument send.
     */
    public SendResult send(Message msg) throws TLQClientException,
            RemotingException, TLQBrokerException, InterruptedException {
        return tlqTopicProducer.send(msg);
    }

    /**
     * The timeout is passed through unchanged, so its unit and limits are whatever the delegate's
     * send applies.
     */
    public SendResult send(Message msg, long timeout) throws TLQClientException,
            RemotingException, TLQBrokerException, InterruptedException {
        return tlqTopicProducer.send(msg, timeout);
    }

    /**
     * File sends also declare IOException, which propagates from the delegate's sendFile.
     */
    public SendFileResult sendFile(FileMessage message, long timeout) throws TLQClientException,
            RemotingException,
            TLQBrokerException, InterruptedException, IOException {
        return tlqTopicProducer.sendFile(message, timeout);
    }

    public SendBatchResult sendBatch(final Collection<Message> msgs) throws
            TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Without an explicit timeout, the batch timeout is read from the delegate at call time. A
        // change to that setting therefore affects later calls to this overload.
        return tlqTopicProducer.sendBatch(msgs, tlqTopicProducer.getSendBatchMsgTimeout());
    }

    /**
     * The explicit-timeout batch form; both overloads end in the same delegate call.
     */
    public SendBatchResult sendBatch(final Collection<Message> msgs,
                                     final long timeout) throws
            TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return tlqTopicProducer.sendBatch(msgs, timeout);
    }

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

    public ClientConfig getClientConfig() {
        return tlqTopicProducer.getClientConfig();
    }

    /**
     * The reconnect counts are boxed Integer values, so a null passes straight through to the
     * delegate.
     */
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
     * Unlike most setters here, setNamesrvAddr and setDomain declare TLQClientException, so the
     * delegate can refuse the value given.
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

    public long getPullTimeDelayMillsWhenException() {
        return tlqTopicProducer.getPullTimeDelayMillsWhenException();
    }

    public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
        tlqTopicProducer.setPullTimeDelayMillsWhenException(pullTimeDelayMillsWhenException);
    }

    public String getDomain() {
        return tlqTopicProducer.getDomain();
    }

    public void setDomain(String domain) throws TLQClientException {
        tlqTopicProducer.setDomain(domain);
    }

    public int getHeartbeatWorkInterval() {
        return tlqTopicProducer.getHeartbeatWorkInterval();
    }

    public void setHeartbeatWorkInterval(int heartbeatInterval) {
        tlqTopicProducer.setHeartbeatWorkInterval(heartbeatInterval);
    }

    public int getRetryTimesWhenSendFailed() {
        return tlqTopicProducer.getRetryTimesWhenSendFailed();
    }

    public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
        tlqTopicProducer.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
    }

    /**
     * The username and password can only be written through this class: there are no getters, and
     * the values go straight to the delegate.
     */
    public void setUsername(String username) {
        tlqTopicProducer.setUsername(username);
    }

    public void setPassword(String password) {
        tlqTopicProducer.setPassword(password);
    }
}
