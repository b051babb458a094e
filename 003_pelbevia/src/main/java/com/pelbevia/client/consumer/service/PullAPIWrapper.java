/*
 * Sends pull, file-pull and file-download requests to the broker described by a TopicBrokerInfo,
 * building each request header here and handing it to the client factory's API object. Most entry
 * points first reject a null or not-ok broker info with a TLQClientException carrying a response
 * code. They then resolve the broker address and fill a PullMessageRequest through one of two
 * getPullMessageRequest overloads, which differ in how the offset is stored. The suspend variants
 * make a pull the broker may hold, poll while the topic is reported missing, and finish with a
 * non-held pull unless messages were found; the async variant runs this on an executor and reports
 * only through the callback. processPullResult and processFilterPullResult post-process a returned
 * result, stamping identity fields or applying an SQL92 filter and recomputing offset bounds.
 */
package com.pelbevia.client.consumer.service;

import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullFileCallback;
import com.pelbevia.client.consumer.PullFileResult;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.TLQConsumerInner;
import com.pelbevia.client.consumer.TLQConsumerPullInner;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ConsumerCommon;
import com.pelbevia.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.client.consumer.common.DownloadRequest;
import com.pelbevia.client.consumer.common.DownloadResponse;
import com.pelbevia.client.consumer.common.PullMessageRequest;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.filter.ExpressionMessageFilter;
import com.pelbevia.client.filter.expression.Expression;
import com.pelbevia.client.filter.util.ExpressionUtils;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.version.VersionController;
import com.pelbevia.client.utils.Validators;
import com.pelbevia.htp.client.proto.CommonHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * No method writes a field, and each call builds a fresh request header, so concurrent calls share
 * only the final factory reference.
 */
public class PullAPIWrapper
{
    private static Logger log = LoggerFactory.getLogger(PullAPIWrapper.class);
    /**
     * Supplies both the broker address lookup (getAddr) and the API object that every request in
     * this class goes through.
     */
    private final TLQClientInstance mQClientFactory;
    private final String consumerGroup;

    public PullAPIWrapper(TLQClientInstance mQClientFactory, String consumerGroup) {
        this.mQClientFactory = mQClientFactory;
        this.consumerGroup = consumerGroup;
    }

    /**
     * This overload takes a plain long offset, so the header comes from the long overload of
     * getPullMessageRequest. It sets no auto-commit, broker name or consume model, and fails with
     * code 10005 rather than 11005.
     */
    public PullResult pullMessageKernelImpl(
            final TopicBrokerInfo topicBrokerInfo,
            final long consumerOffset,
            String clientId,
            final TLQConsumerPullInner consumerPullInner,
            final int pullNum,
            final long timeoutMillis,
            final CommunicationMode communicationMode,final PullCallback pullCallback
    ) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {

        if ( topicBrokerInfo == null || topicBrokerInfo.ok() == false ) {
            throw new TLQClientException("topic对应的broker节点不可用!", null)
                    .setResponseCode(10005);
        }

        String brokerAddr = mQClientFactory.getAddr(topicBrokerInfo);

        // Falls back to the queue name when the topic name is empty, so broker info that names
        // only a queue still gives the request a target.
        String topic = Validators.isEmpty(topicBrokerInfo.getTopicName())?topicBrokerInfo.getQueueName():topicBrokerInfo.getTopicName();
        PullMessageRequest requestHeader = this.getPullMessageRequest(clientId,
                consumerPullInner.getConsumerId(), topic, consumerPullInner.getConsumerGroupName(),
                topicBrokerInfo.getDomain(), pullNum, consumerPullInner.getRecvBufSize(), consumerOffset);

        // The communication mode and callback go through unchanged; this method adds no retry and
        // no post-processing.
        PullResult pullResult = this.mQClientFactory.getMQClientAPIImpl().pullMessage(brokerAddr, requestHeader,timeoutMillis, communicationMode, pullCallback);
        return pullResult;
    }



    /**
     * Unlike the message pull above, the topic is taken from getTopicName with no queue-name
     * fallback, and the error message names the topic, or null when topicBrokerInfo itself is
     * null.
     */
    public PullFileResult pullFileMessageKernelImpl(
            final TopicBrokerInfo topicBrokerInfo,
            String clientId,
            final TLQConsumerPullInner consumer,
            final int pullNum,
            final long consumeQueOffset,
            final long timeoutMillis,
            final CommunicationMode communicationMode, final PullFileCallback pullFileCallback
    ) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {

        if ( topicBrokerInfo == null || topicBrokerInfo.ok() == false) {
            throw new TLQClientException("topic["+(topicBrokerInfo == null ? null : topicBrokerInfo.getTopicName())+"]对应的broker节点不可用!", null)
                    .setResponseCode(10005);
        }

        String brokerAddr = mQClientFactory.getAddr(topicBrokerInfo);


        PullMessageRequest requestHeader = this.getPullMessageRequest(clientId,
                consumer.getConsumerId(), topicBrokerInfo.getTopicName(), consumer.getConsumerGroupName(),
                topicBrokerInfo.getDomain(), pullNum, consumer.getRecvBufSize(), consumeQueOffset);

        PullFileResult pullResult = this.mQClientFactory.getMQClientAPIImpl().pullFileMessage(brokerAddr, requestHeader,
                timeoutMillis, communicationMode, pullFileCallback);
        return pullResult;
    }

    /**
     * Takes no communication mode or callback, so the download is one call that returns its
     * DownloadResponse, covering the beginOffset to endOffset range of file fileId for msgId.
     */
    public DownloadResponse downloadFileRequest(
            final TopicBrokerInfo topicBrokerInfo,
            String msgId,
            String fileName,
            String consumerId,
            final long beginOffset,
            final long endOffset,
            final long fileId,
            final long timeoutMillis
            ) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {

        if ( topicBrokerInfo == null || topicBrokerInfo.ok() == false) {
            throw new TLQClientException("topic["+(topicBrokerInfo == null ? null : topicBrokerInfo.getTopicName())+"]对应的broker节点不可用!", null)
                    .setResponseCode(10005);
        }
        String brokerAddr = mQClientFactory.getAddr(topicBrokerInfo);

        DownloadRequest requestHeader = this.getDownloadRequest(msgId,fileName,consumerId, beginOffset, endOffset, fileId);
        DownloadResponse response = this.mQClientFactory.getMQClientAPIImpl().downloadFileMessage(brokerAddr, requestHeader, timeoutMillis);
        return response;
    }

    /**
     * The caller supplies group, topic, domain and consumer id directly instead of a consumer
     * object, and the address is resolved through IpUtils rather than the client factory. The
     * offset travels in the long form, as consumeQueOffset.
     */
    public PullResult pullKernelImpl(
            final TopicBrokerInfo messageQueue,
            final long nextOffset,
            String clientId,
            String groupName,
            String topicOrqueue,
            String domain,
            String consumerId,
            final int pullNum,
            final int recvBufSize,
            final long timeoutMillis,
            final CommunicationMode communicationMode, final PullCallback pullCallback
    ) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {

        if ( messageQueue == null || messageQueue.ok() == false) {
            throw new TLQClientException("topic["+topicOrqueue+"]对应的broker节点不可用!", null)
                    .setResponseCode(10005);
        }

        TopicBrokerInfo brokerInfo = messageQueue;

        String brokerAddr = IpUtils.getAddr(brokerInfo);

        PullMessageRequest requestHeader = this.getPullMessageRequest(clientId,
                consumerId, topicOrqueue, groupName,
                domain, pullNum, recvBufSize, nextOffset);



        PullResult pullResult = this.mQClientFactory.getMQClientAPIImpl().pullMessage(brokerAddr, requestHeader,
                timeoutMillis, communicationMode, pullCallback);
        return pullResult;
    }

    /**
     * Pulls once at consumerOffset, with the consume model and ack mode of the consumer, and pulls
     * again from the broker's minimum offset when a broadcasting consumer finds its messages
     * deleted. It throws code 11005 when topicBrokerInfo is null or not ok.
     */
    public PullResult pullMessageKernelImpl(TopicBrokerInfo topicBrokerInfo, MessageOffset consumerOffset,
                                            String clientId, TLQConsumerPullInner consumerPullInner, int pullNum, long timeoutMillis,
                                            CommunicationMode communicationMode, PullCallback pullCallback) throws TLQClientException, RemotingException,
            TLQBrokerException, InterruptedException {
        if (topicBrokerInfo == null || !topicBrokerInfo.ok()) {
            throw new TLQClientException("The broker node corresponding to topic is not available!", null).setResponseCode(
                    11005);
        }
        String brokerAddr = mQClientFactory.getAddr(topicBrokerInfo);

        //如果topicName为空，使用queueName获取当前拉取消息的队列
        String topic = Validators.isEmpty(topicBrokerInfo.getTopicName()) ? topicBrokerInfo.getQueueName() : topicBrokerInfo.getTopicName();
        PullMessageRequest requestHeader = getPullMessageRequest(clientId, consumerPullInner.getConsumerId(), topic,
                consumerPullInner.getConsumerGroupName(), topicBrokerInfo.getDomain(), pullNum, consumerPullInner.getRecvBufSize(), consumerOffset);
        // Only the MessageOffset request paths set auto-commit and broker name; the long-offset
        // paths above leave both at the header's defaults.
        requestHeader.setAutoCommit(consumerPullInner.autoCommit());
        requestHeader.setBrokerName(topicBrokerInfo.getBrokerName());

        // Folds message model, pull type and allocate strategy into the single int the header
        // carries; the suspend and consumer-based paths compute it the same way.
        int consumeModelInt = ConsumerCommon.getConsumeModelInt(consumerPullInner.getMessageModel(), consumerPullInner.getPullType(), consumerPullInner.getAllocateStrategy());
        requestHeader.setConsumeModeInt(consumeModelInt);
        PullResult pullResult = mQClientFactory.getMQClientAPIImpl().pullMessage(brokerAddr,
                requestHeader, timeoutMillis, communicationMode, pullCallback);

        // 广播消费，当获取消息文件已被删除，需要将消费进度调整到当前broker磁盘上存在的最小偏移量
        if (pullResult != null && pullResult.getPullStatus() == PullStatus.MSG_DELETED && consumerPullInner.getMessageModel().equals(ConsumeModel.BROADCASTING)) {
            log.info("repull offset=" + consumerOffset + " minOffset=" + pullResult.getMinConsumeQueueOffset());
            // The retry reuses the header, changing only the offset to getMinConsumeOffset from
            // the first result. There is a single retry, so a second MSG_DELETED is returned as it
            // is.
            requestHeader.setOffset(pullResult.getMinConsumeOffset());
            pullResult = mQClientFactory.getMQClientAPIImpl().pullMessage(brokerAddr,
                    requestHeader, timeoutMillis, communicationMode,
                    pullCallback);
        }
        return pullResult;
    }

    /**
     * Like pullMessageKernelImpl, but the broker may hold the pull for suspendTimeout while it has
     * no message; a result that is not FOUND is followed by one pull that is answered at once.
     */
    public PullResult pullSuspendMessageKernelImpl(TopicBrokerInfo topicBrokerInfo, MessageOffset consumerOffset,
                                                   String clientId, TLQConsumerPullInner consumerPullInner, int pullNum, long timeoutMillis,
                                                   long suspendTimeout, CommunicationMode communicationMode,
                                                   PullCallback pullCallback) throws TLQClientException, RemotingException,
            TLQBrokerException, InterruptedException {
        if (topicBrokerInfo == null || !topicBrokerInfo.ok()) {
            throw new TLQClientException("The broker node corresponding to topic is not available!", null).setResponseCode(
                    11005);
        }
        String brokerAddr = mQClientFactory.getAddr(topicBrokerInfo);

        //如果topicName为空，使用queueName获取当前拉取消息的队列
        String topic = Validators.isEmpty(topicBrokerInfo.getTopicName()) ? topicBrokerInfo.getQueueName() : topicBrokerInfo.getTopicName();
        PullMessageRequest requestHeader = getPullMessageRequest(clientId, consumerPullInner.getConsumerId(), topic,
                consumerPullInner.getConsumerGroupName(), topicBrokerInfo.getDomain(), pullNum, consumerPullInner.getRecvBufSize(), consumerOffset);
        requestHeader.setAutoCommit(consumerPullInner.autoCommit());
        requestHeader.setBrokerName(topicBrokerInfo.getBrokerName());

        int consumeModelInt = ConsumerCommon.getConsumeModelInt(consumerPullInner.getMessageModel(), consumerPullInner.getPullType(), consumerPullInner.getAllocateStrategy());
        requestHeader.setConsumeModeInt(consumeModelInt);

        // The client must wait at least 2 s longer than the broker may hold the pull. For example,
        // timeoutMillis 10000 with suspendTimeout 9000 gives 9000 > 8000, so the wait becomes
        // 11000; suspendTimeout 5000 keeps 10000.
        long consumerPullTimeoutMillis = timeoutMillis;
        if (suspendTimeout > (consumerPullTimeoutMillis - 2 * 1000)) {
            consumerPullTimeoutMillis = suspendTimeout + 2 * 1000;
        }
        // The cast binds before the division, so suspendTimeout is cut to int first and then
        // divided; 2500 ms gives 2 seconds, and any fraction of a second is dropped.
        int suspendTimeoutInt = (int) suspendTimeout / 1000;
        // A suspendTimeout under 1000 ms sends 0 here, and topicNotExistSuspend then runs no
        // polling round because its loop bound is this same value.
        requestHeader.setSuspendTimeout(suspendTimeoutInt);
        log.info("start SuspendTimeout Query suspendTimeout=" + suspendTimeoutInt);
        // This first pull is always SYNC, whatever communicationMode the caller gave, so its
        // status can be inspected here before any further step.
        PullResult queryResult = mQClientFactory.getMQClientAPIImpl().pullMessage(brokerAddr,
                requestHeader, consumerPullTimeoutMillis, CommunicationMode.SYNC,
                pullCallback);
        log.info("-1 SuspendTimeout  Query result = " + queryResult.getStatueCode());
        // On an ACL error code the thread sleeps the full suspendTimeout before returning the
        // result. Repeated calls against such a broker are therefore spaced by that interval
        // rather than returning at once.
        if (queryResult.aclErrorCode()) {
            TimeUnit.MILLISECONDS.sleep(suspendTimeout);
            return queryResult;
        }
        // May replace queryResult with the result of a later poll when the broker reported the
        // topic as missing.
        queryResult = topicNotExistSuspend(pullCallback, brokerAddr, requestHeader, consumerPullTimeoutMillis, suspendTimeoutInt, queryResult);
        if (PullStatus.FOUND.equals(queryResult.getPullStatus())) {
            log.info("msg count = " + queryResult.getMsgFoundList().size());
            return queryResult;
        } else {
            requestHeader.setSuspendTimeout(0);
            return mQClientFactory.getMQClientAPIImpl().pullMessage(brokerAddr,
                    requestHeader, timeoutMillis, communicationMode,
                    pullCallback);

        }
    }

    /**
     * Pulls for the consumer with the group, topic and domain given, taking the consumer id,
     * buffer size and consume model from the consumer.
     */
    public void pullKernelImpl(
            final TopicBrokerInfo messageQueue,
            final MessageOffset nextOffset,
            final String clientId,
            final TLQConsumerInner consumer,
            final String groupName,
            final String topic,
            final String domain,
            final int pullNum,
            final long timeoutMillis,
            final CommunicationMode communicationMode,
            final PullCallback pullCallback
    ) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Builds the consume model int from the consumer and takes auto-commit from
        // getBrokerAutoAck. Group, topic and domain still come from the parameters.
        int consumeModelInt = ConsumerCommon.getConsumeModelInt(consumer.getMessageModel(), consumer.getPullType(), consumer.getAllocateStrategy());
        this.pullKernelImpl(messageQueue, nextOffset, clientId, groupName, topic, domain, consumer.getConsumerId(),
                pullNum, consumer.getRecvBufSize(), timeoutMillis, consumeModelInt, consumer.getBrokerAutoAck(), communicationMode, pullCallback);
    }

    /**
     * The result of pullMessage is discarded, so the caller learns the outcome only through
     * pullCallback or a thrown exception.
     */
    public void pullKernelImpl(
            final TopicBrokerInfo messageQueue,
            final MessageOffset nextOffset,
            final String clientId,
            final String groupName,
            final String topic,
            final String domain,
            final String consumerId,
            final int pullNum,
            final int recvBufSize,
            final long timeoutMillis,
            final int consumeModelInt,
            final boolean autoCommit,
            final CommunicationMode communicationMode,
            final PullCallback pullCallback
    ) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {

        if (messageQueue == null || !messageQueue.ok()) {
            throw new TLQClientException("topic[" + topic + "] corresponding broker node is not available!", null).setResponseCode(
                    11005);
        }

        TopicBrokerInfo brokerInfo = messageQueue;
        // Unlike the wrapper methods above, this resolves the address through IpUtils and not
        // through the client factory. It sets no suspend.
        String brokerAddr = IpUtils.getAddr(brokerInfo);

        PullMessageRequest requestHeader = getPullMessageRequest(clientId, consumerId, topic, groupName, domain,
                pullNum, recvBufSize, nextOffset);
        requestHeader.setBrokerName(brokerInfo.getBrokerName());
        requestHeader.setConsumeModeInt(consumeModelInt);
        requestHeader.setAutoCommit(autoCommit);

        this.mQClientFactory.getMQClientAPIImpl().pullMessage(brokerAddr, requestHeader,
                timeoutMillis, communicationMode, pullCallback);
    }

    /**
     * Pulls on the executor, letting the broker hold the pull for suspendTimeout. The outcome
     * reaches the caller only through pullCallback. It throws code 11005 when messageQueue is null
     * or not ok.
     */
    public void pullAsyncSuspendMessageKernelImpl(
            final TopicBrokerInfo messageQueue,
            final MessageOffset nextOffset,
            final String clientId,
            final TLQConsumerInner consumer,
            final String topic,
            final int pullNum,
            final long timeoutMillis,
            final CommunicationMode communicationMode,
            final PullCallback pullCallback,
            long suspendTimeout,
            ExecutorService executorService
    ) throws TLQClientException {

        if (messageQueue == null || !messageQueue.ok()) {
            throw new TLQClientException("The topic's corresponding broker node is unavailable!", null).setResponseCode(
                    11005);
        }

        // Taken before submission, so the elapsed time checked inside the task includes the wait
        // in the executor queue.
        long beginStartTime = System.currentTimeMillis();
        try {
            executorService.submit(() -> {
                long costTime = System.currentTimeMillis() - beginStartTime;
                // If the task starts only after timeoutMillis has passed (for example timeout 3000
                // and start after 3200 ms), no request is sent and the callback gets
                // RemotingTooMuchRequestException.
                if (timeoutMillis > costTime) {
                    try {
                        pullAsyncSuspendImpl(messageQueue, nextOffset, clientId, consumer, topic, pullNum,
                                timeoutMillis, communicationMode, pullCallback, suspendTimeout);
                    } catch (Exception e1) {
                        // Every exception from the pull in the task reaches the caller through
                        // onException, not as a throw from this method.
                        pullCallback.onException(e1);
                    }
                } else {
                    pullCallback.onException(new RemotingTooMuchRequestException("DEFAULT ASYNC pull call timeout"));
                }
            });
        } catch (RejectedExecutionException e) {
            // Rejection by the executor is the only failure after the broker check that is thrown
            // back to the caller synchronously.
            throw new TLQClientException("executor rejected ", e);
        }
    }

    /**
     * pullAsyncSuspendImpl for the consumer: the group, domain, consumer id, buffer size and
     * consume model come from it.
     */
    public void pullAsyncSuspendImpl(
            final TopicBrokerInfo messageQueue,
            final MessageOffset nextOffset,
            final String clientId,
            final TLQConsumerInner consumer,
            final String topic,
            final int pullNum,
            final long timeoutMillis,
            final CommunicationMode communicationMode,
            final PullCallback pullCallback,
            long suspendTimeout
    ) throws InterruptedException, TLQBrokerException, RemotingException, TLQClientException {
        // Unlike the consumer overload of pullKernelImpl, group and domain come from the consumer
        // here, not from parameters.
        int consumeModelInt = ConsumerCommon.getConsumeModelInt(consumer.getMessageModel(), consumer.getPullType(), consumer.getAllocateStrategy());
        this.pullAsyncSuspendImpl(messageQueue, nextOffset, clientId, consumer.getConsumerGroupName(), topic,
                consumer.getDomain(), consumer.getConsumerId(), pullNum, consumer.getRecvBufSize(), timeoutMillis,
                consumeModelInt, consumer.getBrokerAutoAck(), communicationMode, pullCallback, suspendTimeout);
    }

    public void pullAsyncSuspendImpl(
            final TopicBrokerInfo messageQueue,
            final MessageOffset nextOffset,
            final String clientId,
            final String groupName,
            final String topic,
            final String domain,
            final String consumerId,
            final int pullNum,
            final int recvBufSize,
            final long timeoutMillis,
            final int consumeModelInt,
            final boolean autoCommit,
            final CommunicationMode communicationMode,
            final PullCallback pullCallback,
            long suspendTimeout
    ) throws InterruptedException, TLQBrokerException, RemotingException, TLQClientException {
        // Precondition: messageQueue is non-null, since it is used here with no check;
        // pullAsyncSuspendMessageKernelImpl performs the ok() check before submitting.
        String brokerAddr = IpUtils.getAddr(messageQueue);

        PullMessageRequest requestHeader = getPullMessageRequest(clientId, consumerId, topic, groupName, domain,
                pullNum, recvBufSize, nextOffset);
        requestHeader.setBrokerName(messageQueue.getBrokerName());
        requestHeader.setConsumeModeInt(consumeModelInt);
        requestHeader.setAutoCommit(autoCommit);

        long consumerPullTimeoutMillis = timeoutMillis;
        if (suspendTimeout > (consumerPullTimeoutMillis - 2 * 1000)) {
            consumerPullTimeoutMillis = suspendTimeout + 2 * 1000;
        }
        int suspendTimeoutInt = (int) suspendTimeout / 1000;
        requestHeader.setSuspendTimeout(suspendTimeoutInt);
        log.info("start SuspendTimeout Query suspendTimeout=" + suspendTimeoutInt);
        PullResult queryResult = mQClientFactory.getMQClientAPIImpl().pullMessage(brokerAddr,
                requestHeader, consumerPullTimeoutMillis, CommunicationMode.SYNC,
                pullCallback);
        log.info("-1 SuspendTimeout  Query result = " + queryResult.getStatueCode());
        // After the sleep, the ACL result is passed to onSuccess, so a callback must read the
        // status code rather than treat onSuccess as meaning messages arrived.
        if (queryResult.aclErrorCode()) {
            TimeUnit.MILLISECONDS.sleep(suspendTimeout);
            pullCallback.onSuccess(queryResult);
            return;
        }

        //该错误码表示是老版本的Server返回的，睡眠一段时间后再做异步请求
        if (CommonHeader.StatusCode.CB_MSG_WAITACK.getNumber() == queryResult.getStatueCode() &&
                VersionController.getServerVersion(2034, brokerAddr) == 0) {
            // The sleep does not end the method; the topic-missing polling and the final pull
            // still follow it.
            TimeUnit.MILLISECONDS.sleep(suspendTimeout);
        }

        queryResult = topicNotExistSuspend(pullCallback, brokerAddr, requestHeader, consumerPullTimeoutMillis, suspendTimeoutInt, queryResult);

        // A FOUND result is handed to onSuccess here. Any other status passes the callback to the
        // final non-held pull, which then delivers the outcome in the caller's communicationMode.
        if (PullStatus.FOUND.equals(queryResult.getPullStatus())) {
            log.info("msg count = " + queryResult.getMsgFoundList().size());
            pullCallback.onSuccess(queryResult);
        } else {
            requestHeader.setSuspendTimeout(0);
            this.mQClientFactory.getMQClientAPIImpl().pullMessage(brokerAddr, requestHeader,
                    timeoutMillis, communicationMode, pullCallback);
        }
    }

    /**
     * Polls once per second, at most suspendTimeoutInt times, while the status is
     * CB_TOPIC_NOT_EXIST, and stops at the first other status. With suspendTimeoutInt 5 that is up
     * to five more SYNC pulls, each still carrying the suspend in the header. If the topic stays
     * missing, the last not-exist result is returned.
     */
    private PullResult topicNotExistSuspend(PullCallback pullCallback, String brokerAddr, PullMessageRequest requestHeader, long consumerPullTimeoutMillis,
                                            int suspendTimeoutInt, PullResult queryResult) throws InterruptedException, RemotingException,
            TLQBrokerException, TLQClientException {
        if (CommonHeader.StatusCode.CB_TOPIC_NOT_EXIST.getNumber() == queryResult.getStatueCode()) {
            for (int i = 0; i < suspendTimeoutInt; i++) {
                Thread.sleep(1000);
                queryResult = mQClientFactory.getMQClientAPIImpl().pullMessage(brokerAddr,
                        requestHeader, consumerPullTimeoutMillis, CommunicationMode.SYNC,
                        pullCallback);
                log.info(i + " SuspendTimeout  Query result = " + queryResult.getStatueCode());
                if (CommonHeader.StatusCode.CB_TOPIC_NOT_EXIST.getNumber() != queryResult.getStatueCode()) {
                    break;
                }
            }
        }
        return queryResult;
    }

    /**
     * The MessageOffset overload stores the offset with setOffset; consume flag and queue id are
     * always 0. The domain is set only when non-empty, otherwise the header keeps its default.
     */
    private PullMessageRequest getPullMessageRequest(String clientId, String consumerId, String topic, String groupName,
                                                     String domain, int pullNum, int recvBufSize, MessageOffset consumeQueOffset) {
        PullMessageRequest requestHeader = new PullMessageRequest();
        requestHeader.setClientId(clientId);
        requestHeader.setConsumerId(consumerId);
        requestHeader.setTopic(topic);
        requestHeader.setGroupName(groupName);
        requestHeader.setPullNum(pullNum);
        requestHeader.setRecvBufSize(recvBufSize);
        requestHeader.setConsumeFlag(0);
        requestHeader.setQueid(0);
        requestHeader.setOffset(consumeQueOffset);
        if (!Validators.isEmpty(domain)) {
            requestHeader.setDomain(domain);
        }

        return requestHeader;
    }

    /**
     * The parameter named clientId is stored as the consumer id; downloadFileRequest passes its
     * consumerId into it.
     */
    private DownloadRequest getDownloadRequest(String msgId,String fileName, String clientId, final long beginOffset, final long endOffset, final long fileId) {
        DownloadRequest request = new DownloadRequest();
        request.setMsgId(msgId);
        request.setFileName(fileName);
        request.setConsumerId(clientId);
        request.setBeginOffset(beginOffset);
        request.setEndOffset(endOffset);
        request.setFileId(fileId);

        return request;
    }

    /**
     * The long overload stores the offset with setConsumeQueOffset instead of setOffset, so the
     * overload a caller reaches decides which header field carries the offset.
     */
    private PullMessageRequest getPullMessageRequest(String clientId, String consumerId, String topic,
                                                     String groupName, String domain, int pullNum, int recvBufSize, long consumeQueOffset) {

        PullMessageRequest requestHeader = new PullMessageRequest();
        requestHeader.setClientId(clientId);
        requestHeader.setConsumerId(consumerId);
        requestHeader.setTopic(topic);
        requestHeader.setGroupName(groupName);
        requestHeader.setPullNum(pullNum);
        requestHeader.setRecvBufSize(recvBufSize);
        requestHeader.setConsumeFlag(0);
        requestHeader.setQueid(0);

        requestHeader.setConsumeQueOffset(consumeQueOffset);

        if ( !Validators.isEmpty(domain)) {
            requestHeader.setDomain(domain);
        }

        return requestHeader;
    }

    /**
     * Does nothing when relationInfo is null. topicBrokerInfo is read only inside the branch, so
     * it must be non-null whenever relationInfo is.
     */
    public void processPullResult(PullResult pullResult, ConsumerRelationInfo relationInfo, TopicBrokerInfo topicBrokerInfo)
    {
        if (relationInfo != null) {
            pullResult.setClientId(relationInfo.getClientId());
            pullResult.setGroupName(relationInfo.getConsumerGroup());
            pullResult.setDomain(relationInfo.getDomain());
            String topic = Validators.isEmpty(topicBrokerInfo.getTopicName())?topicBrokerInfo.getQueueName():topicBrokerInfo.getTopicName();
            pullResult.setTopic(topic);
        }
    }

    /**
     * Acts only on an SQL92 subscription with a non-empty expression and a FOUND result; any other
     * result is left untouched. The expression is rebuilt by genExp on every call.
     */
    public void processFilterPullResult(PullResult pullResult,SubscriptionData subscriptionData){
        if ( subscriptionData!=null
                && "SQL92".equals(subscriptionData.getExpressionType())
                && !Validators.isEmpty(subscriptionData.getExpression())) {

            Expression expression = ExpressionUtils.genExp(subscriptionData.getExpression());
            ExpressionMessageFilter filter=subscriptionData.getFilter();
            List<MessageExt> tmpList=new ArrayList<>();
            if(PullStatus.FOUND==pullResult.getPullStatus()) {
                for (MessageExt messageExt : pullResult.getMsgFoundList()) {
                    if (filter.isMatchedByMessage(expression, messageExt)) {
                        tmpList.add(messageExt);
                    }
                }
                // When no message matches, the result becomes NO_NEW_MSG with both bounds zeroed.
                // Otherwise the bounds come from the kept messages: offsets 10, 11 and 12 with
                // only 11 matching give min = max = 11.
                if (tmpList.isEmpty()){
                    pullResult.setPullStatus(PullStatus.NO_NEW_MSG);
                    pullResult.setMinConsumeQueueOffset(0L);
                    pullResult.setMaxConsumeQueueOffset(0L);
                }else {
                    pullResult.setPullStatus(PullStatus.FOUND);
                    pullResult.setMaxConsumeQueueOffset(getMaxOrMinToList(tmpList,true));
                    pullResult.setMinConsumeQueueOffset(getMaxOrMinToList(tmpList,false));
                }
                // The found list is replaced even when empty, so callers never see the unfiltered
                // messages.
                pullResult.setMsgFoundList(tmpList);
            }
        }

    }

    /**
     * Returns the largest or smallest consume queue offset among the messages. It relies on a
     * non-empty list, as Collections.max and min throw on an empty one; the only caller checks
     * this first.
     */
    private long getMaxOrMinToList(List<MessageExt> tmpList,boolean isMax) {
        List<Long> consumerOffset= new ArrayList<>();
        for (MessageExt ext :tmpList) {
            consumerOffset.add(ext.getConsumeQueueOffset());
        }
        return isMax?Collections.max(consumerOffset):Collections.min(consumerOffset);
    }
}
