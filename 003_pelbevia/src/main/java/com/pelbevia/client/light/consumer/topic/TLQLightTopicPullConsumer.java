/*
 * Exposes a deprecated topic pull consumer by building one TLQTopicPullConsumer and passing each
 * call straight to it. The constructor marks that consumer as a light client before any other call
 * can reach it, so configuration, start, subscription, pulls and acks all run on it in that mode.
 * The wrapper holds no state besides the one final reference: getters read the wrapped consumer,
 * setters write to it, and exceptions pass through unchanged. It checks no call order itself, so
 * any ordering rule between start, subscribe and pull is left to the wrapped consumer.
 */
package com.pelbevia.client.light.consumer.topic;

import com.pelbevia.client.common.ClientType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.topic.TLQTopicPullConsumer;
import com.pelbevia.client.consumer.topic.TLQTopicPullConsumerImpl;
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

@Deprecated
public class TLQLightTopicPullConsumer {
    /**
     * The single wrapped consumer. It is final, so setters such as setConsumerGroup change its
     * settings but never replace it. It is transient, so Java serialization of the wrapper skips
     * it.
     */
    protected final transient TLQTopicPullConsumer defaultMQPullConsumer;

    public TLQLightTopicPullConsumer() {
        // Without an argument the group name is the literal DEFAULT_CONSUMER, so consumers built
        // this way get the same group name unless setConsumerGroup is called.
        this("DEFAULT_CONSUMER");
    }

    public TLQLightTopicPullConsumer(final String consumerGroup) {
        this.defaultMQPullConsumer = new TLQTopicPullConsumer(consumerGroup);
        // The light client type is set right after construction, so it is already in place before
        // any setter or start call reaches the wrapped consumer.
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

    // 开启消费者
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        this.defaultMQPullConsumer.start();
    }

    /**
     * 获取消费者可订阅的主题与路由信息
     */
    public Set<TopicBrokerInfo> getTopicBrokerInfoList() throws InterruptedException, RemotingConnectException, RemotingTimeoutException, RemotingSendRequestException, TLQClientException {
        return defaultMQPullConsumer.getTopicBrokerInfoList();
    }

    // 关闭消费者
    public void shutdown() {
        defaultMQPullConsumer.shutdown();
    }

    // 订阅主题（主题模式）
    public void subscribe(String topicName) throws TLQClientException {
        defaultMQPullConsumer.subscribe(topicName);
    }

    // 订阅主题（sql模式）
    public void subscribeBySql(String topicName, String expression) throws TLQClientException {
        // The expression string is handed over as is, and this wrapper does no parsing or checking
        // of it.
        defaultMQPullConsumer.subscribeBySql(topicName, expression);
    }

    // 拉取消息
    public PullResult pullMessage(PullType pullType, long consumerOffset, int maxNums) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // This overload passes no timeout and leaves the choice to the wrapped consumer. The
        // overload below passes one explicitly for a single call.
        return defaultMQPullConsumer.pullMessage(pullType, consumerOffset, maxNums);
    }

    // 拉取消息
    public PullResult pullMessage(PullType pullType, long consumerOffset, int maxNums, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return defaultMQPullConsumer.pullMessage(pullType, consumerOffset, maxNums, timeout);
    }

    // 拉取文件消息
    public DownloadResult pullFileMessage(String path, PullType pullType, long consumerOffset, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        // Forwards the local path along with the pull arguments. IOException is declared in
        // addition to the pull errors because the wrapped method can raise it.
        return defaultMQPullConsumer.pullFileMessage(path, pullType, consumerOffset, timeout);
    }

    // 获取pull消费者逻辑
    public TLQTopicPullConsumerImpl getdefaultMQPullConsumer() {
        // Returns the implementation object held by the wrapped consumer, not the wrapped consumer
        // itself, which getClientConfig returns instead.
        return defaultMQPullConsumer.getDefaultMQPullConsumerImpl();
    }

    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo brokerInfo) throws InterruptedException, TLQClientException {
        // Passes the ack together with the broker info it targets. Nothing is checked or cached
        // here, so a null or stale broker info reaches the wrapped consumer unchanged.
        defaultMQPullConsumer.consumerCommitAck(consumerAck, brokerInfo);
    }

    // 获取消费者id
    public String getConsumerId() {
        return defaultMQPullConsumer.getConsumerId();
    }

    // 获取put/get模式
    public int getPutGet() {
        return defaultMQPullConsumer.getPutGet();
    }

    // 获取接收缓冲区大小
    public int getRecvBufSize() {
        return defaultMQPullConsumer.getRecvBufSize();
    }

    public ModeType getModeType() {
        return defaultMQPullConsumer.getModeType();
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

    public ClientConfig getClientConfig() {
        // Returns the wrapped consumer itself under its ClientConfig type. Changes made through
        // the returned object therefore alter this consumer's live settings rather than a copy.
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

    public void setNamesrvAddr(String namesrvAddr) throws TLQClientException {
        // Declared to throw TLQClientException, so the wrapped consumer can refuse an address
        // here. setDomain below is declared to throw the same way.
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

    public void setHeartbeatWorkInterval(int heartbeatInterval) {
        defaultMQPullConsumer.setHeartbeatWorkInterval(heartbeatInterval);
    }

    public boolean getAutoCommit() {
        return defaultMQPullConsumer.getAutoCommit();
    }

    public void setAutoCommit(boolean autoCommit) {
        // Only stores the flag on the wrapped consumer. consumerCommitAck stays available and
        // forwards its call whatever this value is.
        defaultMQPullConsumer.setAutoCommit(autoCommit);
    }

    public void setUsername(String username) {
        // Username and password are write-only through this wrapper. No getters are exposed, and
        // the values go straight to the wrapped consumer.
        defaultMQPullConsumer.setUsername(username);
    }

    public void setPassword(String password) {
        defaultMQPullConsumer.setPassword(password);
    }
}
