/*
 * Pull consumer for HTP mode that holds its own settings, on top of the ClientConfig fields it
 * inherits. It forwards lifecycle, subscribe, pull and acknowledge calls to an
 * HTPPullConsumerImpl, which every constructor creates last and gives this object. Pull calls come
 * in synchronous and callback forms. The pullMessage overloads without a timeout use the stored
 * pull timeout. Several settings can be set only once and throw TLQClientException on a second
 * attempt. Turning broadcasting on also switches pulling to offset mode.
 */
package com.pelbevia.client.htp.consumer;

import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.NodeRollPolicy;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullMsgCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ConsumerCommon;
import com.pelbevia.client.consumer.common.PullFromWhere;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.RebalanceStrategy;
import com.pelbevia.client.consumer.rebalance.AllocateShareAll;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.htp.consumer.impl.HTPPullConsumerImpl;
import com.pelbevia.client.htp.consumer.inter.IHTPPullConsumer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.utils.MessageIdUtils;

/**
 * HTP模式下的Pull消费者，支持同步和异步拉取消息，以及逐条或按拉取结果确认消息。
 */
public class HTPPullConsumer extends ClientConfig implements IHTPPullConsumer {

    /**
     * Created at the end of each constructor, after the connection settings are stored, so the
     * implementation already sees them when it is built; transient keeps it out of Java
     * serialization.
     */
    protected final transient HTPPullConsumerImpl htpPullConsumerImpl;

    /**
     * Used by the constructors that take no group, and still changeable through setConsumerGroup.
     */
    private String consumerGroup = "DEFAULT_CONSUMER";
    /**
     * A new random id for each instance, fixed for its lifetime.
     */
    private final String consumerId;
    /**
     * Starts true; only setClientAcknowledge changes it, and only to false, so the change cannot
     * be undone.
     */
    private boolean autoAck = true;
    private ConsumeModel consumeModel = ConsumeModel.CLUSTERING;
    /**
     * Once true, setConsumeModel throws, and so does setBroadcastEnabled because it goes through
     * setConsumeModel.
     */
    private volatile boolean consumeModelStrategySetFlag = false;
    /**
     * Set by setAllocateStrategy or setRebalanceStrategy. Either one raises the flag, and after
     * that setRebalanceStrategy throws, while setAllocateStrategy can still replace the value.
     */
    private AllocateMessageQueueStrategy allocateStrategy = new AllocateShareAll();
    private volatile boolean allocateStrategySetFlag = false;

    /**
     * Changed by setPullType at most once, or forced to PullOffset by setBroadcastEnabled.
     */
    private PullType pullType = PullType.PullContinue;
    private volatile boolean pullTypeSetFlag = false;
    /**
     * Starts at the local offset; setPullFromLatest switches it to the server-side offset.
     */
    private PullFromWhere pullFromWhere = PullFromWhere.LocalOffset;

    /**
     * Ten seconds by default; the pullMessage overloads that take no timeout pass this value on.
     */
    private long consumerPullTimeoutMillis = 10000;

    public HTPPullConsumer(String nameServer) throws HTPException {
        super.setNamesrvAddr(nameServer);
        consumerId = MessageIdUtils.getRandomUUID(16);
        htpPullConsumerImpl = new HTPPullConsumerImpl(this);
    }

    public HTPPullConsumer(String nameServer, String namespace) throws HTPException {
        super.setNamesrvAddr(nameServer);
        super.setNamespace(namespace);
        consumerId = MessageIdUtils.getRandomUUID(16);
        htpPullConsumerImpl = new HTPPullConsumerImpl(this);
    }

    public HTPPullConsumer(String nameServer, String clusterName, String namespace) throws HTPException {
        super.setNamesrvAddr(nameServer);
        super.setNamespace(namespace);
        super.setCluster(clusterName);
        consumerId = MessageIdUtils.getRandomUUID(16);
        htpPullConsumerImpl = new HTPPullConsumerImpl(this);
    }

    public HTPPullConsumer(String nameServer, String clusterName, String namespace, String consumerGroup) throws HTPException {
        super.setNamesrvAddr(nameServer);
        super.setNamespace(namespace);
        super.setCluster(clusterName);
        this.consumerGroup = consumerGroup;
        consumerId = MessageIdUtils.getRandomUUID(16);
        htpPullConsumerImpl = new HTPPullConsumerImpl(this);
    }

    /**
     * 可同时指定客户端IP的构造方法
     * @param nameServer 名服地址
     * @param clusterName 集群名称
     * @param namespace 命名空间
     * @param consumerGroup 消费者组名
     * @param clientIP 客户端IP
     * @throws HTPException 如果发生错误，抛出异常
     */
    public HTPPullConsumer(String nameServer, String clusterName, String namespace, String consumerGroup, String clientIP) throws HTPException {
        super.setClientIP(clientIP);
        super.setNamesrvAddr(nameServer);
        super.setNamespace(namespace);
        super.setCluster(clusterName);
        this.consumerGroup = consumerGroup;
        consumerId = MessageIdUtils.getRandomUUID(16);
        htpPullConsumerImpl = new HTPPullConsumerImpl(this);
    }

    @Override
    public void start() throws HTPException {
        htpPullConsumerImpl.start();
    }

    @Override
    public void shutdown() {
        // Zero wait time, so the implementation is asked to stop without waiting.
        htpPullConsumerImpl.shutdown(0);
    }

    @Override
    public void shutdown(long awaitTime) {
        // Wait times are capped at ten seconds: a request for 30000 ms becomes 10000. Any value up
        // to 10000, zero and negatives included, is passed on unchanged.
        if (awaitTime > 10000) {
            awaitTime = 10000;
        }
        htpPullConsumerImpl.shutdown(awaitTime);
    }

    @Override
    public void subscribe(String topicName) throws HTPException {
        htpPullConsumerImpl.subscribe(topicName);
    }

    @Override
    public void subscribe(String topic, String subExpression) throws HTPException {
        htpPullConsumerImpl.subscribe(topic, subExpression);
    }

    @Override
    public Message pull() throws HTPException {
        return htpPullConsumerImpl.pull();
    }

    @Override
    public PullResult pull(int maxNums) throws HTPException {
        return htpPullConsumerImpl.pull(maxNums);
    }

    @Override
    public PullResult pull(int maxNums, long suspendTimeout) throws HTPException {
        return htpPullConsumerImpl.pull(maxNums, suspendTimeout);
    }

    @Override
    public void pull(PullCallback pullCallback) throws HTPException {
        htpPullConsumerImpl.pullAsync(pullCallback);
    }

    /**
     * 使用PullMsgCallback异步拉取消息
     * @param pullMsgCallback 拉取结果的回调
     * @throws HTPException 如果发生错误，抛出异常
     */
    public void  pull(PullMsgCallback pullMsgCallback) throws HTPException{
        this.htpPullConsumerImpl.pullAsync(pullMsgCallback);
    }
    @Override
    public void pull(int maxNums, PullCallback pullCallback) throws HTPException {
        htpPullConsumerImpl.pullAsync(maxNums, pullCallback);
    }

    @Override
    public void pull(int maxNums, long suspendTimeout, PullCallback pullCallback) throws HTPException {
        htpPullConsumerImpl.pullAsync(maxNums, suspendTimeout, pullCallback);
    }

    @Override
    public void acknowledge(PullResult pullResult) throws HTPException {
        htpPullConsumerImpl.acknowledge(pullResult);
    }

    @Override
    public void acknowledge(Message message) throws HTPException {
        htpPullConsumerImpl.acknowledge(message);
    }

    @Override
    public void unacknowledge(PullResult pullResult) throws HTPException {
        htpPullConsumerImpl.unacknowledge(pullResult);
    }

    @Override
    public void unacknowledge(Message message) throws HTPException {
        htpPullConsumerImpl.unacknowledge(message);
    }

    @Override
    public void unsubscribe(String topic) {
        htpPullConsumerImpl.unsubscribe(topic);
    }

    /**
     * Pulls from the given broker with the configured pull timeout.
     */
    @Override
    public PullResult pullMessage(BrokerSelector brokerSelector, long offset, int maxNums) throws HTPException {
        return htpPullConsumerImpl.pullMessage(brokerSelector, offset, maxNums, this.consumerPullTimeoutMillis);
    }

    @Override
    public PullResult pullMessage(BrokerSelector brokerSelector, long offset, int maxNums, long timeout) throws HTPException {
        return htpPullConsumerImpl.pullMessage(brokerSelector, offset, maxNums, timeout);
    }

    @Override
    public void pullMessage(BrokerSelector brokerSelector, long offset, int maxNums, PullCallback callback) throws HTPException {
        htpPullConsumerImpl.pullMessage(brokerSelector, offset, maxNums, callback, this.consumerPullTimeoutMillis);
    }

    @Override
    public void pullMessage(BrokerSelector brokerSelector, long offset, int maxNums, PullCallback callback, long timeout) throws HTPException {
        htpPullConsumerImpl.pullMessage(brokerSelector, offset, maxNums, callback, timeout);
    }

    public void setPullNodeRollPolicy(NodeRollPolicy rollPolicy) {
        this.htpPullConsumerImpl.setPullNodeRollPolicy(rollPolicy);
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public PullType getPullType() {
        return pullType;
    }

    /**
     * 设置拉取方式，广播模式下不可修改，且只能设置一次
     */
    public void setPullType(PullType pullType) throws TLQClientException {
        // The broadcasting check comes first, so under broadcasting even a first call throws.
        // Otherwise only the first call succeeds. After setBroadcastEnabled the flag is already
        // set, so every later call throws.
        if (ConsumeModel.BROADCASTING.equals(consumeModel)) {
            throw new TLQClientException("under broadcasting  pull type can't change",null);
        }
        if (pullTypeSetFlag) {
            throw new TLQClientException("pull type can't set twice",null);
        }
        this.pullType = pullType;
        pullTypeSetFlag = true;
    }

    public boolean isAutoAck() {
        return autoAck;
    }

    /**
     * A pull consumer has no broker-side acknowledgement: its messages are acknowledged from the
     * client.
     */
    public boolean getAutoAcknowledge() {
        return false;
    }

    /**
     * 客户端进行消息ACK
     */
    public void setClientAcknowledge() {
        // Marks acknowledgement as the client's job; nothing here turns it back on.
        this.autoAck = false;
    }

    public ConsumeModel getConsumeModel() {
        return consumeModel;
    }

    /**
     * 不设置则默认为集群模式，只能设置一次
     */
    public void setConsumeModel(ConsumeModel consumeModel) throws TLQClientException {
        // Choosing BROADCASTING here changes only the consume model and leaves the pull type as it
        // is. Only setBroadcastEnabled also forces offset pulling.
        if (consumeModelStrategySetFlag) {
            throw new TLQClientException("consumeModel can't set twice",null);
        }
        this.consumeModel = consumeModel;
        consumeModelStrategySetFlag = true;
    }

    /**
     * 设置为广播模式
     */
    public void setBroadcastEnabled() throws TLQClientException {
        // If the consume model was already set, this throws before the pull type is touched.
        // Otherwise the pull type is forced to PullOffset and marked as set directly, which skips
        // the checks in setPullType even if a pull type had been chosen earlier.
        setConsumeModel(ConsumeModel.BROADCASTING);
        pullType = PullType.PullOffset;
        pullTypeSetFlag = true;
    }

    public PullFromWhere getPullFromWhere() {
        return pullFromWhere;
    }

    public void setPullFromWhere(PullFromWhere pullFromWhere) {
        this.pullFromWhere = pullFromWhere;
    }

    /**
     * 设置为从服务端偏移量开始拉取
     */
    public void setPullFromLatest() {
        // Only the start position changes; the pull type and consume model stay as they are.
        this.pullFromWhere = PullFromWhere.RemoteOffset;
    }

    public long getPullTimeoutMs() {
        return consumerPullTimeoutMillis;
    }

    /**
     * Writes the same field as the deprecated setConsumerPullTimeoutMillis, so the two setters
     * replace each other's value.
     */
    public void setPullTimeoutMs(long consumerPullTimeoutMillis) {
        this.consumerPullTimeoutMillis = consumerPullTimeoutMillis;
    }

    @Deprecated
    public long getConsumerPullTimeoutMillis() {
        return consumerPullTimeoutMillis;
    }

    @Deprecated
    public void setConsumerPullTimeoutMillis(long consumerPullTimeoutMillis) {
        this.consumerPullTimeoutMillis = consumerPullTimeoutMillis;
    }

    public AllocateMessageQueueStrategy getAllocateStrategy() {
        return allocateStrategy;
    }

    public void setAllocateStrategy(AllocateMessageQueueStrategy allocateStrategy) {
        // No set-once check here, so repeated calls simply replace the strategy, including one
        // chosen through setRebalanceStrategy. The flag still blocks any later
        // setRebalanceStrategy.
        this.allocateStrategy = allocateStrategy;
        allocateStrategySetFlag = true;
    }

    /**
     * 与allocateStrategy只能选择一个
     */
    public void setRebalanceStrategy(RebalanceStrategy rebalanceStrategy) throws TLQClientException {
        // Throws after any earlier call of either strategy setter. Otherwise ConsumerCommon maps
        // the rebalance choice to a concrete allocation strategy.
        if (allocateStrategySetFlag) {
            throw new TLQClientException("rebalanceStrategy can't set twice",null);
        }
        this.allocateStrategy = ConsumerCommon.getAllocateStrategy(rebalanceStrategy);
        allocateStrategySetFlag = true;
    }

    @Override
    public void setUpdateSubscriptionInterval(int updateSubscriptionInterval) {
        super.setUpdateSubscriptionInterval(updateSubscriptionInterval);
    }

    @Override
    public void setAllowCreateTopicDelayed(boolean allowCreateTopicDelayed) {
        super.setAllowCreateTopicDelayed(allowCreateTopicDelayed);
    }

    @Override
    public void setAttr2map(boolean attrJson2map) {
        super.setAttr2map(attrJson2map);
    }

    public ModeType getModeType() {
        // The mode type is kept by the implementation, not here, so both the getter and the
        // deprecated setter forward to it.
        return this.htpPullConsumerImpl.getModeType();
    }

    @Deprecated
    public void setModeType(ModeType modeType) {
        this.htpPullConsumerImpl.setModeType(modeType);
    }

}
