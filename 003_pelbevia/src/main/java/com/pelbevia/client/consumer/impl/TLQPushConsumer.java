/*
 * Serves as the user-facing push consumer. It holds configuration fields, most with fixed defaults
 * and only getters, and hands lifecycle, subscription, listener and suspend or resume calls
 * straight to one TLQPushConsumerImpl. The implementation receives this object in the constructor,
 * so the group and random consumer id it sees are those set there. acknowledge is the one method
 * with logic of its own: it fetches the client instance from the implementation, fails when there
 * is none, and turns every other failure into TLQClientException.
 */
package com.pelbevia.client.consumer.impl;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.ITLQPushConsumer;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.listener.MessageListener;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.utils.MessageIdUtils;

/**
 * Public push consumer: it keeps the settings and passes every operation to a TLQPushConsumerImpl
 * built in the constructor, which reads the settings from this object when it needs them, so set
 * them before start().
 */
public class TLQPushConsumer extends ClientConfig implements ITLQPushConsumer {

    /**
     * Created once in the constructor and never replaced; transient keeps it out of Java
     * serialization.
     */
    protected final transient TLQPushConsumerImpl defaultMQPushConsumerImpl;

    private String consumerGroup;
    /**
     * Random per instance, so two consumers in one group get different ids.
     */
    private String consumerId;
    /**
     * Getter only, so always 1 for this class.
     */
    private int putGet = 1;
    /**
     * 4194304 bytes is 4 MiB (4 × 1024 × 1024); there is no setter here.
     */
    private int recvBufSize = 4194304;
    private ModeType modeType = ModeType.TOPIC;
    private SubscribeType subscribeType = SubscribeType.TLQ_SUB_DURABLE;
    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;
    /**
     * Under CLUSTERING, ConsumeModel.getConsumeModel also reads the allocate strategy name to pick
     * wire value 1 or 2; BROADCASTING maps to 0.
     */
    private ConsumeModel consumeModel = ConsumeModel.CLUSTERING;
    private PullType pullType = PullType.PullContinue;
    /**
     * Where a pull by offset (PullOffset) starts.
     */
    private long nextOffset = 0;
    private boolean autoCommit = true;
    /**
     * Messages asked for per pull, [1, 2000].
     */
    private int pullBatchSize = 32;
    /**
     * Both bounds are 20 and have no setters, so neither can be changed through this class.
     */
    private int consumeThreadMin = 20;
    private int consumeThreadMax = 20;
    /**
     * Milliseconds an orderly queue waits before a batch is consumed again.
     */
    private long suspendCurrentQueueTimeMillis = 1000;
    /**
     * Cached messages per queue above which pulling pauses, [1, 65535].
     */
    private int pullThresholdForQueue = 1000;
    /**
     * Cached MiB per queue above which pulling pauses, [1, 1024].
     */
    private int pullThresholdSizeForQueue = 100;
    /**
     * Milliseconds between two pulls of a queue, [0, 65535].
     */
    private long pullInterval = 0;
    /**
     * Getter only, so it stays 1.
     */
    private int consumeMessageBatchMaxSize = 1;
    /**
     * Largest offset distance held in one queue's cache during concurrent consumption.
     */
    private long consumeConcurrentlyMaxSpan = 2000;
    private long pullTimeDelayMillsWhenException = 3000;

    /**
     * Field defaults are already set when this body runs, so the implementation built on the last
     * line sees every default plus the group and id assigned first.
     */
    public TLQPushConsumer(String consumerGroup) {
        this.consumerGroup = consumerGroup;
        // Generated by MessageIdUtils.getRandomUUID with argument 16, so each instance has its own
        // id.
        this.consumerId = MessageIdUtils.getRandomUUID(16);
        this.defaultMQPushConsumerImpl = new TLQPushConsumerImpl(this);
    }

    @Override
    public void start() throws TLQClientException, InterruptedException, RuntimeException, RemotingTimeoutException,
            RemotingSendRequestException, RemotingConnectException {
        // All the work, and any of the declared exceptions, comes from the implementation.
        this.defaultMQPushConsumerImpl.start();
    }

    @Override
    public void shutdown() {
        this.defaultMQPushConsumerImpl.shutdown();
    }

    @Override
    public void registerMessageListener(MessageListener listener) {
        // Passed on as given, with no null check here.
        this.defaultMQPushConsumerImpl.registerMessageListener(listener);
    }

    @Override
    public void subscribe(String topic) throws TLQClientException {
        // The subscription is kept by the implementation, not by this class.
        this.defaultMQPushConsumerImpl.subscribe(topic);
    }

    @Override
    public void unsubscribe(String topic) {
        this.defaultMQPushConsumerImpl.unsubscribe(topic);
    }

    @Override
    public void suspend() {
        this.defaultMQPushConsumerImpl.suspend();
    }

    @Override
    public void resume() {
        this.defaultMQPushConsumerImpl.resume();
    }

    /**
     * Acknowledges one consumed message when auto-commit is off; the consumer must have started.
     */
    @Override
    public void acknowledge(final Message msg) throws TLQClientException {
        // The client instance is null until the implementation has one, which is why an unstarted
        // consumer fails here.
        TLQClientInstance mQClientFactory = this.defaultMQPushConsumerImpl.getmQClientFactory();
        if (mQClientFactory == null) {
            throw new TLQClientException("The consumer service state not OK, not started", null);
        }
        try {
            // The message goes unchanged to the client instance.
            mQClientFactory.acknowledge(msg);
        } catch (Exception e) {
            // An existing TLQClientException is rethrown as it is, so its message is not wrapped
            // twice. Any other exception, runtime ones included, becomes the cause of a new one,
            // so callers handle a single type.
            if (e instanceof TLQClientException) {
                throw (TLQClientException) e;
            }
            throw new TLQClientException("acknowledge failed", e);
        }
    }

    /**
     * Exposes the implementation itself, so callers can reach operations this class does not pass
     * on.
     */
    public TLQPushConsumerImpl getDefaultMQPushConsumerImpl() {
        return defaultMQPushConsumerImpl;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public int getPutGet() {
        return putGet;
    }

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

    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }

    public ConsumeModel getConsumeModel() {
        return consumeModel;
    }

    public void setConsumeModel(ConsumeModel consumeModel) {
        this.consumeModel = consumeModel;
    }

    public PullType getPullType() {
        return pullType;
    }

    public void setPullType(PullType pullType) {
        this.pullType = pullType;
    }

    public long getNextOffset() {
        return nextOffset;
    }

    public void setNextOffset(long nextOffset) {
        this.nextOffset = nextOffset;
    }

    /**
     * True unless setAutoCommit(false) was called.
     */
    public boolean getAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public int getPullBatchSize() {
        return pullBatchSize;
    }

    /**
     * Stored without a range check in this class.
     */
    public void setPullBatchSize(int pullBatchSize) {
        this.pullBatchSize = pullBatchSize;
    }

    public int getConsumeThreadMin() {
        return consumeThreadMin;
    }

    public int getConsumeThreadMax() {
        return consumeThreadMax;
    }

    public long getSuspendCurrentQueueTimeMillis() {
        return suspendCurrentQueueTimeMillis;
    }

    public int getPullThresholdForQueue() {
        return pullThresholdForQueue;
    }

    public int getPullThresholdSizeForQueue() {
        return pullThresholdSizeForQueue;
    }

    public long getPullInterval() {
        return pullInterval;
    }

    public int getConsumeMessageBatchMaxSize() {
        return consumeMessageBatchMaxSize;
    }

    public long getConsumeConcurrentlyMaxSpan() {
        return consumeConcurrentlyMaxSpan;
    }

    /**
     * Read-only, so always 3000 here.
     */
    public long getPullTimeDelayMillsWhenException() {
        return pullTimeDelayMillsWhenException;
    }
}
