/*
 * Runs a push-style message consumer: start validates the settings, gets a client instance from
 * the manager, wires the rebalance component and picks a concurrent or orderly consume service
 * from the listener type, then, for TCP, resolves topic routes and offsets, starts an inner
 * producer and the background tasks. Rebalance hands out pull requests that come back through
 * pullMessage, which checks state, pause and flow-control limits and then issues an asynchronous
 * pull. Its callback stamps the messages, acks them or records offsets, passes them to the consume
 * service and reschedules the same request. Subscriptions live in the rebalance component's map,
 * which start, subscribe and the route updates all share. subscribe, addTagFilter and
 * registerMessageListener are meant to run before start, and shutdown after it.
 */
package com.pelbevia.client.htp.consumer.impl;

import com.pelbevia.client.common.CheckType;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.FilterAPI;
import com.pelbevia.client.common.MixAll;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.ConsumeMessageService;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullMessageService;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.TLQConsumerInner;
import com.pelbevia.client.consumer.TLQConsumerPushInner;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ConsumerCommon;
import com.pelbevia.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.client.consumer.common.ProcessQueue;
import com.pelbevia.client.consumer.common.PullFromWhere;
import com.pelbevia.client.consumer.common.PullRequest;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.consumer.listener.MessageListener;
import com.pelbevia.client.consumer.listener.MessageListenerConcurrently;
import com.pelbevia.client.consumer.listener.MessageListenerOrderly;
import com.pelbevia.client.consumer.rebalance.RebalanceImpl;
import com.pelbevia.client.consumer.rebalance.RebalancePushImpl;
import com.pelbevia.client.consumer.service.ConsumeMessageConcurrentlyService;
import com.pelbevia.client.consumer.service.ConsumeMessageOrderlyService;
import com.pelbevia.client.consumer.service.PullAPIWrapper;
import com.pelbevia.client.consumer.store.LocalFileOffsetStore;
import com.pelbevia.client.consumer.store.OffsetStore;
import com.pelbevia.client.consumer.store.ReadOffsetType;
import com.pelbevia.client.exception.HTPClientException;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.factory.TLQResetConsumerOffset;
import com.pelbevia.client.factory.ThreadFactoryImpl;
import com.pelbevia.client.htp.consumer.HTPPushConsumer;
import com.pelbevia.client.htp.producer.HtpProducer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.common.IpUtils;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HTPPushConsumerImpl implements TLQConsumerPushInner {
	private static final Logger log = LoggerFactory.getLogger(HTPPushConsumerImpl.class);
	private final HTPPushConsumer htpPushConsumer;
	/**
	 * Its subscription map is the one store for subscriptions: subscribe, unsubscribe,
	 * copySubscription, getSubscriptionInner and the route lookups all read or write it, and its
	 * process queue table holds the queues this consumer currently owns.
	 */
	private final RebalanceImpl rebalanceImpl = new RebalancePushImpl(this);
	/**
	 * start moves the state from CREATE_JUST to START_FAILED first and then to RUNNING. It goes
	 * back to CREATE_JUST only when group registration is refused, and shutdown leaves it at
	 * SHUTDOWN_ALREADY.
	 */
	protected volatile ServiceState serviceState =ServiceState.CREATE_JUST;
	protected TLQClientInstance mQClientFactory;
	protected PullAPIWrapper pullAPIWrapper;
	protected MessageListener messageListenerInner;
	protected ConsumeMessageService consumeMessageService;
	private PullMessageService pullMessageService;
	/**
	 * Regex topic from the one-argument subscribe; a later regex replaces it. It is expanded at
	 * start and handed to the scheduled subscription update task.
	 */
	private volatile String subRule;
	/**
	 * Global tag list built from "||"-separated filters; getTagFilter(topic) falls back to it when
	 * a topic has no filter of its own.
	 */
	private volatile List<String> tagFilter =new ArrayList<>(16);
	/**
	 * Per-topic filter from the two-argument subscribe; it wins over the global list, and its
	 * presence blocks a second two-argument subscribe of the same topic.
	 */
	private final ConcurrentHashMap<String, String> topicTagFilter = new ConcurrentHashMap<>();
	protected OffsetStore offsetStore;
	protected boolean consumeOrderly = false;
	/**
	 * Fixed value 1, passed to the route lookup and returned by getPutGet.
	 */
	private final int putGet=1;
	/**
	 * Both delays are overwritten in the constructor from the consumer's settings, so these
	 * initial values only show the defaults.
	 */
	protected long pullTimeDelayMillsWhenException = 3000;
	protected long PULL_TIME_DELAY_MILLS_WHEN_SUSPEND = 1000;
	protected volatile boolean pause = false;
	/**
	 * Short back-off used by every flow-control case in pullMessage, so the request is retried
	 * soon after the cache drains.
	 */
	protected final static long PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL = 50;
	/**
	 * Counts flow-control events. The warning is logged only when the value before the increment
	 * is a multiple of 1000, that is on the 1st, 1001st, 2001st event and so on.
	 */
	protected long queueFlowControlTimes = 0;
	protected final static long CONSUMER_TIMEOUT_MILLIS_WHEN_SUSPEND = 1000 * 30;
	protected int recvBufSize = 1024 * 1024 * 4;
	/**
	 * Compared with a queue's next request time in sendMessageBack; a queue must carry this value
	 * to get the broker send-back path.
	 */
	private final static int NO_REQUEST_TIME = -1;
	/**
	 * Sleep between polls in fetchSubscribeMessageQueues.
	 */
	private final static long pollIntervalMillis = 100L;
	/**
	 * Both pull calls pass TIMEOUT * 6, which is 30000 ms.
	 */
	private final static int TIMEOUT = 5000;
    /**
     * Bounded to 50000 waiting tasks; when it is full, submissions to the default executor are
     * rejected by the pool's default policy.
     */
    private final BlockingQueue<Runnable> asyncPullThreadPoolQueue;
    private final ExecutorService defaultPullSenderExecutor;
    /**
     * Optional executor that replaces the default one for suspended pulls; shutdown does not close
     * it.
     */
    private ExecutorService asyncPullExecutor;
	/**
	 * Set at the end of start and shut down at the end of every shutdown call.
	 */
	private AsyncTraceDispatcher traceDispatcher = null;
	/**
	 * Filled only by enableTrace, so it stays empty when tracing is off and hasHook then skips
	 * building ack contexts.
	 */
	private final List<ConsumeMessageHook> consumeMessageHookList = new ArrayList<>();
	/**
	 * Created in start's TCP branch; every send-back path that does not go to the broker uses it.
	 */
	private HtpProducer htpProducer;
	/**
	 * Built in start before any pull; checkPullType uses it for PullEndContinue, and shutdown
	 * cleans it.
	 */
	protected TLQResetConsumerOffset tlqResetConsumerOffset;

	/**
	 * The pull executor is built here, before start, and the two delays are read from the consumer
	 * only once, so later changes to them on the consumer are not seen.
	 */
	public HTPPushConsumerImpl(HTPPushConsumer htpPushConsumer){
		this.htpPushConsumer = htpPushConsumer;
		this.asyncPullThreadPoolQueue = new LinkedBlockingQueue<>(50000);
        // Core and maximum sizes are both the processor count, so the pool never grows beyond it
        // and extra work waits in the bounded queue.
        this.defaultPullSenderExecutor =  new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors(), 60000, TimeUnit.MILLISECONDS, this.asyncPullThreadPoolQueue, new ThreadFactoryImpl("AsyncPullExecutor_"));
        this.PULL_TIME_DELAY_MILLS_WHEN_SUSPEND = htpPushConsumer.getSuspendTime();
        this.pullTimeDelayMillsWhenException = htpPushConsumer.getPullTimeDelayMillsWhenException();
	}

    /**
     * Used only for suspended pulls; a custom executor set through setAsyncPullExecutor takes
     * precedence over the default one.
     */
    public ExecutorService getAsyncPullExecutor() {
        return null == asyncPullExecutor ? defaultPullSenderExecutor : asyncPullExecutor;
    }

    public void setAsyncPullExecutor(ExecutorService asyncPullExecutor) {
        this.asyncPullExecutor = asyncPullExecutor;
    }

    public HTPPushConsumer getHtpPushConsumer() {
		return htpPushConsumer;
	}

	public void start() throws HTPException {
		ClientConfig clientConfig=htpPushConsumer.getClientConfig();
		switch (this.serviceState) {
			case CREATE_JUST:
				// The state becomes START_FAILED before any check, so an exception anywhere below
				// leaves the consumer in a state that a second start rejects.
				this.serviceState = ServiceState.START_FAILED;
				if ( Validators.isEmpty(clientConfig.getNamesrvAddr())) {
					throw new TLQClientException("NamesrvAddr cannot be empty!", null);
				}
				log.info("the push consumer [{}] start beginning.", htpPushConsumer.getConsumerId());
				// The client instance must exist before checkConfig, which reads the client id and
				// dead-letter topic from its configuration.
				this.mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(clientConfig,ClientRegisterType.PUBLISH_SUBSCRIBE);
				log.info("clientid = {}",this.mQClientFactory.getClientId());

				// Check consumer configuration
				checkConfig();

				// Built before any pull, because checkPullType calls it for PullEndContinue
				// consumers.
				this.tlqResetConsumerOffset = new TLQResetConsumerOffset(mQClientFactory,clientConfig);
				//Check the maximum number of pull messages
				checkPullMaxNums(htpPushConsumer.getPullBatchSize());

				// Runs before the route lookup, so the retry topic it may add is resolved together
				// with the user topics.
				this.copySubscription();
				this.pullAPIWrapper = new PullAPIWrapper(mQClientFactory, htpPushConsumer.getConsumerGroup());
				this.rebalanceImpl.setConsumerGroup(htpPushConsumer.getConsumerGroup());
				this.rebalanceImpl.setMessageModel(htpPushConsumer.getConsumeModel());
				this.rebalanceImpl.setAllocateMessageQueueStrategy(htpPushConsumer.getAllocateStrategy());
				this.rebalanceImpl.setmQClientFactory(this.mQClientFactory);
				// checkConfig has already rejected any other listener type, so exactly one branch
				// runs and consumeOrderly matches the service chosen.
				if (this.messageListenerInner instanceof MessageListenerConcurrently) {
					this.consumeOrderly = false;
					this.consumeMessageService =
							new ConsumeMessageConcurrentlyService(this, (MessageListenerConcurrently) this.messageListenerInner);
				} else if (this.messageListenerInner instanceof MessageListenerOrderly) {
					this.consumeOrderly = true;
					this.consumeMessageService =
							new ConsumeMessageOrderlyService(this, (MessageListenerOrderly) this.messageListenerInner);
				}
				/**
				 * Register consumer
				 */
				boolean registerOK = mQClientFactory.registerConsumer(htpPushConsumer.getConsumerGroup(), this);
				// A refused registration puts the state back to CREATE_JUST, so start can be
				// called again with another group, and the consume service is stopped with no
				// wait.
				if (!registerOK) {
					this.serviceState = ServiceState.CREATE_JUST;
					this.consumeMessageService.shutdown(0);
					throw new TLQClientException(
							"The push consumer consumerGroup[" + htpPushConsumer.getConsumerGroup()
									+ "] has been created before, specify another name please.", null);
				}
				this.pullMessageService = new PullMessageService(mQClientFactory);
				this.mQClientFactory.start();

				// Records the subscribed topic names, domain, client id and group under the
				// consumer id; the pull callback looks this record up by the request's consumer
				// id.
				mQClientFactory.setConsumerRelationTable(htpPushConsumer.getConsumerId(),
						new ConsumerRelationInfo(this.getSubscriptionInner().keySet(),htpPushConsumer.getDomain(),mQClientFactory.getClientId(),htpPushConsumer.getConsumerGroup()));
				log.info("the push consumer [{}] start OK.", htpPushConsumer.getConsumerId());
				this.serviceState = ServiceState.RUNNING;
				break;
			// A consumer that is running, failed to start or was shut down cannot be started
			// again.
			case RUNNING:
			case START_FAILED:
			case SHUTDOWN_ALREADY:
				throw new TLQClientException("The PushConsumer service state not OK, maybe started once, "
						+ this.serviceState, null);
			default:

				break;
		}
		// Only TCP consumers resolve routes, start the inner producer and run the pull and
		// rebalance tasks; for other protocols start only records the state and enables tracing
		// below.
		if(ProtocolType.TCP==htpPushConsumer.getProtocolType()) {
			// Routes are resolved up front when topics may not be created later, and always in
			// broadcasting, which needs the route map to build its offset store.
			if (!clientConfig.isAllowCreateTopicDelayed() || ConsumeModel.BROADCASTING.equals(getMessageModel())) {
				// Expands the regex subscription into concrete topics in the subscription map
				// before it is checked and resolved.
				TopicUtils.getTopicListByRegex(getSubscriptionInner(), subRule, clientConfig, mQClientFactory.getChooseNamesrv(), mQClientFactory.getMQClientAPIImpl());
				this.checkSub();
				ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoMap = updateTopicSubscribeInfoWhenSubscriptionChanged();
				initOffsetStore(brokerInfoMap, clientConfig);
				// Retry topics are not counted. For example, subscriptions {orders, %RETRY%_g}
				// where only the retry topic has a route give a count of 0, and start stops with
				// an error.
				long topicCount = brokerInfoMap.keySet().stream().filter(key -> !key.startsWith("%RETRY%_")).count();
				if (topicCount == 0) {
					// fatal error, gathering all of the subscribed topics for the message
					Set<String> topicSet = new HashSet<>(getSubscriptionInner().keySet());
					// The error lists only the user topics, without retry and dead-letter names.
					topicSet.removeIf(n -> n.startsWith("%RETRY%_") || n.startsWith("%DLQ%_"));
					// The state is set again here because the switch above already set RUNNING.
					this.serviceState = ServiceState.START_FAILED;
					throw new TLQClientException("No route info of these topics: " + String.join(", ", topicSet), null);
				}
			}
			try {
				// The inner producer targets the name server chosen by the client instance, under
				// a fixed internal producer group, and starts with the consumer's client settings.
				this.htpProducer = new HtpProducer("tcp://" + mQClientFactory.getChooseNamesrv());
				htpProducer.setProducerGroup("CLIENT_INNER_PRODUCER");
				htpProducer.resetClientConfig(clientConfig);
				htpProducer.getHtpProducerImpl().start(false);
			} catch (Exception e) {
				// A producer that cannot start marks the consumer as failed even though the client
				// instance is already running; shutdown's default branch then stops it.
				this.serviceState = ServiceState.START_FAILED;
				throw new HTPClientException("Inner producer start exception",e);
			}
			// Start-up order: heartbeat, offset commit task, rebalance task plus an immediate
			// rebalance, scheduled work, the pull service, the change listener and the regex
			// subscription refresh.
			mQClientFactory.startSendHeartbeat();
			/**
			 * commit offset
			 */
			mQClientFactory.startOffsetTask();
			mQClientFactory.rebalanceStart();
			mQClientFactory.rebalanceImmediately();
			// Start various schedule tasks
			mQClientFactory.startWorkScheduledTask();
			pullMessageService.start();
			mQClientFactory.startListenChangeTask(htpPushConsumer.getConsumerGroup());
			mQClientFactory.updateSubscriptionScheduledTask(subRule,getSubscriptionInner());
			this.mQClientFactory.registerPullRequestProcessor();
		}
		// Runs for every protocol and after the state is already RUNNING; a trace setup error is
		// logged and leaves tracing off instead of stopping start.
		this.traceDispatcher = enableTrace(mQClientFactory,htpPushConsumer.getConnectTimeoutMills());
	}

	/**
	 * A regex topic is only stored in subRule and reaches the subscription map when start expands
	 * it. A plain topic is added at once and replaces any earlier entry. Unlike the two-argument
	 * form, this one has no running-state check.
	 */
	public void subscribe(String topic) throws TLQClientException {
		boolean isRegex=Validators.checkTopicIsRegex(topic);
		if(isRegex){
			subRule=topic;
			// Check the topic regular expression and associated topic properties.
			Validators.checkTopicRegex(topic);
		} else {
			Validators.checkTopic(topic);
			SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(topic, false);
			getSubscriptionInner().put(topic, subscriptionData);
		}
	}

	/**
	 * Only for plain topics and only before start. A topic already subscribed with the
	 * one-argument form has no tag entry, so this call is still accepted and replaces its
	 * subscription data.
	 */
	public void subscribe(String topic,String tagFilter)throws TLQClientException {
		this.isNotRunning();
		boolean isRegex = Validators.checkTopicIsRegex(topic);
		if (isRegex) {
			throw new TLQClientException("topic is not a normal topic!", null);
		}
		// Check the topic and associated topic properties.
		Validators.checkTopic(topic);
		// Checked before the filter is validated, so a repeated topic is rejected even when its
		// new filter is valid.
		if (topicTagFilter.containsKey(topic)) {
			throw new TLQClientException("topic cannot be re-subscribed!", null);
		}
		Validators.checkHtpCons(CheckType.GROUP_FILTER_RULE, tagFilter);
		SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(topic, false);
		getSubscriptionInner().put(topic, subscriptionData);
		topicTagFilter.put(topic, tagFilter);
	}

	/**
	 * Validates the whole expression first, then splits it: "a||b" appends [a, b] to the global
	 * list. Repeated tags are kept, and nothing is removed.
	 */
	public void addTagFilter(String tagFilter) throws TLQClientException {
		this.isNotRunning();
		Validators.checkHtpCons(CheckType.GROUP_FILTER_RULE, tagFilter);
		// The regex escapes both bars, so the split is on the literal "||" and a single "|" stays
		// inside a tag.
		String[] tags=tagFilter.split("\\|\\|");
		this.tagFilter.addAll(Arrays.asList(tags));
	}

	/**
	 * Also reached while messageListenerInner is null, because checkConfig runs first and rejects
	 * a missing listener.
	 */
	private void copySubscription() throws TLQClientException {
		try {
			if(null==this.messageListenerInner) {
				messageListenerInner=getMessageListenerInner();
			}
			// A null consume model is turned into an exception here and wrapped below as a
			// subscription exception.
			Objects.requireNonNull(getMessageModel());
			
			switch (getMessageModel()) {
			case BROADCASTING:
				break;
			case CLUSTERING:
				/*
				 * Register as consumer listener, automatically subscribe to the retry topic
				 */
				if(PullType.PullContinue.equals(htpPushConsumer.getPullType())&&this.messageListenerInner instanceof MessageListenerConcurrently) {
					String retryTopic = MixAll.getRetryTopic(getHtpPushConsumer().getConsumerGroup());
					SubscriptionData subscriptionData = FilterAPI.buildSubscriptionDataByRetryTopic(retryTopic);
					this.rebalanceImpl.getSubscriptionInnerMap().put(retryTopic, subscriptionData);
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			throw new TLQClientException("subscription exception", e);
		}
	}

	public void acknowledge(Message message) throws HTPException {
		// In broadcasting this does nothing, because acks exist only for clustered consumption.
		if(ConsumeModel.CLUSTERING.equals(htpPushConsumer.getConsumeModel())) {
			mQClientFactory.acknowledge(message);
		}
	}

	/**
	 * Unacknowledged message category
	 * @param message
	 * @throws HTPException
	 */
	public void unacknowledge(Message message) throws HTPException {
		// Orderly listeners are only logged and skipped, so no negative ack reaches the broker for
		// them.
		if (this.messageListenerInner instanceof MessageListenerOrderly) {
			log.info("unacknowledge not supported MessageListenerOrderly");
			return;
		}
		if (ConsumeModel.CLUSTERING.equals(htpPushConsumer.getConsumeModel())) {
			mQClientFactory.unacknowledge(message);
		}
	}

	@Override
	public ConcurrentMap<String, SubscriptionData> getSubscriptionInner() {
		return rebalanceImpl.getSubscriptionInnerMap();
	}

	@Override
	public String getClusterName() {
		return htpPushConsumer.getCluster();
	}

	@Override
	public int getRecvBufSize() {
		return recvBufSize;
	}

	@Override
	public SubscribeType getSubscribeType() {
		return null;
	}

	/**
	 * check pull size in range analysis
	 */
	public static void checkPullMaxNums(int maxNums) throws TLQClientException {
		// Both bounds are inclusive: 1 and 500000 pass, while 0 and 500001 are rejected.
		if (maxNums < 1  || maxNums>500000) {
			log.error("the consumer pullMaxSize Out of range [1, 500000]");
			throw new TLQClientException("the consumer pullMaxSize Out of range [1, 500000]",null);
		}
	}

	private void checkSub() throws TLQClientException {
		// Raises an error only when there is neither a concrete topic nor a regex and the topics
		// may not be created later; with delayed creation an empty subscription passes.
		if (null == getSubscriptionInner() || (getSubscriptionInner().size() == 0 && Validators.isEmpty(subRule))) {
			if(!mQClientFactory.getClientConfig().isAllowCreateTopicDelayed()){
				log.error("Consumer subscription information is null");
				throw new TLQClientException("Consumer subscription information is null",null);
			}
		}
	}

	/**
	 * Needs mQClientFactory to be set already, because it reads the client id and dead-letter
	 * topic from the client instance's configuration.
	 */
	private void checkConfig() throws TLQClientException {
		// Check consumerId format
		Validators.checkConsumerId(htpPushConsumer.getConsumerId());
		// Check consumerGroup
		Validators.checkGroup(htpPushConsumer.getConsumerGroup());
		Validators.checkWaitInterval(htpPushConsumer.getWaitInterval());
		Validators.checkClientId(mQClientFactory.getClientConfig().getClientId());
		if(UtilAll.isNotBlank(mQClientFactory.getClientConfig().getDeadLetterTopic())){
			Validators.checkTopic(mQClientFactory.getClientConfig().getDeadLetterTopic());
		}
		if(CollectionUtils.isNotEmpty(tagFilter)) {
			Validators.checkHtpCons(CheckType.GROUP_FILTER_RULE, String.join("||", tagFilter));
		}
		if (null ==this.messageListenerInner) {
			throw new TLQClientException("messageListener is null", null);
		}
		// Both checks read the same field that the null check above just tested.
		boolean orderly = getMessageListenerInner() instanceof MessageListenerOrderly;
		boolean concurrently = getMessageListenerInner() instanceof MessageListenerConcurrently;
		if (!(orderly || concurrently) ) {
			throw new TLQClientException(
					"messageListener must be instanceof MessageListenerOrderly or MessageListenerConcurrently",
					null);
		}
		if(htpPushConsumer.getMessageListenerCount()<1){
			throw new TLQClientException("messageListenerCount not less than 1", null);
		}
		// Broadcasting accepts only PullOffset, while clustering accepts any pull type except
		// PullOffset.
		switch (htpPushConsumer.getConsumeModel()) {
			case BROADCASTING:
				if (!PullType.PullOffset.equals(htpPushConsumer.getPullType())) {
					log.error("BROADCASTING is not supported "  + htpPushConsumer.getPullType());
					throw new TLQClientException("BROADCASTING is not supported " +  htpPushConsumer.getPullType(),null);
				}
				break;
			case CLUSTERING:
				if(PullType.PullOffset.equals(htpPushConsumer.getPullType())){
					log.error("CLUSTERING is not supported "  + htpPushConsumer.getPullType());
					throw new TLQClientException("CLUSTERING is not supported "  + htpPushConsumer.getPullType(),null );
				}else{
					// Clustering with a pull type other than PullContinue writes a maximum of 0
					// retries back onto the consumer object, matching copySubscription, which adds
					// no retry topic in that case.
					if(!PullType.PullContinue.equals(htpPushConsumer.getPullType())){
						htpPushConsumer.setMaxReconsumeTimes(0);
					}
				}
				break;
			default:
				break;
		}
		// All range checks below are inclusive at both ends.
		if(htpPushConsumer.getPullInterval()<0|| htpPushConsumer.getPullInterval()>65535){
			throw new TLQClientException("pullInterval Out of range [0, 65535]",null );
		}
		if(htpPushConsumer.getPullBatchSize()<1 ||  htpPushConsumer.getPullBatchSize()>500000){
			throw new TLQClientException("the pullMaxSize Out of range [1, 500000]",null );
		}

		// The limit is in MiB; pullMessage compares it with the cached size after dividing by 1024
		// * 1024.
		if(htpPushConsumer.getMaxCachedBufferSize()<1 || htpPushConsumer.getMaxCachedBufferSize()>1024){
			throw new TLQClientException("maxCachedBufferSize Out of range [1, 1024]",null);
		}
		if(htpPushConsumer.getMaxCachedMessageCount()<1 || htpPushConsumer.getMaxCachedMessageCount()>65535){
			throw new TLQClientException("maxCachedMessageCount Out of range [1, 65535]",null);
		}
		if(htpPushConsumer.getMessageListenerCount()<1 || htpPushConsumer.getMessageListenerCount()>1000){
			throw new TLQClientException("messageListenerCount Out of range [1, 1000]",null);
		}
	}

	/**
	 * Logs each subscribed topic, then asks the client instance for the broker queues of all of
	 * them at once and returns a map from topic to queues.
	 */
	private ConcurrentMap<String, Set<TopicBrokerInfo>> updateTopicSubscribeInfoWhenSubscriptionChanged() throws TLQClientException {
		ConcurrentMap<String, SubscriptionData> subTable = this.getSubscriptionInner();
		subTable.keySet().forEach(t -> log.info("topic is "+ t));
		return mQClientFactory.getTopicBrokerInfo(subTable,htpPushConsumer.getDomain(),putGet,htpPushConsumer.getConsumerId(),htpPushConsumer.getConsumerGroup());
	}

	public void initOffsetStore(ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoMap,ClientConfig clientConfig) throws HTPException {
		// Only broadcasting gets an offset store; in clustering offsetStore stays null, and
		// offsets are sent as pull-type markers instead.
		if(ConsumeModel.BROADCASTING.equals(getMessageModel())){
			offsetStore = new LocalFileOffsetStore(mQClientFactory, htpPushConsumer.getConsumerGroup());
			// With RemoteOffset, the remote offsets are loaded into the store before load() reads
			// the local file.
			if(PullFromWhere.RemoteOffset.equals(htpPushConsumer.getPullFromWhere())){
				OffsetUtils.loadRemoteOffset(mQClientFactory.getChooseNamesrv(), brokerInfoMap, clientConfig,offsetStore);
			}
			try {
				this.offsetStore.load();
			} catch (IOException e) {
				throw new HTPException("Failed to load the offset file", e);
			}
		}
	}

	@Override
	public void processPullResult(PullResult pullResult, TopicBrokerInfo brokerInfo) {
		// Called from the pull callback before the messages are queued for the listener, so
		// offsets and acks are recorded at pull time.
		switch(getMessageModel()){
		case BROADCASTING:
			// Broadcasting stores the batch's highest consume-queue offset and log index as the
			// queue's offset, then reports the ack to the trace hooks.
			MessageOffset offset = new MessageOffset(pullResult.getMaxBatchConsumeOffset().getConsumequeueOffset(), pullResult.getMaxBatchConsumeOffset().getRaftEntryIndex());
			this.updateConsumeOffset(brokerInfo, offset);
			executeConsumeMessageHookAck(pullResult, brokerInfo);
			break;
		case CLUSTERING:
			// When the broker acks on its own and the server version lookup for this broker's
			// address returns more than 1, the client sends nothing.
			if (getBrokerAutoAck() && VersionController.getServerVersion(2036, IpUtils.getAddr(brokerInfo)) > 1) {
				return;
			}
			// With auto ack the pull is committed to the broker at once; otherwise the offsets are
			// only saved locally until the application acknowledges them.
			if(isAutoAck()) {
				mQClientFactory.consumerCommitAck(pullResult,brokerInfo);
			}else{
				mQClientFactory.saveLocalOffsetStore(pullResult);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds an ACK trace record marked successful, carrying the pull's group, topic, broker and
	 * offset list; only the broadcasting path calls it.
	 */
	private void executeConsumeMessageHookAck(PullResult pullResult, TopicBrokerInfo brokerInfo) {
		if(hasHook()) {
			ConsumeMessageContext context = new ConsumeMessageContext();
			context.setClusterName(getClusterName());
			context.setNamespace(getDomain());
			context.setConsumerGroup(pullResult.getGroupName());
			context.setBrokerName(brokerInfo.getBrokerName());
			context.setBrokerAddr(IpUtils.getAddr(brokerInfo));
			context.setClientId(mQClientFactory.getClientId());
			context.setDispatcherType(TraceDispatcherType.ACK);
			context.setConsumeModel(ConsumeModel.getConsumeModel(getMessageModel(),getAllocateStrategy()));
			context.setPullType(getPullType());
			context.setTopic(pullResult.getTopic());
			List<MessageOffset> offsetList = pullResult.buildOffsetList();
			context.setOffsetList(offsetList);
			context.setSuccess(true);
			context.setStatus("ACK");
			executeHookAck(context);
		}
	}

	@Override
	public void executePullRequestImmediately(final PullRequest pullRequest) {
		this.pullMessageService.executePullRequestImmediately(pullRequest);
	}

	@Override
	public long getConsumeConcurrentlyMaxSpan() {
		return 0;
	}

	@Override
	public boolean isAutoCommit() {
		// Follows isAutoAck, so broadcasting consumers always report auto-commit.
		return isAutoAck();
	}

	/**
	 * This consumer works out each pull's offset in getConsumerOffset, so the request's own offset
	 * is kept as it is.
	 */
	@Override
	public long getConsumerNextOffset(TopicBrokerInfo messageQueue, PullResult pullResult, long nowConsumerOffset) {
		return nowConsumerOffset;
	}

	/**
	 * No offsets are kept per queue here: broadcasting offsets are in the offset store.
	 */
	@Override
	public Map<TopicBrokerInfo, Long> getPullConsumerOffset() {
		return Collections.emptyMap();
	}

	/**
	 * Synchronized so that two shutdown calls cannot run the teardown at the same time; a second
	 * call finds SHUTDOWN_ALREADY and only repeats the trace shutdown.
	 */
	public synchronized void shutdown(long awaitTerminateMillis) {
		switch (this.serviceState) {
			case CREATE_JUST:
				break;
			case RUNNING:
				this.consumeMessageService.shutdown(awaitTerminateMillis);
				// Runs before the state changes, because persistConsumerOffset saves only while
				// the state is RUNNING.
				this.persistConsumerOffset();
				this.mQClientFactory.unregisterConsumer(htpPushConsumer.getConsumerGroup());
				if(htpPushConsumer.getProtocolType() == ProtocolType.TCP){
					this.unRegisterConsumerAllBroker(this);
				}
				if(htpProducer!=null) {
					htpProducer.getHtpProducerImpl().shutdown(false);
				}
				this.mQClientFactory.shutdown(awaitTerminateMillis);
				// Only the default pull executor is shut down; an executor passed to
				// setAsyncPullExecutor is left to its owner.
				this.defaultPullSenderExecutor.shutdown();
				log.info("the consumer [{}] shutdown OK", htpPushConsumer.getConsumerGroup());
				this.rebalanceImpl.destroy();
				this.serviceState = ServiceState.SHUTDOWN_ALREADY;
				if (tlqResetConsumerOffset!=null){
					tlqResetConsumerOffset.clean();
				}
				break;
			case SHUTDOWN_ALREADY:
				break;
			// Reached after a failed start. Each part is null-checked because start may have
			// stopped before building it. In broadcasting, persistConsumerOffset only logs here,
			// since the state is not RUNNING.
			default:
				if (this.consumeMessageService != null) {
					this.consumeMessageService.shutdown(awaitTerminateMillis);
				}
				this.persistConsumerOffset();
				if (this.mQClientFactory != null) {
					this.mQClientFactory.unregisterConsumer(htpPushConsumer.getConsumerGroup());
					if(htpPushConsumer.getProtocolType() == ProtocolType.TCP){
						this.unRegisterConsumerAllBroker(this);
					}
				}
				if(htpProducer!=null) {
					htpProducer.getHtpProducerImpl().shutdown(false);
				}
				if (this.mQClientFactory != null) {
					this.mQClientFactory.shutdown(awaitTerminateMillis);
				}
				log.info("the consumer [{}] shutdown OK", htpPushConsumer.getConsumerGroup());
				this.serviceState = ServiceState.SHUTDOWN_ALREADY;
				if (tlqResetConsumerOffset!=null){
					tlqResetConsumerOffset.clean();
				}
				break;
		}
		// Runs in every state, including CREATE_JUST and repeated calls.
		if (null != traceDispatcher) {
			traceDispatcher.shutdown();
		}
	}

	public  void  unRegisterConsumerAllBroker(TLQConsumerPushInner consumer){
		mQClientFactory.unRegisterConsumerAllBroker(consumer);
	}

	@Override
	public void pullMessage(final PullRequest pullRequest) {
		final ProcessQueue processQueue = pullRequest.getProcessQueue();
		// A dropped queue is not rescheduled, so its pull loop ends here.
		if (processQueue.isDropped()) {
			log.info("the pull request[{}] is dropped.", pullRequest.toString());
			return;
		}
		try {
			this.makeSureStateOK();
		} catch (TLQClientException e) {
			log.warn("pullMessage exception, consumer state not ok", e);
			// A consumer that is not running keeps the request alive and retries it after the
			// exception delay instead of dropping it.
			this.executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
			return;
		}
		// While paused, each request is pushed back by the suspend delay; pulls already in flight
		// still complete.
		if (this.isPause()) {
			log.warn("consumer was paused, execute pull request later. consumerId={}, group={}", htpPushConsumer.getConsumerId(), htpPushConsumer.getConsumerGroup());
			this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_SUSPEND);
			return;
		}
		long cachedMessageCount = processQueue.getMsgCount().get();
		// Integer division rounds down: 100.9 MiB becomes 100, which does not exceed a limit of
		// 100, while 101 MiB does.
		long cachedMessageSizeInMiB = processQueue.getMsgSize().get() / (1024 * 1024);
		if (cachedMessageCount > htpPushConsumer.getMaxCachedMessageCount()) {
			this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
			// The counter goes up on every flow-control event, but only every thousandth one is
			// logged.
			if ((queueFlowControlTimes++ % 1000) == 0) {
				log.warn(
						"the cached message count exceeds the threshold {}, so do flow control,  count={}, size={} MiB, pullRequest={}, flowControlTimes={}",
						htpPushConsumer.getMaxCachedMessageCount(),
						cachedMessageCount, cachedMessageSizeInMiB, pullRequest, queueFlowControlTimes);
			}
			return;
		}
		if (cachedMessageSizeInMiB > htpPushConsumer.getMaxCachedBufferSize()) {
			this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
			if ((queueFlowControlTimes++ % 1000) == 0) {
				log.warn(
						"the cached message size exceeds the threshold {} MiB, so do flow control, count={}, size={} MiB, pullRequest={}, flowControlTimes={}",
						htpPushConsumer.getMaxCachedBufferSize(), cachedMessageCount,
						cachedMessageSizeInMiB, pullRequest, queueFlowControlTimes);
			}
			return;
		}
		// Orderly consumption waits until the queue has no temporary messages; concurrent
		// consumption waits while the offset span of cached messages exceeds the consumer's
		// maximum.
		if (this.consumeOrderly) {
			if (pullRequest.getProcessQueue().hasTempMessage()) {
				this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
				return;
			}
		} else {
			if (processQueue.getMaxSpan() > htpPushConsumer.getConcurrentlyMaxSpan()) {
				this.executePullRequestLater(pullRequest, PULL_TIME_DELAY_MILLS_WHEN_FLOW_CONTROL);
				log.warn(
						"the queue's messages, span too long, so do flow control, minOffset={}, maxOffset={}, maxSpan={}, pullRequest={}",
						processQueue.getMsgTreeMap().firstKey(), processQueue.getMsgTreeMap().lastKey(), processQueue.getMaxSpan(),
						pullRequest);
				return;
			}
		}
		// With no subscriptions left, for example after unsubscribe, the request is retried after
		// the exception delay rather than pulled.
		if (this.getSubscriptionInner().isEmpty()) {
			this.executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
			log.warn("find the consumer's subscription is unSubscribe, {}", pullRequest);
			return;
		}

		final String consumerGroup = htpPushConsumer.getConsumerGroup();

		PullCallback pullCallback = new PullCallback() {

			@Override
			public void onSuccess(PullResult pullResult) {
				if (pullResult != null) {
					switch (pullResult.getPullStatus()) {
						case FOUND:
							// A FOUND result without messages is pulled again at once as a plain,
							// non-suspended pull.
							if (pullResult.getMsgFoundList() == null || pullResult.getMsgFoundList().isEmpty()) {
								pullRequest.setSuspendTimeout(0);
								executePullRequestImmediately(pullRequest);
							} else {
								// The order matters: the result is stamped with its queue,
								// consumer id, message headers and group before the wrapper and
								// processPullResult read them, and acks or offsets are recorded
								// before the messages reach the listener.
								pullResult.setMessageQueue(pullRequest.getMessageQueue());
								pullResult.setConsumerId(pullRequest.getConsumerId());
								ConsumerRelationInfo relationInfo=mQClientFactory.getConsumerRelationInfo(pullResult.getConsumerId());
								handleRaftMessageHeaderInfo(pullResult, pullRequest.getMessageQueue());
								pullResult.setGroupName(consumerGroup);
								pullAPIWrapper.processPullResult(pullResult, relationInfo, pullRequest.getMessageQueue());
								processPullResult(pullResult, pullRequest.getMessageQueue());
								// putMessage's return value tells the consume service whether to
								// dispatch a new consume task for these messages.
								boolean dispatchToConsume = processQueue.putMessage(pullResult.getMsgFoundList());
								consumeMessageService.submitConsumeRequest(pullResult.getMsgFoundList(),
										processQueue, pullRequest.getMessageQueue(), dispatchToConsume,pullResult,mQClientFactory);

								// A positive pull interval spaces out pulls after each batch; with
								// 0 the next plain pull starts at once.
								if (getHtpPushConsumer().getPullInterval() > 0) {
									executePullRequestLater(pullRequest, getHtpPushConsumer().getPullInterval());
								} else {
									pullRequest.setSuspendTimeout(0);
									executePullRequestImmediately(pullRequest);
								}
							}
							break;
						case NO_NEW_MSG:
							// The next pull becomes a suspended pull. On an ACL error, however,
							// executePullRequestLater clears the timeout again, so it becomes a
							// plain pull after waiting the long-polling time.
							pullRequest.setSuspendTimeout(getHtpPushConsumer().getLongPollingTime());
							if (pullResult.aclErrorCode()) {
								executePullRequestLater(pullRequest, getHtpPushConsumer().getLongPollingTime());
							} else {
								executePullRequestImmediately(pullRequest);
							}
							break;
						case MSG_DELETED:
								// In broadcasting the local offset jumps to the result's minimum
								// consume offset, so the next pull starts from the earliest
								// message still kept; clustering only pulls again.
								if(getMessageModel().equals(ConsumeModel.BROADCASTING)){
									log.info("repull from " +pullResult.getMinConsumeQueueOffset());
									updateConsumeOffset(pullRequest.getMessageQueue(), pullResult.getMinConsumeOffset());
								}
                                pullRequest.setSuspendTimeout(0);
                                executePullRequestImmediately(pullRequest);
							break;
						// Any other status returns without rescheduling, so this request is not
						// pulled again from here.
						default:
							break;
					}
				}

			}

			@Override
			public void onException(Throwable e) {
				log.warn("execute the pull request exception", e);
				// Transport errors keep the request alive and retry it after the exception delay.
				executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
			}
		};
		try{
			// Broadcasting reads the stored offset; clustering sends a marker built from the pull
			// type, and checkPullType may reset the broker-side offset before each PullEndContinue
			// pull.
			MessageOffset consumerOffset=getConsumerOffset(pullRequest.getMessageQueue());
			log.debug("push topic：{}, Broker Name：{},consumerOffset：{},suspendTimeout:{}", pullRequest.getMessageQueue().getTopicName(),pullRequest.getMessageQueue().getBrokerName(),
					consumerOffset,pullRequest.getSuspendTimeout());
			checkPullType(this,consumerOffset,pullRequest.getMessageQueue());
			/* Asynchronous pull, here is the key point of interaction with the server and the core process of push consumption. */
			if (pullRequest.getSuspendTimeout()>0){
				pullAPIWrapper.pullAsyncSuspendMessageKernelImpl(
						pullRequest.getMessageQueue(),
						consumerOffset,
						mQClientFactory.getClientId(),this,
						pullRequest.getMessageQueue().getTopicName(),
						htpPushConsumer.getPullBatchSize(),
						TIMEOUT * 6,
						CommunicationMode.ASYNC,
						pullCallback,pullRequest.getSuspendTimeout(),getAsyncPullExecutor());
			}else {
				pullAPIWrapper.pullKernelImpl(
						pullRequest.getMessageQueue(),
						consumerOffset,
						mQClientFactory.getClientId(),this,
						htpPushConsumer.getConsumerGroup(),
						pullRequest.getMessageQueue().getTopicName(),
						htpPushConsumer.getDomain(),
						htpPushConsumer.getPullBatchSize(),
						TIMEOUT * 6,
						CommunicationMode.ASYNC,
						pullCallback);
			}
		} catch (Exception e) {
			// Any error while preparing or sending, including the RuntimeException from
			// getConsumerOffset, reschedules the request after the exception delay.
			log.warn("push pullKernelImpl to broker [{}] exception {}", pullRequest.getMessageQueue(),e);
			this.executePullRequestLater(pullRequest, pullTimeDelayMillsWhenException);
		}
	}

	/**
	 * In broadcasting, any pull type other than PullOffset raises an error here, which pullMessage
	 * catches and retries later. For PullEndContinue, the reset runs before every pull with the
	 * offset's consume-queue value, which in clustering is the pull-type marker.
	 */
	private void checkPullType(TLQConsumerPushInner consumer, MessageOffset offset, TopicBrokerInfo brokerInfo) throws TLQClientException {
		PullType pullType=consumer.getPullType();

		if(consumer.getMessageModel().equals(ConsumeModel.BROADCASTING)){
			if(!pullType.equals(PullType.PullOffset)){
				throw new TLQClientException("BROADCASTING only supports PullOffset", null);
			}
			return;
		}
		if(consumer.getPullType().equals(PullType.PullEndContinue)){
			tlqResetConsumerOffset.resetConsumerOffset(consumer,offset.getConsumequeueOffset(),brokerInfo);
		}
	}

	@Override
	public int getConsumeThreadMin() {
		return htpPushConsumer.getMessageListenerCount();
	}


	@Override
	public int getConsumeThreadMax() {
		return htpPushConsumer.getMessageListenerCount();
	}

	@Override
	public long getSuspendCurrentQueueTimeMillis() {
		return htpPushConsumer.getSuspendTime();
	}


	@Override
	public int getPullThresholdForQueue() {
		return htpPushConsumer.getMaxCachedMessageCount();
	}



	@Override
	public int getPullThresholdSizeForQueue() {
		return htpPushConsumer.getMaxCachedBufferSize();
	}


	@Override
	public long getPullInterval() {
		return htpPushConsumer.getPullInterval();
	}



	@Override
	public int getConsumeMessageBatchMaxSize() {
		return htpPushConsumer.getConsumeMessageBatchMaxSize();
	}


	@Override
	public int getPullBatchSize() {
		return htpPushConsumer.getPullBatchSize();
	}


	@Override
	public String getClientId() {
		return htpPushConsumer.getClientId();
	}

	@Override
	public ModeType getModeType() {
		return ModeType.TOPIC;
	}

	public void setModeType(ModeType modeType){
	}

	@Override
	public PullType getPullType() {
		return htpPushConsumer.getPullType();
	}

	@Override
	public AllocateMessageQueueStrategy getAllocateStrategy() {
		return htpPushConsumer.getAllocateStrategy();
	}

	@Override
	public boolean isAutoAck() {
		boolean autoAck = true;
		if (ConsumeModel.CLUSTERING.equals(getMessageModel())) {
			autoAck = htpPushConsumer.isAutoAck();
		}
		return autoAck;
	}

	@Override
	public boolean getBrokerAutoAck() {
		boolean brokerAutoAck = false;
		if (ConsumeModel.CLUSTERING.equals(getMessageModel())) {
			brokerAutoAck = htpPushConsumer.getAutoAcknowledge();
		}
		return brokerAutoAck;
	}

	public void unsubscribe(String topic) {
		// Has no state check and leaves any per-topic tag filter in place, so a later two-argument
		// subscribe of this topic is still rejected.
		this.rebalanceImpl.getSubscriptionInnerMap().remove(topic);
	}

	public void registerMessageListener(MessageListener messageListener) {
		// Must be set before start: checkConfig rejects a null listener, and start picks the
		// consume service from its type.
		this.messageListenerInner = messageListener;
	}

	@Override
	public String getConsumerGroupName() {
		return htpPushConsumer.getConsumerGroup();
	}

	@Override
	public int getPutGet() {
		return putGet;
	}
	@Override
	public void doRebalance() {
		// No rebalance runs while paused, so queue ownership stays frozen until resume.
		if (!this.pause) {
			this.rebalanceImpl.doRebalance(this.isConsumeOrderly(),(TLQConsumerInner) this);
		}
	}

	public void resume() {
		// Clears the pause and rebalances at once instead of waiting for the next scheduled
		// rebalance.
		this.pause = false;
		doRebalance();
		log.info("resume this consumer, {}", htpPushConsumer.getConsumerGroup());
	}

	public boolean isConsumeOrderly() {
		return consumeOrderly;
	}

	@Override
	public String getConsumerId() {
		return  htpPushConsumer.getConsumerId();
	}



	@Override
	public String getDomain() {
		return  htpPushConsumer.getDomain();
	}

	@Override
	public ProtocolType getProtocolType() {
		return htpPushConsumer.getProtocolType();
	}

	@Override
	public ClientRegisterType getClientRegisterType() {
		return null;
	}

	@Override
	public ConsumeModel getMessageModel() {
		return htpPushConsumer.getConsumeModel();
	}

	@Override
	public long getNextOffset(){
		long nextOffset = 0;
		if (ConsumeModel.CLUSTERING.equals(getMessageModel())) {
			switch (getPullType()) {
				case PullLatest:
					nextOffset=-2;
					break;
				case PullContinue:
					nextOffset=-1;
					break;
				case PullEndContinue:
					nextOffset=-3;
					break;
				default:
					break;
			}
		}
		return nextOffset;
	}

	@Override
	public void sendMessageBack(MessageExt msg, int delayLevel,TopicBrokerInfo mq) throws HTPException {
		boolean needRetry = true;
		int reconsumeTimes;
		String addr = IpUtils.getAddr(mq);
		// Picks the retry count from the server version reported for this broker address: at 2 or
		// above it is the message's count plus one, so 2 becomes 3. Below that, 0 becomes 1 and
		// any other value is kept, so 2 stays 2.
		if(VersionController.getServerVersion(2112, addr)>=2){
			reconsumeTimes = msg.getReconsumeTimes()+1;
		}else {
			reconsumeTimes = msg.getReconsumeTimes() == 0 ? 1 : msg.getReconsumeTimes();
		}
		Message newMsg=buildNewMsg(msg, delayLevel, reconsumeTimes);
		try {
			Objects.requireNonNull(msg, "msg cannot be null");
			Objects.requireNonNull(getHtpPushConsumer(), "consumer cannot be null");
			// The broker path is used only when the queue is OK, has no pending request time and
			// is not busy; otherwise the message goes out through the inner producer, and
			// needRetry stops a second attempt.
			if(mq.ok()&&mq.getNextRequestTime()==NO_REQUEST_TIME&&mq.getBrokerBusy()==0){
				this.mQClientFactory.getMQClientAPIImpl().consumerSendMessageBack(addr, newMsg, this.getHtpPushConsumer().getConsumerGroup(), delayLevel, 5000);
			} else {
				sendMessageBackAsNormalMessage(newMsg);
				needRetry = false;
			}

		} catch (Exception e) {
			log.error("Failed to send message back to MQ", e);
			// An error on the broker path falls back to the inner producer; an error from the
			// producer inside this handler reaches the caller.
			if (needRetry) {
				sendMessageBackAsNormalMessage(newMsg);
			}
		}
		// The first send-back for a retry subscription that is not yet marked created gives that
		// topic one queue, copied from this message's queue under the retry topic name, and then
		// rebalances at once so it starts being pulled.
		SubscriptionData subscriptionData = this.getSubscriptionInner().get(MixAll.getRetryTopic(getConsumerGroupName()));
		if (subscriptionData != null&&!subscriptionData.isCreated()) {
			subscriptionData.setCreated(true);
			String retryTopic = MixAll.getRetryTopic(this.getConsumerGroupName());
			TopicBrokerInfo retryMq = mq.copy();
			retryMq.setTopicName(retryTopic);
			this.rebalanceImpl.getTopicSubscribeInfoTable().put(retryTopic, Collections.singleton(retryMq));
			this.mQClientFactory.rebalanceImmediately();
		}
	}

	/**
	 * Skips the broker and resends through the inner producer, using the message's own delay level
	 * and retry count unchanged; every error is wrapped as HTPException.
	 */
	@Override
	public void sendMessageBack(MessageExt msg) throws HTPException {
		try {
			Message newmsg=buildNewMsg(msg,msg.getDelayTimeLevel(),msg.getReconsumeTimes());
			sendMessageBackAsNormalMessage(newmsg);
		} catch (Exception e) {
			throw new HTPException(e);
		}
	}

	/**
	 * Depends on the inner producer, which is created only in start's TCP branch.
	 */
	protected void sendMessageBackAsNormalMessage(Message msg) throws HTPException {
		htpProducer.send(msg);
	}


	@Override
	public String getDeadLetterTopic() {
		return htpPushConsumer.getDeadLetterTopic();
	}


	@Override
	public OffsetStore getOffsetStore() {
		return offsetStore;
	}

	@Override
	public long getWaitInterval() {
		return htpPushConsumer.getWaitInterval();
	}

	/**
	 * Always clears the suspend timeout, so a delayed retry is sent as a plain pull.
	 */
	protected void executePullRequestLater(final PullRequest pullRequest, final long timeDelay) {
		pullRequest.setSuspendTimeout(0);
		this.pullMessageService.executePullRequestLater(pullRequest, timeDelay);
	}

	/**
	 * Guards the calls that change filters, so they are rejected only while the consumer is
	 * RUNNING.
	 */
	protected void isNotRunning() throws TLQClientException {
		if (this.serviceState == ServiceState.RUNNING) {
			log.error("The consumer is in running status, " + this.serviceState);
			throw new TLQClientException("The consumer is in running status, " + this.serviceState, null);
		}
	}

	protected void makeSureStateOK() throws TLQClientException {
		if (this.serviceState != ServiceState.RUNNING) {
			throw new TLQClientException("The consumer service state not OK, " + this.serviceState, null);
		}
	}


	/**
	 * Used by the public one-argument fetchConsumeOffset, which is allowed only for broadcasting
	 * with PullOffset.
	 */
	private void checkIsBroadcasting() throws TLQClientException {
		if(!ConsumeModel.BROADCASTING.equals(htpPushConsumer.getConsumeModel())){
			throw new TLQClientException("only support BROADCASTING",null);
		}
		if(!htpPushConsumer.getPullType().equals(PullType.PullOffset)){
			throw new TLQClientException("BROADCASTING only support PullOffset",null);
		}
	}

	/**
	 * fetchConsumeOffset Returns the read message offset in consumer memory
	 */
	public MessageOffset fetchConsumeOffset(TopicBrokerInfo tb) throws HTPException {

		this.checkIsBroadcasting();
		return fetchConsumeOffset(tb, false);
	}

	/**
	 * Reads memory first unless fromStore is set. It relies on offsetStore, which initOffsetStore
	 * creates only for broadcasting.
	 */
	public MessageOffset fetchConsumeOffset(TopicBrokerInfo tb, boolean fromStore) throws TLQClientException {
		this.makeSureStateOK();
		return this.offsetStore.readOffset(tb, fromStore ? ReadOffsetType.READ_FROM_STORE : ReadOffsetType.MEMORY_FIRST_THEN_STORE);
	}

	public MessageOffset getConsumerOffset(TopicBrokerInfo brokerInfo) throws TLQClientException {
		MessageOffset consumerOffset = null;


		switch (getMessageModel()) {
			case BROADCASTING: {

				consumerOffset = this.fetchConsumeOffset(brokerInfo, false);
				break;
			}
			case CLUSTERING: {
				// The offset sent in clustering is the pull type's number with a second field of
				// 0, not a real position; the broker tracks the position itself.
				long pullTypeInt= ConsumerCommon.getPullTypeInt(htpPushConsumer.getPullType());
				consumerOffset=new MessageOffset(pullTypeInt,0);
				break;
			}

			default:
				break;
		}

		// Any model other than broadcasting or clustering leaves the offset null and raises an
		// unchecked error.
		if (null == consumerOffset) {
			throw new RuntimeException(" consumerOffset  is not supported  ");
		}
		return consumerOffset;
	}

	@Override
	public void persistConsumerOffset() {
		try {
			// Only broadcasting keeps offsets locally. The state check makes this a logged no-op
			// once the consumer is not RUNNING.
			if(ConsumeModel.BROADCASTING.equals(getMessageModel())) {
				this.makeSureStateOK();
				Set<TopicBrokerInfo> allocateMq = this.rebalanceImpl.getProcessQueueTable().keySet();
				if(CollectionUtils.isNotEmpty(allocateMq)) {
					// Copying the key set means a rebalance running at the same time cannot change
					// the set being persisted.
					Set<TopicBrokerInfo> mqs = new HashSet<>(allocateMq);
					/* Just to ensure that the offset (memory) cache of the broker of the queue assigned
					 * to the consumer is persisted */
					this.offsetStore.persistAll(mqs);
				}
			}
		} catch (Exception e) {
			log.error("group: " + htpPushConsumer.getConsumerGroup() + " persistConsumerOffset exception", e);
		}
	}

	/**
	 * Throws an unchecked error when not running; inside the pull callback that error leaves the
	 * request unscheduled.
	 */
	public void updateConsumeOffset(TopicBrokerInfo tb, MessageOffset offset) {
		try {
			this.makeSureStateOK();
		} catch (TLQClientException e) {
			throw new RuntimeException(e);
		}

		this.offsetStore.updateOffset(tb,offset);

	}

	@Override
	public void updateTopicSubscribeInfo(TopicMapping topicMapping,Set<TopicBrokerInfo> info) {
		final Map<String, SubscriptionData> subTable = this.getSubscriptionInner();
		if (subTable != null) {
			// Route updates for topics this consumer does not subscribe to are ignored; a matching
			// topic's queue set is replaced whole.
			if (subTable.containsKey(topicMapping.getTopic())) {
				this.rebalanceImpl.getTopicSubscribeInfoTable().put(topicMapping.getTopic(), info);
			}
		}
	}


	@Override
	public boolean isSubscribeTopicNeedUpdate(String topic) {

		return false;
	}

	@Override
	public List<String> getTagFilter() {
		return tagFilter;
	}

	@Override
	public List<String> getTagFilter(String topic) {
		// A blank per-topic filter falls back to the global list. With {orders: "a"}, orders gives
		// ["a"] and any other topic gives the global list, which may be empty.
		String tagFilter=topicTagFilter.get(topic);
		if(UtilAll.isBlank(tagFilter)){
			return getTagFilter();
		}else {
			return Collections.singletonList(tagFilter);
		}
	}

	@Override
	public int getMaxReconsumeTimes() {
		return htpPushConsumer.getMaxReconsumeTimes();
	}

	public void suspend() {
		// pullMessage then defers each request and doRebalance skips, until resume clears the
		// flag.
		this.pause = true;
		log.info("suspend this consumer, {}", htpPushConsumer.getConsumerGroup());
	}

	@Override
	public PullFromWhere getPullFromWhere() {
		return htpPushConsumer.getPullFromWhere();
	}

	public TLQClientInstance getmQClientFactory() {
		return mQClientFactory;
	}

	private void handleRaftMessageHeaderInfo(PullResult pullResult, TopicBrokerInfo topicBrokerInfo) {
		if(pullResult!=null){
			if(CollectionUtils.isNotEmpty(pullResult.getMsgFoundList())){
				// Numbers the messages in order from the result's minimum offset: with a minimum
				// of 100 and three messages they get 100, 101 and 102. Broker, domain, topic and
				// cluster are overwritten from the queue the request used.
				long beginOffset = pullResult.getMinConsumeQueueOffset();
				for (MessageExt messageExt : pullResult.getMsgFoundList()) {
					messageExt.setBrokerName(topicBrokerInfo.getBrokerName());
					messageExt.setDomain(topicBrokerInfo.getDomain());
					messageExt.setTopic(topicBrokerInfo.getTopicName());
					messageExt.setCluster(topicBrokerInfo.getCluster());
					messageExt.setConsumeQueueOffset(beginOffset++);
				}
			}
			// Also sets the queue, topic, domain and client id on results with no messages.
			pullResult.setMessageQueue(topicBrokerInfo);
			pullResult.setTopic(topicBrokerInfo.getTopicName());
			pullResult.setDomain(topicBrokerInfo.getDomain());
			pullResult.setClientId(mQClientFactory.getClientId());
		}
	}

	public MessageListener getMessageListenerInner() {
		return messageListenerInner;
	}

	public boolean isPause() {
		return pause;
	}

	public ServiceState getServiceState() {
		return serviceState;
	}

	/**
	 * Get local subscription messageQueue information
	 *
	 * @throws TLQClientException
	 */
	public ConcurrentMap<String, Set<TopicBrokerInfo>> fetchSubscribeMessageQueues() throws TLQClientException {
		return fetchSubscribeMessageQueues(0);
	}

	/**
	 *Get local subscribed messageQueue information within a period of time
	 *
	 * @param suspendTimeout
	 * @throws TLQClientException
	 */
	public ConcurrentMap<String, Set<TopicBrokerInfo>> fetchSubscribeMessageQueues(long suspendTimeout) throws TLQClientException {
		makeSureStateOK();
		long startTime = System.currentTimeMillis();
		// A timeout of 0 or less skips the loop and returns one snapshot. Otherwise it polls every
		// 100 ms until a queue shows up or the time runs out, then takes a final snapshot that may
		// be empty.
		while (suspendTimeout > 0 && (System.currentTimeMillis() - startTime) < suspendTimeout) {
			ConcurrentMap<String, Set<TopicBrokerInfo>> result = getTopicBrokerInfoBalance(this.rebalanceImpl.getProcessQueueTable());
			if (!result.isEmpty()) {
				return result;
			}
			try {
				Thread.sleep(pollIntervalMillis);
			} catch (InterruptedException e) {
				log.warn("fetchSubscribeMessageQueues sleep fail", e);
				// Restores the interrupt flag for the caller; the loop itself keeps running until
				// the timeout.
				Thread.currentThread().interrupt();
			}
		}
		return getTopicBrokerInfoBalance(this.rebalanceImpl.getProcessQueueTable());
	}

	/**
	 * Turns message tracing on when the name server has it enabled: the trace hook is registered
	 * and the dispatcher returned; null when tracing is off or cannot start.
	 */
	private AsyncTraceDispatcher enableTrace(TLQClientInstance clientInstance, long timeout) {
		try {
			AsyncTraceDispatcher dispatcher = TraceUtils.initTraceDispatcher(clientInstance, getConsumerGroupName(), TraceDispatcher.Type.CONSUME, timeout);
			// The hook is added only with a live dispatcher, so hasHook stays false when tracing
			// is off.
			if (dispatcher != null) {
				this.consumeMessageHookList.add(new ConsumeMessageTraceHookImpl(dispatcher));
			}
			return dispatcher;
		} catch (Exception e) {
			log.error("Failed to initialize message trace", e);
			return null;
		}
	}

	private boolean hasHook() {
		return !this.consumeMessageHookList.isEmpty();
	}

	private void executeHookAck(ConsumeMessageContext context) {
		for (ConsumeMessageHook hook : this.consumeMessageHookList) {
			// Each hook's error is logged on its own, so one failing hook does not stop the
			// others.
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
		ConcurrentMap<String, Set<TopicBrokerInfo>> result = new ConcurrentHashMap<>();
		for (TopicBrokerInfo tb : processQueueTable.keySet()) {
			// Groups queues by topic name: queues {orders@b1, orders@b2, pay@b1} give {orders:
			// [b1, b2], pay: [b1]}.
			result.computeIfAbsent(tb.getTopicName(), k -> new HashSet<>()).add(tb);
		}
		return result;
	}

}
