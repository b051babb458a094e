/*
 * Configures a push-mode consumer and hands every runtime action to an HTPPushConsumerImpl: start,
 * shutdown, subscribe, unsubscribe, listener registration, acknowledge, suspend and resume. Each
 * constructor gives every tuning field the same defaults, then applies the connection settings
 * from its arguments, then draws a random 16-character consumer id, and only then builds the impl
 * with this object, so the impl receives an object whose fields are all assigned. The pull type,
 * the consume model and the queue allocation strategy sit behind set-once flags, and switching to
 * broadcast mode also forces offset pulling and locks the pull type. The mode type is not a field
 * here and is read from and written to the impl.
 */
package com.pelbevia.v2.client.htp.consumer;

import com.pelbevia.v2.client.common.ModeType;
import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.v2.client.consumer.common.ConsumeModel;
import com.pelbevia.v2.client.consumer.common.ConsumerCommon;
import com.pelbevia.v2.client.consumer.common.PullFromWhere;
import com.pelbevia.v2.client.consumer.common.PullType;
import com.pelbevia.v2.client.consumer.common.RebalanceStrategy;
import com.pelbevia.v2.client.consumer.listener.MessageListener;
import com.pelbevia.v2.client.consumer.rebalance.AllocateShareAll;
import com.pelbevia.v2.client.exception.HTPException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.htp.consumer.impl.HTPPushConsumerImpl;
import com.pelbevia.v2.client.htp.consumer.inter.IHTPPushConsumer;
import com.pelbevia.v2.client.message.Message;
import com.pelbevia.v2.client.utils.MessageIdUtils;

/**
 * 
 * 推模式消费者类定义
 * 
 * <p>
 * 没有默认的构造方法，必须通过namesrvAddr创建消费者，还可以自定义namespace、消费组和客户端ip等信息， 然后配置消息监听器，进行消息的订阅。通过消息监听器收取消息，并确认消息
 * 
 *
 */
public class HTPPushConsumer extends ClientConfig implements IHTPPushConsumer{

    /**
     * The single delegate for all runtime calls. It is final and assigned once as the last step of
     * every constructor, and transient so Java serialization skips it.
     */
    protected final transient HTPPushConsumerImpl htpPushConsumerImpl;

    /**
     * Starts as "DEFAULT_CONSUMER". Only the four- and five-argument constructors replace it, and
     * they store their argument even when it is null. setConsumerGroup can change it at any time
     * with no guard.
     */
    private String consumerGroup; // 消费组
    /**
     * Set from MessageIdUtils.getRandomUUID(16) in every constructor. There is no setter, so the
     * id stays fixed for the life of the object.
     */
    private String consumerId; // 消费者实例ID，消费组内唯一
    private int maxCachedMessageCount; // 最大消息缓冲数量
    private int maxCachedBufferSize; // 最大消息缓冲尺寸
    /**
     * Defaults to 2000. The setter stores any int without a range check.
     */
    private int concurrentlyMaxSpan; // 消息消费跨度
    /**
     * Defaults to 20. The getter's Javadoc describes it as the number of listener threads.
     */
    private int messageListenerCount;
    /**
     * Defaults to 0. The setter's Javadoc gives the unit as milliseconds.
     */
    private long pullInterval; // 拉取消息间隔
    /**
     * Defaults to 1, meaning each listener callback receives at most one message.
     */
    private int consumeMessageBatchMaxSize;
    /**
     * Defaults to 32 messages per pull request.
     */
    private int pullBatchSize;
    private long suspendTime; // 暂停时长
    private long longPollingTime; // 长轮询时间

    /**
     * Defaults to PullContinue. It changes only through setPullType, which allows one call, or
     * through setBroadcastEnabled, which forces PullOffset.
     */
    private PullType pullType;

    /**
     * Once true, setPullType always throws. Both setPullType and setBroadcastEnabled set it, and
     * nothing in this class clears it.
     */
    private volatile boolean pullTypeSetFlag;

    /**
     * Defaults to true. setClientAcknowledge is the only way to change it, and it can only turn it
     * off, so nothing here switches it back to automatic.
     */
    private boolean autoAck; // 消息确认是否由框架自动完成，默认自动确认

    private ConsumeModel consumeModel; // 是集群消费还是广播消费

    /**
     * Makes setConsumeModel a one-time call. An explicit setConsumeModel(CLUSTERING) also uses up
     * that single call, and a later setBroadcastEnabled then throws.
     */
    private volatile boolean consumeModelStrategySetFlag;

    /**
     * Defaults to a new AllocateShareAll instance, created separately for each consumer.
     */
    private AllocateMessageQueueStrategy allocateStrategy; // 均衡时分配队列方法

    /**
     * Both setAllocateStrategy and setRebalanceStrategy set this flag, but only
     * setRebalanceStrategy checks it. So setAllocateStrategy may be called any number of times,
     * and after any such call setRebalanceStrategy throws.
     */
    private volatile boolean allocateStrategySetFlag;

    /**
     * Defaults to LocalOffset. The setter has no guard.
     */
    private PullFromWhere pullFromWhere;

    /**
     * Connects with only a name server address. Namespace, cluster and client IP keep whatever
     * ClientConfig gives them by default.
     */
    public HTPPushConsumer(String namesrvAddr) throws HTPException {
        consumerGroup= "DEFAULT_CONSUMER";
    	maxCachedMessageCount = 1000;
        maxCachedBufferSize = 100;
        concurrentlyMaxSpan = 2000;
        messageListenerCount = 20;
        pullInterval = 0;
        consumeMessageBatchMaxSize = 1;
        pullBatchSize = 32;
        suspendTime = 1000;
        longPollingTime = 2000;
        pullType= PullType.PullContinue;
        pullTypeSetFlag= false;
        autoAck= true;
        consumeModel = ConsumeModel.CLUSTERING;
        consumeModelStrategySetFlag = false;
        allocateStrategy = new AllocateShareAll();
        allocateStrategySetFlag = false;
        pullFromWhere = PullFromWhere.LocalOffset;
    	this.setNamesrvAddr(namesrvAddr);
    	// Runs after the defaults and connection settings, so the id exists before the impl sees
    	// this object.
    	this.consumerId= MessageIdUtils.getRandomUUID(16);
    	// Must stay the last statement, so that the impl receives this object only after every
    	// field has been assigned.
    	htpPushConsumerImpl= new HTPPushConsumerImpl(this);
    }

    /**
     * Same as the single-argument constructor, plus a namespace.
     */
    public HTPPushConsumer(String namesrvAddr, String namespace) throws HTPException {
        consumerGroup= "DEFAULT_CONSUMER";
    	maxCachedMessageCount = 1000;
        maxCachedBufferSize = 100;
        concurrentlyMaxSpan = 2000;
        messageListenerCount = 20;
        pullInterval = 0;
        consumeMessageBatchMaxSize = 1;
        pullBatchSize = 32;
        suspendTime = 1000;
        longPollingTime = 2000;
        pullType= PullType.PullContinue;
        pullTypeSetFlag= false;
        autoAck= true;
        consumeModel = ConsumeModel.CLUSTERING;
        consumeModelStrategySetFlag = false;
        allocateStrategy = new AllocateShareAll();
        allocateStrategySetFlag = false;
        pullFromWhere = PullFromWhere.LocalOffset;
    	this.setNamesrvAddr(namesrvAddr);
    	this.setNamespace(namespace);
    	this.consumerId= MessageIdUtils.getRandomUUID(16);
        htpPushConsumerImpl= new HTPPushConsumerImpl(this);
    }

    /**
     * The arguments come in the order address, cluster, namespace, which differs from the
     * namespace-then-cluster order of the setter calls below.
     */
    public HTPPushConsumer(String namesrvAddr, String cluster, String namespace) throws HTPException {
        consumerGroup= "DEFAULT_CONSUMER";
    	maxCachedMessageCount = 1000;
        maxCachedBufferSize = 100;
        concurrentlyMaxSpan = 2000;
        messageListenerCount = 20;
        pullInterval = 0;
        consumeMessageBatchMaxSize = 1;
        pullBatchSize = 32;
        suspendTime = 1000;
        longPollingTime = 2000;
        pullType= PullType.PullContinue;
        pullTypeSetFlag= false;
        autoAck= true;
        consumeModel = ConsumeModel.CLUSTERING;
        consumeModelStrategySetFlag = false;
        allocateStrategy = new AllocateShareAll();
        allocateStrategySetFlag = false;
        pullFromWhere = PullFromWhere.LocalOffset;
    	this.setNamesrvAddr(namesrvAddr);
    	this.setNamespace(namespace);
    	this.setCluster(cluster);
    	this.consumerId= MessageIdUtils.getRandomUUID(16);
        htpPushConsumerImpl= new HTPPushConsumerImpl(this);
    }

    /**
     * The consumerGroup parameter shadows the field. That is why the default is written through
     * this, and the argument then replaces it further down.
     */
    public HTPPushConsumer(String namesrvAddr, String cluster, String namespace, String consumerGroup)
            throws HTPException {
        this.consumerGroup= "DEFAULT_CONSUMER";
    	maxCachedMessageCount = 1000;
        maxCachedBufferSize = 100;
        concurrentlyMaxSpan = 2000;
        messageListenerCount = 20;
        pullInterval = 0;
        consumeMessageBatchMaxSize = 1;
        pullBatchSize = 32;
        suspendTime = 1000;
        longPollingTime = 2000;
        pullType= PullType.PullContinue;
        pullTypeSetFlag= false;
        autoAck= true;
        consumeModel = ConsumeModel.CLUSTERING;
        consumeModelStrategySetFlag = false;
        allocateStrategy = new AllocateShareAll();
        allocateStrategySetFlag = false;
        pullFromWhere = PullFromWhere.LocalOffset;
    	this.setNamesrvAddr(namesrvAddr);
    	this.setNamespace(namespace);
    	this.setCluster(cluster);
        // Overwrites the "DEFAULT_CONSUMER" default assigned at the top of this constructor with
        // the caller's group.
        this.consumerGroup= consumerGroup;
    	this.consumerId= MessageIdUtils.getRandomUUID(16);
        htpPushConsumerImpl= new HTPPushConsumerImpl(this);
    }

    /**
     * The only constructor that sets the client IP, and it does so before the address, namespace
     * and cluster.
     */
    public HTPPushConsumer(String namesrvAddr, String cluster, String namespace, String consumerGroup,
            String clientIP) throws HTPException {
        this.consumerGroup= "DEFAULT_CONSUMER";
    	maxCachedMessageCount = 1000;
        maxCachedBufferSize = 100;
        concurrentlyMaxSpan = 2000;
        messageListenerCount = 20;
        pullInterval = 0;
        consumeMessageBatchMaxSize = 1;
        pullBatchSize = 32;
        suspendTime = 1000;
        longPollingTime = 2000;
        pullType= PullType.PullContinue;
        pullTypeSetFlag= false;
        autoAck= true;
        consumeModel = ConsumeModel.CLUSTERING;
        consumeModelStrategySetFlag = false;
        allocateStrategy = new AllocateShareAll();
        allocateStrategySetFlag = false;
        pullFromWhere = PullFromWhere.LocalOffset;
    	this.setClientIP(clientIP);
    	this.setNamesrvAddr(namesrvAddr);
    	this.setNamespace(namespace);
    	this.setCluster(cluster);
        this.consumerGroup= consumerGroup;
    	this.consumerId= MessageIdUtils.getRandomUUID(16);
        htpPushConsumerImpl= new HTPPushConsumerImpl(this);
    }

	@Override
	public void start() throws HTPException {
        htpPushConsumerImpl.start();
	}

	@Override
	public void shutdown() {
        // Passes a wait time of 0 to the impl's timed shutdown.
        this.shutdown(0);
	}

	@Override
	public void shutdown(final long awaitTime) {
        htpPushConsumerImpl.shutdown(awaitTime);
	}

	@Override
	public void registerMessageListener(final MessageListener messageListener) {
		htpPushConsumerImpl.registerMessageListener(messageListener);
	}

	@Override
	public void acknowledge(final Message message) throws HTPException {
        this.htpPushConsumerImpl.acknowledge(message);
	}

	@Override
	public void subscribe(final String topic) throws HTPException {
        this.htpPushConsumerImpl.subscribe(topic);
	}

	@Override
	public void unsubscribe(final String topic) {
        this.htpPushConsumerImpl.unsubscribe(topic);
	}

	@Override
	public void suspend() {
        this.htpPushConsumerImpl.suspend();
	}

	@Override
	public void resume() {
        this.htpPushConsumerImpl.resume();
	}

	/**
     * 消费者实例的ID
     * 
     * <p>消费者ID独一无二
     * @return
     */
    public String getConsumerId(){
    	return this.consumerId;
    }
    
    /**
     * 获取推模式消费者消息拉取方式
     * <p>默认是连续拉取
     * @return
     */
    public PullType getPullType(){
    	return this.pullType;
    }

    /**
     * 设置推模式消费者消息拉取方式
     * @param pullType 拉取方式
     * @throws TLQClientException
     */
    public void setPullType(final PullType pullType) throws TLQClientException{
        // This is checked before the set-once flag. So after setBroadcastEnabled, a call fails
        // with the broadcasting message rather than the "twice" message.
        if (ConsumeModel.BROADCASTING.equals(consumeModel)) {
            throw new TLQClientException("under broadcasting  pull type can't change", null);
        }

        // Rejects a second explicit call even when the same pull type is passed again.
        if (pullTypeSetFlag) {
            throw new TLQClientException("pull type can't set twice", null);
        }

        this.pullType= pullType;
        this.pullTypeSetFlag= true;
    }

    /**
     * 获取消费模式
     * 
     * <p>默认为集群消费
     * @return
     */
    public ConsumeModel getConsumeModel(){
    	return this.consumeModel;
    }

    /**
     * 设置消费模式
     * <p> 默认为集群消费
     * @param consumeModel 消费模式
     * @throws TLQClientException
     */
    public void setConsumeModel(final ConsumeModel consumeModel) throws TLQClientException {
        // The consume model itself is stored without a null check. Only a repeat call is rejected.
        if (consumeModelStrategySetFlag) {
            throw new TLQClientException("consumeModel can't set twice", null);
        }
    	this.consumeModel= consumeModel;
        consumeModelStrategySetFlag= true;
    }

    /**
     * 设置为广播订阅模式
     * 
     * <p>设置广播订阅模式，pullType会相应做调整
     */
    public void setBroadcastEnabled() throws TLQClientException {
    	// Goes through setConsumeModel first, so if the model was already set this throws before
    	// the pull type is touched. Otherwise it overrides any earlier setPullType choice. For
    	// example, setPullType(PullContinue) followed by setBroadcastEnabled() leaves PullOffset,
    	// with the pull type locked.
    	setConsumeModel(ConsumeModel.BROADCASTING);
        this.pullType= PullType.PullOffset;
        this.pullTypeSetFlag= true;
    }
    
    /**
     * 消费组的名称
     * 
     * <p>默认消费组的名称是DEFAULT_CONSUMER
     * @return
     */
    public String getConsumerGroup(){
    	return this.consumerGroup;
    }
    
    /**
     * 设置消费组名称
     * @param consumerGroup 消费组名称
     */
    public void setConsumerGroup(final String consumerGroup){
    	// Unlike the guarded setters, this has no set-once check.
    	this.consumerGroup= consumerGroup;
    }
    
    /**
     * 获得最大拉取消息批量大小
     * 
     * <p>默认为32
     * @return
     */
    public int getPullBatchSize(){
    	return this.pullBatchSize;
    }
    
    /**
     * 设置最大拉取消息批量大小
     * <p>默认为32
     * @param pullBatchSize
     */
    public void setPullBatchSize(final int pullBatchSize){
    	// Stored without validation, so zero or negative values reach the impl unchanged.
    	this.pullBatchSize= pullBatchSize;
    }
    
    /**
     * 获取邻次拉取的时间间隔
     * 
     * <p>默认为0
     * @return
     */
    public long getPullInterval(){
    	return this.pullInterval;
    }
    
    /**
     * 设置邻次拉取的时间间隔
     * 
     * <p>单位毫秒
     * @param pullInterval
     */
    public void setPullInterval(final long pullInterval){
    	this.pullInterval= pullInterval;
    }

    /**
     * 获取监听器线程数
     * 
     * <p>默认为20个
     *
     * @return
     */
    public int getMessageListenerCount() {return this.messageListenerCount; }
    
    /**
     * 设置监听器线程数
     * @param messageListenerCount
     */
    public void setMessageListenerCount(final int messageListenerCount) {
        this.messageListenerCount= messageListenerCount;
    }
    
    /**
     * 获取暂停时长
     * 
     * <p>默认值为1000毫秒
     * @return
     */
    public long getSuspendTime(){
    	return this.suspendTime;
    }
    
    /**
     * 设置暂停时长
     * @param suspendTime 暂停时长
     */
    public void setSuspendTime(final long suspendTime){
    	this.suspendTime= suspendTime;
    }

    /**
     * 获取长轮询时长
     * 
     * <p>默认值为2000毫秒
     * @return
     */
    public long getLongPollingTime() {
        return this.longPollingTime;
    }
    
    /**
     * 设置长轮询时长
     * @param longPollingTime 长轮询时长
     */
    public void setLongPollingTime(final long longPollingTime) {
        this.longPollingTime= longPollingTime;
    }
    
    /**
     * get max cached message count.
     *
     * @return the count.
     */
    public int getMaxCachedMessageCount() {
        return this.maxCachedMessageCount;
    }
    
    /**
     * set max cached message count.
     *
     * @param maxCachedMessageCount count.
     */
    public void setMaxCachedMessageCount(final int maxCachedMessageCount) {
        this.maxCachedMessageCount= maxCachedMessageCount;
    }
    
    /**
     * get max cached message size.
     *
     * @return the size.
     */
    public int getMaxCachedBufferSize() {
        return this.maxCachedBufferSize;
    }
    
    /**
     * set max cached message size.
     *
     * @param maxCachedBufferSize size.
     */
    public void setMaxCachedBufferSize(final int maxCachedBufferSize) {
        this.maxCachedBufferSize= maxCachedBufferSize;
    }

    /**
     * 设置消费起始点
     * @param pullFromWhere
     */
    public void setPullFromWhere(PullFromWhere pullFromWhere){
    	this.pullFromWhere = pullFromWhere;
    }
    
    /**
     * 获取定位方式
     * @return
     */
    public PullFromWhere getPullFromWhere(){
    	return pullFromWhere;
    }
    
    /**
     * get max span offset.
     *
     * @return the count.
     */
    public int getConcurrentlyMaxSpan() {
        return this.concurrentlyMaxSpan;
    }
    
    /**
     * set max span offset.
     *
     * @param concurrentlyMaxSpan msgs.
     */
    public void setConcurrentlyMaxSpan(final int concurrentlyMaxSpan) {
        this.concurrentlyMaxSpan= concurrentlyMaxSpan;
    }
    
    /**
     * 判断消息是否自动确认
     * 
     * <p>默认是自动确认的，如果没有设置自动确认，建议在监听器消息处理完成后返回消费成功
     * @return 是否自动消息确认
     */
    public boolean isAutoAck(){
    	return this.autoAck;
    }

    /**
     * 设置消息确认由客户端用户的监听器完成
     */
    public void setClientAcknowledge(){
    	// A one-way switch. After this call the listener side is responsible for acknowledging
    	// messages, for example through acknowledge.
    	this.autoAck= false;
    }
    
    /**
     * 获取队列分配策略
     * 
     * <p>默认是AllocateShareAll
     * @return
     */
    public AllocateMessageQueueStrategy getAllocateStrategy(){
    	return this.allocateStrategy;
    }
    
    /**
     * 设置队列分配策略
     * @param allocateStrategy 队列分配策略
     */
    public void setAllocateStrategy(final AllocateMessageQueueStrategy allocateStrategy){
    	// Replaces the strategy on every call, and marks it as set so that a later
    	// setRebalanceStrategy is rejected.
    	this.allocateStrategy= allocateStrategy;
    	this.allocateStrategySetFlag= true;
    }

    /**
     * 设置队列分配策略，只能设置一次
     *
     * @param rebalanceStrategy
     */
    public void setRebalanceStrategy(RebalanceStrategy rebalanceStrategy) throws TLQClientException {
        // Fails if either this method or setAllocateStrategy has already run.
        if (allocateStrategySetFlag){
            throw new TLQClientException("rebalanceStrategy can't set twice", null);
        }
        // ConsumerCommon converts the enum value into a concrete AllocateMessageQueueStrategy,
        // which then replaces the AllocateShareAll default.
        this.allocateStrategy= ConsumerCommon.getAllocateStrategy(rebalanceStrategy);
        this.allocateStrategySetFlag= true;
    }
    
    
    /**
     * the interval(mills) of update Subcription information
     *
     * @param updateSubscriptionInterval unit millisecond.
     */
    @Override
    public void setUpdateSubscriptionInterval(final int updateSubscriptionInterval) {
    	// Only forwards to ClientConfig, with no consumer-specific checks. The overrides that
    	// follow behave the same way.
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
    public void setMaxReconsumeTimes(int maxReconsumeTimes) {
        super.setMaxReconsumeTimes(maxReconsumeTimes);
    }

    @Override
    public void setDeadLetterTopic(final String deadLetterTopic) {
        super.setDeadLetterTopic(deadLetterTopic);
    }

    /**
     * 获取消息回调函数每次处理的最大消息数量
     * 
     * <p>默认值是1，只处理一条消息
     * @return
     */
    public int getConsumeMessageBatchMaxSize(){
    	return this.consumeMessageBatchMaxSize;
    }
    
    /**
     * 设置消息回调函数每次处理的最大消息数量
     * 
     * @param consumeMessageBatchMaxSize 每次处理的最大消息数量
     */
    public void setConsumeMessageBatchMaxSize(final int consumeMessageBatchMaxSize){
    	this.consumeMessageBatchMaxSize= consumeMessageBatchMaxSize;
    }

    @Override
    public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
        super.setPullTimeDelayMillsWhenException(pullTimeDelayMillsWhenException);
    }

    /**
     * Read from the impl rather than from a field of this class.
     */
    public ModeType getModeType() {
        return htpPushConsumerImpl.getModeType();
    }

    @Deprecated
    public void setModeType(final ModeType modeType) {
        // Writes straight into the impl. Because this is not a stored setting, no set-once guard
        // applies.
        htpPushConsumerImpl.setModeType(modeType);
    }
}
