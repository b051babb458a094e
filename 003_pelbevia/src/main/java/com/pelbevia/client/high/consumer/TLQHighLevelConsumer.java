/*
 * Holds the settings of a high-level consumer and passes lifecycle, subscription, seek, poll and
 * ack calls to a TLQHighLevelConsumerImpl that is built with this object. The settings are
 * consumer group, random id, batch size, poll timeout, commit mode and pull type. The pull type
 * gates behavior here before any delegation: seek works only under PullOffset, and acks are
 * dropped under PullOffset or PullLatest. Call setPullType(PullOffset) before seek, and
 * setAutoCommit(false) before relying on consumerCommitAck.
 */
package com.pelbevia.client.high.consumer;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.utils.MessageIdUtils;

import java.util.Collection;
import java.util.Set;

@Deprecated
public class TLQHighLevelConsumer extends ClientConfig implements ITLQHighLevelConsumer {
    /**
     * The implementation gets this instance in its constructor; transient keeps it out of Java
     * serialization.
     */
    private final transient TLQHighLevelConsumerImpl defaultLiteConsumerImpl;

    private String consumerGroup;

    private String consumerId;

    /**
     * It has a getter but no setter, so it stays 1.
     */
    private int putGet = 1;

    /**
     * 1000 * 5 = 5000 ms, the timeout that the no-argument poll() passes on.
     */
    private long pollTimeoutMillis = 1000 * 5;

    /**
     * Default 50; setPullBatchNum rejects values above 2000.
     */
    private int pullBatchNum = 50;

    /**
     * 4194304 is 4 * 1024 * 1024; with no setter it keeps this value.
     */
    private int recvBufSize = 4194304;

    /**
     * While true, consumerCommitAck returns without sending anything.
     */
    private boolean autoCommit = true;

    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;

    private ModeType modeType = ModeType.TOPIC;

    private SubscribeType subscribeType = SubscribeType.TLQ_SUB_DURABLE;

    /**
     * Default PullContinue; once set to PullOffset, setPullType refuses every later change.
     */
    private PullType pullType = PullType.PullContinue;

    /**
     * Constructor specifying consumer group.
     */
    public TLQHighLevelConsumer() {
        // Uses the group name "DEFAULT_CONSUMER".
        this("DEFAULT_CONSUMER");
    }

    /**
     * Constructor specifying consumer group.
     *
     * @param consumerGroup Consumer group.
     */
    public TLQHighLevelConsumer(String consumerGroup) {
        this.consumerGroup = consumerGroup;
        // Group and id are assigned before the implementation is constructed with this, so both
        // are already set if it reads them.
        this.consumerId = MessageIdUtils.getRandomUUID(16);
        this.defaultLiteConsumerImpl = new TLQHighLevelConsumerImpl(this);
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public int getPutGet() {
        return putGet;
    }

    public int getPullBatchNum() {
        return pullBatchNum;
    }

    public void setPullBatchNum(int pullBatchNum) throws TLQClientException {
        // Only the upper bound is checked: 2000 is accepted, while 2001 throws and leaves the old
        // value in place.
        if(pullBatchNum > 2000) {
            throw new TLQClientException("pullBatchNum not allowed more than 2000", null);
        } 
        this.pullBatchNum = pullBatchNum;
    }

    public int getRecvBufSize() {
        return recvBufSize;
    }


    public boolean getAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }

    public long getPollTimeoutMillis() {
        return pollTimeoutMillis;
    }

    public void setPollTimeoutMillis(long pollTimeoutMillis) {
        this.pollTimeoutMillis = pollTimeoutMillis;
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

    public PullType getPullType() {
        return pullType;
    }

    public void setPullType(PullType pullType) throws TLQClientException {
        // Checks the current value, not the new one, so after PullOffset even setting PullOffset
        // again throws.
        if(this.pullType == PullType.PullOffset) {
            throw new TLQClientException("Cannot modify when pullType is offset", null);
        } else {
            this.pullType = pullType;
        }
    }

    @Override
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        this.defaultLiteConsumerImpl.start();
    }

    @Override
    public void shutdown() {
        this.defaultLiteConsumerImpl.shutdown();
    }

    @Override
    public void subscribe(String topicName) throws TLQClientException {
        this.defaultLiteConsumerImpl.subscribe(topicName);
    }

    @Override
    public void assign(Collection<TopicBrokerInfo> messageQueues) {
        this.defaultLiteConsumerImpl.assign(messageQueues);
    }

    @Override
    public void seek(TopicBrokerInfo messageQueue, long offset) throws TLQClientException{
        // Seeking is rejected unless the pull type was switched to PullOffset first.
        if(this.pullType == PullType.PullOffset) {
            this.defaultLiteConsumerImpl.seek(messageQueue, offset);
        } else {
            throw new TLQClientException("Only the pullType of offset is allowed to seek", null);
        }
    }

    @Override
    public Set<TopicBrokerInfo> getMessageQueue() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Returns the first set among the values of the implementation's result, following that
        // collection's iteration order. If it has no values, next() throws NoSuchElementException.
        return this.defaultLiteConsumerImpl.getMessageQueue().values().iterator().next();
    }

    @Override
    public PullResult poll() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Uses the configured pollTimeoutMillis, 5000 ms unless it was changed.
        return this.defaultLiteConsumerImpl.poll(this.getPollTimeoutMillis());
    }

    @Override
    public PullResult poll(long timeoutMillis) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        return this.defaultLiteConsumerImpl.poll(timeoutMillis);
    }

    @Override
    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo messageQueue) throws InterruptedException, TLQClientException {
        // The ack is forwarded only when autoCommit is false and the pull type is neither
        // PullOffset nor PullLatest. With the defaults (autoCommit true) it returns at once. After
        // setAutoCommit(false) with PullContinue, it reaches the implementation.
        if(this.autoCommit || this.pullType == PullType.PullOffset || this.pullType == PullType.PullLatest) {
            return;
        }
        this.defaultLiteConsumerImpl.consumerCommitAck(consumerAck, messageQueue);
    }
}
