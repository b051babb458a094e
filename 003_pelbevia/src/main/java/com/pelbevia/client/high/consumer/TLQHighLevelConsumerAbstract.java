/*
 * Implements a pull consumer that holds exactly one subscription and moves through a create,
 * start, run and shutdown lifecycle. subscribe records either a regex rule or one SubscriptionData
 * entry. start validates the configuration, obtains a client instance from TLQClientManager,
 * registers the consumer group with it and starts it; for TCP consumers it also fetches broker
 * info and starts scheduled work. pullMessageASync maps the pull type to an offset, registers with
 * the broker and hands the request to PullAPIWrapper asynchronously; a wrapping callback processes
 * found results, acknowledges them and then calls the caller's callback. Fetching queues,
 * committing acks and pulling all call isRunning first, so start must have succeeded before any of
 * them.
 */
package com.pelbevia.client.high.consumer;

import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.FilterAPI;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.TLQConsumerPullInner;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.ConsumerCommon;
import com.pelbevia.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.consumer.impl.TLQPullConsumerImpl;
import com.pelbevia.client.consumer.service.PullAPIWrapper;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 消费接口默认实现类
 */
@Deprecated
public abstract class TLQHighLevelConsumerAbstract {
	private  static Logger log = LoggerFactory.getLogger(TLQPullConsumerImpl.class);
    /**
     * Lifecycle flag: start moves it from CREATE_JUST to START_FAILED and then to RUNNING, and
     * shutdown moves it to SHUTDOWN_ALREADY. It is volatile so that isRunning, which is not
     * synchronized, sees values written under the start and shutdown lock.
     */
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;
    /**
     * Null until start fetches it from TLQClientManager, which is why the START_FAILED path in
     * shutdown checks it before use.
     */
    protected TLQClientInstance mQClientFactory;

    /**
     * Built in start and bound to the consumer group name; isRunning guards keep pulls from
     * reaching it before then.
     */
    protected PullAPIWrapper pullAPIWrapper;

    //正则订阅规则
    private volatile String subRule;
    // 订阅消息信息表（topic，订阅数据）
    protected ConcurrentMap<String, SubscriptionData> subscriptionInner = new ConcurrentHashMap<String, SubscriptionData>();

    

    /**
     * 订阅主题,同一个TLQHighLevelConsumer只能订阅一个topic
     *
     * @param topicOrQueue    消息主题
     * @exception  TLQClientException 已订阅过主题或主题不合法
     */
    public synchronized void subscribe(String topicOrQueue)  throws TLQClientException {
        // The check runs before anything is stored, so a second call is rejected whether the first
        // subscription was a regex rule or a plain topic.
        this.checkSubscriptionRule();
        boolean isRegex = Validators.checkTopicIsRegex(topicOrQueue);
        // A regex subscription only sets subRule and adds nothing to subscriptionInner.
        if (isRegex) {  //是正则表达式
            this.subRule = topicOrQueue;
            Validators.checkTopicRegex(topicOrQueue);
        } else {//创建订阅数据
            Validators.checkTopic(topicOrQueue);
            SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(topicOrQueue, isRegex);
            // Keyed by topic; pullMessageASync later takes the first and only value of this map as
            // the subscription to pull.
            this.subscriptionInner.put(topicOrQueue, subscriptionData);  //有订阅主题
        }
    }

    /**
     * 检查消息订阅规则
     *
     * @throws TLQClientException
     */
    private void checkSubscriptionRule() throws TLQClientException { //当前版本还不支持订阅多个topic
        // Either a stored plain topic or a non-empty regex rule counts as an existing
        // subscription.
        if (subscriptionInner.size() > 0 || !Validators.isEmpty(subRule)) {
            throw new TLQClientException("Subscribing to multiple topics is not currently supported\uff01", null);  //一个消费线程只能订阅一个topic
        }
    }

    /**
     * Returns the live field rather than a copy, so callers that change it change what pulls and
     * start use.
     */
    public ConcurrentMap<String, SubscriptionData> getSubscriptionInner() {
        return subscriptionInner;
    }

    /**
     * 消费者启动
     *
     * @param clientConfig  服务配置
     * @param consumer      消费者
     * @throws TLQClientException
     */
    public synchronized void start(ClientConfig clientConfig, TLQConsumerPullInner consumer) throws TLQClientException,
            InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Only CREATE_JUST goes on to start; the three other listed states throw, so a consumer
        // can be started once.
        switch (this.serviceState) {
        case CREATE_JUST:
            // This check runs before the state changes, so a missing address leaves the state at
            // CREATE_JUST and start can be called again.
            if (Validators.isEmpty(clientConfig.getNamesrvAddr())) {
                throw new TLQClientException("NamesrvAddr cannot be empty!",null);  //地址不能为空
            }
            log.info("the pull consumer [{}] start beginning.", consumer.getConsumerId());  //消费者开始启动
            // Set before the steps that can throw. If any of them fails, the state stays
            // START_FAILED, later start calls are rejected, and shutdown takes its default branch.
            this.serviceState = ServiceState.START_FAILED;    //设置启动
            Validators.checkConsumerPullMode(consumer);    //检查消费模式
            this.mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(clientConfig,consumer.getClientRegisterType()); //获取或者创建 MQ客户工厂实例
            // Validates the consumer's own subscription map, not this object's subscriptionInner;
            // an empty map stops the start here.
            this.checkConfig(consumer.getConsumerGroupName(), this.mQClientFactory.getClientConfig().getClientId(), consumer.getSubscriptionInner(),consumer.getConsumerId());   //检查配置
            this.pullAPIWrapper   = new PullAPIWrapper(this.mQClientFactory,consumer.getConsumerGroupName());  //消费拉取封装
            // A false result is read as the group name already being registered. The state goes
            // back to CREATE_JUST so that start can be retried with another name.
            boolean registerOK = this.mQClientFactory.registerConsumer(consumer.getConsumerGroupName(), consumer);   //在客户端服务注册消费者
            if (!registerOK) {  //失败则消费名字已经存在,
                log.error("The pull consumer consumerGroupName ["+consumer.getConsumerGroupName() + "] has been created before, specify another name please.");
                this.serviceState = ServiceState.CREATE_JUST;
                throw new TLQClientException("The pull consumer consumerGroupName[" + consumer.getConsumerGroupName()
                    + "] has been created before, specify another name please.",null);
            }
            // The client instance is started only after the group registration has succeeded.
            this.mQClientFactory.start();    // 启动客户端工程内部的各种服务
            // Stores the topic keys of this object's subscriptionInner with the domain, client id
            // and group under the consumer id; the async success callback looks this entry up by
            // the consumer id carried in each pull result.
            this.mQClientFactory.setConsumerRelationTable(consumer.getConsumerId(),new ConsumerRelationInfo(this.getSubscriptionInner().keySet(),consumer.getDomain(),this.mQClientFactory.getClientId(),
            		consumer.getConsumerGroupName()));
            log.info("the pull consumer [{}] start OK", consumer.getConsumerId());
            // RUNNING is set before the TCP block below, so the state is already RUNNING if that
            // block throws.
            this.serviceState = ServiceState.RUNNING;  //状态为运行中
           break;
        case RUNNING:
        case START_FAILED:
        case SHUTDOWN_ALREADY:  //不能多次启动
            log.error("The PullConsumer service state not OK, maybe started once, "
                + serviceState);
            throw new TLQClientException("The PullConsumer service state not OK, maybe started once, "
                + serviceState, null);
        default:
            break;
      }
       // Reached only from the CREATE_JUST path, because every other listed state throws. Only TCP
       // consumers fetch broker info and start the scheduled task here; the broker map returned by
       // the update is not kept.
       if (ProtocolType.TCP == consumer.getProtocolType()){
        this.updateTopicSubscribeInfoWhenSubscriptionChanged(consumer.getSubscriptionInner(),consumer.getDomain(),consumer.getModeType(),
                consumer.getPutGet(),consumer.getConsumerId(),consumer.getConsumerGroupName(),consumer.getSubscribeType());  //更新订阅主题
        this.mQClientFactory.startWorkScheduledTask();    // 启动定时任务
       }

    }

    /**
     * 检查消费topic
     *
     * @param subscriptionInner
     * @throws TLQClientException
     */
    private void checkeTopic(ConcurrentMap<String, SubscriptionData> subscriptionInner) throws TLQClientException {
        // A null map and an empty map are rejected alike.
        if (subscriptionInner == null || subscriptionInner.size() == 0) {
            throw new TLQClientException("The subscription information cannot be empty! ",null);  //订阅信息不能为空
        }
    }

    /**
     * 获得topic所有Broker
     *
     * @param putGet  生产/消费标识
      * @return
     * @throws TLQClientException
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     */
    public ConcurrentMap<String, Set<TopicBrokerInfo>> fetchSubscribeMessageQueues(ConcurrentMap<String, SubscriptionData> subTable,String domain, ModeType modeType,int putGet,String consumerId,String groupName,SubscribeType subscribeType) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Requires RUNNING because the lookup goes through mQClientFactory, which exists only
        // after start.
        this.isRunning();
        this.checkeTopic(subTable);
        ConcurrentMap<String, Set<TopicBrokerInfo>> resultMap = mQClientFactory.getTopicBrokerInfo(subTable,domain,putGet,consumerId,groupName);
        return resultMap;
    }
    
    /**
     * 向所有Broker注册消费者，当前未实现，始终返回false
     */
    private boolean registerConsumerAllBroker(Set<TopicBrokerInfo> brokerInfoSet,TLQConsumerPullInner consumer) throws TLQClientException {
    	boolean register=false;
       return register;
    }

    /**
     * 重新获取订阅topic的所有Broker信息*/
    private ConcurrentMap<String, Set<TopicBrokerInfo>> updateTopicSubscribeInfoWhenSubscriptionChanged(ConcurrentMap<String, SubscriptionData> subscriptionInner,String domain,ModeType modeType,int putGet,String consumerId,String groupName,SubscribeType subscribeType) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
    	// Passes the subscription map through unchanged and returns the topic-to-broker-set map
    	// that the client instance produces.
    	ConcurrentMap<String, SubscriptionData> subTable=subscriptionInner;
        //重新获取topic所有Broker
        return this.mQClientFactory.getTopicBrokerInfo(subTable,domain,putGet,consumerId,groupName);
    }

    /**
     * 检查配置的正确性
     *
     * @param consumerGroup 消费组
     * @param clientId        消息消费客户端ID
     * @param subscriptionInner 订阅消息信息表
     * @param consumerId    消费端ID
     * @throws TLQClientException
     */
    private void checkConfig(String consumerGroup, String clientId, ConcurrentMap<String, SubscriptionData> subscriptionInner,String consumerId) throws TLQClientException {
        // Checks run in this order and the first failure throws, so a bad consumer id is reported
        // before a bad group or client id.
        Validators.checkConsumerId(consumerId);
        Validators.checkGroup(consumerGroup);
        Validators.checkClientId(clientId);
        if (null == subscriptionInner || subscriptionInner.size() == 0) {
            log.error("Consumer subscription information is null");
            throw new TLQClientException("Consumer subscription information is null",null);  //消息订阅信息为空
        }
    }

    /**
     *  消费端应答 消息*/
    public void consumerCommitAck(ConsumerAck consumerAck,TopicBrokerInfo brokerInfo) throws InterruptedException,TLQClientException {
        // Acks are refused unless the consumer is RUNNING.
        this.isRunning();
        if(consumerAck==null){
            // A null ack surfaces as InterruptedException, not TLQClientException, so callers must
            // catch that type to see it.
            throw new InterruptedException("consumerAck is null");
        }
        this.mQClientFactory.consumerAck(brokerInfo,consumerAck);  //向Broker 偏移量
    }


    protected void isRunning() throws TLQClientException {
        if (this.serviceState != ServiceState.RUNNING) {
            log.error("The consumer is not in running status, " + this.serviceState);
            throw new TLQClientException("The consumer is not in running status, " + this.serviceState,null);   //消息消费者不在运行状态
        }
    }

    /**
     * @param pullType         拉取策略
     * @param consumerOffSet    消息偏移量
     * @param brokerInfo                 消息队列
     * @param consumer         消息消费者
     * @param maxNums          一次最大的消息拉取数量
     * @param pullCallback   异步拉取消息的回调方法
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     */
    protected void pullMessageASync(PullType pullType, long consumerOffSet,final TopicBrokerInfo brokerInfo, final TLQConsumerPullInner consumer,
                            final int maxNums, final PullCallback pullCallback,long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Order matters: the state check comes first, then the pull-mode check, then the check
        // that pullType fits the consumer's mode, and only then the offset mapping.
        this.isRunning();
        Validators.checkConsumerPullMode(consumer);    //检查消费模式
        Validators.checkConsumerModeType(consumer,pullType);  //检查拉取策略和消费模式是否相匹配
        long consumerOffset=this.getConsumerOffset(pullType,consumerOffSet);
        // The mapped offset goes into MessageOffset with 0 as its second field. If
        // subscriptionInner is empty, as after a regex-only subscribe, the iterator().next() call
        // below throws NoSuchElementException.
        MessageOffset messageOffset=new MessageOffset(consumerOffset,0L);
        //该客户端当前内存中订阅的主题只有一个
        this.publicPullAsync(pullType, messageOffset, brokerInfo, this.getSubscriptionInner().values().iterator().next(), consumer, maxNums,pullCallback,timeout);
    }

    /**
     *  获得消息偏移量
     * @param pullType
     * @param consumerOffSet
     * @return
     * @throws TLQClientException
     */
    public long getConsumerOffset(PullType pullType,long consumerOffSet) throws TLQClientException {
        // Rejected here because a switch on a null enum would throw NullPointerException.
        if(pullType==null){
            throw new TLQClientException("PullType cannot be empty ",null);
        }
        long consumerOffset = consumerOffSet;
        // Each strategy becomes a sentinel offset, and only PullOffset keeps the caller's value.
        // For example, (PullContinue, 500) returns -1, (PullLatest, 500) returns -2,
        // (PullEndContinue, 500) returns -3, (PullOffset, 500) returns 500, and (PullOffset, -5)
        // throws. Any other value passes through unchanged.
        switch (pullType){
            case PullLatest:
                consumerOffset=-2L;
                break;
            case PullOffset :
                if(consumerOffSet<0){
                    throw new TLQClientException("consumerOffset can't be less than 0",null);
                }
                break;
            case PullContinue  :
                consumerOffset=-1L;
                break;
            case PullEndContinue   :
                consumerOffset=-3L;
                break;
            default:
                break;
        }

        return consumerOffset;
    }

    /**
     * 消费端消息回复
     *
     */
    public void autoConsumerAck(TLQConsumerPullInner consumer, PullResult pullResult, TopicBrokerInfo brokerInfo, PullType pullType) {
             // Has no isRunning check. It is called from the async success callback after every
             // pull, including results that are null or not FOUND, and it hands the result and
             // broker to the client instance.
             this.mQClientFactory.consumerCommitAck(pullResult,brokerInfo);  //向Broker 偏移量
    }

    /**
     * 消息异步拉取
     * @param pullType               拉取策略
     * @param consumerOffset   偏移量
     * @param brokerInfo                  消息队列
     * @param subscriptionData  订阅消息
     * @param consumer            消息消费者
     * @param maxNums            一次最大的消息拉取数量
     * @param pullCallback     异步拉取消息的回调方法
     * @throws TLQClientException
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQBrokerException
     */
    private void publicPullAsync(PullType pullType, MessageOffset consumerOffset, final TopicBrokerInfo brokerInfo,
                                     SubscriptionData subscriptionData, final TLQConsumerPullInner consumer, final int maxNums,final PullCallback pullCallback,long timeout)
            throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {

        // Registration with the broker happens before every pull. A false result becomes
        // RemotingTooMuchRequestException and no request is sent.
        if(!this.mQClientFactory.consumerRegisterToBroker(brokerInfo,consumer)){  //TCP 先注册
             throw  new  RemotingTooMuchRequestException("consumer ["+ consumer.getConsumerId()+"] register broker ["+ brokerInfo+"] fail !");
         }
        try {
        	// Uses the consumer's own getPullType() together with its message model and allocation
        	// strategy, not the pullType parameter of this call.
        	int consumeModelInt=ConsumerCommon.getConsumeModelInt(consumer.getMessageModel(), consumer.getPullType(), consumer.getAllocateStrategy());
			// Sent with CommunicationMode.ASYNC, so the outcome arrives through the anonymous
			// callback below, not through this call's return.
			this.pullAPIWrapper.pullKernelImpl(
				    brokerInfo,
			        consumerOffset,
			        this.mQClientFactory.getClientId(),					
			    	consumer.getConsumerGroupName(),			   
			    	subscriptionData.getTopicOrQueue(),
			    	consumer.getDomain(),
			    	consumer.getConsumerId(),
			    	maxNums,
			    	consumer.getRecvBufSize(),
			        timeout,
			        consumeModelInt, consumer.getBrokerAutoAck(),
	    		   CommunicationMode.ASYNC,	
                new PullCallback() {
                    @Override
                    public void onSuccess(PullResult pullResult) {
                        // Only FOUND results are processed and tagged with the broker they came
                        // from; null and other statuses go straight on to the ack and the caller.
                        if (pullResult != null && pullResult.getPullStatus()== PullStatus.FOUND) {
                            ConsumerRelationInfo relationInfo=mQClientFactory.getConsumerRelationInfo(pullResult.getConsumerId());
                            pullAPIWrapper.processPullResult(pullResult,relationInfo, brokerInfo);
                            pullResult.setMessageQueue(brokerInfo);
                        }
                        // The ack runs before the caller's callback. Its exceptions are only
                        // logged, so pullCallback.onSuccess still runs even when acknowledging
                        // fails.
                        try {
                            //应答
                            autoConsumerAck(consumer, pullResult,brokerInfo,pullType);
                        } catch (Exception e) {
                            log.error("the consumer [{}] ack exception: {} ", consumer.getConsumerId(), e);
                        }
                        pullCallback.onSuccess(pullResult);
                    }
                    @Override
                    public void onException(Throwable e) {
                    //消费者未注册时移除注册记录，以便重新注册
                     if(e instanceof  TLQBrokerException){
                         TLQBrokerException brokerException=(TLQBrokerException)e;
                         // Matched by numeric state code; other broker errors leave the
                         // registration record in place.
                         if(ResponseCode.CB_CONSUMER_NOT_REGISTER.getStateCode()==brokerException.getResponseCode()){
                           mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(),brokerInfo);
                         }
                     }

                        // The caller's onException runs for every failure, after any registration
                        // cleanup above.
                        pullCallback.onException(e);
                    }
                });
        } catch (TLQBrokerException e) {
            // Only a TLQBrokerException thrown synchronously is wrapped here; the other declared
            // exceptions propagate unchanged.
            log.error("consumer pullAsync unknow exception", e);
            throw new TLQClientException("pullAsync unknow exception",e);
        }
    }//end publicPullAsync

    /**
     * 消费者在所有Broker注销
     * @param consumer  消息消费者
     */
    public void unRegisterConsumerAllBroker(final TLQConsumerPullInner consumer){
        // Delegates to the client instance without a state check; shutdown calls it for TCP
        // consumers.
        this.mQClientFactory.unRegisterConsumerAllBroker(consumer);
    }

    /**
     * 消息消费者关闭
     *
     * @param consumer 消息消费者
     */
    public synchronized void shutdown(TLQConsumerPullInner consumer) {
      // CREATE_JUST and SHUTDOWN_ALREADY do nothing, so shutdown can be called more than once.
      // START_FAILED falls to the default branch, which unregisters and shuts the client down, if
      // one was obtained, but skips the per-broker TCP unregister.
      switch (this.serviceState) {
        case CREATE_JUST:
            break;
        case RUNNING:
            // Order: the group is unregistered from the client instance first, TCP consumers are
            // then unregistered from the brokers, and only then is the instance shut down.
            this.mQClientFactory.unregisterConsumer(consumer.getConsumerGroupName());  //客户端取消注册消费者
            if(consumer.getProtocolType()==ProtocolType.TCP){
                this.unRegisterConsumerAllBroker(consumer);   //TCP 向Broker 注销
            }
            this.mQClientFactory.shutdown();   //客户端关闭
            log.info("the consumer [{}] shutdown OK", consumer.getConsumerGroupName());
            this.serviceState= ServiceState.SHUTDOWN_ALREADY;   //设置状态关闭
            break;
        case SHUTDOWN_ALREADY:
            break;
        default:
            // The null check is needed because START_FAILED can be set before the instance is
            // obtained; for example, checkConsumerPullMode throws before
            // getOrCreateMQClientInstance runs.
            if (this.mQClientFactory != null) {
                this.mQClientFactory.unregisterConsumer(consumer.getConsumerGroupName());
                this.mQClientFactory.shutdown();
            }
            log.info("the consumer [{}] shutdown OK", consumer.getConsumerGroupName());
            this.serviceState= ServiceState.SHUTDOWN_ALREADY;
            break;
     }

    }

	/**
	 * Returns null before start, and after a start that failed before the client instance was
	 * obtained.
	 */
	public TLQClientInstance getmQClientFactory() {
		return mQClientFactory;
	}

}
