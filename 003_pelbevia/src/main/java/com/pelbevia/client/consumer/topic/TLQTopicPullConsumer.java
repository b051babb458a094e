/*
 * Public topic-mode pull consumer that holds its configuration and forwards every operation to a
 * TLQTopicPullConsumerImpl built around this object. The defaults are group "DEFAULT_CONSUMER", a
 * consumer id from getRandomUUID(16), receive buffer 4*1024*1024 = 4194304, a 10000 ms pull
 * timeout, clustering consume model, durable subscription and auto-commit on. The implementation
 * reads these settings back through the getters. Overloads without a timeout pass the current
 * consumerPullTimeoutMillis at call time. Both progress queries return null.
 */
package com.pelbevia.client.consumer.topic;

import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.DirectPullData;
import com.pelbevia.client.common.Indicators;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.NodeRollPolicy;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.DownloadCallback;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.ITLQPullConsumer;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.QueryGroupProgressResult;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.utils.MessageIdUtils;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Extends ClientConfig to inherit the common client settings; the three Indicators counters are
 * read from the implementation object.
 */
public class TLQTopicPullConsumer extends ClientConfig implements ITLQPullConsumer, Indicators
{

    /**
     * Built in the constructor with a reference to this object, so it sees later setter changes
     * through the getters.
     */
    protected final transient TLQTopicPullConsumerImpl defaultMQPullConsumerImpl;

    private String consumerGroup;

    private String consumerId;

    /**
     * Fixed at 1; no setter is shown, so getPutGet always returns 1.
     */
    private int putGet = 1;

    /**
     * No setter is shown, so the receive buffer size always stays 4194304.
     */
    private int recvBufSize = 4*1024*1024;

    /**
     * Read at each call by every overload without a timeout argument, so a change through either
     * setter affects later pulls only.
     */
    private long consumerPullTimeoutMillis = 10000;

    private ModeType modeType = ModeType.TOPIC;

    private SubscribeType subscribeType = SubscribeType.TLQ_SUB_DURABLE;

    /**
     * Delegates to the group constructor, so the default-group consumer gets its own consumer id
     * and implementation object.
     */
    public TLQTopicPullConsumer() {
        this("DEFAULT_CONSUMER");
    }

    private boolean autoCommit = true;

    /**
     * Fixed to PUBLISH_SUBSCRIBE, with no setter shown.
     */
    private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;
	/**
	 * tlq 支持 集群模式(CLUSTERING)与广播模式(BROADCASTING)
	 */
    protected ConsumeModel consumeModel = ConsumeModel.CLUSTERING;
	/**
	 * Has no setter and stays PullContinue. The pull methods take their own PullType argument,
	 * which is separate from this field.
	 */
	private PullType pullType = PullType.PullContinue;

    public TLQTopicPullConsumer(String consumerGroup) {
        this.consumerGroup = consumerGroup;
        // Generated once per instance; setConsumerGroup later changes the group but keeps this id.
        this.consumerId = MessageIdUtils.getRandomUUID(16);
        // Field initializers have already run when the constructor body executes, so the
        // implementation sees every default above, including autoCommit and clientRegisterType,
        // which are declared after the no-arg constructor.
        this.defaultMQPullConsumerImpl = new TLQTopicPullConsumerImpl(this);
    }

    public String getConsumerGroup()
    {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup)
    {
        this.consumerGroup = consumerGroup;
    }

    public long getConsumerPullTimeoutMillis() {
        return consumerPullTimeoutMillis;
    }

	/**
	 * Same field as getConsumerPullTimeoutMillis; setPullTimeoutMs and
	 * setConsumerPullTimeoutMillis write the same value.
	 */
	public long getPullTimeoutMs() {
		return consumerPullTimeoutMillis;
	}

	public void setPullTimeoutMs(long timeout) {
		this.consumerPullTimeoutMillis = timeout;
	}

	public ConsumeModel getConsumeModel() {
		return consumeModel;
	}

	/**
	 * Sets broadcasting mode.
	 */
	public void setBroadCasting(){
		// One-way switch; no setter shown returns the model to CLUSTERING.
		consumeModel = ConsumeModel.BROADCASTING;
	}

	public PullType getPullType() {
		return pullType;
	}

    public void setConsumerPullTimeoutMillis(final long consumerPullTimeoutMillis) {
        this.consumerPullTimeoutMillis = consumerPullTimeoutMillis;
    }

    @Override
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        defaultMQPullConsumerImpl.start();
    }

    @Override
    public Set<TopicBrokerInfo> getTopicBrokerInfoList() throws InterruptedException, RemotingTimeoutException, TLQClientException, RemotingSendRequestException, RemotingConnectException {
        return defaultMQPullConsumerImpl.getTopicBrokerInfoList();
    }

    /**
     * 关闭消费者
     */
    @Override
    public void shutdown() {
        defaultMQPullConsumerImpl.shutdown();
    }

    /**
     * 订阅 topic
     * @param topicName topicqueue 的 名称
     * @throws TLQClientException 客户端异常
     */
    @Override
    public void subscribe(String topicName) throws TLQClientException {
        defaultMQPullConsumerImpl.subscribe(topicName);
    }

    @Override
    public void subscribeBySql(String topicName,final String expression) throws TLQClientException {
        defaultMQPullConsumerImpl.subscribeBySql(topicName,expression);
    }

    /**
     * 拉取消息
     * @param pullType 拉取的类型
     * @param consumerOffset 偏移量
     * @param maxNums 拉取的最大数量
     * @return PullResult
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     */
    @Override
    public PullResult pullMessage(PullType pullType, long consumerOffset, int maxNums)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException
    {
        // Uses the timeout current at call time rather than one captured at start.
        return defaultMQPullConsumerImpl.pullMessage(pullType, consumerOffset, maxNums, consumerPullTimeoutMillis);
    }

    @Override
    public PullResult pullMessage(PullType pullType, long consumerOffset, int maxNums, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException
    {
        return defaultMQPullConsumerImpl.pullMessage(pullType, consumerOffset, maxNums, timeout);
    }


    @Override
    public void pullMessage(final PullType type, final long offset, final int maxNums, final PullCallback pullCallback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException
    {
        // Forwards to pullMessageAsync, which delivers the outcome through pullCallback instead of
        // a return value.
        defaultMQPullConsumerImpl.pullMessageAsync(type, offset, maxNums, pullCallback,consumerPullTimeoutMillis);
    }

    @Override
    public void pullMessage(final PullType type, final long offset, final int maxNums, final PullCallback pullCallback,long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException
    {
        defaultMQPullConsumerImpl.pullMessageAsync(type, offset, maxNums, pullCallback,timeout);
    }


    /**
     * 拉取大字段文件
     * @param fileName 存储下载文件名字
     * @param pullType 拉取类型
     * @param consumerOffset  消费偏移量
     * @return DownloadResult
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     * @throws IOException
     */
    @Override
    public DownloadResult pullFileMessage(String fileName,PullType pullType, long consumerOffset,long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {

        return defaultMQPullConsumerImpl.pullFileMessage(fileName,pullType,consumerOffset,timeout);

    }

    @Override
    public void pullFileMessage(String fileName,PullType pullType, long consumerOffset,long timeout,DownloadCallback callback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {

        // The async file pull forwards to pullFileMessageAsnyc, whose outcome reaches the
        // DownloadCallback.
        defaultMQPullConsumerImpl.pullFileMessageAsnyc(fileName,pullType,consumerOffset,timeout,callback);

    }


    /**
     * 手动提交消费确认
     * @param consumerAck
     * @param messageQueue
     */
    @Override
    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo messageQueue) throws InterruptedException, TLQClientException {
        defaultMQPullConsumerImpl.consumerCommitAck(consumerAck,  messageQueue);
    }
    /**
     *拉取指定节点的消息, consumerOffset 偏移量为入参，pullTimeOut拉取超时时间使用consumer设置的时间
     *
     * @param brokerInfo 指定某一个broker节点
     * @param pullType 类型
     * @param consumerOffset 偏移量
     * @param maxNums 拉取的最大据量
     * @return
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     */
    @Override
    public PullResult pullMessage(final BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException
    {
        // Delegates to the timeout overload in this class, which then forwards to the
        // implementation.
        return this.pullMessage(brokerInfo, pullType, consumerOffset,maxNums,consumerPullTimeoutMillis);
    }

    /**
     *拉取指定节点的消息, consumerOffset 偏移量为入参，pullTimeOut拉取超时时间为入参设置超时时间
     *
     * @param brokerInfo 指定某一个broker节点
     * @param pullType 类型
     * @param consumerOffset 偏移量
     * @param maxNums 拉取的最大据量
     * @param timeout 超时时间设置
     * @return
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     */
    @Override
    public PullResult pullMessage(final BrokerSelector brokerInfo, PullType pullType, long consumerOffset, int maxNums, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException
    {
        return defaultMQPullConsumerImpl.pullMessage(brokerInfo, pullType, consumerOffset, maxNums, timeout);
    }


    /**
     * 使用DirectPullData进行拉取消息
     * @param directPullData
     * @param maxNums
     * @param pullCallback
     * @param timeOut 拉取超时时间
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     */
    public void pullMessage(final DirectPullData directPullData, final long offset,int maxNums, PullCallback pullCallback, int timeOut)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException
    {
        // Always uses PullType.PullOffset with the given offset; the int timeOut is widened to
        // long by the call.
        defaultMQPullConsumerImpl.pullMessage(directPullData,PullType.PullOffset,offset, maxNums, pullCallback,timeOut);
    }

    /**
     * 拉取指定节点的消息(添加异步回调)
     *
     * @param brokerInfo 指定某一个broker节点
     * @param pullType 类型
     * @param consumerOffset 偏移量
     * @param maxNums 拉取的最大据量
     * @param pullCallback 回调函数
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     */
    @Override
    public void pullMessage(final BrokerSelector brokerInfo, final PullType pullType, final long consumerOffset, int maxNums, PullCallback pullCallback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Fills in the current default timeout and delegates to the callback overload with a
        // timeout argument.
        pullMessage(brokerInfo,pullType,consumerOffset,maxNums,pullCallback,consumerPullTimeoutMillis);
    }


    /**
     * 拉取指定节点的消息(添加异步回调)
     *
     * @param brokerInfo 指定某一个broker节点
     * @param pullType 类型
     * @param consumerOffset 偏移量
     * @param maxNums 拉取的最大据量
     * @param timeout 一次拉取消息的超时时间
     * @param pullCallback 回调函数
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     */
    @Override
    public void pullMessage(final BrokerSelector brokerInfo, final PullType pullType, final long consumerOffset, final int maxNums, PullCallback pullCallback,long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        defaultMQPullConsumerImpl.pullMessage(brokerInfo,pullType,consumerOffset,maxNums,pullCallback,timeout);
    }

    /**
     * 拉大字段消息，从指定某一个broker节点拉取,只支持同步拉取，默认超时时间为入参 指定超时时间
     *
     * @param brokerSelector
     * @param fileName 存储下载文件名字
     * @param pullType
     * @param consumerOffset
     * @param timeout 拉取超时时间设置
     * @return
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     * @throws IOException
     */
    @Override
    public DownloadResult pullFileMessage(BrokerSelector brokerSelector, String fileName, PullType pullType, long consumerOffset, long timeout)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {

        return defaultMQPullConsumerImpl.pullFileMessage(brokerSelector,fileName,pullType,consumerOffset,timeout);
    }

    /**
     * 拉大字段消息，从指定某一个broker节点拉取,支持异步拉取，指定超时时间,
     *
     * @param brokerSelector 指定某一个broker节点
     * @param fileName 存储下载文件名字
     * @param pullType 动拉取类型
     * @param consumerOffset 拉取的起始偏移量
     * @param timeout 一次拉取消息的超时时间
     * @param callback 回调函数，异步拉取时使用
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     * @throws IOException
     */
    @Override
    public void pullFileMessage(BrokerSelector brokerSelector, String fileName, PullType pullType, long consumerOffset, long timeout, DownloadCallback callback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {

        defaultMQPullConsumerImpl.pullFileMessage(brokerSelector,fileName,pullType,consumerOffset,timeout,callback);
    }


    /**
     * 暂不支持，返回 null
     */
    @Override
    public Set<QueryGroupProgressResult> getConsumerProgress() throws InterruptedException, RemotingConnectException, RemotingTimeoutException, RemotingSendRequestException, TLQClientException, TLQBrokerException {
        return null;
    }

    @Override
    public Set<QueryGroupProgressResult> getConsumerProgress(List<Long> topicIds) throws TLQClientException, InterruptedException, RemotingConnectException, TLQBrokerException, RemotingTimeoutException, RemotingSendRequestException
    {
        // Returns null like the overload above, so callers must handle null for any list of topic
        // ids.
        return null;
    }

    @Override
    public void acknowledge(Message message) throws TLQClientException, InterruptedException {

        // Passes the implementation object itself as the second argument.
        defaultMQPullConsumerImpl.acknowledge(message, getDefaultMQPullConsumerImpl());
    }

    @Override
    public void setPullNodeRollPolicy(NodeRollPolicy nodeRollPolicy) {
        defaultMQPullConsumerImpl.setPullNodeRollPolicy(nodeRollPolicy);
    }

    public TLQTopicPullConsumerImpl getDefaultMQPullConsumerImpl() {
        return defaultMQPullConsumerImpl;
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

    public SubscribeType getSubscribeType() {
        return subscribeType;
    }


    public void setSubscribeType(SubscribeType subscribeType) {
        this.subscribeType = subscribeType;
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

    @Override
    public int getInFlightAsyncRequestsNum(){
        // All three counters come from the implementation object; this class keeps no counts of
        // its own.
        return defaultMQPullConsumerImpl.getInFlightAsyncRequestsNum();
    }

    @Override
    public  int getMaxInFlightAsyncRequestsNum(){
        return defaultMQPullConsumerImpl.getMaxInFlightAsyncRequestsNum();
    }

    @Override
    public  int getInFlightRequestsNum(){
        return defaultMQPullConsumerImpl.getInFlightRequestsNum();
    }
}
