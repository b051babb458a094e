/*
 * Public pull consumer that keeps its own settings and hands every action to a
 * TLQPairPullConsumerImpl built in its constructor. Settings live in fields here and in the
 * ClientConfig superclass, and the impl reads them back through this class's getters. start and
 * shutdown forward to the impl. Each pull overload asks the impl for one message at offset -1,
 * either returning the result or passing it to a callback, with the configured or a caller-given
 * timeout. File downloads and ack commits are passed through unchanged.
 */
package com.pelbevia.v2.client.consumer.pair;

import com.pelbevia.v2.client.common.ClientRegisterType;
import com.pelbevia.v2.client.common.ModeType;
import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.consumer.DownloadCallback;
import com.pelbevia.v2.client.consumer.DownloadResult;
import com.pelbevia.v2.client.consumer.PullCallback;
import com.pelbevia.v2.client.consumer.PullResult;
import com.pelbevia.v2.client.consumer.common.ConsumerAck;
import com.pelbevia.v2.client.exception.TLQBrokerException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.v2.client.utils.MessageIdUtils;

import java.io.IOException;

@Deprecated
public class TLQPairPullConsumer extends ClientConfig {

    /**
     * Created once in the constructor and never replaced. transient keeps it out of Java
     * serialization of this config object.
     */
    protected final transient TLQPairPullConsumerImpl tlqPairPullConsumerImpl;

    /**
     * Consumers belong to one group, and each consumer group can set a unique name.
     */
    private String consumerGroup;

    /**
     * One of the necessary parameters for a consumer connection.
     * Each consumer ID is unique, and is used to identify a consumer.
     */
    private String consumerId;

    /**
     * Consumer type setting.
     * <ul>
     * <li>get:get mode, consuming data directly from tlq rsync.</li>
     * <li>put/get:unified relay consumer mode, consume the tlq consumption data from the previous
     * level node.</li>
     * </ul>
     */
    private int putGet          = 1;

    /**
     * Fixed at 4 MiB, since this class has no setter; the impl exposes it through getRecvBufSize.
     */
    private int  recvBufSize = 4 * 1024 * 1024;

    /**
     * Used by the pull overloads that take no timeout, and returned by the impl's
     * getPullTimeoutMs.
     */
    private long consumerPullTimeoutMillis = 10 * 1000;

    /**
     * Read by the impl's autoCommit(); isAutoAck there stays false whatever this holds.
     */
    private boolean                           autoCommit                   = true;

    /**
     * tlq mode type.queue: queue mode,support for load balancing;topic: topic mode,support for
     * broadcast.
     */
    private ModeType modeType                      = ModeType.QUEUE;
    /**
     * Client register type,consumer group register mode or temp client register mode.Default value is
     * PS
     */
    private ClientRegisterType                clientRegisterType           = ClientRegisterType.PUBLISH_SUBSCRIBE;

    public TLQPairPullConsumer() {
        // Uses the group name DEFAULT_CONSUMER.
        this("DEFAULT_CONSUMER");
    }

    public TLQPairPullConsumer(final String consumerGroup) {
        this.consumerGroup = consumerGroup;
        // A new random value from MessageIdUtils.getRandomUUID(16) for each instance; there is no
        // setter to replace it.
        this.consumerId = MessageIdUtils.getRandomUUID(16);
        // Built last, so the impl gets an object whose group, id and field defaults such as putGet
        // = 1 are already set.
        this.tlqPairPullConsumerImpl = new TLQPairPullConsumerImpl(this);
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public long getPullTimeoutMs() {
        return consumerPullTimeoutMillis;
    }

    /**
     * No validation: zero or negative values are stored and used by later default-timeout pulls.
     */
    public void setPullTimeoutMs(long consumerPullTimeoutMs) {
        this.consumerPullTimeoutMillis = consumerPullTimeoutMs;
    }

    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException,
                        RemotingSendRequestException, RemotingConnectException {
        // The impl starts the base with this object's client config.
        this.tlqPairPullConsumerImpl.start();
    }

    public void shutdown() {
        this.tlqPairPullConsumerImpl.shutdown();
    }
    /**
     * Subscribe queue，subscriptionExpression = idx:type:queue name:identifier; eg:
     * 1:get:tlq://amq/broker.example/test.q2:by
     */
    public void subscribe(final String queueName) throws TLQClientException {
        this.tlqPairPullConsumerImpl.subscribe(queueName);
    }

    public void subscribeBySql(final String subscriptionExpression, final String sqlExpression) throws TLQClientException {
        // Both expressions go to the impl unchanged.
        this.tlqPairPullConsumerImpl.subscribeBySql(subscriptionExpression,sqlExpression);
    }

    public PullResult pullMessage() throws TLQClientException, RemotingException,
            TLQBrokerException, InterruptedException {
        // Offset -1 and count 1: one message per call, with a wait of consumerPullTimeoutMillis,
        // 10 000 ms by default.
        return this.tlqPairPullConsumerImpl.pullMessage(-1, 1, consumerPullTimeoutMillis);
    }

    public PullResult pullMessage(final long timeout) throws TLQClientException,
            RemotingException, TLQBrokerException, InterruptedException {
        // The same single-message pull, but the caller's timeout replaces the configured one.
        return this.tlqPairPullConsumerImpl.pullMessage(-1, 1, timeout);
    }

    public void pullMessage(PullCallback pullCallback) throws TLQClientException,
            RemotingException, TLQBrokerException, InterruptedException {
        // The result goes to pullCallback instead of being returned; the configured timeout
        // applies.
        this.tlqPairPullConsumerImpl.pullMessageAsync(-1, 1, pullCallback, consumerPullTimeoutMillis);
    }

    public void pullMessage(PullCallback pullCallback, final long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Callback form with the caller's timeout.
        this.tlqPairPullConsumerImpl.pullMessageAsync(-1, 1, pullCallback, timeout);
    }

    public DownloadResult pullFileMessage(String savePath, long timeoutMillis)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {

        // savePath goes to the impl as the download path, and the impl fixes the offset at -1.
        return this.tlqPairPullConsumerImpl.pullFileMessage(savePath, timeoutMillis);

    }

    public void pullFileMessage(String savePath, long timeoutMillis, DownloadCallback callback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {

        // Asynchronous download; callback receives the DownloadResult.
        this.tlqPairPullConsumerImpl.pullFileMessageAsnyc(savePath, timeoutMillis, callback);

    }

    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo messageQueue)throws InterruptedException, TLQClientException{
        // Forwarded unchanged to the impl, so the caller chooses which queue the ack applies to.
        this.tlqPairPullConsumerImpl.consumerCommitAck(consumerAck, messageQueue);
    }

    public TLQPairPullConsumerImpl getDefaultMQPullConsumerImpl() {
        // Returns the same impl instance on every call.
        return this.tlqPairPullConsumerImpl;
    }


    public String getConsumerId() {
        return consumerId;
    }

    public int getPutGet() {
        // 1 by default; this class offers no setter for it.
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
