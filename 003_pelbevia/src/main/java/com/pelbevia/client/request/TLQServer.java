/*
 * Holds receive-side settings as a ClientConfig and forwards each TLQReceive call to a
 * TLQServerImpl built in the constructor from this object. setBrokerAddr chooses between cluster
 * mode, where the address becomes the name server address, and direct mode, where it is normalized
 * and turned into broker info.
 */
package com.pelbevia.client.request;

import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.listener.MessageListener;
import com.pelbevia.client.exception.RequestTimeoutException;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.request.common.PullRequestResult;
import com.pelbevia.client.request.common.RequestorResp;
import com.pelbevia.client.utils.MessageIdUtils;
import com.pelbevia.client.utils.Validators;

@Deprecated
public class TLQServer extends ClientConfig implements TLQReceive {
	/**
	 * Built with this object, and reads its settings from it.
	 */
	protected final transient TLQServerImpl tlqServerImpl;
	/**
	 * 消息者执行组名
	 */
	private String consumerGroup;

	/**
	 * 消息者ID
	 */
	private String consumerId;

	/**
	 * 发送消息超时时间,默认3000
	 */
	private int sendMsgTimeout = 3000;

	/**
	 * 消息者回调
	 */
	private MessageListener messageListener;
	/**
	 * Maximum allowed message size.
	 */
	private int maxMessageSize = 1024 * 1024 * 4;

	private String brokerAddr;

	/**
	 * Defaults to true, but setBrokerAddr with one argument sets it to false.
	 */
	private boolean clusterMode = true;

	private String svcname;

	private TopicBrokerInfo brokerInfo;
	/**
	 * Minimum consumer thread number
	 */
	private int consumeThreadMin = 5;
	/**
	 * Max consumer thread number
	 */
	private int consumeThreadMax = 5;

	/**
	 * The no-argument constructor uses the group name "DEFAULT_SERVER_GROUP".
	 */
	public TLQServer() {
		this("DEFAULT_SERVER_GROUP");
	}

	public TLQServer(String consumerGroup) {
		this.consumerGroup = consumerGroup;
		// Each instance gets a new random consumer id.
		this.consumerId = MessageIdUtils.getRandomUUID(16);
		// Created last, so the group and id are already set when the impl receives this object.
		this.tlqServerImpl = new TLQServerImpl(this);
	}


	@Override
	public void start() throws TLQClientException {
		this.tlqServerImpl.start(this);
	}

	@Override
	public void shutdown() {
		this.tlqServerImpl.shutdown(this.tlqServerImpl);
	}

	@Override
	public void registerMessageListener(MessageListener messageListener) {
		// The listener is kept here for getMessageListener and also handed to the impl.
		this.messageListener = messageListener;
		this.tlqServerImpl.registerMessageListener(messageListener);
	}

	@Override
	public PullRequestResult receive(int maxNums, long timeout) throws RequestTimeoutException, TLQClientException, RemotingException, TLQBrokerException {
		return this.tlqServerImpl.pullMessageSyncImpl(this.tlqServerImpl, maxNums, timeout);
	}

	@Override
	public void send(RequestorResp resp) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
		this.tlqServerImpl.sendDefaultImpl(resp, this.tlqServerImpl);
	}

	public int getMaxMessageSize() {
		return maxMessageSize;
	}

	public MessageListener getMessageListener() {
		return messageListener;
	}

	public String getConsumerGroup() {
		return consumerGroup;
	}

	public String getConsumerId() {
		return consumerId;
	}

	public int getSendMsgTimeout() {
		return sendMsgTimeout;
	}

	@Override
	public String getBrokerAddr() {
		return brokerAddr;
	}

	@Override
	public void setBrokerAddr(String brokerAddr) throws TLQClientException {
		// The one-argument form always selects direct mode, overriding the field's default of
		// cluster mode.
		setBrokerAddr(brokerAddr, false);
	}

	public void setBrokerAddr(String brokerAddr, boolean clusterMode) throws TLQClientException {
		this.clusterMode = clusterMode;
		// In cluster mode the address is stored as the name server address and brokerAddr is
		// cleared, while brokerInfo keeps any earlier value.
		if (clusterMode) {
			super.setNamesrvAddr(brokerAddr);
			this.brokerAddr = null;
		} else {
			// In direct mode the normalized address is stored first, and the broker info is
			// derived from it.
			this.brokerAddr = Validators.getBrokerAddr(brokerAddr);
			this.brokerInfo = TopicBrokerInfo.getBrokerInfo(this.brokerAddr);
		}
	}

	public TopicBrokerInfo getBrokerInfo() {
		return brokerInfo;
	}

	public int getConsumeThreadMin() {
		return consumeThreadMin;
	}

	/**
	 * The value is stored without checking it against consumeThreadMax.
	 */
	public void setConsumeThreadMin(int consumeThreadMin) {
		this.consumeThreadMin = consumeThreadMin;
	}

	public int getConsumeThreadMax() {
		return consumeThreadMax;
	}

	public void setConsumeThreadMax(int consumeThreadMax) {
		this.consumeThreadMax = consumeThreadMax;
	}

	public boolean isClusterMode() {
		return clusterMode;
	}

	public String getSvcname() {
		return svcname;
	}

	public void setSvcname(String svcname) {
		this.svcname = svcname;
	}
}
