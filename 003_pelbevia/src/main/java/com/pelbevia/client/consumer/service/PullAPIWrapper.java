package com.pelbevia.client.consumer.service;

import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullFileCallback;
import com.pelbevia.client.consumer.PullFileResult;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.TLQConsumerPullInner;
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
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds pull, file-pull and download requests for one consumer and sends them through the client
 * factory's remoting API. It also post-processes pull results by stamping relation info and
 * applying SQL92 filtering on the client side.
 */
public class PullAPIWrapper
{
    private static Logger log = LoggerFactory.getLogger(PullAPIWrapper.class);
    private final TLQClientInstance mQClientFactory;
    private final String consumerGroup;

    public PullAPIWrapper(TLQClientInstance mQClientFactory, String consumerGroup) {
        this.mQClientFactory = mQClientFactory;
        this.consumerGroup = consumerGroup;
    }

    /**
     * Pulls from the broker behind topicBrokerInfo at consumerOffset. In sync mode the result is
     * returned; in other modes the outcome is handed to pullCallback by the remoting layer.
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

        // A null or not-ok broker entry fails fast with response code 10005 before any address
        // lookup, so no request is ever sent to an unusable node.
        if ( topicBrokerInfo == null || topicBrokerInfo.ok() == false ) {
            throw new TLQClientException("topic对应的broker节点不可用!", null)
                    .setResponseCode(10005);
        }

        String brokerAddr = mQClientFactory.getAddr(topicBrokerInfo);

        // Queue-mode entries have no topic name, so the queue name is sent in the topic field
        // instead. The same fallback is used in processPullResult, and the two must stay in step.
        String topic = Validators.isEmpty(topicBrokerInfo.getTopicName())?topicBrokerInfo.getQueueName():topicBrokerInfo.getTopicName();
        PullMessageRequest requestHeader = this.getPullMessageRequest(clientId,
                consumerPullInner.getConsumerId(), topic, consumerPullInner.getConsumerGroupName(),
                topicBrokerInfo.getDomain(), pullNum, consumerPullInner.getRecvBufSize(), consumerOffset);

        PullResult pullResult = this.mQClientFactory.getMQClientAPIImpl().pullMessage(brokerAddr, requestHeader,timeoutMillis, communicationMode, pullCallback);
        return pullResult;
    }



    /**
     * File-message variant of pullMessageKernelImpl. Unlike that method it always sends
     * getTopicName() with no queue-name fallback, so it only suits entries that carry a topic
     * name.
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
            // The message guards the null case separately, because the || short-circuit also lets
            // a non-null but not-ok entry reach this line.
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
     * Requests the byte range beginOffset..endOffset of the file identified by fileId and msgId
     * from the broker. This call is synchronous only and has no callback.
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
     * Unlike the other pull methods, the caller supplies topic, group, domain and consumer id
     * directly, and the address is resolved by IpUtils rather than the client factory. This lets a
     * pull target a broker given explicitly.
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
     * The clientId parameter is stored as the request's consumer id. Callers pass their consumerId
     * here.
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
     * Every pull request uses consume flag 0 and queue id 0; only the offset, size and identity
     * fields vary per call.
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

        // An empty domain is left unset rather than sent as an empty string.
        if ( !Validators.isEmpty(domain)) {
            requestHeader.setDomain(domain);
        }

        return requestHeader;
    }

    /**
     * Copies client, group, domain and topic from relationInfo onto the result. With a null
     * relationInfo the result is left untouched. topicBrokerInfo must be non-null whenever
     * relationInfo is.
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
     * Client-side SQL92 filtering runs only for SQL92 subscriptions with a non-empty expression;
     * other statuses and subscription types pass through unchanged.
     */
    public void processFilterPullResult(PullResult pullResult,SubscriptionData subscriptionData){
        if ( subscriptionData!=null
                && "SQL92".equals(subscriptionData.getExpressionType())
                && !Validators.isEmpty(subscriptionData.getExpression())) {

            // The expression is compiled once per pull result rather than once per message.
            Expression expression = ExpressionUtils.genExp(subscriptionData.getExpression());
            ExpressionMessageFilter filter=subscriptionData.getFilter();
            List<MessageExt> tmpList=new ArrayList<>();
            if(PullStatus.FOUND==pullResult.getPullStatus()) {
                for (MessageExt messageExt : pullResult.getMsgFoundList()) {
                    if (filter.isMatchedByMessage(expression, messageExt)) {
                        tmpList.add(messageExt);
                    }
                }
                // If filtering removes every message, the result is reported as NO_NEW_MSG with
                // min and max offsets reset to 0, so callers cannot rely on those offsets to
                // advance past the filtered batch.
                if (tmpList.isEmpty()){
                    pullResult.setPullStatus(PullStatus.NO_NEW_MSG);
                    pullResult.setMinConsumeQueueOffset(0L);
                    pullResult.setMaxConsumeQueueOffset(0L);
                }else {
                    pullResult.setPullStatus(PullStatus.FOUND);
                    // Min and max are recomputed from the surviving messages only. For example, if
                    // offsets 5, 6 and 7 are found and only 6 and 7 match, the result reports min
                    // 6 and max 7.
                    pullResult.setMaxConsumeQueueOffset(getMaxOrMinToList(tmpList,true));
                    pullResult.setMinConsumeQueueOffset(getMaxOrMinToList(tmpList,false));
                }
                pullResult.setMsgFoundList(tmpList);
            }
        }

    }

    /**
     * tmpList must be non-empty, because Collections.max and Collections.min throw
     * NoSuchElementException on an empty list. The only caller checks this first.
     */
    private long getMaxOrMinToList(List<MessageExt> tmpList,boolean isMax) {
        List<Long> consumerOffset= new ArrayList<>();
        for (MessageExt ext :tmpList) {
            consumerOffset.add(ext.getConsumeQueueOffset());
        }
        return isMax?Collections.max(consumerOffset):Collections.min(consumerOffset);
    }
}
