/*
 * Adapts a TLQTopicProducer configuration object to the sending machinery inherited from
 * TLQProducerAbstract, and passes itself as the TLQProducerInner on every start, shutdown and send
 * call. The inherited code then reads producer group, domain, retry counts, size limits, protocol
 * and timeouts back through the overridden getters. These getters read the wrapped producer on
 * each call rather than copying its values. The send variants differ only in the CommunicationMode
 * or async path they choose. Batch sends validate the whole collection before anything is sent.
 */
package com.pelbevia.client.producer.topic;

import com.pelbevia.client.common.BreakPointState;
import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendBatchCallback;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendFileCallback;
import com.pelbevia.client.producer.SendFileResult;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.TLQProducerAbstract;
import com.pelbevia.client.producer.TLQProducerInner;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class TLQTopicProducerImpl extends TLQProducerAbstract implements TLQProducerInner {
    private static Logger log = LoggerFactory.getLogger(TLQTopicProducerImpl.class);
    /**
     * Holds the user-facing configuration; it is final and set once by the constructor, so every
     * getter below reflects that object's current settings.
     */
    private final TLQTopicProducer tlqTopicProducer;

    public TLQTopicProducerImpl(TLQTopicProducer tlqTopicProducer) {
        this.tlqTopicProducer = tlqTopicProducer;
    }

    //启动MQClientInstance实例生产者组
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Hands the wrapped producer's client config and this instance to the inherited startup,
        // so startup works against this producer's settings.
        start(true,tlqTopicProducer.getClientConfig(),this);
    }

    //停止生产者
    public void shutdown() {
        // Passes the inherited async sender executor, which is the same one handed to the
        // deprecated synchronous multi-file send.
        shutdown(true,this,getAsyncSenderExecutor());
    }

    //发送同步消息
    public SendResult send(Message msg, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // No callback is passed for SYNC; the result comes back as the return value of the
        // inherited send path.
        return this.sendDefaultImpl(msg, CommunicationMode.SYNC, null, timeout,this);
    }

    //发送单向消息
    public SendResult sendOneway(Message msg, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // ONEWAY goes through the same inherited path as SYNC, so it still returns a SendResult;
        // that path decides what the result holds.
        return this.sendDefaultImpl(msg, CommunicationMode.ONEWAY, null, timeout,this);
    }

    //发送异步消息
    public void send(Message msg, SendCallback sendCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException {
        // Returns nothing; the inherited async path delivers the outcome to sendCallback.
        this.sendAsync(msg, sendCallback, timeout,this);
    }

    //发送同步文件
    public SendFileResult sendFile(FileMessage message, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException{
        // Note the argument order here: the producer comes before timeout, unlike in
        // sendDefaultImpl.
        return this.sendFileDefaultImpl(message, CommunicationMode.SYNC, null,this,timeout);
    }

    //发送异步文件
    public void sendFile(FileMessage message,SendFileCallback callback, long timeout) throws TLQClientException{
        this.sendFileAsync(message, callback,timeout,this);
    }

    //发送同步文件
    @Deprecated
    public SendFileResult sendMultiFile(FileMessage message, long timeout) throws Exception {
        // Unlike sendFile, the synchronous multi-file path also receives the async sender
        // executor.
        return this.sendMultiFileDefaultImpl(message,CommunicationMode.SYNC,null,this,this.getAsyncSenderExecutor(),timeout);
    }

    //发送异步文件
    @Deprecated
    public void sendMultiFile(FileMessage message, SendFileCallback callback, long timeout) throws Exception {
        this.sendMultiFileAsync(message, callback,timeout,this);
    }

    //发送批量同步消息
    public SendBatchResult sendBatch(Collection<Message> msgs,long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Validation time counts against the caller's timeout: with a timeout of 3000 ms and
        // validation taking 40 ms, the batch itself gets 2960 ms.
        long beginStartTime = System.currentTimeMillis();
        Validators.checkBatchMessage(msgs,this);
        long costTime = System.currentTimeMillis() - beginStartTime;
        // Throws only when validation alone took longer than the timeout; if costTime equals
        // timeout, the send still proceeds with 0 ms left.
        if(timeout < costTime){
            throw new RemotingTooMuchRequestException("sendBatch call timeout");
        }
        return this.sendBatchDefaultImpl(msgs, CommunicationMode.SYNC, null, timeout - costTime,this);
    }

    //发送批量异步消息
    public void sendBatch(Collection<Message> msgs, SendBatchCallback sendCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException {
        // The asynchronous batch validates the same way but forwards the full timeout without
        // subtracting validation time.
        Validators.checkBatchMessage(msgs,this);
        this.sendBatchAsync(msgs, sendCallback, timeout,this);
    }

    public void sendBatch(Collection<Message> msgs, SendBatchCallback sendCallback, long timeout, BrokerSelector brokerSelector) throws TLQClientException, RemotingException, InterruptedException {
        Validators.checkBatchMessage(msgs,this);
        // A null brokerSelector becomes Optional.empty(), so the inherited async path never
        // receives null here.
        this.sendBatchAsync(msgs, sendCallback, timeout,this,Optional.ofNullable(brokerSelector));
    }

    /**
     * Reaches the remoting client through the client factory, so getmQClientFactory must return a
     * non-null factory when this is called.
     */
    public void setCallbackExecutor(final ExecutorService callbackExecutor) {
        //当使用异步模式发送消息时，消息发送方指定的executor
        this.getmQClientFactory().getMQClientAPIImpl().getRemotingClient().setCallbackExecutor(callbackExecutor);
    }

    public TLQTopicProducer getTLQTopicProducer() {
        return tlqTopicProducer;
    }

    //设置是否开启发送延迟容错服务
    public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable) {
        this.getMqFaultStrategy().setSendLatencyFaultEnable(sendLatencyFaultEnable);
    }

    /**
     * The configuration getters from here on read the wrapped TLQTopicProducer on every call, so
     * the inherited send code sees its current values.
     */
    @Override
    public int getPutGet() {
        return this.getTLQTopicProducer().getPutGet();
    }


    //返回生产者的producerGroupName
    @Override
    public String getProducerGroupName() {
        return tlqTopicProducer.getProducerGroup();
    }

    @Override
    public ModeType getModeType() {
        return tlqTopicProducer.getModeType();
    }

    @Override
    public String getDomain() {
        return tlqTopicProducer.getDomain();
    }

    @Override
    public String getClusterName() {
        return tlqTopicProducer.getCluster();
    }

    @Override
    public int getRetryTimesWhenSendFailed() {
        return tlqTopicProducer.getRetryTimesWhenSendFailed();
    }

    @Override
    public String getProducerId() {
        return tlqTopicProducer.getProducerId();
    }

    @Override
    public void removeProducerTable(TopicBrokerInfo messageQueue) {
        // Unregisters the given broker entry through the client factory under this producer's id,
        // which is read from the wrapped producer.
        this.getmQClientFactory().removeAndUnRegisterBroker(tlqTopicProducer.getProducerId(),messageQueue);
    }

    @Override
    public ProtocolType getProtocolType() {
        return this.getTLQTopicProducer().getProtocolType();
    }

    @Override
    public int getMaxMessageSize() {
        return tlqTopicProducer.getMaxMessageSize();
    }

    @Override
    public int getUdpMaxMessageSize() {return tlqTopicProducer.getUdpMaxMessageSize();}

    @Override
    public String getNamesrvAddr() {
        return tlqTopicProducer.getNamesrvAddr();
    }

    @Override
    public int getRetryTimesWhenSendFileFailed() {
        return tlqTopicProducer.getRetryTimesWhenSendFileFailed();
    }

    @Override
    public long getSendFileTimeout() {
        return tlqTopicProducer.getSendFileTimeout();
    }

    @Override
    public BreakPointState getBreakPointTrans() {
        return tlqTopicProducer.getBreakPointTrans();
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        return tlqTopicProducer.getClientRegisterType();
    }

    @Override
    public boolean isPublishTopicNeedUpdate(String topic) {
        // Topic publish bookkeeping lives in the inherited class; these three overrides only
        // expose it through the TLQProducerInner interface.
        return this.isPublishTopicNeedUpdateAbstract(topic);
    }

    @Override
    public Set<String> getPublishTopicList() {
        return this.getPublishTopicListAbstract();
    }

    @Override
    public void updateTopicPublishInfo(String domain, Boolean result) {
        this.updateTopicPublishInfoAbstract(domain,result);
    }



}
