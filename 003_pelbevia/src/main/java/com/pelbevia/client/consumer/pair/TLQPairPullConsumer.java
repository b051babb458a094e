/*
 * Public entry point for a point-to-point pull consumer. It holds the consumer's settings and
 * forwards every operation to a TLQPairPullConsumerImpl, which it builds in the constructor and
 * hands this same object. Message pulls always pass the fixed arguments -1 and 1, with either the
 * stored pull timeout or a per-call timeout. File downloads pass a target path and a timeout. The
 * mode type, register type, putGet value and receive buffer size have getters but no setters, so
 * they keep their field initial values.
 */
package com.pelbevia.client.consumer.pair;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.DownloadCallback;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.utils.MessageIdUtils;
import com.pelbevia.client.utils.Validators;

import java.io.IOException;

/**
 * Extends ClientConfig, so the inherited client settings travel on the same object that the impl
 * receives.
 */
public class TLQPairPullConsumer extends ClientConfig {

	//客户端实现类
    protected final transient TLQPairPullConsumerImpl tlqPairPullConsumerImpl;

	/**
	 * 消费者组名称
	 */
    private String consumerGroup;

	/**
	 * 消费者唯一标识consumerID，创建时随机生成
	 */
	private String consumerId;

	/**
	 *	pair模式下默认 1：queue模式，2：topic模式
	 */
	private int putGet =1;
	/**
	 * 客户端接受buf大小
	 */
	private int recvBufSize =4*1024*1024;

	/**
	 *pull超时时间
	 */
	private long consumerPullTimeoutMillis =10*1000L;

	/**
	 * 是否自动确认
	 */
	private boolean autoCommit = true;

	/**
	 * queue模式：默认1:队列模式 2：主题模式
	 */
	private ModeType modeType = ModeType.QUEUE;

	/**
	 * 注册的客户端类型
	 */
	private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;

    /**
     * Constructor using the default consumer group.
     */
    public TLQPairPullConsumer() {
		// Delegates to the group constructor, so the id and the impl are still created for the
		// default group name.
		this("DEFAULT_CONSUMER");
    }

	/**
	 * Constructor specifying consumer group.
	 * 
	 * @param consumerGroup
	 *            Consumer group.
	 */
	public TLQPairPullConsumer(String consumerGroup) {
		this.consumerGroup = consumerGroup;
		// A new random id is drawn for every instance, and there is no setter to replace it.
		this.consumerId = MessageIdUtils.getRandomUUID(16);
		// Created last so that the group and id are already set when the impl receives this
		// object.
		tlqPairPullConsumerImpl = new TLQPairPullConsumerImpl(this);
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
     * Alias of getConsumerPullTimeoutMillis; both pairs of accessors read and write the same
     * field.
     */
    public long getPullTimeoutMs() {
        return consumerPullTimeoutMillis;
    }

    public void setPullTimeoutMs(long consumerPullTimeoutMs) {
        this.consumerPullTimeoutMillis = consumerPullTimeoutMs;
    }

	public void setConsumerPullTimeoutMillis(final long consumerPullTimeoutMillis) {
		this.consumerPullTimeoutMillis = consumerPullTimeoutMillis;
	}

	/**
	 * 启动客户端
	 */
	public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
		this.tlqPairPullConsumerImpl.start();
    }

	/**
	 * 关闭客户端
	 */
    public void shutdown() {
    	this.tlqPairPullConsumerImpl.shutdown();
    }

	/**
	 * 订阅
	 */
	public void subscribe(String queueName) throws TLQClientException {
		// Rejects names that Validators treats as a pattern, because point-to-point mode does not
		// support fuzzy subscription; subscribeBySql below does not run this check.
		boolean isRegex = Validators.checkTopicIsRegex(queueName);
		if(isRegex){
			throw new TLQClientException("点对点模式不支持主题的模糊订阅",null);
		}
		this.tlqPairPullConsumerImpl.subscribe(queueName);
	}

	public void subscribeBySql(String queueName,String expression) throws TLQClientException {
		this.tlqPairPullConsumerImpl.subscribeBySql(queueName,expression);
	}

	/**
	 * 消息拉取 同步
	 */
	public PullResult pullMessage() throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
		// The timeout field is read at call time, so a change through either setter applies to
		// later pulls.
		return tlqPairPullConsumerImpl.pullMessage(-1,1,this.consumerPullTimeoutMillis);
	}

	/**
	 * 消息拉取 同步 超时时间
	 */
	public PullResult pullMessage(long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
		// Overrides the timeout for this call only; the stored field is left unchanged.
		return tlqPairPullConsumerImpl.pullMessage(-1,1,timeout);
	}

	/**
	 * 消息拉取 异步
	 */
	public void pullMessage(PullCallback pullCallback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
		// The result is delivered to pullCallback instead of being returned, and the stored
		// timeout applies.
		tlqPairPullConsumerImpl.pullMessageAsync(-1,1, pullCallback,this.consumerPullTimeoutMillis);
	}

	/**
	 * 消息拉取 异步  超时时间
	 */
	public void pullMessage(PullCallback pullCallback,long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
		tlqPairPullConsumerImpl.pullMessageAsync(-1,1, pullCallback,timeout);
	}

	/**
	 * 文件拉取 同步
	 */
	public DownloadResult pullFileMessage(String downPath,long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
		// Both the target directory and the timeout are passed through to the impl unchanged.
		return tlqPairPullConsumerImpl.pullFileMessage(downPath,timeout);
	}

	/**
	 * 文件拉取 异步
	 */
	public void pullFileMessage(String downPath,long timeout,DownloadCallback downloadCallback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
		tlqPairPullConsumerImpl.pullFileMessageAsnyc(downPath,timeout,downloadCallback);
	}

	public void consumerCommitAck(ConsumerAck consumerAck,TopicBrokerInfo messageQueue) throws InterruptedException, TLQClientException {
		 // messageQueue identifies the broker/queue entry that the ack belongs to.
		 this.tlqPairPullConsumerImpl.consumerCommitAck(consumerAck,messageQueue);
	}

	/**
	 * Returns the live impl instance, not a copy, despite the getter's name.
	 */
	public TLQPairPullConsumerImpl getDefaultMQPullConsumerImpl() {
		return tlqPairPullConsumerImpl;
	}

	public String getConsumerId() {
		return consumerId;
	}


	/**
	 * Always 1, because nothing in this class assigns putGet after initialisation.
	 */
	public int getPutGet() {
		return putGet;
	}


	public int getRecvBufSize() {
		return recvBufSize;
	}

	public boolean isAutoCommit() {
		return autoCommit;
	}

	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	public ModeType getModeType() {
		return modeType;
	}


	public ClientRegisterType getClientRegisterType() {
		return clientRegisterType;
	}
}
