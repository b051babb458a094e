/*
 * Adapts the pair pull consumer for light clients by holding one TLQPairPullConsumer, switched to
 * ClientType.LIGHT at construction, and forwarding each call to it. Unlike the topic consumer,
 * pulls take no pull type or offset, so the wrapped consumer decides which message comes next for
 * the subscribed queue. The usual sequence is configure, start, subscribe to a queue, pull, commit
 * acks and shut down, and all settings live only in the wrapped consumer.
 */
package com.pelbevia.client.light.consumer.pair;

import com.pelbevia.client.common.ClientType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.pair.TLQPairPullConsumer;
import com.pelbevia.client.consumer.pair.TLQPairPullConsumerImpl;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.netty.ProtocolType;

import java.io.IOException;

/**
 * Marked deprecated; behaviour, validation and threading all belong to TLQPairPullConsumer, with
 * this class adding only the light client type.
 */
@Deprecated
public class TLQLightPairPullConsumer {
    /**
     * Sole state of the adapter; final so it is never replaced, transient so it is skipped if the
     * wrapper is serialized.
     */
    protected final transient TLQPairPullConsumer tlqPairPullConsumer;

    /**
     * Reuses the one-argument constructor so the default group "DEFAULT_CONSUMER" still gets the
     * LIGHT client type.
     */
    public TLQLightPairPullConsumer() {
        this("DEFAULT_CONSUMER");
    }

    /**
     * Setting the client type here, before the object is handed out, means every later call runs
     * against a LIGHT consumer.
     */
    public TLQLightPairPullConsumer(String consumerGroup) {
        this.tlqPairPullConsumer = new TLQPairPullConsumer(consumerGroup);
        this.tlqPairPullConsumer.setClientType(ClientType.LIGHT);
    }


    public String getConsumerGroup() {
        return tlqPairPullConsumer.getConsumerGroup();
    }


    public void setConsumerGroup(String consumerGroup) {
        tlqPairPullConsumer.setConsumerGroup(consumerGroup);
    }

    public long getPullTimeoutMs() {
        return tlqPairPullConsumer.getPullTimeoutMs();
    }

    public void setPullTimeoutMs(long consumerPullTimeoutMillis) {
        tlqPairPullConsumer.setPullTimeoutMs(consumerPullTimeoutMillis);
    }

    /**
     * Errors from the wrapped start propagate unchanged; nothing here retries or undoes partial
     * setup.
     */
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        tlqPairPullConsumer.start();
    }

    public void shutdown() {
        tlqPairPullConsumer.shutdown();
    }
    /**
     * Subscriptions are by queue name; the SQL form passes its expression on untouched for the
     * wrapped consumer to interpret.
     */
    public void subscribe(String queueName) throws TLQClientException {
        tlqPairPullConsumer.subscribe(queueName);
    }
    public void subscribeBySql(String queueName, String expression) throws TLQClientException {
        tlqPairPullConsumer.subscribeBySql(queueName, expression);
    }

    /**
     * Takes no offset or count, so position and batch size are decided inside the wrapped
     * consumer; the timeout is also left to it.
     */
    public PullResult pullMessage() throws TLQClientException, RemotingException,
            TLQBrokerException, InterruptedException {
        return tlqPairPullConsumer.pullMessage();
    }

    /**
     * Same pull with a per-call timeout in place of the wrapped consumer's own.
     */
    public PullResult pullMessage(long timeout) throws TLQClientException, RemotingException,
            TLQBrokerException, InterruptedException {
        return tlqPairPullConsumer.pullMessage(timeout);
    }

    /**
     * Stores the pulled file under the given path, which is why IOException is declared next to
     * the remoting and broker errors.
     */
    public DownloadResult pullFileMessage(String path,long timeout) throws TLQClientException, RemotingException,
            TLQBrokerException, InterruptedException, IOException {
        return tlqPairPullConsumer.pullFileMessage(path,timeout);
    }

    /**
     * Forwards the ack with the queue it refers to; this class has no method that lists queues, so
     * the TopicBrokerInfo must come from elsewhere.
     */
    public void consumerCommitAck(ConsumerAck consumerAck,TopicBrokerInfo messageQueue) throws InterruptedException, TLQClientException {
        tlqPairPullConsumer.consumerCommitAck(consumerAck,messageQueue);
    }

    public String getConsumerId() {
        return tlqPairPullConsumer.getConsumerId();
    }

    public int getPutGet() {
        return tlqPairPullConsumer.getPutGet();
    }

    public int getRecvBufSize() {
        return tlqPairPullConsumer.getRecvBufSize();
    }

    /**
     * Here the flag is read with isAutoCommit, whereas the topic adapter names the same kind of
     * getter getAutoCommit.
     */
    public boolean isAutoCommit() {
        return tlqPairPullConsumer.isAutoCommit();
    }

    public void setAutoCommit(boolean autoCommit) {
        tlqPairPullConsumer.setAutoCommit(autoCommit);
    }

    /**
     * Mode type can only be read through this adapter; there is no setter for it here.
     */
    public ModeType getModeType() {
        return tlqPairPullConsumer.getModeType();
    }

    /**
     * Exposes the implementation object behind the wrapped consumer, letting callers bypass this
     * adapter.
     */
    public TLQPairPullConsumerImpl getDefaultMQPullConsumerImpl() {
        return tlqPairPullConsumer.getDefaultMQPullConsumerImpl();
    }

    public ProtocolType getProtocolType() {
        return this.tlqPairPullConsumer.getProtocolType();
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.tlqPairPullConsumer.setProtocolType(protocolType);
    }

    public String getClientId() {
        return tlqPairPullConsumer.getClientId();
    }

    public void setClientId(String clientId) {
        tlqPairPullConsumer.setClientId(clientId);
    }

    /**
     * Hands back the wrapped consumer as its ClientConfig, so edits through it and through these
     * setters affect one shared object.
     */
    public ClientConfig getClientConfig() {
        return tlqPairPullConsumer;
    }

    public Integer getManagerReconnectCount() {
        return tlqPairPullConsumer.getManagerReconnectCount();
    }

    public void setManagerReconnectCount(Integer managerReconnectCount) {
        this.tlqPairPullConsumer.setManagerReconnectCount(managerReconnectCount);
    }

    public Integer getBrokerReconnectCount() {
        return tlqPairPullConsumer.getBrokerReconnectCount();
    }

    public void setBrokerReconnectCount(Integer brokerReconnectCount) {
        this.tlqPairPullConsumer.setBrokerReconnectCount(brokerReconnectCount);
    }

    public int getUserProxy() {
        return tlqPairPullConsumer.getUserProxy();
    }

    public void setUserProxy(int userProxy) {
        tlqPairPullConsumer.setUserProxy(userProxy);
    }

    public String getConfigPath() {
        return tlqPairPullConsumer.getConfigPath();
    }

    public void setConfigPath(String configPath) {
        tlqPairPullConsumer.setConfigPath(configPath);
    }

    public String getNamesrvAddr() {
        return tlqPairPullConsumer.getNamesrvAddr();
    }

    /**
     * The wrapped consumer may refuse the address with TLQClientException; setDomain below follows
     * the same path.
     */
    public void setNamesrvAddr(String namesrvAddr) throws TLQClientException {
        tlqPairPullConsumer.setNamesrvAddr(namesrvAddr);
    }

    public int getClientCallbackExecutorThreads() {
        return tlqPairPullConsumer.getClientCallbackExecutorThreads();
    }

    public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
        tlqPairPullConsumer.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
    }

    public String getDomain() {
        return tlqPairPullConsumer.getDomain();
    }

    public void setDomain(String domain) throws TLQClientException {
        tlqPairPullConsumer.setDomain(domain);
    }

    public int getHeartbeatWorkInterval() {
        return tlqPairPullConsumer.getHeartbeatWorkInterval();
    }

    public void setHeartbeatWorkInterval(int heartbeatInterval) {
        tlqPairPullConsumer.setHeartbeatWorkInterval(heartbeatInterval);
    }

    /**
     * Credentials are write-only through this adapter; no getter exists for either value here.
     */
    public void setUsername(String username) {
        this.tlqPairPullConsumer.setUsername(username);
    }
    public void setPassword(String password) {
        this.tlqPairPullConsumer.setPassword(password);
    }
}
