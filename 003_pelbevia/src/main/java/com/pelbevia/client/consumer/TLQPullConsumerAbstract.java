/*
 * Implements the shared pull-consumer lifecycle and pull paths: subscribe records a single topic,
 * queue or regex rule, start obtains a client instance, validates the setup and registers the
 * consumer locally and, for TCP, with every routed broker, and shutdown releases those
 * registrations. Each message or file pull first requires the RUNNING state, turns the pull type
 * into a request offset, fetches routes for the subscription and filters raft and normal nodes. It
 * then sends requests to the routed brokers, most variants stopping at the first that returns
 * FOUND or DOWNLOAD_OK. File downloads either write the data returned by the first pull or request
 * further ranges of up to 4 MiB into a file under the caller's directory. When auto commit is off,
 * PullContinue results are kept per message id in messageOffsetStore so that acknowledge can later
 * send each message's ack, while the offset and progress queries route through one broker picked
 * by id.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.admin.OffsetAndTimestamp;
import com.pelbevia.client.admin.TopicPartition;
import com.pelbevia.client.common.AckInfo;
import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.DirectPullData;
import com.pelbevia.client.common.FilterAPI;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.NodeRollPolicy;
import com.pelbevia.client.common.RouteFilterPolicy;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.client.consumer.common.DownloadResponse;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.consumer.common.TopicCommitOffset;
import com.pelbevia.client.consumer.impl.TLQPullConsumerImpl;
import com.pelbevia.client.consumer.service.PullAPIWrapper;
import com.pelbevia.client.exception.RequestTimeoutException;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.utils.FileUtils;
import com.pelbevia.client.utils.FileWriter;
import com.pelbevia.client.utils.TopicUtils;
import com.pelbevia.client.utils.Validators;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

/**
 * Pull消费者抽象实现
 */
public abstract class TLQPullConsumerAbstract {

    //获取 日志对象
    private static Logger log = LoggerFactory.getLogger(TLQPullConsumerImpl.class );

    /**
     * Lifecycle state: start acts only from CREATE_JUST, and every pull and query checks for
     * RUNNING through isRunning; it is volatile so a state written under the synchronized start or
     * shutdown is seen by pull threads that take no lock.
     */
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;

    /**
     * Client instance used for routing, broker registration, acks and offset queries; it is set
     * during start and stays null if start fails before reaching getOrCreateMQClientInstance,
     * which is why shutdown's START_FAILED branch tests it.
     */
    protected TLQClientInstance mQClientFactory;

    /**
     * Created in start once the client instance and consumer group are known; it performs the
     * actual pull and file-range requests, and isRunning keeps pulls from reaching it before a
     * successful start.
     */
    protected PullAPIWrapper pullAPIWrapper;

    /**
     * <p> 订阅信息 </p>
     */
    protected ConcurrentMap<String, SubscriptionData> subscriptionInner = new ConcurrentHashMap<String, SubscriptionData>();

    /**
     * 订阅通配符
     */
    private volatile String subRule;
    /**
     * 默认拉取时候的设置的消息的条数为10000  条。
     */
    public static final int REQUEST_MESSAGE_SIZE = 10000;

    /**
     * Per-message ack data for manual commit, keyed by message id; saveLocalOffsetStore fills it
     * for PullContinue pulls when auto commit is off, and acknowledge reads and removes entries.
     */
    private ConcurrentMap<String, AckInfo> messageOffsetStore = new ConcurrentHashMap<String, AckInfo>();

    /**
     * <p> 是否按照主题轮询拉取 </p>
     */
    private volatile boolean topicLevelRoundRobin = false;

    /**
     * Pull消费端,订阅主题
     *
     * @param topicOrQueue
     *            消息topic/queue名称，均不能为null
     * @throws TLQClientException
     */
    public synchronized void subscribe(String topicOrQueue) throws TLQClientException {
        // The single-subscription check runs before the name is validated, so a second subscribe
        // call fails even with a valid argument: a consumer holds one plain subscription or one
        // regex rule, never both.
        checkSubscriptionRule();
        boolean isRegex = Validators.checkTopicIsRegex(topicOrQueue);
        // A regex is kept only in subRule and is not put into subscriptionInner; start later hands
        // the map and the rule together to TopicUtils.getTopicListByRegex along with the client
        // config.
        if(isRegex){
            subRule = topicOrQueue;
            Validators.checkTopicRegex(topicOrQueue);
        }else{
            Validators.checkTopic(topicOrQueue);
            // A plain name becomes subscription data with the regex flag false and is stored under
            // its own name, the key later used when routes and filter data are looked up by topic.
            SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(topicOrQueue,  isRegex);
            subscriptionInner.put(topicOrQueue, subscriptionData);
        }
    }

    /**
     * Passes only while no plain subscription and no regex rule exist; any earlier subscribe or
     * subscribeBySql call makes it throw, which limits a consumer to a single subscription.
     */
    private void checkSubscriptionRule() throws TLQClientException {
        if(subscriptionInner.size() <= 0 && Validators.isEmpty(subRule)){
            return;
        }
        throw new TLQClientException("当前暂不支持订阅多个主题！", null);
    }

    /**
     * Pull消费端,订阅主题
     *
     * @param topicOrQueue
     *            消息topic/queue名称，均不能为null
     * @throws TLQClientException
     */
    public synchronized void subscribeBySql(String topicOrQueue, String expression) throws TLQClientException {
        // Unlike subscribe, the name is validated before the single-subscription check and there
        // is no regex branch; the expression is passed to FilterAPI together with the name to
        // build the stored subscription data.
        Validators.checkTopic(topicOrQueue);
        checkSubscriptionRule();
        // 每个topic/queue对应的订阅信息，保存到subscriptionInner中
        SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(expression, topicOrQueue);
        subscriptionInner.put(topicOrQueue, subscriptionData);
    }

    /**
     * <p>通过订阅的topic 获取 订阅的Map </p>
     *
     * @return Map key: topicOrQueue; value: 订阅信息
     */
    public ConcurrentMap<String, SubscriptionData> getSubscriptionInner() {
        return subscriptionInner;
    }

    /**
     *
     * @param clientConfig
     * @param consumer
     * @throws TLQClientException
     */
    public synchronized void start(ClientConfig clientConfig, TLQConsumerPullInner consumer) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Only CREATE_JUST performs setup; RUNNING, START_FAILED and SHUTDOWN_ALREADY all throw,
        // so a consumer can be started once and cannot be restarted after shutdown or after a
        // failed start.
        switch (this.serviceState) {
            case CREATE_JUST:

                // The name server address is checked before the state changes, so a missing
                // address leaves the consumer in CREATE_JUST and start can be called again once
                // the address is set.
                if(Validators.isEmpty(clientConfig.getNamesrvAddr())){
                    throw new TLQClientException("管理节点地址不能为空!", null);
                }

                log.info("the pull consumer [{}] start beginning.", consumer.getConsumerId());
                // The state moves to START_FAILED before any setup step runs, so an exception
                // anywhere below leaves it there, and a later start throws. Only a duplicate
                // consumer id resets the state to CREATE_JUST.
                this.serviceState = ServiceState.START_FAILED;
                Validators.checkConsumerPullMode( consumer  );

                // The instance obtained here supplies the client id that checkConfig validates and
                // that the pull wrapper uses, so it must be fetched before either of them.
                this.mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(clientConfig,consumer.getClientRegisterType() );

                // Validates the consumer id, group and client id, and requires either a non-empty
                // subscription map from the consumer or a regex rule on this object.
                checkConfig(consumer.getConsumerGroupName(), mQClientFactory.getClientId(), consumer.getSubscriptionInner(), consumer.getConsumerId());

                // Receives the subscription map, the regex rule and the config; it runs after
                // checkConfig, so a consumer with neither a subscription nor a rule has already
                // been rejected.
                TopicUtils.getTopicListByRegex(subscriptionInner, getSubRule(), clientConfig);

                this.pullAPIWrapper = new PullAPIWrapper(mQClientFactory, consumer.getConsumerGroupName() );

                // A false result means this consumer id is already registered on the client
                // instance; the state is reset to CREATE_JUST so start can be called again with a
                // different id.
                boolean registerOK = mQClientFactory.registerConsumer(consumer.getConsumerId(), consumer );
                if (!registerOK) {
                    this.serviceState = ServiceState.CREATE_JUST;
                    log.error("The pull consumer consumerId [" + consumer.getConsumerId() + "] has been created before, specify another name please." );
                    throw new TLQClientException("The pull consumer consumerId[" + consumer.getConsumerId() + "] has been created before, specify another name please.", null);
                }

                // The instance is started only after local registration succeeded, and the
                // relation entry holding the subscribed names, domain, client id and group is
                // written after that; the pull paths read it back by consumer id through
                // getConsumerRelationInfo.
                mQClientFactory.start();
                mQClientFactory.setConsumerRelationTable(consumer.getConsumerId(),new ConsumerRelationInfo(getSubscriptionInner().keySet(),consumer.getDomain(),mQClientFactory.getClientId(),consumer.getConsumerGroupName() ));

                log.info("the pull consumer [{}] start OK", consumer.getConsumerId());
                this.serviceState = ServiceState.RUNNING;
                break;
            case RUNNING:
            case START_FAILED:
            case SHUTDOWN_ALREADY:
                log.error("The PullConsumer service state not OK, maybe started once, " + this.serviceState );
                throw new TLQClientException("The PullConsumer service state not OK, maybe started once, " + this.serviceState, null);
            default:
                break;
        }

        //需要注册 broker信息
        if( ProtocolType.TCP == consumer.getProtocolType() ) {

            //更新broker路由信息
            ConcurrentMap<String,Set<TopicBrokerInfo>> brokerInfoMap = updateTopicSubscribeInfoWhenSubscriptionChanged(consumer.getSubscriptionInner() ,consumer.getDomain(),consumer.getModeType() ,consumer.getPutGet()
		    ,consumer.getConsumerId(),consumer.getConsumerGroupName(), consumer.getSubscribeType() );

            // Reached only after the CREATE_JUST branch completed, with the state already RUNNING.
            // For TCP consumers every topic with a non-empty route set registers the consumer at
            // its brokers, topics without routes are skipped, and the first topic whose
            // registration fails stops start with an exception.
            if(CollectionUtils.isNotEmpty(brokerInfoMap.keySet())) {
                Iterator<Map.Entry<String, Set<TopicBrokerInfo>>> it = brokerInfoMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Set<TopicBrokerInfo>> routeEntry = it.next();
                    if (CollectionUtils.isNotEmpty(routeEntry.getValue())) {
                        // The route set is copied into a new HashSet, so the client instance works
                        // on its own set rather than the one held in brokerInfoMap.
                        boolean register = mQClientFactory.registerConsumerAllBroker(new HashSet<>(routeEntry.getValue()), consumer,routeEntry.getKey());
                        if (!register) {
                            log.error("The pull consumer consumerId[" + consumer.getConsumerId() + "] register to broker failed." );
                            throw new TLQClientException("The pull consumer consumerId[" + consumer.getConsumerId() + "] register to broker failed.", null);
                        }
                    }
                }
            }

            //启动定时任务，需要在启动之后启动
            mQClientFactory.startWorkScheduledTask();
            //定时更新订阅信息
            mQClientFactory.updateSubscriptionScheduledTask(subRule,getSubscriptionInner(),consumer );
        }

    }

    /**
     *  <p>校验订阅信息是否为空 并需要 是否允许为空</p>
     *
     */
    private boolean checkeTopic( ConcurrentMap<String, SubscriptionData> subscriptionInner)
            throws TLQClientException {

        // Null and empty maps are treated alike. With delayed topic creation allowed the method
        // returns false instead of throwing, which the pull methods turn into an immediate
        // NO_NEW_MSG result; fetchSubscribeMessageQueues ignores the return value, so there it
        // matters only when it throws.
        if( subscriptionInner == null || subscriptionInner.size() == 0){
            //判断当前是否允许报错
            if( mQClientFactory.getClientConfig().isAllowCreateTopicDelayed() ){
                log.info("订阅信息为空!");
                return false;
            }
            throw new TLQClientException("订阅信息不能为空! ",null );
        }
        return true;
    }

    /**
     * <p> 获得订阅队列/主题 的 所有路由信息  Topic -> List&lt;TopicBrokerInfo&gt; </p>
     *
     * @param subTable 客户订阅主题集合
     * @param groupName 客户订阅的组
     * @return Map key:topicOrQueue value:路由信息队列
     * @throws TLQClientException
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     */
    public ConcurrentMap<String, Set<TopicBrokerInfo>> fetchSubscribeMessageQueues(ConcurrentMap<String,SubscriptionData> subTable,String domain,ModeType modeType,int putGet,String consumerId,String groupName, SubscribeType subscribeType
	    )
            throws TLQClientException, InterruptedException,
            RemotingTimeoutException, RemotingSendRequestException,
            RemotingConnectException {

        //客户端 运行状态检查
        this.isRunning();
        //检查当前是否需要订阅 订阅主题
        checkeTopic(subTable);

        // The route lookup is returned unchanged, one set of broker infos per subscribed topic or
        // queue; filterRaftNode and handleTopicRaftNode later remove entries from these sets in
        // place.
        return mQClientFactory.getTopicBrokerInfo(subTable ,domain,modeType,putGet,consumerId,groupName, subscribeType );
    }

    /**
     * <p>
     * 获得队列/主题 的 路由信息
     * </p>
     *
     * @param domain
     *            域名
     * @param topic
     *            topic
     * @return
     * @throws TLQClientException
     * @throws TLQBrokerException
     * @throws RemotingConnectException
     * @throws RemotingSendRequestException
     * @throws RemotingTimeoutException
     * @throws InterruptedException
     */
    protected TopicBrokerInfo getTopicBrokerInfo(ConcurrentMap<String,SubscriptionData> subTable, String domain, ModeType modeType, int putGet, String consumerId, String groupName, SubscribeType subscribeType, String topic) throws TLQClientException, TLQBrokerException,  InterruptedException,
    RemotingTimeoutException, RemotingSendRequestException,
    RemotingConnectException {
        //更新 当前的 本地的内存数据
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoMap = fetchSubscribeMessageQueues(subTable,domain, modeType, putGet, consumerId, groupName, subscribeType );
        //寻找 对应库的 消息路由信息
        TopicBrokerInfo mq = this.mQClientFactory.findBrokerAddrByTopic(new ArrayList<TopicBrokerInfo>( brokerInfoMap.get(topic)  ) );
        // findBrokerAddrByTopic chooses one broker from the topic's routes copied into a list;
        // when it yields none, a broker exception with code 0 is thrown instead of returning null.
        if( null == mq ){
            throw new TLQBrokerException(0,"路由为空!" );
        }
        return mq;
    }

    /**
     * <p> 注册消费者到broker 集群上 </p>
     *
     * @param brokerInfoSet
     */
    private boolean registerConsumerAllBroker(Set<TopicBrokerInfo> brokerInfoSet ,TLQConsumerPullInner consumer,String topic) throws TLQClientException {

        // The flag is overwritten for each broker, so the returned value reflects only the last
        // broker visited; a broker where this consumer id is already registered counts as true
        // without a remote call.
        boolean register = false;

        // A null or empty route set is rejected with code 10011, the same code filterRaftNode uses
        // for a missing route.
        if( brokerInfoSet == null || brokerInfoSet.isEmpty() ){
            log.error("No route info of domain [" + consumer.getDomain() + "] and topic/queue [" + topic + "]");
            throw new TLQClientException(10011, "No route info of domain [" + consumer.getDomain() + "] and topic/queue [" + topic + "]" );
        }

        /*
         * 遍历所有路由信息 注册 消费者
         */
        for (TopicBrokerInfo brokerInfo : brokerInfoSet) {

            //检测是否已经注册了
            if(!mQClientFactory.checkConsumerIsRegister(brokerInfo,consumer.getConsumerId() )){
                register =  mQClientFactory.registerConsumerRemoteWithLock(consumer.getConsumerGroupName(),brokerInfo, consumer.getConsumerId() ,consumer.getModeType() ,consumer.getDomain(), topic, consumer.getSubscribeType() );
            }else{
                register = true;
            }
        }
        return register;
    }

    /**
     * <p> 当订阅改变的时候 拉取主题路由信息 </p>
     * @param subscriptionInner 订阅主题信息 key:主题
     */
    private ConcurrentMap<String, Set<TopicBrokerInfo>> updateTopicSubscribeInfoWhenSubscriptionChanged(ConcurrentMap<String, SubscriptionData> subscriptionInner,String domain,ModeType modeType,int putGet,String consumerId,String groupName, SubscribeType subscribeType ) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Asks the client instance for routes directly, skipping the RUNNING and
        // empty-subscription checks that fetchSubscribeMessageQueues performs.
        ConcurrentMap<String, SubscriptionData> subTable = subscriptionInner;
        return   this.mQClientFactory.getTopicBrokerInfo(subTable ,domain,modeType,putGet,consumerId,groupName, subscribeType );
    }

    /**
     * <p> 验证配置信息 </p>
     *
     * @param consumerGroup 消费者所在组
     * @param clientId 客户端 ID
     * @param subscriptionInner 订阅信息
     * @param consumerId 消费者 Id
     */
    private void checkConfig( String consumerGroup, String clientId, ConcurrentMap<String, SubscriptionData> subscriptionInner, String consumerId ) throws TLQClientException {

        //检查消费者 Id 安全性
        Validators.checkConsumerId(consumerId);

        //检查 消费组 安全性
        Validators.checkGroup(consumerGroup);

        //检查 客户端 Id 安全性
        Validators.checkClientId(clientId);

        //检查订阅信息
        if( null == subscriptionInner || subscriptionInner.size() == 0 &&  Validators.isEmpty(subRule) ){
            // Operator precedence makes the condition a null map, or an empty map together with an
            // empty regex rule, so a subscription made by regex alone passes with an empty map.
            log.error("消费者订阅信息 is null");
            throw new TLQClientException( "订阅信息 is null", null);
        }
    }

    /**
     * <p> 更新当前消息进度 </p>
     *
     * @param consumerAck 发送结果接收对象
     * @param brokerInfo 对应的消息
     */
    public void consumerCommitAck( ConsumerAck consumerAck, TopicBrokerInfo brokerInfo  ) throws InterruptedException, TLQClientException {
        //客户端 运行中状态判断
        this.isRunning();
        //应答信息不能为空
        if(consumerAck == null){
            // A null ack is rejected with an InterruptedException before anything is sent to the
            // broker.
            throw new InterruptedException("consumerAck is null");
        }
        // The ack is sent to the given broker first; the local cleanup runs only if that call
        // returns without throwing.
        this.mQClientFactory.consumerAck(brokerInfo, consumerAck);
        cleanLocalOffsetStore(consumerAck.getMinConsumeQueueOffset(), consumerAck.getAckNum());
    }

    /**
     * Calls remove once per acked offset, counting up from the minimum: a minimum of 100 with
     * ackNum 3 removes 100, 101 and 102, and an ackNum of zero or less leaves the store untouched.
     */
    protected void cleanLocalOffsetStore(long minConsumeQueueOffset, int ackNum){
        for(int i = 1; i <= ackNum; i++){
            messageOffsetStore.remove(minConsumeQueueOffset);
            log.debug("clean message offset:[{}]", minConsumeQueueOffset);
            minConsumeQueueOffset ++;
        }
    }

    /**
     * Synchronous file pull over all routed brokers: after the state and mode checks, the routes
     * are fetched and filtered with isBuff false, the pull type becomes a request offset and the
     * target directory is validated, then brokers are tried in map order until one download
     * reports DOWNLOAD_OK.
     */
    protected DownloadResult pullFileMessageSyncImpl(String path, PullType pullType, long offset, TLQConsumerPullInner consumer, long timeout )
            throws TLQClientException, RemotingException,
            TLQBrokerException, InterruptedException, IOException {

        DownloadResult downloadResult = null;

        //客户端 运行中状态判断
        this.isRunning();

        Validators.checkConsumerPullMode( consumer  );
        Validators.checkConsumerModeType( consumer , pullType  );

        //更新消息路由对象 数据
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfosMap = fetchSubscribeMessageQueues(consumer.getSubscriptionInner() ,  consumer.getDomain(),consumer.getModeType() ,consumer.getPutGet()
		    ,consumer.getConsumerId(),consumer.getConsumerGroupName(), consumer.getSubscribeType() );

        // File pulls pass isBuff false, so the route policy chosen for them can differ from the
        // one used for message pulls.
        filterRaftNode( brokerInfosMap , consumer.getModeType() , consumer.getDomain(), false  );

        // The pull type is checked against the routes after the raft filter, so only brokers that
        // survived filtering are considered.
        Validators.checkPullMessageType(brokerInfosMap, pullType);

        if(brokerInfosMap == null || brokerInfosMap.isEmpty() ){
            throw new TLQClientException("TopicBrokerInfo is null", null);
        }

        long consumerOffset = getConsumerOffset(pullType, offset);

        // The path returned by the validator replaces the caller's value and is used for every
        // broker attempt.
        path = Validators.checkConsumerFilePath( path );

        Iterator<Entry<String, Set<TopicBrokerInfo>>> it = brokerInfosMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Set<TopicBrokerInfo>> entry = it.next();
            for (TopicBrokerInfo brokerInfo : entry.getValue()) {
                // A null result means the broker could not be connected, and the next broker is
                // tried; any exception from publicFileSync ends the whole call.
                DownloadResult result = publicFileSync(path, pullType, consumerOffset, brokerInfo, consumer, timeout);
                if ( result != null && result.getStatus() == DownloadFileStatus.DOWNLOAD_OK  ) {
                    return result;
                }
            }
        }
        // downloadResult is never assigned inside the loop, so when no broker reports DOWNLOAD_OK
        // the result is always DOWNLOAD_FILE_NOT_EXIST, whatever status the individual attempts
        // returned.
        if(downloadResult == null){
            downloadResult = new DownloadResult( DownloadFileStatus.DOWNLOAD_FILE_NOT_EXIST );
        }
        return downloadResult;
    }

    /**
     * <p> 根据配置进行过滤路由的 RAFT 节点 </p>
     *
     * @param brokerInfosMap 消息路由信息表
     * @param modeType 消费模式
     * @param domain 域
     * @throws TLQClientException
     */
    private void filterRaftNode( ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfosMap,ModeType modeType,String domain , boolean isBuff ) throws TLQClientException {
        // An empty route map is an error with code 10011; the exception message lists this
        // object's subscribed names.
        if(brokerInfosMap.size() == 0){
            //发送的 消息路由 不能为空
            log.error("consumer No route info of domain [" + domain + "] and topic/queue [" + brokerInfosMap.keySet() + "]");
            throw new TLQClientException(10011, "consumer No route info of domain [" + domain + "] and topic/queue [" + subscriptionInner.keySet() + "]");
        }else{
            Iterator<Entry<String, Set<TopicBrokerInfo>>> it = brokerInfosMap.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, Set<TopicBrokerInfo>> entry = it.next();
                // The policy depends on isBuff and on whether the consumer is in TOPIC mode;
                // message pulls pass isBuff true and file pulls false. Each topic's route set is
                // pruned in place, so the caller's map reflects the filter afterwards.
                handleTopicRaftNode(entry.getValue(),
                        RouteFilterPolicy.getRoutePolicy(isBuff,modeType.equals( ModeType.TOPIC ) ),domain,entry.getKey() );
            }
        }
    }

    /**
     * The consumer must be registered at this broker before pulling; a failed registration is
     * raised as RemotingTooMuchRequestException and stops the caller's broker loop.
     */
    private DownloadResult publicFileSync(String path, PullType pullType, long consumerOffset, TopicBrokerInfo brokerInfo, TLQConsumerPullInner consumer, long timeout ) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        //消费者 进行 broker路由注册
        if ( !this.mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer) ) {
            throw new RemotingTooMuchRequestException(
                    "consumer [" + consumer.getConsumerId() + "] register broker ["
                            + brokerInfo + "] fail !");
        }

        //当前时间，毫秒
        long beginTimestampFirst = System.currentTimeMillis();
        //当前时间，毫秒
        long beginTimestampPrev = beginTimestampFirst;
        //下载结果对象
        PullFileResult pullResult = null;

        try {
            //执行拉取操作
            pullResult = this.pullAPIWrapper
                    .pullFileMessageKernelImpl(brokerInfo, mQClientFactory.getClientId(), consumer, 1, consumerOffset, timeout,CommunicationMode.SYNC, null);
        } catch (Exception e) {
            // A CB_CONSUMER_NOT_REGISTER reply removes this broker from the consumer's
            // registration entries in the client instance before the exception is rethrown.
            if (e instanceof TLQBrokerException) {
                TLQBrokerException brokerException = (TLQBrokerException) e;
                if ( ResponseCode.CB_CONSUMER_NOT_REGISTER.ordinal() == brokerException.getResponseCode() ) {
                    //刷新消费者 注册 数据
                    this.mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(), brokerInfo);
                }
            }
            // A connection failure returns null so the caller moves on to the next broker; every
            // other exception, including the broker exception above, propagates.
            if ( e instanceof RemotingConnectException ){
                return null;
            }
            throw e;
        }

        // The start stamp is taken after registration, so only the first pull, not the
        // registration, is measured against the timeout here.
        beginTimestampPrev = System.currentTimeMillis();

        // 获得当前已经消耗的时间
        long costTime = beginTimestampPrev - beginTimestampFirst;
        // 超时了
        if (timeout  < costTime  ) {
            throw new RemotingTooMuchRequestException("pullFileMessageSyncImpl call timeout");
        }

        if( pullResult != null ){
            int dataSize = pullResult.getData() == null ? 0 : pullResult.getData().length;
            log.info("consumer向broker【{}】 第一次拉取文件返回文件名称 【{}】,文件hash 【{}】,文件实际大小 【{}】,拉取文件数据大小 【{}】", IpUtils.getAddr(brokerInfo),pullResult.getFileName(),pullResult.getHash(),pullResult.getRealFileSize(),dataSize );
        }

        // downloadFile gets only what is left of the budget: with a 3000 ms timeout and a first
        // pull taking 800 ms it receives 2200 ms, and it throws once its own elapsed time exceeds
        // that.
        return downloadFile(pullResult, path, timeout - costTime, brokerInfo, consumer, pullType);
    }

    /**
     * Although a callback is taken, the brokers are tried one after another through publicFileSync
     * on the calling thread; the callback is invoked with the first DOWNLOAD_OK result or with a
     * final DOWNLOAD_FILE_NOT_EXIST.
     */
    protected void pullFileMessageAsyncImpl(String path, PullType pullType, long offset, TLQConsumerPullInner consumer, long timeout, DownloadCallback callback )
            throws TLQClientException, RemotingException,
            TLQBrokerException, InterruptedException, IOException {

        //下载结果
        DownloadResult result = null;

        //客户端 运行中状态判断
        this.isRunning();

        Validators.checkConsumerPullMode( consumer  );
        Validators.checkConsumerModeType( consumer , pullType  );

        // The callback is checked before the route lookup, so a null callback fails without any
        // remote call.
        if( callback == null ){
            log.error("pull file message DownloadCallback is null" );
            throw new TLQClientException("pull file message DownloadCallback is null", null);
        }
        //更新消息路由对象 数据
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfosMap = fetchSubscribeMessageQueues(consumer.getSubscriptionInner() ,  consumer.getDomain(), consumer.getModeType() ,consumer.getPutGet()
		    ,consumer.getConsumerId(),consumer.getConsumerGroupName(), consumer.getSubscribeType() );

        //对 RAFT 节点  和 普通服务节点 进行过滤
        filterRaftNode( brokerInfosMap,consumer.getModeType(),consumer.getDomain(), false);

        Validators.checkPullMessageType(brokerInfosMap, pullType);

        if(brokerInfosMap == null || brokerInfosMap.isEmpty() ){
            log.error("pull file message broker is null" );
            throw new TLQClientException("pull file message broker is null", null);
        }

        path = Validators.checkConsumerFilePath( path );

        long consumerOffset = getConsumerOffset(pullType, offset);

        Iterator<Entry<String, Set<TopicBrokerInfo>>> it = brokerInfosMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Set<TopicBrokerInfo>> entry = it.next();
            for (TopicBrokerInfo brokerInfo : entry.getValue() ) {
                // Exceptions thrown by publicFileSync reach the caller directly rather than
                // callback.onException.
                result = publicFileSync(path, pullType, consumerOffset, brokerInfo, consumer, timeout);
                //下载成功直接返回
                if ( result != null && result.getStatus() == DownloadFileStatus.DOWNLOAD_OK  ) {
                    callback.onSuccess(result);
                    return;
                }
            }
        }

        // Only this final delivery is guarded: an exception thrown by the user's onSuccess here is
        // passed to onException, while one thrown by the earlier onSuccess for a DOWNLOAD_OK
        // result propagates to the caller.
        try {
            if(result == null){
                //执行流程 返回空 设置一个 下载状态
                result = new DownloadResult( DownloadFileStatus.DOWNLOAD_FILE_NOT_EXIST );
            }
            callback.onSuccess(result);
        } catch (Exception e) {
            callback.onException( e );
        }
    }

    /**
     * <p> 处理主题的raft节点，保留或者过滤raft/buff节点 </p>
     *
     * @param list  主题broker列表
     * @param policy 当前请求的路由策略
     * @param domain 域名
     * @param topicOrQueue 主题
     * @throws TLQClientException
     */
    protected Set<TopicBrokerInfo> handleTopicRaftNode(Set<TopicBrokerInfo> list, RouteFilterPolicy policy, String domain,String topicOrQueue)
            throws TLQClientException{
        // Set when at least one raft broker was dropped under ONLY_NORMAL_SERVER; if that left the
        // set empty, the log explains that raft brokers cannot serve file messages or queue mode.
        // Dropping normal brokers under ONLY_RAFT_SERVER does not set it, so that case logs
        // nothing.
        boolean filtered = false;
        if(CollectionUtils.isNotEmpty(list)){
            Iterator<TopicBrokerInfo> iterator = list.iterator();
            while(iterator.hasNext()){
                TopicBrokerInfo broker = iterator.next();
                // Brokers with isRaft 1 are removed under ONLY_NORMAL_SERVER and brokers with 0
                // under ONLY_RAFT_SERVER; other values and other policies keep the broker. Removal
                // goes through the iterator, which edits the set passed in, so the same set object
                // is returned and the caller's map sees the change.
                if(broker.isRaft() == 1 && policy.equals(RouteFilterPolicy.ONLY_NORMAL_SERVER)){
                    iterator.remove();
                    filtered = true;
                }
                if(broker.isRaft() == 0 && policy.equals(RouteFilterPolicy.ONLY_RAFT_SERVER)){
                    iterator.remove();
                }
            }
        }
        if (filtered && list.isEmpty()) {
            log.error("No normal route info of domain:" + domain + " and topic/queue: " + topicOrQueue + ",raft broker not support file message or queue mode.");
        }
        return list;
    }

    private void publicFileAsync(String path, PullType pullType, long consumerOffset, TopicBrokerInfo brokerInfo, TLQConsumerPullInner consumer, long timeout, DownloadCallback callback ) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        //消费者 进行 broker路由注册
        if ( !this.mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer) ) {
            throw new RemotingTooMuchRequestException(
                    "consumer [" + consumer.getConsumerId() + "] register broker ["
                            + brokerInfo + "] fail !");
        }

        //当前时间，毫秒
        long beginTimestampFirst = System.currentTimeMillis();
        //当前时间，毫秒
        long[] beginTimestampPrev = {beginTimestampFirst};

        // The anonymous callback can only read effectively final locals, so the time stamp lives
        // in a one-element array that onSuccess writes. The budget is checked when the reply
        // arrives: with a 3000 ms timeout and a reply after 1000 ms, downloadFile gets 2000 ms.
        this.pullAPIWrapper.pullFileMessageKernelImpl(brokerInfo, mQClientFactory.getClientId(), consumer, 1, consumerOffset, timeout,CommunicationMode.ASYNC, new PullFileCallback() {

            @Override
            public void onSuccess(PullFileResult pullResult) {
                // Every failure on the success path, including the timeout and any download error,
                // is handed to the user's onException rather than thrown.
                try {
                    beginTimestampPrev[0] = System.currentTimeMillis();

                    // 获得当前已经消耗的时间
                    long costTime = beginTimestampPrev[0] - beginTimestampFirst;
                    // 超时了
                    if (timeout  < costTime  ) {
                        throw new RemotingTooMuchRequestException("pullFileMessageSyncImpl call timeout");
                    }

                    if( pullResult != null ){
                        int dataSize = pullResult.getData() == null ? 0 : pullResult.getData().length;
                        log.info("consumer向broker【{}】 第一次拉取文件返回文件名称 【{}】,文件hash 【{}】,文件实际大小 【{}】,拉取文件数据大小 【{}】", IpUtils.getAddr(brokerInfo),pullResult.getFileName(),pullResult.getHash(),pullResult.getRealFileSize(),dataSize );
                    }

                    DownloadResult result = downloadFile(pullResult, path, timeout - costTime, brokerInfo, consumer, pullType);
                    callback.onSuccess( result );
                }catch ( Exception e ){
                    callback.onException( e );
                }
            }

            @Override
            public void onException(Throwable e) {
                // Same not-registered handling as the synchronous path, after which the error is
                // passed to the user's callback.
                if (e instanceof TLQBrokerException) {
                    TLQBrokerException brokerException = (TLQBrokerException) e;
                    if ( ResponseCode.CB_CONSUMER_NOT_REGISTER.ordinal() == brokerException.getResponseCode() ) {
                        //刷新消费者 注册 数据
                        mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(), brokerInfo);
                    }
                }
                callback.onException( e );
            }
        });
    }

    /**
     * Writes the pulled file into the download directory and decides the result: a FOUND pull
     * writes its data in one go; otherwise a named file with a hash, or any named file when MD5
     * checking is off, is fetched in ranges; anything else yields DOWNLOAD_FILE_NOT_EXIST and
     * deletes the prepared file. A successful download may then send an ack.
     */
    private DownloadResult downloadFile(PullFileResult pullResult, String path, long timeout, TopicBrokerInfo brokerInfo, TLQConsumerPullInner consumer, PullType pullType) throws RemotingException, InterruptedException, IOException, TLQClientException, TLQBrokerException {

        DownloadResult result = new DownloadResult(DownloadFileStatus.DOWNLOAD_FAILED );

        //当前时间，毫秒
        long beginTimestampPrev = System.currentTimeMillis();
        //当前时间 毫秒
        long endTimestamp = beginTimestampPrev;
        //获得文件句柄
        File file = getPathFile(path, pullResult.getFileName(), pullResult.getRealFileSize(), false);
        //打开文件通道
        FileChannel fileChannel = FileChannel.open(file.toPath(),StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        // getPathFile keeps an existing partial file and the channel appends, so ranged downloads
        // continue after the bytes already on disk; the channel is closed in finally whatever
        // happens, before any ack is sent.
        try {

        //判断状态是否拉取到了消息
        if( pullResult.getPullStatus() == PullStatus.FOUND ){
            FileUtils.writeFile(fileChannel, pullResult.getData());
            result = new DownloadResult(DownloadFileStatus.DOWNLOAD_OK,pullResult.getMsgHeader(),pullResult.getMsgAttr(),pullResult.getFileAttr(),pullResult.getHash(),pullResult.getFileName(), pullResult.getRealFileSize(),pullResult.getOriginalSize(), pullResult.getMinConsumeQueueOffset(),pullResult.getMaxConsumeQueueOffset(),pullResult.getConsumeHistoryOffset(),pullResult.getFileId(),pullResult.getMsgId());
        }else{

            // Ranges are fetched only when the reply names a file and either carries a hash or MD5
            // checking is disabled in the client config.
            if( !Validators.isEmpty( pullResult.getFileName() ) && ( !Validators.isEmpty( pullResult.getHash() ) || !mQClientFactory.getClientConfig().isCheckFileMD5() ) ){

                //当前 文件开始的 偏移量
                long position = file.length();
                //每次下载的消息大小  默认4M
                long donwnloadSize = 4194304L;
                //文件下载次数
                int pullFileTotal = 1;

                // Ranges start at the current file length, so an existing partial file of 3 MiB
                // resumes at 3145728 instead of 0.
                FileWriter fileWriter = new FileWriter( fileChannel );

                // Each request asks for position to position plus size, and the next position is
                // the end offset the broker reports. With a real size of 10000000 and an empty
                // file: 0 to 4194304, then 4194304 to 8388608, after which 1611392 bytes remain,
                // fewer than 4194304, so the last request is 8388608 to 10000000.
                while( position < pullResult.getRealFileSize() ){

                    // The budget is measured from the start of downloadFile, not per range, and
                    // each request is given whatever remains of it.
                    endTimestamp = System.currentTimeMillis();
                    long costTime = endTimestamp - beginTimestampPrev;
                    // 超时了
                    if ( timeout  < costTime  ) {
                        throw new RemotingTooMuchRequestException("pullFileMessageSyncImpl call timeout");
                    }

                    log.info("consumer 第【{}】次拉取文件信息,beginOffset 【{}】,endOffset 【{}】,fileId 【{}】", pullFileTotal ,position,position + donwnloadSize,pullResult.getFileId());
                    pullFileTotal++;

                    DownloadResponse downloadResponse = pullAPIWrapper.downloadFileRequest(brokerInfo, pullResult.getMsgId(), pullResult.getFileName(), consumer.getConsumerId(), position, position + donwnloadSize , pullResult.getFileId() , timeout - costTime );

                    // Data is handed to the FileWriter wrapping the channel; endWrite is called
                    // once after the last range, before the result is built and the channel
                    // closed.
                    fileWriter.put( downloadResponse.getData() );
                    //拿出 下一次 下载的 开始地址
                    position = downloadResponse.getEndFileOffset();

                    //如果文件总大小减去下次下载的起始偏移的小于默认每次下载的大小那么，下次下载的大小改变
                    if( ( pullResult.getRealFileSize() - position ) < donwnloadSize ){
                        donwnloadSize = pullResult.getRealFileSize() - position;
                    }
                }

                fileWriter.endWrite();
                result = new DownloadResult(DownloadFileStatus.DOWNLOAD_OK,pullResult.getMsgHeader(),pullResult.getMsgAttr(),pullResult.getFileAttr(),pullResult.getHash(),pullResult.getFileName(),pullResult.getRealFileSize(),pullResult.getOriginalSize(),pullResult.getMinConsumeQueueOffset(),pullResult.getMaxConsumeQueueOffset(),pullResult.getConsumeHistoryOffset(),pullResult.getFileId(),pullResult.getMsgId());
            }else{
                //设置文件不存在
                result = new DownloadResult(DownloadFileStatus.DOWNLOAD_FILE_NOT_EXIST ,pullResult.getMsgHeader(),pullResult.getMsgAttr(),pullResult.getFileAttr(),pullResult.getHash(),pullResult.getFileName(),pullResult.getRealFileSize(),pullResult.getOriginalSize(),pullResult.getMinConsumeQueueOffset(),pullResult.getMaxConsumeQueueOffset(),pullResult.getConsumeHistoryOffset(),pullResult.getFileId(),pullResult.getMsgId());
                // The file prepared by getPathFile is deleted when no download takes place.
                file.delete();
            }
        }
        } finally {
            fileChannel.close();
        }

        // An ack is sent only after DOWNLOAD_OK and when the consumer is in QUEUE mode, or in
        // TOPIC mode with PullContinue or PullEndContinue, or the original size exceeds 4194304
        // bytes; a TOPIC pull by PullOffset of a 1 MiB file sends no ack, while the same pull of a
        // 5 MiB file does.
        if( result.getStatus() == DownloadFileStatus.DOWNLOAD_OK && ( ModeType.QUEUE == consumer.getModeType() || ( consumer.getModeType() == ModeType.TOPIC && PullType.PullContinue == pullType ) || ( consumer.getModeType() == ModeType.TOPIC && PullType.PullEndContinue == pullType ) || result.getOriginalSize() > 4194304L ) ){
            //满足条件时 提交应答
            ConsumerAck consumerAck = new ConsumerAck();
            consumerAck.setClientId( mQClientFactory.getClientId() );
            consumerAck.setConsumerId( consumer.getConsumerId() );
            // QUEUE mode takes the queue id from the header priority; other modes take it from the
            // header queue id.
            if (consumer.getModeType() == ModeType.QUEUE){
                consumerAck.setQueueId(pullResult.getMsgHeader().getPriority());
            }else {
                consumerAck.setQueueId( pullResult.getMsgHeader().getQueueID());
            }
            consumerAck.setMinConsumeQueueOffset( pullResult.getMinConsumeQueueOffset() );
            consumerAck.setMaxConsumeQueueOffset( pullResult.getMaxConsumeQueueOffset() );
            consumerAck.setConsumeHistoryOffset( pullResult.getConsumeHistoryOffset() );
            // One ack covers this single file message; the name sent is the broker's topic name,
            // or its queue name when the topic name is empty.
            consumerAck.setAckNum(1);
            consumerAck.setDomain( consumer.getDomain() );
            String topicOrQueue = Validators.isEmpty( brokerInfo.getTopicName() ) ? brokerInfo.getQueueName() : brokerInfo.getTopicName();
            consumerAck.setTopicOrQueue( topicOrQueue );
            consumerAck.setGroupName( consumer.getConsumerGroupName() );
            mQClientFactory.consumerAck(brokerInfo, consumerAck);
        }
        return result;
    }

    /**
     * <p>消费者的服务状态  判断 </p>
     *
     * @throws TLQClientException
     */
    protected void isRunning() throws TLQClientException {
        // Any state other than RUNNING, whether before start, after a failed start or after
        // shutdown, makes every guarded operation throw.
        if (this.serviceState != ServiceState.RUNNING) {
            log.error("The consumer is not in running status, " + this.serviceState );
            throw new TLQClientException("The consumer is not in running status, " + this.serviceState, null);
        }
    }

    /**
     *
     * @param path
     *            自己传的路径
     * @param fileName
     *            TLQ下载生成的老文件名称
     * @param fileSize
     *            文件大小
     * @param recreate
     *            是否使用随机生成的文件名称 true：随机名称 false：原文件名称
     * @return
     */
    private File getPathFile(String path, String fileName, long fileSize, boolean recreate) throws IOException {

        //文件名称
        String newFileName = "";

        // recreate true yields a random UUID name keeping the original suffix; downloadFile always
        // passes false, so the broker's file name is used as given.
        if( recreate ){
            newFileName = path + File.separatorChar + UUID.randomUUID().toString() + FileUtils.getFileSuffix( fileName );
        }else{
            newFileName = path + File.separatorChar + fileName;
        }

        //文件
        File file = new File( newFileName );
        //文件必须位于下载目录之内
        File baseDir = new File( path + File.separatorChar ).getCanonicalFile();
        File canonicalFile = file.getCanonicalFile();
        // Both paths are made canonical before comparison, so a name with .. segments or a link
        // that resolves outside the directory, or onto the directory itself, is refused with an
        // IOException before anything is created; for example path /data with name ../x resolves
        // to /x, which does not start with /data.
        if( canonicalFile.equals( baseDir ) || !canonicalFile.toPath().startsWith( baseDir.toPath() ) ){
            throw new IOException("文件 【" + fileName + "】不在下载目录 【" + path + "】之内 ");
        }
        //获得父路径
        File fileParent = file.getParentFile();
        //父路径不存在则 需要创建
        if( !fileParent.exists() ){
            // Missing parent directories are created, which matters when the file name contains
            // subdirectories.
            fileParent.mkdirs();
        }
        // An existing file of exactly the expected size is refused as already present; a file of
        // any other length is kept and returned, and downloadFile appends to it. A missing file is
        // created empty.
        if( file.exists() ){
            if( file.length() == fileSize ){
                throw new IOException("文件 【" + path + File.separatorChar + fileName + "】已经存在 ");
            }
        }else{
            file.createNewFile();
        }
        return file;
    }
    /**
     * Pull消息的同步实现
     *
     * @param pullType
     *            拉取方式
     * @param offset
     *            offset of consumer
     * @param maxNums
     *            originMsgNums per time
     * @param consumer
     * @return
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     */
    protected PullResult pullMessageSyncImpl(PullType pullType, long offset,
                                             TLQConsumerPullInner consumer, int maxNums,long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Stays null until some broker is tried; if every broker fails to connect or no route is
        // left, the method returns NO_NEW_MSG.
        PullResult pullResult = null;
        //客户端 运行中状态判断
        this.isRunning();
        //校验主题订阅信息
        if(mQClientFactory.getClientConfig().isAllowCreateTopicDelayed() && !checkeTopic( consumer.getSubscriptionInner() )){
            // With delayed topic creation allowed and no subscriptions yet, the call returns
            // NO_NEW_MSG carrying the regex rule without contacting any broker.
            return new PullResult(PullStatus.NO_NEW_MSG, subRule);
        }
        Validators.checkConsumerPullMode( consumer  );
        Validators.checkConsumerModeType( consumer , pullType  );

        // The offset is computed once and reused for every broker tried in this call.
        long consumerOffset = getConsumerOffset(pullType, offset);

        //更新消息路由对象 数据
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfosMap = fetchSubscribeMessageQueues(consumer.getSubscriptionInner() ,  consumer.getDomain(), consumer.getModeType() ,consumer.getPutGet()
		    ,consumer.getConsumerId(),consumer.getConsumerGroupName(), consumer.getSubscribeType() );
        //对 RAFT 节点  和 普通服务节点 进行过滤
        filterRaftNode( brokerInfosMap,consumer.getModeType(),consumer.getDomain(), true);

        Validators.checkPullMessageType( brokerInfosMap , pullType  );
        //校验 拉取最大条数
        maxNums = Validators.checkPullMaxNums(consumer, maxNums);
        // Each topic's route set is copied into a fresh queue, so polling brokers here does not
        // change the route map and every call starts with all brokers.
        ConcurrentMap<String, BlockingQueue<TopicBrokerInfo>> queueMap = getConsumerQueueMap(brokerInfosMap);
        // The default order drains one topic's brokers before moving on; with round robin by topic
        // each pass polls one broker from every topic that still has one. For topics A with
        // brokers a1, a2 and B with b1, visited in that key order, the default tries a1, a2, b1
        // and round robin tries a1, b1, a2.
        if(!topicLevelRoundRobin){
            // 按量拉取，默认行为
            for(String topic : queueMap.keySet()){
                BlockingQueue<TopicBrokerInfo> queue = queueMap.get(topic);
                while (!queue.isEmpty()) {
                    TopicBrokerInfo brokerInfo = queue.poll();
                    pullResult = publicPullSync(pullType, consumerOffset, brokerInfo, consumer, maxNums, timeout);
                    if (pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
                        // Per-message ack data is kept only for PullContinue with auto commit off,
                        // the case acknowledge handles; publicPullSync has already set each
                        // message's offset.
                        if(pullType.equals(PullType.PullContinue) && !consumer.autoCommit()){
                            saveLocalOffsetStore(pullResult);
                        }
                        return pullResult;
                    }
                }
            }
        }else{
            // 按主题拉取
            boolean allQueuesEmpty = false;
            // The loop ends after a pass in which no queue had a broker left, so every broker has
            // been tried once.
            while(!allQueuesEmpty){
                allQueuesEmpty = true;
                for (String key : queueMap.keySet()) {
                    BlockingQueue<TopicBrokerInfo> queue = queueMap.get(key);
                    if (!queue.isEmpty()) {
                        TopicBrokerInfo brokerInfo = queue.poll();
                        allQueuesEmpty = false;
                        pullResult = publicPullSync(pullType, consumerOffset, brokerInfo, consumer, maxNums, timeout);
                        if (pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
                            if(pullType.equals(PullType.PullContinue) && !consumer.autoCommit()){
                                saveLocalOffsetStore(pullResult);
                            }
                            return pullResult;
                        }
                    }
                }
            }
        }
        if(pullResult == null){
            pullResult = new PullResult(PullStatus.NO_NEW_MSG);
        }
        return pullResult;
    }

    /**
     * Builds one ack per message from the result's ack template, with min, max and history offset
     * all equal to that message's own offset and ackNum 1, stored under its message id with the
     * broker the result came from; a later pull of the same id replaces the entry.
     */
    private void saveLocalOffsetStore(PullResult pullResult) {
        pullResult.getMsgFoundList().forEach(message->{
            ConsumerAck ack = pullResult.buildAckInfo();
            ack.setAckNum(1);
            ack.setConsumeHistoryOffset(message.getConsumeQueueOffset());
            ack.setMinConsumeQueueOffset(message.getConsumeQueueOffset());
            ack.setMaxConsumeQueueOffset(message.getConsumeQueueOffset());
            messageOffsetStore.put(message.getMsgId(), new AckInfo(ack, pullResult.getMessageQueue()));
        });
    }

    private PullResult publicPullSync(PullType pullType, long consumerOffset, TopicBrokerInfo brokerInfo, TLQConsumerPullInner consumer, int maxNums, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        PullResult pullResult = null;
        //消费者进行broker路由注册
        if (!this.mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer)) {
            throw new RemotingTooMuchRequestException("consumer [" + consumer.getConsumerId() + "] register broker [" + brokerInfo + "] fail !");
        }
        try {
            //执行拉取操作
            pullResult = this.pullAPIWrapper.pullMessageKernelImpl(brokerInfo, consumerOffset, mQClientFactory.getClientId(), consumer, maxNums, timeout,CommunicationMode.SYNC, null);
        } catch (Exception e) {
            // Same not-registered handling as the file path. The exception is logged and, for a
            // connection failure only, null is returned so the caller tries the next broker.
            if (e instanceof TLQBrokerException) {
                TLQBrokerException brokerException = (TLQBrokerException) e;
                if (ResponseCode.CB_CONSUMER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()) {
                    //刷新消费者 注册 数据
                    this.mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(), brokerInfo);
                }
            }
            //打印一下 系统异常
            log.error("consumer pull message exception {}" ,e.getMessage());
            if ( e instanceof RemotingConnectException ){
                return pullResult;
            }
            throw e;
        }
        // Order matters: the relation info lets processPullResult handle the raw result, the
        // header step then sets broker id, domain, name and consecutive offsets on each message,
        // and only after that is the filter for the result's topic applied and the broker recorded
        // as the message queue.
        if (pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
            ConsumerRelationInfo relationInfo =this.mQClientFactory.getConsumerRelationInfo(pullResult.getConsumerId());
            this.pullAPIWrapper.processPullResult(pullResult, relationInfo, brokerInfo);
            //兼容 raft 的 消息头  中的 broker的id
            this.handleRaftMessageHeaderInfo(pullResult, brokerInfo);
            this.pullAPIWrapper.processFilterPullResult(pullResult, getSubscriptionInner().get(pullResult.getTopic()));
            pullResult.setMessageQueue(brokerInfo);
        }
        // The auto-ack step receives every returned result, null and non-FOUND ones included,
        // together with mode, autoCommit and pull type.
        autoConsumerAck(consumer, pullResult, brokerInfo, pullType);
        return pullResult;
    }

    /**
     *
     * <p> 兼容 raft 的 消息头  中的 broker的id </p>
     *
     * @param pullResult PULL请求返回消息
     * @param topicBrokerInfo 消息part
     */
    private void handleRaftMessageHeaderInfo( PullResult pullResult, TopicBrokerInfo topicBrokerInfo ){
        // Offsets are assigned consecutively from the result's minimum consume queue offset in
        // list order: a minimum of 100 and three messages gives 100, 101 and 102. Broker id and
        // domain come from the route entry, and the name is its topic name or, when that is empty,
        // its queue name.
        if( pullResult != null){
            if( CollectionUtils.isNotEmpty( pullResult.getMsgFoundList() ) ){
                //获得开始偏移量
                long beginOffset = pullResult.getMinConsumeQueueOffset();
                Iterator<MessageExt> iterator = pullResult.getMsgFoundList().iterator();
                while (iterator.hasNext()){
                    MessageExt messageExt = iterator.next();
                    messageExt.setBrokerId( topicBrokerInfo.getBrokerId() );
                    //设置域名称
                    messageExt.setDomain( topicBrokerInfo.getDomain() );
                    String topicOrQueue = Validators.isEmpty( topicBrokerInfo.getTopicName() ) ? topicBrokerInfo.getQueueName() : topicBrokerInfo.getTopicName();
                    messageExt.setTopicOrQueue( topicOrQueue );
                    //设置消费偏移量
                    messageExt.setConsumeQueueOffset( beginOffset++ );
                }
            }
        }
    }
    /**
     *  <p> 校验消费指定偏移量是否正确 </p>
     *
     * @param pullType 消费模式
     * @param consumerOffset 偏移量
     * @return 偏移量
     * @throws TLQClientException
     */
    public long getConsumerOffset(PullType pullType, long consumerOffset) throws TLQClientException {
        if( pullType == null ){
            throw new TLQClientException("PullType 不能为空 ", null);
        }
        // PullLatest becomes -2, PullContinue -1 and PullEndContinue -3 whatever the caller
        // passed, while PullOffset keeps the caller's value and rejects anything below 0, so it
        // never equals those negative markers; any other type passes the value through unchanged.
        switch ( pullType ){
            case PullLatest:
                consumerOffset = -2L;
                break;
            case PullOffset:
                if( consumerOffset < 0 ){
                    throw new TLQClientException("consumerOffset 不能小于0", null);
                }
                break;
            case PullContinue:
                consumerOffset = -1L;
                break;
            case PullEndContinue:
                consumerOffset = -3L;
                break;
            default:
                break;
        }
        return consumerOffset;
    }

    /**
     * <p> 自动提交应答 </p>
     *
     *
     * @param consumer 消费者配置
     * @param pullResult 结果信息
     * @param brokerInfo broker路由信息
     * @param pullType
     */
    public void autoConsumerAck( TLQConsumerPullInner consumer, PullResult pullResult, TopicBrokerInfo brokerInfo, PullType pullType ){
        //自动提交消费偏移量
        this.mQClientFactory.consumerAutoCommitAck( consumer.getModeType(), consumer.autoCommit() , pullType, pullResult, brokerInfo );
    }

    /**
     * Callback variant of pullMessageSyncImpl: brokers are still pulled one by one through
     * publicPullSync on the calling thread, and the callback receives the first FOUND result or a
     * final NO_NEW_MSG. Routes come from this object's subscriptionInner rather than the
     * consumer's map.
     */
    protected void pullMessageAsyncImpl(PullType pullType, long offset,
                                        final TLQConsumerPullInner consumer, int maxNums,
                                        final PullCallback pullCallback,long timeout)
            throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {

        PullResult pullResult = null;

        //客户端 运行中状态判断
        this.isRunning();

        //校验主题订阅信息
        if(mQClientFactory.getClientConfig().isAllowCreateTopicDelayed() && !checkeTopic( consumer.getSubscriptionInner() )){
            pullCallback.onSuccess(new PullResult(PullStatus.NO_NEW_MSG, subRule));
            return ;
        }
        Validators.checkConsumerPullMode( consumer  );
        Validators.checkConsumerModeType( consumer , pullType  );

        long consumerOffset = getConsumerOffset( pullType, offset );

        //更新消息路由对象 数据
        ConcurrentMap<String,Set<TopicBrokerInfo>> brokerInfosMap = fetchSubscribeMessageQueues(subscriptionInner ,  consumer.getDomain(),consumer.getModeType() ,consumer.getPutGet()
		    ,consumer.getConsumerId(),consumer.getConsumerGroupName(), consumer.getSubscribeType() );

        //对 RAFT 节点  和 普通服务节点 进行过滤
        filterRaftNode( brokerInfosMap ,consumer.getModeType(),consumer.getDomain(), true );

        Validators.checkPullMessageType( brokerInfosMap , pullType  );

        //校验 拉取最大条数
        maxNums = Validators.checkPullMaxNums( consumer , maxNums  );

        // The callback is checked only after the route lookup, raft filter and size validation
        // have run.
        if(null == pullCallback){
            throw new TLQClientException("pullCallback is null",null);
        }

        ConcurrentMap<String, BlockingQueue<TopicBrokerInfo>> queueMap = getConsumerQueueMap(brokerInfosMap);
        if(!topicLevelRoundRobin){
            // 按量拉取，默认行为
            for(String topic : queueMap.keySet()){
                BlockingQueue<TopicBrokerInfo> queue = queueMap.get(topic);
                while (!queue.isEmpty()) {
                    TopicBrokerInfo brokerInfo = queue.poll();
                    pullResult = publicPullSync(pullType, consumerOffset, brokerInfo, consumer, maxNums, timeout);
                    if (pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
                        if(pullType.equals(PullType.PullContinue) && !consumer.autoCommit()){
                            saveLocalOffsetStore(pullResult);
                        }
                        pullCallback.onSuccess(pullResult);
                        return;
                    }
                }
            }
        }else{
            // 按主题拉取
            boolean allQueuesEmpty = false;
            while(!allQueuesEmpty){
                allQueuesEmpty = true;
                for (String key : queueMap.keySet()) {
                    BlockingQueue<TopicBrokerInfo> queue = queueMap.get(key);
                    if (!queue.isEmpty()) {
                        TopicBrokerInfo brokerInfo = queue.poll();
                        allQueuesEmpty = false;
                        pullResult = publicPullSync(pullType, consumerOffset, brokerInfo, consumer, maxNums, timeout);
                        if (pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
                            if(pullType.equals(PullType.PullContinue) && !consumer.autoCommit()){
                                saveLocalOffsetStore(pullResult);
                            }
                            pullCallback.onSuccess(pullResult);
                            allQueuesEmpty = true;
                            return;
                        }
                    }
                }
            }
        }
        // As in the file variant, only this final delivery is guarded; an exception from onSuccess
        // for a FOUND result, or from publicPullSync, reaches the caller.
        try{
            if(pullResult == null){
                pullResult = new PullResult(PullStatus.NO_NEW_MSG);
            }
            pullCallback.onSuccess(pullResult);
        }catch (Exception e){
            pullCallback.onException(e);
        }
    }

    /**
     * Builds a fresh topic-to-queue map whose queues hold copies of each route set in the set's
     * iteration order.
     */
    private ConcurrentMap<String, BlockingQueue<TopicBrokerInfo>> getConsumerQueueMap(ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfosMap) {
        ConcurrentMap<String, BlockingQueue<TopicBrokerInfo>> queueMap = new ConcurrentHashMap<>();
        brokerInfosMap.keySet().forEach(topic -> {
            Set<TopicBrokerInfo> brokerInfos = brokerInfosMap.get(topic);
            BlockingQueue<TopicBrokerInfo> queue = new LinkedBlockingQueue<>();
            queue.addAll(brokerInfos);
            queueMap.put(topic, queue);
        });
        return queueMap;
    }

    /**
     * Overload without direct pull data: it forwards an empty Optional so the consumer's own
     * group, topic and domain are used.
     */
    private void publicPullAsync(PullType pullType, long consumerOffset, TopicBrokerInfo brokerInfo,SubscriptionData subscriptionData ,TLQConsumerPullInner consumer, int maxNums, PullCallback pullCallback,long timeout)
            throws TLQBrokerException, RemotingException,
            TLQClientException, InterruptedException {
        publicPullAsync(pullType, consumerOffset, brokerInfo, subscriptionData, consumer, maxNums, pullCallback, Optional.empty(), timeout);
    }

    private void publicPullAsync(PullType pullType, long consumerOffset, TopicBrokerInfo brokerInfo,SubscriptionData subscriptionData ,TLQConsumerPullInner consumer, int maxNums, PullCallback pullCallback, Optional<DirectPullData> pullData, long timeout) throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {

        //消费者进行broker路由注册
        if ( !this.mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer) ) {
            throw new RemotingTooMuchRequestException(
                    "consumer [" + consumer.getConsumerId() + "] register broker ["
                            + brokerInfo + "] fail !");
        }

        // Fields of DirectPullData, when present, override the consumer group, topic name and
        // domain sent with the request; otherwise the consumer group, the subscription's topic or
        // queue and the consumer domain are used.
        try {
            //执行拉取操作
            this.pullAPIWrapper.pullKernelImpl(brokerInfo,
                    consumerOffset, mQClientFactory.getClientId(), (String)pullData.map(DirectPullData::getConsumerGroup).orElse(consumer.getConsumerGroupName()), (String)pullData.map(DirectPullData::getTopicName).orElse(subscriptionData.getTopicOrQueue()),  (String)pullData.map(DirectPullData::getDomainName).orElse(consumer.getDomain()) ,consumer.getConsumerId(),
                    maxNums,consumer.getRecvBufSize(), timeout,CommunicationMode.ASYNC,new PullCallback() {

                        @Override
                        public void onSuccess(PullResult pullResult) {
                            // On FOUND the result is processed, tagged with its broker and given
                            // broker id, domain, name and consecutive offsets before it reaches
                            // the user.
                            if (pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
                                ConsumerRelationInfo relationInfo = mQClientFactory.getConsumerRelationInfo(pullResult.getConsumerId());
                                pullAPIWrapper.processPullResult(pullResult, relationInfo, brokerInfo);
                                pullResult.setMessageQueue(brokerInfo);
                                //兼容  RAFT 协议的消息head
                                handleRaftMessageHeaderInfo( pullResult , brokerInfo );
                            }
                            //CHECKSTYLE:OFF
                            try {
                                //自动应答
                                autoConsumerAck( consumer, pullResult, brokerInfo, pullType );
                            } catch (Exception e) {
                                // An ack failure is only logged, so the user's onSuccess still
                                // runs with the result.
                                log.error("the consumer [{}] ack exception: {} " , consumer.getConsumerId(), e);
                            }
                            //CHECKSTYLE:ON
                            pullCallback.onSuccess(pullResult);
                        }

                        @Override
                        public void onException(Throwable e) {
                            if (e instanceof TLQBrokerException) {
                                TLQBrokerException brokerException = (TLQBrokerException) e;
                                if (ResponseCode.CB_CONSUMER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()) {
                                    //刷新消费者 注册 数据
                                    mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(), brokerInfo);
                                }
                            }
                            pullCallback.onException(e);
                        }
                    });

        } catch (TLQBrokerException e) {
            // A broker exception thrown while sending, before any reply, is wrapped as a client
            // exception; other exceptions propagate unchanged.
            log.error("consumer pullAsync unknow exception",e);
            throw new TLQClientException("pullAsync unknow exception", e);
        }
    }

    public void unRegisterConsumerAllBroker(TLQConsumerPullInner consumer) {
        mQClientFactory.unRegisterConsumerAllBroker(consumer);
    }

    public synchronized void shutdown(TLQConsumerPullInner consumer) {
        // CREATE_JUST and SHUTDOWN_ALREADY do nothing, so shutdown may be called repeatedly;
        // RUNNING releases the local registration, then the broker registrations for TCP
        // consumers, then shuts the client instance down and ends in SHUTDOWN_ALREADY.
        switch (this.serviceState) {
            case CREATE_JUST:
            case SHUTDOWN_ALREADY:
                break;
            case RUNNING:
                //进行取消消费者注册信息
                this.mQClientFactory.unregisterConsumer(consumer.getConsumerId());
                if( consumer.getProtocolType() == ProtocolType.TCP ){
                    this.unRegisterConsumerAllBroker(consumer);
                }
                this.mQClientFactory.shutdown();
                log.info("the consumer [{}] shutdown OK", consumer.getConsumerId() );
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
            default:
                // Reached in START_FAILED. No broker registration was completed here, so only the
                // local registration and the client instance, if one was obtained, are released.
                if (this.mQClientFactory != null) {
                    this.mQClientFactory.unregisterConsumer(consumer.getConsumerId());
                    this.mQClientFactory.shutdown();
                }
                log.info("the consumer [{}] shutdown OK", consumer.getConsumerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
        }
    }

    public TLQClientInstance getmQClientFactory() {
        return mQClientFactory;
    }

    public PullAPIWrapper getPullAPIWrapper() {
        return pullAPIWrapper;
    }

    /**
     * Overload without direct pull data; it passes an empty Optional.
     */
    protected void pullMessageImpl(BrokerSelector brokerSelector, PullType pullType, long offset, int maxNums, PullCallback pullCallback, long timeout, TLQConsumerPullInner consumer) throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {
        pullMessageImpl(brokerSelector, pullType, offset, maxNums, pullCallback, timeout, consumer, Optional.empty());
    }

    /**
     * Pulls from one selected broker per topic: for each routed topic the broker whose id equals
     * the selector's is required, otherwise a 10011 client exception stops the loop, and one
     * asynchronous pull is issued per topic, so the callback may be called once per subscribed
     * topic.
     */
    protected void pullMessageImpl(BrokerSelector brokerSelector, PullType pullType, long offset, int maxNums, PullCallback pullCallback, long timeout, TLQConsumerPullInner consumer,Optional<DirectPullData> directPullData) throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {
        //客户端 运行中状态判断
        this.isRunning();

        //校验主题订阅信息
        if(mQClientFactory.getClientConfig().isAllowCreateTopicDelayed() && !checkeTopic( consumer.getSubscriptionInner() )){
            pullCallback.onSuccess(new PullResult(PullStatus.NO_NEW_MSG, subRule));
            return ;
        }
        Validators.checkConsumerPullMode( consumer  );
        Validators.checkConsumerModeType( consumer , pullType  );

        long consumerOffset = getConsumerOffset( pullType, offset );

        // Direct pull data, when present, supplies the domain and group used for the route lookup
        // and the exception message; the subscriptions are always this object's map.
        String domain = (String)directPullData.map(DirectPullData::getDomainName).orElse(consumer.getDomain());
        String groupName = (String)directPullData.map(DirectPullData::getConsumerGroup).orElse(consumer.getConsumerGroupName());
        ConcurrentMap<String,SubscriptionData> subscriptionData = getSubscriptionInner();
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfosMap = fetchSubscribeMessageQueues(subscriptionData ,  domain,consumer.getModeType() ,consumer.getPutGet()
                ,consumer.getConsumerId(), groupName, consumer.getSubscribeType() );

        //对 RAFT 节点  和 普通服务节点 进行过滤
        filterRaftNode( brokerInfosMap ,consumer.getModeType(),consumer.getDomain(), true );

        Validators.checkPullMessageType( brokerInfosMap , pullType  );

        //校验 拉取最大条数
        maxNums = Validators.checkPullMaxNums( consumer , maxNums  );

        Iterator<Entry<String, Set<TopicBrokerInfo>>> it = brokerInfosMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Set<TopicBrokerInfo>> entry = it.next();
            TopicBrokerInfo topicBrokerInfo = entry.getValue().stream().filter(o -> o.getBrokerId() == brokerSelector.getBrokerId()).findAny().orElseThrow(()->new TLQClientException(10011, "consumer No route info of domain [" + domain + "] and topic/queue [" + entry.getKey() + "] and brokerId [" + brokerSelector.getBrokerId() + "]"));
            publicPullAsync(pullType, consumerOffset, topicBrokerInfo,subscriptionData.get(entry.getKey()), consumer, maxNums, pullCallback,directPullData, timeout);
        }
    }

    /**
     * Like pullFileMessageSyncImpl but restricted to brokers whose id matches the selector. A
     * topic with an empty route set fails the whole call, a topic without the selected broker is
     * logged and skipped, and when no broker reports DOWNLOAD_OK the last result seen, or
     * DOWNLOAD_FILE_NOT_EXIST when there is none, is returned.
     */
    protected DownloadResult pullFileMessageImpl(BrokerSelector brokerSelector, String path, PullType pullType, long offset, long timeout,
                                              TLQConsumerPullInner consumer)  throws TLQClientException, InterruptedException, RemotingException, TLQBrokerException, IOException {

        DownloadResult downloadResult = null;
        //客户端 运行中状态判断
        this.isRunning();

        Validators.checkConsumerPullMode( consumer  );
        Validators.checkConsumerModeType( consumer , pullType  );

        //更新消息路由对象 数据
        ConcurrentMap<String,Set<TopicBrokerInfo>> brokerInfosMap = fetchSubscribeMessageQueues(consumer.getSubscriptionInner() ,  consumer.getDomain(),consumer.getModeType() ,consumer.getPutGet()
		    ,consumer.getConsumerId(),consumer.getConsumerGroupName(), consumer.getSubscribeType() );

        filterRaftNode( brokerInfosMap , consumer.getModeType() , consumer.getDomain(), false );

        Validators.checkPullMessageType(brokerInfosMap, pullType);

        Iterator<Entry<String, Set<TopicBrokerInfo>>> it = brokerInfosMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Set<TopicBrokerInfo>> entry = it.next();
            if(entry.getValue() == null || entry.getValue().isEmpty()){
                log.error("pull file message broker is null" );
                throw new TLQClientException("pull file message broker is null", null);
            }
            List<TopicBrokerInfo> infoList = entry.getValue().stream().filter(o->o.getBrokerId() == brokerSelector.getBrokerId()).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(infoList)){
                log.error("consumer No route info of domain [" + consumer.getDomain() + "] and topic/queue [" + entry.getKey() + "]");
                continue;
            }
            // Offset and path are recomputed for every topic that has the selected broker; both
            // depend only on the arguments, so the values repeat.
            long consumerOffset = getConsumerOffset(pullType, offset);
            path = Validators.checkConsumerFilePath( path );
            for (TopicBrokerInfo brokerInfo : infoList) {
                downloadResult = publicFileSync(path, pullType, consumerOffset, brokerInfo, consumer, timeout);
                if ( downloadResult != null && downloadResult.getStatus() == DownloadFileStatus.DOWNLOAD_OK ) {
                    return downloadResult;
                }
            }
        }
        if(downloadResult == null){
            downloadResult = new DownloadResult( DownloadFileStatus.DOWNLOAD_FILE_NOT_EXIST );
        }
        return downloadResult;
    }

    /**
     * Callback variant restricted to the selected broker id: publicFileAsync is started for every
     * matching broker of every topic, so the callback may be called more than once. Here the pull
     * type is checked before the raft filter rather than after it.
     */
    protected void pullFileMessageImpl(BrokerSelector brokerInfo, String path, PullType pullType, long offset, long timeout,
                                    DownloadCallback callback, TLQConsumerPullInner consumer ) throws TLQClientException, InterruptedException, RemotingException, TLQBrokerException, IOException {
        //客户端 运行中状态判断
        this.isRunning();

        Validators.checkConsumerPullMode( consumer  );
        Validators.checkConsumerModeType( consumer , pullType  );

        if( callback == null ){
            log.error("pull file message DownloadCallback is null" );
            throw new TLQClientException("pull file message DownloadCallback is null", null);
        }
        //更新消息路由对象 数据
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfosMap = fetchSubscribeMessageQueues(consumer.getSubscriptionInner() ,  consumer.getDomain(), consumer.getModeType() ,consumer.getPutGet()
		    ,consumer.getConsumerId(),consumer.getConsumerGroupName(), consumer.getSubscribeType() );

        Validators.checkPullMessageType(brokerInfosMap, pullType);

        filterRaftNode( brokerInfosMap,consumer.getModeType(),consumer.getDomain(), false);
        Iterator<Entry<String, Set<TopicBrokerInfo>>> it = brokerInfosMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Set<TopicBrokerInfo>> entry = it.next();

            if(entry.getValue() == null || entry.getValue().isEmpty()){
                log.error("pull file message broker is null" );
                throw new TLQClientException("pull file message broker is null", null);
            }
            List<TopicBrokerInfo> infoList = entry.getValue().stream().filter(o->o.getBrokerId() == brokerInfo.getBrokerId()).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(infoList)){
                log.error("consumer No route info of domain [" + consumer.getDomain() + "] and topic/queue [" + entry.getKey() + "]");
                continue;
            }
            path = Validators.checkConsumerFilePath( path );
            long consumerOffset = getConsumerOffset(pullType, offset);
            for(TopicBrokerInfo broker : infoList){
                publicFileAsync(path, pullType, consumerOffset, broker, consumer, timeout, callback);
            }
        }
    }

    /**
     * Synchronous pull from the selected broker id only; topics without it are logged and skipped,
     * the first FOUND result is returned, and no per-message ack data is stored for acknowledge on
     * this path.
     */
    protected PullResult pullMessageImpl(BrokerSelector brokerInfo, PullType pullType, long offset,
                                         int maxNums, long timeout, TLQConsumerPullInner consumer)
            throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {

        PullResult pullResult = null;
        //客户端 运行中状态判断
        this.isRunning();
        if(mQClientFactory.getClientConfig().isAllowCreateTopicDelayed() && !checkeTopic( consumer.getSubscriptionInner() )){
            return new PullResult(PullStatus.NO_NEW_MSG, subRule);
        }

        Validators.checkConsumerPullMode( consumer  );
        Validators.checkConsumerModeType( consumer , pullType  );

        long consumerOffset = getConsumerOffset( pullType, offset );

        //更新消息路由对象 数据
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfosMap = fetchSubscribeMessageQueues(consumer.getSubscriptionInner() ,  consumer.getDomain(),consumer.getModeType() ,consumer.getPutGet()
		    ,consumer.getConsumerId(),consumer.getConsumerGroupName(), consumer.getSubscribeType()  );

        //对 RAFT 节点  和 普通服务节点 进行过滤
        filterRaftNode( brokerInfosMap , consumer.getModeType(),consumer.getDomain(), true  );

        Validators.checkPullMessageType( brokerInfosMap , pullType  );

        //校验 拉取最大条数
        maxNums = Validators.checkPullMaxNums( consumer , maxNums  );

        Iterator<Entry<String, Set<TopicBrokerInfo>>> it = brokerInfosMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Set<TopicBrokerInfo>> entry = it.next();
            List<TopicBrokerInfo> infoList = entry.getValue().stream().filter(o->o.getBrokerId() == brokerInfo.getBrokerId()).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(infoList)){
                log.error("consumer No route info of domain [" + consumer.getDomain() + "] and topic/queue [" + entry.getKey() + "]");
                continue;
            }
            for(TopicBrokerInfo broker : infoList){
                pullResult =  publicPullSync(pullType, consumerOffset, broker, consumer, maxNums, timeout);
                if (pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
                    return pullResult;
                }
            }
        }
        if(pullResult == null){
            pullResult = new PullResult(PullStatus.NO_NEW_MSG);
        }
        return pullResult;
    }

    /**
     * Finds one broker with the selected id among the routes of the given topics, then asks the
     * client instance for begin or end offsets of all the topics from that broker. Routing time
     * comes out of the budget: timeOutMs 5000 with 1200 ms spent routing leaves 3800 ms, and
     * routing slower than the budget completes the future with a RequestTimeoutException of code
     * 100.
     */
    protected CompletableFuture<Map<TopicPartition, Long>> fetchBeginOrEndOffsets(String domain, BrokerSelector brokerSelector, Collection<String> topics, TLQConsumerPullInner consumer, int timeOutMs, boolean fetchBeginOffset) {
        CompletableFuture<Map<TopicPartition, Long>> result = new CompletableFuture<>();
        try {
            this.isRunning();
            Long start = System.currentTimeMillis();
            Optional<TopicBrokerInfo> routerByTopicsAndBrokerSelector = getRouterByTopicsAndBrokerSelector(brokerSelector, topics.iterator(), consumer);
            // No matching broker in any topic gives a 10011 client exception, which the catch
            // below turns into exceptional completion.
            TopicBrokerInfo topicBrokerInfo = routerByTopicsAndBrokerSelector.orElseThrow(() -> new TLQClientException(10011, "路由查询失败"));
            //查询路由花费的时间
            long cost = System.currentTimeMillis() - start;
            if (cost > timeOutMs) {
                result.completeExceptionally(new RequestTimeoutException(100, "find router time out in fetch beginning or end offset"));
                return result;
            }
            CompletableFuture<Map<TopicPartition, Long>> res = this.mQClientFactory.fetchBeginOrEndOffsetAsync(topicBrokerInfo, topics, domain, consumer.getClientId(), (int) (timeOutMs - cost), fetchBeginOffset);
            // The inner future's outcome is copied into the returned one, so callers see either
            // the offset map or the request's error.
            res.whenComplete((d, e) -> {
                if (e != null) {
                    result.completeExceptionally(e);
                } else {
                    result.complete(d);
                }
            });
        } catch (TLQClientException | RemotingSendRequestException | RemotingConnectException | RemotingTimeoutException | InterruptedException e) {
            // The listed checked exceptions, the not-running state included, complete the future
            // exceptionally instead of being thrown; unchecked ones, such as
            // NoSuchElementException for an empty topic collection, are not caught here.
            result.completeExceptionally(e);
        }
        return result;
    }

    /**
     * Consumes topics from the shared iterator one at a time: each gets a single-entry
     * subscription table, its routes are fetched and raft-filtered with isBuff true, and the first
     * broker whose id equals the selector's is returned. If none matches and topics remain, it
     * recurses with the same iterator; for t1 with brokers 3 and 5 and t2 with 7, selector 7
     * returns the t2 broker. An exhausted list yields an empty Optional, and a topic without
     * routes makes filterRaftNode throw.
     */
    private Optional<TopicBrokerInfo> getRouterByTopicsAndBrokerSelector(BrokerSelector brokerSelector, Iterator<String> topics, TLQConsumerPullInner consumer) throws TLQClientException, RemotingSendRequestException, RemotingConnectException, RemotingTimeoutException, InterruptedException {
        SubscriptionData subscriptionData = new SubscriptionData();
        String topic = topics.next();
        subscriptionData.setTopicOrQueue(topic);
        ConcurrentMap<String, SubscriptionData> suTable = new ConcurrentHashMap<>();
        suTable.put(topic, subscriptionData);
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfosMap = fetchSubscribeMessageQueues(suTable, consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        filterRaftNode(brokerInfosMap, consumer.getModeType(), consumer.getDomain(), true);
        Iterator<Map.Entry<String, Set<TopicBrokerInfo>>> it = brokerInfosMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Set<TopicBrokerInfo>> entry = it.next();
            Optional<TopicBrokerInfo> topicBrokerInfo = entry.getValue().stream().filter(b -> Objects.equals(Long.valueOf(b.getBrokerId()), Long.valueOf(brokerSelector.getBrokerId()))).findAny();
            if (topicBrokerInfo.isPresent()) {
                return topicBrokerInfo;
            } else if (!topics.hasNext()) {
                return Optional.empty();
            }
        }
        return getRouterByTopicsAndBrokerSelector(brokerSelector, topics, consumer);
    }

    /**
     * Same routing and budget handling as fetchBeginOrEndOffsets, with the keys of
     * topicToTimestamp used as the topics; the whole map is then sent to the one selected broker.
     */
    public CompletableFuture<Map<TopicPartition, OffsetAndTimestamp>> fetchTimestampOffsetAsync(String domain, BrokerSelector brokerSelector, Map<String, Integer> topicToTimestamp, TLQConsumerPullInner consumer, int timeOutMs) {
        CompletableFuture<Map<TopicPartition, OffsetAndTimestamp>> result = new CompletableFuture<>();
        try {
            this.isRunning();
            long start = System.currentTimeMillis();
            Optional<TopicBrokerInfo> routerByTopicsAndBrokerSelector = getRouterByTopicsAndBrokerSelector(brokerSelector, topicToTimestamp.keySet().iterator(), consumer);
            TopicBrokerInfo topicBrokerInfo = routerByTopicsAndBrokerSelector.orElseThrow(() -> new TLQClientException(10011, "路由查询失败"));
            //查询路由花费的时间
            long cost = System.currentTimeMillis() - start;
            if (cost > timeOutMs) {
                result.completeExceptionally(new RequestTimeoutException(100, "find router time out in fetch offset by timestamp"));
                return result;
            }
            CompletableFuture<Map<TopicPartition, OffsetAndTimestamp>> res = this.mQClientFactory.fetchTimestampOffsetAsync(topicBrokerInfo, topicToTimestamp, domain, consumer.getClientId(), (int) (timeOutMs - cost));
            res.whenComplete((d, e) -> {
                if (e != null) {
                    result.completeExceptionally(e);
                } else {
                    result.complete(d);
                }
            });
        } catch (TLQClientException | RemotingSendRequestException | RemotingConnectException | RemotingTimeoutException | InterruptedException e) {
            result.completeExceptionally(e);
        }
        return result;
    }

    /**
     * Same routing and budget pattern for reading committed offsets; the group passed in, not the
     * consumer's own group, is used in the request.
     */
    public CompletableFuture<Map<TopicPartition, TopicCommitOffset>> committed(String domain, BrokerSelector brokerSelector, String consumerGroup, Collection<String> topics, int timeOutMs, TLQConsumerPullInner consumer) {
        CompletableFuture<Map<TopicPartition, TopicCommitOffset>> future = new CompletableFuture<>();
        try {
            this.isRunning();
            long start = System.currentTimeMillis();
            Optional<TopicBrokerInfo> routerByTopicsAndBrokerSelector = getRouterByTopicsAndBrokerSelector(brokerSelector, topics.iterator(), consumer);
            TopicBrokerInfo topicBrokerInfo = routerByTopicsAndBrokerSelector.orElseThrow(() -> new TLQClientException(10011, "路由查询失败"));
            //查询路由花费的时间
            long cost = System.currentTimeMillis() - start;
            if (cost > timeOutMs) {
                future.completeExceptionally(new RequestTimeoutException(100, "find router time out in fetch committed offset"));
                return future;
            }
            CompletableFuture<Map<TopicPartition, TopicCommitOffset>> result = this.mQClientFactory.fetchCommittedOffsetAsync(domain, topicBrokerInfo, consumerGroup, topics, (int) (timeOutMs - cost), consumer.getClientId());
            result.whenComplete((res, err) -> {
                if (err != null) {
                    future.completeExceptionally(err);
                } else {
                    future.complete(res);
                }
            });
        } catch (TLQClientException | RemotingSendRequestException | RemotingConnectException | RemotingTimeoutException | InterruptedException e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Same routing and budget pattern for committing offsets, with the map's keys used for
     * routing; every exception is caught here, so even unchecked ones complete the future
     * exceptionally.
     */
    public CompletableFuture<Map<TopicPartition, TopicCommitOffset>> commitOffset(String domain, BrokerSelector brokerSelector, String groupId, Map<String, TopicCommitOffset> topicOffsetMap, int timeOutMs, TLQConsumerPullInner consumer) {
        CompletableFuture<Map<TopicPartition, TopicCommitOffset>> future = new CompletableFuture<>();
        try {
            this.isRunning();
            long start = System.currentTimeMillis();
            Optional<TopicBrokerInfo> routerByTopicsAndBrokerSelector = getRouterByTopicsAndBrokerSelector(brokerSelector, topicOffsetMap.keySet().iterator(), consumer);
            TopicBrokerInfo topicBrokerInfo = routerByTopicsAndBrokerSelector.orElseThrow(() -> new TLQClientException(10011, "路由查询失败"));
            //查询路由花费的时间
            long cost = System.currentTimeMillis() - start;
            if (cost > timeOutMs) {
                future.completeExceptionally(new RequestTimeoutException(100, "find router time out in commit offset"));
                return future;
            }
            this.mQClientFactory.commitOffsetAsync(topicBrokerInfo, domain, groupId, topicOffsetMap, (int) (timeOutMs - cost), consumer.getClientId()).whenComplete((res, err) -> {
                if (err != null) {
                    future.completeExceptionally(err);
                } else {
                    future.complete(res);
                }
            });
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * <p> 关注单topic </p>
     *
     * @param subTable 订阅topic
     * @param tlqPullConsumer 消费者
     * @param timeout 超时时间
     */
    public Set<QueryGroupProgressResult> getConsumerProgress(ConcurrentMap<String,SubscriptionData> subTable,
                                                             TLQPullConsumerImpl tlqPullConsumer, long timeout)throws TLQClientException,InterruptedException,RemotingConnectException, TLQBrokerException,RemotingTimeoutException, RemotingSendRequestException{

        // Only a single subscription is accepted; an empty table makes iterator().next() throw
        // NoSuchElementException.
        if(subTable.size() > 1){
            throw new TLQClientException("订阅多个主题时请需指定topic获取消费进度。",null);
        }
        return getConsumerProgress( subTable , tlqPullConsumer , timeout, subTable.keySet().iterator().next() );
    }

    /**
     * <p> 获得消费组消息的进度 </p>
     *
     * @param subTable 订阅主题
     * @param tlqPullConsumer 消费者
     * @param timeout 超时时间
     * @param topic 主题
     */
    public Set<QueryGroupProgressResult> getConsumerProgress(ConcurrentMap<String,SubscriptionData> subTable,
                                                             TLQPullConsumerImpl tlqPullConsumer, long timeout, String topic)throws TLQClientException,InterruptedException,RemotingConnectException, TLQBrokerException,RemotingTimeoutException, RemotingSendRequestException{

        Set<QueryGroupProgressResult> resultSet = new HashSet<>();
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoSet = fetchSubscribeMessageQueues(subTable ,  tlqPullConsumer.getDomain(), tlqPullConsumer.getModeType() ,tlqPullConsumer.getPutGet()
                ,tlqPullConsumer.getConsumerId(),tlqPullConsumer.getConsumerGroupName(), tlqPullConsumer.getSubscribeType() );
        // Progress is queried from every broker of the matching topic only; entries for other
        // topics are skipped, and each broker's address comes from findBrokerAddressInPublish.
        if(brokerInfoSet.size() > 0){
            Iterator<Entry<String, Set<TopicBrokerInfo>>> it = brokerInfoSet.entrySet().iterator();
            while ( it.hasNext() ) {
                Entry<String, Set<TopicBrokerInfo>> entry = it.next();
                if( !entry.getKey().equals( topic ) ){
                    continue;
                }
                //根据主题分组
                for( TopicBrokerInfo tb:entry.getValue()){
                    resultSet.add(mQClientFactory.getMQClientAPIImpl().getConsumerProgress(mQClientFactory.findBrokerAddressInPublish(tb),
                            tlqPullConsumer.getDomain(), entry.getKey(), tlqPullConsumer.getConsumerGroupName(), timeout) );
                }
            }
        }
        return resultSet;
    }

    /**
     * <p> 获得消费者消息消费进度 </p>
     *
     * @param tbList  要查询的broker节点列表
     * @param subTable 订阅主题
     * @param tlqPullConsumer 消费者
     * @param timeout 超时时间
     */
    public Set<QueryGroupProgressResult> getConsumerProgress(List<Long> tbList,ConcurrentMap<String, SubscriptionData> subTable,
                                                             TLQPullConsumerImpl tlqPullConsumer, long timeout)throws InterruptedException, RemotingConnectException, TLQBrokerException, RemotingTimeoutException, RemotingSendRequestException, TLQClientException {

        Set<QueryGroupProgressResult> resultSet = new HashSet<>();
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoSet = fetchSubscribeMessageQueues(subTable ,  tlqPullConsumer.getDomain(), tlqPullConsumer.getModeType() ,tlqPullConsumer.getPutGet()
                ,tlqPullConsumer.getConsumerId(),tlqPullConsumer.getConsumerGroupName(), tlqPullConsumer.getSubscribeType() );
        if(brokerInfoSet.size() > 0){
            // tbMap is shared across topics and keeps, per broker id, the last broker info seen so
            // far; for each topic every requested id found in it is queried with that topic's
            // name, and ids not found are only logged.
            HashMap<Long,TopicBrokerInfo> tbMap = new HashMap<>();
            Iterator<Entry<String, Set<TopicBrokerInfo>>> it = brokerInfoSet.entrySet().iterator();
            while ( it.hasNext() ) {
                Entry<String, Set<TopicBrokerInfo>> entry = it.next();

                for( TopicBrokerInfo tb:entry.getValue()){
                    tbMap.put(tb.getBrokerId(),tb);
                }
                for( long brokerId: tbList ){
                    if(tbMap.get( brokerId ) !=null) {
                        resultSet.add(mQClientFactory.getMQClientAPIImpl().getConsumerProgress(mQClientFactory.findBrokerAddressInPublish(tbMap.get(brokerId)),
                                tlqPullConsumer.getDomain(), entry.getKey(), tlqPullConsumer.getConsumerGroupName(), timeout));
                    }else{
                        log.error("根据工作节点【"+brokerId+"】查不到broker路由信息！");
                    }
                }
            }
        }
        return resultSet;
    }

    public int getInFlightRequestsNum(){
        return mQClientFactory.getInFlightRequestsNum();
    }

    public int getMaxInFlightAsyncRequestsNum(){
        return mQClientFactory.getMaxInFlightAsyncRequestsNum();
    }

    public int getInFlightAsyncRequestsNum(){
        return mQClientFactory.getInFlightAsyncRequestsNum();
    }

    public String getSubRule() {
        return subRule;
    }

    /**
     * Manual ack for a message pulled with PullContinue; with auto commit on it does nothing.
     */
    public void acknowledge(Message message, TLQConsumerPullInner pullConsumer) throws TLQClientException, InterruptedException{
        if(pullConsumer.autoCommit()){
            return;
        }
        if(Validators.isEmpty(message.getMsgId())){
            throw new TLQClientException("message id不能为空！", null);
        }
        AckInfo ackInfo = messageOffsetStore.get(message.getMsgId());
        // No stored entry either means an unsupported case, queue mode or a file message, which
        // throws, or a message already acked or never stored, which only logs a warning.
        if(ackInfo == null){
            if(pullConsumer.getModeType().equals(ModeType.QUEUE) || Validators.checkMessageFile(message)){
                // 队列模式和文件消息暂不支持
                throw new TLQClientException("当前ack方法暂不支持点对点模式或文件消息！", null);
            }
            log.warn("消息可能被重复ack,messageId:[{}]", message.getMsgId());
            return;
        }
        // consumerCommitAck checks that the consumer is running, and the acked message id is then
        // removed from the local store.
        consumerCommitAck(ackInfo.getAck(), ackInfo.getBrokerInfo());
        // remove with key and value deletes the entry only while it still maps to this ackInfo, so
        // an entry replaced by a later pull of the same id is kept; if the commit throws, the
        // entry stays and the ack can be retried.
        messageOffsetStore.remove(message.getMsgId(), ackInfo);
    }

    /**
     * BY_TOPIC makes the pull loops take one broker per topic per pass, and any other policy
     * restores draining each topic in turn; the volatile flag is read at the start of each pull,
     * so the change applies from the next call.
     */
    public void setPullNodeRollPolicy(NodeRollPolicy rollPolicy){
        if(rollPolicy.equals(NodeRollPolicy.BY_TOPIC)){
            topicLevelRoundRobin = true;
        }else{
            topicLevelRoundRobin = false;
        }
    }
}
