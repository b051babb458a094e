package com.pelbevia.client.consumer;

import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.NodeRollPolicy;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Pull-style consumer contract, in which the caller chooses the pull type, the start offset, the
 * batch size and the timeout on every call. Overloads without a timeout leave the default to the
 * implementation; TLQPullConsumer uses its configured pull timeout, which is 10000 ms unless
 * changed. Callback overloads hand the result to the callback rather than returning it.
 */
public interface ITLQPullConsumer {
	/**
	 * 启动客户端
	 * 
	 * @throws TLQClientException
	 * @throws InterruptedException
	 * @throws RemotingTimeoutException 
	 * @throws RemotingSendRequestException 
	 * @throws RemotingConnectException 
	 */
	public void start() throws TLQClientException,InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException;
	
	/**
	 * 获取该group下所有节点broker列表
	 * 
	 * @return Set<TopicBrokerInfo> brokers
	 * @throws TLQClientException
	 * @throws InterruptedException
	 * @throws RemotingTimeoutException 
	 * @throws RemotingSendRequestException 
	 * @throws RemotingConnectException 
	 */
	public Set<TopicBrokerInfo> getTopicBrokerInfoList() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException;

	/**
	 * 关闭
	 * 
	 */
	public void shutdown();
	
	/**
	 * 对Topic订阅
	 * @param topicName
	 * @throws TLQClientException
	 */
	public void subscribe(String topicName) throws TLQClientException;
	
	/**
	 * 对Topic条件过滤订阅
	 * @param topicName
	 * @param expression
	 * @throws TLQClientException
	 */
	public void subscribeBySql(String topicName, String expression) throws TLQClientException;

	/**
	 * 拉取消息，默认超时时间是（10000 毫秒）。
	 * @param pullType
	 * @param consumerOffset
	 * @param maxNums
	 * @return
	 * @throws TLQClientException
	 * @throws RemotingException
	 * @throws TLQBrokerException 
	 * @throws InterruptedException 
	 */
	public PullResult pullMessage(PullType pullType, long consumerOffset, int maxNums) 
			throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;
	
	/**
	 * 拉取消息，需要设置拉取位置，拉取方式，拉取超时时间。
	 * @param pullType
	 * @param consumerOffset
	 * @param maxNums
	 * @param timeout
	 * @return
	 * @throws TLQClientException
	 * @throws RemotingException
	 * @throws TLQBrokerException 
	 * @throws InterruptedException 
	 */
	public PullResult pullMessage(PullType pullType, long consumerOffset, int maxNums, long timeout) 
			throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

	/**
	 * 拉取消息，需要重写回调方法，在回调方法中处理消息和消费位点。
	 * @param pullType
	 * @param consumerOffset
	 * @param maxNums
	 * @param pullCallback
	 * @throws TLQClientException
	 * @throws RemotingException
	 * @throws TLQBrokerException 
	 * @throws InterruptedException 
	 */
	public void pullMessage(PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback)
			throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;
	
	/**
	 * 拉取消息，需要重写回调方法，在回调方法中处理消息和消费位点。
	 * @param pullType
	 * @param consumerOffset
	 * @param maxNums
	 * @param pullCallback
	 * @param timeout
	 * @throws TLQClientException
	 * @throws RemotingException
	 * @throws TLQBrokerException
	 * @throws InterruptedException
	 */
	public void pullMessage(PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout)
			throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

	/**
	 * 拉取文件消息。
	 * @param path
	 * @param pullType
	 * @param consumerOffset
	 * @param timeout
	 * @return
	 * @throws TLQClientException
	 * @throws RemotingException
	 * @throws TLQBrokerException
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public DownloadResult pullFileMessage(String path, PullType pullType, long consumerOffset, long timeout) 
			throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;

	/**
	 * 拉取文件消息，需要重写回调方法，在回调方法中处理消息和消费位点。
	 * @param path
	 * @param pullType
	 * @param consumerOffset
	 * @param timeout
	 * @param callback
	 * @throws TLQClientException
	 * @throws RemotingException
	 * @throws TLQBrokerException
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public void pullFileMessage(String path, PullType pullType, long consumerOffset, long timeout, DownloadCallback callback) 
			throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;

	/**
	 *
	 * @param consumerAck
	 * @param messageQueue
	 * @throws InterruptedException
	 * @throws TLQClientException
	 */
	public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo messageQueue) throws InterruptedException, TLQClientException;

	/**
	 * 从选定的broker节点拉取消息。
	 * @param brokerInfo
	 * @param pullType
	 * @param consumerOffset
	 * @param maxNums
	 * @return
	 * 		PullResult pullResult，PullResult.List<Message> 为空表示没有消息，需要客户端自己检查数据情况。
	 * @throws TLQClientException
	 * @throws RemotingException
	 * @throws TLQBrokerException 
	 * @throws InterruptedException 
	 */
	public PullResult pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset,
			int maxNums) throws TLQClientException, RemotingException,  TLQBrokerException, InterruptedException;
	
	/**
	 * 从选定的broker节点拉取消息。
	 * @param brokerInfo
	 * @param pullType
	 * @param consumerOffset
	 * @param maxNums
	 * @param timeout
	 * @return
	 * 		PullResult pullResult，PullResult.List<Message> 为空表示没有消息，需要客户端自己检查数据情况。
	 * @throws TLQClientException
	 * @throws RemotingException
	 * @throws TLQBrokerException 
	 * @throws InterruptedException 
	 */
	public PullResult pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset,
			int maxNums, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

	/**
	 * 从选定的broker节点拉取消息。
	 * @param brokerInfo
	 * @param pullType
	 * @param consumerOffset
	 * @param maxNums
	 * @param pullCallback
	 * 		PullResult pullResult，PullResult.msgFoundList 为空表示没有消息，需要客户端自己检查数据情况。
	 * @throws TLQClientException
	 * @throws RemotingException
	 * @throws TLQBrokerException 
	 * @throws InterruptedException 
	 */
	public void pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset,
			int maxNums, PullCallback pullCallback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;
	
	/**
	 * 从选定的broker节点拉取消息。
	 * @param brokerInfo
	 * @param pullType
	 * @param consumerOffset
	 * @param maxNums
	 * @param pullCallback
	 * @param timeout
	 * 		PullResult pullResult，PullResult.msgFoundList 为空表示没有消息，需要客户端自己检查数据情况。
	 * @throws TLQClientException
	 * @throws RemotingException
	 * @throws TLQBrokerException 
	 * @throws InterruptedException 
	 */
	public void pullMessage(BrokerSelector brokerInfo, PullType pullType, long consumerOffset,
			int maxNums, PullCallback pullCallback, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

	/**
	 * 从选定的broker节点拉取文件。
	 * @param brokerInfo
	 * @param path
	 * @param pullType
	 * @param consumerOffset
	 * @param timeout
	 * @throws TLQClientException
	 * @throws RemotingException
	 * @throws TLQBrokerException 
	 * @throws InterruptedException 
	 * @throws IOException 
	 */
	public DownloadResult pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType, long consumerOffset,
			long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;

	/**
	 * 从选定的broker节点拉取文件。
	 * @param brokerInfo
	 * @param path
	 * @param pullType
	 * @param consumerOffset
	 * @param timeout
	 * @param callback
	 * @throws TLQClientException
	 * @throws RemotingException
	 * @throws TLQBrokerException 
	 * @throws InterruptedException 
	 * @throws IOException 
	 */
	public void pullFileMessage(BrokerSelector brokerInfo, String path, PullType pullType, long consumerOffset,
			long timeout, DownloadCallback callback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;

	/**
	 * 返回该consumer group的分区消费进度
	 * @return
	 * @throws InterruptedException 
	 * @throws RemotingConnectException 
	 * @throws RemotingTimeoutException 
	 * @throws RemotingSendRequestException 
	 * @throws TLQClientException 
	 * @throws TLQBrokerException 
	 */
	public Set<QueryGroupProgressResult> getConsumerProgress() throws InterruptedException, RemotingConnectException, RemotingTimeoutException, RemotingSendRequestException, TLQClientException, TLQBrokerException;
	
	/**
	 * 	返回该consumer group指定分区的消费进度
	 * @param domains 需要返回的domain列表
	 * @return
	 * @throws TLQClientException 
	 * @throws InterruptedException 
	 * @throws RemotingConnectException 
	 * @throws TLQBrokerException 
	 * @throws RemotingSendRequestException 
	 * @throws RemotingTimeoutException 
	 */
	public Set<QueryGroupProgressResult> getConsumerProgress(List<Long> domains) throws TLQClientException, InterruptedException, RemotingConnectException, TLQBrokerException, RemotingTimeoutException, RemotingSendRequestException;
	
	/**
	 * 回复ACK该消息已经被正常处理
	 * @param msg
	 * @throws TLQClientException
	 * @throws InterruptedException
	 */
	public void acknowledge(Message msg) throws TLQClientException, InterruptedException;
	
	/**
	 * 设置拉取节点生效策略
	 * */
	public void setPullNodeRollPolicy(NodeRollPolicy rollPolicy);
}
