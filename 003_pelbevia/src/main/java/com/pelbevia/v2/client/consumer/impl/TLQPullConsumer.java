/*
 * A pull-style consumer that holds its settings (group, a random consumer id, mode and subscribe
 * types, ack mode, queue allocation strategy and consume model). It hands subscribing, pulling,
 * file download, offset, progress and ack calls to a TLQPullConsumerImpl, which the constructor
 * builds with a reference back to this object. Every pull and file-pull entry point first goes
 * through checkPullType, which fixes the pull type to whatever the first pull used. start copies
 * the consume model into the impl before starting it, so the consume model has to be chosen before
 * start. The rebalance strategy and the consume model can each be set once, guarded by volatile
 * flags.
 */
package com.pelbevia.v2.client.consumer.impl;

import com.pelbevia.v2.client.common.BrokerSelector;
import com.pelbevia.v2.client.common.ClientRegisterType;
import com.pelbevia.v2.client.common.ModeType;
import com.pelbevia.v2.client.common.NodeRollPolicy;
import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.v2.client.consumer.DownloadCallback;
import com.pelbevia.v2.client.consumer.DownloadResult;
import com.pelbevia.v2.client.consumer.ITLQPullConsumer;
import com.pelbevia.v2.client.consumer.PullCallback;
import com.pelbevia.v2.client.consumer.PullResult;
import com.pelbevia.v2.client.consumer.QueryGroupProgressResult;
import com.pelbevia.v2.client.consumer.common.ConsumeModel;
import com.pelbevia.v2.client.consumer.common.ConsumerAck;
import com.pelbevia.v2.client.consumer.common.ConsumerCommon;
import com.pelbevia.v2.client.consumer.common.PullType;
import com.pelbevia.v2.client.consumer.common.RebalanceStrategy;
import com.pelbevia.v2.client.consumer.common.SubscribeType;
import com.pelbevia.v2.client.consumer.listener.TopicBrokerListener;
import com.pelbevia.v2.client.consumer.rebalance.AllocateShareAll;
import com.pelbevia.v2.client.consumer.store.OffsetStore;
import com.pelbevia.v2.client.exception.TLQBrokerException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.message.Message;
import com.pelbevia.v2.client.message.MessageOffset;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.v2.client.utils.MessageIdUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Extends ClientConfig, so the inherited client settings sit on the same object as the consumer
 * settings below, and the overridden setters near the end simply write to them through super.
 */
public class TLQPullConsumer extends ClientConfig implements ITLQPullConsumer {
    /**
     * Built once per consumer and never replaced. The transient modifier keeps it out of default
     * Java serialization of this config object.
     */
    protected final transient TLQPullConsumerImpl defaultMQPullConsumerImpl;

    private String consumerGroup;
    private String consumerId;

    private int putGet = 1;

    /**
     * 1024 * 1024 * 4 = 4,194,304. Only getRecvBufSize exposes it; this class has no setter for
     * it.
     */
    private int recvBufSize = 1024 * 1024 * 4;

    private static final long CONSUMER_TIMEOUT_MILLIS_ROLLBACK = 0;

    /**
     * The default is 1000 * 10 = 10,000 ms. getConsumerProgress uses it, and
     * getPullTimeoutMs/setPullTimeoutMs read and write it. Pull overloads without a timeout
     * argument pass 0 to the impl instead of this value.
     */
    private long consumerPullTimeoutMillis = 1000 * 10;

    private ModeType modeType = ModeType.TOPIC;

    private SubscribeType subscribeType = SubscribeType.TLQ_SUB_DURABLE;

    /**
     * 客户端消息确认模式，默认自动确认
     */
    private boolean autoCommit = true;

    /**
     * 客户端注册类型，默认为publish/subscribe类型
     */
    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;
    /**
     * consumer消费进度存储模型
     */
    private OffsetStore offsetStore;

    /**
     * registerTopicBrokerListener locks on this set instance while adding to it. getRegisterTopics
     * hands back the live set, so callers see later additions.
     */
    private Set<String> registerTopics = new HashSet<>();
    /**
     * A single listener shared by all registered topics. The most recent non-null listener passed
     * in replaces the previous one.
     */
    private TopicBrokerListener topicBrokerListener;

    /**
     * 标记消费方式是否已设置，只允许设置一次
     */
    private volatile boolean consumeModelStrategySetFlag = false;

    /**
     * Queue分配策略
     */
    private AllocateMessageQueueStrategy allocateStrategy = new AllocateShareAll();
    /**
     * Set by setRebalanceStrategy; once true, a second call throws.
     */
    private volatile boolean allocateStrategySetFlag = false;
    /**
     * 消费方式是集群还是广播，默认是集群
     */
    private ConsumeModel consumeModel = ConsumeModel.CLUSTERING;

    /**
     * The current pull type, PullContinue until checkPullType or setPullType changes it.
     */
    private PullType pullType = PullType.PullContinue;
    /**
     * Stays null until the first pull call. After that it holds the type every later pull must
     * match.
     */
    private PullType pullTypeCheck;

    public TLQPullConsumer() {
        // With no group given, the consumer joins the group "DEFAULT_CONSUMER".
        this("DEFAULT_CONSUMER");
    }

    public TLQPullConsumer(String consumerGroup) {
        this.consumerGroup = consumerGroup;
        // Each new instance gets a fresh random id, so two consumers in the same group still have
        // different ids.
        consumerId = MessageIdUtils.getRandomUUID(16);
        // The impl is built last, so consumerGroup and consumerId are already assigned on the
        // object handed to it.
        defaultMQPullConsumerImpl = new TLQPullConsumerImpl(this);
    }

    @Override
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        //广播与集群模式
        defaultMQPullConsumerImpl.setMessageModel(getConsumeModel());
        defaultMQPullConsumerImpl.start();
    }

    @Override
    public Set<TopicBrokerInfo> getTopicBrokerInfoList() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        return defaultMQPullConsumerImpl.getTopicBrokerInfoList();
    }

    @Override
    public Set<QueryGroupProgressResult> getConsumerProgress() throws InterruptedException, RemotingConnectException, RemotingTimeoutException, RemotingSendRequestException, TLQClientException, TLQBrokerException {
        // Uses the consumer-wide pull timeout (10,000 ms by default) rather than a per-call value.
        return defaultMQPullConsumerImpl.getConsumerProgress(consumerPullTimeoutMillis);
    }

    @Override
    public void registerTopicBrokerListener(String topic, TopicBrokerListener listener) {
        // Adding the topic and replacing the listener happen under one lock, so concurrent
        // registrations don't interleave these two steps.
        synchronized (registerTopics) {
            registerTopics.add(topic);
            // A null listener still registers the topic but keeps whatever listener was set
            // before.
            if (listener != null) {
                this.topicBrokerListener = listener;
            }
        }
    }

    @Override
    public MessageOffset fetchConsumeOffset(TopicBrokerInfo tb, boolean fromStore)
            throws TLQClientException {
        return defaultMQPullConsumerImpl.fetchConsumeOffset(tb, fromStore);
    }

    @Override
    public void updateConsumeOffset(TopicBrokerInfo tb, MessageOffset messageOffset)
            throws TLQClientException {
        defaultMQPullConsumerImpl.updateConsumeOffset(tb, messageOffset);
    }

    @Override
    public void shutdown() {
        defaultMQPullConsumerImpl.shutdown();
    }

    @Override
    public void subscribe(String topic) throws TLQClientException {

        defaultMQPullConsumerImpl.subscribe(topic);
    }

    @Override
    public void subscribeBySql(String topic, String subexp) throws TLQClientException {

        defaultMQPullConsumerImpl.subscribeBySql(topic, subexp);
    }

    @Override
    public PullResult pullMessage(PullType pullType, long consumerOffset, int batchMaxMessageNum) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // The type is checked before delegating, so a mismatched type throws TLQClientException
        // without any request being sent. The trailing 0 is the timeout passed when the caller
        // gives none.
        checkPullType(pullType);
        return defaultMQPullConsumerImpl.pullMessage(pullType, consumerOffset, batchMaxMessageNum, 0);
    }

    @Override
    public PullResult pullMessage(PullType pullType, long consumerOffset, int batchMaxMessageNum, long pullTimeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        checkPullType(pullType);
        return defaultMQPullConsumerImpl.pullMessage(pullType, consumerOffset, batchMaxMessageNum, pullTimeoutMillis);
    }

    @Override
    public void pullMessage(PullType pullType, long consumerOffset, int batchMaxMessageNum, PullCallback pullCallback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        checkPullType(pullType);
        // The asynchronous variant returns at once, and the result goes to pullCallback. The type
        // check still happens first, on the caller's thread.
        defaultMQPullConsumerImpl.pullMessageAsync(pullType, consumerOffset, batchMaxMessageNum, pullCallback, 0);
    }

    @Override
    public void pullMessage(PullType pullType, long consumerOffset, int batchMaxMessageNum, PullCallback pullCallback, long pullTimeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        checkPullType(pullType);
        defaultMQPullConsumerImpl.pullMessageAsync(pullType, consumerOffset, batchMaxMessageNum, pullCallback, pullTimeoutMillis);
    }

    @Override
    public DownloadResult pullFileMessage(String savePath, PullType pullType, long consumerOffset, long pullTimeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        // Downloads a file message into savePath and blocks until the impl returns a
        // DownloadResult.
        checkPullType(pullType);
        return defaultMQPullConsumerImpl.pullFileMessage(savePath, pullType, consumerOffset, pullTimeoutMillis);
    }

    @Override
    public void pullFileMessage(String savePath, PullType pullType, long consumerOffset, long pullTimeoutMillis, DownloadCallback downloadCallback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        checkPullType(pullType);
        // The callback variant of the file download. It reaches a separate impl method and returns
        // nothing to the caller.
        defaultMQPullConsumerImpl.pullFileMessageAsnyc(savePath, pullType, consumerOffset, pullTimeoutMillis, downloadCallback);
    }

    @Override
    public PullResult pullMessage(BrokerSelector brokerSelector, PullType pullType, long consumerOffset, int batchMaxMessageNum) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        checkPullType(pullType);
        // This forwards to the five-argument overload, which runs checkPullType again. The second
        // check always passes, because the first call has either fixed or confirmed the same type.
        return pullMessage(brokerSelector, pullType, consumerOffset, batchMaxMessageNum, 0);
    }

    @Override
    public PullResult pullMessage(BrokerSelector brokerSelector, PullType pullType, long consumerOffset, int batchMaxMessageNum, long pullTimeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        checkPullType(pullType);
        // Unlike the overloads above, the BrokerSelector decides which broker is pulled from for
        // this call.
        return defaultMQPullConsumerImpl.pullMessage(brokerSelector, pullType, consumerOffset, batchMaxMessageNum, pullTimeoutMillis);
    }

    @Override
    public void pullMessage(BrokerSelector brokerSelector, PullType pullType, long consumerOffset, int batchMaxMessageNum, PullCallback pullCallback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        checkPullType(pullType);
        // As with the synchronous selector overload, 0 is passed as the timeout and the type is
        // checked twice.
        pullMessage(brokerSelector, pullType, consumerOffset, batchMaxMessageNum, pullCallback, 0);
    }

    @Override
    public void pullMessage(BrokerSelector brokerSelector, PullType pullType, long consumerOffset, int batchMaxMessageNum, PullCallback pullCallback, long pullTimeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        checkPullType(pullType);
        defaultMQPullConsumerImpl.pullMessage(brokerSelector, pullType, consumerOffset, batchMaxMessageNum, pullCallback, pullTimeoutMillis);
    }

    @Override
    public DownloadResult pullFileMessage(BrokerSelector brokerSelector, String savePath, PullType pullType, long consumerOffset, long pullTimeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        checkPullType(pullType);
        return defaultMQPullConsumerImpl.pullFileMessage(brokerSelector, savePath, pullType, consumerOffset, pullTimeoutMillis);
    }

    @Override
    public void pullFileMessage(BrokerSelector brokerSelector, String savePath, PullType pullType, long consumerOffset, long pullTimeoutMillis, DownloadCallback downloadCallback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        checkPullType(pullType);
        defaultMQPullConsumerImpl.pullFileMessage(brokerSelector, savePath, pullType, consumerOffset, pullTimeoutMillis, downloadCallback);
    }

    @Override
    public void consumerCommitAck(ConsumerAck consumeOffset, TopicBrokerInfo messageQueue)
            throws InterruptedException, TLQClientException {
        // Commits the given ack for one queue through the impl. Whether the broker sees it is up
        // to the impl.
        defaultMQPullConsumerImpl.consumerCommitAck(consumeOffset, messageQueue);
    }

    public TLQPullConsumerImpl getDefaultMQPullConsumerImpl() {
        return defaultMQPullConsumerImpl;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public int getPutGet() {
        return putGet;
    }

    public int getRecvBufSize() {
        return recvBufSize;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    public SubscribeType getSubscribeType() {
        return subscribeType;
    }

    public void setSubscribeType(SubscribeType subscribeType) {
        this.subscribeType = subscribeType;
    }

    public boolean getAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }

    public OffsetStore getOffsetStore() {
        return offsetStore;
    }

    public void setOffsetStore(OffsetStore offsetStore) {
        this.offsetStore = offsetStore;
    }

    public TopicBrokerListener getTopicBrokerListener() {
        return topicBrokerListener;
    }

    public void setTopicBrokerListener(TopicBrokerListener topicBrokerListener) {
        this.topicBrokerListener = topicBrokerListener;
    }

    public AllocateMessageQueueStrategy getAllocateMessageQueueStrategy() {
        return allocateStrategy;
    }

    public Set<String> getRegisterTopics() {
        // Returns the live set, the same object registerTopicBrokerListener locks on.
        return registerTopics;
    }

    public void setRegisterTopics(Set<String> registerTopics) {
        // Replaces the set object. Later registrations lock on and add to the new instance.
        this.registerTopics = registerTopics;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public long getPullTimeoutMs() {
        return consumerPullTimeoutMillis;
    }

    public void setPullTimeoutMs(long pullTimeoutMs) {
        this.consumerPullTimeoutMillis = pullTimeoutMs;
    }

    public void setRebalanceStrategy(RebalanceStrategy rebalanceStrategy) throws TLQClientException {
        // A second call throws even if it asks for the same strategy. Until then the default
        // AllocateShareAll applies.
        if (allocateStrategySetFlag) {
            throw new TLQClientException("rebalanceStrategy can't set twice", null);
        }
        // ConsumerCommon maps the enum value to a concrete allocation strategy. The flag is set
        // only after that mapping returns, so a failed mapping leaves the strategy settable.
        this.allocateStrategy = ConsumerCommon.getAllocateStrategy(rebalanceStrategy);
        allocateStrategySetFlag = true;
    }

    private void checkPullType(PullType type) throws TLQClientException {
        // First pull: store the type both as the working pullType and as the check value. For
        // example, if the first pull uses PullContinue, any later pull with a different PullType
        // throws "pull type must be consistent".
        if (pullTypeCheck == null) {
            setPullType(type);
            pullTypeCheck = type;
        } else {
            // Uses equals on the stored enum. A null type passed after the first pull throws here
            // as a mismatch.
            if (!pullTypeCheck.equals(type)) {
                throw new TLQClientException("pull type must be consistent", null);
            }
        }
    }

    @Override
    public void acknowledge(Message message) throws TLQClientException, InterruptedException {
        // Acknowledges a single message through the impl, as opposed to consumerCommitAck, which
        // takes an ack and a queue.
        defaultMQPullConsumerImpl.acknowledge(message);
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

    @Override
    public void setPullNodeRollPolicy(NodeRollPolicy pullNodeRollPolicy) {
        // This goes straight to the impl and is not stored on this object, so getters here cannot
        // report it.
        defaultMQPullConsumerImpl.setPullNodeRollPolicy(pullNodeRollPolicy);
    }

    /**
     * 获取消费者消费方式
     *
     * @return 消费方式：集群或广播
     */
    public ConsumeModel getConsumeModel() {
        return consumeModel;
    }

    protected void setBroadCasting() {
        // Switches to broadcasting and marks the model as set, so a later setConsumeModel call
        // throws. This method does not check the flag itself, so it also works after
        // setConsumeModel.
        this.consumeModel = ConsumeModel.BROADCASTING;
        consumeModelStrategySetFlag = true;
    }

    /**
     * 设置consumer消费方式，集群或广播
     *
     * @param consumeModel 消费方式：集群或广播
     */
    public void setConsumeModel(ConsumeModel consumeModel) throws TLQClientException {
        // Any second call is refused, including one after setBroadCasting, even if the value would
        // be the same.
        if (consumeModelStrategySetFlag) {
            throw new TLQClientException("messageModel can't set twice", null);
        }
        this.consumeModel = consumeModel;
        consumeModelStrategySetFlag = true;
    }

    public PullType getPullType() {
        return pullType;
    }

    public void setPullType(PullType pullType) {
        // Calling this directly does not touch pullTypeCheck. The first pull overwrites pullType
        // with its own type, and later pulls are checked against that type, not against this
        // value.
        this.pullType = pullType;
    }
}
