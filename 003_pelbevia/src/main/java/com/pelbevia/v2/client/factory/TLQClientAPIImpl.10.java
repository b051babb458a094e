package com.pelbevia.v2.client.factory;
import com.pelbevia.v2.client.exception.TLQBrokerException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.message.BatchMessage;
import com.pelbevia.v2.client.message.Message;
import com.pelbevia.v2.client.message.TopicMapping;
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
import com.pelbevia.v2.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.v2.client.remoting.protocol.RemotingCommand;
import com.pelbevia.v2.commons.collections.CollectionUtils;
import com.pelbevia.v2.htp.client.proto.ClientBroker;
import com.pelbevia.v2.htp.client.proto.CommonHeader;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class TLQClientAPIImpl {
    private final static Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);

    private final RemotingClient remotingClient;

    private void sendMessageAsync(
        final String addr,
        final TopicBrokerInfo brokerInfo,
        final Message msg,
        final long timeoutMillis,
        final RemotingCommand request,
        final SendCallback sendCallback,
        final int retryTimesWhenSendFailed,
        final AtomicInteger times,
        final String brokerName,
        final TopicPublishInfo topicPublishInfo,
        final TLQClientInstance instance,
        final TLQProducerInner producer
    ) throws InterruptedException, RemotingException {
        // Busy count local to this attempt. It is seeded from the broker and written back when the
        // broker answers busy.
        AtomicInteger busyDelayCount = new AtomicInteger(0);
        // With no broker the send fails at once through the callback, and no retry counter is
        // used.
        if (brokerInfo == null){
            log.error("no available broker!");
            try {
                sendCallback.onException(new TLQClientException(11012,"There are no broker nodes available!"));
            } catch (Exception e1) {
            }
            return;
        }
        // A broker still flagged busy has its count copied into this call's local counter, so a
        // further busy answer increments from the stored value.
        if (brokerInfo.getBrokerBusy() != 0 && brokerInfo.getNextRequestTime() != -1L) {
            busyDelayCount.set(brokerInfo.getBrokerBusy());
            log.warn("broker {} is busy,busycount[{}],next request at[{}],thread-{}", brokerName,brokerInfo.getBrokerBusy(), brokerInfo.getNextRequestTime(),Thread.currentThread().getName());
            if (brokerInfo.getNextRequestTime() - System.currentTimeMillis() > 0) {
            }
        }

        // Sends asynchronously. Success, broker errors and transport failures all arrive in
        // onComplete, and retries are driven from there through onExceptionImpl.
        remotingClient.invokeAsync(addr, request, timeoutMillis, new BaseInvokeCallback(this) {
            @Override
            public void onComplete(ResponseFuture responseFuture) {
                long beginStartTime = System.currentTimeMillis();
                RemotingCommand response = responseFuture.getResponseCommand();
                // With no callback there is nobody to notify. Only the broker's latency is
                // recorded, as a non-fault.
                if (null == sendCallback && response != null) {
                    producer.updateFaultItem(brokerInfo.getBrokerUniqueId(), System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                    return;
                }
                // beginStartTime is read just above, so cost is the time spent in this handler
                // only. It is taken off timeoutMillis for each retry.
                long cost = System.currentTimeMillis() - beginStartTime;
                if (response != null) {
                    try {
                        SendResult sendResult = processSendResponse(msg, response);
                        assert sendResult != null;
                        log.info("MessageId:[{}],MessageBodyLength:[{}] Topic:[{}] ----->Broker:[{}],[{}]",
                            msg.getMsgId(),msg.getBody().length,msg.getTopic(), addr,response.getRemark());
                        sendResult.setBrokerName(brokerName);
                        try {
                            sendCallback.onSuccess(sendResult);
                        } catch (Throwable ignored) {
                        }
                        producer.updateFaultItem(brokerInfo.getBrokerUniqueId(), System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                    } catch (Exception e) {
                        boolean needRetry = false;
                        if (e instanceof TLQBrokerException) {
                            TLQBrokerException brokerException = (TLQBrokerException) e;
                            //流控解绑未注册 refresh router
                            if (ResponseCode.CB_PRODUCER_NOT_REGISTER.getStateCode() == brokerException.getResponseCode()) {
                                instance.removeAndUnRegisterBroker(producer.getProducerId(), brokerInfo);
                                needRetry = true;
                            }
                            //broker繁忙
                            if(ResponseCode.CB_RESOURCE_BUSY.getStateCode() == brokerException.getResponseCode()){
                                busyDelayCount.incrementAndGet();
                                log.warn("broker {} return busy,current busyDelay[{}],thread-{}", brokerName, busyDelayCount,Thread.currentThread().getName());
                                brokerInfo.setBrokerBusy(busyDelayCount.get());
                                TLQClientAPIImpl.this.onExceptionImpl(brokerName, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, e, needRetry, producer);
                                return;
                            }else{
                                log.warn("broker {} return success,clear busy state.", brokerName);
                                busyDelayCount.set(0);
                                brokerInfo.clearBusyState();
                                producer.updateFaultItem(brokerInfo.getBrokerUniqueId(), System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
                                TLQClientAPIImpl.this.onExceptionImpl(brokerName, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, e, needRetry, producer);
                            }
                        }
                    }
                } else {
                    // A missing response always counts as a broker fault. The three branches below
                    // differ only in the message of the exception they hand to onExceptionImpl,
                    // and all of them request a retry.
                    producer.updateFaultItem(brokerInfo.getBrokerUniqueId(), System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
                    if (!responseFuture.isSendRequestOK()) {
                        TLQClientException ex = new TLQClientException("sendMessageAsync request failed", responseFuture.getCause());
                        TLQClientAPIImpl.this.onExceptionImpl(brokerName, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, ex, true, producer);
                    } else if (responseFuture.isTimeout()) {
                        TLQClientException ex = new TLQClientException("sendMessageAsync wait response timeout " +
                            responseFuture.getTimeoutMillis() + "ms", responseFuture.getCause());
                        TLQClientAPIImpl.this.onExceptionImpl(brokerName, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, ex, true, producer);
                    } else {
                        TLQClientException ex = new TLQClientException("sendMessageAsync unknow reseaon", responseFuture.getCause());
                        TLQClientAPIImpl.this.onExceptionImpl(brokerName, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, ex, true, producer);
                    }
                }
            }
        });
    }

    private void onBatchExceptionImpl(
        final String brokerName,
        final BatchMessage msg,
        final long timeoutMillis,
        final RemotingCommand request,
        final SendBatchCallback sendCallback,
        TopicPublishInfo topicPublishInfo,
        final TLQClientInstance instance,
        final int timesTotal,
        final AtomicInteger curTimes,
        final Exception e,
        final boolean needRetry,
        final TLQProducerInner producer) {
        // Retries a failed async batch send on a freshly chosen broker, or hands the error to the callback
        int tmp = curTimes.incrementAndGet();

        // Same budget rule as the single-message path. curTimes is shared across every nested
        // call, so a send that fails three times in a row with timesTotal 2 ends in onException on
        // the third pass.
        if (needRetry && tmp <= timesTotal) {
            String retryBrokerName = brokerName;
            TopicBrokerInfo messageQueue = null;
            // tmp is always at least 1 after incrementAndGet from a non-negative counter, so every
            // retry rebuilds the route from the name server before a broker is chosen again.
            if (tmp > 0) {
                topicPublishInfo = forceUpdateRouteInfo(topicPublishInfo, instance, producer, msg.getMessages().iterator().next().getTopic());
            }
            if (null != topicPublishInfo && topicPublishInfo.ok()) {
                TopicBrokerInfo mqChosen = producer.selectOneMessageQueueForTopicPublishInfo(
                    topicPublishInfo, brokerName);
                if (mqChosen == null) {
                    log.error("no available broker!");
                    try {
                        sendCallback.onException(new TLQClientException(11012,"No available broker nodes!"));
                    } catch (Exception e1) {
                    }
                    return;
                }
                messageQueue = mqChosen;
                retryBrokerName = String.valueOf(messageQueue.getBrokerName());
                //所有Broker繁忙、不可用
                if (messageQueue.getBrokerBusy() != 0 && messageQueue.getNextRequestTime() != -1L) {
                    if (topicPublishInfo.allBusyFlag()) {
                        handleBusyBroker(sendCallback);
                        return;
                    }
                    TLQClientAPIImpl.this.onBatchExceptionImpl(retryBrokerName, msg,
                            timeoutMillis, request,
                            sendCallback, topicPublishInfo, instance,
                            timesTotal, curTimes, e, true,producer);
                }
            } else {
                TLQClientAPIImpl.this.onBatchExceptionImpl(retryBrokerName, msg,
                        timeoutMillis, request,
                        sendCallback, topicPublishInfo, instance,
                        timesTotal, curTimes, e, true,producer);
            }
            // Same as the single-message path: a null messageQueue here means no broker was taken
            // from the route, and the callback is told that no broker nodes are available.
            if(messageQueue==null){
                handleNoAvailableBroker(sendCallback);
                return;
            }
            String addr = instance.findBrokerAddressInPublish(messageQueue);
            log.info("async batchSend msg by retry {} times.  brokerAddr={}, brokerId={}",
                    tmp, addr, retryBrokerName);
            try {
                sendBatchMessageAsync(addr, retryBrokerName, messageQueue, msg,
                        timeoutMillis, request,
                        sendCallback, topicPublishInfo, instance,
                        timesTotal, curTimes,producer);
            } catch (InterruptedException e1) {
                onBatchExceptionImpl(retryBrokerName, msg,
                        timeoutMillis, request, sendCallback,
                        topicPublishInfo, instance,
                        timesTotal, curTimes, e1, false,producer);
            } catch (RemotingTooMuchRequestException e1) {
                onBatchExceptionImpl(retryBrokerName, msg,
                        timeoutMillis, request, sendCallback,
                        topicPublishInfo, instance,
                        timesTotal, curTimes, e1, true,producer);
            } catch (RemotingException e1) {
                // A remoting failure marks the broker faulty with a fixed latency of 3000 ms
                // before retrying, which steers selection away from it.
                producer.updateFaultItem(messageQueue.getBrokerUniqueId(), 3000L, true);
                onBatchExceptionImpl(retryBrokerName, msg,
                        timeoutMillis, request, sendCallback,
                        topicPublishInfo, instance,
                        timesTotal, curTimes, e1, true,producer);
            }
        } else {
                try {
                    sendCallback.onException(e);
                } catch (Exception radomException) {
                }
        }
    }
    /**
     * Fails the batch with CB_RESOURCE_BUSY and the broker remark for that code. Exceptions thrown
     * by the callback are swallowed.
     */
    private void handleBusyBroker(SendBatchCallback sendCallback) {
        log.error("broker all busy!");
        try {
            sendCallback.onException(new TLQBrokerException(ResponseCode.CB_RESOURCE_BUSY.getStateCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,ResponseCode.CB_RESOURCE_BUSY.getStateCode())));
        } catch (Exception ignored) {
        }
    }
    private void handleNoAvailableBroker(SendBatchCallback sendCallback) {
        log.error("no available broker!");
        try {
            sendCallback.onException(new TLQClientException(11012,"No available broker nodes!"));
        } catch (Exception radomException) {
        }
    }
    private void onDelayExceptionImpl(
        final String brokerId,
        final Message msg,
        final long timeoutMillis,
        final RemotingCommand request,
        final SendCallback sendCallback,
        final TopicPublishInfo topicPublishInfo,
        final int timesTotal,
        final AtomicInteger curTimes,
        final TLQClientInstance instance,
        final TLQBrokerException e,
        final TLQProducerInner producer
    ) throws TLQBrokerException {
        // Picks a broker for a delayed message, skipping brokerId, and sends it once. Send
        // failures go into the normal onExceptionImpl retry path.
        String retryBrokerName = null;
        TopicBrokerInfo messageQueue = null;

        if (null != topicPublishInfo) {
            TopicBrokerInfo mqChosen = producer.selectBrokerForDelay(topicPublishInfo, brokerId);
            messageQueue = mqChosen;
        }

        // messageQueue stays null when topicPublishInfo is null. The busy check compares the
        // ordinal of CB_RESOURCE_BUSY, not its state code, with the response code and then
        // rethrows it to the caller.
        if (messageQueue.getBrokerBusy() != 0 && messageQueue.getNextRequestTime() != -1L) {
            if (ResponseCode.CB_RESOURCE_BUSY.ordinal() == e.getResponseCode()) {
                log.error("broker all busy!");
                throw new TLQBrokerException(e.getResponseCode(), e.getErrorMessage());
            }
        }
        retryBrokerName = String.valueOf(messageQueue.getBrokerName());

        String addr = instance.findBrokerAddressInPublish(messageQueue);
        try {
            sendMessageAsync(addr, messageQueue, msg, timeoutMillis,
                request, sendCallback, timesTotal,
                curTimes, retryBrokerName, topicPublishInfo, instance,producer);
        } catch (InterruptedException e1) {
            onExceptionImpl(retryBrokerName, msg,
                timeoutMillis, request, sendCallback,
                topicPublishInfo, instance,
                timesTotal, curTimes, e1, false ,producer);
        } catch (RemotingConnectException e1) {
            producer.updateFaultItem(messageQueue.getBrokerUniqueId(), 3000L, true);
            onExceptionImpl(retryBrokerName, msg,
                timeoutMillis, request, sendCallback,
                topicPublishInfo, instance,
                timesTotal, curTimes, e1, true,producer);
        } catch (RemotingTooMuchRequestException e1) {
            onExceptionImpl(retryBrokerName, msg, timeoutMillis,
                request, sendCallback, topicPublishInfo,
                instance, timesTotal, curTimes, e1, true,producer);
        } catch (RemotingException e1) {
            producer.updateFaultItem(messageQueue.getBrokerUniqueId(), 3000L, true);
            onExceptionImpl(retryBrokerName, msg,
                timeoutMillis, request, sendCallback,
                topicPublishInfo, instance,
                timesTotal, curTimes, e1, true,producer);
        }
    }



    private void onExceptionImpl(
        final String brokerName,
        final Message msg,
        final long timeoutMillis,
        final RemotingCommand request,
        final SendCallback sendCallback,
        TopicPublishInfo topicPublishInfo,
        final TLQClientInstance instance,
        final int timesTotal,
        final AtomicInteger curTimes,
        final Exception e,
        final boolean needRetry,
        final TLQProducerInner producer){

        // Retries a failed async send on a freshly chosen broker, or hands the error to the callback
            int tmp = curTimes.incrementAndGet();
            // A retry happens only when the caller asked for one and the incremented counter is
            // still within timesTotal. With timesTotal 2 and curTimes starting at 0, the second
            // and third failures see 1 and 2 and retry, and the fourth sees 3 and goes to the
            // callback. Because curTimes is shared by every nested call, all retry paths together
            // draw from this one budget.
            if (needRetry && tmp <= timesTotal) {
                String retryBrokerName = brokerName;
                TopicBrokerInfo messageQueue = null;
                // Every retry refreshes the route first. A broker dropped after
                // CB_PRODUCER_NOT_REGISTER or marked faulty is then only chosen again if the fresh
                // route still lists it.
                if (tmp > 0) {
                    topicPublishInfo = forceUpdateRouteInfo(topicPublishInfo, instance, producer, msg.getTopic());
                }
                if (null != topicPublishInfo && topicPublishInfo.ok()) {
                    TopicBrokerInfo mqChosen = producer.selectOneMessageQueueForTopicPublishInfo(
                            topicPublishInfo, brokerName);
                    if (mqChosen == null) {
                        handleNoAvailableBroker(sendCallback);
                        return;
                    }
                    messageQueue = mqChosen;
                    retryBrokerName = String.valueOf(messageQueue.getBrokerName());
                    //所有Broker繁忙、不可用
                    if (messageQueue.getBrokerBusy() != 0 && messageQueue.getNextRequestTime() != -1L) {
                        if (topicPublishInfo.allBusyFlag()) {
                            handleBusyBroker(sendCallback);
                            return;
                        }
                        TLQClientAPIImpl.this.onExceptionImpl(retryBrokerName, msg,
                                timeoutMillis, request,
                                sendCallback, topicPublishInfo, instance,
                                timesTotal, curTimes, e, true ,producer);
                    }
                } else {
                    TLQClientAPIImpl.this.onExceptionImpl(retryBrokerName, msg,
                            timeoutMillis, request,
                            sendCallback, topicPublishInfo, instance,
                            timesTotal, curTimes, e, true ,producer);
                }
                    // This is reached after a recursive call when the route was unusable, because
                    // messageQueue is still null then. It also covers a broker that was chosen
                    // directly, and in that case the send below goes ahead.
                    if(messageQueue==null){
                        handleNoAvailableBroker(sendCallback);
                        return;
                    }
                String addr = instance.findBrokerAddressInPublish(messageQueue);
                log.info("async send msg by retry {} times. topic={}, brokerAddr={}, brokerId={}",
                        tmp, msg.getTopic(), addr, retryBrokerName);
                try {
                    sendMessageAsync(addr, messageQueue, msg,
                            timeoutMillis, request, sendCallback,
                            timesTotal, curTimes, retryBrokerName,
                            topicPublishInfo, instance, producer);
                } catch (InterruptedException e1) {
                    onExceptionImpl(retryBrokerName, msg,
                            timeoutMillis, request, sendCallback,
                            topicPublishInfo, instance,
                            timesTotal, curTimes, e1, false,producer);
                } catch (RemotingTooMuchRequestException e1) {
                    onExceptionImpl(retryBrokerName, msg,
                            timeoutMillis, request, sendCallback,
                            topicPublishInfo, instance,
                            timesTotal, curTimes, e1, true,producer);
                } catch (RemotingException e1) {
                    // A fixed latency of 3000 ms is recorded as a fault so broker selection avoids
                    // this broker on the next try. Too-many-request errors above skip this
                    // penalty.
                    producer.updateFaultItem(messageQueue.getBrokerUniqueId(), 3000L, true);
                    onExceptionImpl(retryBrokerName, msg,
                            timeoutMillis, request, sendCallback,
                            topicPublishInfo, instance,
                            timesTotal, curTimes, e1, true,producer);
                }
            } else {
                // Final failure: the last exception is printed and handed to the callback, and a
                // throwing callback is ignored.
                try {
                    e.printStackTrace();
                    sendCallback.onException(e);
                } catch (Exception radomException) {
                }
            }

    }
    /**
     * Fails the send with CB_RESOURCE_BUSY. Exceptions thrown by the callback are swallowed so the
     * retry thread is not broken.
     */
    private void handleBusyBroker(SendCallback sendCallback) {
        log.error("broker all busy!");
        try {
            sendCallback.onException(new TLQBrokerException(ResponseCode.CB_RESOURCE_BUSY.getStateCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,ResponseCode.CB_RESOURCE_BUSY.getStateCode())));
        } catch (Exception ignored) {
        }
    }
    /**
     * Code 11012 is the one used everywhere in this class for "no broker nodes".
     */
    private void handleNoAvailableBroker(SendCallback sendCallback) {
        log.error("no available broker!");
        try {
            sendCallback.onException(new TLQClientException(11012,"No available broker nodes!"));
        } catch (Exception radomException) {
        }
    }



    /**
     * Builds a producer topic mapping from the producer's own settings, passing null for the third
     * argument, and returns whatever the name server refresh yields. Callers check the result for
     * null and ok().
     */
    private static TopicPublishInfo forceUpdateRouteInfo(TopicPublishInfo topicPublishInfo,
                                                         final TLQClientInstance instance,
                                                         final TLQProducerInner producer,
                                                         final String topicName){
        TopicMapping topicMapping= TopicMapping.getProducerTopicMapping(
                producer.getDomain(),
                producer.getModeType(),
                null,
                producer.getPutGet(),
                producer.getProducerId(),
                producer.getProducerGroupName(),
                producer.getClusterName()
        );
        topicMapping.setTopic(topicName);
        log.warn("force update route info,balanceMode:[{}],topic:[{}],modeType:[{}].", instance.getBalanceMode(),topicName,producer.getModeType());
        topicPublishInfo = instance.updateTopicRouteInfoFromNameServer(topicMapping);
        return topicPublishInfo;
    }

    private SendBatchResult processSendBatchResponse(BatchMessage msg,int requestId,RemotingCommand response)
            throws  TLQBrokerException {
        SendStatus sendStatus = SendStatus.SEND_OK;
        List<SendResult> result=new ArrayList<>();
        if (CommonHeader.StatusCode.SUCCESS.getNumber() == response.getStatusCode()) {
                // A reply whose opaque does not match the request id is treated as a failed batch
                // and is not raised as an error.
                if(requestId!=response.getOpaque()){
                    sendStatus = SendStatus.SEND_FAILED;
                    return new SendBatchResult(sendStatus, String.valueOf(requestId));
                }
                ClientBroker.CbProducerSendMessageResp responseHeader = (ClientBroker.CbProducerSendMessageResp) response.getMessage();
                // A successful status with no entries still counts as a failed send, because there
                // is no per-message result to confirm it.
                if (responseHeader == null || CollectionUtils.isEmpty(responseHeader.getEntriesList())) {
                    sendStatus = SendStatus.SEND_FAILED;
                    return new SendBatchResult(sendStatus, String.valueOf(requestId));
                }

                List<ClientBroker.SendMessageResultEntry> entriesList = responseHeader.getEntriesList();

                //分发全部消息中，找出失败的
                List<ClientBroker.SendMessageResultEntry> failMsg = entriesList.stream().filter(i -> CommonHeader.StatusCode.SUCCESS.getNumber() != i.getStatus()).collect(Collectors.toList());
                if(CollectionUtils.isNotEmpty(failMsg)){
                    sendStatus = SendStatus.SEND_FAILED;
                    return new SendBatchResult(sendStatus, String.valueOf(requestId));
                }
                return new SendBatchResult(sendStatus, String.valueOf(requestId));
        }
        // A status other than SUCCESS becomes a TLQBrokerException carrying the broker's code,
        // which the async handler uses to decide between retry and busy handling.
        throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
    }
    private SendResult processSendResponse(
        final Message msg,
        final RemotingCommand response
    ) throws  TLQBrokerException {
        SendStatus sendStatus = SendStatus.SEND_OK;
        if (CommonHeader.StatusCode.SUCCESS.getNumber() == response.getStatusCode()) {
                ClientBroker.CbProducerSendMessageResp responseHeader = (ClientBroker.CbProducerSendMessageResp) response.getMessage();
                // A null or empty entry list yields SEND_FAILED, not an exception, so the caller's
                // onSuccess is still called, with a failed status.
                if (responseHeader == null || CollectionUtils.isEmpty(responseHeader.getEntriesList())) {
                    sendStatus = SendStatus.SEND_FAILED;
                    return new SendResult(sendStatus, msg.getMsgId());

                }

                List<ClientBroker.SendMessageResultEntry> entriesList = responseHeader.getEntriesList();

                //分发全部消息中，找出失败的
                List<ClientBroker.SendMessageResultEntry> failMsg = entriesList.stream().filter(i -> CommonHeader.StatusCode.SUCCESS.getNumber() != i.getStatus()).collect(Collectors.toList());
                // One failed entry marks the whole result as SEND_FAILED.
                if (CollectionUtils.isNotEmpty(failMsg)) {
                    sendStatus = SendStatus.SEND_FAILED;

                }
                return new SendResult(sendStatus, msg.getMsgId());
        }
        // Thrown for any status other than SUCCESS. sendMessageAsync reads getResponseCode from it
        // to pick its handling.
        throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
    }

}
