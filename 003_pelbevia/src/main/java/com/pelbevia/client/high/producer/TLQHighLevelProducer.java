/*
 * Deprecated high-level producer that holds its settings as fields, inheriting from ClientConfig,
 * and forwards start, shutdown, send, executor, latency-fault and queue-selection calls to a
 * TLQHighLevelProducerImpl. The constructor builds that impl with this object, so the impl can
 * read the settings back through the getters.
 */
package com.pelbevia.client.high.producer;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.selector.SelectMessageQueue;
import com.pelbevia.client.producer.selector.SelectStrategy;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.utils.MessageIdUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 高阶发送API类
 */
@Deprecated
public class TLQHighLevelProducer extends ClientConfig implements ITLQHighLevelProducer {

    /**
     * Created once in the constructor and used by every forwarding method.
     */
    protected final transient TLQHighLevelProducerImpl defaultMQProducerImpl;

    /**
     * 生产者组
     */
    private String producerGroup;

    /**
     * Generated anew for each instance at construction, so producers sharing a group name still
     * get separate ids.
     */
    private String producerId;

    /**
     * Fixed at 0, because this class offers no setter for it.
     */
    private int putGet = 0;

    /**
     * 消息发送超时时间
     */
    private int sendMsgTimeout = 3000;

    /**
     * 消息最大长度 默认：4 * 1024 * 1024B(4MB)
     */
    private int maxMessageSize = 1024 * 1024 * 4;

    private ModeType modeType = ModeType.TOPIC;

    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;

    /**
     * 批量发送消息开启批量的最大延迟时间
     */
    private long batchingMaxPublishDelayMs = TimeUnit.MILLISECONDS.toMillis(30);

    /**
     * 批量发送消息开启批量的最大消息个数
     */
    private int batchingMaxMessages = 200;

    public TLQHighLevelProducer() {
        // Falls back to the group name DEFAULT_PRODUCER.
        this("DEFAULT_PRODUCER");
    }

    public TLQHighLevelProducer(String producerGroup) {
        this.producerGroup = producerGroup;
        this.producerId = MessageIdUtils.getRandomUUID(16);
        // The group and id are assigned before the impl is built, and field defaults are already
        // in place, so the impl's constructor sees complete settings.
        this.defaultMQProducerImpl = new TLQHighLevelProducerImpl(this);
    }

    @Override
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        this.defaultMQProducerImpl.start();
    }

    @Override
    public void shutdown() {
        this.defaultMQProducerImpl.shutdown();
    }

    @Override
    public void send(Message msg, SendCallback sendCallback) throws TLQClientException, RemotingException, InterruptedException {
        this.defaultMQProducerImpl.send(msg, sendCallback);
    }

    /**
     * Nothing is stored here; the executor goes straight to the impl.
     */
    public void setCallbackExecutor(ExecutorService callbackExecutor) {
        this.defaultMQProducerImpl.setCallbackExecutor(callbackExecutor);
    }

    public String getProducerGroup() {
        return producerGroup;
    }

    public int getSendMsgTimeout() {
        return sendMsgTimeout;
    }

    public int getMaxMessageSize() {
        return maxMessageSize;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public TLQHighLevelProducerImpl getDefaultMQProducerImpl() {
        return defaultMQProducerImpl;
    }

    public String getProducerId() {
        return producerId;
    }

    public int getPutGet() {
        return putGet;
    }

    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }

    /**
     * Forwarded to the impl, since this class has no field for it.
     */
    public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable) {
        this.defaultMQProducerImpl.setSendLatencyFaultEnable(sendLatencyFaultEnable);
    }

    public long getBatchingMaxPublishDelayMs() {
        return batchingMaxPublishDelayMs;
    }

    public int getBatchingMaxMessages() {
        return batchingMaxMessages;
    }

    public void setSendMsgTimeout(int sendMsgTimeout) {
        this.sendMsgTimeout = sendMsgTimeout;
    }

    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    public void setBatchingMaxPublishDelayMs(long batchingMaxPublishDelayMs) {
        this.batchingMaxPublishDelayMs = batchingMaxPublishDelayMs;
    }

    public void setBatchingMaxMessages(int batchingMaxMessages) {
        this.batchingMaxMessages = batchingMaxMessages;
    }

    public void setAsyncSenderExecutor(ExecutorService asyncSenderExecutor) {
        this.defaultMQProducerImpl.setAsyncSenderExecutor(asyncSenderExecutor);
    }

    public SelectMessageQueue getSelectMessageQueue() {
        return defaultMQProducerImpl.getSelectMessageQueue();
    }

    /**
     * Takes a strategy value, while getSelectMessageQueue returns the impl's selector object.
     */
    public void setSelectMessageQueue(SelectStrategy selectStrategy) {
        this.defaultMQProducerImpl.setSelectMessageQueue(selectStrategy);
    }
}
