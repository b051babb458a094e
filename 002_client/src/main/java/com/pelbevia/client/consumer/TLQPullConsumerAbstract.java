/*
 * Implements the shared machinery of a pull consumer: a lifecycle guarded by a volatile state, a
 * client instance and pull wrapper created during start, and the current subscription that message
 * pulls route by. Each pull entry checks that the consumer is running, asks the client for the
 * broker routes of a subscription, drops the routes the raft policy excludes, and then pulls from
 * the one remaining broker; when several remain, it fills a bounded queue from them and hands out
 * one result per call. File pulls get a first response through the pull wrapper, write the file
 * under the target directory in fixed-size chunks and may acknowledge it automatically. Offset
 * queries and commits resolve a broker through a selector and complete a CompletableFuture with
 * the client's asynchronous reply. subscribe must run before start, which reads this object's
 * subscription, and after shutdown the state never allows another start.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.admin.OffsetAndTimestamp;
import com.pelbevia.client.admin.TopicPartition;
import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.DirectPullData;
import com.pelbevia.client.common.FilterAPI;
import com.pelbevia.client.common.ModeType;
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
import com.pelbevia.client.utils.Validators;
import com.pelbevia.commons.collections.CollectionUtils;
import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

/**
 * Subclasses supply the public API and pass the consumer configuration object into each call; no
 * field here keeps that object, so every pull receives it again as a parameter.
 */
public abstract class TLQPullConsumerAbstract {
    /**
     * The logger is registered under the implementation class name, so messages from this base
     * class appear under that name.
     */
    private static Logger log = LoggerFactory.getLogger(TLQPullConsumerImpl.class);
    /**
     * Moves from CREATE_JUST through START_FAILED to RUNNING in start, and to SHUTDOWN_ALREADY in
     * shutdown; those writes happen inside synchronized methods while isRunning reads without a
     * lock, which is why the field is volatile.
     */
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;
    /**
     * Assigned only in start and null until then, so a method that reaches it before start without
     * first calling isRunning fails with a NullPointerException.
     */
    protected TLQClientInstance mQClientFactory;
    /**
     * Built in start for this client and the consumer group name given then; all kernel pull and
     * download requests go through it.
     */
    protected PullAPIWrapper pullAPIWrapper;
    /**
     * Replaced wholesale by each subscribe call; message pulls route by it, and raft-filter error
     * texts name its topic even when a pull routes by another subscription.
     */
    protected SubscriptionData subscriptionInner;
    /**
     * Capacity of both result buffers; LinkedBlockingQueue.put blocks once a buffer holds this
     * many results.
     */
    public static final int REQUEST_MESSAGE_SIZE = 10000;
    private final ReadWriteLock lockTreeMap = new ReentrantReadWriteLock();
    /**
     * Buffer for message results in multi-broker pulls, shared by the synchronous and asynchronous
     * paths; a fill stops at the first broker that returns messages, so one pass adds at most one
     * result.
     */
    private final BlockingQueue<PullResult> pullMessageTables = new LinkedBlockingQueue<>(REQUEST_MESSAGE_SIZE);
    /**
     * Buffer for file results in multi-broker pulls; one fill pass adds every successful download,
     * at most one per broker, and later calls drain it one result each before the next pass
     * starts.
     */
    private final BlockingQueue<DownloadResult> pullFileMessageTables = new LinkedBlockingQueue<>(REQUEST_MESSAGE_SIZE);

    /**
     * The subscription is built from the name alone, with no filter expression, and replaces any
     * earlier one.
     */
    public void subscribe(String topicOrQueue) throws TLQClientException {
        Validators.checkTopic(topicOrQueue);
        SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(topicOrQueue);
        this.subscriptionInner =subscriptionData;
    }
    /**
     * Same as subscribe except that the expression goes to the filter builder, ahead of the topic
     * or queue name.
     */
    public void subscribeBySql(String topicOrQueue,String expression) throws TLQClientException {
        Validators.checkTopic(topicOrQueue);
        SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(expression,topicOrQueue);
        this.subscriptionInner =subscriptionData;
    }
    public SubscriptionData getSubscriptionInner() {
        return subscriptionInner;
    }
    /**
     * Starting is allowed from CREATE_JUST and from START_FAILED, so a start that threw can be
     * retried. The broker-side registration for TCP runs after the switch, outside the state
     * cases.
     */
    public synchronized void start(ClientConfig clientConfig, TLQConsumerPullInner consumer) throws TLQClientException,
            InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException{
        switch (this.serviceState) {
            case START_FAILED:
            case CREATE_JUST:
                // Checked before the state changes, so an empty name-server address leaves the
                // state as it was.
                String namesrvAddr = clientConfig.getNamesrvAddr();
                if (Validators.isEmpty(namesrvAddr)) {
                    throw new TLQClientException("管理节点地址不能为空!", null);
                }
                log.info("the pull consumer [{}] start beginning.", consumer.getConsumerId());
                // Marking START_FAILED before the checks means any exception from here on leaves a
                // state that start accepts again.
                this.serviceState = ServiceState.START_FAILED;
                //校验属性
                Validators.checkConsumerPullMode(consumer);

                // The client instance is looked up by configuration and register type; the client
                // id it reports is what checkConfig validates next.
                this.mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(clientConfig,consumer.getClientRegisterType());

                // These checks use the consumer object's subscription, while the relation cache
                // set after client start uses this object's subscription.
                this.checkConfig(consumer.getConsumerGroupName(), this.mQClientFactory.getClientId(), consumer.getSubscriptionInner(),consumer.getConsumerId());
                this.pullAPIWrapper = new PullAPIWrapper(
                        mQClientFactory,
                        consumer.getConsumerGroupName());

                //注册消费者
                boolean registerOK = this.mQClientFactory.registerConsumer(consumer.getConsumerId(), consumer);
                // A false result means the client already holds a consumer under this id; the
                // state goes back to CREATE_JUST so start can run again.
                if (!registerOK) {
                    log.error("The pull consumer consumerId [" + consumer.getConsumerId()
                            + "] has been created before, specify another name please.");
                    this.serviceState = ServiceState.CREATE_JUST;
                    throw new TLQClientException("The pull consumer consumerId["
                            + consumer.getConsumerId()
                            + "] has been created before, specify another name please.", null);
                }

                // The client is started only after the local registration succeeds, so a duplicate
                // id never reaches this call.
                this.mQClientFactory.start();
                //设置消费者群组关系信息缓存
                this.mQClientFactory.setConsumerRelationTable(consumer.getConsumerId(),new ConsumerRelationInfo(getSubscriptionInner().getTopicOrQueue(),
                        consumer.getDomain(),this.mQClientFactory.getClientId(),consumer.getConsumerGroupName()));
                log.info("the pull consumer [{}] start OK", consumer.getConsumerId());
                // RUNNING is set before the TCP block below, so an exception there leaves the
                // consumer RUNNING with its local registration in place.
                this.serviceState = ServiceState.RUNNING;
                break;
            // A running or shut-down consumer cannot be started again; nothing in this class moves
            // the state out of SHUTDOWN_ALREADY.
            case RUNNING:
            case SHUTDOWN_ALREADY:
                log.error("The PullConsumer service state not OK, maybe started once, "
                        + this.serviceState);
                throw new TLQClientException("The PullConsumer service state not OK, maybe started once, "
                        + this.serviceState, null);
            // Any other state falls through to the TCP block without starting anything.
            default:
                break;
        }

        //判断为TCP 协议时执行数据更新
        if (ProtocolType.TCP == consumer.getProtocolType()) {
            // This route lookup skips the running and empty-topic checks that
            // fetchSubscribeMessageQueues adds, and routes by the consumer object's subscription.
            Set<TopicBrokerInfo> brokerInfoSet = this.updateTopicSubscribeInfoWhenSubscriptionChanged(consumer.getSubscriptionInner(), consumer.getDomain(),consumer.getModeType(),consumer.getPutGet(),consumer.getConsumerId(),consumer.getConsumerGroupName(),consumer.getSubscribeType());
            // An empty or missing route set skips broker registration, but the scheduled work task
            // still starts.
            if (CollectionUtils.isNotEmpty(brokerInfoSet)) {
                //注册消费者到所有相关Broker
                boolean register = this.registerConsumerAllBroker(brokerInfoSet,consumer);
                // registerConsumerAllBroker reports the outcome of the last broker it visited, so
                // this fails only when that broker's registration failed.
                if (!register) {
                    log.error("The pull consumer consumerId["
                            + consumer.getConsumerId()
                            + "] register to broker failed.");
                    throw new TLQClientException("The pull consumer consumerId["
                            + consumer.getConsumerId()
                            + "] register to broker failed.", null);

                }
            }
            // Only TCP consumers start the client's scheduled work task.
            this.mQClientFactory.startWorkScheduledTask();
        }
    }

    /**
     * Rejects a null subscription or one whose topic or queue name is empty.
     */
    private void checkeTopic(SubscriptionData subscriptionInner) throws TLQClientException {
        if (subscriptionInner == null || Validators.isEmpty(subscriptionInner.getTopicOrQueue())) {
            throw new TLQClientException("订阅信息不能为空! ",null);
        }
    }
    /**
     * Every route lookup made during a pull goes through here, so it both enforces RUNNING and
     * rejects an empty subscription before asking the client. Callers then filter the returned set
     * in place with handleRaftNode.
     */
    public Set<TopicBrokerInfo> fetchSubscribeMessageQueues(SubscriptionData subTable, String domain, ModeType modeType, int putGet,String consumerId,String groupName,SubscribeType subscribeType) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException{
        isRunning();
        checkeTopic(subTable);
        return this.mQClientFactory.getTopicBrokerInfo(subTable, domain, modeType, putGet,consumerId,groupName,subscribeType);
    }

    /**
     * Picks one broker from the routes through the client; a null choice is reported as a broker
     * exception with code 0.
     */
    protected TopicBrokerInfo getTopicBrokerInfo(SubscriptionData subTable, String domain, ModeType modeType, int putGet,String consumerId,String groupName,SubscribeType subscribeType) throws TLQClientException,TLQBrokerException,InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException{
        Set<TopicBrokerInfo> brokerInfoSet = this.fetchSubscribeMessageQueues(subTable, domain, modeType, putGet,consumerId,groupName,subscribeType);
        TopicBrokerInfo mq = this.mQClientFactory.findBrokerAddrByTopic(new ArrayList<>(brokerInfoSet));
        if (mq == null) {
            throw new TLQBrokerException(0, "路由为空!");
        }
        return mq;
    }

    /**
     * Visits every route; brokers the client already lists as registered count as success, and the
     * rest are registered remotely. The flag is overwritten on each visit, so the result is that
     * of the last broker in the set's iteration order: with A failing and then B already
     * registered, it returns true. A null or empty set throws instead of returning false.
     */
    private boolean registerConsumerAllBroker(Set<TopicBrokerInfo> brokerInfoSet,TLQConsumerPullInner consumer) throws TLQClientException {
        boolean register = false;
        if (brokerInfoSet != null && !brokerInfoSet.isEmpty()) {
            for (TopicBrokerInfo brokerInfo : brokerInfoSet) {
                boolean checkResult = this.mQClientFactory.checkConsumerIsRegister(brokerInfo, consumer.getConsumerId());
                if (!checkResult) {
                    //执行消费者注册
                    register = this.mQClientFactory.registerConsumerRemoteWithLock(consumer.getConsumerGroupName(),
                            brokerInfo, consumer.getConsumerId(), consumer.getModeType(), consumer.getDomain(), consumer.getSubscriptionInner().getTopicOrQueue(),consumer.getSubscribeType());
                } else {
                    register = true;
                }
            }
        } else {
            log.error("No route info of domain ["
                    + consumer.getDomain()
                    + "] and topic/queue ["
                    + consumer.getSubscriptionInner().getTopicOrQueue()
                    + "]");
            throw new TLQClientException("No route info of domain [" + consumer.getDomain() + "] and topic/queue [" + consumer.getSubscriptionInner().getTopicOrQueue() + "]", null);

        }
        return register;
    }

    /**
     * Plain pass-through to the client, with neither the running check nor the empty-topic check
     * of fetchSubscribeMessageQueues.
     */
    private Set<TopicBrokerInfo> updateTopicSubscribeInfoWhenSubscriptionChanged(SubscriptionData subscriptionInner, String domain, ModeType modeType, int putGet,String consumerId,String groupName,SubscribeType subscribeType) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException  {
        SubscriptionData subTable = subscriptionInner;
        return this.mQClientFactory.getTopicBrokerInfo(subTable, domain, modeType, putGet,consumerId,groupName,subscribeType);
    }

    /**
     * 检查消费者参数
     * @param consumerGroup
     * @param clientId
     * @param subscriptionInner
     * @throws TLQClientException
     */
    private void checkConfig(String consumerGroup,String clientId,SubscriptionData subscriptionInner,String consumerId) throws TLQClientException {
        // Runs the consumer-id, group and client-id validators before its own subscription check,
        // which rejects a null subscription or an empty topic or queue name.
        Validators.checkConsumerId(consumerId);
        Validators.checkGroup(consumerGroup);
        Validators.checkClientId(clientId);
        if (null == subscriptionInner || Validators.isEmpty(subscriptionInner.getTopicOrQueue())) {
            log.error("消费者订阅信息 is null");
            throw new TLQClientException("订阅信息 is null",null);
        }
    }
    /**
     * Requires RUNNING; a null acknowledgement is reported as InterruptedException rather than a
     * client exception, and the acknowledgement goes to the broker passed in rather than one
     * looked up from routes.
     */
    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo brokerInfo) throws InterruptedException, TLQClientException{
        this.isRunning();
        if (consumerAck == null) {
            throw new InterruptedException("consumerAck is null");
        }
        this.mQClientFactory.consumerAck(brokerInfo,consumerAck);
    }

    /**
     * Routes with the file-pull raft policy (first argument false). With one broker it downloads
     * directly; with several it downloads from every broker into the file buffer only when the
     * buffer is empty, then returns the head. Buffered results were produced with the path, pull
     * type and offset of the call that filled the buffer, so while it is non-empty the current
     * arguments are validated but not used for a request. Example: three brokers, two succeed; the
     * first call downloads both files and returns one, the second returns the other without a
     * request, the third starts a new pass.
     */
    protected DownloadResult pullFileMessageSyncImpl(String path, PullType pullType, long offset,TLQConsumerPullInner consumer,long timeout) throws TLQClientException,RemotingException, TLQBrokerException, InterruptedException,IOException{
        DownloadResult downloadResult = null;
        this.isRunning();
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);

        Set<TopicBrokerInfo> brokerInfos = this.fetchSubscribeMessageQueues(consumer.getSubscriptionInner(), consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(),consumer.getConsumerId(),consumer.getConsumerGroupName(),consumer.getSubscribeType());
        // The set is filtered in place, so the return value is not needed; the topic passed is
        // used only in the error text.
        this.handleRaftNode(brokerInfos, RouteFilterPolicy.getRoutePolicy(false,consumer.getModeType().equals(ModeType.TOPIC)),consumer,subscriptionInner.getTopicOrQueue());
        Validators.checkPullMessageType(brokerInfos, pullType);

        int size = 0;
        // Both a null and an empty route set end here.
        if (brokerInfos == null || brokerInfos.isEmpty()) {
            throw new TLQClientException("TopicBrokerInfo is null", null);
        } else {
            size = brokerInfos.size();
            //拉取参数验证-偏移量、是否是延迟拉取、拉取的条数
            long consumerOffset = getConsumerOffset(pullType, offset);
            // 文件路径验证
            path = Validators.checkConsumerFilePath(path);
            if (size > 1) {
                //多个broker时，依次从各broker拉取，成功的结果放入缓存
                if (pullFileMessageTables.isEmpty()) {
                    for (TopicBrokerInfo brokerInfo : brokerInfos) {
                        // A null result means the broker could not be connected, and the loop
                        // moves on; any other exception ends the pass and leaves results already
                        // buffered in place.
                        DownloadResult result = this.publicFileSync(path,pullType,consumerOffset,brokerInfo,consumer,timeout);
                        // Only DOWNLOAD_OK results are buffered; any other outcome from a broker
                        // is dropped.
                        if (result != null && result.getStatus() == DownloadFileStatus.DOWNLOAD_OK) {
                            this.pullFileMessageTables.put(result);
                        }
                    }
                }
                downloadResult = pullFileMessageTables.poll();
                // A pass without a successful download yields DOWNLOAD_FILE_NOT_EXIST rather than
                // null.
                if (downloadResult == null) {
                    downloadResult = new DownloadResult(DownloadFileStatus.DOWNLOAD_FILE_NOT_EXIST);
                }
            } else {
                // Here a connect failure surfaces as a null result returned to the caller.
                downloadResult = this.publicFileSync(path,pullType,consumerOffset,brokerInfos.iterator().next(),consumer,timeout);
            }
        }
        return downloadResult;
    }

    /**
     * Registers with the broker first, and a refusal is thrown as RemotingTooMuchRequestException.
     * The first pull's duration is charged against the timeout and downloadFile gets the rest:
     * with a 3000 ms timeout and a 1200 ms first pull, the chunk requests share 1800 ms.
     */
    private DownloadResult publicFileSync(String path, PullType pullType, long consumerOffset, TopicBrokerInfo brokerInfo,TLQConsumerPullInner consumer,long timeout) throws TLQClientException,RemotingException,TLQBrokerException, InterruptedException,IOException {
        boolean register = this.mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer);
        if (!register)  {
            throw new RemotingTooMuchRequestException("consumer [" + consumer.getConsumerId() + "] register broker [" +  brokerInfo + "] fail !");
        }
        long beginTimestampFirst = System.currentTimeMillis();
        long beginTimestampPrev = beginTimestampFirst;
        PullFileResult pullResult = null;
        //文件拉取采用同步方式（第一次拉取）
        try {
            // Requests a single message synchronously with no callback; the response carries the
            // file name, real size and hash, and its data may be null.
            pullResult = this.pullAPIWrapper.pullFileMessageKernelImpl(
                    brokerInfo,
                    this.mQClientFactory.getClientId(),
                    consumer,
                    1,
                    consumerOffset,
                    timeout,
                    CommunicationMode.SYNC,
                    null
            );
        } catch (Exception e) {
            // A not-registered reply removes this broker from the client's registration record for
            // the consumer, so the client no longer lists the consumer as registered there.
            if (e instanceof TLQBrokerException) {
                TLQBrokerException brokerException = (TLQBrokerException)e;
                if (ResponseCode.CB_CONSUMER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()) {
                    this.mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(),brokerInfo);
                }
            }
            // Connect failures return null so a multi-broker pass can try the next broker; every
            // other exception propagates.
            if (e instanceof RemotingConnectException) {
                return null;
            }else {
                throw e;
            }
        }
        //本次操作耗时
        beginTimestampPrev = System.currentTimeMillis();
        long costTime = beginTimestampPrev - beginTimestampFirst;
        // A first pull slower than the whole budget fails here instead of starting chunk requests
        // with a negative timeout.
        if(timeout < costTime) {
            throw new RemotingTooMuchRequestException("pullFileMessageSyncImpl call timeout");
        }
        if (pullResult != null) {
            int dataSize = pullResult.getData() == null ? 0 : pullResult.getData().length;
            log.info("consumer向broker【{}】 第一次拉取文件返回文件名称 【{}】,文件hash 【{}】,文件实际大小 【{}】,拉取文件数据大小 【{}】", IpUtils.getAddr(brokerInfo), pullResult.getFileName(), pullResult.getHash(), pullResult.getRealFileSize(), dataSize);
        }
        // Passes the remaining budget, the timeout minus the first pull's cost.
        return downloadFile(pullResult, path, timeout - costTime, brokerInfo,consumer,pullType);
    }

    /**
     * The callback is checked before any route lookup. With several brokers the pass runs
     * synchronously on the calling thread through publicFileSync and the callback is invoked
     * there; exceptions thrown while filling the buffer go to the caller, and only the hand-out
     * step reports to onException. With one broker the request is sent asynchronously and the
     * result arrives through publicFileAsync.
     */
    protected void pullFileMessageAsyncImpl(String path, PullType pullType, long offset, TLQConsumerPullInner consumer, long timeout, DownloadCallback callback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException,IOException{
        this.isRunning();
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);
        if (callback == null) {
            log.error("pull file message DownloadCallback is null");
            throw new TLQClientException("pull file message DownloadCallback is null", null);
        }
        Set<TopicBrokerInfo> brokerInfos = this.fetchSubscribeMessageQueues(consumer.getSubscriptionInner(), consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(),consumer.getConsumerId(),consumer.getConsumerGroupName(),consumer.getSubscribeType());
        this.handleRaftNode(brokerInfos,RouteFilterPolicy.getRoutePolicy(false,
                consumer.getModeType().equals(ModeType.TOPIC)),consumer,
                subscriptionInner.getTopicOrQueue());
        Validators.checkPullMessageType(brokerInfos, pullType);


        int size = 0;
        if (brokerInfos == null || brokerInfos.isEmpty()) {
            log.error("pull file message broker is null");
            throw new TLQClientException("pull file message broker is null", null);
        } else {
            size = brokerInfos.size();
            // 文件路径验证
            path = Validators.checkConsumerFilePath(path);
            // Offset conversion runs after path validation here, the reverse of the synchronous
            // variant; both must pass before any request.
            long consumerOffset = getConsumerOffset(pullType, offset);
            if (size > 1) {
                //多个broker时，依次从各broker拉取，成功的结果放入缓存
                if (pullFileMessageTables.isEmpty()) {
                    for (TopicBrokerInfo brokerInfo : brokerInfos) {
                        DownloadResult result = this.publicFileSync(path,pullType,consumerOffset,brokerInfo,consumer,timeout);
                        if (result != null && result.getStatus() == DownloadFileStatus.DOWNLOAD_OK) {
                            this.pullFileMessageTables.put(result);
                        }
                    }
                }
                try {
                    DownloadResult result = pullFileMessageTables.poll();
                    if (result == null) {
                        result = new DownloadResult(DownloadFileStatus.DOWNLOAD_FILE_NOT_EXIST);
                    }
                    callback.onSuccess(result);
                } catch (Exception e) {
                    callback.onException(e);
                }
            }else {
                this.publicFileAsync(path,pullType,consumerOffset,brokerInfos.iterator().next(),consumer,timeout,callback);
            }
        }
    }

    /**
     * Removes entries from the given set through its iterator, so the caller's set changes and
     * must allow removal. Raft brokers (flag 1) go under ONLY_NORMAL_SERVER and non-raft ones
     * (flag 0) under ONLY_RAFT_SERVER; other policies keep everything. Only removals under the
     * normal-server policy set the flag, so the error is thrown when that policy empties the set:
     * two raft brokers under ONLY_NORMAL_SERVER give an empty set and an exception, while a set
     * emptied under ONLY_RAFT_SERVER is returned empty.
     */
    protected Set<TopicBrokerInfo> handleRaftNode(Set<TopicBrokerInfo> list ,RouteFilterPolicy policy,TLQConsumerPullInner consumerPullInner,String topicOrQueue) throws TLQClientException{
        boolean filtered = false;
        if(CollectionUtils.isNotEmpty(list)){
            Iterator<TopicBrokerInfo> iterator = list.iterator();
            while(iterator.hasNext()){
                TopicBrokerInfo broker = iterator.next();
                if(broker.isRaft() == 1 && policy.equals(RouteFilterPolicy.ONLY_NORMAL_SERVER)) {
                    iterator.remove();
                    filtered = true;
                }
                if (broker.isRaft() == 0 && policy.equals(RouteFilterPolicy.ONLY_RAFT_SERVER)) {
                    iterator.remove();
                }
            }
        }
        // A null set passes, because filtered stays false and the check short-circuits.
        if (filtered && list.isEmpty()) {
            log.error("No normal route info of domain:" + consumerPullInner.getDomain()
                    + " and topic/queue: " + topicOrQueue + ",raft broker not support file message or queue mode.");
            throw new TLQClientException("No normal route info of domain:" + consumerPullInner.getDomain()
                    + " and topic/queue: " +
                    topicOrQueue + ",raft broker not support file message or queue mode."
                    , null);
        }
        return list;
    }

    /**
     * A registration refusal is thrown to the caller synchronously; everything after the request
     * is sent reaches the callback. The timestamp sits in a one-element array because the
     * anonymous callback may only capture effectively final locals yet writes it.
     */
    private void publicFileAsync(final String path, final PullType pullType, final long consumerOffset, final TopicBrokerInfo brokerInfo, final TLQConsumerPullInner consumer, final long timeout, final DownloadCallback callback) throws TLQClientException,RemotingException,TLQBrokerException, InterruptedException,IOException{
        boolean register = this.mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer);
        if (!register)  {
            throw new RemotingTooMuchRequestException("consumer [" + consumer.getConsumerId() + "] register broker [" +  brokerInfo + "] fail !");
        }
        final long beginTimestampFirst = System.currentTimeMillis();
        final long[] beginTimestampPrev = {beginTimestampFirst};
        this.pullAPIWrapper.pullFileMessageKernelImpl(
                brokerInfo,
                this.mQClientFactory.getClientId(),
                consumer,
                1,
                consumerOffset,
                timeout,
                CommunicationMode.ASYNC,
                new PullFileCallback() {
                    // The cost runs from just before the request to this callback, so network wait
                    // counts against the timeout; the remaining budget goes to downloadFile, and
                    // any exception, including the timeout raised here, is delivered to the
                    // caller's onException instead of escaping into the transport.
                    @Override
                    public void onSuccess(PullFileResult pullResult) {
                        try {
                            beginTimestampPrev[0] = System.currentTimeMillis();
                            //本次操作耗时
                            long costTime = beginTimestampPrev[0] - beginTimestampFirst;
                            if(timeout < costTime) {
                                throw new RemotingTooMuchRequestException("pullFileMessageSyncImpl call timeout");
                            }
                            if (pullResult != null) {
                                int dataSize = pullResult.getData() == null ? 0 : pullResult.getData().length;
                                log.info("consumer向broker【{}】 第一次拉取文件返回文件名称 【{}】,文件hash 【{}】,文件实际大小 【{}】,拉取文件数据大小 【{}】", IpUtils.getAddr(brokerInfo), pullResult.getFileName(), pullResult.getHash(), pullResult.getRealFileSize(), dataSize);
                            }
                            DownloadResult result = downloadFile(pullResult, path, timeout - costTime, brokerInfo,consumer,pullType);
                            callback.onSuccess(result);
                        } catch (Exception e) {
                            callback.onException(e);
                        }
                    }

                    // Clears the broker from the registration record on a not-registered reply, as
                    // the synchronous path does, then forwards every error unchanged.
                    @Override
                    public void onException(Throwable e) {
                        if (e instanceof TLQBrokerException) {
                            TLQBrokerException brokerException = (TLQBrokerException)e;
                            if (ResponseCode.CB_CONSUMER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()) {
                                mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(),brokerInfo);
                            }
                        }
                        callback.onException(e);
                    }
                }
        );
    }

    /**
     * The result starts as DOWNLOAD_FAILED and is replaced in each branch. A FOUND first response
     * is written in one call; otherwise a missing file name, or a missing hash while MD5 checking
     * is on, yields DOWNLOAD_FILE_NOT_EXIST and deletes the file, and in all other cases the file
     * is fetched in chunks from its current length. The channel is closed before the automatic
     * acknowledgement runs.
     */
    private DownloadResult downloadFile(PullFileResult pullResult,String path,long timeout,TopicBrokerInfo brokerInfo,TLQConsumerPullInner consumer,PullType pullType) throws RemotingException, InterruptedException,IOException,TLQClientException,TLQBrokerException{
        DownloadResult result = new DownloadResult(DownloadFileStatus.DOWNLOAD_FAILED);
        long beginTimestampPrev = System.currentTimeMillis();
        long endTimestamp = beginTimestampPrev;
        // rename is false, so the broker's file name is used, and getPathFile decides whether an
        // existing file is rejected or appended to.
        File file = getPathFile(path, pullResult.getFileName(), pullResult.getRealFileSize(), false);
        // The channel is closed once the download block below is left. FileWriter.endWrite runs
        // only in the chunked branch.
        FileChannel fileChannel = FileChannel.open(file.toPath(),
                StandardOpenOption.WRITE,
                StandardOpenOption.APPEND);
        try {
        // A FOUND first response is treated as the complete file: its data is written once and no
        // chunk requests follow.
        if (pullResult.getPullStatus() == PullStatus.FOUND) {
            FileUtils.writeFile(fileChannel, pullResult.getData());
            result = new DownloadResult(DownloadFileStatus.DOWNLOAD_OK,
                    pullResult.getMsgHeader(),
                    pullResult.getMsgAttr(),
                    pullResult.getFileAttr(),
                    pullResult.getHash(),
                    pullResult.getFileName(),
                    pullResult.getRealFileSize(),
                    pullResult.getOriginalSize(),
                    pullResult.getMinConsumeQueueOffset(),
                    pullResult.getMaxConsumeQueueOffset(),
                    pullResult.getConsumeHistoryOffset(),
                    pullResult.getFileId(),
                    pullResult.getMsgId()
            );
        } else {
            if (Validators.isEmpty(pullResult.getFileName()) || (Validators.isEmpty(pullResult.getHash())&&mQClientFactory.getClientConfig().isCheckFileMD5())) {
                result = new DownloadResult(DownloadFileStatus.DOWNLOAD_FILE_NOT_EXIST,
                        pullResult.getMsgHeader(),
                        pullResult.getMsgAttr(),
                        pullResult.getFileAttr(),
                        pullResult.getHash(),
                        pullResult.getFileName(),
                        pullResult.getRealFileSize(),
                        pullResult.getOriginalSize(),
                        pullResult.getMinConsumeQueueOffset(),
                        pullResult.getMaxConsumeQueueOffset(),
                        pullResult.getConsumeHistoryOffset(),
                        pullResult.getFileId(),
                        pullResult.getMsgId()
                );
                // The explicit close lets delete run on a closed file; the second close in the
                // finally block has no effect, since closing an already closed channel does
                // nothing.
                fileChannel.close();
                file.delete();
            } else {
                // Starting at the file's length resumes a partial file left by an earlier attempt;
                // a new file starts at 0, and the first response's data is not written in this
                // branch.
                long position = file.length();
                //每次下载文件大小
                long donwnloadSize = 4194304L;
                int pullFileTotal = 1;
                FileWriter fileWriter = new FileWriter(fileChannel);
                //按块拉取文件剩余部分，直到文件完整
                while (position < pullResult.getRealFileSize()) {
                    // The timeout is checked before each chunk against the budget passed in,
                    // measured from the start of this method, and each request gets whatever
                    // remains.
                    endTimestamp = System.currentTimeMillis();
                    //本次操作耗时
                    long costTime = endTimestamp - beginTimestampPrev;
                    if(timeout < costTime) {
                        throw new RemotingTooMuchRequestException("pullFileMessageSyncImpl call timeout");
                    }
                    log.info("consumer 第【{}】次拉取文件信息,beginOffset 【{}】,endOffset 【{}】,fileId 【{}】",pullFileTotal,position,position+donwnloadSize,pullResult.getFileId());
                    pullFileTotal ++;
                    DownloadResponse downloadResponse = pullAPIWrapper.downloadFileRequest(brokerInfo,
                            pullResult.getMsgId(),
                            pullResult.getFileName(),
                            consumer.getConsumerId(),
                            position,
                            position + donwnloadSize,
                            pullResult.getFileId(),
                            timeout - costTime);
                    fileWriter.put(downloadResponse.getData());
                    // The next position comes from the broker's reported end offset, not from the
                    // requested range, so the loop advances by what was actually returned.
                    position = downloadResponse.getEndFileOffset();
                    // Shrinking only when the remainder is smaller keeps the last request from
                    // asking past the file's real size.
                    if (pullResult.getRealFileSize() - position < donwnloadSize) {
                        donwnloadSize = pullResult.getRealFileSize() - position;
                    }
                }
                // Reached only when the loop completes; a timeout or request exception skips it,
                // and the finally block still closes the channel.
                fileWriter.endWrite();
                result = new DownloadResult(DownloadFileStatus.DOWNLOAD_OK,
                        pullResult.getMsgHeader(),
                        pullResult.getMsgAttr(),
                        pullResult.getFileAttr(),
                        pullResult.getHash(),
                        pullResult.getFileName(),
                        pullResult.getRealFileSize(),
                        pullResult.getOriginalSize(),
                        pullResult.getMinConsumeQueueOffset(),
                        pullResult.getMaxConsumeQueueOffset(),
                        pullResult.getConsumeHistoryOffset(),
                        pullResult.getFileId(),
                        pullResult.getMsgId()
                );
            }
        }
        } finally {
            fileChannel.close();
        }
        //自动ack消息
        if (result.getStatus() == DownloadFileStatus.DOWNLOAD_OK && (ModeType.QUEUE == consumer.getModeType() || (consumer.getModeType() == ModeType.TOPIC && PullType.PullContinue == pullType) || (consumer.getModeType() == ModeType.TOPIC && PullType.PullEndContinue == pullType)||result.getOriginalSize()>4194304L)) {
            ConsumerAck consumerAck = new ConsumerAck();
            consumerAck.setClientId(this.mQClientFactory.getClientId());
            consumerAck.setConsumerId(consumer.getConsumerId());
            if (consumer.getModeType() == ModeType.QUEUE) {
                //如果当前消费者为队列模式，则ack队列id为该消息的优先级
                consumerAck.setQueueId(pullResult.getMsgHeader().getPriority());
            } else {
                //如果当前消费者为主题模式，则ack队列id为该消息的队列id
                consumerAck.setQueueId(pullResult.getMsgHeader().getQueueID());
            }
            consumerAck.setMinConsumeQueueOffset(pullResult.getMinConsumeQueueOffset());
            consumerAck.setMaxConsumeQueueOffset(pullResult.getMaxConsumeQueueOffset());
            consumerAck.setConsumeHistoryOffset(pullResult.getConsumeHistoryOffset());
            // One acknowledgement per pull, matching the single message the first request asked
            // for.
            consumerAck.setAckNum(1);
            consumerAck.setDomain(consumer.getDomain());
            consumerAck.setTopicOrQueue(consumer.getSubscriptionInner().getTopicOrQueue());
            consumerAck.setGroupName(consumer.getConsumerGroupName());
            // Sent to the broker the file came from, after the file channel has been closed.
            this.mQClientFactory.consumerAck(brokerInfo,consumerAck);
        }
        return result;
    }

    /**
     * Every pull, ack and offset entry calls this first; any state other than RUNNING,
     * START_FAILED included, is rejected.
     */
    protected void isRunning() throws TLQClientException {
        if(this.serviceState != ServiceState.RUNNING) {
            log.error("The consumer is not in running status, " + this.serviceState);
            throw new TLQClientException("The consumer is not in running status, " + this.serviceState,null);
        }
    }


    /**
     * The target is path, a separator and the file name, or a random UUID name keeping the suffix
     * when rename is true. Its canonical form must lie strictly inside the canonical download
     * directory: with path /data/in, the name ../etc/x resolves to /data/etc/x and is rejected, as
     * is a name resolving to the directory itself.
     */
    private File getPathFile(String path, String fileName, long fileSize,boolean rename) throws  IOException {
        String newFileName = "";
        if(rename) {
            newFileName = path + File.separatorChar +UUID.randomUUID().toString()+ FileUtils.getFileSuffix(fileName);
        }else {
            newFileName = path + File.separatorChar + fileName;
        }
        File file = new File(newFileName);
        File baseDir = new File(path + File.separatorChar).getCanonicalFile();
        File canonicalFile = file.getCanonicalFile();
        if (canonicalFile.equals(baseDir) || !canonicalFile.toPath().startsWith(baseDir.toPath())) {
            throw new IOException("文件 【" + fileName + "】不在下载目录 【" + path + "】内");
        }
        // Parent directories are created because the name may contain subdirectories below path.
        File fileParent = file.getParentFile();
        if (!fileParent.exists()) {
            fileParent.mkdirs();
        }
        // An existing file of exactly the expected size counts as already downloaded and is
        // rejected; one of another size is kept so downloadFile appends to it.
        if (file.exists()) {
            if (file.length() == fileSize) {
                throw new IOException("文件 【" + path + File.separatorChar + fileName + "】已经存在 ");
            }
        } else {
            // The empty file is created here because downloadFile opens the channel without
            // CREATE, which fails on a missing file.
            file.createNewFile();
        }
        return file;
    }

    /**
     * Offsets are converted before routing, and routes use the message raft policy (first argument
     * true). With one broker it pulls once; with several and an empty buffer it asks brokers in
     * iteration order until one returns messages, buffers that result and returns the buffer's
     * head. A fill stores at most one result and the poll right after usually takes it, so most
     * calls start a new pass. Example: brokers A, B and C where only B has messages: A is asked,
     * then B, and C is not asked.
     */
    protected PullResult pullMessageSyncImpl(PullType pullType, long offset, TLQConsumerPullInner consumer, int maxNums,long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        PullResult pullResult = null;
        this.isRunning();
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);

        //拉取参数验证-偏移量、是否是延迟拉取、拉取的条数
        long consumerOffset = getConsumerOffset(pullType, offset);
        Set <TopicBrokerInfo> brokerInfos = this.fetchSubscribeMessageQueues(this.subscriptionInner, consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        this.handleRaftNode(brokerInfos, RouteFilterPolicy.getRoutePolicy(true,consumer.getModeType().equals(ModeType.TOPIC)),consumer,subscriptionInner.getTopicOrQueue());
        Validators.checkPullMessageType(brokerInfos, pullType);

        int size = 0;
        if (brokerInfos != null && !brokerInfos.isEmpty()) {
            size = brokerInfos.size();
            // The maximum count is replaced by whatever the validator returns for this consumer.
            maxNums = Validators.checkPullMaxNums(consumer, maxNums);
            if (size > 1) {
                //如果是集群，则采用其中一个broker拉取数据，其余作为热备，一次拉取不到，选举下一个服务拉取
                if (pullMessageTables.isEmpty()) {
                    for (TopicBrokerInfo brokerInfo : brokerInfos) {
                        PullResult result = publicPullSync(pullType,consumerOffset,brokerInfo,consumer,maxNums,timeout);
                        if(result != null && result.getPullStatus() == PullStatus.FOUND){
                            // The first FOUND result is buffered and break ends the pass, leaving
                            // later brokers unasked.
                            pullMessageTables.put(result);
                            break;
                        }
                    }
                }
                pullResult = pullMessageTables.poll();
                if(pullResult == null){
                    // No broker found messages, so the caller gets NO_NEW_MSG instead of null.
                    pullResult = new PullResult(PullStatus.NO_NEW_MSG);
                }
            }else {
                // Here a connect failure returns null to the caller.
                pullResult = publicPullSync(pullType,consumerOffset,brokerInfos.iterator().next(),consumer,maxNums,timeout);
            }
        } else {
            log.error("consumer No route info of domain [" + consumer.getDomain() + "] and topic/queue [" + consumer.getSubscriptionInner().getTopicOrQueue() + "]");
            throw new TLQClientException("consumer No route info of domain [" + consumer.getDomain() + "] and topic/queue [" + consumer.getSubscriptionInner().getTopicOrQueue() + "]", null);

        }
        return pullResult;
    }
    /**
     * Registers with the broker, pulls once synchronously and post-processes only FOUND results:
     * relation info is looked up by the result's consumer id, then headers are completed and the
     * broker recorded. The automatic acknowledgement is requested for every result that reaches
     * the end, including non-FOUND ones and a null from the wrapper; the connect-failure return
     * skips it.
     */
    private PullResult publicPullSync(PullType pullType,long consumerOffset,TopicBrokerInfo brokerInfo,TLQConsumerPullInner consumer,int maxNums,long timeout) throws TLQClientException,RemotingException, TLQBrokerException, InterruptedException{
        PullResult pullResult = null;
        boolean register = this.mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer);
        if (!register)  {
            throw new RemotingTooMuchRequestException("consumer [" + consumer.getConsumerId() + "] register broker [" +  brokerInfo + "] fail !");
        }
        try{
            //同步拉取（只拉取一次）
            pullResult = this.pullAPIWrapper.pullMessageKernelImpl( brokerInfo,
                    consumerOffset,
                    this.mQClientFactory.getClientId(),
                    consumer,
                    maxNums,
                    timeout,
                    CommunicationMode.SYNC,
                    null);
        } catch (Exception e) {
            if (e instanceof TLQBrokerException) {
                TLQBrokerException brokerException = (TLQBrokerException)e;
                if (ResponseCode.CB_CONSUMER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()) {
                    this.mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(),brokerInfo);
                }
            }
            // Every failure is logged, but only connect failures become a null result; the rest
            // are rethrown after the not-registered cleanup.
            log.error("consumer pull message exception {}",e.getMessage());
            if (e instanceof RemotingConnectException) {
                return pullResult;
            }else {
                throw e;
            }
        }

        if (pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
            ConsumerRelationInfo relationInfo = this.mQClientFactory.getConsumerRelationInfo(pullResult.getConsumerId());
            //处理消费者拉取消息结果
            this.pullAPIWrapper.processPullResult(pullResult, relationInfo);

            //补全消息头信息：brokerId、domain、主题及消费偏移量
            this.handleRaftMessageHeaderInfo(pullResult,brokerInfo);
            //设置消息拉取broker
            pullResult.setMessageQueue(brokerInfo);
        }
        autoConsumerAck(consumer,pullResult,brokerInfo,pullType);
        return pullResult;
    }
    //    补全消息头信息：brokerId、domain、主题及消费偏移量
    private void handleRaftMessageHeaderInfo(PullResult pullResult,TopicBrokerInfo topicBrokerInfo){
        // Each message gets the route's broker id, domain and topic name, plus offsets numbered in
        // list order from the result's minimum offset: with a minimum of 100 and three messages
        // they become 100, 101 and 102.
        if(pullResult!=null&&CollectionUtils.isNotEmpty(pullResult.getMsgFoundList())){
            long beginOffset = pullResult.getMinConsumeQueueOffset();
            Iterator<MessageExt> iterator = pullResult.getMsgFoundList().iterator();
            while(iterator.hasNext()){
                MessageExt messageExt = iterator.next();
                messageExt.setBrokerId(topicBrokerInfo.getBrokerId());
                messageExt.setDomain(topicBrokerInfo.getDomain());
                messageExt.setTopicOrQueue(topicBrokerInfo.getTopicName());
                messageExt.setConsumeQueueOffset(beginOffset++);
            }
        }
    }
    /**
     * PullOffset keeps the caller's value, which must be zero or more; PullLatest, PullContinue
     * and PullEndContinue replace it with -2, -1 and -3. Because explicit offsets cannot be
     * negative, these markers never collide with a real offset. Any other type passes the value
     * through unchecked, and a null type is rejected.
     */
    public long getConsumerOffset(PullType pullType,long consumerOffset)throws TLQClientException{
        if(pullType == null){
            throw  new TLQClientException("PullType 不能为空 ",null);
        }
        switch (pullType){
            case PullLatest:
                consumerOffset = -2L;
                break;
            case PullOffset:
                if (consumerOffset < 0) {
                    throw new TLQClientException("consumerOffset 不能小于0", null);
                }
                break;
            case PullContinue:
                consumerOffset = -1L;
                break;
            case PullEndContinue:
                consumerOffset = -3;
                break;
            default:
        }
        return consumerOffset;
    }

    /**
     * Whether and what to acknowledge is decided by the client from the mode, the consumer's
     * auto-commit setting, the pull type and the result.
     */
    public void autoConsumerAck(TLQConsumerPullInner consumer,PullResult pullResult,TopicBrokerInfo brokerInfo,PullType pullType){
        this.mQClientFactory.consumerAutoCommitAck(consumer.getModeType(),consumer.autoCommit(),pullType,pullResult,brokerInfo);
    }

    /**
     * The callback is validated only after routing and count normalization, so a null callback
     * still costs a route lookup. With several brokers the pass runs synchronously through
     * publicPullSync on the calling thread; exceptions from that pass are thrown to the caller,
     * and only the hand-out is reported through the callback. With one broker the request is sent
     * asynchronously using this object's subscription.
     */
    protected void pullMessageAsyncImpl( PullType pullType,  long offset, TLQConsumerPullInner consumer,int maxNums,  PullCallback pullCallback,long timeout) throws TLQClientException, RemotingException, InterruptedException,TLQBrokerException {
        this.isRunning();
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);

        //拉取参数验证-偏移量、是否是延迟拉取、拉取的条数
        long consumerOffset = getConsumerOffset(pullType, offset);
        final Set<TopicBrokerInfo> brokerInfos = this.fetchSubscribeMessageQueues(this.subscriptionInner, consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(),consumer.getConsumerId(),consumer.getConsumerGroupName(),consumer.getSubscribeType());
        this.handleRaftNode(brokerInfos,RouteFilterPolicy.getRoutePolicy(true,consumer.getModeType().equals(ModeType.TOPIC)),consumer,subscriptionInner.getTopicOrQueue());
        Validators.checkPullMessageType(brokerInfos, pullType);
        int size = 0;
        if(brokerInfos != null && !brokerInfos.isEmpty()){
            size = brokerInfos.size();
            SubscriptionData subscriptionData = getSubscriptionInner();

            final int maxNumsLocal = Validators.checkPullMaxNums(consumer, maxNums);
            if (null == pullCallback) {
                throw new TLQClientException("pullCallback is null",null);
            }else {
                if (size > 1) {
                    //如果是集群，则采用其中一个broker拉取数据，其余作为热备，一次拉取不到，选举下一个服务拉取
                    if (pullMessageTables.isEmpty()) {
                        for (TopicBrokerInfo brokerInfo : brokerInfos) {
                            PullResult result = publicPullSync(pullType,consumerOffset,brokerInfo,consumer,maxNumsLocal,timeout);
                            if(result != null && result.getPullStatus() == PullStatus.FOUND){
                                pullMessageTables.put(result);
                                break;
                            }
                        }
                    }
                    try {
                        PullResult pullResult = pullMessageTables.poll();
                        if(pullResult == null){
                            pullResult = new PullResult(PullStatus.NO_NEW_MSG);
                        }
                        pullCallback.onSuccess(pullResult);
                    }catch (Exception e){
                        pullCallback.onException(e);
                    }

                }else {
                    this.publicPullAsync(pullType,consumerOffset,brokerInfos.iterator().next(),subscriptionData,consumer,maxNumsLocal,pullCallback,timeout);
                }
            }
        }else{
            log.error("consumer No route info of domain [" + consumer.getDomain() + "] and topic/queue [" + consumer.getSubscriptionInner().getTopicOrQueue() + "]");
            throw new TLQClientException("consumer No route info of domain [" + consumer.getDomain() + "] and topic/queue [" + consumer.getSubscriptionInner().getTopicOrQueue() + "]", null);
        }

    }
    /**
     * Overload without direct-pull data, so the consumer's own group, topic and domain are used.
     */
    private void publicPullAsync(PullType pullType, final long consumerOffset, final TopicBrokerInfo brokerInfo, final SubscriptionData subscriptionData, final TLQConsumerPullInner consumer, final int maxNums, final PullCallback pullCallback,long timeout) throws TLQBrokerException,RemotingException, TLQClientException, InterruptedException{
        publicPullAsync(pullType, consumerOffset , brokerInfo,
                subscriptionData, consumer, maxNums, pullCallback,
                Optional.empty(), timeout);
    }
    /**
     * Group, topic and domain come from the direct-pull data when present, and from the consumer
     * and subscription otherwise. FOUND results are processed and stamped before the caller's
     * callback runs, and acknowledgement errors are logged and swallowed so onSuccess is still
     * called. A broker exception thrown while sending is rethrown wrapped in TLQClientException,
     * and a registration refusal is thrown before any request.
     */
    private void publicPullAsync(PullType pullType, final long consumerOffset, final TopicBrokerInfo brokerInfo, final SubscriptionData subscriptionData, final TLQConsumerPullInner consumer, final int maxNums, final PullCallback pullCallback,Optional<DirectPullData> pullData,long timeout)throws TLQClientException,RemotingException,InterruptedException,TLQBrokerException{
        boolean register = this.mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer);
        if (!register)  {
            throw new RemotingTooMuchRequestException("consumer [" + consumer.getConsumerId() + "] register broker [" +  brokerInfo + "] fail !");
        }

        try{
            //异步拉取（只拉取一次）
            this.pullAPIWrapper.pullKernelImpl( brokerInfo,
                    consumerOffset,
                    this.mQClientFactory.getClientId(),
                    pullData.map(DirectPullData::getConsumerGroup).orElse(consumer.getConsumerGroupName()),
                    pullData.map(DirectPullData::getTopicName).orElse(subscriptionData.getTopicOrQueue()),
                    pullData.map(DirectPullData::getDomainName).orElse(consumer.getDomain()),
                    consumer.getConsumerId(),
                    maxNums,
                    consumer.getRecvBufSize(),
                    timeout,
                    CommunicationMode.ASYNC,
                    new PullCallback() {
                        @Override
                        public void onSuccess(PullResult pullResult) {
                            if (pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
                                ConsumerRelationInfo relationInfo = mQClientFactory.getConsumerRelationInfo(pullResult.getConsumerId());
                                //处理消费者拉取消息结果
                                pullAPIWrapper.processPullResult(pullResult, relationInfo);
                                pullResult.setMessageQueue(brokerInfo);
                                //补全消息头信息：brokerId、domain、主题及消费偏移量
                                handleRaftMessageHeaderInfo(pullResult,brokerInfo);
                            }
                            try{
                                autoConsumerAck(consumer,pullResult,brokerInfo,pullType);
                            }catch (Exception e){
                                log.error("the consumer [{}] ack exception: {} ", consumer.getConsumerId(), e);
                            }
                            pullCallback.onSuccess(pullResult);

                        }
                        @Override
                        public void onException(Throwable e) {
                            // Same not-registered cleanup as the synchronous path, then every
                            // error reaches the caller's callback.
                            if (e instanceof TLQBrokerException) {
                                TLQBrokerException brokerException = (TLQBrokerException)e;
                                if (ResponseCode.CB_CONSUMER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()) {
                                    mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(),brokerInfo);
                                }
                            }
                            pullCallback.onException(e);
                        }
                    }
            );
        } catch (TLQBrokerException e) {
            log.error("consumer pullAsync unknow exception",e);
            throw new TLQClientException("pullAsync unknow exception",e);
        }
    }
    //从所有Broker注销消费者
    public void unRegisterConsumerAllBroker(TLQConsumerPullInner consumer){
        // Delegates the per-broker unregistration of this consumer to the client.
        this.mQClientFactory.unRegisterConsumerAllBroker(consumer);
    }

    /**
     * Acts only when RUNNING; every other state, a second shutdown included, is a no-op. The steps
     * run local unregistration, broker unregistration for TCP consumers, client shutdown and then
     * the state change, so an exception on the way leaves the state RUNNING and shutdown can be
     * called again.
     */
    public synchronized void shutdown(TLQConsumerPullInner consumer) {
        switch (this.serviceState) {
            case RUNNING:
                this.mQClientFactory.unregisterConsumer(consumer.getConsumerId());
                if (consumer.getProtocolType() == ProtocolType.TCP) {
                    this.unRegisterConsumerAllBroker(consumer);
                }
                this.mQClientFactory.shutdown();
                log.info("the consumer [{}] shutdown OK", consumer.getConsumerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
            default:
                break;
        }
    }

    /**
     * Null until start assigns it.
     */
    public TLQClientInstance getmQClientFactory() {
        return mQClientFactory;
    }

    public PullAPIWrapper getPullAPIWrapper() {
        return pullAPIWrapper;
    }

    /**
     * Overload without direct-pull data, routing by this object's subscription.
     */
    protected void pullMessageImpl(BrokerSelector brokerSelector,PullType pullType,long offset,int maxNums,PullCallback pullCallback, long timeout, TLQConsumerPullInner consumer) throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {
        pullMessageImpl(brokerSelector, pullType, offset, maxNums, pullCallback, timeout, consumer, Optional.empty());
    }

    /**
     * Routes by a subscription built from the direct-pull topic when present, otherwise by this
     * object's subscription, then requires a route whose broker id equals the selector's; none
     * gives code 10011. The request is always sent asynchronously, without buffering, whatever the
     * number of routes. The raft error text still names this object's topic.
     */
    protected void pullMessageImpl(BrokerSelector brokerSelector,PullType pullType, long offset, int maxNums, PullCallback pullCallback, long timeout, TLQConsumerPullInner consumer, Optional<DirectPullData> directPullData) throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {
        this.isRunning();
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);

        //拉取参数验证-偏移量、是否是延迟拉取、拉取的条数
        long consumerOffset = getConsumerOffset(pullType, offset);
        String domain = directPullData.map(DirectPullData::getDomainName).orElse(consumer.getDomain());
        String groupName = directPullData.map(DirectPullData::getConsumerGroup).orElse(consumer.getConsumerGroupName());
        String topicName = directPullData.map(DirectPullData::getTopicName).orElse(subscriptionInner.getTopicOrQueue());
        SubscriptionData subscriptionData = getSubscriptionInner();
        // A direct pull gets a fresh subscription carrying only the topic name instead of this
        // consumer's subscription.
        subscriptionData = directPullData.map(data -> {
            SubscriptionData directSubscription = new SubscriptionData();
            directSubscription.setTopicOrQueue(topicName);
            return directSubscription;
        }).orElse(subscriptionData);

        final Set<TopicBrokerInfo> brokerInfos = this.fetchSubscribeMessageQueues(subscriptionData,  domain, consumer.getModeType(),consumer.getPutGet(),consumer.getConsumerId(), groupName, consumer.getSubscribeType());
        this.handleRaftNode(brokerInfos,RouteFilterPolicy.getRoutePolicy(true, consumer.getModeType().equals(ModeType.TOPIC)),consumer,subscriptionInner.getTopicOrQueue());
        Validators.checkPullMessageType(brokerInfos, pullType);


        final int maxNumsLocal = Validators.checkPullMaxNums(consumer, maxNums);
        TopicBrokerInfo topicBrokerInfo = brokerInfos.stream()
                .filter(o -> o.getBrokerId() == brokerSelector.getBrokerId())
                .findAny()
                .orElseThrow(() -> new TLQClientException(10011, "consumer No route info of domain [" + domain + "] and topic/queue [" + topicName + "] and brokerId ["+brokerSelector.getBrokerId()+"]"));
        this.publicPullAsync(pullType, consumerOffset , topicBrokerInfo,
                subscriptionData, consumer, maxNumsLocal, pullCallback, directPullData, timeout);

    }

    /**
     * Routes with the file policy, requires a route whose broker id equals the selector's and
     * downloads from it synchronously; the file buffer is neither read nor filled.
     */
    protected DownloadResult pullFileMessageImpl(BrokerSelector brokerSelector, String path, PullType pullType, long offset, long timeout, TLQConsumerPullInner consumer) throws TLQClientException, InterruptedException, RemotingException, TLQBrokerException, IOException {
        DownloadResult downloadResult = null;
        this.isRunning();
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);
        Set<TopicBrokerInfo> brokerInfos = this.fetchSubscribeMessageQueues(consumer.getSubscriptionInner(), consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(),consumer.getConsumerId(),consumer.getConsumerGroupName(),consumer.getSubscribeType());
        this.handleRaftNode(brokerInfos,RouteFilterPolicy.getRoutePolicy(false,consumer.getModeType().equals(ModeType.TOPIC)),consumer,subscriptionInner.getTopicOrQueue());
        Validators.checkPullMessageType(brokerInfos, pullType);
        if (brokerInfos == null || brokerInfos.isEmpty()) {
            throw new TLQClientException("TopicBrokerInfo is null", null);
        } else {
            TopicBrokerInfo topicBrokerInfo = brokerInfos.stream()
                    .filter(o -> o.getBrokerId() == brokerSelector.getBrokerId())
                    .findAny()
                    .orElseThrow(() -> new TLQClientException("consumer No route info of domain [" + consumer.getDomain() + "] and topic/queue [" + consumer.getSubscriptionInner().getTopicOrQueue() + "] and brokerId ["+brokerSelector.getBrokerId()+"]", null));
            //拉取参数验证-偏移量、是否是延迟拉取、拉取的条数
            long consumerOffset = getConsumerOffset(pullType, offset);
            // 文件路径验证
            path = Validators.checkConsumerFilePath(path);
            downloadResult = this.publicFileSync(path,pullType,consumerOffset,topicBrokerInfo,consumer,timeout);
        }
        return downloadResult;

    }

    /**
     * Asynchronous counterpart: collects the routes with the selected broker id, fails when there
     * are none and downloads from the first through publicFileAsync. The callback is checked
     * before any route lookup.
     */
    protected void pullFileMessageImpl(BrokerSelector brokerInfo, String path, PullType pullType, long offset, long timeout, DownloadCallback callback, TLQConsumerPullInner consumer) throws TLQClientException, InterruptedException, RemotingException, TLQBrokerException, IOException {
        this.isRunning();
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);
        if (callback == null) {
            log.error("pull file message DownloadCallback is null");
            throw new TLQClientException("pull file message DownloadCallback is null", null);
        }
        Set<TopicBrokerInfo> brokerInfos = this.fetchSubscribeMessageQueues(consumer.getSubscriptionInner(), consumer.getDomain(), consumer.getModeType(),consumer.getPutGet(),consumer.getConsumerId(),consumer.getConsumerGroupName(),consumer.getSubscribeType());
        this.handleRaftNode(brokerInfos,RouteFilterPolicy.getRoutePolicy(false,consumer.getModeType().equals(ModeType.TOPIC)),consumer,subscriptionInner.getTopicOrQueue());
        Validators.checkPullMessageType(brokerInfos, pullType);

        if (brokerInfos == null || brokerInfos.isEmpty()) {
            log.error("pull file message broker is null");
            throw new TLQClientException("pull file message broker is null", null);
        } else {
            List<TopicBrokerInfo> infoList = brokerInfos.stream()
                    .filter(o -> o.getBrokerId() == brokerInfo.getBrokerId())
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(infoList)) {
                throw new TLQClientException("consumer No route info of domain [" + consumer.getDomain() + "] and topic/queue [" + consumer.getSubscriptionInner().getTopicOrQueue() + "] and brokerId ["+brokerInfo.getBrokerId()+"]", null);
            }else {
                // 文件路径验证
                path = Validators.checkConsumerFilePath(path);
                long consumerOffset = getConsumerOffset(pullType, offset);
                this.publicFileAsync(path,pullType,consumerOffset,infoList.iterator().next(),consumer,timeout,callback);
            }

        }
    }

    /**
     * Synchronous message pull from the route whose broker id matches the selector, through
     * publicPullSync, so the null result on connect failure and the automatic acknowledgement
     * apply as there; the message buffer is not touched.
     */
    protected PullResult pullMessageImpl(BrokerSelector brokerInfo, PullType pullType, long offset, int maxNums,long timeout, TLQConsumerPullInner consumer) throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {
        PullResult pullResult = null;
        this.isRunning();
        Validators.checkConsumerPullMode(consumer);
        Validators.checkConsumerModeType(consumer, pullType);

        //拉取参数验证-偏移量、是否是延迟拉取、拉取的条数
        long consumerOffset = getConsumerOffset(pullType, offset);
        Set<TopicBrokerInfo> brokerInfos = this.fetchSubscribeMessageQueues(subscriptionInner, consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        this.handleRaftNode(brokerInfos, RouteFilterPolicy.getRoutePolicy(true,consumer.getModeType().equals(ModeType.TOPIC)),consumer,subscriptionInner.getTopicOrQueue());
        Validators.checkPullMessageType(brokerInfos, pullType);
        maxNums = Validators.checkPullMaxNums(consumer, maxNums);
        List<TopicBrokerInfo> infoList = brokerInfos.stream()
                .filter(o -> o.getBrokerId() == brokerInfo.getBrokerId())
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(infoList)) {
            throw new TLQClientException("consumer No route info of domain [" + consumer.getDomain() + "] and topic/queue [" + consumer.getSubscriptionInner().getTopicOrQueue() + "] and brokerId [" + brokerInfo.getBrokerId() + "]", null);
        } else {
            pullResult = publicPullSync(pullType, consumerOffset, infoList.iterator().next(), consumer, maxNums, timeout);
        }
        return pullResult;
    }

    /**
     * The time spent finding a route is charged against timeOutMs, and a lookup that alone exceeds
     * it fails the future with RequestTimeoutException code 100. Example: with 3000 ms and a 500
     * ms lookup, the client request gets 2500 ms. The listed checked exceptions complete the
     * future exceptionally; others, such as NoSuchElementException from an empty topic collection,
     * reach the caller directly. The flag selects beginning or end offsets.
     */
    protected CompletableFuture<Map<TopicPartition, Long>> fetchBeginOrEndOffsets(String domain, BrokerSelector brokerSelector, Collection<String> topics, TLQConsumerPullInner consumer, int timeOutMs,boolean fetchBeginOffset) {
        CompletableFuture<Map<TopicPartition, Long>> result = new CompletableFuture<>();
        try {
            isRunning();
            Long start = System.currentTimeMillis();
            TopicBrokerInfo brokerInfo = getRouterByTopicsAndBrokerSelector(brokerSelector, topics.iterator(), consumer).orElseThrow(() -> new TLQClientException(10011, "路由查询失败"));
            long cost = System.currentTimeMillis() - start;
            if (cost > timeOutMs) {
                result.completeExceptionally(new RequestTimeoutException(100, "find router time out in fetch beginning or end offset"));
                return result;
            }
            CompletableFuture<Map<TopicPartition, Long>> res = mQClientFactory.fetchBeginOrEndOffsetAsync(brokerInfo, topics, domain, consumer.getClientId(), (int) (timeOutMs - cost), fetchBeginOffset);
            // Copies the client's outcome, value or exception, into the future returned to the
            // caller.
            res.whenComplete((d, e1) -> {
                if (e1 != null) {
                    result.completeExceptionally(e1);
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
     * Tries the topics one at a time, with one route lookup each, and returns the first route with
     * the selected broker id; the iterator is shared through the recursion, so each topic is tried
     * once and the depth equals the number of topics tried. Broker ids are compared with
     * Objects.equals here, and routes are filtered with the message raft policy.
     */
    private Optional<TopicBrokerInfo> getRouterByTopicsAndBrokerSelector(BrokerSelector brokerSelector, Iterator<String> topics, TLQConsumerPullInner consumer) throws TLQClientException, RemotingSendRequestException, RemotingConnectException, RemotingTimeoutException, InterruptedException {
        SubscriptionData subscriptionData = new SubscriptionData();
        // The probe subscription holds only the topic name.
        subscriptionData.setTopicOrQueue(topics.next());
        Set<TopicBrokerInfo> brokerInfos = fetchSubscribeMessageQueues(subscriptionData, consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
        this.handleRaftNode(brokerInfos, RouteFilterPolicy.getRoutePolicy(true,consumer.getModeType().equals(ModeType.TOPIC)),consumer,subscriptionInner.getTopicOrQueue());
        Optional<TopicBrokerInfo> topicBrokerInfo = brokerInfos.stream().filter(b -> Objects.equals(b.getBrokerId(), brokerSelector.getBrokerId())).findAny();
        if (topicBrokerInfo.isPresent()) {
            return topicBrokerInfo;
        } else {
            if (!topics.hasNext()) {
                return Optional.empty();
            } else {
                return getRouterByTopicsAndBrokerSelector(brokerSelector, topics, consumer);
            }
        }
    }

    /**
     * Same routing and timeout accounting as fetchBeginOrEndOffsets, probing the map's keys as
     * topics; the full map of topic to timestamp goes to the client.
     */
    public CompletableFuture<Map<TopicPartition, OffsetAndTimestamp>> fetchTimestampOffsetAsync(String domain, BrokerSelector brokerSelector, Map<String, Integer> topicToTimestamp, TLQConsumerPullInner consumer, int timeOutMs) {
        CompletableFuture<Map<TopicPartition, OffsetAndTimestamp>> result = new CompletableFuture<>();
        try {
            isRunning();
            long start = System.currentTimeMillis();
            TopicBrokerInfo brokerInfo = getRouterByTopicsAndBrokerSelector(brokerSelector, topicToTimestamp.keySet().iterator(), consumer).orElseThrow(() -> new TLQClientException(10011, "路由查询失败"));
            long cost = System.currentTimeMillis() - start;
            if (cost > timeOutMs) {
                result.completeExceptionally(new RequestTimeoutException(100, "find router time out in fetch offset by timestamp"));
                return result;
            }
            CompletableFuture<Map<TopicPartition, OffsetAndTimestamp>> res = mQClientFactory.fetchTimestampOffsetAsync(brokerInfo, topicToTimestamp, domain, consumer.getClientId(), (int) (timeOutMs - cost));
            res.whenComplete((d, e1) -> {
                if (e1 != null) {
                    result.completeExceptionally(e1);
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
     * Same routing and timeout accounting, probing the given topics; the committed offsets of the
     * given group are read through the client.
     */
    public CompletableFuture<Map<TopicPartition, TopicCommitOffset>> committed(String domain, BrokerSelector brokerSelector, String consumerGroup, Collection<String> topics, int timeOutMs, TLQConsumerPullInner consumer) {
        CompletableFuture<Map<TopicPartition, TopicCommitOffset>> future = new CompletableFuture<>();
        try {
            isRunning();
            long start = System.currentTimeMillis();
            TopicBrokerInfo brokerInfo = getRouterByTopicsAndBrokerSelector(brokerSelector, topics.iterator(), consumer).orElseThrow(() -> new TLQClientException(10011, "路由查询失败"));
            long cost = System.currentTimeMillis() - start;
            if (cost > timeOutMs) {
                future.completeExceptionally(new RequestTimeoutException(100, "find router time out in fetch committed offset"));
                return future;
            }
            CompletableFuture<Map<TopicPartition, TopicCommitOffset>> result = mQClientFactory.fetchCommittedOffsetAsync(domain, brokerInfo, consumerGroup, topics, (int) (timeOutMs - cost), consumer.getClientId());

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
     * Same pattern, probing the map's keys; unlike the other offset methods it catches every
     * exception, so unchecked failures also end up in the future rather than being thrown.
     */
    public CompletableFuture<Map<TopicPartition, TopicCommitOffset>> commitOffset(String domain, BrokerSelector brokerSelector, String groupId, Map<String, TopicCommitOffset> topicOffsetMap, int timeOutMs, TLQConsumerPullInner consumer) {
        CompletableFuture<Map<TopicPartition, TopicCommitOffset>> future = new CompletableFuture<>();
        try {
            isRunning();
            long start = System.currentTimeMillis();
            TopicBrokerInfo brokerInfo = getRouterByTopicsAndBrokerSelector(brokerSelector, topicOffsetMap.keySet().iterator(), consumer).orElseThrow(() -> new TLQClientException(10011, "路由查询失败"));
            long cost = System.currentTimeMillis() - start;
            if (cost > timeOutMs) {
                future.completeExceptionally(new RequestTimeoutException(100, "find router time out in commit offset"));
                return future;
            }
            mQClientFactory.commitOffsetAsync(brokerInfo, domain, groupId, topicOffsetMap, (int) (timeOutMs - cost), consumer.getClientId()).whenComplete((res, err) -> {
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
     * These counters come from the client, so start must have run before any of them is called.
     */
    public int getInFlightRequestsNum() {
        return mQClientFactory.getInFlightRequestsNum();
    }

    public int getMaxInFlightAsyncRequestsNum() {
        return mQClientFactory.getMaxInFlightAsyncRequestsNum();
    }

    public int getInFlightAsyncRequestsNum() {
        return mQClientFactory.getInFlightAsyncRequestsNum();
    }
}
