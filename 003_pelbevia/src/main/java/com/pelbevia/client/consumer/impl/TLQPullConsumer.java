/*
 * Holds the settings of a pull consumer and acts as its public front: group, id, timeouts, mode,
 * subscription type and consume model live here, and each pull, file download, ack and progress
 * query is handed to a TLQPullConsumerImpl built in the constructor from this object. Calls made
 * without a timeout use consumerPullTimeoutMillis, 10 seconds by default. start subscribes the
 * topics registered through registerTopicBrokerListener, starts the impl, and then gives the
 * listener the brokers of each registered topic, so topics registered after start are neither
 * subscribed nor reported here. The consume model can be set only once, and setBroadCasting counts
 * as that setting.
 */
package com.pelbevia.client.consumer.impl;

import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.NodeRollPolicy;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.DownloadCallback;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.ITLQPullConsumer;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.QueryGroupProgressResult;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.listener.TopicBrokerListener;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.utils.MessageIdUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TLQPullConsumer extends ClientConfig implements ITLQPullConsumer {
    /**
     * The transient modifier keeps the impl out of Java serialization of this config object.
     */
    protected final transient TLQPullConsumerImpl defaultMQPullConsumerImpl;

    // consumer group name
    private String consumerGroup;
    // consumer id
    private String consumerId;
    // putget
    private int putGet = 1;
    // recvBufSize
    private int recvBufSize = 4194304;

    private final static long CONSUMER_TIMEOUT_MILLIS_ROLLBACK = 0;
    
    /**
     * Read by each overload that takes no timeout and by both progress queries; getPullTimeoutMs
     * and setPullTimeoutMs read and write this same field.
     */
    private long consumerPullTimeoutMillis = 1000 * 10; // 拉消息超时时间，单位毫秒
    private ModeType modeType = ModeType.TOPIC; // 消息类型
    private SubscribeType subscribeType = SubscribeType.TLQ_SUB_DURABLE; // 订阅方式
    private boolean autoCommit = true;
    private ClientRegisterType clientRegisterType=ClientRegisterType.PUBLISH_SUBSCRIBE;
    /**
     * The set is mutated only under its own monitor in registerTopicBrokerListener.
     */
    private Set<String> registerTopics = new HashSet<>();
    /**
     * A single listener serves all registered topics, and a later non-null listener replaces the
     * earlier one.
     */
    private TopicBrokerListener topicBrokerListener;
    /**
     * 标记消费方式是否已设置，只允许设置一次
     */
    private volatile boolean consumeModelStrategySetFlag = false;
    /**
     * Stays CLUSTERING unless setConsumeModel or setBroadCasting changes it.
     */
    private ConsumeModel consumeModel = ConsumeModel.CLUSTERING;
    /**
     * This is only a stored default, because each pullMessage call takes its own pullType
     * argument.
     */
    private PullType pullType = PullType.PullContinue;

    /**
     * 创建消费者，使用默认的组名
     */
    public TLQPullConsumer() {
        // Delegates so that a default-group consumer still gets a random id and its own impl.
        this("DEFAULT_CONSUMER");
    }

    public TLQPullConsumer(String consumerGroup) {
        this.consumerGroup = consumerGroup;
        // A new random id is made for each instance, so two consumers in one group get different
        // ids.
        this.consumerId = MessageIdUtils.getRandomUUID(16);
        // Built last, so consumerGroup and consumerId are already set when the impl receives this
        // object.
        defaultMQPullConsumerImpl = new TLQPullConsumerImpl(this);
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public long getConsumerPullTimeoutMillis() {
        return consumerPullTimeoutMillis;
    }

    /**
     * Alias of getConsumerPullTimeoutMillis that reads the same field.
     */
    public long getPullTimeoutMs() {
        return consumerPullTimeoutMillis;
    }

    public void setPullTimeoutMs(long pullTimeoutMs) {
        this.consumerPullTimeoutMillis = pullTimeoutMs;
    }

    public void registerTopicBrokerListener(String topic, TopicBrokerListener listener) {
        synchronized (registerTopics) {
            // The topic is recorded whether or not a listener is given; a null listener leaves the
            // current one in place.
            registerTopics.add(topic);
            if (listener != null) {
                this.topicBrokerListener = listener;
            }
        }
    }

    public void setTopicBrokerListener(TopicBrokerListener topicBrokerListener) {
        this.topicBrokerListener = topicBrokerListener;
    }

    /**
     * Subscribes the registered topics that are not subscribed yet, before the impl starts.
     */
    private void subscribeRegisterTopics() throws TLQClientException {
        synchronized (registerTopics) {
            for (String topic : registerTopics) {
                // Topics already in the impl's subscription map are skipped, so subscribe is not
                // called twice for one topic.
                if (!defaultMQPullConsumerImpl.getSubscriptionInner().containsKey(topic)) {
                    defaultMQPullConsumerImpl.subscribe(topic);
                }
            }
        }
    }

    /**
     * Hands each registered topic's brokers to the listener once started. Nothing is allocated to
     * this consumer, so the divided set is the whole set.
     */
    private void notifyTopicBrokerListener() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Without a listener, no broker lookup is made at all.
        if (topicBrokerListener == null) {
            return;
        }
        // A single fetch covers every subscribed topic, using this consumer's domain, mode,
        // putGet, id, group and subscription type; the loop below passes on only the topics that
        // were registered.
        Map<String, Set<TopicBrokerInfo>> brokerInfoMap = defaultMQPullConsumerImpl.fetchSubscribeMessageQueues(
                defaultMQPullConsumerImpl.getSubscriptionInner(), getDomain(), modeType, putGet, consumerId, consumerGroup, subscribeType);
        // Holding the monitor keeps a concurrent registerTopicBrokerListener from changing the set
        // during iteration.
        synchronized (registerTopics) {
            for (Map.Entry<String, Set<TopicBrokerInfo>> entry : brokerInfoMap.entrySet()) {
                if (registerTopics.contains(entry.getKey())) {
                    topicBrokerListener.topicBrokerChanged(entry.getKey(), entry.getValue(), entry.getValue());
                }
            }
        }
    }

    /**
     * 获取消费者消费方式
     *
     * @return 消费方式：集群或广播
     */
    public ConsumeModel getConsumeModel() {
        return consumeModel;
    }

    /**
     * This sets the flag, so a later setConsumeModel call throws; it does not check the flag
     * itself, so it can still run after setConsumeModel.
     */
    protected void setBroadCasting() {
        this.consumeModel = ConsumeModel.BROADCASTING;
        consumeModelStrategySetFlag = true;
    }

    /**
     * 设置consumer消费方式，集群或广播
     *
     * @param consumeModel 消费方式：集群或广播
     */
    public void setConsumeModel(ConsumeModel consumeModel) throws TLQClientException {
        // A second call throws even when it asks for the same model, for example CLUSTERING twice.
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
        this.pullType = pullType;
    }

    public void setConsumerPullTimeoutMillis(long consumerPullTimeoutMillis) {
        this.consumerPullTimeoutMillis = consumerPullTimeoutMillis;
    }

    @Override
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // The order matters: registered topics have to be in the subscription map before the impl
        // starts, and the listener is told only after the impl has started.
        subscribeRegisterTopics();
        defaultMQPullConsumerImpl.start();
        notifyTopicBrokerListener();
    }

	@Override
	public Set<TopicBrokerInfo> getTopicBrokerInfoList() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
		return defaultMQPullConsumerImpl.getTopicBrokerInfoList();
	}

    @Override
    public void shutdown() {
        defaultMQPullConsumerImpl.shutdown();
    }

    @Override
    public void subscribe(final String topicName) throws TLQClientException {
    	defaultMQPullConsumerImpl.subscribe(topicName);
    }
    
    @Override
	public void subscribeBySql(final String topicName, final String expression) throws TLQClientException {
    	defaultMQPullConsumerImpl.subscribeBySql(topicName, expression);
	}

    @Override
    public PullResult pullMessage(PullType pullType, long consumerOffset, int maxNums) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Uses the configured pull timeout, which is 10000 ms unless it has been changed.
        return defaultMQPullConsumerImpl.pullMessage(pullType, consumerOffset, maxNums, this.consumerPullTimeoutMillis);
    }
    
    @Override
    public PullResult pullMessage(PullType pullType, long consumerOffset, int maxNums, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return defaultMQPullConsumerImpl.pullMessage(pullType, consumerOffset, maxNums, timeout);
    }

    @Override
    public void pullMessage(PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
    	// Results come through pullCallback rather than a return value.
    	defaultMQPullConsumerImpl.pullMessageAsync(pullType, consumerOffset, maxNums, pullCallback, this.consumerPullTimeoutMillis);
    }
    
    @Override
    public void pullMessage(PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
    	defaultMQPullConsumerImpl.pullMessageAsync(pullType, consumerOffset, maxNums, pullCallback, timeout);
    }

	@Override
	public DownloadResult pullFileMessage(String path, PullType pullType, long consumerOffset, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
		return defaultMQPullConsumerImpl.pullFileMessage(path, pullType, consumerOffset, timeout);
	}

	@Override
	public void pullFileMessage(String path, PullType pullType, long consumerOffset, long timeout, DownloadCallback callback) 
			throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
		// The callback variant goes to the impl's pullFileMessageAsnyc.
		defaultMQPullConsumerImpl.pullFileMessageAsnyc(path, pullType, consumerOffset, timeout, callback);
	}

    @Override
    public PullResult pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Routes through the timeout overload below, so pulls from a selected broker reach the
        // impl in one place.
        return pullMessage(brokerInfo, pullType, consumerOffset, maxNums, this.consumerPullTimeoutMillis);
    }
    
    @Override
    public PullResult pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return defaultMQPullConsumerImpl.pullMessage(brokerInfo, pullType, consumerOffset, maxNums, timeout);
    }

    @Override
    public void pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset,
            int maxNums, PullCallback pullCallback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        pullMessage(brokerInfo, pullType, consumerOffset, maxNums, pullCallback, this.consumerPullTimeoutMillis);
    }
    
    @Override
    public void pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset,
            int maxNums, PullCallback pullCallback, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Unlike the callback overloads without a broker, this calls the impl's pullMessage
        // overload that takes a callback, not pullMessageAsync.
        defaultMQPullConsumerImpl.pullMessage(brokerInfo, pullType, consumerOffset, maxNums, pullCallback, timeout);
    }

	@Override
	public DownloadResult pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType,
			long consumerOffset, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
		return defaultMQPullConsumerImpl.pullFileMessage(brokerInfo, path, pullType, consumerOffset, timeout);
	}

	@Override
	public void pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType,
			long consumerOffset, long timeout, DownloadCallback callback) 
					throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
		// Calls the impl's pullFileMessage overload that takes a callback, not
		// pullFileMessageAsnyc.
		defaultMQPullConsumerImpl.pullFileMessage(brokerInfo, path, pullType, consumerOffset, timeout, callback);
	}

    @Override
    public Set<QueryGroupProgressResult> getConsumerProgress() throws InterruptedException, RemotingConnectException, RemotingTimeoutException, RemotingSendRequestException, TLQClientException, TLQBrokerException {
        // Progress queries reuse the pull timeout as their request timeout.
        return defaultMQPullConsumerImpl.getConsumerProgress(this.consumerPullTimeoutMillis);
    }

	@Override
	public Set<QueryGroupProgressResult> getConsumerProgress(List<Long> domains) throws TLQClientException, InterruptedException, RemotingConnectException, TLQBrokerException, RemotingTimeoutException, RemotingSendRequestException {
		return defaultMQPullConsumerImpl.getConsumerProgress(domains, this.consumerPullTimeoutMillis);
	}
	
	@Override
	public void acknowledge(Message msg) throws TLQClientException, InterruptedException {
		// The impl is passed both as the receiver and as the consumer argument of the
		// acknowledgement.
		defaultMQPullConsumerImpl.acknowledge(msg, defaultMQPullConsumerImpl);
	}

	@Override
	public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo messageQueue) throws InterruptedException, TLQClientException {
		defaultMQPullConsumerImpl.consumerCommitAck(consumerAck, messageQueue);
	}

	public TLQPullConsumerImpl getDefaultMQPullConsumerImpl() {
		return defaultMQPullConsumerImpl;
	}

	public String getConsumerId() {
		return consumerId;
	}

	/**
	 * Fixed at 1, because this class has no setter for it.
	 */
	public int getPutGet() {
		return putGet;
	}

	/**
	 * Fixed at 4194304, that is 4 × 1024 × 1024, and this class has no setter for it.
	 */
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

	/**
	 * Fixed at PUBLISH_SUBSCRIBE, because this class has no setter for it.
	 */
	public ClientRegisterType getClientRegisterType() {
		return clientRegisterType;
	}

	@Override
	public void setPullNodeRollPolicy(NodeRollPolicy rollPolicy) {
		// The policy is stored by the impl, not in this config object.
		defaultMQPullConsumerImpl.setPullNodeRollPolicy(rollPolicy);
	}
}
