/*
 * Adapts a pull consumer for light clients by holding one TLQPullConsumer that is switched to
 * ClientType.LIGHT at construction and forwarding every call to it. Callers set group, timeouts,
 * address, credentials and protocol through the setters, call start, subscribe to a topic, then
 * repeatedly pull by type and offset and commit acknowledgements against a TopicBrokerInfo before
 * calling shutdown. No state lives here besides the wrapped consumer, so reads and writes through
 * this class and through getClientConfig touch the same object.
 */
package com.pelbevia.client.light.consumer;

import com.pelbevia.client.common.ClientType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.impl.TLQPullConsumer;
import com.pelbevia.client.consumer.impl.TLQPullConsumerImpl;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.netty.ProtocolType;

import java.io.IOException;
import java.util.Set;

/**
 * Marked deprecated; it adds no behaviour of its own beyond choosing the light client type, so
 * every rule about pulls, acks and lifecycle comes from TLQPullConsumer.
 */
@Deprecated
public class TLQLightPullConsumer {
    /**
     * The one piece of state; final, so a wrapper never switches to another consumer, and
     * transient, so it is left out if the wrapper is serialized.
     */
    protected final transient TLQPullConsumer defaultMQPullConsumer;

    /**
     * Delegates so the no-argument form gets the same LIGHT setup under the group name
     * "DEFAULT_CONSUMER".
     */
    public TLQLightPullConsumer() {
        this("DEFAULT_CONSUMER");
    }

    /**
     * The client type is set right after construction and before anything else can touch the
     * consumer, so no caller ever observes it with a different type set by this class.
     */
    public TLQLightPullConsumer(String consumerGroup) {
        this.defaultMQPullConsumer = new TLQPullConsumer(consumerGroup);
        this.defaultMQPullConsumer.setClientType(ClientType.LIGHT);
    }

    public String getConsumerGroup() {
        return defaultMQPullConsumer.getConsumerGroup();
    }

    public void setConsumerGroup(String consumerGroup) {
        defaultMQPullConsumer.setConsumerGroup(consumerGroup);
    }

    public long getPullTimeoutMs() {
        return defaultMQPullConsumer.getPullTimeoutMs();
    }

    public void setPullTimeoutMs(long consumerPullTimeoutMillis) {
        defaultMQPullConsumer.setPullTimeoutMs(consumerPullTimeoutMillis);
    }

    /**
     * Any connection, timeout or interruption failure from the wrapped consumer's start is passed
     * to the caller unchanged, with no retry or cleanup here.
     */
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        defaultMQPullConsumer.start();
    }

    /**
     * Returns whatever set the wrapped consumer builds; the queues in it are the values
     * consumerCommitAck expects as its second argument.
     */
    public Set<TopicBrokerInfo> getTopicBrokerInfoList() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        return defaultMQPullConsumer.getTopicBrokerInfoList();
    }

    public void shutdown() {
        defaultMQPullConsumer.shutdown();
    }

    /**
     * Both subscribe forms forward straight through; subscribeBySql also passes the filter
     * expression untouched, so any check on its syntax happens in the wrapped consumer.
     */
    public void subscribe(String topicName) throws TLQClientException {
        defaultMQPullConsumer.subscribe(topicName);
    }

    public void subscribeBySql(String topicName, String expression) throws TLQClientException {
        defaultMQPullConsumer.subscribeBySql(topicName, expression);
    }

    /**
     * The caller chooses the pull type, the starting offset and the largest number of messages;
     * this overload leaves the timeout to the wrapped consumer.
     */
    public PullResult pullMessage(PullType pullType, long consumerOffset, int maxNums) throws TLQClientException, RemotingException,
            TLQBrokerException, InterruptedException {
        return defaultMQPullConsumer.pullMessage(pullType, consumerOffset, maxNums);
    }

    /**
     * Same pull as above with an explicit timeout for this one call, leaving the configured pull
     * timeout as it is.
     */
    public PullResult pullMessage(PullType pullType, long consumerOffset, int maxNums, long timeout) throws TLQClientException, RemotingException,
            TLQBrokerException, InterruptedException {
        return defaultMQPullConsumer.pullMessage(pullType, consumerOffset, maxNums, timeout);
    }

    /**
     * Writes the pulled file content under the given path, so IOException can surface here as well
     * as the remoting and broker errors.
     */
    public DownloadResult pullFileMessage(String path, PullType pullType, long consumerOffset, long timeout) throws TLQClientException, RemotingException,
            TLQBrokerException, InterruptedException, IOException {
        return defaultMQPullConsumer.pullFileMessage(path, pullType, consumerOffset, timeout);
    }

    /**
     * Despite the name this returns the wrapped consumer's implementation object, not the field
     * itself, giving callers direct access below this adapter.
     */
    public TLQPullConsumerImpl getdefaultMQPullConsumer() {
        return defaultMQPullConsumer.getDefaultMQPullConsumerImpl();
    }

    /**
     * Forwards the ack together with the queue it belongs to; pair it with a TopicBrokerInfo taken
     * from getTopicBrokerInfoList.
     */
    public void consumerCommitAck(ConsumerAck consumerAck,TopicBrokerInfo messageQueue) throws InterruptedException, TLQClientException {
        defaultMQPullConsumer.consumerCommitAck(consumerAck, messageQueue);
    }

    public String getConsumerId() {
        return defaultMQPullConsumer.getConsumerId();
    }

    public int getPutGet() {
        return defaultMQPullConsumer.getPutGet();
    }

    public int getRecvBufSize() {
        return defaultMQPullConsumer.getRecvBufSize();
    }

    public ModeType getModeType() {
        return defaultMQPullConsumer.getModeType();
    }

    public void setModeType(ModeType modeType) {
        defaultMQPullConsumer.setModeType(modeType);
    }

    public SubscribeType getSubscribeType() {
        return defaultMQPullConsumer.getSubscribeType();
    }

    public void setSubscribeType(SubscribeType subscribeType) {
        defaultMQPullConsumer.setSubscribeType(subscribeType);
    }

    public ProtocolType getProtocolType() {
        return defaultMQPullConsumer.getProtocolType();
    }

    public void setProtocolType(ProtocolType protocolType) {
        defaultMQPullConsumer.setProtocolType(protocolType);
    }

    public String getClientId() {
        return defaultMQPullConsumer.getClientId();
    }

    public void setClientId(String clientId) {
        defaultMQPullConsumer.setClientId(clientId);
    }

    /**
     * Returns the wrapped consumer itself as a ClientConfig, so changes made through it are seen
     * by every getter and setter of this class.
     */
    public ClientConfig getClientConfig() {
        return defaultMQPullConsumer;
    }

    public Integer getManagerReconnectCount() {
        return defaultMQPullConsumer.getManagerReconnectCount();
    }

    public void setManagerReconnectCount(Integer managerReconnectCount) {
        defaultMQPullConsumer.setManagerReconnectCount(managerReconnectCount);
    }

    public Integer getBrokerReconnectCount() {
        return defaultMQPullConsumer.getBrokerReconnectCount();
    }

    public void setBrokerReconnectCount(Integer brokerReconnectCount) {
        defaultMQPullConsumer.setBrokerReconnectCount(brokerReconnectCount);
    }

    public int getUserProxy() {
        return defaultMQPullConsumer.getUserProxy();
    }

    public void setUserProxy(int userProxy) {
        defaultMQPullConsumer.setUserProxy(userProxy);
    }

    public String getConfigPath() {
        return defaultMQPullConsumer.getConfigPath();
    }

    public void setConfigPath(String configPath) {
        defaultMQPullConsumer.setConfigPath(configPath);
    }

    public String getNamesrvAddr() {
        return defaultMQPullConsumer.getNamesrvAddr();
    }

    /**
     * The wrapped consumer may reject the address and raise TLQClientException; setDomain below
     * forwards the same way.
     */
    public void setNamesrvAddr(String namesrvAddr) throws TLQClientException {
        defaultMQPullConsumer.setNamesrvAddr(namesrvAddr);
    }

    public int getClientCallbackExecutorThreads() {
        return defaultMQPullConsumer.getClientCallbackExecutorThreads();
    }

    public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
        defaultMQPullConsumer.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
    }

    public String getDomain() {
        return defaultMQPullConsumer.getDomain();
    }

    public void setDomain(String domain) throws TLQClientException {
        defaultMQPullConsumer.setDomain(domain);
    }

    public int getHeartbeatWorkInterval() {
        return defaultMQPullConsumer.getHeartbeatWorkInterval();
    }

    public void setHeartbeatWorkInterval(int heartbeatWorkInterval) {
        defaultMQPullConsumer.setHeartbeatWorkInterval(heartbeatWorkInterval);
    }

    /**
    * whether the consumer commits automatically
    */
    public boolean getAutoCommit(){
        return defaultMQPullConsumer.getAutoCommit();
    }

    public void setAutoCommit(boolean autoCommit) {
       defaultMQPullConsumer.setAutoCommit(autoCommit);
    }

    /**
    * whether the consumer checks the MD5 of pulled files
    */
    public boolean isCheckFileMD5(){
        return defaultMQPullConsumer.isCheckFileMD5();
    }

    public void setCheckFileMD5(boolean checkFileMD5) {
       defaultMQPullConsumer.setCheckFileMD5(checkFileMD5);
    }

    /**
     * Username and password can only be written through this class; there is no getter for either
     * here.
     */
    public void setUsername(String username) {
        this.defaultMQPullConsumer.setUsername(username);
    }
    public void setPassword(String password) {
        this.defaultMQPullConsumer.setPassword(password);
    }

    /**
     * Forwards the route retry flag; this class offers no way to read it back.
     */
    public void setEnbaleRouteRetry(boolean enbaleRouteRetry) {
        this.defaultMQPullConsumer.setEnbaleRouteRetry(enbaleRouteRetry);
    }

}
