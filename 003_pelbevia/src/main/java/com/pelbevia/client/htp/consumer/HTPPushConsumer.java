/*
 * A push-style consumer that holds its own consumer settings on top of ClientConfig and forwards
 * lifecycle, subscription, tag-filter and acknowledgement calls to an HTPPushConsumerImpl. Each
 * constructor fills the connection fields, generates the consumer ID and builds the impl last,
 * passing itself in. Consume model, pull type and the rebalance strategy are guarded by volatile
 * flags, so each can be fixed only once. Broadcasting mode ties the pull type to PullOffset and
 * blocks broker auto-ack. The Properties constructor maps "htp.consumer.*" keys onto the same
 * setters, so the same rules apply there.
 */
package com.pelbevia.client.htp.consumer;

import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ConsumerCommon;
import com.pelbevia.client.consumer.common.PullFromWhere;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.RebalanceStrategy;
import com.pelbevia.client.consumer.listener.MessageListener;
import com.pelbevia.client.consumer.rebalance.AllocateShareAll;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.htp.consumer.impl.HTPPushConsumerImpl;
import com.pelbevia.client.htp.consumer.inter.IHTPPushConsumer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.utils.EnumUtils;
import com.pelbevia.client.utils.MessageIdUtils;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * @Description: HTPPush消费者实现类。包括设置消费参数、注册消费消息的监听器等
 */
public class HTPPushConsumer extends ClientConfig implements IHTPPushConsumer {
	/**
	 * Created once in every constructor with this instance as its argument; all delegating methods
	 * below share this single impl.
	 */
	protected final transient HTPPushConsumerImpl htpPushConsumerImpl;

	/**
	 * 消费者组名
	 */
	private String consumerGroup = "DEFAULT_CONSUMER";
	/**
	 *消费者ID,全局唯一，由getRandomUUID(16)生成
	 */
	private String consumerId;
	/**
	 * 缓存消息数量上限
	 */
	private int maxCachedMessageCount = 1000;
	/**
	 * 缓存消息字节
	 */
	private int maxCachedBufferSize = 100;
	/**
	 *间隔累计大小
	 */
	private int concurrentlyMaxSpan = 2000;
	/**
	 * 异步消息监听消费任务线程池
	 */
	private int messageListenerCount = 20;
	/**
	 * 拉取消息的间隔
	 */
	private long pullInterval = 0;
	/**
	 *单批消费消息的最大数量
	 */
	private int consumeMessageBatchMaxSize = 1;
	/**
	 * 单次拉取消息的数量
	 */
	private int pullBatchSize = 32;
	/**
	 * 挂起时间：单次pull消息时，当发送通道内不存在数据的时间
	 */
	private long suspendTime = 1000;
	/**
	 *HTP消息队列监听超时时间
	 */
	private long longPollingTime = 2000;
	/**
	 * 消息的拉取模式
	 */
	private PullType pullType = PullType.PullContinue;
	/**
	 * Becomes true through setPullType or setBroadcastEnabled. Once it is true, any later
	 * setPullType call throws. It is volatile, so the value written by one thread is visible to
	 * others.
	 */
	private volatile boolean pullTypeSetFlag = false;
	/**
	 * 是否为客户端自动应答
	 */
	private boolean autoAck = true;
	/**
	 * 服务端自动应答消息标志，true：服务端自应答消息，false：客户端通过acknowledge接口或unacknowledge接口确认消息
	 */
	private boolean brokerAutoAck = false;

	/**
	 * 消费模式
	 */
	private ConsumeModel consumeModel = ConsumeModel.CLUSTERING;
	
	/**
	 * Set by setConsumeModel, which setBroadcastEnabled also calls. After it is true, a second
	 * model change through either path throws.
	 */
	private volatile boolean consumeModelStrategySetFlag = false;
	/**
	 * 消费队列分配策略
	 */
	private AllocateMessageQueueStrategy allocateStrategy = new AllocateShareAll();
	
	/**
	 * setAllocateStrategy sets this flag without checking it, so a strategy object can be replaced
	 * again and again. Once the flag is set, though, setRebalanceStrategy always throws.
	 */
	private volatile boolean allocateStrategySetFlag = false;
	/**
	 * 拉取位置
	 */
	private PullFromWhere pullFromWhere = PullFromWhere.LocalOffset;

	// 设置服务器地址
	public HTPPushConsumer(String nameServer) throws HTPException {
		super();
		this.setNamesrvAddr(nameServer);
		// The ID comes from MessageIdUtils.getRandomUUID(16) and has no setter, so it stays fixed
		// for the life of this object.
		this.consumerId = MessageIdUtils.getRandomUUID(16);
		htpPushConsumerImpl = new HTPPushConsumerImpl(this);
	}

	// 读取客户端参数配置
	public HTPPushConsumer(Properties properties) throws HTPException {
		super();
		// The handlers must be registered before loadConfigHandlers runs; otherwise the property
		// keys would have nothing to dispatch to. Setter exceptions raised by a handler, such as a
		// second consume-model change, surface here.
		initConfigHandlers();
		loadConfigHandlers(properties);
		this.consumerId = MessageIdUtils.getRandomUUID(16);
		// The impl is built only after the properties are applied and the consumerId is set.
		htpPushConsumerImpl = new HTPPushConsumerImpl(this);
	}

	// 设置服务器地址和命名空间
	public HTPPushConsumer(String nameServer, String namespace) throws HTPException {
		super();
		this.setNamesrvAddr(nameServer);
		this.setNamespace(namespace);
		this.consumerId = MessageIdUtils.getRandomUUID(16);
		htpPushConsumerImpl = new HTPPushConsumerImpl(this);
	}

	// 设置服务器地址、集群名称和命名空间
	public HTPPushConsumer(String nameServer, String clusterName, String namespace) throws HTPException {
		super();
		this.setNamesrvAddr(nameServer);
		this.setNamespace(namespace);
		this.setCluster(clusterName);
		this.consumerId = MessageIdUtils.getRandomUUID(16);
		htpPushConsumerImpl = new HTPPushConsumerImpl(this);
	}
	
	// 设置服务器地址、集群名称、命名空间、消费者组名
	public HTPPushConsumer(String nameServer, String clusterName, String namespace, String consumerGroup) throws HTPException {
		super();
		this.setNamesrvAddr(nameServer);
		this.setNamespace(namespace);
		this.setCluster(clusterName);
		// Replaces the default group "DEFAULT_CONSUMER"; a null argument is stored as given.
		this.consumerGroup = consumerGroup;
		this.consumerId = MessageIdUtils.getRandomUUID(16);
		htpPushConsumerImpl = new HTPPushConsumerImpl(this);
	}
	
	// 设置服务器地址、集群名称、命名空间、消费者组名、客户端IP
	public HTPPushConsumer(String nameServer, String clusterName, String namespace, String consumerGroup,String clientIP) throws HTPException {
		super();
		this.setClientIP(clientIP);
		this.setNamesrvAddr(nameServer);
		this.setNamespace(namespace);
		this.setCluster(clusterName);
		this.consumerGroup = consumerGroup;
		this.consumerId = MessageIdUtils.getRandomUUID(16);
		htpPushConsumerImpl = new HTPPushConsumerImpl(this);
	}

	/**
	 * 启动
	 */
	@Override
	public void start() throws HTPException {
		// Starting is left entirely to the impl; this class does not check its own settings first.
		this.htpPushConsumerImpl.start();
	}
	
	@Override
	public void shutdown() {
		// Passes 0 as the wait, which the overload below forwards unchanged.
		this.shutdown(0);
	}

	@Override
	public void shutdown(final long awaitTerminateMillis) {
		long awaitTime = awaitTerminateMillis;
		// The wait is capped at 10000 ms, so 30000 becomes 10000 while 5000 passes through. Zero
		// and negative values are not adjusted.
		if(awaitTerminateMillis > 10000)
		{
			awaitTime = 10000;
		}
		this.htpPushConsumerImpl.shutdown(awaitTime);
	}
    /**
     * 注册消息监听处理。
     * 
     * @param messageListener  MessageListener
     */
	@Override
	public void registerMessageListener(MessageListener messageListener) {
		// The listener is stored in the impl, not in this class.
		this.htpPushConsumerImpl.registerMessageListener(messageListener);
	}
    /**
     * 手动确认消息
     * @param message 待确认消息
     */
	@Override
	public void acknowledge(Message message) throws HTPException {
		// Per the brokerAutoAck field, this is the client-side confirmation path used when the
		// broker does not acknowledge by itself.
		this.htpPushConsumerImpl.acknowledge(message);
	}
    /**
     * 拒绝消息
     * @param message 待拒绝消息
     */
	@Override
	public void unacknowledge(Message message) throws HTPException{
		this.htpPushConsumerImpl.unacknowledge(message);
	}


	@Override
	public void subscribe(String topicName) throws HTPException {
		this.htpPushConsumerImpl.subscribe(topicName);
	}

	@Override
	public void subscribe(String topicName, String tagFilter) throws HTPException {
		this.htpPushConsumerImpl.subscribe(topicName,tagFilter);
	}
	// 追加消息过滤标签
	public void addTagFilter(String tagFilter) throws HTPException {
		// The tag is appended to the impl's tag collection, which getTagFilter reads back.
		this.htpPushConsumerImpl.addTagFilter(tagFilter);
	}
	/**
	 * 获取消费者订阅的tag信息
	 */
	public String getTagFilter() {
		// Joins the impl's tags with "||"; for example, tags a and b give "a||b". String.join
		// throws NullPointerException if the impl returns null.
		String tagFilterStr = String.join("||", htpPushConsumerImpl.getTagFilter());
		return tagFilterStr;
	}
	/**
	 * 指定目标Topic，对指定目标Topic解除订阅。
	 * 
	 * @param topic - 目标Topic名称。
	 * 
	 */
	@Override
	public void unsubscribe(String topic) {
		this.htpPushConsumerImpl.unsubscribe(topic);
	}
	/**
	 * 挂起。
	 */
	@Override
	public void suspend() {
		this.htpPushConsumerImpl.suspend();
	}
	/**
	 * 恢复。
	 */
	@Override
	public void resume() {
		this.htpPushConsumerImpl.resume();
	}
	/**
	 * 获取：消费者ID,全局唯一，由getRandomUUID(16)生成
	 */
	public String getConsumerId() {
		// This value has no setter; it is assigned only in the constructors.
		return consumerId;
	}

	 /**
     * 拉取消息的模式
     */
	public PullType getPullType() {
		return pullType;
	}
	/**
     * 设置拉取消息的模式，只能设置一次
     */
	public void setPullType(PullType pullType) throws TLQClientException {
		// The broadcasting check runs before the set-once check. Under BROADCASTING, any type
		// other than PullOffset throws. PullOffset is still refused with "can't set twice" if
		// setBroadcastEnabled already set the flag. It is accepted once if BROADCASTING came from
		// setConsumeModel alone.
		if(ConsumeModel.BROADCASTING.equals(this.consumeModel) && !PullType.PullOffset.equals(pullType)) {
			throw new TLQClientException("under broadcasting " + " pull type can't change", null);
		}
		if(pullTypeSetFlag) {
			throw new TLQClientException("pull type can't set twice", null);
		}
		this.pullType = pullType;
		this.pullTypeSetFlag = true;
	}
	/**
	 * 消费模式
	 */
	public ConsumeModel getConsumeModel() {
		return consumeModel;
	}
	/**
	 * 设置消费者消费模式
	 */
	public void setConsumeModel(ConsumeModel consumeModel) throws TLQClientException {
		// setConsumeModel itself never touches pullType. Only setBroadcastEnabled forces
		// PullOffset.
		if(consumeModelStrategySetFlag) {
			throw new TLQClientException("consumeModel can't set twice", null);
		}
		this.consumeModel = consumeModel;
		consumeModelStrategySetFlag = true;
	}
	/**
	 * 设置为广播模式
	 */
	public void setBroadcastEnabled() throws TLQClientException {
		setConsumeModel(ConsumeModel.BROADCASTING);
		// Writes pullType and its flag directly, without going through setPullType. An earlier
		// pull type is therefore overwritten rather than rejected, and any later setPullType call
		// throws.
		this.pullType = PullType.PullOffset;
		this.pullTypeSetFlag = true;
	}
	/**
	 * 获取消费者组名
	 */
	public String getConsumerGroup() {
		return consumerGroup;
	}
	/**
	 * 设置消费者组名
	 */
	public void setConsumerGroup(String consumerGroup) {
		this.consumerGroup = consumerGroup;
	}
	/**
	 * 获取：单次拉取消息的数量
	 */
	public int getPullBatchSize() {
		return pullBatchSize;
	}
	/**
	 * 单次拉取消息的数量
	 */
	public void setPullBatchSize(int pullBatchSize) {
		this.pullBatchSize = pullBatchSize;
	}
	/**
	 * 获取：拉取消息的间隔
	 */
	public long getPullInterval() {
		return pullInterval;
	}
	/**
	 * 拉取消息的间隔(ms)。
	 *默认为0，即无间隔。
	 */
	public void setPullInterval(long pullInterval) {
		this.pullInterval = pullInterval;
	}
	/**
	 * 异步消息监听消费任务线程池
	 */
	public int getMessageListenerCount() {
		return messageListenerCount;
	}
	/**
	 * 异步消息监听消费任务线程池。
	 *默认为20个线程。
	 */
	public void setMessageListenerCount(int messageListenerCount) {
		this.messageListenerCount = messageListenerCount;
	}
	
	/**
	 * 获取：消费者获取消息为空时，消费群组的等待时间(ms)。
	 */
	public long getSuspendTime() {
		return suspendTime;
	}
	/**
	 *  消费者获取消息为空时，消费群组的等待时间(ms)。
	 *  
	 *  默认为1000毫秒。
	 */
	public void setSuspendTime(long suspendTime) {
		this.suspendTime = suspendTime;
	}

	public long getLongPollingTime() {
		return longPollingTime;
	}

	public void setLongPollingTime(long longPollingTime) {
		this.longPollingTime = longPollingTime;
	}

	/**
	 * 获取缓存消息数量上限
	 */
	public int getMaxCachedMessageCount() {
		return maxCachedMessageCount;
	}
	/**
	 *  缓存消息数量上限
	 */
	public void setMaxCachedMessageCount(int maxCachedMessageCount) {
		this.maxCachedMessageCount = maxCachedMessageCount;
	}

	//get\set缓存消息字节
	public int getMaxCachedBufferSize() {
		return maxCachedBufferSize;
	}
	/**
	 * 缓存消息字节
	 */
	public void setMaxCachedBufferSize(int maxCachedBufferSize) {
		this.maxCachedBufferSize = maxCachedBufferSize;
	}

	/**
	 * 拉取消息的起始位置
	 */
	public PullFromWhere getPullFromWhere() {
		return pullFromWhere;
	}
	/**
	 * 设置拉取消息的起始位置
	 */
	public void setPullFromWhere(PullFromWhere pullFromWhere) {
		this.pullFromWhere = pullFromWhere;
	}
	/**
	 * 获取：间隔累计大小
	 */
    public int getConcurrentlyMaxSpan() {
        return concurrentlyMaxSpan;
    }
    /**
     * 间隔累计大小
     */
    public void setConcurrentlyMaxSpan(int concurrentlyMaxSpan) {
        this.concurrentlyMaxSpan = concurrentlyMaxSpan;
    }
    /**
     * 判断是否为自动消息应答
     */
    public boolean isAutoAck() {
        return autoAck;
    }
    /**
     * 指定客户端手动消息应答方式
     * 默认为自动消息应答方式
     */
	public void setClientAcknowledge() {
		// No shown method sets autoAck back to true. After this call, setAutoAcknowledge always
		// throws.
		autoAck = false;
	}
	/**
	 * 获取：返回服务端是否为自动应答消息
	 */
	public boolean getAutoAcknowledge() {
		// Despite the name, this reports brokerAutoAck, not the client autoAck flag.
		return brokerAutoAck;
	}

	/**
	 * 指定服务端自动应答的方式
	 * 广播模式或已指定客户端手动应答时不可设置
	 */
	public void setAutoAcknowledge() throws TLQClientException {
		// Checked in this order: broadcasting mode throws first, then client-ack mode. Calling
		// setClientAcknowledge after this method leaves brokerAutoAck true.
		if(ConsumeModel.BROADCASTING.equals(this.consumeModel)) {
			throw new TLQClientException("BROADCASTING can't change", null);
		}
		if(!autoAck) {
			throw new TLQClientException("Client Acknowledge can't change", null);
		}
		brokerAutoAck = true;
	}
	/**
	 * 获取消费队列分配策略
	 */
	public AllocateMessageQueueStrategy getAllocateStrategy() {
		return allocateStrategy;
	}
	/**
	 * 消费队列分配策略
	 */
	public void setAllocateStrategy(AllocateMessageQueueStrategy allocateStrategy) {
		// No null check; the flag is set even when the argument is null.
		this.allocateStrategy = allocateStrategy;
		this.allocateStrategySetFlag = true;
	}
	/**
	 * 设置消费者服务器分发策略，rebalance时用
	 */
	public void setRebalanceStrategy(RebalanceStrategy rebalanceStrategy) throws TLQClientException {
		if(allocateStrategySetFlag) {
			throw new TLQClientException("rebalanceStrategy can't set twice", null);
		}
		// The enum is turned into a strategy object by ConsumerCommon.getAllocateStrategy. It
		// fails after any earlier setAllocateStrategy or setRebalanceStrategy call.
		allocateStrategy = ConsumerCommon.getAllocateStrategy(rebalanceStrategy);
		allocateStrategySetFlag = true;
	}
	
	/**
     * 消费端更新到服务端时间间隔(ms)。
     */
	@Override
	public void setUpdateSubscriptionInterval(int updateSubscriptionInterval) {
		// Only calls the superclass, so the value is stored in ClientConfig. The overrides below
		// follow the same pattern.
		super.setUpdateSubscriptionInterval(updateSubscriptionInterval);
	}
	/**
	 * 指定Topic不存在时，是否允许新建该Topic进行参数设置或根据重试间隔时间进行重试。
	 */
	@Override
	public void setAllowCreateTopicDelayed(boolean allowCreateTopicDelayed) {
		super.setAllowCreateTopicDelayed(allowCreateTopicDelayed);
	}
	/**
	 * 指定是否开启attribute消息属性转成json格式。
	 */
	@Override
	public void setAttr2map(boolean attrJson2map) {
		super.setAttr2map(attrJson2map);
	}
	 /**
     * 最大重新消费次数
     */
	@Override
	public void setMaxReconsumeTimes(int maxReconsumeTimes) {
		super.setMaxReconsumeTimes(maxReconsumeTimes);;
	}

	/**
	 * 设置死信消息主题
	 */
	@Override
	public void setDeadLetterTopic(String deadLetterTopic){
		super.setDeadLetterTopic(deadLetterTopic);
	}
	
	/**
     * 获取单批消费消息的最大数量
     */
	public int getConsumeMessageBatchMaxSize() {
		return consumeMessageBatchMaxSize;
	}
	/**
     * 设置单批消费消息的最大数量
     * 默认为1
     */
	public void setConsumeMessageBatchMaxSize(int consumeMessageBatchMaxSize) {
		this.consumeMessageBatchMaxSize = consumeMessageBatchMaxSize;
	}

	/**
     * 拉取消息发生异常时，将休眠该长度时间(ms)后在拉取下一批消息。
     */
	@Override
	public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException){
		super.setPullTimeDelayMillsWhenException(pullTimeDelayMillsWhenException);
	}

	public ModeType getModeType() {
		// The mode type is kept in the impl, not in a field of this class.
		return this.htpPushConsumerImpl.getModeType();
	}

	/**
     * 设置模式类型：简洁/企业
     * 
     * @param modeType 类型
     */
	@Deprecated
	public void setModeType(ModeType modeType) {
		this.htpPushConsumerImpl.setModeType(modeType);
	}

	/**
	 * 订阅同步接口，拉取Brokers广播的可消费队列
	 */
	public ConcurrentMap<String, Set<TopicBrokerInfo>> fetchSubscribeMessageQueues()
			throws HTPException {
		return this.htpPushConsumerImpl.fetchSubscribeMessageQueues();
	}

	public ConcurrentMap<String, Set<TopicBrokerInfo>> fetchSubscribeMessageQueues(long suspendTimeout)
			throws HTPException {
		// Same lookup as the no-argument form, but with the caller's timeout passed to the impl.
		return this.htpPushConsumerImpl.fetchSubscribeMessageQueues(suspendTimeout);
	}

	public ServiceState getServiceState() {
		return this.htpPushConsumerImpl.getServiceState();
	}
	//查询当前消费位置
	public MessageOffset fetchConsumeOffset(TopicBrokerInfo topicBrokerInfo) throws HTPException {
		// Returns the impl's consume offset for the given topic and broker entry.
		return htpPushConsumerImpl.fetchConsumeOffset(topicBrokerInfo);
	}

	/**
	 * Each handler receives the property's value string, parses it, and calls the matching setter,
	 * so the setter rules apply to properties too. For example, consume.model BROADCASTING
	 * together with a pull.type other than PullOffset throws, depending on the order they are
	 * applied. Setting BROADCASTING this way does not force PullOffset. Numeric keys throw
	 * NumberFormatException on non-numeric text, and enum keys are resolved through
	 * EnumUtils.getEnum.
	 */
	private void initConfigHandlers(){
		//区分客户端手动确认或服务端自动确认
		addConfigHandlers("htp.consumer.auto.ack", (key) -> {
			// Only the value 0 switches to client acknowledgement. Any other integer leaves
			// autoAck true, and non-numeric text throws NumberFormatException.
			if(Integer.parseInt(key) == 0) this.setClientAcknowledge();
		});
		//广播或集群
		addConfigHandlers("htp.consumer.consume.model", (key) -> this.setConsumeModel(EnumUtils.getEnum(ConsumeModel.class, key)));
		//拉取模式
		addConfigHandlers("htp.consumer.pull.type", (key) -> this.setPullType(EnumUtils.getEnum(PullType.class, key)));
		//服务端消息起始消费位置
		addConfigHandlers("htp.consumer.pull.from.where", (key) -> this.setPullFromWhere(EnumUtils.getEnum(PullFromWhere.class, key)));
		//单次最大拉取数量
		addConfigHandlers("htp.consumer.pull.batch.size", (key) -> this.setPullBatchSize(Integer.parseInt(key)));
		//最大重试次数
		addConfigHandlers("htp.consumer.max.reconsume.times", (key) -> this.setMaxReconsumeTimes(Integer.parseInt(key)));
		//消费线程池大小
		addConfigHandlers("htp.consumer.message.listener.count", (key) -> this.setMessageListenerCount(Integer.parseInt(key)));
		//拉取间隔
		addConfigHandlers("htp.consumer.pull.interval", (key) -> this.setPullInterval(Long.parseLong(key)));
		//broker无消息时消费者挂起时间
		addConfigHandlers("htp.consumer.suspend.time", (key) -> this.setSuspendTime(Long.parseLong(key)));
		//长轮询时间
		addConfigHandlers("htp.consumer.long.polling.time", (key) -> this.setLongPollingTime(Long.parseLong(key)));
	}

}
