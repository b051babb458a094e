/*
 * Public topic pull consumer that keeps its configuration in fields and passes each pull,
 * download, ack and subscription call to a TLQTopicPullConsumerImpl built around this object. The
 * consume model is copied into the implementation only in start, so it must be set before start.
 * Every pull that takes a PullType first goes through checkPullType. The first such pull fixes the
 * type for the life of the object, and any later pull with a different type throws. The consume
 * model and the rebalance strategy can each be set only once, which the two volatile flags
 * enforce.
 */
package com.pelbevia.v2.client.consumer.topic;

import com.pelbevia.v2.client.common.BrokerSelector;
import com.pelbevia.v2.client.common.ClientRegisterType;
import com.pelbevia.v2.client.common.DirectPullData;
import com.pelbevia.v2.client.common.Indicators;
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
import com.pelbevia.v2.client.consumer.rebalance.AllocateShareHash;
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
import java.util.Set;

/**
 * topic消费者
 */
public class TLQTopicPullConsumer extends ClientConfig implements  ITLQPullConsumer, Indicators {
	
	/**
	 * Created in the constructor with this object passed in, and final, so each consumer has
	 * exactly one implementation.
	 */
	protected final transient TLQTopicPullConsumerImpl defaultMQPullConsumerImpl;
	/**
	 * 消费者组名
	 */
	private String consumerGroup;
	/**
	 * A random 16-character id is made for each instance, so two consumers in the same group still
	 * get different ids.
	 */
	private String consumerId;
	/**
	 * Fixed at 1, since no setter is shown.
	 */
	private int putGet = 1;
	/**
	 * 4 * 1024 * 1024 = 4,194,304. No setter is shown.
	 */
	private int recvBufSize = 4 * 1024 * 1024;
	/**
	 * 拉取超时时间。
	 */
	private long consumerPullTimeoutMillis = 10 * 1000;
	
	private ModeType modeType = ModeType.TOPIC;
	
	/**
	 * 订阅类型
	 */
	private SubscribeType subscribeType = SubscribeType.TLQ_SUB_DURABLE;
	
	/**
	 * Uses the group name "DEFAULT_CONSUMER".
	 */
	public TLQTopicPullConsumer() {
	    this("DEFAULT_CONSUMER");
	}
	
	/**
	 * 是否自动应答
	 */
	private boolean autoCommit = true;
	
	/**
	 * Fixed at PUBLISH_SUBSCRIBE, since no setter is shown.
	 */
	private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;
	
	/**
	 * tlq 支持 集群模式(CLUSTERING)与广播模式(BROADCASTING)
	 */
    protected ConsumeModel consumeModel = ConsumeModel.CLUSTERING;
    
    /**
	 * tlq 消费模式是否被设置过
	 */
    private volatile boolean consumeModelStrategySetFlag=false;
	
	/**
	 * 分配策略，默认为 AllocateShareHash
	 */
	private AllocateMessageQueueStrategy allocateStrategy = new AllocateShareHash();

	/**
	 * allocateStrategy 是否被设置过
	 */
	private volatile boolean allocateStrategySetFlag=false;
	
	/**
	 * Starts as PullContinue, and checkPullType overwrites it with the type of the first pull.
	 */
	private PullType pullType = PullType.PullContinue;
	
	/**
	 * Stays null until the first pull. After that it holds the only PullType that later pulls may
	 * use.
	 */
	private PullType pullTypeCheck;
	
	/**
	 * Field initializers run before this body, so the implementation is built after every default
	 * above is in place.
	 */
	public TLQTopicPullConsumer(String consumerGroup) {
	    this.consumerGroup = consumerGroup;
	    this.consumerId = MessageIdUtils.getRandomUUID(16);
	    defaultMQPullConsumerImpl = new TLQTopicPullConsumerImpl(this);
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

	public void setPullTimeoutMs(long timeout) {
		this.consumerPullTimeoutMillis = timeout;
	}
	
	/**
	 * Copies the consume model into the implementation before starting it. A setConsumeModel call
	 * made after start is therefore never passed on.
	 */
	@Override
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException,
        RemotingSendRequestException, RemotingConnectException {
		defaultMQPullConsumerImpl.setMessageModel(getConsumeModel());
		defaultMQPullConsumerImpl.start();
	}
	
	@Override
	public Set<TopicBrokerInfo> getTopicBrokerInfoList() throws InterruptedException, RemotingTimeoutException,
			TLQClientException, RemotingSendRequestException, RemotingConnectException {
		return defaultMQPullConsumerImpl.getTopicBrokerInfoList();
	}
	
	@Override
	public void shutdown() {
		defaultMQPullConsumerImpl.shutdown();
	}
	
	@Override
	public void subscribe(String topicName) throws TLQClientException {
		defaultMQPullConsumerImpl.subscribe(topicName);
	}

	@Override
	public void subscribeBySql(String topicName, String expression) throws TLQClientException {
		defaultMQPullConsumerImpl.subscribeBySql(topicName, expression);
	}
	
	/**
	 * Uses the configured pull timeout, 10,000 ms unless setPullTimeoutMs changed it. The type
	 * check runs before any request is sent.
	 */
	@Override
    public PullResult pullMessage(PullType pullType_, long consumerOffset, int maxNums) throws TLQClientException,
        RemotingException, TLQBrokerException, InterruptedException {
		checkPullType(pullType_);
		return defaultMQPullConsumerImpl.pullMessage(pullType_, consumerOffset, maxNums, consumerPullTimeoutMillis);
	}

	/**
	 * Same as the call above, but the caller passes the timeout.
	 */
	@Override
    public PullResult pullMessage(
    		PullType pullType_,
    		long consumerOffset,
    		int maxNums,
    		long timeoutMs
    		) 
    				throws TLQClientException, RemotingException, 
    				TLQBrokerException, InterruptedException {
		checkPullType(pullType_);
		return defaultMQPullConsumerImpl.pullMessage(pullType_, consumerOffset, maxNums,timeoutMs);
	}

	/**
	 * Asynchronous form: the result goes to pullCallback, using the configured timeout.
	 */
	@Override
    public void pullMessage(PullType pullType_, long consumerOffset, int maxNums, PullCallback pullCallback)
        throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
		checkPullType(pullType_);
		defaultMQPullConsumerImpl.pullMessageAsync(pullType_, consumerOffset, maxNums, pullCallback,consumerPullTimeoutMillis);
	}

	@Override
    public void pullMessage(PullType pullType_, long consumerOffset, int maxNums, PullCallback pullCallback,
        long timeoutMs) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
		checkPullType(pullType_);
		defaultMQPullConsumerImpl.pullMessageAsync(pullType_, consumerOffset, maxNums, pullCallback,timeoutMs);
	}

	/**
	 * Downloads a file message to path. This call also fixes or checks the pull type.
	 */
	@Override
    public DownloadResult pullFileMessage(String path, PullType pullType_, long offset, long len)
        throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
		checkPullType(pullType_);
		return defaultMQPullConsumerImpl.pullFileMessage(path, pullType_, offset, len);
	}

	@Override
    public void pullFileMessage(String path, PullType pullType_, long offset, long len,
        DownloadCallback downloadCallback) throws TLQClientException, RemotingException, TLQBrokerException,
        InterruptedException, IOException {
		checkPullType(pullType_);
		defaultMQPullConsumerImpl.pullFileMessageAsnyc(path, pullType_, offset, len, downloadCallback);
	}

	/**
	 * Acks do not go through checkPullType, so they neither fix nor check the pull type.
	 */
	@Override
    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo messageQueue) throws InterruptedException,
        TLQClientException {
		defaultMQPullConsumerImpl.consumerCommitAck(consumerAck, messageQueue);
	}

	/**
	 * Calls the overload below, so checkPullType runs twice. The second check passes because the
	 * type was just recorded or matched.
	 */
	@Override
    public PullResult pullMessage(BrokerSelector brokerInfo, PullType pullType_, long consumerOffset, int maxNums)
        throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
		checkPullType(pullType_);
		return pullMessage(brokerInfo, pullType_, consumerOffset, maxNums, consumerPullTimeoutMillis);
	}

	@Override
    public PullResult pullMessage(BrokerSelector brokerInfo, PullType pullType_, long consumerOffset, int maxNums,
        long timeoutMs) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
		checkPullType(pullType_);
		return defaultMQPullConsumerImpl.pullMessage(brokerInfo, pullType_, consumerOffset, maxNums, timeoutMs);
	}
	
	/**
	 * Always pulls with PullType.PullOffset and skips checkPullType, so it neither fixes the pull
	 * type nor is blocked by it. The timeout here is an int.
	 */
	public void pullMessage(
    		DirectPullData brokerInfo,
    		long consumerOffset,
    		int maxNums,
    		PullCallback pullCallback,
    		int timeOut
    		) 
        throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
				defaultMQPullConsumerImpl.pullMessage(brokerInfo, PullType.PullOffset, consumerOffset, 
						maxNums, pullCallback, timeOut);
	}

	/**
	 * Calls the six-argument overload below with the configured timeout, so the type is checked
	 * twice and the second check always passes.
	 */
	@Override
    public void pullMessage(BrokerSelector brokerInfo, PullType pullType_, long consumerOffset, int maxNums,
        PullCallback pullCallback) throws TLQClientException, RemotingException, TLQBrokerException,
        InterruptedException {
		checkPullType(pullType_);
		pullMessage(brokerInfo, pullType_, consumerOffset, maxNums, pullCallback, consumerPullTimeoutMillis);
	}

	@Override
    public void pullMessage(BrokerSelector brokerInfo, PullType pullType_, long consumerOffset, int maxNums,
        PullCallback pullCallback, long timeout) throws TLQClientException, RemotingException, TLQBrokerException,
        InterruptedException {
		checkPullType(pullType_);
		defaultMQPullConsumerImpl.pullMessage(brokerInfo, pullType_, consumerOffset, maxNums, pullCallback, timeout);
	}

	/**
	 * Same as pullFileMessage above, but sent to the node chosen by brokerInfo.
	 */
	@Override
    public DownloadResult pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType_, long offset,
        long len) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
		checkPullType(pullType_);
		return defaultMQPullConsumerImpl.pullFileMessage(brokerInfo, path, pullType_, offset, len);
	}

	/**
	 * The download result goes to downloadCallback.
	 */
	@Override
    public void pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType_, long offset, long len,
        DownloadCallback downloadCallback) throws TLQClientException, RemotingException, TLQBrokerException,
        InterruptedException, IOException {
		checkPullType(pullType_);
		defaultMQPullConsumerImpl.pullFileMessage(brokerInfo, path, pullType_, offset, len, downloadCallback);
	}
	

	/**
	 * Exposes the inner implementation. Changes made through it skip the checks in this class.
	 */
	public TLQTopicPullConsumerImpl getDefaultMQPullConsumerImpl() {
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

	@Override
	public Set<QueryGroupProgressResult> getConsumerProgress() throws InterruptedException, RemotingConnectException,
			RemotingTimeoutException, RemotingSendRequestException, TLQClientException, TLQBrokerException {
		return null;
	}
	
	@Override
	public void registerTopicBrokerListener(String topic, TopicBrokerListener listener) {
		//NOOP
	}
	
	@Override
	public MessageOffset fetchConsumeOffset(TopicBrokerInfo tb, boolean fromStore) throws TLQClientException {
		return null;
	}
	
	@Override
	public void updateConsumeOffset(TopicBrokerInfo mq,MessageOffset offset)throws TLQClientException {
		//NOOP
	}

	/**
	 * The three request counters are read from the implementation.
	 */
	@Override
	public int getInFlightAsyncRequestsNum() {
		return this.defaultMQPullConsumerImpl.getInFlightAsyncRequestsNum();
	}
	
	@Override
	public int getMaxInFlightAsyncRequestsNum() {
		return this.defaultMQPullConsumerImpl.getMaxInFlightAsyncRequestsNum();
	}
	
	@Override
	public int getInFlightRequestsNum() {
		return this.defaultMQPullConsumerImpl.getInFlightRequestsNum();
	}
	
	public ConsumeModel getConsumeModel() {
		return consumeModel;
	}

	/**
	 * Switches to BROADCASTING and sets the flag, so any later setConsumeModel call throws.
	 */
	public void setBroadCasting(){
		consumeModel = ConsumeModel.BROADCASTING;
		consumeModelStrategySetFlag = true;
	}
	
	/**
	 * Only one call succeeds: after setConsumeModel or setBroadCasting, a second call throws
	 * TLQClientException.
	 */
	public void setConsumeModel(ConsumeModel consumeModel) throws TLQClientException {
		if(consumeModelStrategySetFlag){
			//tlq 消费模式只能被设置一次
			throw new TLQClientException("consumeModel can't set twice", null);
		}
		this.consumeModel = consumeModel;
		consumeModelStrategySetFlag = true;
	}

	/**
	 * The strategy is looked up from the enum through ConsumerCommon. As with the consume model, a
	 * second call throws.
	 */
	public void setRebalanceStrategy(RebalanceStrategy rebalanceStrategy) throws TLQClientException {
		if(allocateStrategySetFlag){
			//tlq rebalanceStrategy 只能被设置一次
			throw new TLQClientException("rebalanceStrategy can't set twice", null);
		}
		this.allocateStrategy = ConsumerCommon.getAllocateStrategy(rebalanceStrategy);
		allocateStrategySetFlag = true;
	}
	
	/**
	 * Example: a first pull with PullContinue records PullContinue, and a later pull with
	 * PullOffset throws "pull type must be consistent". The check is not synchronized.
	 */
	private void checkPullType(PullType pullType_) throws TLQClientException {
		if (pullTypeCheck == null) {
			setPullType(pullType_);
			pullTypeCheck = pullType_;
		} else if (!pullTypeCheck.equals(pullType_)) {
			throw new TLQClientException("pull type must be consistent", null);
		}
	}
	
	@Override
    public void acknowledge(Message message) throws TLQClientException, InterruptedException{
		defaultMQPullConsumerImpl.acknowledge(message);
	}
	
	/**
	 * Passes the value straight to ClientConfig.
	 */
	@Override
	public void setUpdateSubscriptionInterval(int updateSubscriptionInterval) {
		super.setUpdateSubscriptionInterval(updateSubscriptionInterval);
	}

	@Override
	public void setAllowCreateTopicDelayed(boolean allowCreateTopicDelayed) {
		super.setAllowCreateTopicDelayed(allowCreateTopicDelayed);
	}

	/**
	 * Goes to the implementation, not to ClientConfig.
	 */
	@Override
	public void setPullNodeRollPolicy(NodeRollPolicy rollPolicy) {
		defaultMQPullConsumerImpl.setPullNodeRollPolicy(rollPolicy);
		
	}

	/**
	 * Returns PullContinue until the first checked pull, and that pull's type afterwards.
	 */
	public PullType getPullType() {
		return pullType;
	}

	/**
	 * Leaves pullTypeCheck unchanged, so this does not change which type later pulls must use.
	 */
	public void setPullType(PullType pullType) {
		this.pullType = pullType;
	}

}
