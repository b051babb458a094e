/*
 * Sends request messages to a broker for a TLQClient handle, either on the calling thread or on a
 * thread pool. start moves the state from CREATE_JUST to RUNNING after registering this object
 * with a shared client instance from TLQClientManager. It then either registers with the handle's
 * fixed broker and starts that broker's scheduled task (REQUEST register type), or starts the
 * cluster task keyed by the producer id. sendSync and queued sendAsync tasks both call
 * sendDefaultImpl, which checks that the state is RUNNING, stamps ids on the message, resolves
 * broker info and calls sendKernelImpl, retrying only in SYNC mode. Sends only work after start
 * has succeeded, and shutdown only acts from RUNNING.
 */
package com.pelbevia.client.request;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.producer.SendStatus;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.request.common.RequestCallback;
import com.pelbevia.client.request.common.RequestMessage;
import com.pelbevia.client.request.common.SendRequestResult;
import com.pelbevia.client.request.inner.RequestProducer;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request/ClientID
 */
public class TLQClientImpl implements RequestProducer {

	/**
	 * 服务名称
	 */
	private static final String DEFAULT_SERVICE_NAME = "DEFAULT_SERVICE_NAME";
	private static Logger log = LoggerFactory.getLogger(TLQClientImpl.class);
	/**
	 * 运行状态
	 */
	private ServiceState serviceState = ServiceState.CREATE_JUST;
	/**
	 * 工厂模式
	 */
	private TLQClientInstance mQClientFactory;
	/**
	 * 客户端句柄
	 */
	private TLQClient tlqClient;

	/**
	 * 异步发送线程池队列,默认线程池大小等于cpu个数
	 */
	private final BlockingQueue<Runnable> asyncSenderThreadPoolQueue = new LinkedBlockingQueue<Runnable>(50000);
	/**
	 * 发送线程池
	 */
	private final ExecutorService defaultAsyncSenderExecutor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), Runtime.getRuntime()
			.availableProcessors(), 1000 * 60, TimeUnit.MILLISECONDS, this.asyncSenderThreadPoolQueue, new ThreadFactory() {
		// Counter that gives each pool thread a distinct name suffix, starting at 1.
		private AtomicInteger threadIndex = new AtomicInteger(0);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncRequestSenderFileExecutor_" + this.threadIndex.incrementAndGet());
		}
	});

	/**
	 * Executor set by the caller; while it is null, getAsyncSenderExecutor falls back to the
	 * default pool of one thread per processor with a queue bounded at 50000 tasks.
	 */
	private ExecutorService asyncSenderExecutor;

	/**
	 * The handle is kept because every other method reads its id, broker address, register type,
	 * broker info or retry count.
	 */
	public TLQClientImpl(TLQClient tlqClient) {
		this.tlqClient = tlqClient;
	}

	/**
	 * 客户端启动
	 * 
	 * @param startFactory
	 * @throws TLQClientException
	 */
	public void start(boolean startFactory, ClientConfig clientConfig) throws TLQClientException {
		// Only CREATE_JUST goes on to start; RUNNING, START_FAILED and SHUTDOWN_ALREADY all throw,
		// so start cannot be repeated after a success, a failure or a shutdown.
		switch (this.serviceState) {
		case CREATE_JUST:
			// Outside cluster mode there is no lookup by service name, so a direct broker address
			// must already be set.
			if (!this.tlqClient.isClusterMode() && Validators.isEmpty(this.tlqClient.getBrokerAddr())) {
				log.error("The address of the working node in request answer mode cannot be empty!");
				throw new TLQClientException("The address of the working node cannot be empty!", null);
			}

			// 设置默认域名
			this.tlqClient.setDomain("");
			log.info("the TLQClient [{}] start beginning.", this.tlqClient.getTlqClientId());

			// The state stays START_FAILED while the shared instance is obtained and started. An
			// exception there therefore leaves the object in a state that start rejects.
			this.serviceState = ServiceState.START_FAILED;
			this.mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(clientConfig, this.tlqClient.getClientRegisterType());

			// 注册本类到工厂类
			boolean registerOK = mQClientFactory.registerRequestProducer(this.tlqClient.getTlqClientId(), this);
			// The shared instance refuses a second producer with the same id. The state goes back
			// to CREATE_JUST, so start can be called again after the id is changed.
			if (!registerOK) {
				this.serviceState = ServiceState.CREATE_JUST;
				throw new TLQClientException("The TLQClient requestId [" + this.tlqClient.getTlqClientId() + "] has been created before, specify another name please.", null);
			}

			// The shared instance is started here only when startFactory is true.
			if (startFactory) {
				// 工厂类启动
				mQClientFactory.start();
			}

			log.info("the TLQClient [{}] start OK. ", this.tlqClient.getTlqClientId());

			// The state becomes RUNNING before the broker registration below, so a registration
			// failure there throws while the state is already RUNNING.
			this.serviceState = ServiceState.RUNNING;
			break;
		case RUNNING:
		case START_FAILED:
		case SHUTDOWN_ALREADY:
			throw new TLQClientException("The TLQClient service state not OK, maybe started once, " + this.serviceState, null);
		// For any state not listed, nothing in the switch runs, but the broker registration after
		// the switch still runs.
		default:
			break;
		}
		System.out.println(tlqClient.getClientRegisterType());
		// For the REQUEST register type, start registers at once with the broker info held on the
		// handle and fails if that returns false. For any other type, it only starts the cluster
		// task, and brokers are resolved later, per send, by service name.
		if (ClientRegisterType.REQUEST.equals(tlqClient.getClientRegisterType())) {
			/**
			 * 这里去的是在注册的时候就已经获得的注册过后的brokerinfo，
			 * 
			 * 可能与再去请求有所不同
			 */
			boolean register = registerClientToBroker(tryGetBrokerInfo(new ArrayList<String>()), this);
			if (!register) {
				throw new TLQClientException("The TLQClient requestId[" + this.tlqClient.getTlqClientId() + "] register to broker failed.", null);
			}

			this.mQClientFactory.startRequestWorkScheduledTask(this.tlqClient.getBrokerAddr());
		} else {
			this.mQClientFactory.startRequestClusterWorkScheduledTask(getProducerId());
		}

	}

	/**
	 * Client关闭
	 */
	public void shutdown() {

		// Only RUNNING does any work; every other state is a no-op, so repeated calls do nothing.
		// Order: drop the producer from the shared instance, clear its broker registrations, stop
		// the default pool, then shut down the shared instance.
		switch (this.serviceState) {
		case RUNNING:
			// 从工厂模式里面反注册
			mQClientFactory.unregisterRequestProducer(getProducerId());

			// 本地缓存的brokerinfo也需要清除
			unRegisterClientAllBroker(getProducerId());
			// Only the default pool is shut down; an executor given to setAsyncSenderExecutor is
			// left running.
			defaultAsyncSenderExecutor.shutdown();
			mQClientFactory.shutdown();
			log.info("the TLQClient [{}] shutdown OK", this.getProducerId());
			this.serviceState = ServiceState.SHUTDOWN_ALREADY;

			break;
		default:
			break;
		}
	}

	/**
	 * 同步发送
	 * 
	 * @param msg
	 * @param timeout
	 * @return
	 * @throws TLQClientException
	 * @throws RemotingException
	 * @throws TLQBrokerException
	 * @throws InterruptedException
	 */
	public SendRequestResult sendSync(RequestMessage msg, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
		// Passing this as producerInner means the producer id and retry count come from the
		// handle.
		return this.sendDefaultImpl(msg, CommunicationMode.SYNC, null, timeout, this);
	}

	public ExecutorService getAsyncSenderExecutor() {
		return null == asyncSenderExecutor ? defaultAsyncSenderExecutor : asyncSenderExecutor;
	}

	public void setAsyncSenderExecutor(ExecutorService asyncSenderExecutor) {
		this.asyncSenderExecutor = asyncSenderExecutor;
	}

	/**
	 * 发布消息异步发送
	 * 
	 * @param msg
	 * @param sendCallback
	 * @throws TLQClientException
	 */
	public void sendAsync(final RequestMessage msg, final RequestCallback sendCallback, final long timeout) throws TLQClientException {
		// The start time is taken at submission, so time spent waiting in the queue counts against
		// the timeout. For example, with timeout 3000, a task that starts 3200 ms after submission
		// never sends; its callback gets RemotingTooMuchRequestException. Failures inside the task
		// go to the callback. Only a rejected submission reaches the caller, as
		// TLQClientException.
		final long beginStartTime = System.currentTimeMillis();
		ExecutorService executor = this.getAsyncSenderExecutor();
		final RequestProducer producerInner = this;
		try {
			executor.submit(new Runnable() {
				@Override
				public void run() {
					long costTime = System.currentTimeMillis() - beginStartTime;
					// The comparison is strict: if the whole timeout has already passed while
					// queued, the send is skipped.
					if (timeout > costTime) {
						try {
							sendDefaultImpl(msg, CommunicationMode.ASYNC, sendCallback, timeout, producerInner);
						} catch (Exception e) {
							sendCallback.onException(e);
						}
					} else {
						sendCallback.onException(new RemotingTooMuchRequestException("DEFAULT ASYNC Request send call timeout"));
					}
				}

			});
		} catch (RejectedExecutionException e) {
			throw new TLQClientException("request executor rejected ", e);
		}
	}

	/**
	 * @param msg
	 *            消息
	 * @param communicationMode
	 *            返回值模式
	 * @param sendCallback
	 *            异步模式下回调函数
	 * @param timeout
	 *            发送消息超时时间
	 * @return
	 * @throws TLQClientException
	 * @throws RemotingException
	 * @throws TLQBrokerException
	 * @throws InterruptedException
	 */
	protected SendRequestResult sendDefaultImpl(RequestMessage msg, CommunicationMode communicationMode, RequestCallback sendCallback, final long timeout,
			RequestProducer producerInner) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {

		// The state is checked first, so a message sent before start or after shutdown is neither
		// stamped nor routed.
		this.makeSureStateOK();
		// 检查
		Validators.checkRequestMessage(msg, producerInner);
		// 设置ID
		setMessageInfo(msg, producerInner);
		// 获取路由信息，通过服务名称
		TopicBrokerInfo brokerInfo = this.tryGetBrokerInfo(msg.getSvcnames());
		if (brokerInfo != null) {
			// 发送次数
			int timesTotal = communicationMode == CommunicationMode.SYNC ? producerInner.getRetryTimesWhenSendFailed() + 1 : 1;
			SendRequestResult sendResult = null;

			// Broker info is resolved once before the loop, so every attempt targets the same
			// broker.
			for (int times = 0; times < timesTotal; times++) {
				long beginTimestampPrev = System.currentTimeMillis();
				long endTimestamp = beginTimestampPrev;
				try {
					// 核心在此
					sendResult = this.sendKernelImpl(msg, brokerInfo, communicationMode, sendCallback, timeout, producerInner);
					endTimestamp = System.currentTimeMillis();
					// 不同发送模式，不同判断
					switch (communicationMode) {

					case ASYNC:
					case ONEWAY:
						// ASYNC and ONEWAY return whatever sendKernelImpl gave, without checking
						// its status.
						return sendResult;
					case SYNC:
						// A SYNC result that is null or not SEND_OK only breaks out of the switch,
						// so the loop makes its next attempt.
						if (sendResult != null && sendResult.getSendStatus() == SendStatus.SEND_OK) {
							return sendResult;
						}
						break;
					default:
						break;
					}
				} catch (RemotingException e) {
					endTimestamp = System.currentTimeMillis();
					log.error(String.format("sendRequestKernelImpl exception, retry immediately, retry times: %s, response time: %sms, Broker: %s", times + 1,
							endTimestamp - beginTimestampPrev, brokerInfo), e);
					if (times + 1 < timesTotal) {
						// 重试
						continue;
					}
					throw e;
				} catch (TLQClientException e) {
					endTimestamp = System.currentTimeMillis();
					log.error(String.format("sendRequestKernelImpl exception, retry immediately, retry times: %s, response time: %sms, Broker: %s", times + 1,
							endTimestamp - beginTimestampPrev, brokerInfo), e);
					throw e;
				} catch (TLQBrokerException e) {
					endTimestamp = System.currentTimeMillis();
					log.error(String.format("sendRequestKernelImpl exception, retry immediately, retry times: %s, response time: %sms, Broker: %s", times + 1,
							endTimestamp - beginTimestampPrev, brokerInfo), e);
					// 没注册，故重新注册一次
					if (ResponseCode.CB_REQUESTOR_NOT_REGISTER.getStateCode() == e.getResponseCode()) {
						this.mQClientFactory.removeClientRegisterBrokerTableBroker(producerInner.getProducerId(), brokerInfo);
						if (times + 1 < timesTotal) {
							continue;
						}
					}
					throw e;
				} catch (InterruptedException e) {
					endTimestamp = System.currentTimeMillis();
					log.error(String.format("sendRequestKernelImpl exception, retry immediately, retry times: %s, response time: %sms, Broker: %s", times + 1,
							endTimestamp - beginTimestampPrev, brokerInfo), e);
					throw e;
				}
			}
			// Reached only when every SYNC attempt returned a null or non-OK result; that last
			// result is returned instead of throwing.
			return sendResult;

		} else {
			throw new TLQClientException("broker node information is empty", null);
		}
	}

	/**
	 * 服务器故障权衡使用 无需支持
	 * 
	 * @param srvNameList
	 * @return
	 */
	private TopicBrokerInfo tryGetBrokerInfo(List<String> srvNameList) {
		// REQUEST mode always uses the fixed broker info from the handle and ignores the names.
		// Otherwise the shared instance looks the broker up by service names, and the result may
		// be null.
		if (ClientRegisterType.REQUEST.equals(this.tlqClient.getClientRegisterType())) {
			return this.tlqClient.getBrokerInfo();
		} else {
			return this.mQClientFactory.tryToFindServiceBrokerInfo(srvNameList);
		}
	}

	/**
	 * 设置发送信息相关信息 requesterID，clientID
	 * 
	 * @param msg
	 * @param requestProducer
	 */
	protected void setMessageInfo(RequestMessage msg, RequestProducer requestProducer) {
		// A null message is skipped here, leaving checks on the message to the earlier Validators
		// call.
		if (msg != null) {
			msg.setRequestorID(requestProducer.getProducerId());
			msg.setClientID(this.mQClientFactory.getClientId());
		}
	}

	/**
	 * 消息发送
	 * 
	 * @param msg
	 *            消息
	 * @param mq
	 *            brokerinfo
	 * @param communicationMode
	 *            返回模式
	 * @param sendCallback
	 *            异步回调
	 * @param timeout
	 *            发送超时时间 单位ms
	 * @return
	 * @throws RemotingException
	 * @throws TLQBrokerException
	 * @throws InterruptedException
	 * @throws TLQClientException
	 */
	private SendRequestResult sendKernelImpl(RequestMessage msg, TopicBrokerInfo mq, CommunicationMode communicationMode, RequestCallback sendCallback,
			final long timeout, RequestProducer producerInner) throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException {
		// The start time is taken before address lookup and registration, so their cost is
		// subtracted from the timeout passed on. For example, a timeout of 3000 with 500 ms spent
		// registering leaves 2500.
		long beginStartTime = System.currentTimeMillis();
		// The address is resolved again from the message's service names rather than taken from
		// mq.
		String brokerAddr = IpUtils.getAddr(tryGetBrokerInfo(msg.getSvcnames()));
		if (brokerAddr != null) {
			// 启动检查+信息注册
			if (!this.clientRegisterToBroker(mq, producerInner)) {
				// 同步方式下判断
				if (communicationMode == CommunicationMode.SYNC) {
					log.error("TLQClient [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
					throw new RemotingTooMuchRequestException("TLQClient [" + producerInner.getProducerId() + "] register broker [" + brokerAddr + "] fail !");
				}
			}

			try {
				SendRequestResult sendResult = null;
				// 不同发送模式下操作
				switch (communicationMode) {
				case ASYNC:
					long costTimeAsync = System.currentTimeMillis() - beginStartTime;
					// 超出发送时间
					if (timeout < costTimeAsync) {
						throw new RemotingTooMuchRequestException("request sendKernelImpl call timeout");
					}
					// Only the async call receives the callback and an attempt count of retry
					// count plus one.
					sendResult = this.mQClientFactory.getMQClientAPIImpl().sendRequestMessage(brokerAddr, mq, msg, timeout - costTimeAsync, communicationMode,
							sendCallback, this.mQClientFactory, producerInner.getRetryTimesWhenSendFailed() + 1, producerInner);
					break;
				case ONEWAY:
				case SYNC:
					long costTimeSync = System.currentTimeMillis() - beginStartTime;
					// If elapsed time exceeds the timeout, it throws; if elapsed equals the
					// timeout, it goes ahead with zero time remaining.
					if (timeout < costTimeSync) {

						throw new RemotingTooMuchRequestException("request sendKernelImpl call timeout");
					}
					sendResult = this.mQClientFactory.getMQClientAPIImpl().sendRequestMessage(brokerAddr, mq, msg, timeout - costTimeSync, this.mQClientFactory,
							communicationMode, producerInner);
					break;
				default:
					// The assertion only fires when assertions are enabled; otherwise null is
					// returned.
					assert false;
					break;
				}
				return sendResult;
			} catch (RemotingException e) {
				throw e;
			} catch (TLQBrokerException e) {
				throw e;
			} catch (InterruptedException e) {
				throw e;
			}

		}
		// Reached when no address could be derived from the broker info.
		throw new TLQClientException("The broker info not exist", null);
	}

	/**
	 * 查看本地是否注册
	 */
	@Override
	public synchronized boolean clientRegisterToBroker(TopicBrokerInfo brokerInfo, RequestProducer producerInner) {
		// 本地已经注册了
		if (this.mQClientFactory.checkClientIsRegister(brokerInfo, producerInner.getProducerId())) {
			return true;
		} else {
			// Remote registration is attempted only when the local check says the producer is not
			// registered. The method is synchronized, so calls on this object, such as concurrent
			// async sends, check and register one at a time.
			if (this.mQClientFactory.registerClientRemoteWithLock(brokerInfo, producerInner.getProducerId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getSrvName() {
		// This always returns the same constant, whatever the handle holds.
		return DEFAULT_SERVICE_NAME;
	}

	/**
	 * 判断服务状态
	 * 
	 * @throws TLQClientException
	 */
	private void makeSureStateOK() throws TLQClientException {
		// Every state other than RUNNING is rejected, including after shutdown.
		if (this.serviceState != ServiceState.RUNNING) {
			throw new TLQClientException("The TLQClient service state not OK, " + this.serviceState, null);
		}
	}

	private void unRegisterClientAllBroker(String producerId) {
		// Clearing goes through the shared instance, which holds the producer's broker
		// registration records.
		this.mQClientFactory.unRegisterClientAllBroker(producerId);
	}

	/**
	 * 向broker注册客户端信息
	 * 
	 * @param brokerInfo
	 * @throws TLQClientException
	 */
	private boolean registerClientToBroker(TopicBrokerInfo brokerInfo, RequestProducer producer) throws TLQClientException {
		boolean register = false;
		// Used by start. A null route throws here, whereas clientRegisterToBroker would pass the
		// null to the shared instance. The check-then-register logic is the same, but this method
		// is not synchronized.
		if (brokerInfo == null) {
			throw new TLQClientException("No route info of this TLQClient [" + producer.getProducerId() + "]", null);
		} else {
			if (!this.mQClientFactory.checkClientIsRegister(brokerInfo, producer.getProducerId())) {
				register = this.mQClientFactory.registerClientRemoteWithLock(brokerInfo, producer.getProducerId());
			} else {
				register = true;
			}
		}
		return register;
	}

	@Override
	public String getProducerId() {
		// The producer id is the handle's client id, and it keys every registration with the
		// shared instance.
		return this.tlqClient.getTlqClientId();
	}

	@Override
	public TopicBrokerInfo selectOneMessageQueueForTopicPublishInfo(List<String> srvName) {
		// Delegates to tryGetBrokerInfo, so REQUEST mode returns the fixed broker whatever names
		// are given.
		return tryGetBrokerInfo(srvName);
	}

	@Override
	public int getRetryTimesWhenSendFailed() {
		// Read on each send, so changing the handle's retry count affects later sends.
		return tlqClient.getRetryTimesWhenSendFailed();
	}
}
