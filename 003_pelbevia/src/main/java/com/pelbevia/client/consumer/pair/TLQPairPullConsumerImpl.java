/*
 * Connects the public pair pull consumer to the shared pull logic in TLQPullConsumerAbstract. Each
 * message pull or file download is forwarded to a base-class method with PullType.PullContinue and
 * this object as the TLQConsumerPullInner. The base can then read group, id, mode, domain,
 * cluster, timeouts and buffer size through the getters here, which read the wrapped consumer's
 * current values. start hands the wrapper's client config and this object to the base start, and
 * shutdown hands this object to the base shutdown. The rebalance, broadcast, offset-persist and
 * topic-update hooks are empty.
 */
package com.pelbevia.client.consumer.pair;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.DownloadCallback;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.TLQConsumerPullInner;
import com.pelbevia.client.consumer.TLQPullConsumerAbstract;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.consumer.store.OffsetStore;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * Pull-only impl behind TLQPairPullConsumer. It reads its configuration from that object and has
 * no rebalancing or offset store.
 */
public class TLQPairPullConsumerImpl extends TLQPullConsumerAbstract implements TLQConsumerPullInner {

    private static Logger              log = LoggerFactory.getLogger(TLQPairPullConsumerImpl.class);
    /**
     * The wrapper that built this object. Getters read it on every call, so later setter calls on
     * the wrapper, such as setAutoCommit, show up in later reads.
     */
    private final TLQPairPullConsumer defaultMQPullConsumer;

    public TLQPairPullConsumerImpl(TLQPairPullConsumer defaultMQPullConsumer) {
        this.defaultMQPullConsumer = defaultMQPullConsumer;
    }

    /**
     * Offset, count and timeout pass straight to the base. The wrapper always sends offset -1 and
     * count 1, so each of its calls pulls a single message.
     */
    public PullResult pullMessage(long consumerOffset, final int maxNums, final long timeout) throws TLQClientException,
            RemotingException, TLQBrokerException, InterruptedException {
        PullResult pullResult = pullMessageSyncImpl(PullType.PullContinue,consumerOffset,this, maxNums, timeout);

        return pullResult;
    }

    /**
     * Takes the same arguments as the synchronous pull, but the result goes to pullCallback
     * instead of being returned.
     */
    public void pullMessageAsync(long consumerOffset, final int maxNums, final PullCallback pullCallback,
                                 final long timeout) throws TLQClientException, RemotingException, TLQBrokerException,
            InterruptedException {
        pullMessageAsyncImpl(PullType.PullContinue,consumerOffset,this, maxNums, pullCallback, timeout);
    }

    public DownloadResult pullFileMessage(String path, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {

        // The offset is fixed at -1 here, whereas the message pulls take it from the caller.
        return pullFileMessageSyncImpl(path, PullType.PullContinue, -1,this, timeout);

    }

    public void pullFileMessageAsnyc(String path, long timeout, DownloadCallback callback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {

        // Asynchronous form of the file pull; callback receives the DownloadResult.
        pullFileMessageAsyncImpl(path, PullType.PullContinue, -1,this, timeout, callback);
    }


    /**
     * Returns at once, so a rebalance call from the base changes nothing.
     */
    @Override
    public void doRebalance() {

    }

    /**
     * This getter and the ones below that forward to the wrapper return its field values at call
     * time.
     */
    @Override
    public String getConsumerGroupName() {
        return this.defaultMQPullConsumer.getConsumerGroup();
    }

    @Override
    public int getPutGet() {
        return this.defaultMQPullConsumer.getPutGet();
    }

    @Override
    public String getConsumerId(){
        return  this.defaultMQPullConsumer.getConsumerId();
    }

    @Override
    public ModeType getModeType() {
        return  this.defaultMQPullConsumer.getModeType();
    }

    /**
     * getDomain, getCluster, getProtocolType, getWaitInterval and getClientId are not declared in
     * the wrapper itself, so they come from its ClientConfig superclass chain.
     */
    @Override
    public String getDomain() {
        return  this.defaultMQPullConsumer.getDomain();
    }

    @Override
    public String getClusterName() {
        return  this.defaultMQPullConsumer.getCluster();
    }

    /**
     * The methods below return null for pull type, strategy, subscribe type, model and offset
     * store. Callers in the abstract base must tolerate null here.
     */
    @Override
    public PullType getPullType() {
        return null;
    }

    @Override
    public AllocateMessageQueueStrategy getAllocateStrategy() {
        return null;
    }

    @Override
    public boolean isAutoAck() {
        // Always false, whatever the wrapper's autoCommit setting; autoCommit() below is the only
        // configurable flag.
        return false;
    }

    @Override
    public ConcurrentMap<String, SubscriptionData> getSubscriptionInner() {
        // Returns the subscriptionInner map inherited from the base class, not a copy.
        return subscriptionInner;
    }

    @Override
    public boolean autoCommit() {
        // True unless setAutoCommit(false) was called on the wrapper.
        return defaultMQPullConsumer.isAutoCommit();
    }

    @Override
    public long getPullTimeoutMs() {
       // 10 000 ms unless the wrapper's setPullTimeoutMs changed it.
       return  this.defaultMQPullConsumer.getPullTimeoutMs();
    }

    @Override
    public void setBroadCasting() {

    }

    public TLQPairPullConsumer getDefaultMQPullConsumer() {
        return defaultMQPullConsumer;
    }

    public void shutdown() {
        // Passes this object to the base shutdown, the same object that start passed to the base
        // start.
        this.shutdown(this);
    }

    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException,
            RemotingSendRequestException, RemotingConnectException {
        // The wrapper extends ClientConfig, and its getClientConfig supplies the connection
        // settings that go to the base start along with this object.
        this.start(this.getDefaultMQPullConsumer().getClientConfig(),this);
    }



    @Override
    public int getRecvBufSize() {
        // 4 * 1024 * 1024 = 4,194,304 bytes, and the wrapper has no setter for this field.
        return defaultMQPullConsumer.getRecvBufSize();
    }

    @Override
    public SubscribeType getSubscribeType() {
        return null;
    }

    @Override
    public ProtocolType getProtocolType() {
        return this.defaultMQPullConsumer.getProtocolType();
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        // PUBLISH_SUBSCRIBE unless the wrapper's field was changed; the wrapper offers no setter
        // for it.
        return this.defaultMQPullConsumer.getClientRegisterType();
    }


    @Override
    public ConsumeModel getMessageModel() {
        return null;
    }

    @Override
    public OffsetStore getOffsetStore() {
      return  null;
    }

    @Override
    public long getWaitInterval() {
        return this.defaultMQPullConsumer.getWaitInterval();
    }

    @Override
    public void persistConsumerOffset() {

    }
    @Override
    public void updateTopicSubscribeInfo(TopicMapping topic, Set<TopicBrokerInfo> info) {

    }

    @Override
    public boolean isSubscribeTopicNeedUpdate(String topic) {
        // Always false, so this consumer never reports that its topic subscribe info needs
        // refreshing.
        return false;
    }

    @Override
    public String getClientId() {
        return defaultMQPullConsumer.getClientId();
    }
}
