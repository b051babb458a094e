/*
 * Sends messages either one at a time through the inherited send paths or, when inner batching is
 * switched on before start, by collecting them in a shared batch container and shipping them in
 * groups. Each public send first checks the producer is running, fills in the default topic,
 * validates the message and measures how much of the timeout that took, then passes on the rest.
 * In batch mode callers add to the container under the instance lock, a full or overflowing
 * container is flushed at once, and a single-thread timer flushes it every batchDelayMs. Flushed
 * messages are split by topic and communication mode, sent on the async sender executor, and each
 * caller's ResultFuture gets its own result. Shutdown stops the timer and flushes the container
 * before the base shutdown runs.
 */
package com.pelbevia.v2.client.htp.producer;

import com.pelbevia.v2.client.common.BreakPointState;
import com.pelbevia.v2.client.common.BrokerSelector;
import com.pelbevia.v2.client.common.ClientRegisterType;
import com.pelbevia.v2.client.common.CommunicationMode;
import com.pelbevia.v2.client.common.ModeType;
import com.pelbevia.v2.client.common.ServiceState;
import com.pelbevia.v2.client.common.UtilAll;
import com.pelbevia.v2.client.exception.HTPClientException;
import com.pelbevia.v2.client.exception.HTPException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.htp.producer.container.BatchMessageContainerBase;
import com.pelbevia.v2.client.htp.producer.container.BatchMessageContainerImpl;
import com.pelbevia.v2.client.htp.producer.container.ResultFuture;
import com.pelbevia.v2.client.message.Message;
import com.pelbevia.v2.client.producer.SendBatchCallback;
import com.pelbevia.v2.client.producer.SendBatchResult;
import com.pelbevia.v2.client.producer.SendCallback;
import com.pelbevia.v2.client.producer.SendResult;
import com.pelbevia.v2.client.producer.SendStatus;
import com.pelbevia.v2.client.producer.TLQProducerAbstract;
import com.pelbevia.v2.client.producer.TLQProducerInner;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.v2.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.v2.client.remoting.netty.ProtocolType;
import com.pelbevia.v2.client.utils.MessageIdUtils;
import com.pelbevia.v2.client.utils.Validators;
import com.pelbevia.v2.commons.collections.CollectionUtils;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class HtpProducerImpl extends TLQProducerAbstract implements TLQProducerInner {

	private static Logger log = LoggerFactory.getLogger(HtpProducerImpl.class);

	private final HtpProducer htpProducer;

	// 批量聚合消息容器
	private final BatchMessageContainerBase batchMessageContainer = new BatchMessageContainerImpl();

	/**
	 * Runs the periodic flush task; both constructors create it, but a task is scheduled on it
	 * only when innerBatch is true at start.
	 */
	private final ScheduledExecutorService sendMessageExecutorService;

	/**
	 * Taken by the timer task around each flush attempt; the send paths use the instance monitor
	 * instead.
	 */
	private final Lock lockSendMessageTimer = new ReentrantLock();

	/**
	 * Fixed value handed to the base class through getPutGet.
	 */
	private final int putGet = 0;
	/**
	 * Random id generated once per instance and returned by getProducerId.
	 */
	private final String producerId = MessageIdUtils.getRandomUUID(16);
	private String producerGroup = "DEFAULT_PRODUCER";
	private int maxMsgSize = 4 * 1024 * 1024;
	private int maxBatchSize = 200;
	private ModeType modeType = ModeType.TOPIC;
	/**
	 * Default timeout for send calls in batch mode; it also sets how long a queued message may
	 * wait in the container before it counts as timed out.
	 */
	private long batchTimeout = 3000;
	/**
	 * Used as the default for non-batch sends, as the wait on each ResultFuture, as the timeout of
	 * the grouped batch send and as the shutdown drain limit.
	 */
	private int sendMsgTimeout = 3000;
	private String topic;
	/**
	 * Both the timer period and how long the timer waits for its lock; it is read only in start,
	 * so changing it later has no effect on a running timer.
	 */
	private long batchDelayMs = TimeUnit.MILLISECONDS.toMillis(30);
	private ClientRegisterType clientRegisterType = ClientRegisterType.PUBLISH_SUBSCRIBE;
	/**
	 * Chooses between the direct and the batched paths in every send method; setInnerBatch only
	 * allows it to change before start.
	 */
	private boolean innerBatch = false;

	public HtpProducerImpl(HtpProducer htpProducer) {
		this.htpProducer = htpProducer;
		// The thread name identifies the flush timer in thread dumps.
		sendMessageExecutorService = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "HTPSendThread"));
	}

	public HtpProducerImpl(HtpProducer htpProducer, String topic) {
		this.htpProducer = htpProducer;
		sendMessageExecutorService = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "HTPSendThread"));
		this.topic = topic;
	}

	public void start() throws HTPException {
		// 启动生产者，初始化客户端及各实例
		try {
			// The topic is checked only when set, so a producer without a default topic can start
			// and rely on each message carrying its own.
			if (UtilAll.isNotBlank(topic)) {
				Validators.checkTopic(topic);
			}
			// The base start is always asked to start the client factory too; an interrupt during
			// start surfaces as HTPException.
			this.start(true,htpProducer.getClientConfig(),this);
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new HTPException("Client Abnormal Interruptions",e);
		}
		// 内部批量聚合开启，启动定时任务进行聚合消息发送
		if (innerBatch) {
			// The limits are copied into the container only here, so setMaxBatchSize and
			// setMaxMsgSize take effect on the container only when called before start.
			batchMessageContainer.setProducer(maxBatchSize, maxMsgSize);
			// Initial delay 0 and period batchDelayMs, e.g. 30 ms, so waiting messages go out at
			// most about one period after the last flush.
			sendMessageExecutorService.scheduleAtFixedRate(() -> {
				try {
					if (lockSendMessageTimer.tryLock(batchDelayMs, TimeUnit.MILLISECONDS)) {
						// Skips the flush while the producer is not RUNNING, for example during
						// startup or after shutdown began.
						if(this.getServiceState() != ServiceState.RUNNING){
							return;
						}
					}
					batchMessageAndSend();
				}catch (Exception e){
					log.error("ScheduledTask batchMessageAndSend exception",e);
				}finally {
					lockSendMessageTimer.unlock();
				}
			}, 0, batchDelayMs, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Starts through the base class with the caller's factory choice, but skips topic validation
	 * and never schedules the batch timer.
	 */
	public void start(boolean startFactory) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
		this.start(startFactory,htpProducer.getClientConfig(),this);
	}

	/**
	 * The timer is stopped before the final flush so it cannot pick up messages while the
	 * container is drained.
	 */
	public void shutdown() {
		if (innerBatch) {
			sendMessageExecutorService.shutdown();
			flushPendingBatch();
		}
		this.shutdown(true, this, this.getAsyncSenderExecutor());
	}
	/**
	 * Same batch drain as shutdown(), but lets the caller decide whether the client factory is
	 * shut down as well.
	 */
	public void shutdown(boolean shutdownFactory) {
		if (innerBatch) {
			sendMessageExecutorService.shutdown();
			flushPendingBatch();
		}
		this.shutdown(shutdownFactory, this, this.getAsyncSenderExecutor());
	}

	/**
	 * Same batch drain, then passes awaitTime on to the base shutdown.
	 */
	public void shutdown(long awaitTime) {
		if (innerBatch) {
			sendMessageExecutorService.shutdown();
			flushPendingBatch();
		}
		this.shutdown(true, this, this.getAsyncSenderExecutor(), awaitTime);
	}

	/**
	 * Flushes what is left in the container and gives the async sender up to the send timeout to
	 * finish, so the batch is sent before the base shutdown stops the producer and its factory.
	 */
	private void flushPendingBatch() {
		batchMessageAndSend();
		this.getAsyncSenderExecutor().shutdown();
		try {
			// Returns early once every queued batch task has finished, otherwise gives up after
			// sendMsgTimeout, 3000 ms by default.
			this.getAsyncSenderExecutor().awaitTermination(sendMsgTimeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller still sees it; the base shutdown runs
			// afterwards either way.
			Thread.currentThread().interrupt();
		}
	}

	public SendResult send(Message msg) throws HTPException {
		// With batching on the batch timeout applies, otherwise the send timeout; both default to
		// 3000 ms.
		return this.send(msg, innerBatch ? batchTimeout : sendMsgTimeout);
	}

	public SendResult send(Message msg, long timeout) throws HTPException {
		// If validation took 4 ms of a 3000 ms timeout, the send below receives 2996 ms.
		long costTime = checkMsgAndSet(msg, timeout);
		// 内部批量聚合开启且非延时消息，开启批量发送任务
		if (innerBatch && !Validators.delayMsg(msg)){
			// Delayed messages always take the direct path, since only normal messages are
			// collected in the container.
			return this.batchAndSendMessageSync(msg,new ResultFuture(timeout - costTime));
		}else {
			return this.sendImpl(msg, CommunicationMode.SYNC, null, timeout - costTime, this);
		}
	}

	/**
	 * Any HTPException or interrupt from the base send is rethrown wrapped in a new HTPException.
	 */
	private SendResult sendImpl(Message msg, CommunicationMode mode, SendCallback sendCallback, long timeout, TLQProducerInner producerNode) throws HTPException {
		SendResult sendResult = null;
		try {
			sendResult = this.sendDefaultImpl(msg, mode, sendCallback, timeout, producerNode);
		} catch (HTPException | InterruptedException e) {
			e.printStackTrace();
			throw new HTPException(e);
		}

		return sendResult;
	}

	public void send(Message msg, SendCallback sendCallback) throws HTPException {
		this.send(msg,sendCallback, innerBatch ? batchTimeout : sendMsgTimeout);
	}

	public void send(Message msg, SendCallback sendCallback, long timeout) throws HTPException {
		long costTime = checkMsgAndSet(msg, timeout);
		// 内部批量聚合开启且非延时消息，开启批量发送任务
		if (innerBatch && !Validators.delayMsg(msg)){
			this.batchAndSendMessageAsync(msg,new ResultFuture(timeout - costTime,sendCallback));
		}else {
			this.sendAsync(msg, sendCallback, timeout - costTime,this);
		}
	}

	public void sendOneway(Message msg) throws HTPException {
		// The validation time is checked against the batch timeout and then subtracted from
		// whichever timeout the chosen path uses.
		long costTime = checkMsgAndSet(msg, this.getBatchTimeout());
		// 内部批量聚合开启且非延时消息，开启批量发送任务
		if (innerBatch && !Validators.delayMsg(msg)){
			this.batchAndSendMessageOneWay(msg,new ResultFuture(batchTimeout - costTime));
		}else {
			this.sendImpl(msg, CommunicationMode.ONEWAY, null, sendMsgTimeout - costTime, this);
		}
	}

	/**
	 * A null selector becomes an empty Optional; this overload always sends directly, even when
	 * batching is on.
	 */
	public SendResult send(Message msg, BrokerSelector brokerSelector, long timeout) throws HTPException, InterruptedException {
		long costTime = checkMsgAndSet(msg, timeout);
		return this.sendDefaultImpl(msg, CommunicationMode.SYNC, null, timeout - costTime, this, Optional.ofNullable(brokerSelector));
	}

	/**
	 * Explicit batch sends skip the container and go straight to the base batch send.
	 */
	public SendBatchResult sendBatch(Collection<Message> messages, long timeout) throws HTPException, InterruptedException {
		long costTime = checkMsgAndSet(messages, timeout);
		return this.sendBatchDefaultImpl(messages, CommunicationMode.SYNC, null, timeout - costTime, this);
	}

	public void sendBatch(Collection<Message> messages, SendBatchCallback sendCallback, long timeout) throws HTPException, InterruptedException {
		long costTime = checkMsgAndSet(messages, timeout);
		this.sendBatchAsync(messages, sendCallback, timeout - costTime,this);
	}

	public void sendBatch(Collection<Message> messages, SendBatchCallback sendCallback, long timeout, BrokerSelector brokerSelector) throws HTPException, InterruptedException {
		long costTime = checkMsgAndSet(messages, timeout);
		this.sendBatchAsync(messages, sendCallback, timeout - costTime,this,Optional.ofNullable(brokerSelector));
	}

	/**
	 * Returns the milliseconds spent here so callers can shrink the remaining timeout.
	 */
	private long checkMsgAndSet(Message msg,long timeout) throws HTPClientException, RemotingTooMuchRequestException {
		long beginTimestampFirst = System.currentTimeMillis();
		if (this.getServiceState() != ServiceState.RUNNING) {
			throw new HTPClientException("The producer service state not OK, " + this.getServiceState(), null);
		}
		// The default topic is filled in before validation so messages without a topic can pass
		// the topic check.
		this.setDefaultTopic(msg);
		Validators.checkMessage(msg, this);
		setMessageInfo(msg, this);
		
		long beginTimestampPrev = System.currentTimeMillis();
		long costTime = beginTimestampPrev - beginTimestampFirst;
		// Validation that used 12 ms of a 10 ms timeout throws here rather than starting a send
		// that has no time left.
		if (timeout < costTime) {
			log.error("HtpProducerImpl call timeout");
			throw new RemotingTooMuchRequestException("HtpProducerImpl call timeout");
		}
		return costTime;
	}

	private long checkMsgAndSet(Collection<Message> msg,long timeout) throws HTPClientException, RemotingTooMuchRequestException {
		long beginTimestampFirst = System.currentTimeMillis();
		if (this.getServiceState() != ServiceState.RUNNING) {
			throw new HTPClientException("The producer service state not OK, " + this.getServiceState(), null);
		}
		// Null and empty collections are rejected with code 11008 before any message is touched.
		if (null == msg || msg.isEmpty()) {
			log.error("the batch message is null!");
			throw new TLQClientException(11008,"the batch message is null");
		}
		int messageSize = 0;
		boolean delayMsgFlag = false;
		boolean normalMsgFlag = false;
		for (Message m : msg) {
			this.setDefaultTopic(m);
			if (Validators.delayMsg(m)) {
				delayMsgFlag = true;
			} else {
				normalMsgFlag = true;
			}
			// For the sequence normal, delayed, the second message sets both flags and the whole
			// batch is rejected with code 11008.
			if (delayMsgFlag && normalMsgFlag) {
				log.error("Batch messages do not support both normal and delayed messages!");
				throw new TLQClientException(11008,"Batch messages do not support both normal and delayed messages");
			}
			setMessageInfo(m, this);
			Validators.checkMessage(m, this);
			// Adds body length plus attribute size; the total is checked as one batch after the
			// loop.
			messageSize += getMessageSize(m);
		}
		Validators.checkBatchMessage(messageSize,this);
		long beginTimestampPrev = System.currentTimeMillis();
		long costTime = beginTimestampPrev - beginTimestampFirst;
		if (timeout < costTime) {
			log.error("HtpProducerImpl sendBatch call timeout");
			throw new RemotingTooMuchRequestException("HtpProducerImpl sendBatch call timeout");
		}
		return costTime;
	}

	private void setDefaultTopic(Message message){
		// Only a blank topic is replaced, so a topic set on the message always wins over the
		// producer default.
		if (UtilAll.isBlank(message.getTopic())){
			message.setTopic(topic);
		}
	}

	private int getMessageSize(Message message){
		int attributeSize = Validators.getAttrMessageSize(message);
		return message.getBody().length + attributeSize;
	}
	/**
	 * Sets the callback executor on the remoting client reached through the client factory.
	 */
	public void setCallbackExecutor(final ExecutorService callbackExecutor) {
		this.getmQClientFactory().getMQClientAPIImpl().getRemotingClient().setCallbackExecutor(callbackExecutor);
	}

	public HtpProducer getHtpProducer() {
		return htpProducer;
	}

	public void setSendLatencyFaultEnable(final boolean sendLatencyFaultEnable) {
		this.getMqFaultStrategy().setSendLatencyFaultEnable(sendLatencyFaultEnable);
	}

	/**
	 * 聚合消息发送Oneway模式
	 * @param msg
	 * @param resultFuture
	 * @throws HTPException
	 */
	private void batchAndSendMessageOneWay(Message msg, ResultFuture resultFuture) throws HTPException {
		// Holds the same monitor as the synchronized flush, so adding a message and draining the
		// container never interleave.
		synchronized (this) {
			// When the message does not fit, the current batch is flushed first and the message
			// starts a new one, so it is never dropped.
			if (canAddToCurrentBatch(msg)) {
				boolean isBatchFull = batchMessageContainer.addMsg(msg, resultFuture, CommunicationMode.ONEWAY);
				if (isBatchFull) {
					batchMessageAndSend();
				}
			} else {
				batchMessageAndSend();
				batchMessageContainer.addMsg(msg, resultFuture, CommunicationMode.ONEWAY);
			}
		}
		// Waits outside the lock so other threads can keep adding while this caller waits.
		resultFuture.waitResponse(sendMsgTimeout, getRetryTimesWhenSendFailed());
	}

	/**
	 * 聚合消息发送Sync模式
	 * @param msg
	 * @param resultFuture
	 * @throws HTPException
	 */
	private SendResult batchAndSendMessageSync(Message msg, ResultFuture resultFuture) throws HTPException {
		synchronized (this) {
			if (canAddToCurrentBatch(msg)) {
				boolean isBatchFull = batchMessageContainer.addMsg(msg, resultFuture, CommunicationMode.SYNC);
				if (isBatchFull) {
					batchMessageAndSend();
				}
			} else {
				batchMessageAndSend();
				batchMessageContainer.addMsg(msg, resultFuture, CommunicationMode.SYNC);
			}
		}
		SendResult sendResult = resultFuture
				.waitResponse(sendMsgTimeout, getRetryTimesWhenSendFailed());
		// A wait that ends without a result is reported as SEND_FAILED for this message id rather
		// than null.
		return Optional.ofNullable(sendResult)
				.orElse(new SendResult(SendStatus.SEND_FAILED, msg.getMsgId()));
	}

	/**
	 * 聚合消息发送Async模式
	 * @param msg
	 * @param resultFuture
	 */
	private synchronized void batchAndSendMessageAsync(Message msg, ResultFuture resultFuture) {
		// Unlike sync and one-way, nothing waits here; the ResultFuture created with the callback
		// is notified by the sender task.
		if (canAddToCurrentBatch(msg)) {
			boolean isBatchFull = batchMessageContainer.addMsg(msg, resultFuture, CommunicationMode.ASYNC);
			if (isBatchFull) {
				batchMessageAndSend();
			}
		} else {
			batchMessageAndSend();
			batchMessageContainer.addMsg(msg, resultFuture, CommunicationMode.ASYNC);
		}
	}

	/**
	 * 消息是否可加入聚合容器
	 * @param msg
	 * @return
	 */
	private boolean canAddToCurrentBatch(Message msg) {
		// Space is judged by the container against the limits passed to it in start.
		return batchMessageContainer.haveEnoughSpace(msg);
	}

	/**
	 * 聚合容器中的消息按模式开启发送任务
	 */
	private synchronized void batchMessageAndSend() {
		// Messages and their futures are taken and the container cleared while the lock is held,
		// so later sends fill a fresh batch while this one is sent on the executor.
		if (!batchMessageContainer.isEmpty()) {
			List<Message> sendMsgs = batchMessageContainer.getSendMessages();
			Map<String, ResultFuture> sendResultFutureMap = batchMessageContainer.getSendResultFutureMap();
			batchMessageContainer.clear();
			this.asyncSendBatch(sendMsgs, sendResultFutureMap);
		}
	}

	private void asyncSendBatch(List<Message> sendMsgs, Map<String, ResultFuture> sendResultFutureMap) {
		if (CollectionUtils.isEmpty(sendMsgs)) {
			return;
		}
		//按TOPIC和模式区分消息流向
		Map<String, Map<CommunicationMode, List<Message>>> sendMsgMap = sendMsgs.stream().collect(
				Collectors.groupingBy(Message::getTopic, Collectors.groupingBy(Message::getCommunicationMode)));
		// Each topic and mode pair becomes its own executor task; SYNC and ASYNC messages on topic
		// A plus SYNC messages on topic B give three tasks.
		sendMsgMap.forEach((topic,messageList)-> messageList.forEach((communicationMode, messages) -> getAsyncSenderExecutor().execute(() -> {
			AtomicReference<SendBatchResult> sendBatchResult = new AtomicReference<>();
			AtomicReference<Exception> exception = new AtomicReference<>();
			try {
				switch (communicationMode) {
					case SYNC:
						// Messages whose batch wait has expired are answered and removed here, so
						// the write-back loop below does not answer them again.
						preHandleMessage(messages,sendResultFutureMap,communicationMode);
						if(CollectionUtils.isEmpty(messages)){
							return;
						}
						// The batch goes out as one synchronous call limited by sendMsgTimeout,
						// not by each caller's remaining time.
						sendBatchResult.set(sendBatchDefaultImpl(messages, communicationMode, null, getSendMsgTimeout(), this));
						break;
					case ASYNC:
						preHandleMessage(messages,sendResultFutureMap,communicationMode);
						if(CollectionUtils.isEmpty(messages)){
							return;
						}
						// Blocks this task until the batch callback fires or the send throws, so
						// the write-back loop sees the final outcome.
						CountDownLatch countDownLatch = new CountDownLatch(1);
						SendBatchCallback sendBatchCallback = new SendBatchCallback() {
							@Override
							public void onSuccess(SendBatchResult sendResult) {
								sendBatchResult.set(sendResult);
								countDownLatch.countDown();
							}
							
							@Override
							public void onException(Throwable e) {
								log.error("Async aggregation mode onException：", e);
								exception.set(new HTPException("Async aggregation mode onException：",e));
								countDownLatch.countDown();
							}
						};
						try {
							sendBatchDefaultImpl(messages, communicationMode, sendBatchCallback, getSendMsgTimeout(), this);
						}catch (Exception e){
							log.error("Async aggregation mode send exception", e);
							exception.set(new HTPException(communicationMode.name() +"Async aggregation mode send exception", e));
							countDownLatch.countDown();
						}finally {
							countDownLatch.await();
						}
						break;
					case ONEWAY:
						// One-way messages skip the timeout filtering and are sent as they are.
						if(CollectionUtils.isEmpty(messages)){
							return;
						}
						try {
							sendBatchResult.set(sendBatchDefaultImpl(messages, communicationMode, null, getSendMsgTimeout(), this));
						}catch (Exception e){
							log.error("Oneway aggregation mode send exception", e);
							exception.set(new HTPException(communicationMode.name() +"Oneway aggregation mode send exception", e));
						}
						break;
					default:
						break;
				}
			} catch (Exception e) {
				// Catches failures outside the per-mode handling, such as an interrupt while
				// waiting on the latch.
				exception.set(new HTPException(communicationMode.name() +"aggregation mode send exception", e));
			}
			//回写发送结果至前端
			for (Message sendMsg : messages) {
				// Messages with no registered future are skipped.
				ResultFuture resultFuture = sendResultFutureMap.get(sendMsg.getMsgId());
				if (resultFuture != null) {
					// Marks the future as answered before the result or error is delivered.
					resultFuture.setSendResultOK(true);
					SendResult sendResult = new SendResult();
					// Async callers get onSuccess or onException; sync and one-way callers get a
					// result set through putResult.
					if (resultFuture.isAsync()) {
						if (sendBatchResult.get() != null) {
							// Every message in the group gets the group's status and broker id,
							// paired with its own message id.
							sendResult = new SendResult(sendBatchResult.get().getSendStatus(), sendMsg.getMsgId(), sendBatchResult.get().getBrokerId());
							resultFuture.onSuccess(sendResult);
						} else {
							if (exception.get() == null) {
								// A missing result with no recorded exception still ends in a
								// failure for async callers.
								exception.set(new HTPClientException("Failed to send message", null));
							}
							resultFuture.onException(exception.get());
						}
					} else {
						if (sendBatchResult.get() != null) {
							sendResult.setSendStatus(sendBatchResult.get().getSendStatus());
							sendResult.setBrokerName(sendBatchResult.get().getBrokerId());
						} else {
							// Without a batch result the waiting caller sees SEND_FAILED, with any
							// recorded exception passed alongside.
							sendResult.setSendStatus(SendStatus.SEND_FAILED);
						}
						sendResult.setMsgId(sendMsg.getMsgId());
						resultFuture.putResult(sendResult, exception.get());
					}
				}
			}
		})));
	}

	/**
	 * 聚合消息发送前，针对聚合超时的消息进行预处理，不再重试聚合。
	 * @param messages
	 * @param resultFutureTable
	 * @param communicationMode
	 */
	private void preHandleMessage(List<Message> messages, Map<String, ResultFuture> resultFutureTable, CommunicationMode communicationMode) {
		// Removes messages in place, so the caller's list holds only those still to be sent.
		messages.removeIf(message -> {
			ResultFuture resultFuture = resultFutureTable.get(message.getMsgId());
			// A message without a future is dropped without any notification.
			if (resultFuture == null) {
				return true;
			} else if (resultFuture.isBatchTimeout()) {
				// Sync callers receive SEND_FAILED through putResult, async callers through
				// onSuccess; other modes are only removed.
				if(communicationMode == CommunicationMode.SYNC){
					SendResult sendResult = new SendResult(SendStatus.SEND_FAILED, message.getMsgId());
					resultFuture.putResult(sendResult, null);
				}else if(communicationMode == CommunicationMode.ASYNC){
					resultFuture.onSuccess(new SendResult(SendStatus.SEND_FAILED, message.getMsgId()));
				}
				return true;
			}
			return false;
		});
	}

	@Override
	public int getPutGet() {
		return putGet;
	}

	@Override
	public String getProducerGroupName() {
		return producerGroup;
	}

	public void setProducerGroupName (String producerGroup) {this.producerGroup = producerGroup;}

	@Override
	public ModeType getModeType() {
		return modeType;
	}

	public void setModeType(ModeType modeType) {this.modeType = modeType;}

	@Override
	public String getDomain() {
		return this.getHtpProducer().getDomain();
	}

	@Override
	public String getClusterName() {
		return this.getHtpProducer().getCluster();
	}

	@Override
	public int getRetryTimesWhenSendFailed() {
		return this.getHtpProducer().getRetryTimesWhenSendFailed();
	}

	@Override
	public String getProducerId() {
		return this.producerId;
	}

	@Override
	public void removeProducerTable(TopicBrokerInfo messageQueue) {
		// Unregisters the broker using the id of the wrapping HtpProducer, not this instance's
		// producerId.
		this.getmQClientFactory().removeAndUnRegisterBroker(this.getHtpProducer().getProducerId() ,messageQueue);
	}

	@Override
	public ProtocolType getProtocolType() {
		return this.getHtpProducer().getProtocolType();
	}

	@Override
	public int getMaxMessageSize() {
		return maxMsgSize;
	}

	@Override
	public String getNamesrvAddr() {
		return this.getHtpProducer().getNamesrvAddr();
	}

	/**
	 * File sending is not offered here, so the file retry count and timeout are fixed at zero and
	 * the breakpoint state at null.
	 */
	@Override
	public int getRetryTimesWhenSendFileFailed() {
		return 0;
	}

	@Override
	public long getSendFileTimeout() {
		return 0;
	}

	@Override
	public BreakPointState getBreakPointTrans() {
		return null;
	}

	@Override
	public int getUdpMaxMessageSize() {
		return 0;
	}

	@Override
	public ClientRegisterType getClientRegisterType() {
		return clientRegisterType;
	}

	@Override
	public boolean isPublishTopicNeedUpdate(String topic) {
		return this.isPublishTopicNeedUpdateAbstract(topic);
	}

	@Override
	public Set<String> getPublishTopicList() {
		return this.getPublishTopicListAbstract();
	}

	@Override
	public void updateTopicPublishInfo(String topic, Boolean ok) {
		this.updateTopicPublishInfoAbstract(topic,ok);
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setMaxMsgSize(int maxMsgSize) {
		this.maxMsgSize = maxMsgSize;
	}

	public void setMaxBatchSize(int maxBatchSize) {
		this.maxBatchSize = maxBatchSize;
	}

	public long getBatchTimeout() {
		return batchTimeout;
	}

	public void setBatchTimeout(int batchTimeout) {
		this.batchTimeout = batchTimeout;
	}

	public int getSendMsgTimeout() {
		return sendMsgTimeout;
	}

	public void setSendMsgTimeout(int sendMsgTimeout) {
		this.sendMsgTimeout = sendMsgTimeout;
	}

	public long getBatchDelayMs() {
		return batchDelayMs;
	}

	public void setBatchDelayMs(long batchDelayMs) {
		this.batchDelayMs = batchDelayMs;
	}

	/**
	 * Allowed only in CREATE_JUST, because start reads this flag once to decide whether the flush
	 * timer runs.
	 */
	public void setInnerBatch(boolean innerBatch) throws HTPException {
		if(this.getServiceState() != ServiceState.CREATE_JUST){
			throw new HTPClientException("The producer service state not OK, " + this.getServiceState(), null);
		}
		this.innerBatch = innerBatch;
	}
}
