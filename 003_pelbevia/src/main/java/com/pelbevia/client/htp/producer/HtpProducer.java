/*
 * Producer facade whose settings live in its ClientConfig base and whose work goes to an
 * HtpProducerImpl built from this object. Each constructor fills in configuration first and then
 * creates the delegate, passing the topic when one is given. Callers then call start, send single
 * or batched messages blocking, with a callback or oneway, and finish with shutdown. Overloads
 * without a timeout read the default send or batch timeout from the delegate. Most setters write
 * to the delegate, while retries, message id generation and topic diffusion write to ClientConfig.
 */
package com.pelbevia.client.htp.producer;

import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendBatchCallback;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.selector.SelectStrategy;
import com.pelbevia.client.producer.topic.TLQTopicProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

public class HtpProducer extends ClientConfig implements IHtpProducer {
    /**
     * Built once in each constructor with this object as its configuration; every send, lifecycle
     * call and most setters go through it.
     */
    protected final transient HtpProducerImpl htpProducerImpl;
    private final static Logger log = LoggerFactory.getLogger(TLQTopicProducer.class);

    /**
     * Only the name server is set here, and the delegate is built without a topic.
     */
    public HtpProducer(String nameServer) throws HTPException {
        setNamesrvAddr(nameServer);
        htpProducerImpl = new HtpProducerImpl(this);
    }

    public HtpProducer(Properties properties) throws HTPException {
        // Properties are applied only after the delegate exists, because three of the handlers
        // registered below call setters of this class that forward to htpProducerImpl.
        initConfigHandlers();
        htpProducerImpl = new HtpProducerImpl(this);
        // Apply properties
        loadConfigHandlers(properties);
    }

    private void initConfigHandlers() {
        // Values are parsed with Integer.parseInt or Long.parseLong, which throw
        // NumberFormatException on non-numeric text; the retry count goes to ClientConfig, the
        // other three to the delegate.
        addConfigHandlers("htp.producer.retry.times", value -> setRetryTimesWhenSendFailed(Integer.parseInt(value)));
        addConfigHandlers("htp.producer.max.message.size", value -> setMaxMessageSize(Integer.parseInt(value)));
        addConfigHandlers("htp.producer.max.batch.size", value -> setMaxBatchSize(Integer.parseInt(value)));
        addConfigHandlers("htp.producer.batch.delay.ms", value -> setBatchDelayMs(Long.parseLong(value)));
    }

    public HtpProducer(String nameServer, String namespace) throws HTPException {
        setNamesrvAddr(nameServer);
        setNamespace(namespace);
        htpProducerImpl = new HtpProducerImpl(this);
    }

    public HtpProducer(String nameServer, String namespace, String topic) throws HTPException {
        setNamesrvAddr(nameServer);
        setNamespace(namespace);
        // With a topic, the two-argument delegate constructor is used.
        htpProducerImpl = new HtpProducerImpl(this, topic);
    }

    public HtpProducer(String nameServer, String clusterName, String namespace, String topic) throws HTPException {
        setNamesrvAddr(nameServer);
        setCluster(clusterName);
        setNamespace(namespace);
        htpProducerImpl = new HtpProducerImpl(this, topic);
    }

    public HtpProducer(String nameServer, String clusterName, String namespace, String topic, String clientIP) throws HTPException{
        setClientIP(clientIP);
        setNamesrvAddr(nameServer);
        setCluster(clusterName);
        setNamespace(namespace);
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
        // Waits above 10000 are cut to 10000, so 30000 becomes 10000; smaller and negative values
        // pass through unchanged.
        if (awaitTime > 10000) {
            awaitTime = 10000;
        }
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
    public void send(Message msg, SendCallback sendCallback) throws HTPException {
         htpProducerImpl.send(msg, sendCallback);
    }

    @Override
    public void send(Message msg, SendCallback sendCallback, long timeout) throws HTPException {
        htpProducerImpl.send(msg, sendCallback, timeout);
    }

    @Override
    public void sendOneway(Message msg) throws HTPException {
        htpProducerImpl.sendOneway(msg);
    }

    @Override
    public SendResult send(Message msg, BrokerSelector brokerSelector) throws HTPException, InterruptedException {
        // Without a timeout argument, the delegate's send timeout is used.
        return htpProducerImpl.send(msg, brokerSelector, getSendMsgTimeout());
    }

    @Override
    public SendResult send(Message msg, BrokerSelector brokerSelector, long timeout) throws HTPException, InterruptedException {
        return htpProducerImpl.send(msg, brokerSelector, timeout);
    }

    @Override
    public SendBatchResult sendBatch(Collection<Message> messages, BrokerSelector brokerSelector, long timeout) throws HTPException, InterruptedException {
        return htpProducerImpl.sendBatch(messages, brokerSelector, timeout);
    }

    @Override
    public void send(Message msg, BrokerSelector brokerSelector, SendCallback sendCallback) throws HTPException, InterruptedException {
        htpProducerImpl.send(msg, brokerSelector, sendCallback, getSendMsgTimeout());
    }

    @Override
    public void send(Message msg, BrokerSelector brokerSelector, SendCallback sendCallback, long timeout) throws HTPException, InterruptedException {
        htpProducerImpl.send(msg, brokerSelector, sendCallback, timeout);
    }

    @Override
    public void sendBatch(Collection<Message> messages, BrokerSelector brokerSelector, SendBatchCallback sendCallback, long timeout) throws HTPException, InterruptedException {
        // The delegate's overload takes the broker selector last, after callback and timeout.
        htpProducerImpl.sendBatch(messages, sendCallback, timeout, brokerSelector);
    }

    @Override
    public SendBatchResult sendBatch(Collection<Message> messages) throws HTPException, InterruptedException {
        // Batch overloads without a timeout use the delegate's batch timeout, not the send
        // timeout.
        return htpProducerImpl.sendBatch(messages, getBatchTimeout());
    }

    @Override
    public SendBatchResult sendBatch(Collection<Message> messages, long timeout) throws HTPException, InterruptedException {
        return htpProducerImpl.sendBatch(messages, timeout);
    }

    @Override
    public void sendBatch(Collection<Message> messages, SendBatchCallback sendCallback) throws HTPException, InterruptedException {
        htpProducerImpl.sendBatch(messages, sendCallback, getBatchTimeout());
    }

    @Override
    public void sendBatch(Collection<Message> messages, SendBatchCallback sendCallback, long timeout) throws HTPException, InterruptedException {
        htpProducerImpl.sendBatch(messages, sendCallback, timeout);
    }

    /**
     * Producer group, mode, register type, id and both timeouts are held by the delegate rather
     * than by ClientConfig.
     */
    public String getProducerGroup() {
        return htpProducerImpl.getProducerGroupName();
    }

    public void setProducerGroup(String producerGroup) {
        htpProducerImpl.setProducerGroupName(producerGroup);
    }

    public ModeType getModeType() {
        return htpProducerImpl.getModeType();
    }

    public void setModeType(ModeType modeType) {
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
     * Takes an int although getBatchTimeout returns a long.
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
     * These three are also the targets of the property handlers, so they need the delegate in
     * place.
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

    public void setTopic(String topic) {
        htpProducerImpl.setTopic(topic);
    }

    /**
     * Only turns latency fault handling on; this class offers no way to turn it off.
     */
    public void setSendLatencyFaultEnabled() {
        htpProducerImpl.setSendLatencyFaultEnable(true);
    }

    /**
     * Forwards to the delegate's message queue selection.
     */
    public void setRebalanceStrategy(SelectStrategy selectStrategy) {
        htpProducerImpl.setSelectMessageQueue(selectStrategy);
    }

    /**
     * Overridden only to call ClientConfig; the value lives there, not in the delegate.
     */
    @Override
    public void setMessageIdAutoGeneration(boolean messageIdAutoGeneration) {
        super.setMessageIdAutoGeneration(messageIdAutoGeneration);
    }

    @Override
    public int getRetryTimesWhenSendFailed() {
        return super.getRetryTimesWhenSendFailed();
    }

    @Override
    public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
        super.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
    }

    /**
     * Enable topic diffusion feature.
     */
    public void enableTopicDiffusion(){
        // Stored on ClientConfig, the object the delegate received as its configuration.
        super.setTopicDiffusion(true);
    }

    /**
     * Disable topic diffusion feature.
     */
    public void disableTopicDiffusion(){
        super.setTopicDiffusion(false);
    }

    /**
     * Enable inner batching of messages.
     */
    public void enableInnerBatch() throws HTPException {
        // Unlike the topic diffusion switches, this goes to the delegate and declares
        // HTPException.
        htpProducerImpl.setInnerBatch(true);
    }

    /**
     * Returns the delegate itself, so callers can act on it directly.
     */
    public HtpProducerImpl getHtpProducerImpl() {
        return htpProducerImpl;
    }

    public ServiceState getServiceState(){
        return htpProducerImpl.getServiceState();
    }
}
