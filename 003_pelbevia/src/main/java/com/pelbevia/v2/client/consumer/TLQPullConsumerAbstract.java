package com.pelbevia.v2.client.consumer;

import com.pelbevia.v2.client.admin.OffsetAndTimestamp;
import com.pelbevia.v2.client.admin.TopicPartition;
import com.pelbevia.v2.client.common.BrokerSelector;
import com.pelbevia.v2.client.common.CommunicationMode;
import com.pelbevia.v2.client.common.DirectPullData;
import com.pelbevia.v2.client.common.FilterAPI;
import com.pelbevia.v2.client.common.ModeType;
import com.pelbevia.v2.client.common.NodeRollPolicy;
import com.pelbevia.v2.client.common.RouteFilterPolicy;
import com.pelbevia.v2.client.common.ServiceState;
import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.consumer.common.ConsumeModel;
import com.pelbevia.v2.client.consumer.common.ConsumerAck;
import com.pelbevia.v2.client.consumer.common.ConsumerCommon;
import com.pelbevia.v2.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.v2.client.consumer.common.DownloadResponse;
import com.pelbevia.v2.client.consumer.common.PullType;
import com.pelbevia.v2.client.consumer.common.SubscribeType;
import com.pelbevia.v2.client.consumer.common.SubscriptionData;
import com.pelbevia.v2.client.consumer.common.TopicCommitOffset;
import com.pelbevia.v2.client.consumer.impl.TLQPullConsumerImpl;
import com.pelbevia.v2.client.consumer.rebalance.RebalanceImpl;
import com.pelbevia.v2.client.consumer.rebalance.RebalancePullImpl;
import com.pelbevia.v2.client.consumer.service.PullAPIWrapper;
import com.pelbevia.v2.client.consumer.store.OffsetStore;
import com.pelbevia.v2.client.consumer.store.ReadOffsetType;
import com.pelbevia.v2.client.exception.HTPException;
import com.pelbevia.v2.client.exception.RequestTimeoutException;
import com.pelbevia.v2.client.exception.TLQBrokerException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.factory.TLQClientInstance;
import com.pelbevia.v2.client.factory.TLQClientManager;
import com.pelbevia.v2.client.factory.TLQResetConsumerOffset;
import com.pelbevia.v2.client.message.Message;
import com.pelbevia.v2.client.message.MessageExt;
import com.pelbevia.v2.client.message.MessageOffset;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.remoting.common.IpUtils;
import com.pelbevia.v2.client.remoting.enums.ResponseCode;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.v2.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.v2.client.remoting.netty.ProtocolType;
import com.pelbevia.v2.client.utils.FileUtils;
import com.pelbevia.v2.client.utils.FileWriter;
import com.pelbevia.v2.client.utils.TopicUtils;
import com.pelbevia.v2.client.utils.Validators;
import com.pelbevia.v2.commons.collections.CollectionUtils;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

public abstract class TLQPullConsumerAbstract {
    private static Logger log = LoggerFactory.getLogger(TLQPullConsumerAbstract.class);

    /**
     * Lifecycle state: CREATE_JUST until start, START_FAILED while start runs (and afterwards if
     * it throws), RUNNING on success, SHUTDOWN_ALREADY after shutdown. Volatile so isRunning sees
     * updates made under the synchronized start and shutdown from other threads.
     */
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;

    /**
     * Client instance obtained from TLQClientManager in start; every broker call, ack and
     * registration in this class goes through it, so it is null before start.
     */
    protected TLQClientInstance mQClientFactory;

    /**
     * Built in start for the consumer group; wraps the actual pull, file pull and download
     * requests sent to brokers.
     */
    protected PullAPIWrapper pullAPIWrapper;

    /**
     * Store that fetchConsumeOffset and updateConsumeOffset read from and write to; the shown
     * start does not assign it.
     */
    protected OffsetStore offsetStore;

    //订阅表达式（主题匹配）
    private volatile String subRule;

    /**
     * Passed to ConsumerCommon.getConsumerQueueMap to decide how brokers are queued for polling;
     * true only after setPullNodeRollPolicy receives BY_TOPIC.
     */
    private volatile boolean topicLevelRoundRobin = false;

    /**
     * Rebalancer bound to this consumer; its subscription map holds the non-regex subscriptions
     * added by subscribe and subscribeBySql, it is configured with group, model, strategy and
     * client in start, and destroyed in shutdown from RUNNING.
     */
    protected final RebalanceImpl rebalanceImpl = new RebalancePullImpl(this);

    /**
     * Model consulted by consumerCommitAck and acknowledge; it is only set through
     * setMessageModel, and while it is null neither method sends anything.
     */
    protected ConsumeModel consumeModel;
    /**
     * Created in start; checkPullType uses it to reset the group's offset for PullEndContinue, and
     * shutdown calls clean on it when it exists.
     */
    protected TLQResetConsumerOffset tlqResetConsumerOffset;

    /**
     * Adds the single allowed subscription: a regex is kept only as subRule and matched to topics
     * during start, while a plain name is validated and stored in the rebalancer's subscription
     * map. checkSubscriptionRule runs first, so a second call fails whether the first stored a
     * regex or a plain topic.
     */
    public void subscribe(final String topicOrQueue) throws TLQClientException {
        checkSubscriptionRule();
        // The regex decision drives both the validator used and where the subscription lives;
        // subRule and the map are never both filled by this method.
        boolean isRegex = Validators.checkTopicIsRegex(topicOrQueue);
        if(isRegex){
            this.subRule = topicOrQueue;
            Validators.checkTopicRegex(topicOrQueue);
        }else {
            Validators.checkTopic(topicOrQueue);
            // The plain subscription is keyed by topic or queue name, so later lookups such as
            // fetchSubscribeMessageQueues and pullMessageImpl use that name as the map key.
            SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(topicOrQueue, isRegex);
            this.rebalanceImpl.getSubscriptionInnerMap().put(topicOrQueue, subscriptionData);
        }
    }


    /**
     * Stores a subscription that carries a filter expression; it skips checkSubscriptionRule and
     * puts into the same map, so an earlier entry for the same topic is replaced.
     */
    public void subscribeBySql(final String topicOrQueue, String expression) throws TLQClientException {
        Validators.checkTopic(topicOrQueue);
        SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(expression,topicOrQueue);
        this.rebalanceImpl.getSubscriptionInnerMap().put(topicOrQueue,subscriptionData);
    }

    /**
     * Synchronized so two threads cannot both pass CREATE_JUST. Only CREATE_JUST proceeds; every
     * other state throws. After the state switch, TCP consumers also fetch routes and start the
     * client's heartbeat, offset, rebalance, work and subscription-update tasks, so these run only
     * once the consumer is RUNNING.
     */
    public synchronized void start(ClientConfig clientConfig,TLQConsumerPullInner consumer) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        switch (this.serviceState) {
            case CREATE_JUST:
                // Rejected before any state change, so a missing name server address leaves the
                // consumer in CREATE_JUST and start can be called again.
                if(Validators.isEmpty(clientConfig.getNamesrvAddr())){
                    throw new TLQClientException("NamesrvAddr cannot be empty!",null);
                }
                log.info("the pull consumer [{}] start beginning.", consumer.getConsumerId());
                // Marked failed before any work so that an exception thrown by a later step leaves
                // START_FAILED, which makes a second start throw and lets shutdown take its
                // default cleanup branch.
                this.serviceState = ServiceState.START_FAILED;
                //检查pull消费者配置
                Validators.checkConsumerPullMode(consumer);
                //获取或创建客户端
                this.mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(clientConfig, consumer.getClientRegisterType());
                //检查配置
                this.checkConfig(consumer);
                // These objects depend on mQClientFactory, so they must follow
                // getOrCreateMQClientInstance; the rebalancer gets the same group, model and
                // strategy as the consumer.
                this.tlqResetConsumerOffset = new TLQResetConsumerOffset(this.mQClientFactory,clientConfig);
                this.pullAPIWrapper = new PullAPIWrapper(mQClientFactory, consumer.getConsumerGroupName());
                this.rebalanceImpl.setConsumerGroup(consumer.getConsumerGroupName());
                this.rebalanceImpl.setMessageModel(consumer.getMessageModel());
                this.rebalanceImpl.setAllocateMessageQueueStrategy(consumer.getAllocateStrategy());
                this.rebalanceImpl.setmQClientFactory(mQClientFactory);
                // Registration is keyed by consumer group; false means the group is already
                // registered with this client instance.
                boolean registerOK = mQClientFactory.registerConsumer(consumer.getConsumerGroupName(), consumer);
                if(!registerOK){
                    this.log.error("The pull consumer consumerGroupName [" + consumer.getConsumerGroupName() + "] has been created before, specify another name please.");
                    // Reset to CREATE_JUST rather than left at START_FAILED, so after choosing
                    // another group name the caller can retry start on this object.
                    this.serviceState = ServiceState.CREATE_JUST;
                    throw new TLQClientException("The pull consumer consumerGroupName[" + consumer.getConsumerGroupName()
                            + "] has been created before, specify another name please.",null);
                }
                // The client must be started before the regex lookup below, which queries the name
                // server through the client's chosen name server and API.
                this.mQClientFactory.start();
                //获取订阅主题的队列信息，配合订阅表达式
                TopicUtils.getTopicListByRegex(consumer.getSubscriptionInner(),this.getSubRule(),clientConfig,this.mQClientFactory.getChooseNamesrv()
                ,this.mQClientFactory.getMQClientAPIImpl());
                // Runs after the regex lookup; it accepts a non-empty subscription map or a
                // non-empty subRule and throws otherwise.
                this.checkSub(consumer);
                // Records the topics, domain, client id and group for this consumer id in the
                // client instance's relation table.
                this.mQClientFactory.setConsumerRelationTable(consumer.getConsumerId(),new ConsumerRelationInfo(consumer.getSubscriptionInner().keySet(),consumer.getDomain(),this.mQClientFactory.getClientId(),consumer.getConsumerGroupName()));
                log.info("the pull consumer [{}] start OK", consumer.getConsumerId());
                // Only reached when every earlier step returned normally.
                this.serviceState = ServiceState.RUNNING;
                break;
            // A repeated start, one after a failed start, and one after shutdown all end here with
            // an exception and no state change.
            case RUNNING:
            case START_FAILED:
            case SHUTDOWN_ALREADY:
                this.log.error("The PullConsumer service state not OK, maybe started once, "+ this.serviceState);
                throw new TLQClientException("The PullConsumer service state not OK, maybe started once, "+ this.serviceState,null);
        }

        // Route fetch and the background tasks are limited to TCP; other protocol types return
        // right after the state switch with no heartbeat or rebalance.
        if(ProtocolType.TCP == consumer.getProtocolType()){
            this.updateTopicSubscribeInfoWhenSubscriptionChanged(consumer.getSubscriptionInner(), consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
            this.mQClientFactory.startSendHeartbeat();
            this.mQClientFactory.startOffsetTask();
            this.mQClientFactory.rebalanceStart();
            this.mQClientFactory.startWorkScheduledTask();
            this.mQClientFactory.updateSubscriptionScheduledTask(subRule,consumer.getSubscriptionInner());
        }
    }

    /**
     * Returns true for a non-empty subscription table. For a null or empty one it throws unless
     * the client allows delayed topic creation, in which case it logs and returns false so callers
     * can answer NO_NEW_MSG instead of failing.
     */
    private boolean checkeTopic(ConcurrentMap<String, SubscriptionData> subscriptionInner) throws TLQClientException {
        if (subscriptionInner == null || subscriptionInner.size() == 0) {
            if (!this.mQClientFactory.getClientConfig().isAllowCreateTopicDelayed()) {
                throw new TLQClientException("Subscription information is empty! ",null);
            }
            log.info("Subscription information is empty!");
            return false;
        }
        return true;
    }

    /**
     * fromStore true reads only from the store; false prefers the in-memory offset and falls back
     * to the store. Throws unless RUNNING.
     */
    public MessageOffset fetchConsumeOffset(TopicBrokerInfo tb, boolean fromStore) throws TLQClientException {
        this.isRunning();
        return offsetStore.readOffset(tb, fromStore ? ReadOffsetType.READ_FROM_STORE : ReadOffsetType.MEMORY_FIRST_THEN_STORE);
    }

    /**
     * Hands the new offset for one broker route to the offset store; throws unless RUNNING.
     */
    public void updateConsumeOffset(final TopicBrokerInfo tb, final MessageOffset Offset) throws TLQClientException {
        this.isRunning();
        this.offsetStore.updateOffset(tb, Offset);
    }

    /**
     * Requires RUNNING, then asks the client instance for the brokers of each subscribed topic,
     * keyed by topic. Only subTable, domain, putGet, consumerId and groupName reach the client
     * call.
     */
    public ConcurrentMap<String, Set<TopicBrokerInfo>> fetchSubscribeMessageQueues(ConcurrentMap<String, SubscriptionData> subTable,String domain,ModeType modeType,int putGet,String consumerId,String groupName,SubscribeType subscribeType) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        this.isRunning();
        // The boolean is not used; the call matters only for its exception when the table is empty
        // and delayed topic creation is off.
        this.checkeTopic(subTable);
        return this.mQClientFactory.getTopicBrokerInfo(subTable,domain,putGet,consumerId,groupName);
    }

    /**
     * Fetches routes for the whole table and lets the client instance choose one broker among
     * those of the given topic; a null choice is turned into a TLQBrokerException with code 0.
     */
    protected TopicBrokerInfo getTopicBrokerInfo(ConcurrentMap<String, SubscriptionData> subTable, String domain, ModeType modeType, int putGet, String consumerId, String groupName, SubscribeType subscribeType, String topic) throws TLQClientException, TLQBrokerException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoMap = fetchSubscribeMessageQueues(subTable, domain, modeType, putGet, consumerId, groupName, subscribeType);
        TopicBrokerInfo mq = mQClientFactory.findBrokerAddrByTopic(new ArrayList<>(brokerInfoMap.get(topic)));
        if (mq == null) {
            throw new TLQBrokerException(0, "Route is empty!");
        }
        return mq;
    }

    private boolean registerConsumerAllBroker(Set<TopicBrokerInfo> brokerInfoSet, TLQConsumerPullInner consumer) throws TLQClientException {
        boolean register = true;
        return register;
    }

    /**
     * Runs once during a TCP start to fetch broker routes for the subscriptions; the returned map
     * is discarded by start.
     */
    private ConcurrentMap<String, Set<TopicBrokerInfo>> updateTopicSubscribeInfoWhenSubscriptionChanged(ConcurrentMap<String, SubscriptionData> subscriptionInner, String domain, ModeType modeType, int putGet, String consumerId, String groupName, SubscribeType subscribeType) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        ConcurrentMap<String, SubscriptionData> subTable = subscriptionInner;

        return this.mQClientFactory.getTopicBrokerInfo(subTable, domain, putGet, consumerId, groupName);
    }

    /**
     * A null subscription map always fails; an empty one passes only when a regex rule was
     * subscribed, since the regex topics may not be in the map yet.
     */
    protected void checkSub(TLQConsumerPullInner consumer) throws TLQClientException {
        if (null == consumer.getSubscriptionInner()) {
            log.error("Consumer subscription information is null");
            throw new TLQClientException("Consumer subscription information is null",null);
        }
        if (consumer.getSubscriptionInner().size() != 0 || !Validators.isEmpty(this.subRule)) {
            return;
        }
        log.error("Consumer subscription information is null");
        throw new TLQClientException("Consumer subscription information is null",null);
    }

    /**
     * Validates consumer id, group and wait interval, then enforces the model and pull type
     * pairing: broadcasting consumers must use PullOffset and clustering consumers must not.
     */
    private void checkConfig(TLQConsumerPullInner consumer) throws TLQClientException {
        Validators.checkConsumerId(consumer.getConsumerId());
        Validators.checkGroup(consumer.getConsumerGroupName());
        Validators.checkWaitInterval(consumer.getWaitInterval());

        switch (consumer.getMessageModel()) {
            // Example: BROADCASTING with PullContinue throws here; BROADCASTING with PullOffset
            // passes.
            case BROADCASTING:
                if(!PullType.PullOffset.equals(consumer.getPullType())){
                    log.error("BROADCASTING consumption does not support " +consumer.getPullType());
                    throw new TLQClientException("BROADCASTING consumption does not support " +consumer.getPullType(),null);
                }
                break;
            // The consumer is switched with setBroadCasting before the exception is thrown, so the
            // consumer object is already changed when start fails.
            case CLUSTERING:
                if(PullType.PullOffset.equals(consumer.getPullType())){
                    consumer.setBroadCasting();
                    log.error("CLUSTERING consumption does not support " +consumer.getPullType());
                    throw new TLQClientException("CLUSTERING consumption does not support " +consumer.getPullType(),null);
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Sends a manual ack to one broker, only when setMessageModel set CLUSTERING; for any other
	 * model the call returns without contacting the broker.
	 */
	public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo brokerInfo) throws InterruptedException, TLQClientException {
        this.isRunning();
        // A null ack is rejected with InterruptedException before any broker call, not with
        // TLQClientException.
        if(consumerAck == null)throw new InterruptedException("consumerAck is null");
        if(ConsumeModel.CLUSTERING.equals(this.consumeModel)){
            this.mQClientFactory.consumerAck(brokerInfo,consumerAck);
        }
	}

    /**
     * Acks a single message through the client instance for clustering consumers; it does not
     * check RUNNING, and an HTPException from the client is rethrown unchecked inside a
     * RuntimeException.
     */
    public void acknowledge(Message message) throws TLQClientException, InterruptedException {
        if(ConsumeModel.CLUSTERING.equals(this.consumeModel)){
            try {
                this.mQClientFactory.acknowledge(message);
            } catch (HTPException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected DownloadResult pullFileMessageSyncImpl(String path, PullType pullType, long offset,final TLQConsumerPullInner consumer, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        DownloadResult downloadResult = null;
        return downloadResult;
    }

    /**
     * Synchronous file pull: register with the broker, send the first pull, check that the elapsed
     * time is still within timeout, then let downloadFile fetch the rest with the remaining
     * budget. A connection failure on the first pull returns null instead of throwing.
     */
    private DownloadResult publicFileSync(String path, PullType pullType, MessageOffset consumerOffset, TopicBrokerInfo brokerInfo, final TLQConsumerPullInner consumer, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        // Registration must succeed before the pull; a false result is reported as
        // RemotingTooMuchRequestException so callers handle it like an overloaded broker.
        if (!mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer)) {
            throw new RemotingTooMuchRequestException("consumer [" + consumer.getConsumerId() + "] register broker [" + brokerInfo + "] fail !");
        }
        long beginTimestampFirst = System.currentTimeMillis();
        long beginTimestampPrev = beginTimestampFirst;
        PullFileResult pullResult = null;
        try {
            // Requests one file message starting from consumerOffset, synchronously, with no
            // callback.
            pullResult = this.pullAPIWrapper.pullFileMessageKernelImpl(brokerInfo, this.mQClientFactory.getClientId(), consumer ,1, consumerOffset, timeout, CommunicationMode.SYNC, null);
        } catch (Exception e) {
            if (e instanceof TLQBrokerException) {
                TLQBrokerException brokerException = (TLQBrokerException) e;
                // When the broker says the consumer is not registered, the broker is dropped from
                // the consumer's registration table so a later consumerRegisterToBroker call
                // registers again.
                if (ResponseCode.CB_CONSUMER_NOT_REGISTER.getStateCode() == brokerException.getResponseCode()) {
                    this.mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(), brokerInfo);
                }
            }
            // Connection failures are swallowed into a null result so the caller can try another
            // broker; any other exception is rethrown.
            if (e instanceof RemotingConnectException) {
                return null;
            }
            throw e;
        }
        beginTimestampPrev = System.currentTimeMillis();
        // Example: timeout 5000 ms and the first pull took 1200 ms gives costTime 1200, which is
        // within budget, and downloadFile receives 3800 ms.
        long costTime = beginTimestampPrev - beginTimestampFirst;
        if (timeout < costTime) {
            throw new RemotingTooMuchRequestException("pullFileMessageSyncImpl call timeout");
        }
        if (pullResult != null) {
            int dataSize = pullResult.getData() == null ? 0 : pullResult.getData().length;
            log.info("consumer first pulled file from broker [{}] with file name [{}], file hash [{}], actual file size [{}], pulled data size [{}]", IpUtils.getAddr(brokerInfo), pullResult.getFileName(), pullResult.getHash(), pullResult.getRealFileSize(), dataSize);
        }
        // downloadFile gets only what is left of the caller's timeout, so the first pull and all
        // range downloads share one budget.
        DownloadResult downloadResult = this.downloadFile(pullResult, path, timeout - costTime, brokerInfo, consumer, pullType);
        return downloadResult;
    }

    protected void pullFileMessageAsyncImpl(String path, PullType pullType, long offset,final TLQConsumerPullInner consumer, long timeout, final DownloadCallback callback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {

    }

    /**
     * Removes brokers from the given set in place according to the policy: raft brokers under
     * ONLY_NORMAL_SERVER, non-raft brokers under ONLY_RAFT_SERVER. It throws only when raft
     * brokers were removed and nothing is left; a set emptied by ONLY_RAFT_SERVER is returned
     * empty without an error.
     */
    protected Set<TopicBrokerInfo> handleRaftNode(Set<TopicBrokerInfo> list, RouteFilterPolicy policy, TLQConsumerPullInner consumerPullInner, String topicOrQueue) throws TLQClientException {
        boolean filtered = false;
        if(CollectionUtils.isNotEmpty(list)){
            Iterator<TopicBrokerInfo> iterator = list.iterator();
            while(iterator.hasNext()){
                TopicBrokerInfo broker = iterator.next();
                // isRaft is compared as an int flag: 1 for raft brokers, 0 for normal ones; other
                // values are never removed.
                if(broker.isRaft() == 1 && policy.equals(RouteFilterPolicy.ONLY_NORMAL_SERVER)){
                    iterator.remove();
                    filtered = true;
                }
                if(broker.isRaft() == 0 && policy.equals(RouteFilterPolicy.ONLY_RAFT_SERVER)){
                    iterator.remove();
                }
            }
        }
        // Example: a set holding only raft brokers under ONLY_NORMAL_SERVER ends empty with
        // filtered true and throws; an already empty set leaves filtered false and is returned as
        // is.
        if( filtered && list.isEmpty()){
            log.error("No normal route info of domain:"+consumerPullInner.getDomain()+" and topic/queue: "+topicOrQueue+",raft broker not support file message or queue mode.");
            throw new TLQClientException("No normal route info of domain:"+consumerPullInner.getDomain()+" and topic/queue: "+topicOrQueue+",raft broker not support file message or queue mode.",null);
        }
        return list;
    }

    /**
     * Asynchronous counterpart of publicFileSync: registration is still checked on the calling
     * thread, while the timeout check, logging, downloadFile and the user callback run inside the
     * pull callback.
     */
    private void publicFileAsync(String path, PullType pullType,MessageOffset consumerOffset,TopicBrokerInfo brokerInfo,final TLQConsumerPullInner consumer,long timeout,final DownloadCallback callback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException{
        if(!this.mQClientFactory.consumerRegisterToBroker(brokerInfo,consumer)){
            throw new RemotingTooMuchRequestException("consumer [" + consumer.getConsumerId() + "] register broker [" + brokerInfo + "] fail !");
        }
        long beginTimestampFirst = System.currentTimeMillis();
        // A one-element array lets the anonymous callback update the timestamp, since captured
        // locals must be effectively final.
        long[] beginTimestampPrev = {beginTimestampFirst};
        this.pullAPIWrapper.pullFileMessageKernelImpl(brokerInfo, this.mQClientFactory.getClientId(),consumer,1,  consumerOffset, timeout, CommunicationMode.ASYNC,
                new PullFileCallback() {
            @Override
            public void onSuccess(PullFileResult pullResult) {
                try {
                    // The elapsed time is measured when the callback fires, so time spent waiting
                    // for the broker counts against timeout.
                    beginTimestampPrev[0] = System.currentTimeMillis();
                    long costTime = beginTimestampPrev[0] - beginTimestampFirst;
                    if (timeout < costTime) {
                        throw new RemotingTooMuchRequestException("pullFileMessageSyncImpl call timeout");
                    }
                    if (pullResult != null) {
                        int dataSize = pullResult.getData() == null ? 0 : pullResult.getData().length;
                        log.info("consumer first pulled file from broker [{}] with file name [{}], file hash [{}], actual file size [{}], pulled data size [{}]", IpUtils.getAddr(brokerInfo), pullResult.getFileName(), pullResult.getHash(), pullResult.getRealFileSize(), dataSize);
                    }
                    DownloadResult downloadResult = downloadFile(pullResult, path,timeout-costTime,brokerInfo,consumer,pullType);
                    callback.onSuccess(downloadResult);
                } catch (Exception e) {
                    // Any failure in the success path, including the timeout and download errors,
                    // is passed to the user's onException rather than thrown to the pulling
                    // thread.
                    callback.onException(e);
                }
            }

            @Override
            public void onException(Throwable e) {
                // Same registration cleanup as the synchronous path, so the next pull re-registers
                // with that broker; the error is then passed on unchanged.
                if (e instanceof TLQBrokerException) {
                    TLQBrokerException brokerException = (TLQBrokerException) e;
                    if (ResponseCode.CB_CONSUMER_NOT_REGISTER.getStateCode() == brokerException.getResponseCode()) {
                        mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(), brokerInfo);
                    }
                }
                callback.onException(e);
            }
        });
    }

    /**
     * Writes a pulled file to disk and builds the result. FOUND means the first pull carried the
     * data and it is written in one piece; a missing name, or a missing hash while MD5 checking is
     * on, yields DOWNLOAD_FILE_NOT_EXIST and deletes the file; otherwise the rest is fetched in
     * ranges. Afterwards an ack may be sent to the broker.
     */
    private DownloadResult downloadFile(PullFileResult pullResult, String path, long timeout, TopicBrokerInfo brokerInfo,final TLQConsumerPullInner consumer,PullType pullType) throws RemotingException, InterruptedException, IOException, TLQClientException, TLQBrokerException {

        DownloadResult result = new DownloadResult(DownloadFileStatus.DOWNLOAD_FAILED);
        long beginTimestampPrev = System.currentTimeMillis();
        long endTimestamp = beginTimestampPrev;
        // rename is false, so the file keeps the broker's name under path; getPathFile throws if
        // it resolves outside path or already exists with the full size.
        File file = getPathFile(path,pullResult.getFileName(),pullResult.getRealFileSize(),false);
        // APPEND means bytes are added after whatever the file already holds, which is what allows
        // the range loop below to resume from file.length().
        FileChannel fileChannel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        if(pullResult.getPullStatus() ==  PullStatus.FOUND){
            FileUtils.writeFile(fileChannel,pullResult.getData());
            result = new DownloadResult(DownloadFileStatus.DOWNLOAD_OK,pullResult.getMsgHeader(),pullResult.getMsgAttr(),pullResult.getFileAttr(),
                    pullResult.getHash(),pullResult.getFileName(),pullResult.getRealFileSize(),pullResult.getOriginalSize(),pullResult.getMinConsumeQueueOffset(),pullResult.getMaxConsumeQueueOffset(),pullResult.getConsumeHistoryOffset(),pullResult.getFileId(),pullResult.getMsgId());
        } else if(Validators.isEmpty(pullResult.getFileName()) || (Validators.isEmpty(pullResult.getHash()) && this.mQClientFactory.getClientConfig().isCheckFileMD5())){
            // Checked only when the status is not FOUND: without a file name, or without a hash
            // while MD5 checking is enabled, the download cannot go on, so the empty file created
            // by getPathFile is removed.
            result = new DownloadResult(DownloadFileStatus.DOWNLOAD_FILE_NOT_EXIST,pullResult.getMsgHeader(),pullResult.getMsgAttr(),pullResult.getFileAttr(),
                    pullResult.getHash(),pullResult.getFileName(),pullResult.getRealFileSize(),pullResult.getOriginalSize(),pullResult.getMinConsumeQueueOffset(),pullResult.getMaxConsumeQueueOffset(),pullResult.getConsumeHistoryOffset(),pullResult.getFileId(),pullResult.getMsgId());
            file.delete();
        }else{
            // Starting at the existing length resumes a partial file: a file of 4194304 bytes left
            // by an earlier attempt makes the first request start at 4194304 instead of 0.
            long position  = file.length();
            // Range size of 4 MiB (4 × 1024 × 1024 bytes); it shrinks for the last range so no
            // request passes the real file size.
            long donwnloadSize = 4194304L;
            int pullFileTotal = 1;
            FileWriter fileWriter = new FileWriter(fileChannel);
            // Loops until the next offset reaches the real file size; the offset is taken from the
            // broker's reply, not from the size requested.
            while (position < pullResult.getRealFileSize()){
                endTimestamp = System.currentTimeMillis();
                long costTime = endTimestamp - beginTimestampPrev;
                // Checked before each range, so a slow download throws after the range that used
                // up the budget, not in the middle of one.
                if(timeout < costTime){
                    throw new RemotingTooMuchRequestException("pullFileMessageSyncImpl call timeout");
                }
                log.info("consumer pulled file information for the [{}] time, beginOffset [{}], endOffset [{}], fileId [{}]",pullFileTotal,position,position+donwnloadSize,pullResult.getFileId());
                pullFileTotal ++;
                // Each request asks for [position, position + donwnloadSize) with the remaining
                // time as its timeout.
                DownloadResponse downloadResponse = this.pullAPIWrapper.downloadFileRequest(brokerInfo, pullResult.getMsgId(), pullResult.getFileName(), consumer.getConsumerId(), position, position + donwnloadSize, pullResult.getFileId(), timeout - costTime);
                fileWriter.put(downloadResponse.getData());
                // Example with real size 10000000, starting at 0, and replies ending where asked:
                // ranges [0, 4194304) and [4194304, 8388608), then the size drops to 1611392 for
                // [8388608, 10000000), and the loop stops.
                position = downloadResponse.getEndFileOffset();
                if(pullResult.getRealFileSize() - position < donwnloadSize){
                    donwnloadSize = pullResult.getRealFileSize() - position;
                }
            }
            // Flushes whatever the writer still buffers; a result of DOWNLOAD_OK is built only
            // after this returns.
            fileWriter.endWrite();
            result = new DownloadResult(DownloadFileStatus.DOWNLOAD_OK,pullResult.getMsgHeader(),pullResult.getMsgAttr(),pullResult.getFileAttr(),
                    pullResult.getHash(),pullResult.getFileName(),pullResult.getRealFileSize(),pullResult.getOriginalSize(),pullResult.getMinConsumeQueueOffset(),pullResult.getMaxConsumeQueueOffset(),pullResult.getConsumeHistoryOffset(),pullResult.getFileId(),pullResult.getMsgId());
        }
        // Acks only successful downloads, and then only for queue mode, topic mode with
        // PullContinue or PullEndContinue, or any file whose original size is over 4 MiB.
        if(result.getStatus() == DownloadFileStatus.DOWNLOAD_OK && (ModeType.QUEUE == consumer.getModeType() || (consumer.getModeType() == ModeType.TOPIC && PullType.PullContinue == pullType) || (consumer.getModeType() == ModeType.TOPIC && PullType.PullEndContinue == pullType) || result.getOriginalSize() > 4194304L)){
            ConsumerAck consumerAck = new ConsumerAck();
            consumerAck.setClientId(this.mQClientFactory.getClientId());
            consumerAck.setConsumerId(consumer.getConsumerId());
            // Queue mode sends the header priority as the queue id, topic mode sends the header's
            // queue id; one ack covers the offset range returned by the first pull.
            if(consumer.getModeType() == ModeType.QUEUE){
                consumerAck.setQueueId(pullResult.getMsgHeader().getPriority());
            }else{
                consumerAck.setQueueId(pullResult.getMsgHeader().getQueueID());
            }
            consumerAck.setMinConsumeQueueOffset(pullResult.getMinConsumeQueueOffset());
            consumerAck.setMaxConsumeQueueOffset(pullResult.getMaxConsumeQueueOffset());
            consumerAck.setConsumeHistoryOffset(pullResult.getConsumeHistoryOffset());
            consumerAck.setAckNum(1);
            consumerAck.setDomain(consumer.getDomain());
            consumerAck.setGroupName(consumer.getConsumerGroupName());
            this.mQClientFactory.consumerAck(brokerInfo, consumerAck);
        }
        return result;
    }

    /**
     * Guard used by nearly every public operation; anything but RUNNING, including START_FAILED
     * and SHUTDOWN_ALREADY, throws.
     */
    protected void isRunning() throws TLQClientException {
        if (this.serviceState != ServiceState.RUNNING) {
            this.log.error("The consumer is not in running status, " + this.serviceState);
            throw new TLQClientException("The consumer is not in running status, " + this.serviceState,null);
        }
    }

    /**
     * Resolves the target file under path, refuses names that escape the directory, creates
     * missing parent directories, and creates the file if absent. An existing file is reused
     * unless its length already equals fileSize, which throws.
     */
    private File getPathFile(String path, String fileName, long fileSize, boolean rename) throws IOException {
        String newFileName = "";
        if(rename){
            // With rename the broker's name is replaced by a random UUID and only the suffix that
            // FileUtils extracts is kept.
            newFileName = path +File.separatorChar+ UUID.randomUUID().toString()+FileUtils.getFileSuffix(fileName);
        }else {
            newFileName = path +File.separatorChar+ fileName;
        }
        File file = new File(newFileName);
        File baseDir = new File(path + File.separatorChar).getCanonicalFile();
        File canonicalFile = file.getCanonicalFile();
        // Comparing canonical paths catches ".." and links. Example: path "/data" and fileName
        // "../x" resolve to "/x", not under "/data", so IOException; an empty fileName resolves to
        // "/data" itself and is also rejected.
        if (!canonicalFile.toPath().startsWith(baseDir.toPath()) || canonicalFile.toPath().equals(baseDir.toPath())) {
            throw new IOException("file 【" + fileName + "】is not located in directory 【" + path + "】");
        }
        File fileParent = file.getParentFile();
        // Parents are created from the non-canonical file, which is fine because the canonical
        // check above already placed it inside path.
        if(!fileParent.exists()){
            fileParent.mkdirs();
        }
        if(file.exists()){
           // A same-size file is taken as already downloaded; a shorter one is kept so the range
           // loop can append to it.
           if(file.length() == fileSize){
               throw new IOException("file 【" + path +File.separatorChar+fileName+"】already exist ");
           }
        }else {
            // The file must exist before downloadFile opens it, since the channel is opened with
            // WRITE and APPEND but without CREATE.
            file.createNewFile();
        }
        return file;
    }

    /**
     * Synchronous pull: validate, compute the offset, find routes, then poll brokers topic by
     * topic until one returns FOUND. If none does and suspendTimeout is at least 1000 ms, it sends
     * one long-poll request to the last broker tried. Returns NO_NEW_MSG when nothing is found and
     * no long poll was made.
     */
    protected PullResult pullMessageSyncImpl(PullType pullType, long offset, final TLQConsumerPullInner consumer, int maxNums,long suspendTimeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        PullResult pullResult = null;
        this.isRunning();
        // With delayed topic creation an empty subscription is not an error; the result carries
        // subRule so the caller knows which rule is still waiting for topics.
        if (this.mQClientFactory.getClientConfig().isAllowCreateTopicDelayed()) {
            boolean checked = this.checkeTopic(consumer.getSubscriptionInner());
            if (!checked) {
                return new PullResult(PullStatus.NO_NEW_MSG,this.subRule);
            }
        }
        Validators.checkConsumerPullMode(consumer);
        //检查consumeModel与pullType是否匹配
        Validators.checkConsumerModeType(consumer, pullType);
        // Example: PullContinue turns any offset into -1; PullOffset with 25 keeps 25; PullOffset
        // with -5 throws.
        long consumerOffset = this.getConsumerOffset(pullType,offset);
        MessageOffset messageOffset = new MessageOffset(consumerOffset, 0l);
        log.info("consumerOffset = "+consumerOffset);
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfos = this.fetchSubscribeMessageQueues(consumer.getSubscriptionInner(), consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        // Removes raft brokers or normal brokers from each route set in place, depending on mode;
        // isBuff true is passed on every pull path in this class.
        this.filterRaftNode(brokerInfos,consumer.getModeType(),consumer.getDomain(),true);
        int size = 0;
        maxNums = Validators.checkPullMaxNums(consumer,maxNums);
        // Must run after routes are fetched, because a PullEndContinue reset needs the broker map.
        this.checkPullType(consumer, pullType, offset, brokerInfos);
        // Builds one queue of brokers per topic; the topicLevelRoundRobin flag controls how
        // ConsumerCommon orders them.
        ConcurrentMap<String, BlockingQueue<TopicBrokerInfo>> queueMap = ConsumerCommon.getConsumerQueueMap(brokerInfos, topicLevelRoundRobin);
        TopicBrokerInfo brokerInfo= null;
        for(String topic : queueMap.keySet()){
            BlockingQueue<TopicBrokerInfo> queue = queueMap.get(topic);
            // Brokers are polled off the queue, so each one is tried at most once in this call; a
            // broker whose connection failed gives null and the loop moves on.
            while (!queue.isEmpty()){
                brokerInfo = queue.poll();
                pullResult = this.publicPullSync(pullType, messageOffset, brokerInfo, consumer, maxNums);
                // The first FOUND result ends the pull; processPullResult acks or saves offsets
                // depending on pullType and autoCommit.
                if(pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND){
                    processPullResult(pullResult, brokerInfo, pullType, consumer.autoCommit());
                    return pullResult;
                }
            }
        }
        // Reached when no broker was tried or every broker failed to connect; both cases are
        // reported as NO_NEW_MSG.
        if(pullResult == null) {
            pullResult = new PullResult(PullStatus.NO_NEW_MSG);
        }
        if(PullStatus.NO_NEW_MSG.equals(pullResult.getPullStatus())){
            // Example: suspendTimeout 1000 with at least one broker tried sends a long poll to the
            // last broker polled; 999 or an empty route table skips it.
            if(suspendTimeout > 999 && null != brokerInfo){
                pullResult = this.publicSuspendPullSync(messageOffset,brokerInfo,consumer,maxNums,suspendTimeout);
                if(pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
                    processPullResult(pullResult, brokerInfo, pullType, consumer.autoCommit());
                    return pullResult;
                }
            }
        }
        return pullResult;
    }
    /**
     * Enforces model rules per pull: broadcasting accepts only PullOffset; clustering with
     * PullOffset switches the consumer to broadcasting; clustering with PullEndContinue first
     * resets the group's offset across the given brokers using the -3 sentinel from
     * getConsumerOffset.
     */
    private void checkPullType(TLQConsumerPullInner consumer, PullType pullType, long offset, ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfos) throws TLQClientException {
        // The model is read from the consumer, not from the consumeModel field set by
        // setMessageModel.
        if (consumer.getMessageModel().equals(ConsumeModel.BROADCASTING)) {
            if (!pullType.equals(PullType.PullOffset)) {
                throw new TLQClientException("BROADCASTING only supports PullOffset", null);
            }
        }else {
            if (pullType.equals(PullType.PullOffset)) {
                consumer.setBroadCasting();
            }
            // The reset happens on every PullEndContinue pull, before any broker is polled.
            if(pullType.equals(PullType.PullEndContinue)){
                long consumerOffset = this.getConsumerOffset(pullType, offset);
                this.tlqResetConsumerOffset.resetConsumerOffset(consumer, pullType, consumerOffset, brokerInfos);
            }
        }
    }

	/**
	 * One synchronous pull to one broker. Connection failures give null so the caller can try the
	 * next broker; other exceptions are logged and rethrown, after clearing the registration on
	 * CB_CONSUMER_NOT_REGISTER. FOUND results get route, group and consumer details filled in, and
	 * autoConsumerAck runs before returning.
	 */
	private PullResult publicPullSync(PullType pullType, MessageOffset consumerOffset,TopicBrokerInfo brokerInfo,final TLQConsumerPullInner consumer,int maxNums) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        PullResult pullResult = null;
        try {
            pullResult = this.pullAPIWrapper.pullMessageKernelImpl(brokerInfo,consumerOffset,this.mQClientFactory.getClientId(),consumer,maxNums,CommunicationMode.SYNC,null);
        } catch (Exception e) {
            if (e instanceof TLQBrokerException) {
                TLQBrokerException brokerException = (TLQBrokerException) e;
                if (ResponseCode.CB_CONSUMER_NOT_REGISTER.getStateCode() == brokerException.getResponseCode()) {
                    this.mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(), brokerInfo);
                }
            }
            log.error("consumer pull message exception {}", e.getMessage());
            // pullResult is still null at this point, so returning it is the same as returning
            // null.
            if(e instanceof RemotingConnectException){
                return pullResult;
            }
            throw e;
        }
        // Only FOUND results are enriched; other statuses keep whatever the broker returned.
        if(pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND){
            handleRaftMessageHeaderInfo(pullResult, brokerInfo);
            pullResult.setGroupName(consumer.getConsumerGroupName());
            pullResult.setConsumerId(consumer.getConsumerId());
        }
        // Acks here only when auto-commit is on, the consumer is clustering and the status is
        // FOUND.
        this.autoConsumerAck(consumer,pullResult,brokerInfo);
        return pullResult;
    }

    /**
     * One long-poll request holding up to suspendTimeout for messages. Errors other than
     * connection failures are wrapped as TLQClientException("Failed to get message"); connection
     * failures return null. It enriches FOUND results but does not call autoConsumerAck.
     */
    private PullResult publicSuspendPullSync(MessageOffset consumerOffset,TopicBrokerInfo brokerInfo,final TLQConsumerPullInner consumer,int maxNums,long suspendTimeout) throws TLQClientException {
        PullResult pullResult = null;
        try {
            pullResult = this.pullAPIWrapper.pullSuspendMessageKernelImpl(brokerInfo,consumerOffset,this.mQClientFactory.getClientId(),consumer,maxNums,suspendTimeout,CommunicationMode.SYNC,null);
        } catch (Exception e) {
            if (e instanceof TLQBrokerException) {
                TLQBrokerException brokerException = (TLQBrokerException) e;
                if (ResponseCode.CB_CONSUMER_NOT_REGISTER.getStateCode() == brokerException.getResponseCode()) {
                    this.mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(), brokerInfo);
                }
            }
            log.error("consumer pull message exception {}", e.getMessage());
            if(e instanceof RemotingConnectException){
                return null;
            }
            // Wrapping keeps the signature to TLQClientException only, so remoting and broker
            // errors reach the caller as the cause.
            throw new TLQClientException("Failed to get message",e);
        }
        if(pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND){
            handleRaftMessageHeaderInfo(pullResult, brokerInfo);
            pullResult.setGroupName(consumer.getConsumerGroupName());
            pullResult.setConsumerId(consumer.getConsumerId());
        }
        return pullResult;
    }

    /**
     * Stamps each found message with the broker's name, domain, topic and cluster, numbers them by
     * consume-queue position, and records the route and client id on the result itself.
     */
    private void handleRaftMessageHeaderInfo(PullResult pullResult,TopicBrokerInfo topicBrokerInfo){
        if(pullResult != null){
            if(CollectionUtils.isNotEmpty(pullResult.getMsgFoundList())){
                long beginOffset = pullResult.getMinConsumeQueueOffset();
                Iterator<MessageExt> iterator = pullResult.getMsgFoundList().iterator();
                while (iterator.hasNext()){
                    MessageExt messageExt = iterator.next();
                    messageExt.setBrokerName(topicBrokerInfo.getBrokerName());
                    messageExt.setDomain(topicBrokerInfo.getDomain());
                    messageExt.setTopic(topicBrokerInfo.getTopicName());
                    messageExt.setCluster(topicBrokerInfo.getCluster());
                    // Offsets are consecutive from the result's minimum. Example: min 100 and
                    // three messages give 100, 101 and 102, whatever order the broker assigned.
                    messageExt.setConsumeQueueOffset(beginOffset++);
                }
            }
            // The result-level fields are set even when the message list is empty.
            pullResult.setMessageQueue(topicBrokerInfo);
            pullResult.setTopic(topicBrokerInfo.getTopicName());
            pullResult.setDomain(topicBrokerInfo.getDomain());
            pullResult.setClientId(this.mQClientFactory.getClientId());
        }
    }

    /**
     * Turns a pull type into the offset sent to the broker: PullLatest gives -2, PullContinue -1
     * and PullEndContinue -3, replacing the caller's value. PullOffset keeps the caller's value,
     * which must be zero or more, so the negative values can't be confused with a real offset.
     */
    public long getConsumerOffset(PullType pullType,long consumerOffset) throws TLQClientException {
        if(pullType == null){
            throw new TLQClientException("PullType Cannot be empty ",null);
        }
        switch (pullType){
            case PullLatest:
                consumerOffset = -2l;
                break;
            case PullOffset:
                // Example: PullOffset with 0 passes unchanged; with -1 it throws, since -1 would
                // read as PullContinue.
                if(consumerOffset < 0)throw new TLQClientException("consumerOffset can't be less than 0",null);
                break;
            case PullContinue:
                consumerOffset = -1l;
                break;
            case PullEndContinue:
                consumerOffset = -3l;
                break;
        }
        return consumerOffset;
    }

    /**
     * Sends the whole pull result as an ack to its broker when the consumer auto-commits, is
     * clustering and the result is FOUND; otherwise it does nothing.
     */
    public void autoConsumerAck(TLQConsumerPullInner consumer,PullResult pullResult,TopicBrokerInfo brokerInfo){
        //集群消费且自动提交时，确认本次拉取结果
        if(consumer.autoCommit() && ConsumeModel.CLUSTERING.equals(consumer.getMessageModel()) && pullResult.getPullStatus() == PullStatus.FOUND){
            this.mQClientFactory.consumerCommitAck(pullResult,brokerInfo);
        }
    }

	/**
	 * Pulls with the same steps as pullMessageSyncImpl but delivers the outcome through
	 * pullCallback. Brokers are still polled with publicPullSync on the calling thread, so
	 * exceptions from validation, route lookup and that first loop are thrown to the caller; only
	 * failures in the long-poll phase reach onException.
	 */
	protected void pullMessageAsyncImpl(PullType pullType, long offset, final TLQConsumerPullInner consumer, int maxNums, final PullCallback pullCallback, long suspendTimeout) throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {
        PullResult pullResult = null;
        this.isRunning();
        if (this.mQClientFactory.getClientConfig().isAllowCreateTopicDelayed()) {
            boolean checked = this.checkeTopic(consumer.getSubscriptionInner());
            if (!checked) {
                pullCallback.onSuccess(new PullResult(PullStatus.NO_NEW_MSG,this.subRule));
                return;
            }
        }
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);
        long consumerOffset = this.getConsumerOffset(pullType,offset);
        MessageOffset messageOffset = new MessageOffset(consumerOffset, 0);
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfos = this.fetchSubscribeMessageQueues(consumer.getSubscriptionInner(), consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        this.filterRaftNode(brokerInfos,consumer.getModeType(),consumer.getDomain(),true);
        maxNums = Validators.checkPullMaxNums(consumer,maxNums);
        // Checked after the route lookup, so an invalid consumer or missing routes throw before a
        // null callback is noticed.
        if (null == pullCallback) {
            throw new TLQClientException("pullCallback is null",null);
        }
        this.checkPullType(consumer, pullType, offset, brokerInfos);
        ConcurrentMap<String, BlockingQueue<TopicBrokerInfo>> queueMap = ConsumerCommon.getConsumerQueueMap(brokerInfos, topicLevelRoundRobin);
        TopicBrokerInfo brokerInfo= null;
        for(String topic : queueMap.keySet()){
            BlockingQueue<TopicBrokerInfo> queue = queueMap.get(topic);
            while (!queue.isEmpty()){
                brokerInfo = queue.poll();
                // Synchronous request per broker even on this asynchronous path; the first FOUND
                // result goes to onSuccess and ends the call.
                pullResult = this.publicPullSync(pullType, messageOffset, brokerInfo, consumer, maxNums);
                if(pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND){
                    processPullResult(pullResult, brokerInfo, pullType, consumer.autoCommit());
                    pullCallback.onSuccess(pullResult);
                    return;
                }
            }
        }
        // From here on errors go to the callback instead of being thrown, so a NO_NEW_MSG result
        // or a long-poll failure is always delivered to pullCallback.
        try{
            if(pullResult == null)pullResult = new PullResult(PullStatus.NO_NEW_MSG);
            log.info(""+suspendTimeout);
            if(PullStatus.NO_NEW_MSG.equals(pullResult.getPullStatus())){
                if(suspendTimeout > 999 && null != brokerInfo){
                    pullResult = this.publicSuspendPullSync(messageOffset,brokerInfo,consumer,maxNums,suspendTimeout);
                    if(pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
                        processPullResult(pullResult, brokerInfo, pullType, consumer.autoCommit());
                        pullCallback.onSuccess(pullResult);
                        return;
                    }
                }
            }
            pullCallback.onSuccess(pullResult);
        }catch (Exception e){
            pullCallback.onException(e);
        }
    }

	/**
	 * Sends one truly asynchronous pull to one broker. Group, topic and domain come from
	 * DirectPullData when present, otherwise from the consumer and subscription. The inner
	 * callback enriches FOUND results, tries the auto ack, then hands the result to the caller's
	 * callback.
	 */
	private void publicPullAsync(PullType pullType, MessageOffset consumerOffset, final TopicBrokerInfo brokerInfo, SubscriptionData subscriptionData, final TLQConsumerPullInner consumer, int maxNums, final PullCallback pullCallback, Optional<DirectPullData> pullData,long timeout) throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {
        try {
            // The consumer's model, pull type and allocation strategy are folded into one int for
            // the request.
            int consumeModelInt = ConsumerCommon.getConsumeModelInt(consumer.getMessageModel(),consumer.getPullType(),consumer.getAllocateStrategy());
            // A TLQBrokerException thrown while sending, before any callback, is wrapped as
            // TLQClientException; failures after sending reach onException below.
            this.pullAPIWrapper.pullKernelImpl(brokerInfo,consumerOffset,this.mQClientFactory.getClientId(),
                    pullData.map(DirectPullData::getConsumerGroup).orElse(consumer.getConsumerGroupName()),
                    pullData.map(DirectPullData::getTopicName).orElse(subscriptionData.getTopic()),
                    pullData.map(DirectPullData::getDomainName).orElse(consumer.getDomain()),
                    consumer.getConsumerId(),maxNums,consumer.getRecvBufSize(),timeout,consumeModelInt,CommunicationMode.ASYNC,
                    new PullCallback() {
                        @Override
                        public void onSuccess(PullResult pullResult) {
                            if(pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND){
                                handleRaftMessageHeaderInfo(pullResult, brokerInfo);
                                pullResult.setGroupName(consumer.getConsumerGroupName());
                                pullResult.setConsumerId(consumer.getConsumerId());
                            }
                            // An ack failure is only logged, so the caller's onSuccess still
                            // receives the messages.
                            try{
                                autoConsumerAck(consumer, pullResult, brokerInfo);
                            }catch (Exception e){
                                log.error("the consumer [{}] ack exception: {} ",consumer.getConsumerId(),e);
                            }
                            pullCallback.onSuccess(pullResult);
                        }
                        @Override
                        public void onException(Throwable e) {
                            // Same registration cleanup as the synchronous pulls, so the next
                            // request re-registers with this broker.
                            if(e instanceof TLQBrokerException){
                                TLQBrokerException brokerException = (TLQBrokerException)e;
                                if(ResponseCode.CB_CONSUMER_NOT_REGISTER.getStateCode() == brokerException.getResponseCode()){
                                    mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(),brokerInfo);
                                }
                            }
                            pullCallback.onException(e);
                        }
                    }
            );
        } catch (TLQBrokerException e){
            log.error("consumer pullAsync unknow exception",e);
            throw new TLQClientException("pullAsync unknow exception",e);
        }
    }


    /**
     * Asks the client instance to unregister this consumer from every broker; shutdown calls it
     * only for TCP consumers.
     */
    public void unRegisterConsumerAllBroker(final TLQConsumerPullInner consumer){
        this.mQClientFactory.unRegisterConsumerAllBroker(consumer);
    }

    /**
     * Synchronized like start. CREATE_JUST and SHUTDOWN_ALREADY do nothing, so repeated shutdowns
     * are harmless. RUNNING unregisters the group, unregisters from brokers for TCP, stops the
     * client, destroys the rebalancer and cleans the reset helper; any other state, in practice
     * START_FAILED, cleans up only what start got to create.
     */
    public synchronized void shutdown(final TLQConsumerPullInner consumer) {
        switch (this.serviceState) {
            case CREATE_JUST:
                break;
            // The state becomes SHUTDOWN_ALREADY after the client shuts down, so a later start
            // throws instead of reusing a stopped client.
            case RUNNING:
                this.mQClientFactory.unregisterConsumer(consumer.getConsumerGroupName());
                if (consumer.getProtocolType() == ProtocolType.TCP){
                    this.unRegisterConsumerAllBroker(consumer);
                }
                this.mQClientFactory.shutdown();
                log.info("the consumer [{}] shutdown OK", consumer.getConsumerId());
                rebalanceImpl.destroy();
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                if (this.tlqResetConsumerOffset != null) {
                    this.tlqResetConsumerOffset.clean();
                }
                break;
            case SHUTDOWN_ALREADY:
                break;
            // mQClientFactory is null when start failed before getOrCreateMQClientInstance, so
            // client cleanup is skipped; the rebalancer is not destroyed on this path.
            default:
                if (this.mQClientFactory != null) {
                    this.mQClientFactory.unregisterConsumer(consumer.getConsumerGroupName());
                    if (consumer.getProtocolType() == ProtocolType.TCP){
                        this.unRegisterConsumerAllBroker(consumer);
                    }
                    this.mQClientFactory.shutdown();
                }
                log.info("the consumer [{}] shutdown OK", consumer.getConsumerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                if (this.tlqResetConsumerOffset != null) {
                    this.tlqResetConsumerOffset.clean();
                }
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
     * Pull API for read message from the broker chosen by the selector.
     */
    protected  void pullMessageImpl(BrokerSelector brokerSelector, PullType pullType, long offset, int maxNums, PullCallback pullCallback,
                                  long timeout,TLQConsumerPullInner consumer) throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException{
        // Same as the full overload with no DirectPullData, so group, topic and domain come from
        // the consumer.
        this.pullMessageImpl(brokerSelector, pullType, offset, maxNums, pullCallback, timeout, consumer, Optional.empty());
    }

    /**
     * Pull API for read message from the broker chosen by the selector.
     */
    protected  void pullMessageImpl(BrokerSelector brokerSelector, PullType pullType, long offset, int maxNums, PullCallback pullCallback,
                       long timeout, TLQConsumerPullInner consumer, Optional<DirectPullData> directPullData) throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException{
        // Asynchronous pull aimed at one broker name: after validation and route lookup, each
        // subscribed topic must have a route on the broker the selector names, and one
        // publicPullAsync request is sent per topic with the same callback.
        this.isRunning();
        Validators.checkConsumerPullMode(consumer);
        if (this.mQClientFactory.getClientConfig().isAllowCreateTopicDelayed()) {
            boolean checked = this.checkeTopic(consumer.getSubscriptionInner());
            if (!checked) {
                pullCallback.onSuccess(new PullResult(PullStatus.NO_NEW_MSG,this.subRule));
                return;
            }
        }
        Validators.checkConsumerModeType(consumer, pullType);
        long consumerOffset = this.getConsumerOffset(pullType,offset);
        MessageOffset messageOffset = new MessageOffset(consumerOffset, 0);
        // 是否使用direct拉取参数
        String domain = directPullData.map(DirectPullData::getDomainName).orElse(consumer.getDomain());
        // DirectPullData overrides domain and group for the route lookup, while filterRaftNode
        // below is given the consumer's own domain, which only appears in its error messages.
        String groupName = directPullData.map(DirectPullData::getConsumerGroup).orElse(consumer.getConsumerGroupName());
        ConcurrentMap<String, SubscriptionData> subscriptionData = consumer.getSubscriptionInner();
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfos = this.fetchSubscribeMessageQueues(subscriptionData, domain, consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), groupName, consumer.getSubscribeType());
        this.filterRaftNode(brokerInfos,consumer.getModeType(),consumer.getDomain(),true);
        maxNums = Validators.checkPullMaxNums(consumer,maxNums);
        Iterator<Map.Entry<String, Set<TopicBrokerInfo>>> it = brokerInfos.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String, Set<TopicBrokerInfo>> entry = it.next();
            // Matching is by broker name only; a topic without that broker throws code 11011, and
            // requests already sent for earlier topics are not undone.
            TopicBrokerInfo topicBrokerInfo = entry.getValue().stream().filter(o -> Objects.equals(o.getBrokerName(), brokerSelector.getBrokerName()))
                    .findAny().orElseThrow(() -> new TLQClientException(11011,
                            "consumer No route info of domain [" + domain + "] and topic/queue ["
                                    + entry.getKey() + "]" + " and brokerName [" + brokerSelector.getBrokerName() + "]"));
            // Each topic's request is sent without waiting, so the callback may be invoked once
            // per topic.
            publicPullAsync(pullType, messageOffset, topicBrokerInfo, subscriptionData.get(entry.getKey()), consumer, maxNums, pullCallback, directPullData,timeout);
        }
    }

    protected DownloadResult pullFileMessageImpl(BrokerSelector brokerSelector,String path, PullType pullType, long offset,
                                   long timeout, TLQConsumerPullInner consumer) throws TLQClientException, InterruptedException, RemotingException, TLQBrokerException, IOException {

        DownloadResult downloadResult = null;

        return downloadResult;
    }

    protected void pullFileMessageImpl(BrokerSelector brokerInfo,String path, PullType pullType, long offset,
                                   long timeout, DownloadCallback callback, TLQConsumerPullInner consumer) throws TLQClientException, InterruptedException, RemotingException, TLQBrokerException, IOException {
        this.isRunning();
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);
        if(callback == null){
            log.error("pull file message DownloadCallback is null");
            throw new TLQClientException("pull file message DownloadCallback is null",null);
        }
    }

    protected PullResult pullMessageImpl(final BrokerSelector brokerInfo, PullType pullType, long offset, int maxNums,long timeout, final TLQConsumerPullInner consumer) throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {
        PullResult pullResult = null;
        this.isRunning();
        if (this.mQClientFactory.getClientConfig().isAllowCreateTopicDelayed()) {
            boolean checked = this.checkeTopic(consumer.getSubscriptionInner());
            if (!checked) {
                return new PullResult(PullStatus.NO_NEW_MSG,this.subRule);
            }
        }
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);
        long consumerOffset = this.getConsumerOffset(pullType,offset);
        MessageOffset messageOffset = new MessageOffset(consumerOffset, 0l);
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfos = this.fetchSubscribeMessageQueues(consumer.getSubscriptionInner(), consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        this.filterRaftNode(brokerInfos,consumer.getModeType(),consumer.getDomain(),true);
        // Checked against the filtered routes, so the pull type has to suit the brokers that are
        // left.
        Validators.checkPullMessageType(brokerInfos, pullType);
        maxNums = Validators.checkPullMaxNums(consumer, maxNums);

        Iterator<Map.Entry<String, Set<TopicBrokerInfo>>> it = brokerInfos.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String, Set<TopicBrokerInfo>> entry = it.next();
            List<TopicBrokerInfo> infoList = entry.getValue().stream().filter(o -> Objects.equals(o.getBrokerName(), brokerInfo.getBrokerName()) || Objects.equals("tcp://"+ IpUtils.getAddr(o), brokerInfo.getBrokerAddr())).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(infoList)){
                log.error("consumer No route info of domain [" + consumer.getDomain() + "] and topic/queue [" + entry.getKey()+"]");
                continue;
            }
            // Every matching broker in a topic is tried in set order before moving to the next
            // topic.
            for(TopicBrokerInfo broker: infoList){
                pullResult = this.publicPullSync(pullType, messageOffset, broker, consumer, maxNums);
                if(pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND){
                    return pullResult;
                }
            }
        }
        // Also covers the case where no topic had a matching broker, so the call never returns
        // null.
        if(pullResult == null){
            pullResult = new PullResult(PullStatus.NO_NEW_MSG);
        }
        return pullResult;
    }

    /**
     * Fetches the first or last offsets of the given topics from the broker the selector names.
     * Errors never escape: both route failures and request failures complete the returned future
     * exceptionally.
     */
    protected CompletableFuture<Map<TopicPartition, Long>> fetchBeginOrEndOffsets(String domain,
                                                                                  BrokerSelector brokerSelector,
                                                                                  Collection<String> topics,
                                                                                  TLQConsumerPullInner consumer,
                                                                                  int timeOutMs,
                                                                                  boolean fetchBeginOffset){
        CompletableFuture<Map<TopicPartition, Long>> result = new CompletableFuture<>();
        try {
            this.isRunning();
            Long start = System.currentTimeMillis();
            // Route lookup is synchronous and walks topics until one has a route on the selected
            // broker; an empty result becomes TLQClientException code 11011.
            Optional<TopicBrokerInfo> routerByTopicsAndBrokerSelector = this.getRouterByTopicsAndBrokerSelector(
                    brokerSelector, topics.iterator(),consumer);
            TopicBrokerInfo brokerInfo = routerByTopicsAndBrokerSelector.orElseThrow(()->new TLQClientException(11011, "Routing query failure"));
            long cost = System.currentTimeMillis()-start;
            // The lookup time comes out of the caller's budget. Example: timeOutMs 3000 and a 1200
            // ms lookup leave 1800 ms for the request; a 3100 ms lookup fails the future with
            // RequestTimeoutException code 100 and sends nothing.
            if (cost > timeOutMs)
                result.completeExceptionally(new RequestTimeoutException(100,
                        "find router time out in fetch beginning or end offset"));
            else {
                CompletableFuture<Map<TopicPartition, Long>> res  = mQClientFactory.fetchBeginOrEndOffsetAsync(brokerInfo,
                        topics,domain,consumer.getClientId(), (int) (timeOutMs-cost),fetchBeginOffset);
                // Copies the inner future's outcome into the returned one, so callers get a future
                // that exists before the request is even sent.
                res.whenComplete((d,e1)->{
                    if(e1 != null){
                        result.completeExceptionally(e1);
                    }else{
                        result.complete(d);
                    }
                });
            }
        }catch (TLQClientException | RemotingSendRequestException |
                RemotingConnectException | RemotingTimeoutException |
                InterruptedException e){
            // Only these checked exceptions are turned into a failed future; unchecked ones are
            // thrown to the caller.
            result.completeExceptionally(e);
        }
        return result;
    }

    /**
     * Finds a route on the selector's broker by trying topics one at a time: it takes the next
     * topic, fetches its routes through a one-entry subscription table, filters raft nodes, and
     * returns the matching broker or tries the next topic. The iterator must hold at least one
     * topic because next() is called first.
     */
    private Optional<TopicBrokerInfo> getRouterByTopicsAndBrokerSelector(BrokerSelector brokerSelector, Iterator<String> topics,TLQConsumerPullInner consumer)
            throws TLQClientException, RemotingSendRequestException, RemotingConnectException, RemotingTimeoutException, InterruptedException {
        SubscriptionData subscriptionData = new SubscriptionData();
        // Consumes one topic from the iterator the caller passed, so the caller's iterator
        // advances on every step.
        String topic = topics.next();
        subscriptionData.setTopic(topic);
        // A fresh table is used so the lookup doesn't depend on the consumer's own subscriptions.
        ConcurrentMap<String, SubscriptionData> suTable = new ConcurrentHashMap<>();
        suTable.put(topic,subscriptionData);
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfos = this.fetchSubscribeMessageQueues(suTable,
                consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(),
                consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        this.filterRaftNode(brokerInfos,consumer.getModeType(), consumer.getDomain(),true);
        Iterator<Map.Entry<String, Set<TopicBrokerInfo>>> it = brokerInfos.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String, Set<TopicBrokerInfo>> entry = it.next();
            // Example: topics [a, b] with selector B1 where only b has B1: a fails, topics remain,
            // and the recursive call finds B1 for b.
            Optional<TopicBrokerInfo> topicBrokerInfo = entry.getValue().stream().filter(b -> Objects.equals(b.getBrokerName(), brokerSelector.getBrokerName())).findAny();
            if(topicBrokerInfo.isPresent()){
                return topicBrokerInfo;
            } else if (!topics.hasNext()) {
                // Empty is returned only when no topics remain, and the callers turn it into a
                // routing failure with code 11011.
                return Optional.empty();
            }
        }
        // Tail recursion depth equals the number of topics checked before a match.
        return this.getRouterByTopicsAndBrokerSelector(brokerSelector,topics,consumer);
    }

    /**
     * Same route-then-request pattern as fetchBeginOrEndOffsets, asking for offsets by timestamp
     * per topic; the map's keys are the topics walked during route lookup.
     */
    public CompletableFuture<Map<TopicPartition, OffsetAndTimestamp>> fetchTimestampOffsetAsync(String domain,
                                                                                                BrokerSelector brokerSelector,
                                                                                                Map<String, Integer> topicToTimestamp,
                                                                                                TLQConsumerPullInner consumer,
                                                                                                int timeOutMs){
        CompletableFuture<Map<TopicPartition, OffsetAndTimestamp>> result = new CompletableFuture<>();
        try {
            this.isRunning();
            long start = System.currentTimeMillis();
            Optional<TopicBrokerInfo> routerByTopicsAndBrokerSelector = this.getRouterByTopicsAndBrokerSelector(
                    brokerSelector, topicToTimestamp.keySet().iterator(),consumer);
            TopicBrokerInfo brokerInfo = routerByTopicsAndBrokerSelector.orElseThrow(()->new TLQClientException(11011, "Routing query failure"));
            long cost = System.currentTimeMillis()-start;
            // Route lookup time is subtracted from timeOutMs, and an overrun fails the future with
            // code 100 without sending the request.
            if (cost > timeOutMs)
                result.completeExceptionally(new RequestTimeoutException(100,
                        "find router time out in fetch offset by timestamp"));
            else{
                CompletableFuture<Map<TopicPartition, OffsetAndTimestamp>> res = mQClientFactory.fetchTimestampOffsetAsync(brokerInfo,
                        topicToTimestamp,domain,consumer.getClientId(),(int)(timeOutMs-cost));
                res.whenComplete((d,e1)->{
                    if(e1 != null) result.completeExceptionally(e1);
                    else result.complete(d);
                });
            }
        } catch (TLQClientException | RemotingSendRequestException | RemotingConnectException | RemotingTimeoutException |
                 InterruptedException e) {
            result.completeExceptionally(e);
        }
        return result;
    }

    /**
     * Reads the committed offsets of consumerGroup for the given topics from the selected broker,
     * with the same timing rule and the same failed-future error handling as the other offset
     * queries.
     */
    public CompletableFuture<Map<TopicPartition, TopicCommitOffset>> committed(String domain,
                                                                               BrokerSelector brokerSelector,
                                                                               String consumerGroup,
                                                                               Collection<String> topics,
                                                                               int timeOutMs,TLQConsumerPullInner consumer){
        CompletableFuture<Map<TopicPartition, TopicCommitOffset>> future = new CompletableFuture<>();
        try {
            this.isRunning();
            long start = System.currentTimeMillis();
            Optional<TopicBrokerInfo> routerByTopicsAndBrokerSelector = this.getRouterByTopicsAndBrokerSelector(
                    brokerSelector, topics.iterator(),consumer);
            TopicBrokerInfo brokerInfo = routerByTopicsAndBrokerSelector.orElseThrow(()-> new TLQClientException(11011,"Routing query failure"));
            long cost = System.currentTimeMillis()-start;
            if (cost > timeOutMs)
                future.completeExceptionally(new RequestTimeoutException(100, "find router time out in fetch committed offset"));
            else{
                CompletableFuture<Map<TopicPartition, TopicCommitOffset>> result = mQClientFactory.fetchCommittedOffsetAsync(domain,
                        brokerInfo,consumerGroup,topics, (int) (timeOutMs-cost), consumer.getClientId());
                result.whenComplete((res,err)->{
                    if(err != null) future.completeExceptionally(err);
                    else future.complete(res);
                });
            }
        } catch (TLQClientException | RemotingSendRequestException | RemotingConnectException | RemotingTimeoutException |
                 InterruptedException e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Commits the given per-topic offsets for groupId on the selected broker. Unlike the other
     * offset calls it catches every Exception, so even unchecked errors end up in the returned
     * future.
     */
    public CompletableFuture<Map<TopicPartition,TopicCommitOffset>> commitOffset(String domain,
                                                                                 BrokerSelector brokerSelector,
                                                                                 String groupId,
                                                                                 Map<String, TopicCommitOffset> topicOffsetMap,
                                                                                 int timeOutMs,TLQConsumerPullInner consumer) {
        CompletableFuture<Map<TopicPartition, TopicCommitOffset>> future = new CompletableFuture<>();
        try {
            this.isRunning();
            long start = System.currentTimeMillis();
            Optional<TopicBrokerInfo> routerByTopicsAndBrokerSelector = this.getRouterByTopicsAndBrokerSelector(
                    brokerSelector, topicOffsetMap.keySet().iterator(),consumer);
            TopicBrokerInfo brokerInfo = routerByTopicsAndBrokerSelector.orElseThrow(()->new TLQClientException(11011,"Route query failure"));
            long cost = System.currentTimeMillis()-start;
            if (cost > timeOutMs)
                future.completeExceptionally(new RequestTimeoutException(100, "find router time out in commit offset"));
            else{
                mQClientFactory.commitOffsetAsync(brokerInfo,domain, groupId, topicOffsetMap, (int) (timeOutMs-cost), consumer.getClientId())
                        .whenComplete((res,err)->{
                            if(err != null) future.completeExceptionally(err);
                            else future.complete(res);
                        });
            }
        }catch (Exception e){
            // The future is always returned; callers detect failures only through it.
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Empty unless a regex was subscribed; also attached to NO_NEW_MSG results returned while
     * delayed topic creation keeps the subscription empty.
     */
    public String getSubRule(){
        return subRule;
    }

    //检查订阅关系是否为多主题订阅
    private void checkSubscriptionRule() throws TLQClientException {
        // Either form of subscription counts: one map entry or one regex rule blocks any further
        // subscribe call.
        if (this.rebalanceImpl.getSubscriptionInnerMap().size() > 0 || !Validators.isEmpty(this.subRule)) {
            throw new TLQClientException("Subscribing to multiple topics is not currently supported！",null);
        }
    }

    /**
     * Applies handleTopicRaftNode to every topic's broker set, with the policy chosen from isBuff
     * and whether the consumer is in topic mode. An empty route map throws code 11011 unless
     * delayed topic creation is allowed.
     */
    private void filterRaftNode(ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfosMap,ModeType modeType,String domain,boolean isBuff) throws TLQClientException {
        // The exception message lists the rebalancer's subscribed topics, since the empty route
        // map has no keys to report.
        if(brokerInfosMap.size() == 0){
            if (!this.mQClientFactory.getClientConfig().isAllowCreateTopicDelayed()) {
                log.error("consumer No route info of domain [" + domain + "] and topic/queue [" + brokerInfosMap.keySet() + "]");
                throw new TLQClientException(11011,"consumer No route info of domain [" + domain + "] and topic/queue [" + this.rebalanceImpl.getSubscriptionInnerMap().keySet() + "]");
            }
        }
        // Sets are changed in place and empty sets stay in the map, so later loops can see topics
        // with no brokers.
        Iterator<Map.Entry<String, Set<TopicBrokerInfo>>> it = brokerInfosMap.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String, Set<TopicBrokerInfo>> entry = it.next();
            this.handleTopicRaftNode(entry.getValue(), RouteFilterPolicy.getRoutePolicy(isBuff, modeType.equals(ModeType.TOPIC)), domain, entry.getKey());
        }
    }

    /**
     * Same removal rules as handleRaftNode, but a set emptied of raft brokers is only logged, not
     * thrown; callers receive the emptied set.
     */
    protected Set<TopicBrokerInfo> handleTopicRaftNode(Set<TopicBrokerInfo> list, RouteFilterPolicy policy, String domain,String topicOrQueue) throws TLQClientException {
        boolean filtered = false;
        if(CollectionUtils.isNotEmpty(list)){
            Iterator<TopicBrokerInfo> iterator = list.iterator();
            while(iterator.hasNext()){
                TopicBrokerInfo broker = iterator.next();
                if(broker.isRaft() == 1 && policy.equals(RouteFilterPolicy.ONLY_NORMAL_SERVER)){
                    iterator.remove();
                    filtered = true;
                }
                if(broker.isRaft() == 0 && policy.equals(RouteFilterPolicy.ONLY_RAFT_SERVER)){
                    iterator.remove();
                }
            }
        }
        // Only the raft-removal case is logged; a set emptied by ONLY_RAFT_SERVER passes silently.
        if( filtered && list.isEmpty()){
            log.error("No normal route info of domain:"+domain+" and topic/queue: "+topicOrQueue+",raft broker not support file message or queue mode.");
        }
        return list;
    }

    /**
     * 设置消费者拉取节点轮询策略
     */
    public void setPullNodeRollPolicy(NodeRollPolicy rollPolicy){
        // Only BY_TOPIC turns topic-level polling on; any other policy turns it off, and a null
        // policy throws NullPointerException.
        if(rollPolicy.equals(NodeRollPolicy.BY_TOPIC)){
            topicLevelRoundRobin = true;
        }else {
            topicLevelRoundRobin = false;
        }
    }

    /**
     * 订阅关系是否需要重写
     */
    public boolean isSubscribeTopicNeedUpdateAbstarck(String topic) {
        Map<String, SubscriptionData> subTable = this.rebalanceImpl.getSubscriptionInnerMap();
        if (subTable != null) {
            if (subTable.containsKey(topic)) {

                return !this.rebalanceImpl.getSubscriptionInnerMap().keySet().contains(topic);
            }
        }
        return false;
    }

    /**
     * pull消息处理
     */
    public void processPullResult(PullResult pullResult,TopicBrokerInfo messageQueue,PullType pullType,boolean autoCommit) {
        // Post-processing for a FOUND pull. For PullLatest, PullContinue and PullEndContinue it
        // either acks the result to its broker when auto-commit is on, or records offsets locally;
        // PullOffset and any other type do nothing.
        switch (pullType){
            case PullLatest:
            case PullContinue:
            case PullEndContinue:
                // With auto-commit on, the ack covers the whole result in one call.
                if(autoCommit){
                    this.mQClientFactory.consumerCommitAck(pullResult,messageQueue);
                }else{
                    // saveLocalOffsetStore is called once per found message, each time with the
                    // whole result; an empty message list means no call.
                    pullResult.getMsgFoundList().forEach(message->{
                        this.mQClientFactory.saveLocalOffsetStore(pullResult);
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Single-topic convenience form: more than one subscribed topic throws, and an empty table
     * throws NoSuchElementException from next() on its empty key set.
     */
    public Set<QueryGroupProgressResult> getConsumerProgress(ConcurrentMap<String, SubscriptionData> subTable, TLQPullConsumerImpl tlqPullConsumer, long timeout) throws TLQClientException, InterruptedException, RemotingConnectException, TLQBrokerException, RemotingTimeoutException, RemotingSendRequestException {
        if(subTable.size() > 1){
            throw new TLQClientException("When subscribing to multiple topics, please specify the topic to get the consumption progress。",null);
        }
        return this.getConsumerProgress(subTable, tlqPullConsumer, timeout, subTable.keySet().iterator().next());
    }

    /**
     * Queries consumer progress for the group on every broker of every topic in subTable, using
     * each broker's publish address, and collects the replies in a set. An empty route map gives
     * an empty set.
     */
    public Set<QueryGroupProgressResult> getConsumerProgress(ConcurrentMap<String, SubscriptionData> subTable, TLQPullConsumerImpl tlqPullConsumer, long timeout, String topic) throws TLQClientException, InterruptedException, RemotingConnectException, TLQBrokerException, RemotingTimeoutException, RemotingSendRequestException {
        Set<QueryGroupProgressResult> resultSet = new HashSet<>();
        ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoSet = this.fetchSubscribeMessageQueues(subTable, tlqPullConsumer.getDomain(), tlqPullConsumer.getModeType(), tlqPullConsumer.getPutGet(), tlqPullConsumer.getConsumerId(), tlqPullConsumer.getConsumerGroupName(), tlqPullConsumer.getSubscribeType());
        if(brokerInfoSet.size()>0){
            Iterator<Map.Entry<String, Set<TopicBrokerInfo>>> it = brokerInfoSet.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Set<TopicBrokerInfo>> entry = it.next();
                for (TopicBrokerInfo tb : entry.getValue()) {
                    // Each call is synchronous with the same timeout, so the total time grows with
                    // the number of brokers.
                    resultSet.add(this.mQClientFactory.getMQClientAPIImpl().getConsumerProgress(this.mQClientFactory.findBrokerAddressInPublish(tb),tlqPullConsumer.getDomain(),entry.getKey(),tlqPullConsumer.getConsumerGroupName(),timeout));
                }
            }
        }
        return resultSet;
    }

    /**
     * Passed straight through to the client instance, so it needs start to have set
     * mQClientFactory.
     */
    public int getInFlightRequestsNum() {
        return mQClientFactory.getInFlightRequestsNum();
    }

    public int getMaxInFlightAsyncRequestsNum() {
        return mQClientFactory.getMaxInFlightAsyncRequestsNum();
    }

    public int getInFlightAsyncRequestsNum(){
        return mQClientFactory.getInFlightAsyncRequestsNum();
    }

    /**
     * Sets the model used only by consumerCommitAck and acknowledge; start and checkConfig read
     * the consumer's own model instead.
     */
    public void setMessageModel(ConsumeModel consumeModel){
        this.consumeModel = consumeModel;
    }
}
