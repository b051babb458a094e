/*
 * Implements a pull consumer on top of a shared client instance. start() validates the
 * configuration and obtains and registers with the client instance. For TCP it also resolves topic
 * routes, starts heartbeat, offset and rebalance tasks, and moves the state to RUNNING. Each pull
 * reads the queues that rebalancing assigned (the process-queue table, grouped by topic) and tries
 * them one by one until a pull returns FOUND. That result then goes through trace hooks and offset
 * handling: local offsets in broadcasting, ack or local save in clustering. An optional optimized
 * mode reorders topics using per-topic pull statistics refreshed by a scheduled task, and
 * shutdown() persists offsets, unregisters and releases these resources.
 */
package com.pelbevia.client.htp.consumer.impl;

import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.CheckType;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.FilterAPI;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.NodeRollPolicy;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullMsgCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.TLQConsumerPullInner;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ConsumerCommon;
import com.pelbevia.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.client.consumer.common.ProcessQueue;
import com.pelbevia.client.consumer.common.PullFromWhere;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.consumer.rebalance.RebalanceImpl;
import com.pelbevia.client.consumer.rebalance.RebalancePullImpl;
import com.pelbevia.client.consumer.service.PullAPIWrapper;
import com.pelbevia.client.consumer.store.LocalFileOffsetStore;
import com.pelbevia.client.consumer.store.OffsetStore;
import com.pelbevia.client.consumer.store.ReadOffsetType;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.factory.TLQResetConsumerOffset;
import com.pelbevia.client.htp.consumer.HTPPullConsumer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.remoting.version.VersionController;
import com.pelbevia.client.trace.AsyncTraceDispatcher;
import com.pelbevia.client.trace.TraceDispatcher;
import com.pelbevia.client.trace.TraceDispatcherType;
import com.pelbevia.client.trace.TraceUtils;
import com.pelbevia.client.trace.hook.ConsumeMessageContext;
import com.pelbevia.client.trace.hook.ConsumeMessageHook;
import com.pelbevia.client.trace.hook.ConsumeMessageTraceHookImpl;
import com.pelbevia.client.utils.OffsetUtils;
import com.pelbevia.client.utils.TopicUtils;
import com.pelbevia.client.utils.Validators;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Pull-mode consumer bound to one HTPPullConsumer facade, from which it reads group, id, domain,
 * consume model, pull type and timeouts. serviceState gates the API: subscription and filter
 * setters reject RUNNING, while pull, offset and queue-lookup methods require it.
 */
public class HTPPullConsumerImpl implements TLQConsumerPullInner {

	private static final Logger log = LoggerFactory.getLogger(HTPPullConsumerImpl.class);

	// 内部消费者对象
	private final HTPPullConsumer htpPullConsumer;

	/**
	 * Regex subscription rule, set only when subscribe(String) receives a regex topic. start()
	 * passes it to TopicUtils.getTopicListByRegex and to the factory's subscription update task,
	 * and one pull path copies it into its NO_NEW_MSG result.
	 */
	private volatile String subRule;

	/**
	 * Group-wide tag filters added by addTagFilter, after each string is split on "||".
	 * getTagFilter(topic) falls back to this list when the topic has no filter of its own.
	 */
	private volatile List<String> tagFilter = new ArrayList<String>(16);
	
	/**
	 * Per-topic filter strings from subscribe(topic, tagFilter), keyed by topic. A topic present
	 * here cannot be subscribed again with a filter.
	 */
	private final ConcurrentHashMap<String, String> topicTagFilter = new ConcurrentHashMap<String, String>();

	// 消费者客户端状态
	private volatile ServiceState serviceState = ServiceState.CREATE_JUST;

	/**
	 * Obtained in start(); it stays null if start() fails before that point, which is why the
	 * default branch of shutdown() checks it.
	 */
	protected TLQClientInstance mQClientFactory;

	/**
	 * Built in start() from the client instance and consumer group; every synchronous,
	 * asynchronous and suspended pull goes through it.
	 */
	protected PullAPIWrapper pullAPIWrapper;

	/**
	 * Assigned only in initOffsetStore, and only for BROADCASTING, so offset reads and updates
	 * depend on that path having run.
	 */
	protected OffsetStore offsetStore;

	/**
	 * Owns the subscription map returned by getSubscriptionInner() and the process-queue table
	 * that every pull reads its queues from.
	 */
	private final RebalanceImpl rebalanceImpl = new RebalancePullImpl(this);

	// 消费者的实现协议,默认消费者
	private final int putGet = 1;

	//是否支持主题级负载均衡
	private volatile boolean topicLevelRoundRobin = false;
	
	/**
	 * Created in start(); checkPullType uses it to reset group offsets for PullEndContinue, and
	 * shutdown() calls clean() on it.
	 */
	private TLQResetConsumerOffset tlqResetConsumerOffset;
	
	/**
	 * Sleep between polls, in milliseconds, when checkeTopic(long) and
	 * fetchSubscribeMessageQueues(long) wait for subscriptions or assigned queues.
	 */
	private static final long pollIntervalMillis = 100L; 
	
	//追踪信息
	private AsyncTraceDispatcher traceDispatcher = null;
	/**
	 * When this list is empty, pulls build no ConsumeMessageContext and no hook runs.
	 */
	private final List<ConsumeMessageHook> consumeMessageHookList = new ArrayList<>();

	//=================================================================================================
	//===================================拉取优化新增成员变量===============================================
	private volatile boolean enableOptimizedPull = false; // 是否启用拉取优化

	/**
	 * Null until initOptimizedPullResources runs. Entries are created on the first pull of a topic
	 * or by the priority refresh, and the refresh removes topics that are no longer assigned.
	 */
	private ConcurrentHashMap<String, TopicPullStats> topicStatsMap; // 主题统计

	// 使用 volatile 确保可见性，使用时进行拷贝避免并发修改
	private volatile List<String> topicPriorityCache; // 主题优先级缓存

	/**
	 * Static, so every instance in the JVM reads and writes the same value. recordPullResult sets
	 * it on a FOUND result and cleanPullResources resets it to null.
	 */
	private static volatile String lastPollTopic = null; // 上次成功拉取的主题

	/**
	 * Position in the last sorted statistics list of the first topic whose score is below 0.6, or
	 * -1 if there is none. getOptimizedTopicOrder inserts topics missing from the priority cache
	 * at this position.
	 */
	private volatile int minIndex = -1;

	/**
	 * Guards topicPriorityCache between the scheduler thread and pulling threads; it is null until
	 * the optimized resources exist.
	 */
	private ReentrantReadWriteLock priorityCacheLock; // 添加读写锁保护priorityCache

	/**
	 * Single daemon thread that runs updateTopicPriorityCache every 60 seconds.
	 */
	private ScheduledExecutorService scheduledExecutorService; // 调度更新主题优先级服务

	/**
	 * Runs score updates in batches when there are more than PARALLEL_CALCULATION_THRESHOLD
	 * topics.
	 */
	private ExecutorService scoreCalculationPool;

	/**
	 * Scaled by the broker count in shouldSkipTopic: with 2 brokers a topic needs more than 6
	 * consecutive empty pulls before it can be skipped.
	 */
	private static final int MAX_EMPTY_PULL_THRESHOLD = 3; // 空拉取阈值

	/**
	 * Time in milliseconds since a topic's last success during which a topic over the empty-pull
	 * limit is skipped.
	 */
	private static final int BACKOFF_TIME_MS = 5000; // 降权时间

	/**
	 * Topic counts above this value (501 or more) switch scoring to parallel batches.
	 */
	private static final int PARALLEL_CALCULATION_THRESHOLD = 500; // 并行计算阈值
	//=================================================================================================
	
	private int recvBufSize = 1024 * 1024 * 4;

	/**
	 * Only stores the facade; all client resources are created later in start().
	 */
	public HTPPullConsumerImpl(HTPPullConsumer htpPullConsumer) {
		this.htpPullConsumer = htpPullConsumer;
	}

	/**
	 * 启动消费者
	 * @throws HTPException
	 */
	public void start() throws HTPException {
		// Read before the state switch because both the initialisation branch and the TCP setup
		// after it use it.
		ClientConfig clientConfig = htpPullConsumer.getClientConfig();
		// Only CREATE_JUST runs the initialisation. In any other state this block is skipped, but
		// the TCP, trace and optimized-pull steps below the switch still run.
		switch (this.serviceState) {
			case CREATE_JUST:
				// Marked failed first, so an exception from validation leaves START_FAILED. A
				// later start() then skips initialisation, and shutdown() takes its default
				// branch.
				this.serviceState = ServiceState.START_FAILED;
				// An empty name-server address is rejected before any client instance is created.
				if (Validators.isEmpty(clientConfig.getNamesrvAddr())) {
					throw new TLQClientException("NamesrvAddr cannot be empty!", null);
				}
				log.info("the pull consumer [{}] start beginning.", htpPullConsumer.getConsumerId());
				//=================================
				//check消费者参数
				checkConfig();
				//=================================

	            this.mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(clientConfig, ClientRegisterType.PUBLISH_SUBSCRIBE);

	            log.info("clientid = {}", this.mQClientFactory.getClientId());

				// Depends on mQClientFactory, so it must come after the client instance lookup.
				this.tlqResetConsumerOffset = new TLQResetConsumerOffset(this.mQClientFactory, clientConfig);
				
				// Binds all later pull requests to this client instance and consumer group.
				this.pullAPIWrapper = new PullAPIWrapper(
						mQClientFactory,
	                        this.htpPullConsumer.getConsumerGroup());

	            // Group, consume model, allocation strategy and client instance are set on the
	            // rebalancer before registration and before rebalanceStart, because doRebalance
	            // runs through this object.
	            this.rebalanceImpl.setConsumerGroup(this.htpPullConsumer.getConsumerGroup());
	            this.rebalanceImpl.setMessageModel(this.htpPullConsumer.getConsumeModel());
	            this.rebalanceImpl.setAllocateMessageQueueStrategy(this.htpPullConsumer.getAllocateStrategy());
	            this.rebalanceImpl.setmQClientFactory(this.mQClientFactory);

	            // 重新注册消费者到生产者工厂中
				boolean registerOK = mQClientFactory.registerConsumer(this.htpPullConsumer.getConsumerGroup(), this);
	            // A false result means the group is already registered on this client instance.
	            // The state goes back to CREATE_JUST instead of staying START_FAILED.
	            if (!registerOK) {
	                this.serviceState = ServiceState.CREATE_JUST;
					log.error("The pull consumer consumerGroupName [" + this.htpPullConsumer.getConsumerGroup() + "] has been created before, specify another name please.");
					throw new TLQClientException("The pull consumer consumerGroupName[" + this.htpPullConsumer.getConsumerGroup() + "] has been created before, specify another name please.", null);
	            }
	            // The shared client instance is started only after this consumer is registered
	            // with it.
	            this.mQClientFactory.start();

	            // Records, under the consumer id, the subscribed topic names together with the
	            // domain, client id and group.
	            this.mQClientFactory.setConsumerRelationTable(this.htpPullConsumer.getConsumerId(), new ConsumerRelationInfo(
	            		getSubscriptionInner().keySet(),
						this.htpPullConsumer.getDomain(),
						this.mQClientFactory.getClientId(),
	                        this.htpPullConsumer.getConsumerGroup()
	            ));

	            log.info("the pull consumer [{}] start OK", this.htpPullConsumer.getConsumerId());
				// Reached only when every earlier step succeeded; the TCP checks below run after
				// this, so a failure there leaves the state RUNNING.
				this.serviceState = ServiceState.RUNNING;
				break;
			default:
	            break;
		}

		// Decided by the facade's protocol type; getProtocolType() of this class always returns
		// TCP and is not used here.
		if (ProtocolType.TCP == htpPullConsumer.getProtocolType()) {
			// Routes are resolved now only when delayed topic creation is off or the model is
			// BROADCASTING. Otherwise topics may appear later, and pulls wait for them through
			// checkeTopic(long).
			if (!clientConfig.isAllowCreateTopicDelayed() || ConsumeModel.BROADCASTING.equals(getMessageModel())) {
				//通过正则自动订阅
				TopicUtils.getTopicListByRegex(getSubscriptionInner(), subRule, clientConfig, mQClientFactory.getChooseNamesrv(), mQClientFactory.getMQClientAPIImpl());

				//检查订阅信息
				this.checkSub();
				//获取主题关联的Broker信息
				ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoMap = this.updateTopicSubscribeInfoWhenSubscriptionChanged();
				//初始化Offset管理器
				initOffsetStore(brokerInfoMap, clientConfig);
				//检查主题是否存在
                if (brokerInfoMap.isEmpty()) {
					// Thrown after the offset store is set up, when none of the subscribed topics
					// resolved to any broker.
					throw new TLQClientException("No route info of this topic" + getSubscriptionInner().keySet(), null);
                }
			}
			//发送心跳到集群所有Broker
			this.mQClientFactory.startSendHeartbeat();
			//启动Offset定时任务
			this.mQClientFactory.startOffsetTask();
			//启动负载均衡系列定时任务
			this.mQClientFactory.rebalanceStart();
			// An immediate rebalance right after scheduling fills the process-queue table early;
			// checkAllocateMq then waits briefly for it.
			this.mQClientFactory.rebalanceImmediately();
			// Started after the rebalance tasks, as part of the same TCP startup sequence.
			this.mQClientFactory.startWorkScheduledTask();
			//检查消息队列信息
			checkAllocateMq();
			//初始化服务端变更监听器
			mQClientFactory.startListenChangeTask(htpPullConsumer.getConsumerGroup());
			// Hands the regex rule and the live subscription map to a scheduled task of the client
			// instance.
			mQClientFactory.updateSubscriptionScheduledTask(subRule, getSubscriptionInner());
			//注册监听类型
			mQClientFactory.registerPullRequestProcessor();
		}

		//开启消息轨迹
		traceDispatcher = enableTrace(mQClientFactory, htpPullConsumer.getConnectTimeoutMills());

		//初始化Pull资源
		if (enableOptimizedPull) {
			// Resources are created after startup. Until the first refresh, 3 seconds later, the
			// priority cache is empty, so every topic is placed through the fallback insertion.
			initOptimizedPullResources();
			// Requires initOptimizedPullResources to have created scheduledExecutorService first.
			startUpdateTopicPriorityScheduledTask();
		}
	}

	/**
	 * 关闭消费者
	 * @param awaitTime await terminate时间
	 */
	public synchronized void shutdown(long awaitTime) {
		// Synchronized so that concurrent shutdown calls run one after another against
		// serviceState.
		switch (this.serviceState) {
			// Never started, so nothing is released here; the trace dispatcher check after the
			// switch still runs.
			case CREATE_JUST:
				break;
			case RUNNING:
				try {
					// Must run while the state is still RUNNING, because persistConsumerOffset
					// checks isRunning() before writing broadcasting offsets.
					this.persistConsumerOffset();
		            // Unregisters from the client instance first, then from every broker for TCP,
		            // then shuts the client instance down.
		            this.mQClientFactory.unregisterConsumer(this.htpPullConsumer.getConsumerGroup());
					if (htpPullConsumer.getProtocolType() == ProtocolType.TCP) {
						//当前消费者在所有Broker删除信息
						unRegisterConsumerAllBroker(this);
					}
		            // awaitTime is passed unchanged to the client instance and to
		            // cleanPullResources.
		            this.mQClientFactory.shutdown(awaitTime);
					log.info("the consumer [{}] shutdown OK", this.htpPullConsumer.getConsumerGroup());
		            this.rebalanceImpl.destroy();
					// Set only after the client instance and rebalancer shut down. An earlier
					// throw is caught below and leaves the state RUNNING.
					this.serviceState = ServiceState.SHUTDOWN_ALREADY;
					if (tlqResetConsumerOffset!=null) {
						tlqResetConsumerOffset.clean();
					}
					//清理资源
					cleanPullResources(awaitTime);
				} catch (Throwable e) {
					log.error("", e);
				}
				break;
			// Repeated shutdown does nothing except the trace dispatcher check after the switch.
			case SHUTDOWN_ALREADY:
				break;
			// START_FAILED or any other state: offsets are not persisted, and the client instance
			// is released only if it was obtained.
			default:
				if (this.mQClientFactory != null) {
					this.mQClientFactory.unregisterConsumer(this.htpPullConsumer.getConsumerGroup());
					if (htpPullConsumer.getProtocolType() == ProtocolType.TCP) {
						unRegisterConsumerAllBroker(this);
					}
					this.mQClientFactory.shutdown(awaitTime);
				}
				log.info("the consumer [{}] shutdown OK", this.htpPullConsumer.getConsumerGroup());
				this.serviceState = ServiceState.SHUTDOWN_ALREADY;
				if (tlqResetConsumerOffset!=null) {
					tlqResetConsumerOffset.clean();
				}
				// Releases optimized-pull resources when that mode is enabled.
				cleanPullResources(awaitTime);
				break;
		}
		// Runs for every state, including CREATE_JUST and SHUTDOWN_ALREADY.
		if(null != traceDispatcher){
			traceDispatcher.shutdown();
		}
	}

	/**
	 *订阅主题
	 * @param topic 主题
	 * @throws TLQClientException
	 */
	public void subscribe(String topic) throws TLQClientException {
		// No running-state check here, unlike the two-argument overload and addTagFilter.
		boolean isRegex = Validators.checkTopicIsRegex(topic);
		if (isRegex) {
			// Only one regex rule is kept; a second regex call replaces the first. Matching topics
			// are resolved in start().
			this.subRule = topic;
			Validators.checkTopicRegex(topic);
		} else {
			Validators.checkTopic(topic);
			// A plain topic goes into the rebalancer's subscription map and replaces any earlier
			// entry for the same topic.
			SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(topic, false);
			this.getSubscriptionInner().put(topic, subscriptionData);
		}
	}

	/**
	 * 订阅主题并指定过滤
	 * @param topic 主题
	 * @param tagFilter
	 * @throws TLQClientException
	 */
	public void subscribe(String topic, String tagFilter) throws TLQClientException {
		// Filters can be attached only before start, or after shutdown, since only RUNNING is
		// rejected.
		isNotRunning();
		boolean isRegex = Validators.checkTopicIsRegex(topic);
		if (isRegex) {
			// Regex topics cannot have a per-topic filter.
			throw new TLQClientException("topic is not a normal topic!", null);
		} else {
			Validators.checkTopic(topic);
			// Checks both maps, so a topic already subscribed through subscribe(String) also
			// cannot be given a filter afterwards.
			if (topicTagFilter.containsKey(topic) || getSubscriptionInner().containsKey(topic)) {
				throw new TLQClientException("topic cannot be re-subscribed!", null);
			}
			// The filter is validated before either map is changed, so a rejected filter leaves no
			// partial subscription.
			Validators.checkHtpCons(CheckType.GROUP_FILTER_RULE, tagFilter);
			SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(topic, false);
			this.getSubscriptionInner().put(topic, subscriptionData);
			// Stored as the whole string; getTagFilter(topic) later returns it as one element
			// without splitting.
			topicTagFilter.put(topic, tagFilter);
		}
	}

	/**
	 * 设置主题过滤
	 * @param tag
	 * @throws TLQClientException
	 */
	public void addTagFilter(String tag) throws TLQClientException {
		// Only RUNNING is rejected.
		isNotRunning();
		Validators.checkHtpCons(CheckType.GROUP_FILTER_RULE, tag);
		// Splits on the literal "||": "a||b" adds "a" and "b". Entries are appended, so duplicates
		// are kept.
		String[] tags = tag.split("\\|\\|");
		this.tagFilter.addAll(Arrays.asList(tags));
	}


	/**
	 * 消费者在所有Broker注销信息
	 * @param consumer
	 */
	public void unRegisterConsumerAllBroker(TLQConsumerPullInner consumer) {
		// Delegates to the client instance for this consumer's registration on every broker.
		mQClientFactory.unRegisterConsumerAllBroker(consumer);
	}

	/**
	 * 拉取随机队列的一条数据
	 * @return
	 */
	public Message pull() throws HTPException {
		// Fetches at most one message with no suspension. The first found message is returned, or
		// null for every other status.
		PullResult pullResult = this.pullSyncImpl(1,0);
		if (PullStatus.FOUND.equals(pullResult.getPullStatus())) {
			return pullResult.getMsgFoundList().get(0);
		}
		return null;
	}

	/**
	 * 拉取随机队列的最多maxNums条数据
	 * @param maxNums 最多数量
	 * @return
	 */
	public PullResult pull(int maxNums) throws HTPException {
		// Same path with no suspension, so an empty queue returns NO_NEW_MSG immediately.
		return this.pullSyncImpl(maxNums, 0);
	}

	/**
	 * 拉取随机队列一段时间的最多maxNums条数据
	 * @param maxNums 最多数量
	 * @param suspendTimeout 等待时间
	 * @return
	 */
	public PullResult pull(int maxNums, long suspendTimeout) throws HTPException {
		// A suspendTimeout of 1000 ms or more lets pullMessageImpl add one long-poll on the last
		// queue it tried.
		return this.pullSyncImpl(maxNums, suspendTimeout);
	}

	/**
	 * 拉取指定队列数据
	 * @param brokerInfo 指定的队列
	 * @param consumerOffset 指定的偏移量
	 * @param maxNums 最多数量
	 * @param timeout 连接最大时间
	 * @return
	 */
	public PullResult pullMessage(BrokerSelector brokerInfo, long consumerOffset, int maxNums, long timeout) throws HTPException {
		// Reads a caller-chosen broker and offset; the selector path allows only BROADCASTING with
		// PullOffset.
		return this.pullMessageImpl(brokerInfo, consumerOffset, maxNums, timeout, null);
	}

	/**
	 * 拉取指定队列异步
	 * @param brokerInfo 指定的队列
	 * @param consumerOffset 指定的偏移量
	 * @param maxNums 最多数量
	 * @param pullCallback 回调函数
	 * @param timeout 连接最大时间
	 * @throws HTPException
	 */
	public void pullMessage(BrokerSelector brokerInfo, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout) throws HTPException {
		// Results come through the callback, one asynchronous pull per subscribed topic whose
		// queue matches the broker name.
		this.pullMessageImpl(brokerInfo, consumerOffset, maxNums, timeout, pullCallback);
	}

	/**
	 * 拉取随机队列异步1条数据，不等待
	 * @param pullCallback
	 * @throws HTPException
	 */
	public void pullAsync(PullCallback pullCallback) throws HTPException {
		// One message, no suspension, delivered through the callback.
		this.pullAsync(1, 0, pullCallback);
	}

	/**
	 * 拉取随机队列异步1条数据
	 * @param pullMsgCallback
	 * @throws HTPException
	 */
	public void pullAsync(final PullMsgCallback pullMsgCallback) throws HTPException {
		// Adapts a single-message callback to the PullCallback form.
		this.pullAsync(1, 0, new PullCallback() {
			@Override
			public void onSuccess(PullResult pullResult) {
				if (PullStatus.FOUND.equals(pullResult.getPullStatus())) {
					// Only the first message is passed on, even if the result holds more.
					pullMsgCallback.onSuccess(pullResult.getMsgFoundList().get(0));
				} else {
					// Every status other than FOUND becomes null, so the caller cannot tell
					// NO_NEW_MSG from other statuses.
					pullMsgCallback.onSuccess(null);
				}
			}

			@Override
			public void onException(Throwable e) {
				pullMsgCallback.onException(e);
			}
		});
	}

	/**
	 * 拉取随机队列异步，不等待
	 * @param maxNums 最多数量
	 * @param pullCallback 回调函数
	 * @throws HTPException
	 */
	public void pullAsync(int maxNums, PullCallback pullCallback) throws HTPException {
		// No suspension; results arrive through the callback.
		this.pullAsync(maxNums, 0, pullCallback);
	}

	/**
	 * 拉取随机队列异步一段时间
	 * @param maxNums 最多数量
	 * @param suspendTimeout 等待时间
	 * @param pullCallback 回调函数
	 * @throws HTPException
	 */
	public void pullAsync(int maxNums, long suspendTimeout, PullCallback pullCallback) throws HTPException {
		// Routed through pullAsyncImpl so that synchronous failures reach the callback.
		this.pullAsyncImpl(maxNums, suspendTimeout, pullCallback);
	}

	/**
	 * 同步拉取消息实现
	 * @param maxNums 最多数量
	 * @param suspendTimeout 等待时间
	 * @return
	 * @throws HTPException
	 */
	private PullResult pullSyncImpl(int maxNums, long suspendTimeout) throws HTPException {
		// A null callback selects the synchronous branches of pullMessageImpl.
		return this.pullMessageImpl(maxNums, suspendTimeout, null);
	}

	/**
	 * 异步拉取消息实现
	 * @param maxNums 最多数量
	 * @param suspendTimeout 等待时间
	 * @param pullCallback 回调函数
	 * @throws HTPException
	 */
	private void pullAsyncImpl(int maxNums, long suspendTimeout, PullCallback pullCallback) throws HTPException
	{
		// Exceptions thrown before or during sending, such as the consumer not RUNNING, go to
		// onException and do not propagate to the caller.
		try {
			this.pullMessageImpl(maxNums, suspendTimeout, pullCallback);
		} catch (Exception e) {
			pullCallback.onException(e);
		}
	}

	/**
	 * @param maxNums 最多数量
	 * @param suspendTimeout 等待时间
	 * @param pullCallback 回调函数
	 * @throws HTPException
	 */
	private PullResult pullMessageImpl(int maxNums, long suspendTimeout, PullCallback pullCallback) throws HTPException {
		// Stays null if every pull fails to connect; it is replaced with NO_NEW_MSG before
		// returning.
		PullResult pullResult=null;
		isRunning();

		// With delayed topic creation, the call waits up to suspendTimeout, checking every 100 ms,
		// for any subscription. If none appears, NO_NEW_MSG is returned and also passed to the
		// callback.
		if (this.mQClientFactory.getClientConfig().isAllowCreateTopicDelayed() && !this.checkeTopic(suspendTimeout)) {
			pullResult = new PullResult(PullStatus.NO_NEW_MSG);
			if (pullCallback !=null) {
				pullCallback.onSuccess(pullResult);
			}
			return pullResult;
		}

		// Waits up to suspendTimeout for rebalancing to assign queues, then takes one snapshot
		// grouped by topic.
		ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfos = fetchSubscribeMessageQueues(suspendTimeout);
		// maxNums is checked only after the wait above, so an invalid value can cost the whole
		// suspendTimeout before the exception.
		checkPullMaxNums(maxNums);
		// For CLUSTERING with PullEndContinue, this resets the group offset of every assigned
		// queue on each call.
		checkPullType(brokerInfos);
		// Gives each topic a queue of brokers to try; the non-optimized path drains it, and the
		// empty check below uses it.
		ConcurrentMap<String, BlockingQueue<TopicBrokerInfo>> queueMap = ConsumerCommon.getConsumerQueueMap(brokerInfos, topicLevelRoundRobin);

		// With no queues, brokerInfo stays null, so the long-poll step cannot run and NO_NEW_MSG
		// is returned at once.
		if (queueMap.isEmpty()) {
			pullResult = new PullResult(PullStatus.NO_NEW_MSG);
			if (pullCallback !=null) {
				pullCallback.onSuccess(pullResult);
			}
			return pullResult;
		}
		// The before-hook fires once per call, before any queue is tried, even if nothing is found
		// later.
		ConsumeMessageContext consumeMessageContext=null;
		if (hasHook()) {
			consumeMessageContext = new ConsumeMessageContext();
			consumeMessageContext.setClusterName(getClusterName());
			consumeMessageContext.setNamespace(getDomain());
			consumeMessageContext.setConsumerGroup(getConsumerGroupName());
			consumeMessageContext.setClientId(mQClientFactory.getClientId());
			consumeMessageContext.setDispatcherType(pullCallback==null?TraceDispatcherType.PULL_SYNC:TraceDispatcherType.PULL_ASYNC);
			consumeMessageContext.setConsumeModel(ConsumeModel.getConsumeModel(getMessageModel(),getAllocateStrategy()));
			consumeMessageContext.setPullType(htpPullConsumer.getPullType());
			consumeMessageContext.setSuccess(false);
			executeHookBefore(consumeMessageContext);
		}
		// Both variables end up describing the last queue tried, and the long-poll fallback below
		// reuses them.
		TopicBrokerInfo brokerInfo = null;
		MessageOffset consumerOffset = new MessageOffset(0,0);
		// The optimized path orders topics by priority and tries every broker set of each topic;
		// the other path follows ConsumerCommon's queue map.
		if (enableOptimizedPull) {
			//  获取优化后的主题拉取顺序
			List<String> topicsToTry = getOptimizedTopicOrder(brokerInfos.keySet());

			log.debug("OptimizedTopics size："+topicsToTry.size());

			for (String key : topicsToTry) {

				Set<TopicBrokerInfo> topicBrokerInfoSet = brokerInfos.get(key);
				// Skips topics whose broker set is empty.
				if (topicBrokerInfoSet == null || topicBrokerInfoSet.isEmpty()) {
					continue;
				}

				// A topic skipped here is not pulled and gets no statistics update on this call.
				if (shouldSkipTopic(key, topicBrokerInfoSet.size())) {
					log.debug("Temporarily skipping topic {} due to consecutive empty pulls", key);
					continue;
				}
				
				if (log.isDebugEnabled()) {
					log.debug(key+",topicBrokerInfo size = " + topicBrokerInfoSet.size());
				}

				// 遍历主题下的所有broker
				for (TopicBrokerInfo topicBrokerInfo:topicBrokerInfoSet){
					// Offset depends on the model: a stored offset for BROADCASTING, a pull-type
					// code for CLUSTERING.
					brokerInfo = topicBrokerInfo;
					consumerOffset = getConsumerOffset(brokerInfo);

					if (log.isDebugEnabled()) {
						log.debug(brokerInfo.getBrokerName() + " " + brokerInfo.getIp() + ":" + brokerInfo.getPort() + " " + brokerInfo.getTopicName()+ " offset="+consumerOffset);
					}

					// 拉取消息
					pullResult = publicPullSync(consumerOffset, brokerInfo, this, maxNums, getPullTimeoutMs(), 0);
					// 记录拉取结果
					recordPullResult(brokerInfo.getTopicName(), pullResult);
					// The first FOUND result ends the call. A null result (connection failure) or
					// any other status moves on to the next broker.
					if (pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
						// Hooks and offset handling run before the callback sees the result.
						processPullResult(brokerInfo,pullResult,consumeMessageContext);
						if (pullCallback !=null) {
							pullCallback.onSuccess(pullResult);
						}
						return pullResult;
					}
				}
			}
		} else {
			// Topics come in the map's iteration order; each topic's BlockingQueue is drained with
			// poll until empty.
			for (String key : queueMap.keySet()) {
				BlockingQueue<TopicBrokerInfo> queue = queueMap.get(key);

				while (!queue.isEmpty()) {
					// poll removes the entry from this call's queue map.
					brokerInfo = queue.poll();
					consumerOffset = getConsumerOffset(brokerInfo);

					if (log.isDebugEnabled()) {
						log.debug(key+",queue size = " + queue.size());
						log.debug(brokerInfo.getBrokerName() + " " + brokerInfo.getIp() + ":" + brokerInfo.getPort() + " " + brokerInfo.getTopicName()+ " offset="+consumerOffset);
					}

					// Same single attempt without suspension as in the optimized path; statistics
					// are not recorded here.
					pullResult = publicPullSync(consumerOffset, brokerInfo, this, maxNums, getPullTimeoutMs(), 0);
					// First FOUND wins; other statuses and null results continue with the next
					// queue.
					if (pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
						processPullResult(brokerInfo,pullResult,consumeMessageContext);
						if (pullCallback !=null) {
							pullCallback.onSuccess(pullResult);
						}
						return pullResult;
					}
				}
			}
		}

		// Covers the case where every attempt failed to connect or no attempt was made.
		if (pullResult == null){
			pullResult = new PullResult(PullStatus.NO_NEW_MSG);
		}
		// The long-poll runs only when there is no message, suspendTimeout is at least 1000 ms and
		// some queue was tried. With 500 ms the NO_NEW_MSG result returns at once; with 2000 ms
		// the last queue tried is suspended on.
		if (PullStatus.NO_NEW_MSG.equals(pullResult.getPullStatus()) && suspendTimeout>999 && brokerInfo != null) {
			if (pullCallback!=null) {
				// Returns null because the real result reaches the caller only through the
				// callback built by buildPullCallback.
				publicSuspendPullAsync(consumerOffset, brokerInfo, this, maxNums, suspendTimeout,pullCallback,consumeMessageContext);
				return null;
			} else {
				// The pull timeout bounds the request and suspendTimeout is passed separately for
				// the broker-side wait.
				pullResult = publicPullSync(consumerOffset, brokerInfo, this, maxNums, getPullTimeoutMs(), suspendTimeout);
				// The fallback is recorded only in optimized mode, like the earlier attempts of
				// that path.
				if (enableOptimizedPull) {
					recordPullResult(brokerInfo.getTopicName(), pullResult);
				}
				if (pullResult != null &&  pullResult.getPullStatus() == PullStatus.FOUND) {
					processPullResult(brokerInfo,pullResult,consumeMessageContext);
				}
			}
		}

		// The callback also receives NO_NEW_MSG and non-FOUND results.
		if (pullCallback !=null) {
			pullCallback.onSuccess(pullResult);
		}
		return pullResult;
	}

	/**
	 * @param brokerSelector 队列选择器
	 * @param offset 消费offset
	 * @param maxNums 最多数量
	 * @param timeout 等待时间
	 * @param pullCallback 回调函数
	 * @throws HTPException
	 */
	protected  PullResult pullMessageImpl(BrokerSelector brokerSelector, long offset, int maxNums, long timeout, PullCallback pullCallback) throws HTPException {
		// Pulls from one caller-chosen broker at a caller-given offset for every subscribed topic.
		PullResult pullResult = null;
		isRunning();

		// The NO_NEW_MSG result here is built with the regex rule, unlike the other early returns.
		if (mQClientFactory.getClientConfig().isAllowCreateTopicDelayed() && !this.checkeTopic(timeout)) {
			pullResult = new PullResult(PullStatus.NO_NEW_MSG, subRule);
			if (pullCallback != null) {
				pullCallback.onSuccess(pullResult);
			}
			return pullResult;
		}
		// Validation done by Validators against this consumer before any queue lookup.
		Validators.checkConsumerPullMode(this);
		// The same timeout limits both the wait for assigned queues and each later request.
		ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfos = fetchSubscribeMessageQueues(timeout);
		checkPullMaxNums(maxNums);
		// Only BROADCASTING with PullOffset may pick explicit offsets.
		checkIsBroadcasting();
		// Rejects negative offsets; 0 is accepted.
		checkOffset(offset);

		// The caller's offset with a Raft entry index of 0.
		MessageOffset consumerOffset = new MessageOffset(offset, 0);
		ConsumeMessageContext consumeMessageContext=null;
		if (hasHook()) {
			consumeMessageContext = new ConsumeMessageContext();
			consumeMessageContext.setClusterName(getClusterName());
			consumeMessageContext.setNamespace(getDomain());
			consumeMessageContext.setConsumerGroup(getConsumerGroupName());
			consumeMessageContext.setClientId(mQClientFactory.getClientId());
			consumeMessageContext.setDispatcherType(pullCallback==null?TraceDispatcherType.PULL_SYNC:TraceDispatcherType.PULL_ASYNC);
			consumeMessageContext.setConsumeModel(ConsumeModel.getConsumeModel(getMessageModel(),getAllocateStrategy()));
			consumeMessageContext.setPullType(htpPullConsumer.getPullType());
			consumeMessageContext.setSuccess(false);
			executeHookBefore(consumeMessageContext);
		}

		// Visits each subscribed topic in the snapshot.
		for (Iterator<Map.Entry<String, Set<TopicBrokerInfo>>> it = brokerInfos.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Set<TopicBrokerInfo>> entry = it.next();
			if (pullCallback == null) {
				List<TopicBrokerInfo> infoList = entry.getValue().stream().filter(o-> Objects.equals(o.getBrokerName(),brokerSelector.getBrokerName())||Objects.equals("tcp://"+IpUtils.getAddr(o),brokerSelector.getBrokerAddr())).collect(Collectors.toList());
				// A topic with no matching queue is logged and skipped, not treated as an error.
				if(CollectionUtils.isEmpty(infoList)){
					log.error("consumer No route info of namespace [" + getDomain() + "] and topic/queue [" + entry.getKey()+"]");
					continue;
				}
				// Every matching queue is tried, and the first FOUND result is processed and
				// returned.
				for (TopicBrokerInfo brokerInfo : infoList) {
					pullResult = publicPullSync(consumerOffset, brokerInfo, this, maxNums, timeout, 0);
					if (pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
						processPullResult(brokerInfo,pullResult,consumeMessageContext);
						return pullResult;
					}
				}
			} else {
				// The asynchronous path matches by broker name only. A missing match throws error
				// 11011 to the caller and stops pulls for the remaining topics.
				TopicBrokerInfo brokerInfo = entry.getValue().stream().filter(o-> Objects.equals(o.getBrokerName(),brokerSelector.getBrokerName())).findAny().orElseThrow(()->
						new TLQClientException(11011,"consumer No route info of namespace [" + getDomain() + "] and topic/queue [" + entry.getKey()+"] and brokerName ["+brokerSelector.getBrokerName()+"]"));
				// The pull is started asynchronously; its result reaches the caller only through
				// the async reply.
				publicPullAsync(consumerOffset, brokerInfo, this, maxNums, timeout, pullCallback,consumeMessageContext);
			}
		}

		// Also the value returned after asynchronous pulls were started.
		if (pullResult == null){
			pullResult = new PullResult(PullStatus.NO_NEW_MSG);
		}

		// The callback is invoked directly only when there were no topics; otherwise results
		// arrive from the asynchronous replies.
		if (pullCallback !=null && brokerInfos.isEmpty()) {
			pullCallback.onSuccess(pullResult);
		}
		return pullResult;
	}

	/**
	 * @param consumerOffset
	 * @param brokerInfo
	 * @param consumer
	 * @param maxNums
	 * @param timeout
	 * @param suspendTimeout
	 * @throws HTPException
	 */
	private PullResult publicPullSync(MessageOffset consumerOffset, TopicBrokerInfo brokerInfo, TLQConsumerPullInner consumer, int maxNums, long timeout, long suspendTimeout)throws HTPException {
		// Returns null only when the broker could not be reached.
		PullResult pullResult = null;
		try {
			// A positive suspendTimeout selects the broker-suspended pull; zero performs a plain
			// pull.
			if (suspendTimeout>0) {
				pullResult = pullAPIWrapper.pullSuspendMessageKernelImpl(
						brokerInfo,
						consumerOffset,
						mQClientFactory.getClientId(),
						consumer,
						maxNums,
						timeout,
						suspendTimeout,
						CommunicationMode.SYNC,
						null
						);
			} else {
				pullResult = pullAPIWrapper.pullMessageKernelImpl(
						brokerInfo,
						consumerOffset,
						mQClientFactory.getClientId(),
						consumer,
						maxNums,
						timeout,
						CommunicationMode.SYNC,
						null
						);
			}
		}catch (Exception e) {
			// When the broker reports the consumer as not registered, this queue's entry is
			// removed from the client instance's registration table.
			if(e instanceof TLQBrokerException){
				TLQBrokerException brokerException=(TLQBrokerException)e;
				if(ResponseCode.CB_CONSUMER_NOT_REGISTER.getStateCode() == brokerException.getResponseCode()){
					mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(), brokerInfo);
				}
			}
			log.error("consumer pull message exception {}", e.getMessage());
			// Connection failures return null so the caller moves on to the next queue; any other
			// exception becomes HTPException and ends the whole pull.
			if (e instanceof RemotingConnectException)
				return null;
			else
				throw new HTPException("Failed to get message", e);
		}

		// Only FOUND results get queue identity, group and consumer id attached.
		if (pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
			handleRaftMessageHeaderInfo(pullResult,brokerInfo);
			//设置消费者信息
			pullResult.setGroupName(consumer.getConsumerGroupName());
			pullResult.setConsumerId(consumer.getConsumerId());
		}
		return pullResult;
	}


	/**
	 * @param consumerOffset
	 * @param brokerInfo
	 * @param consumer
	 * @param maxNums
	 * @param timeout
	 * @param pullCallback
	 */
	private void publicPullAsync(MessageOffset consumerOffset, TopicBrokerInfo brokerInfo, TLQConsumerPullInner consumer, int maxNums, long timeout, PullCallback pullCallback,ConsumeMessageContext context) {
		try {
			// The reply is handled by the wrapping callback from buildPullCallback, which does the
			// post-processing.
			pullAPIWrapper.pullKernelImpl(
					brokerInfo,
					consumerOffset,
					mQClientFactory.getClientId(),
					consumer,
					consumer.getConsumerGroupName(),
					brokerInfo.getTopicName(),
					consumer.getDomain(),
					maxNums,
					timeout,
					CommunicationMode.ASYNC,
					buildPullCallback(brokerInfo, consumer, pullCallback,context));
		}catch (Exception e) {
			// Failures while sending go to the callback instead of propagating.
			log.error("consumer pullAsync unknow exception", e);
			pullCallback.onException(e);
		}
	}

	/**
	 * @param consumerOffset
	 * @param brokerInfo
	 * @param consumer
	 * @param maxNums
	 * @param suspendTimeout
	 * @param pullCallback
	 */
	private void publicSuspendPullAsync(MessageOffset consumerOffset, TopicBrokerInfo brokerInfo, TLQConsumerPullInner consumer, int maxNums,long suspendTimeout, PullCallback pullCallback,ConsumeMessageContext context) {
		// The consumer's pull timeout bounds the request, and suspendTimeout is passed separately
		// for the broker wait.
		long consumerPullTimeoutMillis = consumer.getPullTimeoutMs();
		try {
			pullAPIWrapper.pullAsyncSuspendImpl(
					brokerInfo,
					consumerOffset,
					mQClientFactory.getClientId(),
					consumer,
					brokerInfo.getTopicName(),
					maxNums,
					consumerPullTimeoutMillis,
					CommunicationMode.ASYNC,
					buildPullCallback(brokerInfo, consumer, pullCallback,context),
					suspendTimeout);
		}catch (Exception e) {
			// Send failures are logged and handed to the caller's callback.
			log.error("consumer suspend pull message exception {}", e.getMessage());
			pullCallback.onException(e);
		}
	}

	/**
	 * @param brokerInfo
	 * @param consumer
	 * @param pullCallback
	 * @param context
	 * @return
	 */
	private PullCallback buildPullCallback(TopicBrokerInfo brokerInfo, TLQConsumerPullInner consumer, PullCallback pullCallback, ConsumeMessageContext context) {
		// Wraps the caller's callback so asynchronous results get the same enrichment, hooks and
		// offset handling as synchronous ones.
		return new PullCallback() {
			@Override
			public void onSuccess(PullResult pullResult) {
				// FOUND results are enriched and processed before the caller sees them.
				if (pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
					handleRaftMessageHeaderInfo(pullResult,brokerInfo);
					//设置消费者信息
					pullResult.setGroupName(consumer.getConsumerGroupName());
					pullResult.setConsumerId(consumer.getConsumerId());
					try {
						processPullResult(brokerInfo,pullResult,context);
					} catch (TLQClientException e) {
						// A processing failure is reported through onException, and onSuccess is
						// then not called for this result.
						pullCallback.onException(e);
						return;
					}
				}
				// 广播消费模式,数据被删除需重新更新偏移量
				if (pullResult!=null && pullResult.getPullStatus() == PullStatus.MSG_DELETED && consumer.getMessageModel().equals(ConsumeModel.BROADCASTING)){
					log.info("repull from " + pullResult.getMinConsumeQueueOffset());
					try {
						updateConsumeOffset(pullResult.getMessageQueue(), pullResult.getMinConsumeOffset());
					} catch (TLQClientException e) {
						pullCallback.onException(e);
						return;
					}
				}
				// Statistics in optimized mode are recorded for every asynchronous reply,
				// including null and non-FOUND ones.
				if (enableOptimizedPull) {
					recordPullResult(brokerInfo.getTopicName(), pullResult);
				}
				// Reached for every status unless processing or the offset update threw.
				pullCallback.onSuccess(pullResult);
			}
			@Override
			public void onException(Throwable e) {
				// Transport failures are passed through unchanged.
				pullCallback.onException(e);
			}
		};
	}

	/**
	 * @param pullResult
	 * @param context
	 * @param brokerInfo
	 */
	private void executeConsumeMessageHookAfter(PullResult pullResult,ConsumeMessageContext context,TopicBrokerInfo brokerInfo) {
		//tracking
		if(context !=null){
			// Success, request id, status, broker, topic and messages are filled in before the
			// after-hooks run.
			context.setSuccess(pullResult.getPullStatus() == PullStatus.FOUND);
			context.setRequestId(pullResult.getRequestId());
			context.setStatus(pullResult.getPullStatus().name());
			context.setBrokerName(brokerInfo.getBrokerName());
			context.setBrokerAddr(IpUtils.getAddr(brokerInfo));
			context.setTopic(pullResult.getTopic());
			context.setMsgList(pullResult.getMsgFoundList());
			// Runs every registered after-hook on the filled context.
			executeHookAfter(context);
		}
	}

	/**
	 * @param pullResult
	 * @param context
	 * @param brokerInfo
	 */
	private void executeConsumeMessageHookAck(PullResult pullResult,ConsumeMessageContext context,TopicBrokerInfo brokerInfo) {
		//tracking
		if(context !=null){
			// Runs after executeConsumeMessageHookAfter on the same context object, overwriting
			// its dispatcher type, status and success flag.
			context.setBrokerName(brokerInfo.getBrokerName());
			context.setBrokerAddr(IpUtils.getAddr(brokerInfo));
			//状态转换为ACK
			context.setDispatcherType(TraceDispatcherType.ACK);
			// The ack record carries the offsets built from the result instead of the message
			// list.
			List<MessageOffset> offsetList = pullResult.buildOffsetList();
			context.setTopic(pullResult.getTopic());
			context.setOffsetList(offsetList);
			context.setSuccess(true);
			context.setStatus("ACK");
			executeHookAck(context);
		}
	}

	/**
	 * 集群模式的服务端提交偏移量，至服务端
	 * @param message 消息
	 * @throws HTPException
	 */
	public void acknowledge(Message message) throws HTPException {
		// Does nothing in BROADCASTING, where processPullResult already advances the local offset.
		if(ConsumeModel.CLUSTERING.equals(htpPullConsumer.getConsumeModel())){
			this.mQClientFactory.acknowledge(message);
		}
	}

	/**
	 * 集群模式的服务端提交偏移量，至服务端
	 * @param pullResult 拉取结果
	 * @throws HTPException
	 */
	public void acknowledge(PullResult pullResult) throws HTPException {
		// Does nothing outside CLUSTERING.
		if(ConsumeModel.CLUSTERING.equals(htpPullConsumer.getConsumeModel())){
			this.mQClientFactory.acknowledge(pullResult);
		}
	}

	/**
	 * 集群模式的服务端回滚偏移量，至服务端
	 * @param message 消息
	 * @throws HTPException
	 */
	public void unacknowledge(Message message) throws HTPException {
		// Does nothing outside CLUSTERING.
		if(ConsumeModel.CLUSTERING.equals(htpPullConsumer.getConsumeModel())){
			this.mQClientFactory.unacknowledge(message);
		}
	}

	/**
	 * 集群模式的服务端回滚偏移量，至服务端
	 * @param pullResult 拉取结果
	 * @throws HTPException
	 */
	public void unacknowledge(PullResult pullResult) throws HTPException{
		// Does nothing outside CLUSTERING.
		if(ConsumeModel.CLUSTERING.equals(htpPullConsumer.getConsumeModel())){
			this.mQClientFactory.unacknowledge(pullResult);
		}
	}

	/**
	 * 取消订阅
	 * @param topic
	 */
	public void unsubscribe(String topic) {
		// Removes only the subscription entry. A per-topic filter stays in topicTagFilter, so
		// subscribe(topic, tagFilter) for that topic still throws.
		this.getSubscriptionInner().remove(topic);
	}

	/**
	 * 广播模式获取偏移量
	 * @param tb
	 * @return
	 * @throws HTPException
	 */
	public MessageOffset fetchConsumeOffset(TopicBrokerInfo tb) throws HTPException{
		// The public form allows only BROADCASTING with PullOffset, then reads memory first, then
		// the store.
		checkIsBroadcasting();
		return fetchConsumeOffset(tb, false);
	}

	/**
	 * @param tb
	 * @param fromStore
	 * @return
	 * @throws TLQClientException
	 */
	public MessageOffset fetchConsumeOffset(TopicBrokerInfo tb, boolean fromStore) throws TLQClientException {
		isRunning();
		// fromStore true forces a store read; false uses the in-memory value first and falls back
		// to the store.
		return this.offsetStore.readOffset(tb, fromStore ? ReadOffsetType.READ_FROM_STORE : ReadOffsetType.MEMORY_FIRST_THEN_STORE);
	}

	/**
	 * 广播模式更新偏移量
	 * @param tb
	 * @param offset
	 * @throws TLQClientException
	 */
	public void updateConsumeOffset(TopicBrokerInfo tb, MessageOffset offset) throws TLQClientException {
		isRunning();
		// Logs the consume-queue offset and the Raft entry index before writing.
		log.info("update offset = " + offset.getConsumequeueOffset() + " index=" + offset.getRaftEntryIndex());
		// Writes through the offset store, which exists only for BROADCASTING.
		this.offsetStore.updateOffset(tb, offset);
	}

	/**
	 *  获取主题关联的队列信息
	 * @return
	 * @throws TLQClientException
	 */
	public ConcurrentMap<String, Set<TopicBrokerInfo>> fetchSubscribeMessageQueues() throws TLQClientException {
		// Timeout 0 skips the wait loop and returns a single snapshot.
		return this.fetchSubscribeMessageQueues(0);
	}

	/**
	 *  获取主题关联的队列信息
	 * @param suspendTimeout timeout
	 * @return
	 * @throws TLQClientException
	 */
	public ConcurrentMap<String, Set<TopicBrokerInfo>> fetchSubscribeMessageQueues(long suspendTimeout) throws TLQClientException {
		// Uses the default 100 ms poll interval.
		return getStringSetConcurrentMap(suspendTimeout, pollIntervalMillis);
	}

	/**
	 *  获取主题关联的队列信息 默认轮询获取主题信息
	 * @param suspendTimeout timeout
	 * @param pollIntervalMillis 轮询间隔
	 * @return
	 * @throws TLQClientException
	 */
	public ConcurrentMap<String, Set<TopicBrokerInfo>> fetchSubscribeMessageQueues(long suspendTimeout, long pollIntervalMillis) throws TLQClientException {
		// Lets the caller choose the poll interval; the priority refresh uses a 30 s wait with a 1
		// s interval.
		return getStringSetConcurrentMap(suspendTimeout, pollIntervalMillis);
	}

	/**
	 * 获取负载后的主题
	 * @param suspendTimeout timeout
	 * @param pollIntervalMillis 轮询间隔
	 * @return 队列
	 */
	private ConcurrentMap<String, Set<TopicBrokerInfo>> getStringSetConcurrentMap(long suspendTimeout, long pollIntervalMillis) throws TLQClientException {
		// Polls the process-queue table until it yields topics or suspendTimeout expires, then
		// takes one final snapshot. With 350 ms and 100 ms steps that is about four checks plus
		// the last one.
		isRunning();
		long startTime = System.currentTimeMillis();
		while (suspendTimeout>0 && System.currentTimeMillis() - startTime < suspendTimeout){
			ConcurrentMap<String, Set<TopicBrokerInfo>> result = getTopicBrokerInfoBalance(rebalanceImpl.getProcessQueueTable());
			if (!result.isEmpty()) {
				return result;
			}
			try {
                Thread.sleep(pollIntervalMillis);
            } catch (InterruptedException e) {
				log.warn("fetchSubscribeMessageQueues sleep fail",e);
				// Restores the interrupt flag and keeps polling until the timeout.
				Thread.currentThread().interrupt();
			}
		}
		return getTopicBrokerInfoBalance(rebalanceImpl.getProcessQueueTable());
	}

	/**
	 * 客户端状态不能在运行
	 * @throws TLQClientException
	 */
	protected void isNotRunning() throws TLQClientException {
		// Only RUNNING is rejected, so CREATE_JUST, START_FAILED and SHUTDOWN_ALREADY pass.
		if (this.serviceState == ServiceState.RUNNING) {
			log.error("The consumer is in running status, " + this.serviceState);
			throw new TLQClientException("The consumer is in running status, " + this.serviceState, null);
		}
	}

	/**
	 * 客户端状态需在运行
	 * @throws TLQClientException
	 */
	protected void isRunning() throws TLQClientException {
		// Any state other than RUNNING fails, including after shutdown.
		if (this.serviceState != ServiceState.RUNNING) {
			log.error("The consumer is not in running status, " + this.serviceState);
			throw new TLQClientException("The consumer is not in running status, " + this.serviceState, null);
		}
	}

	/**
	 * 获取消费者偏移量
	 * @param brokerInfo
	 * @return
	 * @throws TLQClientException
	 */
	public MessageOffset getConsumerOffset(TopicBrokerInfo brokerInfo) throws TLQClientException {
		// A pull type is needed for both models.
		MessageOffset consumerOffset = null;
		if (htpPullConsumer.getPullType() == null) {
			throw new TLQClientException("PullType cannot be empty ", null);
		}
		switch (this.getMessageModel()) {
			case BROADCASTING:
				// Reads the stored offset, memory first and then the store.
				consumerOffset = this.fetchConsumeOffset(brokerInfo, false);
				break;
			case CLUSTERING:
				// Clustering has no client-side offset; the pull type's numeric code from
				// ConsumerCommon.getPullTypeInt goes into the consume-queue offset field, with
				// Raft index 0.
				long pullTypeInt = ConsumerCommon.getPullTypeInt(htpPullConsumer.getPullType());
				consumerOffset = new MessageOffset(pullTypeInt, 0);
				break;
			default:
				break;
		}

		if (null == consumerOffset) {
			// Reached for any model other than BROADCASTING and CLUSTERING.
			throw new RuntimeException(" consumerOffset  is not supported  ");
		}
		return consumerOffset;
	}

	/**
	 * 检查主题合法性
	 * @return
	 * @throws TLQClientException
	 */
	private boolean checkeTopic() throws TLQClientException {
		// An empty or missing subscription map is an error, unless delayed topic creation is
		// allowed; then it returns false so the caller can wait.
		if (getSubscriptionInner() == null || getSubscriptionInner().size() == 0) {
			if (!this.mQClientFactory.getClientConfig().isAllowCreateTopicDelayed()) {
				throw new TLQClientException("The subscription information cannot be empty! ", null);
			}
			log.info("The subscription information is empty!");
			return false;
		}
		return true;
	}

	/**
	 * @param suspendTimeout
	 * @return
	 * @throws TLQClientException
	 */
	private boolean checkeTopic(long suspendTimeout) throws TLQClientException {
		// Retries every 100 ms until a subscription exists or suspendTimeout passes, then checks
		// once more; with 0 it checks only once.
		long startTime = System.currentTimeMillis();
		while (suspendTimeout>0 && System.currentTimeMillis() - startTime < suspendTimeout){
			boolean result = checkeTopic();
			if (result) {
				return result;
			}
			try {
                Thread.sleep(pollIntervalMillis);
            } catch (InterruptedException e) {
				log.warn("checkTopic sleep fail",e);
				Thread.currentThread().interrupt();
			}
		}
		return checkeTopic();
	}

	/**
	 * 检查拉取数量
	 * @param maxNums
	 * @throws TLQClientException
	 */
	public static void checkPullMaxNums(int maxNums) throws TLQClientException {
		// Inclusive range 1 to 500000; 0 and 500001 are both rejected.
		if (maxNums < 1 || maxNums > 500000) {
			log.error("the consumer pullMaxSize Out of range [1, 500000]");
			throw new TLQClientException("the consumer pullMaxSize Out of range [1, 500000]" , null);
		}
	}

	/**
	 * 检查支持广播消费模式
	 * @throws TLQClientException
	 */
	private void checkIsBroadcasting() throws TLQClientException {
		// The model is checked first, then the pull type.
		if (!ConsumeModel.BROADCASTING.equals(htpPullConsumer.getConsumeModel())) {
			throw new TLQClientException("only support BROADCASTING", null);
		}
		if(!htpPullConsumer.getPullType().equals(PullType.PullOffset)){
			throw new TLQClientException("BROADCASTING only support PullOffset", null);
		}
	}

	/**
	 * 检查偏移量
	 * @param offset
	 * @throws TLQClientException
	 */
	private void checkOffset(long offset) throws TLQClientException {
		// Only negative values are rejected.
		if (offset < 0) {
			throw new TLQClientException("consumerOffset can't be less than 0", null);
		}
	}

	/**
	 * 检查拉取类型
	 * @param brokerInfos
	 * @throws TLQClientException
	 */
	private void checkPullType(ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfos) throws TLQClientException {
		// Models other than these two pass without checks.
		switch (htpPullConsumer.getConsumeModel()) {
			case BROADCASTING:
				if(!htpPullConsumer.getPullType().equals(PullType.PullOffset)){
					throw new TLQClientException("BROADCASTING only support PullOffset", null);
				}
				break;
			case CLUSTERING:
				// Every non-null assigned queue is reset using the clustering offset from
				// getConsumerOffset, which holds the pull-type code.
				if(htpPullConsumer.getPullType().equals(PullType.PullEndContinue)){
					if (brokerInfos != null) {
						for (Set<TopicBrokerInfo> brokerInfoSet : brokerInfos.values()) {
							for (TopicBrokerInfo brokerInfo : brokerInfoSet) {
								if (brokerInfo == null) {
									continue;
								}
								MessageOffset consumerOffset = this.getConsumerOffset(brokerInfo);
								String groupName = this.getConsumerGroupName();
								tlqResetConsumerOffset.resetConsumerOffset(brokerInfo, groupName, consumerOffset.getConsumequeueOffset());
							}
						}
					}
				}
				break;
		}
	}

	/**
	 *检查分配的队列数据
	 */
	private void checkAllocateMq() {
		// Waits at most 5 × 20 ms = 100 ms for assigned queues and never fails just because none
		// appeared.
		int i = 0;
		while (i < 5 && rebalanceImpl.getProcessQueueTable().size() <=0) {
			try {
				Thread.sleep(20);
				i++;
			} catch (InterruptedException e){
				// An interrupt during the wait aborts start() with an unchecked exception.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * 检查订阅数据是否合法
	 * @throws TLQClientException
	 */
	private void checkSub() throws TLQClientException {
		// Valid when there is at least one plain subscription or a regex rule.
		if (null==getSubscriptionInner() || (getSubscriptionInner().size() == 0 && Validators.isEmpty(subRule))) {
			log.error("Consumer subscription information is null");
			throw new TLQClientException("Consumer subscription information is null", null);
		}
	}

	/**
	 * 检查配置是否正确
	 * @throws TLQClientException
	 */
	private void checkConfig() throws TLQClientException {
		//check consumerId消费者id
		Validators.checkConsumerId(htpPullConsumer.getConsumerId());
		//check consumerGroup消费者group
		Validators.checkGroup(htpPullConsumer.getConsumerGroup());

		// check waitInterval空队列拉取时的线程阻塞时间
		Validators.checkWaitInterval(htpPullConsumer.getWaitInterval());
		
		// Stored tags are joined back with "||" and validated as one rule.
		if (CollectionUtils.isNotEmpty(tagFilter)) {
			Validators.checkHtpCons(CheckType.GROUP_FILTER_RULE, String.join("||", tagFilter));
		}

		// BROADCASTING requires PullOffset and CLUSTERING forbids it; other models are not
		// checked.
		switch (htpPullConsumer.getConsumeModel()) {
		case BROADCASTING:
			if(!PullType.PullOffset.equals(htpPullConsumer.getPullType())){
				log.error("BROADCASTING is not supported "+ htpPullConsumer.getPullType());
				throw new TLQClientException("BROADCASTING is not supported "+ htpPullConsumer.getPullType(), null);
			}
			break;
		case CLUSTERING:
			if(PullType.PullOffset.equals(htpPullConsumer.getPullType())){
				log.error("CLUSTERING is not supported " + htpPullConsumer.getPullType());
				throw new TLQClientException("CLUSTERING is not supported " + " " + htpPullConsumer.getPullType(), null);
			}
			break;
		}
	}

	/**
	 * @param brokerInfo
	 * @param pullResult
	 * @param context
	 * @throws TLQClientException
	 */
	private void processPullResult(TopicBrokerInfo brokerInfo, PullResult pullResult,ConsumeMessageContext context) throws TLQClientException {
		// After-hooks always run first, with the result before any offset change.
		executeConsumeMessageHookAfter(pullResult,context,brokerInfo);
		switch (getMessageModel()) {
		case BROADCASTING:
			// 广播模式需要提交消费偏移量
			MessageOffset offset = new MessageOffset(pullResult.getMaxBatchConsumeOffset().getConsumequeueOffset(), pullResult.getMaxBatchConsumeOffset().getRaftEntryIndex());
			this.updateConsumeOffset(brokerInfo, offset);
			// Only broadcasting emits the ACK trace here, after the offset update succeeds.
			executeConsumeMessageHookAck(pullResult,context,brokerInfo);
			break;
		case CLUSTERING:
			// With broker auto-ack enabled and a server version above 1 for this broker, read
			// through VersionController with 2036, the client commits nothing.
			if(getBrokerAutoAck() && VersionController.getServerVersion(2036, IpUtils.getAddr(brokerInfo)) > 1){
				return;
			}
			//集群模式按原逻辑提交偏移量
			if(this.isAutoAck()){
				//自动提交到服务端
				mQClientFactory.consumerCommitAck(pullResult, brokerInfo);
			}else{
				//手动提交本地化
				mQClientFactory.saveLocalOffsetStore(pullResult);
			}
			break;
		}
	}

	/********** 内部变量基础代码 *************/
	public HTPPullConsumer getHtpPullConsumer() {
		return htpPullConsumer;
	}

	/**
	 * Looks up broker routes for every subscribed topic through the client instance; the constant
	 * 1 is passed unchanged.
	 */
	private ConcurrentMap<String, Set<TopicBrokerInfo>> updateTopicSubscribeInfoWhenSubscriptionChanged() throws TLQClientException {
        ConcurrentMap<String, SubscriptionData> subTable = this.getSubscriptionInner();
		return mQClientFactory.getTopicBrokerInfo(subTable, htpPullConsumer.getDomain(), 1, htpPullConsumer.getConsumerId(), htpPullConsumer.getConsumerGroup());
	}

	/**
	 * 初始化Offset管理器
	 * @param brokerInfoMap
	 * @param clientConfig
	 * @throws HTPException
	 */
	public void initOffsetStore(ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoMap,ClientConfig clientConfig) throws HTPException {
		// Only BROADCASTING gets an offset store; clustering leaves offsetStore null.
		if (ConsumeModel.BROADCASTING.equals(this.getMessageModel())) {
			this.offsetStore = new LocalFileOffsetStore(this.mQClientFactory, htpPullConsumer.getConsumerGroup());
			//是否获取远端的Offset
			if(PullFromWhere.RemoteOffset.equals(htpPullConsumer.getPullFromWhere())){
				//获取远端集群所有消费者偏移量
				OffsetUtils.loadRemoteOffset(
						mQClientFactory.getChooseNamesrv(),
						brokerInfoMap,
						clientConfig,
						offsetStore
						);
			}
			try {
				this.offsetStore.load();
			} catch (IOException e) {
				// A file read failure aborts start() as HTPException.
				throw new HTPException("Failed to load the offset file", e);
			}
		}
	}

	@Override
	public void doRebalance() {
		// Delegates to the rebalancer with false and this consumer.
		this.rebalanceImpl.doRebalance(false,this);
	}

	@Override
	public String getConsumerGroupName() {
		return this.htpPullConsumer.getConsumerGroup();
	}

	@Override
	public int getPutGet() {
		return putGet;
	}

	@Override
	public String getConsumerId() {
		return htpPullConsumer.getConsumerId();
	}

	@Override
	public String getClientId() {
		return htpPullConsumer.getClientId();
	}

	@Override
	public ModeType getModeType() {
		// Always TOPIC; the setter below ignores its argument.
		return ModeType.TOPIC;
	}

	public void setModeType(ModeType modeType) {

	}

	@Override
	public String getDomain() {
		return htpPullConsumer.getDomain();
	}

	@Override
	public PullType getPullType() {
		return htpPullConsumer.getPullType();
	}

	@Override
	public AllocateMessageQueueStrategy getAllocateStrategy(){
		return htpPullConsumer.getAllocateStrategy();
	}

	@Override
	public boolean isAutoAck() {
		// Always true for BROADCASTING; clustering uses the facade's setting.
		boolean autoAck=true;
		if(ConsumeModel.CLUSTERING.equals(getMessageModel())){
			autoAck =  htpPullConsumer.isAutoAck();
		}
		return  autoAck;
	}


	@Override
	public boolean getBrokerAutoAck(){
		// Always false outside CLUSTERING.
		boolean brokerAutoAck = false;
		if(ConsumeModel.CLUSTERING.equals(getMessageModel())){
			brokerAutoAck =  htpPullConsumer.getAutoAcknowledge();
		}
		return  brokerAutoAck;
	}

	@Override
	public ConcurrentMap<String, SubscriptionData> getSubscriptionInner() {
		// The same map is changed by subscribe and unsubscribe and read by start and the pull
		// checks.
		return rebalanceImpl.getSubscriptionInnerMap();
	}

	@Override
	public String getClusterName(){
		return htpPullConsumer.getCluster();
	}

	@Override
	public int getRecvBufSize() {
		return recvBufSize;
	}

	@Override
	public SubscribeType getSubscribeType() {
		// Always durable; the setter below ignores its argument.
		return SubscribeType.TLQ_SUB_DURABLE;
	}

	public void setSubscribeType(SubscribeType subscribeType) {

	}

	@Override
	public ProtocolType getProtocolType() {
		// Always TCP, while start() and shutdown() read the facade's protocol type instead.
		return ProtocolType.TCP;
	}

	@Override
	public ClientRegisterType getClientRegisterType() {
		return ClientRegisterType.PUBLISH_SUBSCRIBE;
	}

	@Override
	public ConsumeModel getMessageModel() {
		return htpPullConsumer.getConsumeModel();
	}

	@Override
	public OffsetStore getOffsetStore() {
		return offsetStore;
	}

	@Override
	public long getWaitInterval() {
		return htpPullConsumer.getWaitInterval();
	}

	@Override
	public void persistConsumerOffset() {
		// Only BROADCASTING persists. Any exception, including the state check failing, is
		// swallowed silently.
		try {
			if(ConsumeModel.BROADCASTING.equals(getMessageModel())){
				isRunning();
				// 获取已分配的broker
		         Set<TopicBrokerInfo> allocateMq = this.rebalanceImpl.getProcessQueueTable().keySet();
		         // Copies the currently assigned queues so persistAll works on a fixed set.
		         Set<TopicBrokerInfo> mqs = new HashSet<>(allocateMq);
		         // 持久化到本地
		         this.offsetStore.persistAll(mqs);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void updateTopicSubscribeInfo(TopicMapping topicMapping, Set<TopicBrokerInfo> info) {
		final Map<String, SubscriptionData> subTable = getSubscriptionInner();
		// Routes are stored only for topics that are still subscribed.
		if (subTable != null && subTable.containsKey(topicMapping.getTopic())) {
			this.rebalanceImpl.getTopicSubscribeInfoTable().put(topicMapping.getTopic(), info);
		}
	}

	@Override
	public boolean isSubscribeTopicNeedUpdate(String topic) {
		// Always false.
		return false;
	}

	@Override
	public boolean autoCommit() {
		// BROADCASTING never auto-commits; otherwise it follows the broker auto-ack setting.
		if(ConsumeModel.BROADCASTING.equals(getMessageModel())){
			return false;
		}
		return getBrokerAutoAck();
	}

	@Override
	public long getPullTimeoutMs() {
		return htpPullConsumer.getPullTimeoutMs();
	}

	@Override
	public void setBroadCasting() {

	}

	/**
	 * 设置拉取主题负载均衡策略，默认队列级别
	 * @param rollPolicy
	 */
	public void setPullNodeRollPolicy(NodeRollPolicy rollPolicy) {
		// BY_TOPIC enables topic-level selection and every other policy disables it.
		if (rollPolicy.equals(NodeRollPolicy.BY_TOPIC)) {
			topicLevelRoundRobin = true;
		} else {
			topicLevelRoundRobin = false;
		}
	}
	
	/**
	 * Raft特有的偏移量
	 * @param pullResult
	 * @param topicBrokerInfo
	 */
	private void handleRaftMessageHeaderInfo(PullResult pullResult,TopicBrokerInfo topicBrokerInfo) {
		// Stamps each message with its queue's broker, domain, topic and cluster, and numbers them
		// from the result's minimum offset: with minimum 40 and three messages they get 40, 41 and
		// 42.
		if (pullResult != null) {
			// 添加消息头信息
			if(CollectionUtils.isNotEmpty(pullResult.getMsgFoundList())) {
				long beginOffset = pullResult.getMinConsumeQueueOffset();
				Iterator<MessageExt> iterator = pullResult.getMsgFoundList().iterator();
				while (iterator.hasNext()) {
					MessageExt messageExt = iterator.next();
					messageExt.setBrokerName(topicBrokerInfo.getBrokerName());
					messageExt.setDomain(topicBrokerInfo.getDomain());
					messageExt.setTopic(topicBrokerInfo.getTopicName());
					messageExt.setCluster(topicBrokerInfo.getCluster());
					messageExt.setConsumeQueueOffset(beginOffset++);
				}
			}
			// The result is labelled with the queue, topic, domain and client id even when the
			// message list is empty.
			pullResult.setMessageQueue(topicBrokerInfo);
			pullResult.setTopic(topicBrokerInfo.getTopicName());
			pullResult.setDomain(topicBrokerInfo.getDomain());
			pullResult.setClientId(this.mQClientFactory.getClientId());
		}
	}

	@Override
	public List<String> getTagFilter() {
		// Returns the live list rather than a copy.
		return this.tagFilter;
	}

	@Override
	public List<String> getTagFilter(String topic) {
		// A missing or blank per-topic filter falls back to the group list. Otherwise the whole
		// string is returned as one element, so "a||b" stays one entry.
		String tagFilter = topicTagFilter.get(topic);
		if (UtilAll.isBlank(tagFilter)) {
			return getTagFilter();
		} else {
			return Collections.singletonList(tagFilter);
		}
	}

	public ServiceState getServiceState(){
		return serviceState;
	}
	
	public void enableOptimizedPull(boolean enableOptimizedPull) throws TLQClientException {
		// Has effect only when set before start(), because start() decides whether to create the
		// optimized resources.
		this.isNotRunning();
		this.enableOptimizedPull = enableOptimizedPull;
	}
	
	/**
	 * 获取优化的主题拉取顺序
	 */
	private List<String> getOptimizedTopicOrder(Set<String> allTopics) {
		// Before the optimized resources exist, topics are tried in the set's iteration order.
		if (topicPriorityCache == null || priorityCacheLock == null) {
			return new ArrayList<>(allTopics);
		}

		List<String> result = new ArrayList<>(allTopics.size());
		Set<String> topics = new HashSet<>(allTopics);
		Set<String> added = new HashSet<>();

		// 上次成功拉取的主题优先尝试
		if (lastPollTopic != null && allTopics.contains(lastPollTopic)) {
			result.add(lastPollTopic);
			added.add(lastPollTopic);
		}

		// 获取优先级主题列表（读锁保护）
		List<String> priorityList;
		// Copies the cache under the read lock so ordering never sees a half-written list.
		priorityCacheLock.readLock().lock();
		try {
			priorityList = new ArrayList<>(topicPriorityCache);
		} finally {
			priorityCacheLock.readLock().unlock();
		}

		log.debug("priorityList size:{}，allTopics size:{}",priorityList.size(),allTopics.size());
		// 按优先级顺序添加主题
		Set<String> priorityTopics = new LinkedHashSet<>(priorityList);

		// 使用retainAll保留交集，减少遍历
		priorityTopics.retainAll(topics);
		priorityTopics.removeAll(added); // 排除已添加的

		result.addAll(priorityTopics); // 保持优先级顺序
		added.addAll(priorityTopics);
		topics.removeAll(added);

		// 添加剩余主题（空队列）
		if (!topics.isEmpty()) {
			// Topics absent from the cache are inserted at minIndex when it is between 1 and the
			// result size, otherwise appended. With [A,B,C], minIndex 2 and D left over, the
			// result is [A,B,D,C].
			int insertIndex = (minIndex > 0 && minIndex <= result.size()) ? minIndex : result.size();
			result.addAll(insertIndex, topics);
		}

		return result;
	}
	
	/**
	 * 记录拉取结果并更新统计信息
	 */
	private void recordPullResult(String topic, PullResult pullResult) {
		// Statistics are created on first use, so topics seen before the first refresh are still
		// tracked.
		TopicPullStats stats = topicStatsMap.computeIfAbsent(topic, TopicPullStats::new);

		boolean success = pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND;
		// Only FOUND results count as success, with their message count; null and other statuses
		// count as empty.
		int messageCount = success ? pullResult.getMsgFoundList().size() : 0;

		stats.recordPull(success, messageCount);

		if (success) {
			// The shared static field is updated, so all instances see this topic as last
			// successful.
			lastPollTopic = topic;
		}
	}
	
	/**
	 * 检查主题是否应该被跳过（空拉取限制）
	 */
	private boolean shouldSkipTopic(String topic,int brokerNum) {
		// A topic with no statistics counts as 0 empty pulls.
		TopicPullStats stats = topicStatsMap.get(topic);

		long emptyCount = stats != null ? stats.getConsecutiveEmpty() : 0;

		// The limit scales with broker count: with 3 brokers, 9 consecutive empty pulls still
		// return false and 10 reach the time check.
		if (emptyCount <= MAX_EMPTY_PULL_THRESHOLD*(long)brokerNum) {
			return false; // 未达到降权阈值
		}

		// 处理未曾成功的主题（lastSuccessTime == 0）
		if (stats == null || stats.getLastSuccessTime() == 0) {
			return false; // 永不成功的主题不跳过
		}

		long now = System.currentTimeMillis();
		// Skipped only within 5000 ms of the last success: over the limit, a success 2 s ago
		// skips, one 6 s ago does not.
		return (now - stats.getLastSuccessTime()) < BACKOFF_TIME_MS;
	}
	
	// ==================== 资源管理 ====================

	private synchronized void initOptimizedPullResources() {
		// 仅初始化优化相关资源
		if (this.topicStatsMap == null) {
			// Each resource is created only if missing, so repeated calls keep existing data.
			this.topicStatsMap = new ConcurrentHashMap<>();
		}
		if (this.topicPriorityCache == null) {
			this.topicPriorityCache = new ArrayList<>();
		}
		if (this.priorityCacheLock == null) {
			this.priorityCacheLock = new ReentrantReadWriteLock();
		}
		// Executors that were shut down are replaced, so the resources can be rebuilt after
		// cleanPullResources.
		if (this.scheduledExecutorService == null || this.scheduledExecutorService.isShutdown()) {
			this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "TopicPriorityUpdateThread");
				// Daemon thread, so it does not keep the JVM alive.
				t.setDaemon(true);
				return t;
			});
		}
		if (this.scoreCalculationPool == null || this.scoreCalculationPool.isShutdown()) {
			// newWorkStealingPool uses the number of available processors as parallelism.
			this.scoreCalculationPool = Executors.newWorkStealingPool();
		}
	}

	public void startUpdateTopicPriorityScheduledTask() {
		// First run after 3 s, then every 60 s. Exceptions are caught inside so a failing run does
		// not cancel later ones, which scheduleAtFixedRate would otherwise do.
		this.scheduledExecutorService.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				try {
					log.debug("UpdateTopicPriorityScheduledTask start");
					updateTopicPriorityCache();
					log.debug("UpdateTopicPriorityScheduledTask end");
				} catch (Exception e) {
					log.error("ScheduledTask startUpdateTopicPriorityScheduledTask exception", e);
				}
			}
		}, 3, 60, TimeUnit.SECONDS);
	}
	
	private void updateTopicPriorityCache() throws TLQClientException {
		// 获取所有可用主题
		ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfos = this.fetchSubscribeMessageQueues(30 * 1000L, 1 * 1000L);

		// With no queues the existing cache and statistics are kept unchanged.
		if (brokerInfos.isEmpty()) {
			return;
		}

		Set<String> currentTopics = brokerInfos.keySet();

		//  确保所有主题都有统计信息
		for (String topic : currentTopics) {
			// Adds statistics for assigned topics that have never been pulled.
			topicStatsMap.computeIfAbsent(topic, TopicPullStats::new);
		}

		//  清理不再存在的主题统计信息
		Set<String> toRemove = new HashSet<>(topicStatsMap.keySet());
		toRemove.removeAll(currentTopics);
		for (String topic : toRemove) {
			topicStatsMap.remove(topic);
		}

		int topicCount = topicStatsMap.size();

		// 主题数超过阈值时并行计算分数
		if (topicCount > PARALLEL_CALCULATION_THRESHOLD) {
			try {
				List<TopicPullStats> statsList = new ArrayList<>(topicStatsMap.values());
				// At least 100 per batch: 1200 topics on 8 processors gives 1200 / 16 = 75, raised
				// to 100, so 12 batches.
				int batchSize = Math.max(100, statsList.size() / (Runtime.getRuntime().availableProcessors() * 2));
				List<CompletableFuture<Void>> futures = new ArrayList<>();

				for (int i = 0; i < statsList.size(); i += batchSize) {
					final int start = i;
					final int end = Math.min(i + batchSize, statsList.size());
					final List<TopicPullStats> batch = statsList.subList(start, end);
										
					CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
						for (TopicPullStats stats : batch) {
							stats.updateScore();
						}
					}, scoreCalculationPool);

					futures.add(future);
				}

				// Waits for every batch before sorting.
				CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
			} catch (Exception e) {
				log.error("Parallel score calculation failed", e);
				for (TopicPullStats stats : topicStatsMap.values()) {
					stats.updateScore();
				}
			}
		} else {
			for (TopicPullStats stats : topicStatsMap.values()) {
				stats.updateScore();
			}
		}

		List<TopicPullStats> sortedStats = new ArrayList<>(topicStatsMap.values());
		// Order comes from TopicPullStats' natural ordering.
		Collections.sort(sortedStats);
		
		//findFirst短路
		int start = 0;
		// Index of the first sorted topic scoring below 0.6, or -1 when none does.
		minIndex = IntStream.range(start, sortedStats.size()).filter(i -> sortedStats.get(i).getScore() < 0.6).findFirst().orElse(-1);
		
		log.debug("minIndex: " + minIndex);
		
		// Topic names in sorted order become the new priority list.
		List<String> newPriorityList = sortedStats.stream().map(TopicPullStats::getTopicName).collect(Collectors.toList());

		// 更新缓存（写锁保护）
		priorityCacheLock.writeLock().lock();
		try {
			// The reference is swapped under the write lock; readers keep working on their own
			// copies.
			topicPriorityCache = newPriorityList;
		} finally {
			priorityCacheLock.writeLock().unlock();
		}

		if (log.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder("Updated topic priorities: ");
			// Logs at most the first five topics and counts the rest.
			for (int i = 0; i < Math.min(5, sortedStats.size()); i++) {
				TopicPullStats stats = sortedStats.get(i);
				sb.append(stats.getTopicName()).append("(").append(String.format("%.2f", stats.getScore())).append("), ");
			}
			if (sortedStats.size() > 5) {
				sb.append("... and ").append(sortedStats.size() - 5).append(" more");
			}
			log.debug(sb.toString());
		}
	}
	
	private void cleanPullResources(long awaitTime) {
		// Does nothing when optimized pull is disabled.
		if (!enableOptimizedPull)
			return;

	     // 清理优先级缓存
	     priorityCacheLock.writeLock().lock();
	     try {
	         // Clears the current cache list in place.
	         topicPriorityCache.clear();
	     } finally {
	         priorityCacheLock.writeLock().unlock();
	     }
	
	     topicStatsMap.clear();
	     // Resets the shared static field, which other instances also read.
	     lastPollTopic = null;
	
	     // Stops both executors, each allowed awaitTime milliseconds.
	     shutdownExecutor(scheduledExecutorService, awaitTime);
	     shutdownExecutor(scoreCalculationPool, awaitTime);
	}
	
	private void shutdownExecutor(ExecutorService executorService, long awaitTime) {
		// Asks for orderly shutdown, waits awaitTime ms, then forces it if tasks are still
		// running.
		if (!executorService.isShutdown()) {
			executorService.shutdown();
			try {
				if (!executorService.awaitTermination(awaitTime, TimeUnit.MILLISECONDS)) {
					executorService.shutdownNow();
				}
			} catch (InterruptedException e) {
				// An interrupt forces shutdown and restores the interrupt flag.
				executorService.shutdownNow();
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Turns message tracing on when the name server has it enabled: the trace hook is registered
	 * and the dispatcher returned; null when tracing is off or cannot start.
	 */
	private AsyncTraceDispatcher enableTrace(TLQClientInstance clientInstance, long timeout) {
		try {
			AsyncTraceDispatcher dispatcher = TraceUtils.initTraceDispatcher(clientInstance, getConsumerGroupName(), TraceDispatcher.Type.CONSUME, timeout);
			if (dispatcher != null) {
				// Each successful call adds another trace hook, so calling start() again adds a
				// second one.
				this.consumeMessageHookList.add(new ConsumeMessageTraceHookImpl(dispatcher));
			}
			return dispatcher;
		} catch (Exception e) {
			log.error("Failed to initialize message trace", e);
			return null;
		}
	}

	private boolean hasHook() {
		// Decides whether pulls build a ConsumeMessageContext at all.
		return !this.consumeMessageHookList.isEmpty();
	}

	private void executeHookBefore(ConsumeMessageContext context) {
		// A hook that throws is logged and skipped; the other hooks and the pull continue.
		for (ConsumeMessageHook hook : this.consumeMessageHookList) {
			try {
				hook.consumeMessageBefore(context);
			} catch (Throwable e) {
				log.warn("consumeMessageHook {} executeHookBefore exception", hook.hookName(), e);
			}
		}
	}

	private void executeHookAfter(ConsumeMessageContext context) {
		// Same isolation for after-hooks.
		for (ConsumeMessageHook hook : this.consumeMessageHookList) {
			try {
				hook.consumeMessageAfter(context);
			} catch (Throwable e) {
				log.warn("consumeMessageHook {} executeHookAfter exception", hook.hookName(), e);
			}
		}
	}

	private void executeHookAck(ConsumeMessageContext context) {
		// Same isolation for ack hooks.
		for (ConsumeMessageHook hook : this.consumeMessageHookList) {
			try {
				hook.consumeMessageAck(context);
			} catch (Throwable e) {
				log.warn("consumeMessageHook {} executeHookAck exception", hook.hookName(), e);
			}
		}
	}

	/**
	 * The queues held by this consumer, grouped by topic.
	 */
	private ConcurrentMap<String, Set<TopicBrokerInfo>> getTopicBrokerInfoBalance(ConcurrentMap<TopicBrokerInfo, ProcessQueue> processQueueTable) {
		// Builds a new map on each call: queues (T1,b1), (T1,b2), (T2,b1) give {T1: 2 queues, T2:
		// 1 queue}; an empty table gives an empty map.
		ConcurrentMap<String, Set<TopicBrokerInfo>> result = new ConcurrentHashMap<>();
		for (TopicBrokerInfo tb : processQueueTable.keySet()) {
			result.computeIfAbsent(tb.getTopicName(), k -> new HashSet<>()).add(tb);
		}
		return result;
	}
}
