/*
 * Request consumer lifecycle and I/O: start validates the configuration, obtains a client
 * instance, registers this consumer locally and with the broker, starts a scheduled task and
 * installs a message processor before entering RUNNING. Sending a response and the sync or async
 * pulls all require RUNNING and resolve the broker the same way: looked up by service name in
 * cluster mode, otherwise taken from the TLQServer configuration. Both pulls read from the
 * processor created in start, so start must complete first. shutdown undoes registration step by
 * step and acts only from RUNNING.
 */
package com.pelbevia.client.request;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.listener.MessageListener;
import com.pelbevia.client.consumer.service.PullAPIWrapper;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.InvokePullCallback;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.request.common.PullRequestCallback;
import com.pelbevia.client.request.common.PullRequestResult;
import com.pelbevia.client.request.common.RequestMessage;
import com.pelbevia.client.request.common.RequestorResp;
import com.pelbevia.client.request.inner.RequestConsumer;
import com.pelbevia.client.request.listener.MessageListenerImpl;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

public class TLQServerImpl implements RequestConsumer {

    private static Logger log = LoggerFactory.getLogger(TLQServerImpl.class);

    /**
     * CREATE_JUST until start, START_FAILED from the moment start begins acquiring the client
     * instance, RUNNING once it completes, SHUTDOWN_ALREADY after shutdown; volatile so isRunning
     * sees changes made under the start/shutdown lock.
     */
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;

    /**
     * Assigned in start and null before it, so anything using it depends on start having run.
     */
    protected TLQClientInstance mQClientFactory;

    protected PullAPIWrapper pullAPIWrapper;

    private final TLQServer tlqServer;

    protected MessageListener messageListenerInner;

    /**
     * Created at the end of start and registered with the client instance; both pull paths read
     * messages from it and shutdown stops it.
     */
    private PullRequestMessageServiceProcessor pullRequestMessageServiceProcessor;

    /**
     * Only read and written through isPause and setPause here; volatile makes a write visible to
     * other threads without locking.
     */
    protected volatile boolean pause = false;


    public TLQServerImpl(TLQServer tlqServer){
        this.tlqServer = tlqServer;
    }

    /**
     * Synchronized with shutdown so state changes never interleave. Only CREATE_JUST gets past the
     * switch; RUNNING, START_FAILED and SHUTDOWN_ALREADY throw, so a second call always fails.
     */
    public synchronized void start(ClientConfig clientConfig) throws TLQClientException {
        switch (this.serviceState){
            case CREATE_JUST:
                //判断brokeraddr是否为空
                if (!tlqServer.isClusterMode() && Validators.isEmpty(tlqServer.getBrokerAddr())){
                    throw new TLQClientException("BrokerAddr cannot be empty!", null);
                }

                //判断svcname
                Validators.checkSvcname(tlqServer.getSvcname());
                tlqServer.setDomain("");

                log.info("the TLQServer [{}] start beginning.", this.getConsumerId());

                // From here any exception leaves START_FAILED, which rejects later start calls.
                this.serviceState = ServiceState.START_FAILED;

                // The manager is keyed by this config and the register type, REQUEST or
                // REPLY_CLUSTER depending on cluster mode.
                this.mQClientFactory = TLQClientManager.getInstance()
                                        .getOrCreateMQClientInstance(clientConfig, this.getClientRegisterType());
                this.pullAPIWrapper = new PullAPIWrapper(mQClientFactory, this.getConsumerGroupName());

                // A consumer id already registered fails here; the state goes back to CREATE_JUST
                // so start can be retried under another id.
                boolean registerOK = mQClientFactory.registerRequestConsumer(this.getConsumerId(), this);
                if (!registerOK) {
                    this.serviceState = ServiceState.CREATE_JUST;
                    throw new TLQClientException("The TLQServer serverId [" + this.getConsumerId()
                            + "] has been created before, specify another name please.", null);
                }
                this.mQClientFactory.start();
                log.info("the TLQServer [{}] start OK", this.getConsumerId());
                break;
            case RUNNING:
            case START_FAILED:
            case SHUTDOWN_ALREADY:
                throw new TLQClientException("The TLQServer service state not OK, maybe started once, " + serviceState, null);
            default:
                break;
        }

        //比较ServerId和BrokerId，如果本地有记录就不需要重新注册。否则需要注册
        boolean register = registerServerAllBroker(getTopicBrokerInfo(),
                this.getConsumerId(), tlqServer.getSvcname());
        // Reached only on the CREATE_JUST path; getTopicBrokerInfo is safe now because
        // mQClientFactory was assigned above. A failure throws while the state is still
        // START_FAILED.
        if (!register){
            throw new TLQClientException("The TLQServer serverId[" + this.getConsumerId() + "] register to broker failed.", null);
        }


        //开启定时任务，集群模式和非集群模式的处理逻辑不同
        if (!tlqServer.isClusterMode()){
            //非集群模式
            this.mQClientFactory.startRequestWorkScheduledTask(IpUtils.getAddr(getTopicBrokerInfo()));
        }else {
            // Cluster mode passes the consumer id, whereas the other branch passes the configured
            // broker's address.
            this.mQClientFactory.startRequestClusterWorkScheduledTask(this.getConsumerId());
        }

        MessageListenerImpl listener = null;
        // The listener is read only here, so registerMessageListener must be called before start
        // to take effect; a listener that is not a MessageListenerImpl makes the cast throw
        // ClassCastException. Without one the processor receives null.
        if(messageListenerInner !=null){
            listener = (MessageListenerImpl) getMessageListenerInner();
        }
        pullRequestMessageServiceProcessor=new PullRequestMessageServiceProcessor(this,listener);
        this.mQClientFactory.registerProcessor(1019,pullRequestMessageServiceProcessor);
        // Set last, so passing isRunning guarantees the processor exists for the pull methods.
        this.serviceState = ServiceState.RUNNING;
    }

    /**
     * Cluster mode (REPLY_CLUSTER) asks the client instance for a broker serving the svcname,
     * which needs mQClientFactory assigned; otherwise the broker info configured on the TLQServer
     * is returned.
     */
    private TopicBrokerInfo getTopicBrokerInfo() {
        return ClientRegisterType.REPLY_CLUSTER.equals(this.getClientRegisterType()) ? this.mQClientFactory.findBrokerForService(this.tlqServer.getSvcname())
                :tlqServer.getBrokerInfo();
    }

    /**
     * In any state but RUNNING nothing happens, so repeated calls do nothing. Order: local
     * unregistration by the passed consumer's id, broker unregistration, processor stop, service
     * unregistration, then client instance shutdown.
     */
    public synchronized void shutdown(RequestConsumer consumer){
        switch (this.serviceState){
            case RUNNING:
                this.mQClientFactory.unregisterRequestConsumer(consumer.getConsumerId());
                //向broker注销该服务
                this.mQClientFactory.unRegisterServerAllBroker(consumer);

                if (pullRequestMessageServiceProcessor!=null){
                    pullRequestMessageServiceProcessor.shutdown();
                }

                this.mQClientFactory.unregisterService(tlqServer.getSvcname());
                this.mQClientFactory.shutdown();
                log.info("the TLQServer [{}] shutdown OK", consumer.getConsumerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
            default:
                break;
        }
    }

    /**
     * Checks state and message, resolves the broker and sends msg to its address with the
     * configured send timeout; a missing broker throws before any network call.
     */
    protected void sendDefaultImpl(RequestorResp msg, RequestConsumer consumer) throws TLQClientException, RemotingException, InterruptedException {
        this.isRunning();
        this.checkRequestMessage(msg,this.tlqServer.getMaxMessageSize());

        TopicBrokerInfo brokerInfo = getTopicBrokerInfo();
        if (null != brokerInfo){
            String brokerAddr = IpUtils.getAddr(brokerInfo);
            this.mQClientFactory.getMQClientAPIImpl().sendRequestRespnse(brokerAddr, msg,
                    this.tlqServer.getSendMsgTimeout());
        }else {
            throw new TLQClientException("the broker info not exist ", null);
        }

    }

    /**
     * All three checks throw code 11008. A null body passes; a longer body fails, e.g. maxSize
     * 4096 rejects 5000 bytes but accepts exactly 4096.
     */
    public void checkRequestMessage(RequestorResp msg, int maxSize ) throws TLQClientException {
        if (null == msg) {
            throw new TLQClientException(11008, "the TLQServer request message is null");
        }
        if (Validators.isEmpty(msg.getRequestorID())) {
            throw new TLQClientException(11008,
                    "the TLQServer request message RequestorId is null");
        }
        if (msg.getBody() != null) {
            if (msg.getBody().length > 0 && msg.getBody().length > maxSize) {
                throw new TLQClientException(11008,
                        "In TCP mode the message body size over max value, MAX: " + maxSize);
            }
        }


    }

    /**
     * Every call registers the consumer with the resolved broker again before waiting; failure
     * surfaces as RemotingTooMuchRequestException. The processor is then asked for up to maxNums
     * messages within timeout.
     */
    protected PullRequestResult pullMessageSyncImpl(RequestConsumer consumer,int maxNums,long timeout) throws TLQClientException, RemotingException {
        this.isRunning();
        TopicBrokerInfo brokerInfo = getTopicBrokerInfo();
        if (null == brokerInfo) {
            throw new TLQClientException("BrokerInfo is null",null);
        }
        Validators.checkRequestPullMaxNums(maxNums);

        if (!this.mQClientFactory.serverRegisterToBroker(brokerInfo, consumer, tlqServer.getSvcname())) {
            throw new RemotingTooMuchRequestException("TLQServer [" + consumer.getConsumerId()
                    + "] register broker [" + brokerInfo  + "] fail !");
        }
        PullStatus pullStatus=PullStatus.FOUND;
        List<RequestMessage> result = pullRequestMessageServiceProcessor.takeSyncMessages(maxNums,timeout);
        // Null or empty maps to NO_NEW_MSG, and the list is passed through as is, so the result
        // may carry null.
        if(result==null || result.isEmpty()){
            pullStatus=PullStatus.NO_NEW_MSG;
        }
        return new PullRequestResult(pullStatus,result);
    }

    /**
     * Same checks as the sync pull plus a non-null callback; the outcome arrives through
     * pullCallback instead of a return value.
     */
    protected void pullMessageAsyncImpl(RequestConsumer consumer,PullRequestCallback pullCallback,int maxNums,long timeout) throws TLQClientException, RemotingException {
        this.isRunning();
        TopicBrokerInfo brokerInfo = getTopicBrokerInfo();
        if (null == brokerInfo) {
            throw new TLQClientException("BrokerInfo is null",null);
        }
        Validators.checkRequestPullMaxNums(maxNums);
        if (null == pullCallback) {
            throw new TLQClientException("pullCallback is null",null);
        }

        if (!this.mQClientFactory.serverRegisterToBroker(brokerInfo, consumer, tlqServer.getSvcname())) {
            throw new RemotingTooMuchRequestException("TLQServer [" + consumer.getConsumerId()
                    + "] register broker [" + brokerInfo  + "] fail !");
        }

        pullRequestMessageServiceProcessor.takeAsyncMessages(maxNums, new InvokePullCallback() {
            @Override
            public void operationComplete(List<RequestMessage> list) {
                // An exception thrown by onSuccess is caught and sent to onException, so one pull
                // can reach both callbacks.
                try{
                    PullStatus pullStatus=PullStatus.FOUND;
                    if(list==null || list.isEmpty()){
                        pullStatus=PullStatus.NO_NEW_MSG;
                    }
                    pullCallback.onSuccess(new PullRequestResult(pullStatus,list));
                }catch (Exception e){
                    pullCallback.onException(e);
                }
            }
        }, timeout);
    }

    /**
     * Guard for every send and pull; the message names the current state.
     */
    protected void isRunning() throws TLQClientException {
        if (serviceState != ServiceState.RUNNING) {
            throw new TLQClientException("The TLQServer is not in running status, " + serviceState,null);
        }
    }

    /**
     * Reports true without a remote call when the client instance already records this consumer id
     * for the broker; otherwise returns the result of the locked remote registration. A null
     * brokerInfo throws rather than returning false.
     */
    private boolean registerServerAllBroker(TopicBrokerInfo brokerInfo, String consumerId, String svcname) throws TLQClientException {
        boolean register = false;
        if (brokerInfo == null) {
            throw new TLQClientException("No route info of this TLQServer ["+consumerId+"]",null);
        }

        if (!mQClientFactory.checkServerIsRegister(brokerInfo, consumerId)) {
            register = mQClientFactory.registerServerRemoteWithLock(brokerInfo,consumerId,svcname);
        }else {
            register = true;
        }
        return register;
    }

    @Override
    public String getConsumerGroupName() {
        return this.tlqServer.getConsumerGroup();
    }

    @Override
    public String getConsumerId() {
        return this.tlqServer.getConsumerId();
    }

    @Override
    public ClientRegisterType getClientRegisterType() {
        // This choice also decides how getTopicBrokerInfo finds the broker.
        if (!tlqServer.isClusterMode()){
            return ClientRegisterType.REQUEST;
        }else {
            return ClientRegisterType.REPLY_CLUSTER;
        }
    }

    @Override
    public int getConsumeThreadMin() {
        return this.tlqServer.getConsumeThreadMin();
    }

    @Override
    public int getConsumeThreadMax() {
        return this.tlqServer.getConsumeThreadMax();
    }

    @Override
    public TopicBrokerInfo getBrokerInfo() {
        return this.getTopicBrokerInfo();
    }

    @Override
    public String getSrvName() {
        return this.tlqServer.getSvcname();
    }

    public MessageListener getMessageListenerInner() {
        return this.messageListenerInner;
    }

    /**
     * Only stored; start reads it once when building the processor.
     */
    public void registerMessageListener(MessageListener messageListener) {
        this.messageListenerInner = messageListener;
    }

    public PullRequestMessageServiceProcessor getPullRequestMessageServiceProcessor() {
        return pullRequestMessageServiceProcessor;
    }

    public boolean isPause() {
        return pause;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }
}
