package com.pelbevia.v2.client.factory;

import com.pelbevia.v2.client.common.CommunicationMode;
import com.pelbevia.v2.client.common.MessageUtils;
import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.consumer.QueryGroupProgressResult;
import com.pelbevia.v2.client.exception.TLQBrokerException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.message.BatchMessage;
import com.pelbevia.v2.client.message.BuildMessage;
import com.pelbevia.v2.client.message.FileRequest;
import com.pelbevia.v2.client.message.Message;
import com.pelbevia.v2.client.message.MessageRequest;
import com.pelbevia.v2.client.message.QueryGroupProgressRequest;
import com.pelbevia.v2.client.message.SplitFileMessage;
import com.pelbevia.v2.client.producer.SendBatchCallback;
import com.pelbevia.v2.client.producer.SendBatchResult;
import com.pelbevia.v2.client.producer.SendCallback;
import com.pelbevia.v2.client.producer.SendResult;
import com.pelbevia.v2.client.producer.SendStatus;
import com.pelbevia.v2.client.producer.TLQProducerInner;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.producer.TopicPublishInfo;
import com.pelbevia.v2.client.remoting.BaseInvokeCallback;
import com.pelbevia.v2.client.remoting.RemotingClient;
import com.pelbevia.v2.client.remoting.ResponseFuture;
import com.pelbevia.v2.client.remoting.enums.ResponseCode;
import com.pelbevia.v2.client.remoting.enums.ResponseCodeType;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.v2.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.v2.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.v2.client.remoting.netty.ProtocolType;
import com.pelbevia.v2.client.remoting.protocol.RemotingCommand;
import com.pelbevia.v2.client.remoting.version.VersionController;
import com.pelbevia.v2.client.request.common.RequestCallback;
import com.pelbevia.v2.client.request.common.RequestMessage;
import com.pelbevia.v2.client.request.common.SendRequestResult;
import com.pelbevia.v2.client.request.inner.RequestProducer;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Client-side wrapper that builds broker requests, applies version control, encodes them to
 * RemotingCommand and sends them over the shared RemotingClient in oneway, sync or async mode.
 */
public class TLQClientAPIImpl {
    private static final Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);

    private final RemotingClient remotingClient;
    private final ClientConfig clientConfig;
    private final VersionController versionController;

    /**
     * 获取消息消费进度
     */
    public QueryGroupProgressResult getConsumerProgress(String addr, String domainName, String topicName,
               String groupName, long timeoutMillis) throws InterruptedException, RemotingTimeoutException,
            RemotingSendRequestException, RemotingConnectException, TLQBrokerException, TLQClientException {

        // Command type 2039 and the configured username and password are set before versionControl
        // and encoding, because the encoder reads the finished request. Fields set after line 67
        // would not be sent.
        QueryGroupProgressRequest commonMessage = MessageUtils.getQueryGroupProgressRequest(domainName,topicName,groupName);
        commonMessage.setCommandType(2039);
        commonMessage.setUsername(clientConfig.getUsername());
        commonMessage.setPassword(clientConfig.getPassword());
        versionController.versionControl(commonMessage, addr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        // Blocks for up to timeoutMillis. Timeout, send and connect failures surface as the
        // declared remoting exceptions rather than a null response.
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        return processQueryGroupProgressResponse(response);
    }

    /**
     * 获取消息消费进度响应处理
     */
    public QueryGroupProgressResult processQueryGroupProgressResponse(RemotingCommand response) throws TLQBrokerException {
        QueryGroupProgressResult queryGroupProgressResult  = new QueryGroupProgressResult();
        SendStatus sendStatus = SendStatus.SEND_OK;
        if (ResponseCode.SUCCESS.getStateCode() == response.getStatusCode()) {
            new ArrayList<>();
            sendStatus = SendStatus.SEND_OK;
        }
        throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode()));
    }

    /**
     * 发送请求消息同步处理方法
     */
    private SendRequestResult sendRequestMessageSync(String addr, RequestMessage msg, long timeoutMillis, RemotingCommand request) throws RemotingException, TLQBrokerException, InterruptedException {
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        // Only the first service name is logged, so msg.getSvcnames() must not be empty, or
        // iterator().next() throws NoSuchElementException.
        log.info("RequestId:[{}],MessageBodyLength:[{}] topic:[{}] ----->Broker:[{}], [{}]",
                msg.getRequestorID(), msg.getBody().length, msg.getSvcnames().iterator().next(), addr, response.getRemark());
        SendRequestResult sendRequestResult = processSendRequestResponse(msg, response);
        log.info("ServerId:[{}],ResponseMessageLength:[{}]<------Broker:[{}]", sendRequestResult.getRequestorID(), sendRequestResult.getBody().length, addr);
        return sendRequestResult;
    }

    /**
     * 发送请求消息时响应处理
     */
    private SendRequestResult processSendRequestResponse(RequestMessage msg, RemotingCommand response) throws TLQBrokerException {
        SendStatus sendStatus = SendStatus.SEND_OK;
        throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode()));
    }

    /**
     * 请求消息处理异常时重试
     */
    private void onRequestExceptionImpl(final RequestMessage msg,
                                 final long timeoutMillis,
                                 final RemotingCommand request,
                                 final RequestCallback sendCallback,
                                 final TLQClientInstance instance,
                                 int timesTotal,
                                 final AtomicInteger curTimes,
                                 final Exception e,
                                 boolean needRetry, RequestProducer producer){
        // The counter is incremented before the limit check, so timesTotal is the number of
        // retries after the first attempt. With timesTotal = 2, calls that see 1 and 2 retry and
        // the call that sees 3 reports the failure.
        int tmp = curTimes.incrementAndGet();
        if (needRetry && tmp <= timesTotal) {
            // Each retry picks the queue and broker address again from the producer's publish
            // info, so a retry can go to a different broker than the failed attempt.
            TopicBrokerInfo messageQueue = producer.selectOneMessageQueueForTopicPublishInfo(msg.getSvcnames());
            String addr = instance.findBrokerAddressInPublish(messageQueue);
            log.info("async request send msg by retry {} times, brokerAddr={}",tmp, addr);
            try {
                sendRequestMessageAsync(addr, messageQueue, msg, timeoutMillis, request, sendCallback, timesTotal, curTimes, instance,producer);
            } catch (InterruptedException e1) {
                // An interrupt while resending is not retried. needRetry = false sends it straight
                // to the callback branch while still counting one attempt.
                onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1, false, producer);
            } catch (RemotingException e1) {
                // A remoting failure during the resend recurses with needRetry = true. The shared
                // curTimes counter bounds the recursion by timesTotal.
                onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1, true, producer);
            }
        } else {
            try {
                // Exceptions thrown by the user callback are swallowed so they cannot escape into
                // the retry or I/O thread.
                sendCallback.onException(e);
            } catch (Exception ignored) {
            }
        }
    }

    public SendBatchResult sendBatchMessage(String addr, String brokerName, final TopicBrokerInfo brokerInfo, final BatchMessage message,
                                    final long timeoutMillis, CommunicationMode communicationMode, final SendBatchCallback sendCallback, final TopicPublishInfo topicPublishInfo,
                                    final TLQClientInstance instance,
                                    final int retryTimesWhenSendFailed, TLQProducerInner producer) throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException {
        // Start time for the timeout budget. Building and encoding the batch counts against
        // timeoutMillis.
        long beginStartTime = System.currentTimeMillis();
        String domain = producer.getDomain();
        MessageRequest commonMessage = MessageUtils.buildBatchMessage(message, domain, clientConfig);
        versionController.versionControl(commonMessage, addr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        //如果是UDP通讯方式则发送消息都是ONEWAY方式
        if(producer.getProtocolType()==ProtocolType.UDP){
            // Over UDP no reply is expected, so SYNC and ASYNC are downgraded to ONEWAY and the
            // method returns null with no SendBatchResult.
            communicationMode=CommunicationMode.ONEWAY;
        }
        switch (communicationMode) {
            case ONEWAY:
                remotingClient.invokeOneway(addr, request, timeoutMillis);
                return null;
            case ASYNC:
                AtomicInteger times = new AtomicInteger();
                long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                // Only the time left is passed on. With timeoutMillis = 3000 and 40 ms spent
                // encoding, the async send gets 2960 ms. If encoding took longer than the whole
                // budget, the call fails before anything is sent.
                if (timeoutMillis < costTimeAsync) {
                    throw new RemotingTooMuchRequestException("sendBatchMessage call timeout");
                }
                sendBatchMessageAsync(addr, brokerName, brokerInfo, message, timeoutMillis - costTimeAsync, request, sendCallback, topicPublishInfo, instance,
                        retryTimesWhenSendFailed, times,producer);
                return null;
            case SYNC:
                long costTimeSync = System.currentTimeMillis() - beginStartTime;
                if (timeoutMillis < costTimeSync) {
                    throw new RemotingTooMuchRequestException("sendBatchMessage call timeout");
                }
                // Same budget rule as ASYNC. The remaining time bounds the blocking wait.
                return sendBatchMessageSync(addr, message, timeoutMillis - costTimeSync, request);
            default:
                assert false;
                break;
        }

        return null;
    }

    /**
     * Sends one file chunk synchronously and returns the raw response. The status code is not
     * checked here, so the caller must inspect it.
     */
    public RemotingCommand sendFileMessage(String addr, SplitFileMessage msg, long timeoutMillis, TLQClientInstance instance,int commandType) throws RemotingException, InterruptedException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(commandType);
        buildMessage.setClientId(instance.getClientId());
        FileRequest fileRequest = MessageUtils.bulidFileMessage(msg, buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(fileRequest);
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        return response;
    }

    /**
     * 发送单条消息
     */
    public SendResult sendMessage(final String addr, final TopicBrokerInfo brokerInfo, final Message msg, final long timeoutMillis, final CommunicationMode communicationMode,
                                  final SendCallback sendCallback, final TLQClientInstance instance, final int retryTimesWhenSendFailed, String brokerId, TopicPublishInfo topicPublishInfo,TLQProducerInner producer
    ) throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException {
        // Start of the timeout budget. Building and encoding below are subtracted from
        // timeoutMillis before an ASYNC or SYNC send.
        long beginStartTime = System.currentTimeMillis();
        String producerId = producer.getProducerId();
        String domain = producer.getDomain();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(2004);
        buildMessage.setClientId(instance.getClientId());
        buildMessage.setProducerId(producerId);
        buildMessage.setGroupname(producer.getProducerGroupName());
        buildMessage.setDomain(domain);
        buildMessage.setDeadLetterTopic(clientConfig.getDeadLetterTopic());
        buildMessage.setMaxReconsumeTimes(clientConfig.getMaxReconsumeTimes());
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        // communicationMode is passed to the builder and also set on the built request, so the
        // broker sees the same mode that is used for sending.
        MessageRequest commonMessage = MessageUtils.buildSendMessage(msg, buildMessage, communicationMode);
        commonMessage.setCommunicationMode(communicationMode);
        versionController.versionControl(commonMessage, addr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        //如果是UDP通讯方式直接走UDP方式逻辑
        if(producer.getProtocolType()==ProtocolType.UDP){
            // Over UDP every mode is sent oneway. SEND_OK only means the datagram was handed to
            // the transport, not that a broker stored it.
            switch (communicationMode) {
                case ONEWAY:
                case SYNC:
                    remotingClient.invokeOneway(addr, request, timeoutMillis);
                    return new SendResult(SendStatus.SEND_OK,msg.getMsgId());
                case ASYNC:
                    // For UDP ASYNC the callback is invoked on the calling thread right after the
                    // oneway send. A send failure goes to onException instead of being thrown, and
                    // the method then returns null.
                    try {
                        remotingClient.invokeOneway(addr, request, timeoutMillis);
                        if(null!=sendCallback){
                            sendCallback.onSuccess(new SendResult(SendStatus.SEND_OK,msg.getMsgId(),brokerId));
                        }
                    }catch (Exception e) {
                        if(null!=sendCallback){
                            sendCallback.onException(e);
                        }
                    }
                default:
                    break;
            }

        }else{
            switch (communicationMode) {
                case ONEWAY:
                    remotingClient.invokeOneway(addr, request, timeoutMillis);
                    return new SendResult(SendStatus.SEND_OK,msg.getMsgId());
                case ASYNC:
                    AtomicInteger times = new AtomicInteger();
                    // The async send gets timeoutMillis minus the time already spent. Retries
                    // inside sendMessageAsync use this reduced budget.
                    long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                    if (timeoutMillis < costTimeAsync) {
                        throw new RemotingTooMuchRequestException("sendMessage call timeout");
                    }
                    // A fresh counter per call, so the retryTimesWhenSendFailed limit applies to
                    // this message only.
                    sendMessageAsync(addr, brokerInfo, msg, timeoutMillis - costTimeAsync, request, sendCallback, retryTimesWhenSendFailed,
                            times, brokerId, topicPublishInfo, instance,producer);
                    return null;
                case SYNC:
                    long costTimeSync = System.currentTimeMillis() - beginStartTime;
                    if (timeoutMillis < costTimeSync) {
                        throw new RemotingTooMuchRequestException("sendMessage call timeout");
                    }
                    // Returns the parsed result. Broker error codes arrive as TLQBrokerException
                    // from processSendResponse.
                    return sendMessageSync(addr, msg, timeoutMillis - costTimeSync, request);
                default:
                    assert false;
                    break;
            }
        }
        return null;
    }

    /**
     * 同步方式发送单条消息处理
     */
    public SendResult sendMessageSync(
            final String addr,
            final Message msg,
            long timeoutMillis,
            RemotingCommand request) throws RemotingException, TLQBrokerException, InterruptedException {
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        // msg.getBody() must be non-null, since its length is logged.
        log.info("MessageId:[{}],MessageBodyLength:[{}] topic:[{}] ----->Broker:[{}], [{}]", msg.getMsgId(), msg.getBody().length, msg.getTopic(), addr, response.getRemark());
        return processSendResponse(msg, response);
    }

    /**
     * 发送批量消息同步处理方法
     */
    public SendBatchResult sendBatchMessageSync(final String addr, BatchMessage msg, long timeoutMillis, RemotingCommand request) throws RemotingException, TLQBrokerException, InterruptedException {
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        // The first message's topic is logged, so the batch must contain at least one message. The
        // request opaque serves as the request id in both the log and the result.
        log.info("RequestId:[{}],MessageCollectionSize:[{}] Topic:[{}] ----->Broker:[{}], [{}]", request.getOpaque(), msg.getMessages().size(), ((Message) msg.getMessages().iterator().next()).getTopic(), addr, response.getRemark());
        return processSendBatchResponse(msg, request.getOpaque(), response);
    }

    /**
     * 异步方式发送批量消息处理
     */
    private void sendBatchMessageAsync(final String addr,
                                       final String brokerName,
                                       final TopicBrokerInfo brokerInfo,
                                       final BatchMessage message,
                                       final long timeoutMillis,
                                       final RemotingCommand request,
                                       final SendBatchCallback sendCallback,
                                       final TopicPublishInfo topicPublishInfo,
                                       final TLQClientInstance instance,
                                       final int retryTimesWhenSendFailed,
                                       final AtomicInteger times,
                                       final TLQProducerInner producer
    )
            throws InterruptedException,
            RemotingException {
        // This busy counter is local to one send. It starts from the broker's stored busy count
        // and is written back to brokerInfo when the broker replies busy.
        AtomicInteger busyDelayCount = new AtomicInteger(0);
        // With no broker selected, the failure is reported through the callback as client error
        // 11012 and nothing is sent. sendCallback must be non-null here.
        if (brokerInfo == null) {
            log.error("no available broker!");
            try {
                sendCallback.onException(new TLQClientException(11012, "No available broker nodes!"));
            } catch (Exception ignored) {

            }
            return;
        }

        if (brokerInfo.getBrokerBusy() != 0) {
            // A next-request time of -1 means the broker has not yet answered busy, so the stored
            // count is not carried into this send.
            if (brokerInfo.getNextRequestTime()==-1){
                //broker 还未返回busy状态，不处理
            }else{
                busyDelayCount.set(brokerInfo.getBrokerBusy());
                log.warn("broker {} is busy,busycount[{}],next request at[{}],thread-{}", brokerName, brokerInfo.getBrokerBusy(), brokerInfo.getNextRequestTime(),Thread.currentThread().getName());
                long hasWaitTime = brokerInfo.getNextRequestTime() - System.currentTimeMillis();
                if (hasWaitTime > 0) {
                   //暂时无需做处理；
                }
            }
        }

        remotingClient.invokeAsync(addr, request, timeoutMillis, new BaseInvokeCallback(this) {
            @Override public void onComplete(ResponseFuture responseFuture) {

                // The cost measured from here is subtracted from the retry budget in the failure
                // branches below.
                long beginStartTime = System.currentTimeMillis();
                RemotingCommand response = responseFuture.getResponseCommand();
                // With no callback there is nobody to notify. A reply of any kind only refreshes
                // the broker's latency entry as not isolated.
                if (null == sendCallback && response != null) {
                    //收到异步反馈时表示网络能正常通信
                    producer.updateFaultItem(brokerInfo.getBrokerUniqueId(),
                            System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                    return;
                }
                long cost = System.currentTimeMillis() - beginStartTime;
                if (response != null) {
                    try {
                        SendBatchResult sendResult = processSendBatchResponse(message, request.getOpaque(), response);
                        assert sendResult != null;
                        log.info("requestId:[{}],MessageCollectionSize:[{}] TopicOrQueue:[{}] ----->Broker:[{}],[{}]", request.getOpaque(), message.getMessages().size(), ((Message) message.getMessages().iterator().next()).getTopic(), addr,response.getRemark());
                        sendResult.setBrokerId(brokerName);
                        try {
                            // Exceptions from the user's onSuccess are swallowed, so they cannot
                            // land in the catch below and trigger a resend of a batch that was
                            // accepted.
                            sendCallback.onSuccess(sendResult);
                        } catch (Throwable ignored) {

                        }
                        //收到异步反馈时表示网络能正常通信
                        producer.updateFaultItem(brokerInfo.getBrokerUniqueId(),
                                System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                    } catch (Exception e) {
                        boolean needRetry =false;
                        if(e instanceof TLQBrokerException) {
                            TLQBrokerException brokerException = (TLQBrokerException) e;
                            // An unregistered producer is removed from this broker and retried, so
                            // the next attempt registers again.
                            if(ResponseCode.CB_PRODUCER_NOT_REGISTER.getStateCode()==brokerException.getResponseCode()){
                                //broker 注册信息失效,重试时重新注册
                                instance.removeAndUnRegisterBroker(producer.getProducerId(), brokerInfo);
                                needRetry=true;
                            }
                            // A busy reply raises the broker's stored busy count and goes to the
                            // retry handler. It returns early so the busy state is not cleared
                            // below. needRetry is true here only if the not-registered branch also
                            // matched.
                            if (ResponseCode.CB_RESOURCE_BUSY.getStateCode() == brokerException.getResponseCode()) {
                                busyDelayCount.incrementAndGet();
                                log.warn("broker {} return busy,current busyDelay[{}],thread-{}", brokerName,  busyDelayCount,Thread.currentThread().getName());
                                //handle busy request;
                                brokerInfo.setBrokerBusy(busyDelayCount.get());
                                onBatchExceptionImpl(brokerName, message, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance,
                                        retryTimesWhenSendFailed, times, e, needRetry, producer);
                                return;
                            }

                            //handle return success;
                            log.warn("broker {} return success,clear busy state.", brokerInfo.getBrokerUniqueId());
                            busyDelayCount.set(0);
                            brokerInfo.clearBusyState();
                            //收到异步反馈时表示网络能正常通信
                            producer.updateFaultItem(brokerInfo.getBrokerUniqueId(),
                                    System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
                            onBatchExceptionImpl(brokerName, message, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance,
                                    retryTimesWhenSendFailed, times, e, needRetry,producer);
                        }
                    }
                } else {
                    // No response at all counts as a fault for this broker. The three cases below
                    // differ only in the message, and all ask for a retry.
                    producer.updateFaultItem(brokerInfo.getBrokerUniqueId(),
                            System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
                    if (!responseFuture.isSendRequestOK()) {
                        TLQClientException ex = new TLQClientException("sendBatchMessageAsync request failed", responseFuture.getCause());
                        onBatchExceptionImpl(brokerName, message, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    } else if (responseFuture.isTimeout()) {
                        TLQClientException ex = new TLQClientException("sendBatchMessageAsync wait response timeout " + responseFuture.getTimeoutMillis() + "ms",
                                responseFuture.getCause());
                        onBatchExceptionImpl(brokerName, message, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    } else {
                        TLQClientException ex = new TLQClientException("sendBatchMessageAsync unknow reseaon", responseFuture.getCause());
                        onBatchExceptionImpl(brokerName, message, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance,
                                retryTimesWhenSendFailed, times, ex, true, producer);
                    }
                }
            }
        });
    }
}
