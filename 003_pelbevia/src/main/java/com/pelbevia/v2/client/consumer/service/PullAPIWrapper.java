/*
 * Builds pull and download requests from a broker route and consumer settings, and sends them
 * through the client factory's remote API. Each public entry point first rejects a missing or
 * unusable route, then resolves the broker address and fills a request with the shared header
 * builder. Plain pulls may retry once from the broker's minimum offset under broadcasting. Suspend
 * (long-poll) pulls first send a synchronous query carrying a suspend time, re-query once a second
 * while the topic is reported missing, and then either hand back found messages or fall back to an
 * ordinary pull with suspend set to zero. The asynchronous suspend pull runs that same sequence on
 * a caller-supplied executor and reports every outcome through the callback.
 */
package com.pelbevia.v2.client.consumer.service;

import com.pelbevia.v2.client.common.CommunicationMode;
import com.pelbevia.v2.client.consumer.PullCallback;
import com.pelbevia.v2.client.consumer.PullFileCallback;
import com.pelbevia.v2.client.consumer.PullFileResult;
import com.pelbevia.v2.client.consumer.PullResult;
import com.pelbevia.v2.client.consumer.PullStatus;
import com.pelbevia.v2.client.consumer.TLQConsumerPullInner;
import com.pelbevia.v2.client.consumer.common.ConsumeModel;
import com.pelbevia.v2.client.consumer.common.ConsumerCommon;
import com.pelbevia.v2.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.v2.client.consumer.common.DownloadRequest;
import com.pelbevia.v2.client.consumer.common.DownloadResponse;
import com.pelbevia.v2.client.consumer.common.PullMessageRequest;
import com.pelbevia.v2.client.exception.TLQBrokerException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.factory.TLQClientInstance;
import com.pelbevia.v2.client.message.MessageOffset;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.remoting.common.IpUtils;
import com.pelbevia.v2.client.remoting.enums.ResponseCode;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.v2.client.remoting.version.VersionController;
import com.pelbevia.v2.client.utils.Validators;
import com.pelbevia.v2.htp.client.proto.CommonHeader;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class PullAPIWrapper {

    private static final Logger log = LoggerFactory.getLogger(PullAPIWrapper.class);

    /**
     * Supplies both the broker address lookup and the remote API object that every request in this
     * class goes through.
     */
    private final TLQClientInstance mQClientFactory;
    private final String consumerGroup;

    public PullAPIWrapper(TLQClientInstance mQClientFactory, String consumerGroup) {
        this.mQClientFactory = mQClientFactory;
        this.consumerGroup = consumerGroup;
    }

    public PullResult pullMessageKernelImpl(TopicBrokerInfo topicBrokerInfo, MessageOffset consumerOffset,
                                            String clientId, TLQConsumerPullInner consumerPullInner, int pullNum, CommunicationMode communicationMode,
                                            PullCallback pullCallback) throws TLQClientException, RemotingException,
            TLQBrokerException, InterruptedException {
        // Checked before any address lookup or network call, so an unusable route fails fast with
        // response code 11005 instead of a remote error.
        if (topicBrokerInfo == null || !topicBrokerInfo.ok()) {
            throw new TLQClientException("The broker node corresponding to topic is not available!", null).setResponseCode(
                    11005);
        }
        String brokerAddr = mQClientFactory.getAddr(topicBrokerInfo);

        //如果topicName为空，使用queueName获取当前拉取消息的队列
        String topic = Validators.isEmpty(topicBrokerInfo.getTopicName()) ? topicBrokerInfo.getQueueName() : topicBrokerInfo.getTopicName();
        // The header starts from the shared builder and gets the auto-commit flag, broker name and
        // consume mode added on top.
        PullMessageRequest requestHeader = getPullMessageRequest(clientId, consumerPullInner.getConsumerId(), topic,
                consumerPullInner.getConsumerGroupName(), topicBrokerInfo.getDomain(), pullNum, consumerPullInner.getRecvBufSize(), consumerOffset);
        requestHeader.setAutoCommit(consumerPullInner.autoCommit());
        requestHeader.setBrokerName(topicBrokerInfo.getBrokerName());

        // The consume mode sent to the broker is one integer built from the message model, the
        // pull type and the allocation strategy together.
        int consumeModelInt = ConsumerCommon.getConsumeModelInt(consumerPullInner.getMessageModel(), consumerPullInner.getPullType(), consumerPullInner.getAllocateStrategy());
        requestHeader.setConsumeModeInt(consumeModelInt);
        // The result may come back null; the broadcast check below tests for that and a null
        // result is returned unchanged.
        PullResult pullResult = mQClientFactory.getMQClientAPIImpl().pullMessage(brokerAddr,
                requestHeader, consumerPullInner.getPullTimeoutMs(), communicationMode, pullCallback);

        // 广播消费，当获取消息文件已被删除，需要将消费进度调整到当前broker磁盘上存在的最小偏移量
        if (pullResult != null && pullResult.getPullStatus() == PullStatus.MSG_DELETED && consumerPullInner.getMessageModel().equals(ConsumeModel.BROADCASTING)) {
            // Only under broadcasting does a deleted-message status trigger a retry. The same
            // header is reused with its offset moved to the result's minimum consume offset, and
            // whatever the single retry returns is passed on without further checks.
            log.info("repull offset=" + consumerOffset + " minOffset=" + pullResult.getMinConsumeQueueOffset());
            requestHeader.setOffset(pullResult.getMinConsumeOffset());
            pullResult = mQClientFactory.getMQClientAPIImpl().pullMessage(brokerAddr,
                    requestHeader, consumerPullInner.getPullTimeoutMs(), communicationMode,
                    pullCallback);
        }
        return pullResult;
    }

    public PullResult pullSuspendMessageKernelImpl(TopicBrokerInfo topicBrokerInfo, MessageOffset consumerOffset,
                                                   String clientId, TLQConsumerPullInner consumerPullInner, int pullNum, long suspendTimeout,
                                                   CommunicationMode communicationMode,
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

        long consumerPullTimeoutMillis = consumerPullInner.getPullTimeoutMs();
        // The client timeout must outlast the broker's suspend by two seconds. With a 5000 ms pull
        // timeout and a 4000 ms suspend, 4000 > 3000, so the timeout becomes 6000 ms; with a 2000
        // ms suspend, 2000 > 3000 is false and it stays 5000 ms.
        if (suspendTimeout > (consumerPullTimeoutMillis - 2 * 1000)) {
            consumerPullTimeoutMillis = suspendTimeout + 2 * 1000;
        }
        // The cast binds before the division and the division truncates to whole seconds: 2500 ms
        // gives 2, and anything under 1000 ms gives 0.
        int suspendTimeoutInt = (int) suspendTimeout / 1000;
        requestHeader.setSuspendTimeout(suspendTimeoutInt);
        log.info("start SuspendTimeout Query suspendTimeout=" + suspendTimeoutInt);
        // The query is always synchronous, whatever mode the caller asked for, because its status
        // has to be inspected here before deciding what to do next.
        PullResult queryResult = mQClientFactory.getMQClientAPIImpl().pullMessage(brokerAddr,
                requestHeader, consumerPullTimeoutMillis, CommunicationMode.SYNC,
                pullCallback);
        log.info("-1 SuspendTimeout  Query result = " + queryResult.getStatueCode());
        // On an ACL error the thread sleeps for the whole suspend time before returning that error
        // result, so a caller that loops straight back does not hammer the broker.
        if (queryResult.aclErrorCode()) {
            TimeUnit.MILLISECONDS.sleep(suspendTimeout);
            return queryResult;
        }
        // A topic-not-exist status is polled once a second for up to the suspend time in seconds;
        // any other status passes through unchanged.
        queryResult = topicNotExistSuspend(pullCallback, brokerAddr, requestHeader, consumerPullTimeoutMillis, suspendTimeoutInt, queryResult);
        if (PullStatus.FOUND.equals(queryResult.getPullStatus())) {
            log.info("msg count = " + queryResult.getMsgFoundList().size());
            return queryResult;
        } else {
            // Without found messages, a second, non-suspended pull is sent in the caller's own
            // mode, using the consumer's unextended pull timeout rather than the extended one.
            requestHeader.setSuspendTimeout(0);
            return mQClientFactory.getMQClientAPIImpl().pullMessage(brokerAddr,
                    requestHeader, consumerPullInner.getPullTimeoutMs(), communicationMode,
                    pullCallback);

        }
    }

    /**
     * 下载大文件逻辑
     */
    public PullFileResult pullFileMessageKernelImpl(TopicBrokerInfo topicBrokerInfo, String clientId, TLQConsumerPullInner consumer, int pullNum,
                                                    MessageOffset consumeQueOffset, long timeoutMillis, CommunicationMode communicationMode, PullFileCallback pullFileCallback) throws TLQClientException,
            RemotingException, TLQBrokerException, InterruptedException {
        // The message shows the route's topic name, or the text null when no route was given at
        // all.
        if (topicBrokerInfo == null || !topicBrokerInfo.ok()) {
            throw new TLQClientException("topic[" + (topicBrokerInfo == null ? null : topicBrokerInfo.getTopicName()) + "]对应的broker节点不可用!", null).setResponseCode(
                    11005);
        }
        String brokerAddr = this.mQClientFactory.getAddr(topicBrokerInfo);
        // File pulls use the topic name directly, with no queue-name fallback, and the header gets
        // no auto-commit flag, broker name or consume mode.
        PullMessageRequest requestHeader = getPullMessageRequest(clientId, consumer.getConsumerId(), topicBrokerInfo.getTopicName(),
                consumer.getConsumerGroupName(), topicBrokerInfo.getDomain(), pullNum, consumer.getRecvBufSize(), consumeQueOffset);
        PullFileResult pullResult = mQClientFactory.getMQClientAPIImpl().pullFileMessage(brokerAddr, requestHeader,
                timeoutMillis, communicationMode, pullFileCallback);
        return pullResult;
    }

    /**
     * Requests the byte range from beginOffset to endOffset of one file of a message, addressed by
     * message id, file name and file id, and returns the broker's response as is.
     */
    public DownloadResponse downloadFileRequest(TopicBrokerInfo topicBrokerInfo, String msgId, String fileName, String consumerId, long beginOffset,
                                                long endOffset, long fileId, long timeoutMillis) throws TLQClientException,
            RemotingException, TLQBrokerException, InterruptedException {
        if (topicBrokerInfo == null || !topicBrokerInfo.ok()) {
            throw new TLQClientException("topic[" + (topicBrokerInfo == null ? null : topicBrokerInfo.getTopicName()) + "]对应的broker节点不可用!", null).setResponseCode(
                    11005);
        }
        String brokerAddr = this.mQClientFactory.getAddr(topicBrokerInfo);
        DownloadRequest requestHeader = getDownloadRequest(msgId, fileName, consumerId, beginOffset, endOffset, fileId);
        DownloadResponse response = mQClientFactory.getMQClientAPIImpl().downloadFileMessage(brokerAddr, requestHeader, timeoutMillis);
        return response;
    }

    /**
     * The caller passes in every header field already computed, including the consume-mode
     * integer, so no consumer object is read here. Nothing is returned: whatever pullMessage
     * returns is dropped, so the results can only reach the caller through the callback.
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
            final CommunicationMode communicationMode,
            final PullCallback pullCallback
    ) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {

        if (messageQueue == null || !messageQueue.ok()) {
            throw new TLQClientException("topic[" + topic + "] corresponding broker node is not available!", null).setResponseCode(
                    11005);
        }

        TopicBrokerInfo brokerInfo = messageQueue;
        // The address comes from IpUtils here, not from the client factory as in the methods
        // above.
        String brokerAddr = IpUtils.getAddr(brokerInfo);

        PullMessageRequest requestHeader = getPullMessageRequest(clientId, consumerId, topic, groupName, domain,
                pullNum, recvBufSize, nextOffset);
        requestHeader.setBrokerName(brokerInfo.getBrokerName());
        requestHeader.setConsumeModeInt(consumeModelInt);

        this.mQClientFactory.getMQClientAPIImpl().pullMessage(brokerAddr, requestHeader,
                timeoutMillis, communicationMode, pullCallback);
    }

    public void pullAsyncSuspendMessageKernelImpl(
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
            final CommunicationMode communicationMode,
            final PullCallback pullCallback,
            long suspendTimeout,
            ExecutorService executorService
    ) throws TLQClientException {

        if (messageQueue == null || !messageQueue.ok()) {
            throw new TLQClientException("The topic's corresponding broker node is unavailable!", null).setResponseCode(
                    11005);
        }

        // Taken before submission, so the task can measure how long it waited in the executor's
        // queue.
        long beginStartTime = System.currentTimeMillis();
        try {
            executorService.submit(() -> {
                long costTime = System.currentTimeMillis() - beginStartTime;
                // If queueing has already used up the timeout, no request is sent at all. For
                // example, with timeoutMillis 3000 and a task that starts 3500 ms after
                // submission, the callback receives a RemotingTooMuchRequestException instead.
                if (timeoutMillis > costTime) {
                    try {
                        pullAsyncSuspendImpl(messageQueue, nextOffset, clientId, groupName, topic, domain, consumerId, pullNum, recvBufSize,
                                timeoutMillis, consumeModelInt, communicationMode, pullCallback, suspendTimeout);
                    } catch (Exception e1) {
                        // Any failure inside the task goes to the callback, because nothing reads
                        // the Future that submit returns.
                        pullCallback.onException(e1);
                    }
                } else {
                    pullCallback.onException(new RemotingTooMuchRequestException("DEFAULT ASYNC pull call timeout"));
                }
            });
        } catch (RejectedExecutionException e) {
            // Rejection happens on the calling thread, so it is turned into a checked client
            // exception here rather than sent to the callback.
            throw new TLQClientException("executor rejected ", e);
        }
    }

    /**
     * Performs the suspend-pull sequence on the current thread and sleeps while doing so. It does
     * not check the route itself, so messageQueue must already be non-null; the executor path
     * guarantees this by checking before it submits.
     */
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
            final CommunicationMode communicationMode,
            final PullCallback pullCallback,
            long suspendTimeout
    ) throws InterruptedException, TLQBrokerException, RemotingException, TLQClientException {
        String brokerAddr = IpUtils.getAddr(messageQueue);

        PullMessageRequest requestHeader = getPullMessageRequest(clientId, consumerId, topic, groupName, domain,
                pullNum, recvBufSize, nextOffset);
        requestHeader.setBrokerName(messageQueue.getBrokerName());
        requestHeader.setConsumeModeInt(consumeModelInt);

        // Same timeout extension as the synchronous suspend pull, but based on the timeoutMillis
        // passed in rather than on consumer settings.
        long consumerPullTimeoutMillis = timeoutMillis;
        if (suspendTimeout > (consumerPullTimeoutMillis - 2 * 1000)) {
            consumerPullTimeoutMillis = suspendTimeout + 2 * 1000;
        }
        int suspendTimeoutInt = (int) suspendTimeout / 1000;
        requestHeader.setSuspendTimeout(suspendTimeoutInt);
        log.info("start SuspendTimeout Query suspendTimeout=" + suspendTimeoutInt);
        // Always synchronous, with the same reason as in the synchronous variant: the status
        // decides the next step.
        PullResult queryResult = mQClientFactory.getMQClientAPIImpl().pullMessage(brokerAddr,
                requestHeader, consumerPullTimeoutMillis, CommunicationMode.SYNC,
                pullCallback);
        log.info("-1 SuspendTimeout  Query result = " + queryResult.getStatueCode());
        // Unlike the synchronous variant, the ACL error result is delivered through onSuccess
        // after the sleep, so callbacks must check the result's status themselves.
        if (queryResult.aclErrorCode()) {
            TimeUnit.MILLISECONDS.sleep(suspendTimeout);
            pullCallback.onSuccess(queryResult);
            return;
        }

        //该错误码表示是老版本的Server返回的，睡眠一段时间后再做异步请求
        if (ResponseCode.CB_MSG_WAITACK.getStateCode() == queryResult.getStatueCode() &&
                VersionController.getServerVersion(2034, brokerAddr) == 0) {
            // This sleep happens before the topic check below, so in this case the total delay can
            // be the suspend time plus any polling that follows.
            TimeUnit.MILLISECONDS.sleep(suspendTimeout);
        }

        queryResult = topicNotExistSuspend(pullCallback, brokerAddr, requestHeader, consumerPullTimeoutMillis, suspendTimeoutInt, queryResult);

        // Found messages go to onSuccess directly; any other status leads to a plain pull whose
        // result is left to the caller's mode and callback.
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
     * Sends at most suspendTimeoutInt extra synchronous queries, one second apart, and stops at
     * the first status other than topic-not-exist. With suspendTimeoutInt 3 and the topic never
     * appearing, it makes three more queries over about three seconds and returns the last result;
     * with 0 it makes none and returns the original result.
     */
    private PullResult topicNotExistSuspend(PullCallback pullCallback, String brokerAddr, PullMessageRequest requestHeader, long consumerPullTimeoutMillis,
                                            int suspendTimeoutInt, PullResult queryResult) throws InterruptedException, RemotingException,
            TLQBrokerException, TLQClientException {
        if (CommonHeader.StatusCode.CB_TOPIC_NOT_EXIST.getNumber() == queryResult.getStatueCode()) {
            for (int i = 0; i < suspendTimeoutInt; i++) {
                Thread.sleep(1000);
                // Each retry reuses the same header and the extended timeout, so the suspend time
                // is sent again on every query.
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
     * Copies the arguments into a new download request with no checks; how the range is
     * interpreted is left to the broker.
     */
    private DownloadRequest getDownloadRequest(String msgId, String fileName, String consumerId, long beginOffset, long endOffset,
                                               long fileId) {
        DownloadRequest request = new DownloadRequest();
        request.setMsgId(msgId);
        request.setFileName(fileName);
        request.setConsumerId(consumerId);
        request.setBeginOffset(beginOffset);
        request.setEndOffset(endOffset);
        request.setFileId(fileId);
        return request;

    }

    /**
     * Every pull header built here has consume flag 0 and queue id 0. Callers that need broker
     * name, consume mode or auto-commit set those after this returns.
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
        // An empty or null domain is not written, so the header keeps whatever default it was
        // created with.
        if (!Validators.isEmpty(domain)) {
            requestHeader.setDomain(domain);
        }

        return requestHeader;
    }

    /**
     * Stamps a pull result with the client id, group and domain from the relation info, using the
     * same topic-or-queue-name fallback as the pulls. A null relationInfo leaves the result
     * untouched; otherwise both pullResult and topicBrokerInfo must be non-null.
     */
    public void processPullResult(PullResult pullResult, ConsumerRelationInfo relationInfo, TopicBrokerInfo topicBrokerInfo) {
        if (relationInfo != null) {
            pullResult.setClientId(relationInfo.getClientId());
            pullResult.setGroupName(relationInfo.getConsumerGroup());
            pullResult.setDomain(relationInfo.getDomain());
            String topic = Validators.isEmpty(topicBrokerInfo.getTopicName()) ? topicBrokerInfo.getQueueName() : topicBrokerInfo.getTopicName();
            pullResult.setTopic(topic);
        }
    }
}
