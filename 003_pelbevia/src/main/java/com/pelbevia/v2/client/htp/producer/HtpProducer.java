/*
 * Provides a producer front end that inherits ClientConfig and forwards every send variant to an
 * HtpProducerImpl built in each constructor once the connection settings are applied. Constructors
 * that take a topic pass it to the impl. The others leave the topic unset, so each message must
 * carry its own topic unless setTopic is called. Overloads without a timeout use getSendMsgTimeout
 * or getBatchTimeout, which read from the impl, so their defaults track the impl's settings. Some
 * options are stored in ClientConfig through super: message id generation, retry count and topic
 * diffusion. Others live only in the impl: group, mode, timeouts, size limits, executors and queue
 * selection.
 */
package com.pelbevia.v2.client.htp.producer;

import com.pelbevia.v2.client.common.BrokerSelector;
import com.pelbevia.v2.client.common.ClientRegisterType;
import com.pelbevia.v2.client.common.ModeType;
import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.exception.HTPException;
import com.pelbevia.v2.client.message.Message;
import com.pelbevia.v2.client.producer.SendBatchCallback;
import com.pelbevia.v2.client.producer.SendBatchResult;
import com.pelbevia.v2.client.producer.SendCallback;
import com.pelbevia.v2.client.producer.SendResult;
import com.pelbevia.v2.client.producer.selector.SelectStrategy;
import com.pelbevia.v2.client.producer.topic.TLQTopicProducer;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;

import java.util.Collection;
import java.util.concurrent.ExecutorService;

/**
 * HTP的生产者实现类
 * <p>未指定topic，则需要每条消息指定topic
 *
 */
public class HtpProducer extends ClientConfig implements IHtpProducer {
    /**
     * The logger is registered under TLQTopicProducer's class, so its output appears under that
     * name rather than HtpProducer.
     */
    private static Logger log = LoggerFactory.getLogger(TLQTopicProducer.class);

    /**
     * The target of every send and most settings. It is final, created once per constructor, and
     * skipped by Java serialization.
     */
    protected final transient HtpProducerImpl htpProducerImpl;

    /**
     * No topic is given here, so every message sent must name its topic.
     */
    public HtpProducer(String namesrvAddr) throws HTPException {
    	this.setNamesrvAddr(namesrvAddr);
    	htpProducerImpl = new HtpProducerImpl(this);
    }

    public HtpProducer(String namesrvAddr, String namespace) throws HTPException {
    	this.setNamesrvAddr(namesrvAddr);
    	this.setNamespace(namespace);
    	htpProducerImpl = new HtpProducerImpl(this);
    }

    /**
     * The first constructor that hands a default topic to the impl.
     */
    public HtpProducer(String namesrvAddr, String namespace, String topic) throws HTPException {
    	this.setNamesrvAddr(namesrvAddr);
    	this.setNamespace(namespace);
    	htpProducerImpl = new HtpProducerImpl(this, topic);
    }

    /**
     * Cluster comes before namespace in the arguments, while the three-argument consumer-style
     * ordering is not used here.
     */
    public HtpProducer(String namesrvAddr, String clusterName, String namespace, String topic) throws HTPException {
    	this.setNamesrvAddr(namesrvAddr);
    	this.setCluster(clusterName);
    	this.setNamespace(namespace);
    	htpProducerImpl = new HtpProducerImpl(this, topic);
    }

    /**
     * The only constructor that sets the client IP, and it does so before any other setting.
     */
    public HtpProducer(String namesrvAddr, String clusterName, String namespace, String topic, String ip) throws HTPException {
    	this.setClientIP(ip);
    	this.setNamesrvAddr(namesrvAddr);
    	this.setCluster(clusterName);
    	this.setNamespace(namespace);
    	htpProducerImpl = new HtpProducerImpl(this, topic);
    }

    @Override
    public void start() throws HTPException {
        htpProducerImpl.start();
    }

    @Override
    public void shutdown() {
       htpProducerImpl.shutdown();
    }

    @Override
    public void shutdown(long awaitTime) {
    	htpProducerImpl.shutdown(awaitTime);
    }

	@Override
	public SendResult send(Message msg) throws HTPException {
        return htpProducerImpl.send(msg);
	}

	@Override
	public SendResult send(Message msg, long timeout) throws HTPException {
        return htpProducerImpl.send(msg, timeout);
	}

    @Override
    public void send(final Message msg, final SendCallback sendCallback) throws HTPException {
        htpProducerImpl.send(msg, sendCallback);
    }

    @Override
    public void send(final Message msg, final SendCallback sendCallback, final long timeout)
            throws HTPException {
        htpProducerImpl.send(msg, sendCallback, timeout);
    }

    @Override
    public void sendOneway(final Message msg) throws HTPException {
        htpProducerImpl.sendOneway(msg);
    }

    @Override
    public SendResult send(final Message msg, final BrokerSelector brokerSelector)
            throws HTPException, InterruptedException {
        // Fills in the timeout from getSendMsgTimeout, which reads the impl's current value at
        // call time.
        return htpProducerImpl.send(msg, brokerSelector, this.getSendMsgTimeout());
    }

    @Override
    public SendResult send(final Message msg, final BrokerSelector brokerSelector, final long timeout)
            throws HTPException, InterruptedException {
        return htpProducerImpl.send(msg, brokerSelector, timeout);
    }

    @Override
    public void sendBatch(Collection<Message> msgs, final BrokerSelector brokerSelector,
                                    final SendBatchCallback sendCallback, final long timeout)
                                                throws HTPException, InterruptedException {
        // The impl takes its arguments in a different order than this method: callback, timeout,
        // then selector.
        htpProducerImpl.sendBatch(msgs, sendCallback, timeout, brokerSelector);
    }

    @Override
    public SendBatchResult sendBatch(Collection<Message> msgs)
            throws HTPException, InterruptedException {
        // Uses the impl's batch timeout, so changing setBatchTimeout changes this default for
        // later calls.
        return htpProducerImpl.sendBatch(msgs, this.getBatchTimeout());
    }

    @Override
    public SendBatchResult sendBatch(Collection<Message> msgs, final long timeout)
            throws HTPException, InterruptedException {
        return htpProducerImpl.sendBatch(msgs, timeout);
    }

    @Override
    public void sendBatch(Collection<Message> msgs, SendBatchCallback sendCallback)
            throws HTPException, InterruptedException {
    	htpProducerImpl.sendBatch(msgs, sendCallback, this.getBatchTimeout());
    }

    @Override
    public void sendBatch(Collection<Message> msgs, SendBatchCallback sendCallback, final long timeout)
            throws HTPException, InterruptedException {
        htpProducerImpl.sendBatch(msgs, sendCallback, timeout);
    }

    // 下面是对于配置的设置
    public String getProducerGroup() {
        return htpProducerImpl.getProducerGroupName();
    }

    public void setProducerGroup(final String producerGroup) {
    	htpProducerImpl.setProducerGroupName(producerGroup);
    }

    public ModeType getModeType() {
        return htpProducerImpl.getModeType();
    }

    public void setModeType(final ModeType modeType) {
    	htpProducerImpl.setModeType(modeType);
    }

    public int getPutGet() {
        return htpProducerImpl.getPutGet();
    }

    public ClientRegisterType getClientRegisterType() {
        return htpProducerImpl.getClientRegisterType();
    }

    public String getProducerId() {
        return htpProducerImpl.getProducerId();
    }

    public long getBatchTimeout() {
        return htpProducerImpl.getBatchTimeout();
    }

    /**
     * Accepts an int, while getBatchTimeout returns a long.
     */
    public void setBatchTimeout(int batchTimeout) {
    	htpProducerImpl.setBatchTimeout(batchTimeout);
    }

    public int getSendMsgTimeout() {
        return htpProducerImpl.getSendMsgTimeout();
    }

    public void setSendMsgTimeout(int sendMsgTimeout) {
    	htpProducerImpl.setSendMsgTimeout(sendMsgTimeout);
    }

    /**
     * Forwards to the impl's setMaxMsgSize.
     */
    public void setMaxMessageSize(int maxMessageSize) {
    	htpProducerImpl.setMaxMsgSize(maxMessageSize);
    }

    public void setMaxBatchSize(int maxBatchSize) {
    	htpProducerImpl.setMaxBatchSize(maxBatchSize);
    }

    public void setBatchDelayMs(long batchDelayMs) {
    	htpProducerImpl.setBatchDelayMs(batchDelayMs);
    }

    public void setCallbackExecutor(ExecutorService callbackExecutor) {
    	htpProducerImpl.setCallbackExecutor(callbackExecutor);
    }

    public void setAsyncSenderExecutor(ExecutorService asyncSenderExecutor) {
    	htpProducerImpl.setAsyncSenderExecutor(asyncSenderExecutor);
    }

    /**
     * 设置生产者的主题
     * @param topic
     */
    public void setTopic(String topic) {
    	htpProducerImpl.setTopic(topic);
    }

    /**
     * 设置此producer规避故障队列功能
     */
    public void setSendLatencyFaultEnabled() {
    	// Can only enable fault-queue avoidance. This class offers no call to turn it off again.
    	htpProducerImpl.setSendLatencyFaultEnable(true);
    }

    /**
     * 设置消息队列选择策略
     * @param selectStrategy
     */
    public void setRebalanceStrategy(SelectStrategy selectStrategy) {
    	// Despite its name, this sets the impl's message queue selection strategy rather than a
    	// rebalance setting.
    	htpProducerImpl.setSelectMessageQueue(selectStrategy);
    }
    
    /**
     * 设置消息id自动生成
     * @param messageIdAutoGeneration
     */
    @Override
    public void setMessageIdAutoGeneration(boolean messageIdAutoGeneration) {
    	super.setMessageIdAutoGeneration(messageIdAutoGeneration);
    }

    /**
     * 获取发送失败重试次数
     *
     *
     * @return RetryTimesWhenSendFailed.
     */
    public int getRetryTimesWhenSendFileFailed() {
        // Returns the retry count stored in ClientConfig, the same value that
        // setRetryTimesWhenSendFailed writes.
        return super.getRetryTimesWhenSendFailed();
    }

    /**
     * 设置发送失败后的重试次数
     */
    @Override
    public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
        super.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
    }

    /**
     * 开启主题扩散功能
     */
    public void enableTopicDiffusion() {
        // Topic diffusion is stored in ClientConfig rather than pushed to the impl, unlike most
        // settings in this class.
        super.setTopicDiffusion(true);
    }

    /**
     * 关闭主题扩散功能
     */
    public void disableTopicDiffusion() {
        super.setTopicDiffusion(false);
    }

    /**
     * 开启内部自动批量发送功能
     */
    public void enableInnerBatch() throws HTPException {
        // Switches on inner batching in the impl. Nothing in this class switches it off.
        htpProducerImpl.setInnerBatch(true);
    }

	/**
	 * Gives callers direct access to the delegate, bypassing the forwarding methods above.
	 */
	public HtpProducerImpl getHtpProducerImpl() {
		return htpProducerImpl;
	}
}
