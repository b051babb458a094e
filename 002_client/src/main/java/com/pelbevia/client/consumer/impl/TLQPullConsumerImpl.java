/*
 * Adapter between the TLQPullConsumer facade and the pull machinery inherited from
 * TLQPullConsumerAbstract. Each pull, download and lifecycle method passes this object as the
 * context argument to an inherited method. The TLQConsumerPullInner getters answer by reading the
 * facade on every call, so they report its current settings. Broker lookup combines the inherited
 * subscription with the facade's domain, mode, group, id and subscription type.
 */
package com.pelbevia.client.consumer.impl;

import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.consumer.DownloadCallback;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.TLQConsumerPullInner;
import com.pelbevia.client.consumer.TLQPullConsumerAbstract;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TLQPullConsumerImpl extends TLQPullConsumerAbstract implements TLQConsumerPullInner {

    private static Logger log = LoggerFactory.getLogger(TLQPullConsumerImpl.class);

    /**
     * Back-reference to the facade that owns this impl; settings are read through it, never copied
     * into fields here.
     */
    private final TLQPullConsumer defaultMQPullConsumer;

    public TLQPullConsumerImpl(final TLQPullConsumer defaultMQPullConsumer){
        this.defaultMQPullConsumer = defaultMQPullConsumer;
    }

    public  PullResult pullMessage( PullType pullType, long consumerOffset, int maxNums, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Passes itself as the TLQConsumerPullInner context along with the caller's count and
        // timeout.
        return this.pullMessageSyncImpl(pullType, consumerOffset, this,maxNums,timeout);
    }

    public void pullMessageAsync(PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Asynchronous counterpart; pullCallback is handed to the inherited method together with
        // this context.
        this.pullMessageAsyncImpl(pullType,consumerOffset,this,maxNums,pullCallback, timeout);
    }

    public DownloadResult pullFileMessage(String path, PullType pullType, long consumerOffset, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        return this.pullFileMessageSyncImpl(path,pullType,consumerOffset,this,timeout);
    }

    /**
     * Asynchronous file download; the callback and this context are passed to the inherited
     * method.
     */
    public void pullFileMessageAsnyc(String path, PullType pullType, long consumerOffset, long timeout, DownloadCallback callback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        this.pullFileMessageAsyncImpl(path,pullType,consumerOffset,this,timeout,callback);
    }

    @Override
    public String getConsumerGroupName() {
        // Read from the facade each time, so a later setConsumerGroup is visible here.
        return this.defaultMQPullConsumer.getConsumerGroup();
    }

    @Override
    public int getPutGet() {
        return defaultMQPullConsumer.getPutGet();
    }
    @Override
    public String getConsumerId() {
        return this.defaultMQPullConsumer.getConsumerId();
    }
    @Override
    public ModeType getModeType() {
        return this.defaultMQPullConsumer.getModeType();
    }
    @Override
    public String getDomain() {
        // getDomain, getClientId and getProtocolType on the facade come from ClientConfig, which
        // TLQPullConsumer extends.
        return this.defaultMQPullConsumer.getDomain();
    }

    @Override
    public boolean autoCommit() {
        // Maps the facade's getAutoCommit onto this interface method.
        return this.defaultMQPullConsumer.getAutoCommit();
    }

    @Override
    public String getClientId() {
        return this.defaultMQPullConsumer.getClientId();
    }

    /**
     * Wraps a single broker in a TopicPublishInfo whose broker list holds only that one entry.
     */
    private TopicPublishInfo getTopicPublishInfo(TopicBrokerInfo topicBrokerInfo){
        TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
        List<TopicBrokerInfo> topicBrokerInfoList = new ArrayList<>();
        topicBrokerInfoList.add(topicBrokerInfo);
        topicPublishInfo.setTopicBrokerInfos(topicBrokerInfoList);
        return topicPublishInfo;
    }
    public TLQPullConsumer getDefaultMQPullConsumer() {
        return defaultMQPullConsumer;
    }

    public void shutdown(){
        // The no-argument form used by the facade; it calls the inherited overload with this
        // object as the context.
        this.shutdown(this);
    }

    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {

        // Gives the inherited start the facade's client configuration and this object as the
        // context.
        this.start(this.getDefaultMQPullConsumer().getClientConfig(), this);

    }

    public Set<TopicBrokerInfo> getTopicBrokerInfoList() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Nothing is cached here: each call queries brokers again for the current subscription.
        return updateTopicSubscribeInfoWhenSubscriptionChanged();
    }

    private Set<TopicBrokerInfo> updateTopicSubscribeInfoWhenSubscriptionChanged() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Subscription state is read from inherited state, not from the facade.
        SubscriptionData subTable = this.getSubscriptionInner();
        // Mode goes through getModeType and the other values straight from the facade; both paths
        // yield the facade's current values.
        return this.mQClientFactory.getTopicBrokerInfo(subTable,this.defaultMQPullConsumer.getDomain(),this.getModeType(),this.defaultMQPullConsumer.getPutGet(),this.defaultMQPullConsumer.getConsumerId(),this.defaultMQPullConsumer.getConsumerGroup(),this.defaultMQPullConsumer.getSubscribeType());
    }

    @Override
    public int getRecvBufSize() {
        return this.defaultMQPullConsumer.getRecvBufSize();
    }

    @Override
    public SubscribeType getSubscribeType() {
        return this.defaultMQPullConsumer.getSubscribeType();

    }

    @Override
    public ProtocolType getProtocolType() {
        return this.defaultMQPullConsumer.getProtocolType();

    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        return this.defaultMQPullConsumer.getClientRegisterType();
    }

    public void pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {
        // Callback pull against a chosen broker; the inherited method takes this context as its
        // last argument.
        pullMessageImpl(brokerInfo,pullType,consumerOffset,maxNums,pullCallback, timeout,this);
    }

    public DownloadResult pullFileMessage(BrokerSelector brokerInfo,String path, PullType pullType, long consumerOffset, long timeout) throws InterruptedException, IOException, RemotingException, TLQBrokerException, TLQClientException {
        return pullFileMessageImpl(brokerInfo, path,pullType,consumerOffset,timeout,this);
    }

    public void pullFileMessage(BrokerSelector brokerInfo,String path, PullType pullType, long consumerOffset, long timeout, DownloadCallback callback) throws InterruptedException, IOException, RemotingException, TLQBrokerException, TLQClientException {
        pullFileMessageImpl(brokerInfo, path,pullType,consumerOffset,timeout,callback,this);
    }

    public PullResult pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums, long timeout) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {

        // Returns the PullResult of the inherited broker-selector pull, with this context passed
        // last.
        return  pullMessageImpl(brokerInfo,pullType,consumerOffset,maxNums,timeout,this);
    }
}
