package com.pelbevia.client.factory;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.MessageUtils;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.RegisterResult;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.BuildMessage;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.remoting.RemotingClient;
import com.pelbevia.client.remoting.acl.AclAuthItem;
import com.pelbevia.client.remoting.acl.AclAuthkey;
import com.pelbevia.client.remoting.acl.AclClientRPCHook;
import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.client.remoting.common.HeartbeatData;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.client.remoting.netty.NettyRemotingClient;
import com.pelbevia.client.remoting.netty.NettyRequestProcessor;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.remoting.udp.UdpRemotingClient;
import com.pelbevia.client.remoting.version.DelayMsgActivity;
import com.pelbevia.client.remoting.version.VersionController;
import com.pelbevia.client.request.common.ServiceBrokerInfo;
import org.apache.commons.collections.CollectionUtils;
import com.pelbevia.htp.client.proto.ClientNamesvr;
import com.pelbevia.htp.client.proto.CommonHeader;
import io.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import com.pelbevia.client.common.DomainTopicSet;
import com.pelbevia.client.remoting.body.TopicInfo;
import com.pelbevia.client.remoting.body.TopicList;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.htp.client.proto.Broker;
import com.pelbevia.htp.client.proto.HtpAdmin;
import com.pelbevia.htp.client.proto.TopicConfig;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import com.pelbevia.client.remoting.body.BrokerAclAccount;
import com.pelbevia.client.remoting.body.NamespacePerms;
import com.pelbevia.client.remoting.body.Perms;
import com.pelbevia.htp.client.proto.Broker.DomainPerms;
import com.pelbevia.htp.client.proto.Broker.GroupPerms;
import com.pelbevia.htp.client.proto.CommonHeader.HtpAttrType;
import com.pelbevia.htp.client.proto.CommonHeader.HtpOperation;
import com.pelbevia.htp.client.proto.HtpAdmin.HtpAdminCode;
import com.pelbevia.client.remoting.body.GroupProgress;
import com.pelbevia.client.remoting.body.GroupFilterRule;
import com.pelbevia.client.remoting.body.NsTopicGroups;
import com.pelbevia.client.remoting.body.TopicGroup;
import com.pelbevia.client.remoting.body.TopicNamespace;
import com.pelbevia.htp.client.proto.ClientBroker;
import java.util.Objects;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.remoting.body.MsgStatisticInfo;
import com.pelbevia.client.remoting.body.MsgTopicInfo;
import com.pelbevia.client.remoting.body.NsTopicGroupProgress;
import com.pelbevia.client.remoting.body.TopicGroupProgress;
import java.util.Enumeration;
import com.pelbevia.client.remoting.body.ScheduleMsgInfo;
import com.pelbevia.client.remoting.body.ScheduleMsgStatistic;
import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.common.BrokerRaftInfo;
import com.pelbevia.client.message.MessageConsumerStats;
import com.pelbevia.client.remoting.body.ConsumerStats;
import com.pelbevia.client.remoting.body.DiskIoStats;
import com.pelbevia.client.remoting.body.NetIoStats;
import com.pelbevia.client.remoting.body.NsTopicGroup;
import com.pelbevia.client.remoting.body.ProcessResource;
import com.pelbevia.client.remoting.body.ServerResource;
import com.pelbevia.htp.client.proto.Metrics;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.ConsumerAckRequest;
import com.pelbevia.client.consumer.common.RollbackByTimeRequest;
import com.pelbevia.client.message.ConsumerRollBack;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageClientId;
import com.pelbevia.client.message.Request;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.SendStatus;
import com.pelbevia.client.producer.TLQProducerInner;
import com.pelbevia.client.remoting.BaseInvokeCallback;
import com.pelbevia.client.remoting.ResponseFuture;
import com.pelbevia.client.remoting.body.ClientInstanceInfo;
import com.pelbevia.client.remoting.body.ProducerAndConsumerClient;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.request.common.RequestCallback;
import com.pelbevia.client.request.common.RequestMessage;
import com.pelbevia.client.request.common.RequestorResp;
import com.pelbevia.client.request.common.SendRequestResult;
import com.pelbevia.client.request.inner.RequestProducer;
import com.pelbevia.client.utils.DateUtil;
import com.pelbevia.client.utils.Validators;
import java.util.concurrent.atomic.AtomicInteger;
import com.pelbevia.client.consumer.QueryGroupProgressResult;
import com.pelbevia.client.message.BatchMessage;
import com.pelbevia.client.message.FileRequest;
import com.pelbevia.client.message.MessageRequest;
import com.pelbevia.client.message.QueryGroupProgressRequest;
import com.pelbevia.client.message.SplitFileMessage;
import com.pelbevia.client.producer.SendBatchCallback;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.common.CNTopicZoneDataInfo;
import com.pelbevia.client.common.CNTopicZoneInfo;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullFileCallback;
import com.pelbevia.client.consumer.PullFileResult;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.common.DownloadRequest;
import com.pelbevia.client.consumer.common.DownloadResponse;
import com.pelbevia.client.consumer.common.PullMessageReq;
import com.pelbevia.client.consumer.common.PullMessageRequest;
import com.pelbevia.client.message.DownloadFileRequest;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.message.TopicExistRequest;
import com.pelbevia.client.message.TopicUpdateRequest;
import com.pelbevia.client.remoting.RemotingSerializable;
import com.pelbevia.client.remoting.common.SystemProperties;
import com.pelbevia.client.remoting.exception.RemotingCommandException;
import com.pelbevia.client.remoting.protocol.RequestInfo;
import com.pelbevia.client.admin.OffsetAndTimestamp;
import com.pelbevia.client.admin.TopicPartition;
import com.pelbevia.client.admin.common.FetchTopicPartitionRequest;
import com.pelbevia.client.consumer.common.FetchCommittedOffsetRequest;
import com.pelbevia.client.consumer.common.TopicCommitOffset;
import com.pelbevia.client.exception.RequestTimeoutException;
import com.pelbevia.client.message.CommitOffsetRequest;
import com.pelbevia.client.remoting.common.RemotingHelper;
import com.pelbevia.client.request.common.BrokerInfo;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
public class TLQClientAPIImpl {

    private final static Logger log= LoggerFactory.getLogger(TLQClientAPIImpl.class);

    private final RemotingClient remotingClient;//远程客户端
    private final ClientConfig clientConfig;
    private final VersionController versionController;
    protected long consumerAckControlTimes = 0L;
    private AclClientRPCHook aclClientRPCHook;



    public TLQClientAPIImpl(final NettyClientConfig nettyClientConfig,final ClientConfig clientConfig) {

        this.clientConfig=clientConfig;
        // The protocol type from the client config is copied onto the Netty config before the
        // transport is chosen, so it decides between UDP and Netty.
        nettyClientConfig.setProtocolType(this.clientConfig.getProtocolType());

        if (nettyClientConfig.getProtocolType()== ProtocolType.UDP){
            remotingClient=new UdpRemotingClient(nettyClientConfig);
        }else {
            remotingClient = new NettyRemotingClient(nettyClientConfig);
        }
        versionController = new VersionController();
        // The version processors are registered before any request can go out, because the send
        // paths call versionControl.
        registerVersionProcessor(versionController);

        // The ACL hook is added only when authority interception is enabled. After that it applies
        // to every request sent through this client.
        if(clientConfig.getAuthorityIntercept()){
            aclClientRPCHook = new AclClientRPCHook(clientConfig);
            remotingClient.registerRPCHook(aclClientRPCHook);
        }

    }

    protected void registerVersionProcessor(VersionController versionController) {
        // Request code 2110 is handled by DelayMsgActivity. Subclasses can override this method to
        // change which version processors get registered.
        versionController.registerProcessor(2110,new DelayMsgActivity());
    }


    public void registerProcessor(final int requestCode, final NettyRequestProcessor processor) {
        remotingClient.registerProcessor(requestCode,processor);
    }
    public RemotingClient getRemotingClient() {
        return remotingClient;
    }

    /**
     * The permission refusals the ACL hook remembers, or null without authority interception.
     */
    public ConcurrentHashMap<AclAuthkey, AclAuthItem> getAclFaultItem() {
        return aclClientRPCHook == null ? null : aclClientRPCHook.getAclFaultItem();
    }

    /**
     * 启动
     */
    public void start(){
        remotingClient.start();
    }

    /**
     * 关闭
     */
    public void shutdown(){
        remotingClient.shutdown();
    }

    public Channel getAndCreateConnection(final String addr) throws InterruptedException, RemotingConnectException {
        return remotingClient.getAndCreateConnection(addr);
    }
    /**
     *  管理层客户端注册
     * @param addr
     * @param clientId
     * @param timeoutMillis
     * @param identifier
     * @param username
     * @param password
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQBrokerException
     */
    public RegisterResult registerClientForManager( final String addr,  final String clientId,
                                                               final long timeoutMillis, final long identifier,final String username,final String password,ClientRegisterType registerType) throws RemotingException, InterruptedException, TLQBrokerException, TLQClientException {
        return registerOrUnRegisterClient(addr,clientId,timeoutMillis,0,identifier,username,password,registerType);
    }

    /**
     * 管理层客户端注销
     * @param addr
     * @param clientId
     * @param timeoutMillis
     * @param identifier
     * @param username
     * @param password
     * @param registerType
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQBrokerException
     * @throws TLQClientException
     */
    public RegisterResult unRegisterClientForManager( final String addr,  final String clientId,
                                                                 final long timeoutMillis, final long identifier,final String username,final String password,ClientRegisterType registerType) throws RemotingException, InterruptedException, TLQBrokerException, TLQClientException {
        return registerOrUnRegisterClient(addr,clientId,timeoutMillis,2002,identifier,username,password,registerType);
    }

    /**
     * 工作层客户端注册
     * @param addr
     * @param clientId
     * @param timeoutMillis
     * @param identifier
     * @param username
     * @param password
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQBrokerException
     * @throws TLQClientException
     */
    public RegisterResult registerClientForWorking( final String addr,  final String clientId,
                                                               final long timeoutMillis, final long identifier,final String username,final String password) throws RemotingException, InterruptedException, TLQBrokerException, TLQClientException {
        return registerOrUnRegisterClient(addr,clientId,timeoutMillis,1001,identifier,username,password,null);
    }

    /**
     * 工作层客户端注销
     * @param addr
     * @param clientId
     * @param timeoutMillis
     * @param identifier
     * @param username
     * @param password
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQBrokerException
     * @throws TLQClientException
     */

    public RegisterResult unRegisterClientForWorking( final String addr,  final String clientId,
                                                               final long timeoutMillis, final long identifier,final String username,final String password) throws RemotingException, InterruptedException, TLQBrokerException, TLQClientException {
        return registerOrUnRegisterClient(addr,clientId,timeoutMillis,1002,identifier,username,password,null);
    }
    /**
     * 注册消费者
     */
    @Deprecated
    public boolean registerConsumer( final String addr,  final String clientId,
                                     final String groupName, final String topic,  final String consumerId, final String domain,
                              final long timeoutMillis, final long identifier, ModeType type, SubscribeType subscribeType) throws RemotingException, TLQBrokerException, InterruptedException {

        CommonMessage commonMessage=MessageUtils.registerAndUnRegisterConsumer(clientId,groupName,topic,consumerId,domain,type,subscribeType, 1005,identifier);
        RemotingCommand request= MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response= remotingClient.invokeSync(addr,request,timeoutMillis);
        // Whatever the broker replies, this method always throws, so it never returns true or
        // false. The same applies to registerServer, registerProducer, unRegisterServer,
        // registerClienter and unRegisterClient.
        throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
    }



    /**
     * 注册服务端
     */
    @Deprecated
    public boolean registerServer( final String  addr,  final String clientId,final String consumerId,
                                   final String svcname, final long timeoutMillis, final long identifier) throws RemotingException, InterruptedException, TLQBrokerException {

        CommonMessage commonMessage=MessageUtils.registerAndUnRegisterServer(clientId,consumerId,svcname,1017,identifier);
        RemotingCommand request= MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response= remotingClient.invokeSync(addr,request,timeoutMillis);
        throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
    }





    /**
     * 注销消费者
     */
    public void unRegisterConsumer( final String  addr, final String clientId,final String consumerGroup,final String username,final String password,
                               final long timeoutMillis) throws RemotingException, InterruptedException, TLQClientException, TLQBrokerException {
        CommonMessage commonMessage=new CommonMessage();
        commonMessage.setCommandType(2002);
        commonMessage.setClientId(clientId);
        commonMessage.setGroupName(consumerGroup);
        // putGet 1 marks this as the consumer side of command 2002. unRegisterProducer uses 0.
        commonMessage.setPutGet(1);//生产/消费注册
        commonMessage.setUsername(username);
        commonMessage.setPassword(password);
        versionController.versionControl(commonMessage,addr);
        RemotingCommand request= MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        RemotingCommand response= remotingClient.invokeSync(addr,request,timeoutMillis);

        // Only the status is logged. A non-success code does not throw here, unlike
        // registerOrUnRegisterClient.
        log.info(addr+" statusCode="+response.getStatusCode());

    }



    /**
     * 注册生产者
     */
    @Deprecated
    public boolean registerProducer( final String addr, final String clientId,final String domain, final ModeType modeType,
                                     final String topic, final String producerId, final long identifier, final long timeoutMillis) throws RemotingException, InterruptedException, TLQBrokerException {

       CommonMessage commonMessage=MessageUtils.registerProducer(clientId,domain,modeType,topic,producerId,1003,identifier);

        RemotingCommand request= MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        RemotingCommand response= remotingClient.invokeSync(addr,request,timeoutMillis);

        throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
    }

    /**
     * 注销服务端
     */
    @Deprecated
    public boolean unRegisterServer(final String addr, final String clientId,final String consumerId
                                                           , final long timeoutMillis, final long identifier) throws RemotingException, InterruptedException, TLQBrokerException {

        CommonMessage commonMessage=MessageUtils.registerAndUnRegisterServer(clientId,consumerId,null,1018,identifier);
        RemotingCommand request= MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response= remotingClient.invokeSync(addr,request,timeoutMillis);
        throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
    }

    /**
     * 注销生产者
     */
    public void unRegisterProducer( final String addr, final String clientId,final String producerGroup,final String username,final String password
            ,final long timeoutMillis) throws RemotingException, InterruptedException, TLQBrokerException, TLQClientException {

        CommonMessage commonMessage=new CommonMessage();
        commonMessage.setCommandType(2002);
        commonMessage.setClientId(clientId);
        commonMessage.setGroupName(producerGroup);
        commonMessage.setPutGet(0);//生产/消费注册
        commonMessage.setUsername(username);
        commonMessage.setPassword(password);
        versionController.versionControl(commonMessage,addr);
        RemotingCommand request= MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        RemotingCommand response= remotingClient.invokeSync(addr,request,timeoutMillis);
        log.info(addr+" statusCode="+response.getStatusCode());
    }

    /**
     * 注册客户端
     */
    public boolean registerClienter( final String addr, final String clientId,final String producerId
            , final long identifier, final long timeoutMillis) throws RemotingException, InterruptedException, TLQBrokerException {

        CommonMessage commonMessage=MessageUtils.registerAndUnRegisterRequest(clientId,producerId, 1015,identifier);
        RemotingCommand request= MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response= remotingClient.invokeSync(addr,request,timeoutMillis);
        throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
    }

    /**
     * Shared path for the register and unregister wrappers. The command type decides which
     * operation it is, and registerType is null for the working-layer calls.
     */
    private RegisterResult registerOrUnRegisterClient(String addr,String clientId,
                                                           long timeoutMillis,int commandType, long identifier,String username,String password, ClientRegisterType registerType) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQBrokerException, TLQClientException {

        BuildMessage buildMessage=new BuildMessage();
        buildMessage.setClientId(clientId);
        buildMessage.setCommandType(commandType);
        buildMessage.setIdentifier(identifier);
        buildMessage.setRegisterType(registerType);
        buildMessage.setUsername(username);
        buildMessage.setPassword(password);

        // This opens or reuses the channel first, so the local IP and port can be put into the
        // message. If no channel comes back, the message is sent without them.
        Channel channel=getAndCreateConnection(addr);

        if (channel!=null){
            InetSocketAddress insocket=(InetSocketAddress)channel.localAddress();
            // The local host address is turned into an int through IpUtils.
            buildMessage.setIpaddr(IpUtils.IpToInt(insocket.getAddress().getHostAddress()));
            buildMessage.setPort(insocket.getPort());
        }

        CommonMessage commonMessage=MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request= MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response=remotingClient.invokeSync(addr,request,timeoutMillis);
        // Only a SUCCESS status gives a result. Any other status becomes a TLQBrokerException that
        // carries the code and its broker remark.
        if (CommonHeader.StatusCode.SUCCESS.getNumber() == response.getStatusCode()) {
            RegisterResult registerResult = new RegisterResult();
            return registerResult;
        } else {
            throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode()));
        }
    }

    /**
     * 注销客户端
     */
    @Deprecated
    public boolean unRegisterClient(final String addr, final String clientId,final String producerId, final long identifier,
                                final long timeoutMillis) throws RemotingException, InterruptedException, TLQBrokerException {
        CommonMessage commonMessage=MessageUtils.registerAndUnRegisterRequest(clientId,producerId,1016,identifier);
        RemotingCommand request= MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response=remotingClient.invokeSync(addr,request,timeoutMillis);
        throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));

    }

    /**
     * 发送RequestReply层心跳包
     * @param addr
     * @param clientId
     * @param registerType
     * @param timeoutMillis
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     */
    @Deprecated
    public ServiceBrokerInfo sendRequetstHearbeatForManager(final String addr, final String clientId, ClientRegisterType registerType,final long timeoutMillis) throws InterruptedException, RemotingException {
        // Reply-cluster registration sends heartbeat type 14, and every other type sends 10. A
        // null registerType throws a NullPointerException here.
        return sendRequestHearbeatToManager(addr,clientId,timeoutMillis,registerType.equals(ClientRegisterType.REPLY_CLUSTER)?14:10);
    }

    @Deprecated
    private ServiceBrokerInfo sendRequestHearbeatToManager(final String addr, final String clientId,
                                                                        final long timeoutMillis,final int type) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        return sendRequestReplyHearbeat(addr,clientId,timeoutMillis,type);
    }

    @Deprecated
    private ServiceBrokerInfo sendRequestReplyHearbeat(String addr, String clientId, long timeoutMillis, int type) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        BuildMessage buildMessage=new BuildMessage();
        buildMessage.setCommandType(type);
        buildMessage.setClientId(clientId);
        return getRequestReplyBrokInfo(addr,timeoutMillis,buildMessage);
    }

    @Deprecated
    private ServiceBrokerInfo getRequestReplyBrokInfo(String addr,long timeoutMillis,BuildMessage buildMessage) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        CommonMessage commonMessage= MessageUtils.bulidRequestReplyMessage(buildMessage,null);
        RemotingCommand request= MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response=remotingClient.invokeSync(addr,request,timeoutMillis);
        assert response!=null;
        ServiceBrokerInfo serviceBrokerInfo = new ServiceBrokerInfo();

        // The broker info returned is always a fresh, empty ServiceBrokerInfo. The response
        // contents are not read.
        commonMessage.getCommandType();

        return serviceBrokerInfo;
    }
    /**
     * 发送心跳包
     * @param addr
     * @param heartbeatData
     * @param timeoutMillis
     * @return
     */
    public boolean sendHearbeatForWorking(final String addr, final HeartbeatData heartbeatData,final long timeoutMillis) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        // Command type, username and password are overwritten on the caller's heartbeatData before
        // it is encoded, so the caller's object is changed.
        heartbeatData.setCommandType(2000);
        heartbeatData.setUsername(clientConfig.getUsername());
        heartbeatData.setPassword(clientConfig.getPassword());
        versionController.versionControl(heartbeatData,addr);
        RemotingCommand request=MessageEncoderUtils.MessageEncoderToRemotingCommand(heartbeatData);
        RemotingCommand response=remotingClient.invokeSync(addr,request,timeoutMillis);
        assert response!=null;
        // A non-success status throws instead of returning false, so a normal return is always
        // true.
        if (CommonHeader.StatusCode.SUCCESS.getNumber() == response.getStatusCode()) {
            return true;
        } else {
            throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode()));
        }
    }




    /**
     * 构造topic信息
     * @param addr
     * @param timeoutMillis
     * @param topicPublishInfo
     * @param buildMessage
     * @return
     * @throws InterruptedException
     * @throws RemotingConnectException
     * @throws RemotingSendRequestException
     * @throws RemotingTimeoutException
     * @throws TLQClientException
     */
    private TopicPublishInfo getTopicPublishInfo(final String addr, final long timeoutMillis
            , TopicPublishInfo topicPublishInfo, final BuildMessage buildMessage,final int putGet) throws InterruptedException, RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, TLQClientException {
        CommonMessage commonMessage=MessageUtils.bulidMessage(buildMessage);
        // The message is prepared through versionControl for the target address before it is
        // encoded, so this step must come before encoding.
        versionController.versionControl(commonMessage,addr);
        RemotingCommand request=MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);


        RemotingCommand response=remotingClient.invokeSync(addr,request,timeoutMillis);
        assert response!=null;
        // Only command type 1 gets its response parsed into routes. For any other type the request
        // is still sent, but the result is ignored and the passed-in topicPublishInfo comes back
        // as is.
        switch (commonMessage.getCommandType()){
            case 1:
                ClientNamesvr.CnTopicRouteResp routeResp=(ClientNamesvr.CnTopicRouteResp)response.getMessage();

                if (routeResp!=null){

                    // The status code is checked only after the response body turns out to be
                    // non-null. A null route body skips every check and returns topicPublishInfo
                    // unchanged.
                    if (ResponseCode.SUCCESS.getStateCode() != response.getStatusCode()){
                        log.error("exception {}","Error codes :"+response.getStatusCode()+"，Exception :"+ ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR,response.getStatusCode()));
                        throw new TLQClientException(response.getStatusCode(),ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR,response.getStatusCode()));
                    }

                    if (CollectionUtils.isEmpty(routeResp.getBrokerInfoList())){
                        log.error("BrokerConfigInfo is null");
                        throw new TLQClientException("BrokerConfigInfo is null",null);

                    }
                    if (CollectionUtils.isEmpty(routeResp.getTopicRouteList())){
                        log.error("TopicRouteInfo is null");
                        throw new TLQClientException("TopicRouteInfo is null",null);
                    }

                    //分区路由为空时直接抛异常，重试TOPIC与死信TOPIC除外
                    List<ClientNamesvr.TopicRouteInfo> emptyRouteInfoList = routeResp.getTopicRouteList().stream()
                            .flatMap(i -> i.getRouteInfoList().stream())
                            .filter(j -> CollectionUtils.isEmpty(j.getBrokerIndexList()))
                            .collect(Collectors.toList());
                    // An empty partition route fails the lookup only when diffusion is off and the
                    // topic has neither the "%RETRY%_" nor the "%DLQ%_" prefix. With diffusion on,
                    // filterBrokerIndex can still pick auto-create brokers for producers, so the
                    // empty list is tolerated.
                    if(CollectionUtils.isNotEmpty(emptyRouteInfoList) && !clientConfig.getTopicDiffusion()
                            && !buildMessage.getTopic().startsWith("%RETRY%_") && !buildMessage.getTopic().startsWith("%DLQ%_")){
                        // Every topic with an empty route is joined with commas, so the error
                        // names them all, not just the first one found.
                        String topic = emptyRouteInfoList.stream().map(i -> i.getTopic().toStringUtf8().trim()).collect(Collectors.joining(","));
                        log.error("The namespace【{}】/topic 【{}】 not exist, need create", commonMessage.getDomain(),topic);
                        throw new TLQClientException("The domain【" + commonMessage.getDomain() + "】/topic  【" + topic + "】  not exist, need create", null);
                    }




                    //把每一块分区路由信息都遍历出来
                    routeResp.getTopicRouteList().forEach(o-> o.getRouteInfoList().forEach(i->{
                        // The loop position doubles as the broker index that route entries refer
                        // to. The broker info list must stay in the order the name server sent it,
                        // or entries would point at the wrong broker.
                        for (int index=0;index<routeResp.getBrokerInfoList().size();index++){
                            ClientNamesvr.BrokerConfigInfo brokerConfigInfo=(ClientNamesvr.BrokerConfigInfo)routeResp.getBrokerInfoList().get(index);

                            // Null brokers and brokers with a blank IP are skipped, so they never
                            // reach the publish info or the protocol table.
                            if (brokerConfigInfo!=null && !brokerConfigInfo.getIp().toStringUtf8().trim().isEmpty()){

                                if(filterBrokerIndex(putGet, i.getBrokerIndexList(), index, brokerConfigInfo.getAutoCreateTopic())){
                                    TopicBrokerInfo topicBrokerInfo=new TopicBrokerInfo();
                                    topicBrokerInfo.setDomain(o.getDomain().toStringUtf8().trim());
                                    topicBrokerInfo.setTopicName(i.getTopic().toStringUtf8().trim());
                                    topicBrokerInfo.setIp(brokerConfigInfo.getIp().toStringUtf8().trim());

                                    // An address starting with "fe80" is treated as IPv6
                                    // link-local and gets "%" plus the configured network card as
                                    // a zone suffix, so the connection can pick the interface.
                                    // Example: "fe80::1" with card "eth0" becomes "fe80::1%eth0".
                                    if (topicBrokerInfo.getIp().startsWith("fe80")){
                                        topicBrokerInfo.setIp(topicBrokerInfo.getIp()+"%"+clientConfig.getNetWorkCard());
                                    }

                                    topicBrokerInfo.setPort(brokerConfigInfo.getPort());
                                    topicBrokerInfo.setAutoCreateTopic(brokerConfigInfo.getAutoCreateTopic());
                                    topicBrokerInfo.setState(brokerConfigInfo.getBrokerStatus());
                                    topicBrokerInfo.setCluster(brokerConfigInfo.getClusterName().toStringUtf8().trim());
                                    topicBrokerInfo.setBrokerName(brokerConfigInfo.getBrokerName().toStringUtf8().trim());
                                    // The broker reports the limit in units that are multiplied by
                                    // 1024 here. Example: 4 becomes 4096.
                                    topicBrokerInfo.setMsgLimitSize(brokerConfigInfo.getMsgLimitSize()*1024);


                                    topicPublishInfo.getTopicBrokerInfos().add(topicBrokerInfo);
                                    // The broker's protocol list is recorded under its address, so
                                    // later versionControl calls to that broker can look it up.
                                    // The list is wrapped read-only before storing.
                                    versionController.putHtpProtoTable(IpUtils.getAddr(topicBrokerInfo), Collections.unmodifiableList(brokerConfigInfo.getBrokerProtocolList()));
                                }
                            }
                        }
                    }));

                    // The name server's own protocol list is stored under the address that was
                    // queried. This only happens when a route response is present.
                    versionController.putHtpProtoTable(addr,Collections.unmodifiableList(routeResp.getNamesvrProtocolList()));

                }
                break;
            default:
                break;
        }
        return topicPublishInfo;

    }


    /**
     * Broker index kept for a route entry: any index listed in the entry's broker list is kept for
     * both producers (putGet 0) and consumers (putGet 1). A producer also keeps an unlisted index,
     * but only when topic diffusion is enabled and that broker allows topic auto-creation.
     * Example: list [0,2], index 1, putGet 0, diffusion on, autoCreate true gives true; the same
     * case with putGet 1 gives false.
     */
    private boolean filterBrokerIndex(int putGet, List<Integer> brokerIndexList, int index, boolean autoCreateTopic) {
        //putGet =0 生产 ,putGet= 1 消费
        return ((( 0 == putGet && !brokerIndexList.contains(index)&&clientConfig.getTopicDiffusion() && autoCreateTopic)
                        || brokerIndexList.contains(index)
                ))
                ||
                (( 1 == putGet && brokerIndexList.contains(index)) );
    }

    /**
     * create topic
     */
    public AdminResult createTopic(String addr,
                                   final String topicName,
                                   final String domainName,
                                   long timeoutMillis)
            throws RemotingException, InterruptedException {
        Map<String, Object> map = new HashMap<>();
        map.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.TOPIC_CONFIG.name());
        map.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.CREATE_OP.name());
        // The create request nests one topic config inside one domain config, and that domain
        // config inside the topic-config payload.
        Broker.htp_domain_config.Builder bnDomainConfig = Broker.htp_domain_config.newBuilder();
        TopicConfig.HtpTopicConfig.Builder builder = TopicConfig.HtpTopicConfig.newBuilder();
        // names are sent to the broker NUL-terminated
        builder.setName(ByteString.copyFromUtf8(topicName + "\0"));
        // The domain name is NUL-terminated the same way the topic name is.
        bnDomainConfig.setDomainName(ByteString.copyFromUtf8(domainName + "\0"));
        bnDomainConfig.addTopicConfigs(builder);
        Broker.bn_topic_config_proto_data.Builder pro = Broker.bn_topic_config_proto_data.newBuilder();
        pro.addDomainConfigs(bnDomainConfig);
        map.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), pro.build().toByteArray());
        // Credentials are attached only when a username is configured. Properties is a Hashtable,
        // so if the username is set but getPassword() returns null, this put throws
        // NullPointerException.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(map, clientConfig.getUsername() == null ? null:new Properties(){{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        // This blocks until the reply arrives or timeoutMillis passes. A timeout surfaces as a
        // thrown RemotingException subtype, not as a failure result.
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        // This check runs only when the JVM has assertions enabled with -ea. Without them, a null
        // response fails on the next line with NullPointerException.
        assert response != null;
        final int statusCode = response.getStatusCode();
        final String remark = response.getRemark();
        log.info("Create topic [{}] in domain [{}]----> brokerAddr[{}] [{}]", topicName,domainName, addr, remark);
        // Any status other than SUCCESS becomes a failure result that carries the broker's code
        // and remark. Transport problems and timeouts are thrown instead of being returned.
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("create topic [{}] domainName [{}] to brokerAddr [{}] exception {}", topicName,domainName, addr, "Error Code :"+statusCode+"，Exception :"+remark);
            return AdminResult.failure(statusCode, remark);
        }
        return AdminResult.success();
    }

    /**
     * delete topic
     */
    public AdminResult deleteTopic(String addr,
                                   final List<String> topicName,
                                   final String domainName,
                                   long timeoutMillis)
            throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.TOPIC_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.DELETE_OP.name());
        Broker.htp_domain_config.Builder bnDomainConfig = Broker.htp_domain_config.newBuilder();
        bnDomainConfig.setDomainName(ByteString.copyFromUtf8(domainName+"\0"));
        // An empty topic list still sends the domain entry, with no topic configs under it.
        for (String topic : topicName) {
            TopicConfig.HtpTopicConfig.Builder builder = TopicConfig.HtpTopicConfig.newBuilder();
            builder.setName(ByteString.copyFromUtf8(topic+"\0"));
            bnDomainConfig.addTopicConfigs(builder);
        }
        Broker.bn_topic_config_proto_data.Builder pro1 = Broker.bn_topic_config_proto_data.newBuilder();
        pro1.addDomainConfigs(bnDomainConfig);
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), pro1.build().toByteArray());

        // This uses the same credential rule as createTopic: the headers are sent only when a
        // username is set.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro,clientConfig.getUsername() == null ? null:new Properties(){{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        final String remark = response.getRemark();
        log.info("Delete topic [{}] in domain [{}]----> brokerAddr[{}] [{}]", topicName,domainName, addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("Delete topic [{}] domainName [{}] to brokerAddr [{}] exception {}", topicName,domainName, addr, "Error codes :"+statusCode+"，Exception :"+remark);
            return AdminResult.failure(statusCode, remark);
        }
        return AdminResult.success();
    }

    /**
     * 从broker 获取当前的topic列表
     */
    public AdminResult fetchTopicListFromBroker(String addr, final String nameSpace, long timeoutMillis)
            throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, InterruptedException, InvalidProtocolBufferException {

        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.TOPIC_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        Broker.htp_domain_config.Builder bn = Broker.htp_domain_config.newBuilder();
        bn.setDomainName(ByteString.copyFromUtf8(nameSpace+"\0"));
        Broker.bn_topic_config_proto_data.Builder pro1 = Broker.bn_topic_config_proto_data.newBuilder();
        pro1.addDomainConfigs(bn);
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), pro1.build().toByteArray());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro,clientConfig.getUsername() == null ? null:new Properties(){{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        // This blocks for up to timeoutMillis. A parse error in the reply propagates as
        // InvalidProtocolBufferException.
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        final String remark = response.getRemark();
        log.info("Query topics ----> nameSpace [{}]----> brokerAddr[{}] [{}]", nameSpace, addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("Query topics from brokerAddr [{}] exception {}", addr, "Error codes :"+statusCode+"，Exception :"+remark);
            return AdminResult.failure(statusCode,remark);
        }
        TopicList topicList = new TopicList();
        List<TopicInfo> list = new ArrayList<>();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        // If several RESPONSE_DATA attributes arrive, the topics from all of them are appended to
        // the one list. Other attribute names are ignored.
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                ByteString value = htpAttr.getValue();
                Broker.bn_topic_config_proto_data bnTopicConfigProtoData = Broker.bn_topic_config_proto_data.parseFrom(value);
                // Only the first domain config of the reply is read, so this overload expects a
                // reply for exactly the one requested domain. If the reply holds no domain
                // configs, get(0) throws IndexOutOfBoundsException.
                Broker.htp_domain_config bnDomainConfig = bnTopicConfigProtoData.getDomainConfigsList().get(0);
                List<TopicConfig.HtpTopicConfig> topicConfigsList = bnDomainConfig.getTopicConfigsList();
                for (TopicConfig.HtpTopicConfig htpTopicConfig : topicConfigsList) {
                    TopicInfo tp = new TopicInfo();
                    // String.trim() drops every character up to U+0020, so it also strips the NUL
                    // terminator the broker keeps on names. For example, "orders\0" comes back as
                    // "orders". Keep the trim, or returned names will not match names the caller
                    // sent.
                    tp.setTopicName(htpTopicConfig.getName().toStringUtf8().trim());
                    list.add(tp);
                }
            }
        }
        // The table is keyed by the requested nameSpace as passed in, not by the name in the
        // reply, so the caller finds topics under the same key it asked with.
        Map<String, List<TopicInfo>> nameSpaceTopicTable = new HashMap<>();
        nameSpaceTopicTable.put(nameSpace, list);
        topicList.setNameSpaceTopicTable(nameSpaceTopicTable);
        return AdminResult.success(topicList);
    }

    public AdminResult fetchTopicListFromBroker(String addr, final List<String> nameSpace, long timeoutMillis)
            throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, InterruptedException, InvalidProtocolBufferException {

        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.TOPIC_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        Broker.bn_topic_config_proto_data.Builder pro1 = Broker.bn_topic_config_proto_data.newBuilder();
        // Each namespace gets its own domain config, in list order. An empty list sends a payload
        // with no domains.
        for (String namespace : nameSpace) {
            Broker.htp_domain_config.Builder bn = Broker.htp_domain_config.newBuilder();
            bn.setDomainName(ByteString.copyFromUtf8(namespace+"\0"));
            pro1.addDomainConfigs(bn);
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), pro1.build().toByteArray());
        // Credentials are attached only when a username is configured, as in the other admin calls.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro,clientConfig.getUsername() == null ? null:new Properties(){{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        final String remark = response.getRemark();
        log.info("Query topics ----> nameSpace [{}]----> brokerAddr[{}] [{}]", nameSpace.toString(), addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("Query topics from brokerAddr [{}] exception {}", addr,"Error codes :"+statusCode+"，Exception :"+remark);
            return AdminResult.failure(statusCode,remark);
        }
        List<TopicList> topicList = new ArrayList<>();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                ByteString value = htpAttr.getValue();
                Broker.bn_topic_config_proto_data bnTopicConfigProtoData = Broker.bn_topic_config_proto_data.parseFrom(value);
                List<Broker.htp_domain_config> bnDomainConfigList = bnTopicConfigProtoData.getDomainConfigsList();
                for (Broker.htp_domain_config bnDomainConfig : bnDomainConfigList) {
                    List<TopicConfig.HtpTopicConfig> topicConfigsList = bnDomainConfig.getTopicConfigsList();
                    List<TopicInfo> list = new ArrayList<>();
                    for (TopicConfig.HtpTopicConfig htpTopicConfig : topicConfigsList) {
                        TopicInfo tp = new TopicInfo();
                        // The trim strips the NUL terminator from each topic name, the same as in
                        // the single-namespace query.
                        tp.setTopicName(htpTopicConfig.getName().toStringUtf8().trim());
                        list.add(tp);
                    }
                    TopicList topicInfoList = new TopicList();
                    Map<String, List<TopicInfo>> nameSpaceTopicTable = new HashMap<>();
                    // Here each returned domain is keyed by its own trimmed name from the reply.
                    // Each domain becomes a separate TopicList holding a single-entry table, so
                    // the result holds one TopicList per domain.
                    nameSpaceTopicTable.put(bnDomainConfig.getDomainName().toStringUtf8().trim(), list);
                    topicInfoList.setNameSpaceTopicTable(nameSpaceTopicTable);
                    topicList.add(topicInfoList);
                }
            }
        }
        return AdminResult.success(topicList);
    }


    /**
     * create zone
     */
    public AdminResult createZone(String addr, String domainName, long timeoutMillis)
            throws RemotingException, InterruptedException {

        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.DOMAIN_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.CREATE_OP.name());
        // Domain operations use bn_domain_config_proto_data, not the topic payload type, to match
        // the DOMAIN_CONFIG admin code set above.
        Broker.bn_domain_config_proto_data.Builder bn = Broker.bn_domain_config_proto_data.newBuilder();
        Broker.htp_domain_config.Builder domain = Broker.htp_domain_config.newBuilder();
        domain.setDomainName(ByteString.copyFromUtf8(domainName+"\0"));
        bn.addDomainConfigs(domain);
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), bn.build().toByteArray());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro,clientConfig.getUsername() == null ? null:new Properties(){{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        final String remark = response.getRemark();
        // The logged text comes from mapping the status code through the BROKER code table, not
        // from the broker's remark. The remark is still what goes into a failure result.
        log.info("CreateDomain:[{}],---->BrokerAddr:[{}],[{}]", domainName, addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("create domainName [{}]  to broker [{}] exception {}", domainName, addr, "Error codes :"+statusCode+"，Exception :"+remark);
            return AdminResult.failure(statusCode, remark);
        }
        return AdminResult.success();
    }

    /**
     * delete zone
     */
    public AdminResult deleteZone(String addr, final List<String> domainName, long timeoutMillis)
            throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.DOMAIN_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.DELETE_OP.name());
        Broker.bn_domain_config_proto_data.Builder bn = Broker.bn_domain_config_proto_data.newBuilder();
        // All the names travel in one request as separate domain configs, so a single status code
        // covers the whole batch.
        for (String domain : domainName) {
            Broker.htp_domain_config.Builder domain1 = Broker.htp_domain_config.newBuilder();
            domain1.setDomainName(ByteString.copyFromUtf8(domain+"\0"));
            bn.addDomainConfigs(domain1);
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), bn.build().toByteArray());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro,clientConfig.getUsername() == null ? null:new Properties(){{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        final String remark = response.getRemark();
        log.info("DeleteDomain:[{}],---->BrokerAddr:[{}],[{}]", domainName, addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("delete domainName [{}]  to broker [{}] exception {}", domainName, addr, "Error codes :"+statusCode+"，Exception :"+remark);
            return AdminResult.failure(statusCode, remark);
        }
        return AdminResult.success();
    }

    public AdminResult fetchNamespaceFromBroker(String addr, long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {

        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.DOMAIN_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        // The domain query sends no REQUEST_DATA payload, only the admin code and the operation.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro,clientConfig.getUsername() == null ? null:new Properties(){{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        final String remark = response.getRemark();
        log.info("fetchNameSpaceFromBroker:[{}],---->BrokerAddr:[{}],[{}]", addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("fetch nameSpace [{}]  from broker [{}] exception {}", addr, "Error codes :"+statusCode+"，Exception :"+remark);
            return AdminResult.failure(statusCode,remark);
        }
        List<Properties> result = new ArrayList<>();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                ByteString value = htpAttr.getValue();
                Broker.bn_domain_config_proto_data resp = Broker.bn_domain_config_proto_data.parseFrom(value);
                List<Broker.htp_domain_config> domainConfigList = resp.getDomainConfigsList();
                for (Broker.htp_domain_config bnDomainConfig : domainConfigList) {
                    // Each domain becomes its own Properties, holding a single DOMAIN_NAME entry
                    // with the trailing NUL trimmed off.
                    result.add(new Properties(){{put(CommonHeader.HtpAttrType.DOMAIN_NAME.name(), bnDomainConfig.getDomainName().toStringUtf8().trim());}});
                }
            }
        }
        return AdminResult.success(result);
    }

    public AdminResult fetchNamespaceFromNameserver(String addr, String clusterName, long timeoutMillis)
            throws RemotingSendRequestException, RemotingConnectException, RemotingTimeoutException, InterruptedException {

        // The topic listing from the nameserver is reused here, and only the namespace of each
        // entry is kept.
        AdminResult result = fetchTopicListFromNameSrv(addr, clusterName,"", timeoutMillis);
        // The HashSet collapses namespaces that appear on several entries, so each one is reported
        // once and in no set order.
        Set<String> domainName = new HashSet<>();
        if (result.isSuccess()) {
            // This cast assumes that a successful listing carries a List of DomainTopicSet as its
            // data.
            List<DomainTopicSet> data = (List<DomainTopicSet>) result.getData();
            for (DomainTopicSet datum : data) {
                domainName.add(datum.getNamespace());
            }
            return AdminResult.success(domainName);
        }else {
            // A failed listing is returned unchanged, so the caller sees the original code and
            // remark.
            return result;
        }
    }

    public AdminResult queryAccountInfoFromBroker(String addr, long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        //构造请求消息
        Map<String,Object> pro = new HashMap<>();
        pro.put(HtpAttrType.ADMIN_CODE.name(), HtpAdminCode.ACL_ACCOUNT.name());
        pro.put(HtpAttrType.ADMIN_OPERATION.name(), HtpOperation.QUERY_OP.name());
        // Credentials are attached only when a username is configured. A null username sends no
        // Properties at all rather than an empty set, and a null password with a non-null username
        // is still put as-is.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        // This is only checked when assertions are enabled. Otherwise a null response fails on the
        // next line with a NullPointerException.
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("queryAccountFromBroker,---->BrokerAddr:[{}],[{}]", addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, resultCode));
        if (ResponseCode.SUCCESS.getStateCode() == resultCode) {
            List<Properties> returnList = new ArrayList<>();
            List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
            for (CommonHeader.HtpAttr htpAttr : attrsList) {
                // Only attributes named RESPONSE_DATA are decoded, and every such attribute is
                // read, so several of them concatenate into one result list. If none are present,
                // success comes back with an empty list.
                if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                    ByteString value = htpAttr.getValue();
                    // RESPONSE_DATA holds an HtpObjList whose objs are each a serialized
                    // BrokerAclAccount. A malformed payload throws InvalidProtocolBufferException
                    // out of this method instead of returning a failure result.
                    CommonHeader.HtpObjList htpObjList = CommonHeader.HtpObjList.parseFrom(value);
                    List<ByteString> objsList = htpObjList.getObjsList();
                    for (ByteString bytes : objsList) {
                        Broker.BrokerAclAccount brokerAclAccount = Broker.BrokerAclAccount.parseFrom(bytes);
                        // trim() drops the trailing NUL the broker sends along with any
                        // surrounding whitespace. A key that really starts or ends with a space
                        // therefore comes back shortened.
                        String accessKey = brokerAclAccount.getAccessKey().toStringUtf8().trim();
                        String secretKey = brokerAclAccount.getSecretKey().toStringUtf8().trim();
                        // Each account becomes a Properties keyed by the same ACCESS_KEY and
                        // ACCESS_SEC names that the request credentials use.
                        returnList.add(new Properties() {{
                            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), accessKey);
                            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), secretKey);
                        }});
                    }
                }
            }
            return AdminResult.success(returnList);
        }
        log.error("query account from broker [{}] exception {}", addr,"Error codes :" + resultCode + "，Exception :"+ remark);
        return AdminResult.failure(resultCode, remark);
    }

    /**
     * This overload asks the broker for the full permission model instead of just key and secret.
     * The version is sent twice, under "OPTVERSION" as a string and under "version" as an Integer.
     * A null version becomes the string "null" for the first key.
     */
    public AdminResult queryAccountInfoFromBroker(String addr, long timeoutMillis, Integer version) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        //构造请求消息
        Map<String,Object> pro = new HashMap<>();
        pro.put(HtpAttrType.ADMIN_CODE.name(), HtpAdminCode.ACL_ACCOUNT.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), HtpOperation.QUERY_OP.name());
        pro.put("OPTVERSION", String.valueOf(version));
        pro.put("version", version);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("queryAccountFromBroker,---->BrokerAddr:[{}],[{}]", addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, resultCode));
        if (ResponseCode.SUCCESS.getStateCode() == resultCode) {
            List<BrokerAclAccount> returnList = new ArrayList<>();
            List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
            for (CommonHeader.HtpAttr htpAttr : attrsList) {
                if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                    ByteString value = htpAttr.getValue();
                    CommonHeader.HtpObjList htpObjList = CommonHeader.HtpObjList.parseFrom(value);
                    List<ByteString> objsList = htpObjList.getObjsList();
                    for (ByteString bytes : objsList) {
                        Broker.BrokerAclAccount brokerAclAccount = Broker.BrokerAclAccount.parseFrom(bytes);
                        String accessKey = brokerAclAccount.getAccessKey().toStringUtf8().trim();
                        String secretKey = brokerAclAccount.getSecretKey().toStringUtf8().trim();
                        // The protobuf's domain level is mapped onto NamespacePerms and the group
                        // level onto Perms lists, and each name is trimmed as with the keys. The
                        // BrokerAclAccount constructor takes groups before namespaces but the
                        // default group perm before the default namespace perm, so keep that
                        // argument order.
                        int defaultDomainPermValue = brokerAclAccount.getDefaultDomainPermValue();
                        int defaultGroupPermValue = brokerAclAccount.getDefaultGroupPermValue();
                        List<DomainPerms> domainPermsList = brokerAclAccount.getDomainPermsList();
                        List<GroupPerms> groupPermsList = brokerAclAccount.getGroupPermsList();
                        List<NamespacePerms> namespacePerms = new ArrayList<>();
                        domainPermsList.forEach(domainPerms -> {
                            List<Perms> topicPerms = new ArrayList<>();
                            domainPerms.getTopicPermsList().forEach(domainTopic -> topicPerms.add(new Perms(domainTopic.getName().toStringUtf8().trim(), domainTopic.getPermValue())));
                            namespacePerms.add(new NamespacePerms(domainPerms.getName().toStringUtf8().trim(), domainPerms.getDefaultTopicPermValue(), topicPerms));
                        });
                        List<Perms> groupPerms = new ArrayList<>();
                        groupPermsList.forEach(groupPer -> groupPerms.add(new Perms(groupPer.getName().toStringUtf8().trim(), groupPer.getPermValue())));
                        BrokerAclAccount account = new BrokerAclAccount(accessKey, secretKey, groupPerms, namespacePerms, defaultGroupPermValue, defaultDomainPermValue);
                        returnList.add(account);
                    }
                }
            }
            return AdminResult.success(returnList);
        }
        log.error("query account from broker [{}] exception {}", addr,"Error codes :" + resultCode + "，Exception :"+ remark);
        return AdminResult.failure(resultCode, remark);
    }

    /**
     * This sends only the access key and secret, with no permissions, default perms or version
     * attributes.
     */
    public AdminResult createAccountToBroker(String addr, String userName,String passWord, long timeoutMillis) throws RemotingException, InterruptedException {
        //构造请求消息
        Map<String,Object> pro = new HashMap<>();
        pro.put(HtpAttrType.ADMIN_CODE.name(), HtpAdminCode.ACL_ACCOUNT.name());
        pro.put(HtpAttrType.ADMIN_OPERATION.name(), HtpOperation.CREATE_OP.name());
        //那么放入Attr的数据应该是: 多对象场景下的HtpObjList, 单对象场景下的Obj
        Broker.BrokerAclAccount.Builder builder = Broker.BrokerAclAccount.newBuilder();
        // Every string sent to the broker in this class gets a trailing "\0" appended, so "alice"
        // goes out as 6 bytes ending in a NUL. Received strings are only trimmed, which also
        // strips that NUL, because String.trim removes every char up to U+0020. Keep both sides
        // consistent if the framing changes.
        builder.setAccessKey(ByteString.copyFromUtf8(userName+"\0"));
        builder.setSecretKey(ByteString.copyFromUtf8(passWord+"\0"));
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("Create account [{}] ----> brokerAddr[{}] [{}]", userName,  addr, remark );

        if (ResponseCode.SUCCESS.getStateCode() == resultCode) {
            return AdminResult.success();
        }
        log.error("Create account [{}] ----> brokerAddr[{}], exception {}", userName, addr, "Error codes :" + response.getStatusCode() + "，Exception :"+ response.getRemark());
        return AdminResult.failure(resultCode, remark);
    }

    /**
     * The full account is encoded through assembleData, which also sets the version attributes to
     * 1.
     */
    public AdminResult createAccountToBroker(String addr, BrokerAclAccount account, int version, long timeoutMillis) throws RemotingException, InterruptedException {
        //构造请求消息
        Map<String,Object> pro = new HashMap<>();
        pro.put(HtpAttrType.ADMIN_CODE.name(), HtpAdminCode.ACL_ACCOUNT.name());
        pro.put(HtpAttrType.ADMIN_OPERATION.name(), HtpOperation.CREATE_OP.name());
        //那么放入Attr的数据应该是: 多对象场景下的HtpObjList, 单对象场景下的Obj
        assembleData(account, pro, version);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("Create accountInfo [{}] ----> brokerAddr[{}] [{}]", account,  addr, remark );

        if (ResponseCode.SUCCESS.getStateCode() == resultCode) {
            return AdminResult.success();
        }
        log.error("Create accountInfo [{}] ----> brokerAddr[{}], exception {}", account, addr, "Error codes :" + response.getStatusCode() + "，Exception :"+ response.getRemark());
        return AdminResult.failure(resultCode, remark);
    }

    /**
     * This fills REQUEST_DATA with a serialized BrokerAclAccount and is shared by create and the
     * account-based update. isAdmin is always false and isUpdateConfig always true, so every call
     * sent through here also rewrites the permission config. Every name gets a trailing NUL. Null
     * permission lists or a null username fail here with a NullPointerException, while a null
     * password is sent as the text "null".
     */
    private void assembleData(BrokerAclAccount account, Map<String, Object> pro, int verAclAccountValue) {
        Broker.BrokerAclAccount.Builder builder = Broker.BrokerAclAccount.newBuilder();
        builder.setAccessKey(ByteString.copyFromUtf8(account.getUserName()+"\0"));
        builder.setSecretKey(ByteString.copyFromUtf8(account.getPassword()+"\0"));
        builder.setDefaultDomainPermValue(account.getDefaultNamespacePerm());
        builder.setDefaultGroupPermValue(account.getDefaultGroupPerm());
        builder.setIsAdmin(false);
        builder.setIsUpdateConfig(true);
        // Group names map to GroupPerms, and namespaces map to DomainPerms with nested TopicPerms.
        // This mirrors the decoding in the versioned query.
        List<Perms> groupPerms = account.getGroupPerms();
        for (Perms groupPerm : groupPerms) {
            Broker.GroupPerms.Builder groupPermBuild = Broker.GroupPerms.newBuilder();
            groupPermBuild.setName(ByteString.copyFromUtf8(groupPerm.getName()+"\0"));
            groupPermBuild.setPermValue(groupPerm.getPerm());
            builder.addGroupPerms(groupPermBuild);
        }
        List<NamespacePerms> namespacePerms = account.getNamespacePerms();
        for (NamespacePerms namespacePerm : namespacePerms) {
            Broker.DomainPerms.Builder domainPermBuilder = Broker.DomainPerms.newBuilder();
            domainPermBuilder.setName(ByteString.copyFromUtf8(namespacePerm.getName()+"\0"));
            domainPermBuilder.setDefaultTopicPermValue(namespacePerm.getDefaultTopicPerm());
            List<Perms> topicPerms = namespacePerm.getTopicPerms();
            for (Perms topicPerm : topicPerms) {
                Broker.TopicPerms.Builder topicPermBuild = Broker.TopicPerms.newBuilder();
                topicPermBuild.setName(ByteString.copyFromUtf8(topicPerm.getName()+"\0"));
                topicPermBuild.setPermValue(topicPerm.getPerm());
                domainPermBuilder.addTopicPerms(topicPermBuild);
            }
            builder.addDomainPerms(domainPermBuilder);
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
        // The broker's account protocol version is written under both keys, as in the versioned
        // query, so the broker reads the permission fields.
        pro.put("OPTVERSION", String.valueOf(verAclAccountValue));
        pro.put("version", verAclAccountValue);
    }

    /**
     * 删除Broker上指定的认证账号信息
     * @param addr brokerAddr
     * @param userName account Name
     * @param timeoutMillis timeout
     */
    public AdminResult deleteAccountFromBroker(String addr, List<String> userName, long timeoutMillis) throws RemotingException, InterruptedException {
        //构造请求消息
        Map<String,Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_ACCOUNT.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.DELETE_OP.name());
        //那么放入Attr的数据应该是: 多对象场景下的HtpObjList, 单对象场景下的Obj
        CommonHeader.HtpObjList.Builder builder = CommonHeader.HtpObjList.newBuilder();
        for (String str :userName){
            builder.addObjs(ByteString.copyFromUtf8(str+"\0"));
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("deleteAccountFromBroker,userName:[{}].---->BrokerAddr:[{}],[{}]", userName,addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() == statusCode) {
            return AdminResult.success();
        }
        log.error("delete account from broker [{}] exception {}", addr,"Error codes :" + statusCode + "，Exception :"+ remark);
        return AdminResult.failure(statusCode, remark);
    }

    /**
     * 修改用户密码
     * @param addr broker address
     * @param userName account name
     * @param newPassword new pass
     * @param timeoutMillis timeout
     * @throws RemotingException
     */
    public AdminResult updateAccountSecret(String addr, String userName, String newPassword, long timeoutMillis) throws RemotingException, InterruptedException {
        //构造请求消息
        Map<String,Object> pro = new HashMap<>();
        pro.put(HtpAttrType.ADMIN_CODE.name(), HtpAdminCode.ACL_ACCOUNT.name());
        pro.put(HtpAttrType.ADMIN_OPERATION.name(), HtpOperation.UPDATE_OP.name());
        // IS_UPDATE_SEC "1" marks this UPDATE_OP as changing the secret. The new password rides in
        // the secret key field of the account.
        pro.put(HtpAttrType.IS_UPDATE_SEC.name(), "1");
        //那么放入Attr的数据应该是: 多对象场景下的HtpObjList, 单对象场景下的Obj
        Broker.BrokerAclAccount.Builder builder = Broker.BrokerAclAccount.newBuilder();
        builder.setAccessKey(ByteString.copyFromUtf8(userName+"\0"));
        builder.setSecretKey(ByteString.copyFromUtf8(newPassword+"\0"));
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("updateAccountSecret,userName:[{}].---->BrokerAddr:[{}],[{}]", userName,addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() == statusCode) {
            return AdminResult.success();
        }
        log.error("delete account from broker [{}] exception {}", addr,"Error codes :" + statusCode + "，Exception :"+ remark);
        return AdminResult.failure(statusCode, remark);
    }

    /**
     * This uses the same secret-update flag, but assembleData also sends perms and isUpdateConfig
     * true, so the permissions are replaced along with the secret.
     */
    public AdminResult updateAccountSecret(String addr, BrokerAclAccount account, int version, long timeoutMillis) throws RemotingException, InterruptedException {
        //构造请求消息
        Map<String,Object> pro = new HashMap<>();
        pro.put(HtpAttrType.ADMIN_CODE.name(), HtpAdminCode.ACL_ACCOUNT.name());
        pro.put(HtpAttrType.ADMIN_OPERATION.name(), HtpOperation.UPDATE_OP.name());
        pro.put(HtpAttrType.IS_UPDATE_SEC.name(), "1");
        //那么放入Attr的数据应该是: 多对象场景下的HtpObjList, 单对象场景下的Obj
        assembleData(account, pro, version);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("updateAccountSecret,accountInfo:[{}].---->BrokerAddr:[{}],[{}]", account,addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() == statusCode) {
            return AdminResult.success();
        }
        log.error("delete account secret from broker [{}] exception {}", addr,"Error codes :" + statusCode + "，Exception :"+ remark);
        return AdminResult.failure(statusCode, remark);
    }

    public AdminResult whiteAddrList(String addr, long timeoutMillis) throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_WHITEADDR.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());

        // Credentials are attached only when a username is configured. With a null username the
        // request goes out without ACCESS_KEY and ACCESS_SEC. The same pattern is repeated in
        // every method of this class.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        // invokeSync blocks for at most timeoutMillis. Transport failures surface as
        // RemotingException, while a broker-side failure comes back as a non-success status code,
        // which is logged and returned in the failure result.
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;

        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("whiteAddrList.---->BrokerAddr:[{}],[{}]", addr,
                ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() == statusCode) {
            String ipStr = "";
            List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
            for (CommonHeader.HtpAttr htpAttr : attrsList) {
                // If the response has several RESPONSE_DATA attributes, the last one wins. If it
                // has none, the result is an empty string.
                if (CommonHeader.HtpAttrType.RESPONSE_DATA.name().equals(htpAttr.getName().toStringUtf8())) {
                    ipStr = htpAttr.getValue().toStringUtf8().trim();
                }
            }
            return AdminResult.success(ipStr);
        }
        log.error("query whiteAddrList from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
        return AdminResult.failure(statusCode, remark);
    }
    public AdminResult delWhiteAddr(String addr, String whiteAddr, long timeoutMillis) throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_WHITEADDR.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.DELETE_OP.name());
        // getBytes() uses the platform default charset, unlike the UTF-8 protobuf fields used
        // elsewhere. A null whiteAddr throws before any request is sent.
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), whiteAddr.getBytes());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        RemotingCommand response = this.remotingClient.invokeSync(addr,request, timeoutMillis);
        assert response != null;

        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("delWhiteAddr,whiteAddr:[{}].---->BrokerAddr:[{}],[{}]",whiteAddr, addr,
                ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() == statusCode) {
            return AdminResult.success();
        }
        log.error("delete whiteAddr from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
        return AdminResult.failure(statusCode, remark);
    }
    public AdminResult createWhiteAddr(String addr, String whiteAddr, long timeoutMillis) throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_WHITEADDR.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.CREATE_OP.name());
        // The IS_UPDATE_SEC flag "1" is sent only with the create operation. The delete operation
        // sends just the address bytes.
        pro.put(CommonHeader.HtpAttrType.IS_UPDATE_SEC.name(), "1");
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), whiteAddr.getBytes());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        RemotingCommand response = this.remotingClient.invokeSync(addr,request, timeoutMillis);
        assert response != null;

        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("createWhiteAddr,whiteAddr:[{}].---->BrokerAddr:[{}],[{}]",whiteAddr, addr,
                ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() == statusCode) {
            return AdminResult.success();
        }
        log.error("create whiteAddr from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
        return AdminResult.failure(statusCode, remark);
    }

    public AdminResult consumerGroupList(String addr, String topic, String nameSpace, long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.CONSUMER_GROUP.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        ClientBroker.CbConsumerGroupQueryReq.Builder builder = ClientBroker.CbConsumerGroupQueryReq.newBuilder();
        // Domain and topic strings are sent with a trailing NUL appended. Values read back from
        // the broker are trimmed to remove padding before use.
        builder.setDomain(ByteString.copyFromUtf8(nameSpace + '\0'));
        builder.setTopic(ByteString.copyFromUtf8(topic  + '\0'));
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;

        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("consumerGroupList,---->BrokerAddr:[{}],[{}]",addr,
                ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() == statusCode) {
            List<Properties> returnList = new ArrayList<>();
            List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
            for (CommonHeader.HtpAttr htpAttr : attrsList) {
                if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                    ByteString value = htpAttr.getValue();
                    // parseFrom throws InvalidProtocolBufferException on a malformed body, and
                    // that propagates to the caller instead of producing a failure result.
                    ClientBroker.CbConsumerGroupQueryResp resp = ClientBroker.CbConsumerGroupQueryResp.parseFrom(value);
                    List<ByteString> groupList = resp.getGroupList();
                    for (ByteString bytes : groupList) {
                        // Each group becomes a Properties entry with the single key "groupName".
                        // If several RESPONSE_DATA attributes arrive, their groups are all
                        // appended to one list.
                        returnList.add(new Properties(){{put("groupName",bytes.toStringUtf8().trim());}});
                    }
                }
            }
            return AdminResult.success(returnList);
        }
        log.error("query consumerGroup from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
        return AdminResult.failure(statusCode, remark);
    }

    public AdminResult consumerGroupList(String addr,List<TopicNamespace> topicNamespaces, long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.CONSUMER_GROUP.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        ClientBroker.CbConsumerGroupQueryReq.Builder builder = ClientBroker.CbConsumerGroupQueryReq.newBuilder();
        for(TopicNamespace topicNamespace : topicNamespaces){
            ClientBroker.Resource.Builder resource = ClientBroker.Resource.newBuilder();
            resource.setDomain(ByteString.copyFromUtf8(topicNamespace.getNamespace() + '\0'));
            resource.setTopic(ByteString.copyFromUtf8(topicNamespace.getTopic() + '\0'));
            builder.addTopicList(resource);
        }
        // The version is sent twice, inside the request body's common header and as a separate
        // "version" attribute. Both must carry the same value for this multi-topic query format.
        int verConsumerGroupValue = 1;
        builder.setCommonHeader(CommonHeader.Common.newBuilder().setVersion(verConsumerGroupValue).build());
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
        pro.put("version", verConsumerGroupValue);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("consumerGroupList,---->BrokerAddr:[{}],[{}]",addr,
                ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() == statusCode) {
            List<NsTopicGroups> returnList = new ArrayList<>();
            List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
            for (CommonHeader.HtpAttr htpAttr : attrsList) {
                if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                    ByteString value = htpAttr.getValue();
                    ClientBroker.CbConsumerGroupQueryResp resp = ClientBroker.CbConsumerGroupQueryResp.parseFrom(value);
                    // Results are grouped by namespace (domain). Each trimmed topic keeps only its
                    // non-blank group names. A topic whose groups are all blank maps to null in
                    // the mapping step, and that null is filtered out afterwards. A namespace can
                    // therefore end up with an empty topic list, but never a null entry.
                    List<ClientBroker.GroupQueryResp> groupList = resp.getGroupListList();
                    Map<String, List<TopicGroup>> domainMap = groupList.stream()
                            .collect(Collectors.groupingBy(
                                    vo -> vo.getTopic().getDomain().toStringUtf8().trim(),
                                    Collectors.mapping(
                                            vo -> {
                                                List<String> nonEmptyGroups =vo.getGroupList().stream()
                                                        .map(groupInfo -> groupInfo.getGroup().toStringUtf8().trim())
                                                        .filter(groupName -> !groupName.isEmpty())
                                                        .collect(Collectors.toList());
                                                return !nonEmptyGroups.isEmpty() ?  new TopicGroup(vo.getTopic().getTopic().toStringUtf8().trim(),nonEmptyGroups):null;
                                            },
                                            Collectors.collectingAndThen(Collectors.toList(), list ->
                                                    list.stream()
                                                            .filter(Objects::nonNull)  // 只执行非空判断
                                                            .collect(Collectors.toList())
                                            )
                                    )
                            ));
                    // Each RESPONSE_DATA attribute replaces returnList rather than appending to
                    // it, so only the last such attribute's groups are returned. HashMap ordering
                    // means the namespace order in the result is not defined.
                    returnList = domainMap.entrySet().stream()
                            .map(entry -> new NsTopicGroups(entry.getKey(), entry.getValue()))
                            .collect(Collectors.toList());
                }
            }
            return AdminResult.success(returnList);
        }
        log.error("query consumerGroup from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
        return AdminResult.failure(statusCode, remark);
    }

    public AdminResult delConsumerGroup(String addr,String topic, String nameSpace,List<String> groupNameList, long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.CONSUMER_GROUP.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.DELETE_OP.name());
        // Deletion reuses the progress-query request message, with domain, topic and one
        // NUL-terminated entry per group. An empty groupNameList sends no groups at all.
        ClientBroker.CbConsumerProgressQueryReq.Builder builder = ClientBroker.CbConsumerProgressQueryReq.newBuilder();
        builder.setDomain(ByteString.copyFromUtf8(nameSpace + '\0'));
        builder.setTopic(ByteString.copyFromUtf8(topic + '\0'));
        for(String groupName : groupNameList){
            builder.addGroup(ByteString.copyFromUtf8(groupName + '\0'));
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;

        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("delConsumerGroup,---->BrokerAddr:[{}],[{}]",addr,
                ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() == statusCode) {
            return AdminResult.success();
        }
        log.error("delete consumerGroup from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
        return AdminResult.failure(statusCode, remark);
    }

    public AdminResult queryConsumerGroupProgress(String addr, String topic, String nameSpace, List<String> consumerGroup, long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.CONSUMER_GROUP_PROGRESS.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        ClientBroker.CbConsumerProgressQueryReq.Builder builder = ClientBroker.CbConsumerProgressQueryReq.newBuilder();
        builder.setDomain(ByteString.copyFromUtf8(nameSpace + '\0'));
        builder.setTopic(ByteString.copyFromUtf8(topic + '\0'));
        for(String groupName : consumerGroup){
            builder.addGroup(ByteString.copyFromUtf8(groupName + '\0'));
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;

        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("consumerGroupProgress,---->BrokerAddr:[{}],[{}]",addr,
                ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() == statusCode) {
            List<Properties> returnList = new ArrayList<>();
            List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
            for (CommonHeader.HtpAttr htpAttr : attrsList) {
                if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                    ByteString value = htpAttr.getValue();
                    ClientBroker.CbConsumerProgressQueryResp resp = ClientBroker.CbConsumerProgressQueryResp.parseFrom(value);
                    // maxOffset and minOffset come once per response and are shared by every group
                    // in progressList. Each group's figures are computed against the same queue
                    // bounds.
                    long maxOffset = resp.getMaxOffset().getConsumequeueOffset();
                    long minOffset = resp.getMinOffset().getConsumequeueOffset();
                    List<ClientBroker.GroupProgress> progressListList = resp.getProgressListList();
                    for (ClientBroker.GroupProgress groupProgress : progressListList) {
                        String groupName = groupProgress.getGroup().toStringUtf8().trim();
                        long offset = groupProgress.getOffset().getConsumequeueOffset();
                        int groupCode = groupProgress.getStatusCode();
                        returnList.add(new Properties() {{
                            setProperty(CommonHeader.HtpAttrType.CONSUMER_GROUP_NAME.name(), groupName);
                            setProperty("groupCode", String.valueOf(groupCode));
                            // Offsets below the queue's current minimum are raised to minOffset,
                            // so a group that lags behind trimmed data reports the oldest retained
                            // position. The value -1 means the broker has no committed offset for
                            // the group and is passed through unchanged, without clamping.
                            setProperty(CommonHeader.HtpAttrType.CONSUMER_GROUP_OFFSET.name(), offset == -1 ? "-1" : String.valueOf(Math.max(offset, minOffset)));
                            setProperty("minOffset", String.valueOf(minOffset));
                            if (maxOffset != -1 && minOffset != -1) {
                                // The offset range is inclusive at both ends, so the count is max
                                // - min + 1. For example, min 10 and max 19 give 10 messages. When
                                // either bound is -1 the queue is treated as empty and the count
                                // is 0.
                                long msgTotalNum = (maxOffset - minOffset);
                                setProperty("msgTotalNum", String.valueOf(msgTotalNum + 1));
                            } else {
                                setProperty("msgTotalNum", "0");
                            }
                            // The offset points at the last consumed message, so num is one past
                            // it. For example, offset 14 with minOffset 10 gives 5 consumed
                            // messages. An offset of -1 gives num 0, and anything below minOffset
                            // is floored to 0 rather than going negative.
                            long num = offset + 1;
                            long consumerMsgNum = (num - minOffset) < 0 ? 0 : (num - minOffset);
                            setProperty("consumerMsgNum", String.valueOf(consumerMsgNum));
                        }});
                    }
                }
            }
            return AdminResult.success(returnList);
        }
        log.error("query consumerGroupProgress from broker [{}] exception {}", addr,"Error codes :" + statusCode + "，Exception :" + remark);
        return AdminResult.failure(statusCode, remark);
    }

    public AdminResult queryConsumerGroupProgress(String addr, List<NsTopicGroups> nsTopic, long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.CONSUMER_GROUP_PROGRESS.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());

        ClientBroker.CbConsumerProgressQueryReq.Builder builder = ClientBroker.CbConsumerProgressQueryReq.newBuilder();

        for (NsTopicGroups nsTopicGroups : nsTopic) {
            ClientBroker.ProgressDomain.Builder progressDomain = ClientBroker.ProgressDomain.newBuilder();

            // ns
            String nameSpace = nsTopicGroups.getNamespace();
            progressDomain.setDomain(ByteString.copyFromUtf8(nameSpace + "\u0000"));

            // [topic group]
            List<TopicGroup> topicGroupList = nsTopicGroups.getTopicGroupList();
            for (TopicGroup topicGroup : topicGroupList) {
                ClientBroker.ProgressTopic.Builder progressTopic = ClientBroker.ProgressTopic.newBuilder();
                progressTopic.setTopic(ByteString.copyFromUtf8(topicGroup.getTopicName() + "\u0000"));
                // group list
                List<String> groupList = topicGroup.getGroupName();
                for (String groupName : groupList) {
                    progressTopic.addGroup(ByteString.copyFromUtf8(groupName + "\u0000"));
                }
                progressDomain.addTopicList(progressTopic);
            }
            builder.addDomainList(progressDomain);
        }

        int verConsumerGroupProgressValue = 1;
        builder.setCommonHeader(CommonHeader.Common.newBuilder().setVersion(verConsumerGroupProgressValue).build());

        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
        pro.put("version", verConsumerGroupProgressValue);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);

        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("consumerGroupProgress,---->BrokerAddr:[{}],[{}]",
                addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));

        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("query consumerGroupProgress from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }

        List<NsTopicGroupProgress> returnList = new ArrayList<>();

        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {

                ByteString value = htpAttr.getValue();
                ClientBroker.CbConsumerProgressQueryResp resp = ClientBroker.CbConsumerProgressQueryResp.parseFrom(value);
                List<ClientBroker.ProgressDomainResp> domainListList = resp.getDomainListList();
                for (ClientBroker.ProgressDomainResp progressDomainResp : domainListList) {
                    NsTopicGroupProgress nsTopicGroupProgress = new NsTopicGroupProgress();

                    nsTopicGroupProgress.setNamespace(progressDomainResp.getDomain().toStringUtf8().trim());

                    List<TopicGroupProgress> topicGroupProgressList = new ArrayList<>();
                    for (ClientBroker.ProgressTopicResp progressTopicResp : progressDomainResp.getTopicListList()) {
                        TopicGroupProgress topicGroupProgress = new TopicGroupProgress();
                        String topicName = progressTopicResp.getTopic().toStringUtf8().trim();
                        topicGroupProgress.setTopic(topicName);
                        long maxOffset = progressTopicResp.getMaxOffset().getConsumequeueOffset();
                        long minOffset = progressTopicResp.getMinOffset().getConsumequeueOffset();
                        topicGroupProgress.setMaxOffset(maxOffset);
                        topicGroupProgress.setMinOffset(minOffset);
                        if (maxOffset != -1 && minOffset != -1) {
                            long msgTotalNum = maxOffset - minOffset ;
                            topicGroupProgress.setMsgTotalNum(msgTotalNum + 1);
                        } else {
                            topicGroupProgress.setMsgTotalNum(0);
                        }

                        List<GroupProgress> groupProgressList = new ArrayList<>();
                        progressTopicResp.getGroupList().forEach(group -> {
                            GroupProgress groupProgress = new GroupProgress();
                            String groupName = group.getGroup().toStringUtf8().trim();
                            int groupCode = group.getStatusCode();
                            long consumerOffset = group.getOffset().getConsumequeueOffset();
                            groupProgress.setGroupName(groupName);
                            groupProgress.setStatusCode(groupCode);
                            groupProgress.setConsumerOffset(consumerOffset == -1 ? -1 : Math.max(consumerOffset, minOffset));
                            long num = consumerOffset + 1;
                            long consumerMsgNum = num - minOffset < 0 ? 0 : num - minOffset;
                            groupProgress.setConsumerMsgNum(consumerMsgNum);
                            groupProgressList.add(groupProgress);
                        });
                        topicGroupProgress.setGroupProgress(groupProgressList);
                        topicGroupProgressList.add(topicGroupProgress);
                    }
                    nsTopicGroupProgress.setTopicGroupProgress(topicGroupProgressList);
                    returnList.add(nsTopicGroupProgress);
                }
            }
        }
        return AdminResult.success(returnList);
    }

    public AdminResult resetConsumerOffset(String addr, String topic, String nameSpace, String groupName, long offset, long timeoutMillis) throws RemotingException, InterruptedException {
        return resetConsumerOffset(addr, topic, nameSpace, groupName, offset == 0 ? 0 : -1, offset, true, timeoutMillis);
    }

    /**
     * Moves the group's progress on the topic: type -1 to the end, 0 to the first message, 1 to
     * the offset param, 2 to the first message stored at or after the timestamp param (ms).
     */
    public AdminResult resetConsumerOffset(String addr, String topic, String nameSpace, String groupName, int type, long param,
                                           boolean isForce, long timeoutMillis) throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.CONSUMER_GROUP_PROGRESS.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.UPDATE_OP.name());

        ClientBroker.CbConsumerProgressResetReq.Builder builder = ClientBroker.CbConsumerProgressResetReq.newBuilder();
        builder.setDomain(ByteString.copyFromUtf8(nameSpace + "\u0000"));
        builder.setTopic(ByteString.copyFromUtf8(topic + "\u0000"));
        builder.setGroup(ByteString.copyFromUtf8(groupName + "\u0000"));
        builder.setType(type == 0 ? ClientBroker.GROUP_PROGRESS_RESET_TYPE.MIN_OFFSET : type == 1 ? ClientBroker.GROUP_PROGRESS_RESET_TYPE.OFFSET
                : type == 2 ? ClientBroker.GROUP_PROGRESS_RESET_TYPE.TIMESTAMP : ClientBroker.GROUP_PROGRESS_RESET_TYPE.MAX_OFFSET);
        builder.setParam(param);
        builder.setIsForce(isForce);

        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);

        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("resetConsumerOffset,---->BrokerAddr:[{}],[{}]",
                addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));

        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("reset consumerOffset to broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }

        return AdminResult.success();
    }

    public AdminResult updateBrokerConfig(String addr, Properties properties, long timeoutMillis) throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.BROKER_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.UPDATE_OP.name());

        ClientBroker.CBUpdateBrokerPrivateConfigReq.Builder builder = ClientBroker.CBUpdateBrokerPrivateConfigReq.newBuilder();
        for (Enumeration<?> keys = properties.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            String property = properties.getProperty(key);

            ClientBroker.ConfigInfo.Builder config = ClientBroker.ConfigInfo.newBuilder();
            config.setConfigName(key);
            config.setConfigValue(ByteString.copyFromUtf8(property));

            builder.addConfigInfo(config);
        }

        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);

        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("updateBrokerConfig,---->BrokerAddr:[{}],[{}]",
                addr, remark);

        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("update brokerConfig [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }

        return AdminResult.success();
    }

    public AdminResult getBrokerConfig(String addr, long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.BROKER_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);

        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("getBrokerConfig,---->BrokerAddr:[{}],[{}]", addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));

        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("get config from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }

        Properties p = new Properties();

        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                ByteString value = htpAttr.getValue();
                ClientBroker.CBGetBrokerPrivateConfigRsp resp = ClientBroker.CBGetBrokerPrivateConfigRsp.parseFrom(value);

                List<ClientBroker.ConfigInfo> configInfoList = resp.getConfigInfoList();
                for (ClientBroker.ConfigInfo brokerConf : configInfoList) {
                    String configName = brokerConf.getConfigName();
                    String configValue = brokerConf.getConfigValue().toStringUtf8().trim();
                    p.put(configName, configValue);
                }
            }
        }
        return AdminResult.success(p);
    }

    public AdminResult statisticsMessage(String addr, String nameSpace, List<String> topic, long timeoutMillis, Integer version) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.MESSAGE_COUNT.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());

        ClientBroker.CbMsgStatisticReq.Builder builder = ClientBroker.CbMsgStatisticReq.newBuilder();
        if (version != null) {
            builder.setCommonHeader(CommonHeader.Common.newBuilder().setVersion(version).build());
        }
        if (nameSpace != null && !"".equals(nameSpace)) {
            ClientBroker.CbDomainStatisticReq.Builder topicConfig = ClientBroker.CbDomainStatisticReq.newBuilder();
            topicConfig.setDomain(ByteString.copyFromUtf8(nameSpace + "\u0000"));

            if (topic != null && !topic.isEmpty()) {
                for (String str : topic) {
                    topicConfig.addTopic(ByteString.copyFromUtf8(str + "\u0000"));
                }
            }
            builder.addDomain(topicConfig);
        }

        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
        pro.put("version", version);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);

        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("statisticsMessage,---->BrokerAddr:[{}],[{}]",
                addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));

        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("statisticsMessage from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        MsgStatisticInfo msgStatisticInfo = new MsgStatisticInfo();

        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if (CommonHeader.HtpAttrType.RESPONSE_DATA.name().equals(htpAttr.getName().toStringUtf8())) {
                ByteString value = htpAttr.getValue();
                ClientBroker.CbMsgStatisticResp resp = ClientBroker.CbMsgStatisticResp.parseFrom(value);

                msgStatisticInfo.setTotalMsgNum(resp.getTotalMsgNum());
                if ((nameSpace != null && !"".equals(nameSpace)) || (topic != null && !topic.isEmpty())) {
                    List<MsgTopicInfo> list = new ArrayList<>();

                    ClientBroker.CbDomainStatisticResp domain = resp.getDomain(0);
                    long domainMsgNum = domain.getDomainMsgNum();
                    msgStatisticInfo.setDomainMsgNum(domainMsgNum);
                    if (topic != null && !topic.isEmpty()) {
                        List<ClientBroker.CbTopicStatisticResp> topicList = domain.getTopicList();
                        for (ClientBroker.CbTopicStatisticResp cbTopicStatisticResp : topicList) {
                            String stringUtf8 = cbTopicStatisticResp.getTopicName().toStringUtf8().trim();
                            long msgNum = cbTopicStatisticResp.getMsgNum();

                            //偏移
                            MessageOffset minOffset = new MessageOffset(cbTopicStatisticResp.getMinOffset().getConsumequeueOffset(), cbTopicStatisticResp.getMinOffset().getRaftEntryIndex());
                            MessageOffset maxOffset = new MessageOffset(cbTopicStatisticResp.getMaxOffset().getConsumequeueOffset(), cbTopicStatisticResp.getMaxOffset().getRaftEntryIndex());

                            log.info(stringUtf8 + " msgNum:" + msgNum + " minOffset:" + minOffset.getConsumequeueOffset() + " maxOffset:" + maxOffset.getConsumequeueOffset());
                            // 域的消息数为 -1 时，域下的主题消息数设置为 -1
                            MsgTopicInfo msgInfo;
                            if (domainMsgNum == -1) {
                                msgInfo = new MsgTopicInfo(stringUtf8, -1L);
                            } else {
                                msgInfo = new MsgTopicInfo(stringUtf8, msgNum, minOffset, maxOffset);
                            }

                            list.add(msgInfo);
                        }
                        msgStatisticInfo.setMsgTopicInfos(list);
                    } else {
                        return AdminResult.success(msgStatisticInfo);
                    }
                } else {
                    return AdminResult.success(msgStatisticInfo);
                }
            }
        }
        return AdminResult.success(msgStatisticInfo);
    }

    /**
     * 统计定时消息
     * @param addr
     * @param nameSpace
     * @param topic
     * @param timeoutMillis
     * @throws RemotingException
     * @throws InterruptedException
     * @throws InvalidProtocolBufferException
     */
    public AdminResult statisticsScheduledMessage(String addr,String nameSpace, String topic,
                                                                long timeoutMillis)
            throws RemotingException, InterruptedException, InvalidProtocolBufferException {

        Map<String,Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.SCHEDULED_MSG_STATISTICS.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());

        ClientBroker.CbQueryScheduledMsgStatisticReq.Builder builder = ClientBroker.CbQueryScheduledMsgStatisticReq.newBuilder();
        CommonHeader.Common common = CommonHeader.Common.newBuilder().setVersion(1).build();
        builder.setCommonHeader(common);

        if(null != nameSpace && !"".equals(nameSpace)){
            // The broker side reads domain and topic as NUL-terminated strings, so a '\0' is
            // appended; null or empty leaves the field unset rather than sending a lone
            // terminator.
            builder.setDomain(com.google.protobuf.ByteString.copyFromUtf8(nameSpace + '\0'));
        }
        if (null != topic && !"".equals(topic)){
            builder.setTopic(com.google.protobuf.ByteString.copyFromUtf8(topic + '\0'));
        }

        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),builder.build().toByteArray());
        // The protobuf body travels as a byte array under REQUEST_DATA, with version 1 matching
        // the common header version set on the request.
        pro.put("version",1);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
                pro,clientConfig.getUsername() == null ? null : new Properties() {{
                    put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                    put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
                }});

        // invokeSync blocks until the broker answers or timeoutMillis passes; the assert on the
        // next line only runs with assertions enabled, so with them off a null response fails at
        // getStatusCode instead.
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;

        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("statisticsScheduledMessage,---->BrokerAddr:[{}],[{}]",addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));

        // Failures are returned as AdminResult.failure with the broker status and remark instead
        // of thrown, so callers must check the result; transport errors still surface as
        // exceptions.
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("statisticsScheduledMessage from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode,remark);
        }

        // A non-success status returns early, so the list is built only from a successful
        // response.
        List<ScheduleMsgStatistic> list = new ArrayList<>();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr:attrsList) {
            // Only attributes named RESPONSE_DATA are parsed; if several are present their entries
            // are appended in order, and if none is present the result is an empty success list.
            if(CommonHeader.HtpAttrType.RESPONSE_DATA.name().equals(htpAttr.getName().toStringUtf8())){
                ClientBroker.CbQueryScheduledMsgStatisticResp resp = ClientBroker.CbQueryScheduledMsgStatisticResp.parseFrom(htpAttr.getValue());
                List<Broker.BrokerDomainStatistics> statisticsList = resp.getStatisticsList();
                for (Broker.BrokerDomainStatistics statistics:statisticsList) {
                    List<Broker.BrokerTopicStatistics> topicStatisticsList = statistics.getTopicStatisticsList();
                    // One ScheduleMsgStatistic per topic, each carrying its parent domain, so the
                    // result is flat; a domain with no topics adds nothing.
                    topicStatisticsList.forEach(topicStatistics -> {
                        ScheduleMsgStatistic info = new ScheduleMsgStatistic();
                        // Values come back padded or NUL-terminated, so each decoded string is
                        // trimmed before it reaches the result; trim also drops the trailing '\0'
                        // since it is below space.
                        info.setNamespace(statistics.getDomain().toStringUtf8().trim());
                        info.setTopic(topicStatistics.getTopic().toStringUtf8().trim());
                        Broker.BrokerScheduledMsgStatistics scheduledMsg = topicStatistics.getScheduledMsgStatistics();
                        info.setMsgNum(scheduledMsg.getMsgNum());
                        info.setDeliveredNum(scheduledMsg.getDeliveredNum());
                        info.setFailedNum(scheduledMsg.getFailedNum());
                        info.setMaxTime(scheduledMsg.getMaxTime());
                        list.add(info);
                    });
                }
            }
        }
        return AdminResult.success(list);
    }
    /**
     * 查询定时消息
     * @param addr
     * @param nameSpace
     * @param topic
     * @param timeoutMillis
     * @throws RemotingException
     * @throws InterruptedException
     * @throws InvalidProtocolBufferException
     */
    public AdminResult queryScheduledMsg(String addr, String nameSpace, String topic,
                                                       long startDeliveryTime, long endDeliveryTime, int num, long timeoutMillis)
            throws RemotingException, InterruptedException, InvalidProtocolBufferException {

        Map<String,Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.SCHEDULED_MSG_DATA.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());

        ClientBroker.CbQueryScheduledMsgDataReq.Builder builder = ClientBroker.CbQueryScheduledMsgDataReq.newBuilder();
        CommonHeader.Common common = CommonHeader.Common.newBuilder().setVersion(1).build();
        builder.setCommonHeader(common);

        if(null != nameSpace && !"".equals(nameSpace)){
            // Same NUL-terminated encoding as in statisticsScheduledMessage; an absent namespace
            // or topic leaves the filter unset.
            builder.setDomain(com.google.protobuf.ByteString.copyFromUtf8(nameSpace + '\0'));
        }
        if (null != topic && !"".equals(topic)){
            builder.setTopic(com.google.protobuf.ByteString.copyFromUtf8(topic + '\0'));
        }
        // startDeliveryTime and endDeliveryTime bound the delivery window and num caps how many
        // messages come back; they are passed through without checks on order or sign.
        builder.setDeliveryTime(startDeliveryTime);
        builder.setMaxDeliveryTime(endDeliveryTime);
        builder.setMaxNum(num);

        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),builder.build().toByteArray());
        pro.put("version",1);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
                pro,clientConfig.getUsername() == null ? null : new Properties() {{
                    put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                    put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
                }});

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;

        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("queryScheduledMsg,---->BrokerAddr:[{}],[{}]",addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));

        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("queryScheduledMsg from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode,remark);
        }

        List<ScheduleMsgInfo> list = new ArrayList<>();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr:attrsList) {
            if(CommonHeader.HtpAttrType.RESPONSE_DATA.name().equals(htpAttr.getName().toStringUtf8())){
                ClientBroker.CbQueryScheduledMsgDataResp resp = ClientBroker.CbQueryScheduledMsgDataResp.parseFrom(htpAttr.getValue());
                List<ClientBroker.MessageBuffer> messageList = resp.getMessageList();
                for (ClientBroker.MessageBuffer msg:messageList) {
                    ScheduleMsgInfo msgInfo = new ScheduleMsgInfo();
                    // The body is copied out of the ByteString as raw bytes and kept undecoded,
                    // since its encoding is not known here.
                    byte[] byteArray = msg.getData().toByteArray();
                    ClientBroker.SystemProperties systemAttr = msg.getSystemAttr();
                    msgInfo.setBody(byteArray);
                    msgInfo.setDeliveryTime(systemAttr.getDeliveryTime());
                    // Message id, tag and source names are trimmed for the same padding reason as
                    // the statistics fields.
                    msgInfo.setMsgId(systemAttr.getMessageId().toStringUtf8().trim());
                    msgInfo.setSendTime(systemAttr.getSendTime());
                    msgInfo.setTag(systemAttr.getTag().toStringUtf8().trim());
                    msgInfo.setSourceNamespace(systemAttr.getSourceDomain().toStringUtf8().trim());
                    msgInfo.setSourceTopic(systemAttr.getSourceTopic().toStringUtf8().trim());
                    list.add(msgInfo);
                }
            }
        }
        return AdminResult.success(list);
    }

    /**
     * 获取授权信息
     * @param addr
     * @param timeoutMillis
     * @throws RemotingException
     * @throws InterruptedException
     * @throws InvalidProtocolBufferException
     */
    public AdminResult getLicenseInfo(String addr, long timeoutMillis) throws RemotingException,
            InterruptedException, InvalidProtocolBufferException {

        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        // Command type 11 selects the license query in MessageUtils.bulidMessage; the numeric
        // value must match what that builder expects.
        buildMessage.setCommandType(11);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;

        int statusCode = response.getStatusCode();
        // Here the remark is derived from the status code against the name server table rather
        // than read from the response.
        String remark = ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR,statusCode);
        log.info("getLicenseInfo,---->nameSrv:[{}],[{}]",addr,remark );

        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("getLicenseInfo from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode,remark);
        }

        java.util.Properties p = new java.util.Properties();
        // The response already carries the decoded message object, which is cast to the license
        // response type; a different message type would throw ClassCastException.
        ClientNamesvr.CnGetLicenseDataResp license = (ClientNamesvr.CnGetLicenseDataResp) response.getMessage();

        // A null message still yields success with empty Properties, so callers cannot tell a
        // missing license from an empty one.
        if (license != null) {
            ClientNamesvr.LicenseData licenseInfo = license.getLicense();
            // licenseType is always reported as "standard"; the times and max broker count are
            // stored as decimal strings.
            p.put("licenseType", "standard");
            p.put("expiryTime", String.valueOf(licenseInfo.getEndTime()));
            p.put("startTime", String.valueOf(licenseInfo.getStartTime()));
            p.put("maxBroker", String.valueOf(licenseInfo.getMaxBroker()));
            // version is put as the value returned by the license data, not converted with
            // String.valueOf like the other fields.
            p.put("version",licenseInfo.getVersion() );

            return AdminResult.success(p);
        }
        return AdminResult.success(p);
    }

    /**
     * 获取所有topic信息,并计算出领域对应的topic
     * @param addr
     * @param timeoutMillis
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     */
    public AdminResult fetchTopicListFromNameSrv(String addr,String clusterName,String domainName, long timeoutMillis) throws InterruptedException,
            RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {

        BuildMessage buildMessage = new BuildMessage();
        // Command type 5 selects the all-topics query; the domain and cluster name given here
        // narrow the request.
        buildMessage.setCommandType(5);
        buildMessage.setDomain(domainName);
        buildMessage.setClusterName(clusterName);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());

        CommonMessage commonMessage =  MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;

        int resultCode = response.getStatusCode();
        String remark = ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR,resultCode);
        // The message is cast before the status check, so an unexpected message type throws even
        // on an error response.
        ClientNamesvr.CnGetAllTopicResp cnGetAllTopicResp = (ClientNamesvr.CnGetAllTopicResp) response.getMessage();
        log.info("fetchTopicListFromNameSrv,---->nameSrv:[{}],[{}]",addr,remark );

        if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
            log.error("fetchTopicListFromNameSrv from  nameserver [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
            return AdminResult.failure(resultCode, remark);
        }

        List<DomainTopicSet> result = new ArrayList<>();
        List<ClientNamesvr.DomainTopicSet> domainTopicsList = cnGetAllTopicResp.getDomainTopicsList();
        // Protobuf repeated getters return an empty list rather than null, so this check does not
        // change the result; an empty list gives an empty success.
        if(domainTopicsList != null){
            domainTopicsList.forEach(domainTopicSet -> {
                DomainTopicSet domainTopic = new DomainTopicSet();
                domainTopic.setDomain(domainTopicSet.getDomain().toStringUtf8().trim());
                // Each topic name is decoded as UTF-8 and trimmed, keeping the name server's order
                // within each domain.
                domainTopic.setTopics(domainTopicSet.getTopicsList().stream().map(bytes -> bytes.toStringUtf8().trim()) .collect(Collectors.toList()));
                result.add(domainTopic);
            });
        }

        return AdminResult.success(result);
    }

    /**
     * This queries a broker for its process, memory, disk and network statistics and flattens them
     * into a ServerResource. It can throw InvalidProtocolBufferException when the response data
     * does not parse.
     */
    public AdminResult brokerResourceMoni(String addr, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, InvalidProtocolBufferException {
        Map<String,Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.BROKER_RESOURCES.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        Broker.BrokerStats.Builder builder = Broker.BrokerStats.newBuilder();
        int clientVersion = 1;
        builder.setCommonHeader(CommonHeader.Common.newBuilder().setVersion(clientVersion).build());
        // The request body is the serialized BrokerStats, carrying only the common header with the
        // client version. The same version is also put as a plain "version" attribute.
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),builder.build().toByteArray());
        pro.put("version",clientVersion);
        // The credentials are attached only when a username is set. With no username, null
        // properties are passed and no access key or secret is sent.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties(){{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        // This assert runs only when assertions are enabled. Otherwise a null response fails with
        // NullPointerException on the next line.
        assert response != null;

        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("brokerResourceMoni,---->BrokerAddr:[{}],[{}]", addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        // A non-success status is returned as a failure result rather than thrown. It carries the
        // broker's remark.
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("query resource from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        ServerResource resource = new ServerResource();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            // Attribute names arrive as UTF-8 bytes and are compared against the enum name. If
            // several RESPONSE_DATA attributes are present, each one overwrites the process and
            // system data set by the one before. If none is present, an empty ServerResource is
            // returned as a success.
            if(htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())){
                Broker.BrokerStats brokerStats = Broker.BrokerStats.parseFrom(htpAttr.getValue());
                // Only the first process entry is read. An empty stat list makes get(0) throw.
                CommonHeader.HtpProcStats htpProcStats = brokerStats.getStatList().get(0);
                ProcessResource processResource = new ProcessResource();
                processResource.setName(htpProcStats.getName().toStringUtf8().trim());
                processResource.setTitle(htpProcStats.getTitle().toStringUtf8().trim());
                processResource.setPid(htpProcStats.getPid());
                processResource.setParentId(htpProcStats.getParent());
                processResource.setPgid(htpProcStats.getPgid());
                processResource.setSessionId(htpProcStats.getSessid());
                processResource.setUid(htpProcStats.getUid());
                processResource.setEuid(htpProcStats.getEuid());
                processResource.setGid(htpProcStats.getGid());
                processResource.setEgid(htpProcStats.getEgid());
                processResource.setContextSwitches(htpProcStats.getContextSwitches());
                processResource.setVoluntarySwitches(htpProcStats.getVoluntarySwitches());
                processResource.setInvoluntarySwitches(htpProcStats.getInvoluntarySwitches());
                processResource.setStartTime(htpProcStats.getStartTime());
                processResource.setTimeSpent(htpProcStats.getTimeSpent());
                processResource.setNice(htpProcStats.getNice());
                // The state is stored as the enum ordinal, so it depends on the declaration order
                // of the state enum.
                processResource.setState(htpProcStats.getState().ordinal());
                processResource.setCpuPercent(htpProcStats.getCpuPercent());
                processResource.setProcSize(htpProcStats.getProcSize());
                processResource.setProcResident(htpProcStats.getProcResident());


                //设置总内存
                long totalMem = brokerStats.getSystem().getMemoryList().stream().mapToLong(CommonHeader.HtpMemStats::getTotal).sum();
                processResource.setTotalMem(totalMem);

                //处理磁盘IO相关信息
                List<DiskIoStats> diskIoStatsList = new ArrayList<>();
                CommonHeader.HtpDiskIOStats storeDisk = brokerStats.getStore();
                CommonHeader.HtpDiskIOStats logDisk = brokerStats.getLog();
                String storeDiskName = storeDisk.getDiskName().toStringUtf8().trim();
                String logDiskName = logDisk.getDiskName().toStringUtf8().trim();
                // When the store and the log sit on the same device, they are merged into one
                // entry so that the disk appears once. Its write bytes are the sum of both. For
                // example, store 300 plus log 200 gives 500. The device size is counted only once.
                if (storeDiskName.equals(logDiskName)) {
                    DiskIoStats diskIoStats = new DiskIoStats();
                    diskIoStats.setDiskName(storeDiskName);
                    diskIoStats.setWriteBytes(storeDisk.getWriteBytes() + logDisk.getWriteBytes());
                    // The total size comes from the first file system whose trimmed device name
                    // matches the disk name. If none matches, get(0) throws
                    // IndexOutOfBoundsException and the whole call fails.
                    diskIoStats.setTotalSize(brokerStats.getSystem().getFileSystemList().stream().filter(fs -> fs.getDeviceName().toStringUtf8().trim().equals(storeDiskName)).collect(Collectors.toList()).get(0).getSize());
                    diskIoStatsList.add(diskIoStats);
                } else {
                    DiskIoStats diskIoStore = new DiskIoStats();
                    diskIoStore.setDiskName(storeDiskName);
                    diskIoStore.setWriteBytes(storeDisk.getWriteBytes());
                    diskIoStore.setTotalSize(brokerStats.getSystem().getFileSystemList().stream().filter(fs -> fs.getDeviceName().toStringUtf8().trim().equals(storeDiskName)).collect(Collectors.toList()).get(0).getSize());
                    diskIoStatsList.add(diskIoStore);
                    DiskIoStats diskIoLog = new DiskIoStats();
                    diskIoLog.setDiskName(logDiskName);
                    diskIoLog.setWriteBytes(logDisk.getWriteBytes());
                    diskIoLog.setTotalSize(brokerStats.getSystem().getFileSystemList().stream().filter(fs -> fs.getDeviceName().toStringUtf8().trim().equals(logDiskName)).collect(Collectors.toList()).get(0).getSize());
                    diskIoStatsList.add(diskIoLog);
                }
                processResource.setDiskIoStatsList(diskIoStatsList);

                //处理网络IO信息
                List<NetIoStats> netIoStatsList = new ArrayList<>();
                List<CommonHeader.HtpNetIOStats> listenNioList = brokerStats.getListenNioList();
                List<CommonHeader.HtpNetIOStats> raftNioList = brokerStats.getRaftNioList();
                // Merging is tried only when each list holds exactly one interface. With any other
                // sizes, every listen and raft interface is listed on its own, even if names
                // repeat.
                if (listenNioList.size() == 1 && raftNioList.size() == 1) {
                    CommonHeader.HtpNetIOStats listenNet = listenNioList.get(0);
                    CommonHeader.HtpNetIOStats raftNet = raftNioList.get(0);
                    String listenNetName = listenNet.getInterfaceName().toStringUtf8().trim();
                    String raftNetName = raftNet.getInterfaceName().toStringUtf8().trim();
                    // The listen and raft traffic on a shared interface is summed field by field.
                    // For example, rx of 1000 plus 400 gives 1400. This keeps the interface from
                    // being reported twice.
                    if(listenNetName.equals(raftNetName)){
                        NetIoStats netIoStats = new NetIoStats();
                        netIoStats.setInterfaceName(listenNetName);
                        netIoStats.setRx(listenNet.getRx()+ raftNet.getRx());
                        netIoStats.setTx(listenNet.getTx()+raftNet.getTx());
                        netIoStats.setIpackets(listenNet.getIpackets()+raftNet.getIpackets());
                        netIoStats.setOpackets(listenNet.getOpackets()+raftNet.getOpackets());
                        netIoStats.setIerrors(listenNet.getIerrors()+raftNet.getIerrors());
                        netIoStats.setOerrors(listenNet.getOerrors()+raftNet.getOerrors());
                        netIoStatsList.add(netIoStats);
                    }else {
                        //设置两个
                        NetIoStats netIoListen = new NetIoStats(listenNetName, listenNet.getTx(), listenNet.getRx(), listenNet.getIpackets(), listenNet.getOpackets(), listenNet.getIerrors(), listenNet.getOerrors());
                        NetIoStats netIoRaft = new NetIoStats(raftNetName, raftNet.getTx(), raftNet.getRx(), raftNet.getIpackets(), raftNet.getOpackets(), raftNet.getIerrors(), raftNet.getOerrors());
                        netIoStatsList.add(netIoListen);
                        netIoStatsList.add(netIoRaft);
                    }
                } else {
                    listenNioList.forEach(listenNet -> netIoStatsList.add(new NetIoStats(listenNet.getInterfaceName().toStringUtf8().trim(), listenNet.getTx(), listenNet.getRx(), listenNet.getIpackets(), listenNet.getOpackets(), listenNet.getIerrors(), listenNet.getOerrors())));
                    raftNioList.forEach(raftNet -> netIoStatsList.add(new NetIoStats(raftNet.getInterfaceName().toStringUtf8().trim(), raftNet.getTx(), raftNet.getRx(), raftNet.getIpackets(), raftNet.getOpackets(), raftNet.getIerrors(), raftNet.getOerrors())));
                }
                processResource.setNetIoStatsList(netIoStatsList);
                resource.setProcessResource(processResource);
                resource.setSystemResource(brokerStats.getSystem());
                resource.setAcqTime(brokerStats.getTime());
            }
        }
        return AdminResult.success(resource);
    }


    /**
     * This asks the broker at addr for consumer statistics on the given namespace, topic and group
     * entries. It returns a list of ConsumerStats on success, or a failure result carrying the
     * status and remark.
     */
    public AdminResult queryConsumerStats(String addr, List<NsTopicGroup> nsTopicGroupList, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        MessageConsumerStats buildMessage = new MessageConsumerStats();
        buildMessage.setCommandType(2060);
        buildMessage.setNsTopicGroupList(nsTopicGroupList);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        buildMessage.setVersion(1);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(buildMessage);

        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);

        assert response != null;

        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("queryConsumerStats,---->broker:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("queryConsumerStats from  broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }

        // This assumes a success response always carries a CbConsumerStatsRsp. Any other message
        // type throws ClassCastException.
        Metrics.CbConsumerStatsRsp message = ((Metrics.CbConsumerStatsRsp) response.getMessage());
        assert message != null;
        List<ConsumerStats> returnList = new ArrayList<>();
        List<Metrics.ConsumerStats> consumerStatsList = message.getConsumerStatsList();
        for (Metrics.ConsumerStats consumerStats : consumerStatsList) {
            ConsumerStats cs = new ConsumerStats();
            // The domain field of the protobuf is exposed as the namespace. All names are trimmed
            // of surrounding whitespace.
            cs.setNamespace(consumerStats.getConsumer().getDomain().toStringUtf8().trim());
            cs.setTopic(consumerStats.getConsumer().getTopic().toStringUtf8().trim());

            cs.setGroup(consumerStats.getConsumer().getGroup().toStringUtf8().trim());
            cs.setConsumerMsgSize(consumerStats.getMsgTotalSize());
            cs.setConsumerMsgOffset(consumerStats.getAckOffset().getConsumequeueOffset());
            long minOffset = consumerStats.getTopicMinOffset().getConsumequeueOffset();
            long maxOffset = consumerStats.getTopicMaxOffset().getConsumequeueOffset();
            cs.setTopicMinOffset(minOffset);
            cs.setTopicMaxOffset(maxOffset);
            // The offsets are inclusive at both ends, so the count is max minus min plus one. For
            // example, min 5 and max 9 give 5 messages. A min offset of -1 marks a topic with no
            // messages and yields 0, whatever max holds.
            cs.setTopicMsgTotal(minOffset != -1 ? (maxOffset - minOffset + 1) : 0);
            cs.setConsumerOnlineCount(consumerStats.getConsumerOnlineCount());
            cs.setPullRequestCount(consumerStats.getPullRequestCount());
            cs.setConsumeModel(consumerStats.getConsumeModelValue());
            returnList.add(cs);

        }
        return AdminResult.success(returnList);
    }



    /**
     * This fetches from the name server the brokers of clusterName along with their raft nodes.
     * Unlike the other calls here, a non-success status is thrown as TLQClientException instead of
     * being returned.
     */
    public List<BrokerClusterInfo> getBrokerCluster(String addr, String clusterName, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException {
        List<BrokerClusterInfo> result = new ArrayList<>();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(7);
        buildMessage.setClusterName(clusterName);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;

        int resultCode = response.getStatusCode();
        // The remark here is derived from the status code through the name server code table, not
        // taken from the response remark.
        String remark = ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, resultCode);
        ClientNamesvr.CnGetBrokerClusterResp cnGetBrokerClusterResp = (ClientNamesvr.CnGetBrokerClusterResp) response.getMessage();

        log.info("getBrokerCluster,---->nameserver:[{}],[{}]", addr, remark);

        if (cnGetBrokerClusterResp != null && ResponseCode.SUCCESS.getStateCode() != resultCode) {
            log.error("getBrokerCluster from  nameserver [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
            throw new TLQClientException(resultCode, remark);
        }

        assert cnGetBrokerClusterResp != null;
        // The result holds one BrokerClusterInfo per broker, each with its own raft node list. An
        // empty broker list yields an empty result.
        for (ClientNamesvr.BrokerClusterInfo brokerClusterInfo1 : cnGetBrokerClusterResp.getBrokerClusterList()) {
            BrokerClusterInfo brokerClusterInfo = new BrokerClusterInfo();
            BrokerConfigInfo brokerConfigInfo = new BrokerConfigInfo();
            brokerConfigInfo.setBrokerName(brokerClusterInfo1.getBrokerConfig().getBrokerName().toStringUtf8().trim());
            brokerConfigInfo.setIp(brokerClusterInfo1.getBrokerConfig().getIp().toStringUtf8().trim());
            brokerConfigInfo.setPort(brokerClusterInfo1.getBrokerConfig().getPort());
            brokerConfigInfo.setAutoCreateTopic(brokerClusterInfo1.getBrokerConfig().getAutoCreateTopic());
            brokerConfigInfo.setClusterName(brokerClusterInfo1.getBrokerConfig().getClusterName().toStringUtf8().trim());
            brokerConfigInfo.setBrokerStatus(brokerClusterInfo1.getBrokerConfig().getBrokerStatus());

            brokerClusterInfo.setBrokerConfigInfo(brokerConfigInfo);

            List<BrokerRaftInfo> brokerRaftInfos = new ArrayList<>();
            for (ClientNamesvr.BrokerRaftInfo brokerRaftInfo1 : brokerClusterInfo1.getRaftNodesList()) {
                BrokerRaftInfo brokerRaftInfo = new BrokerRaftInfo();
                brokerRaftInfo.setBrokerId(brokerRaftInfo1.getBrokerId());
                brokerRaftInfo.setRole(brokerRaftInfo1.getRole());
                brokerRaftInfo.setRaftId(brokerRaftInfo1.getRaftId());
                brokerRaftInfo.setRaftTerm(brokerRaftInfo1.getRaftTerm());
                brokerRaftInfo.setBrokerName(brokerRaftInfo1.getBrokerName().toStringUtf8().trim());
                brokerRaftInfo.setIp(brokerRaftInfo1.getIp().toStringUtf8().trim());
                brokerRaftInfo.setPort(brokerRaftInfo1.getPort());
                brokerRaftInfo.setRegisterTime(brokerRaftInfo1.getRegisterTime());
                brokerRaftInfo.setLastActiveTime(brokerRaftInfo1.getLastActiveTime());
                brokerRaftInfo.setStatus(brokerRaftInfo1.getState());

                brokerRaftInfos.add(brokerRaftInfo);
            }
            brokerClusterInfo.setBrokerRaftInfoList(brokerRaftInfos);
            result.add(brokerClusterInfo);
        }

        return result;
    }

    /**
     * This asks the name server to remove an offline broker, identified by cluster, broker name
     * and raft id. Only the status is checked; no response body is read.
     */
    public AdminResult deleteOfflineBrokerList(String addr, String clusterName, String brokerName, String raftId, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(15);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        buildMessage.setClusterName(clusterName);
        buildMessage.setBrokerName(brokerName);
        buildMessage.setRaftId(raftId);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);

        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, resultCode);
        log.info("deleteOfflineBrokerList,---->nameserver:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
            log.error("Delete offline brokerList from nameServer [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
            return AdminResult.failure(resultCode, remark);
        }
        return AdminResult.success();
    }


    /**
     * This lists the cluster names known to the name server, trimmed. If a success response
     * carries no message, an empty list is returned as a success.
     */
    public AdminResult fetchClusterName(String addr, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {

        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(9);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, resultCode);
        log.info("fetchClusterName,---->nameserver:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
            log.error("Get clusterName from nameServer [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
            return AdminResult.failure(resultCode, remark);
        }
        List<String> returnList = new ArrayList<>();
        ClientNamesvr.CnGetClusterNamesResp clusterNames = (ClientNamesvr.CnGetClusterNamesResp) response.getMessage();
        if (null != clusterNames) {
            List<ByteString> clusterNamesList = clusterNames.getClusterNamesList();
            // Each name is decoded as UTF-8 and trimmed. Duplicates are kept as they arrive.
            returnList = clusterNamesList.stream().map(clusterName -> clusterName.toStringUtf8().trim()).collect(Collectors.toList());
            return AdminResult.success(returnList);
        }
        return AdminResult.success(returnList);
    }

    public CommonHeader.HtpProtocol getBrokerProtocolVersion(int code, String addr, long timeoutMillis)
            throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException,
            RemotingConnectException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(2023);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        // With assertions disabled, a null response would instead fail on the status read below.
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("getBrokerProtocolVersion,---->broker:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
            log.error("get ProtocolVersion from broker [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
        } else {
            ClientBroker.CbHandshakeResp handshakeResp = (ClientBroker.CbHandshakeResp) response.getMessage();
            if (handshakeResp != null) {
                List<CommonHeader.HtpProtocol> protocolListList = handshakeResp.getProtocolListList();
                // The first advertised protocol with a matching code is returned. The method
                // returns null if the broker does not list the code, if the call fails, or if the
                // reply carries no handshake body.
                List<CommonHeader.HtpProtocol> collect = protocolListList.stream().filter(protocol -> protocol.getCode() == code).collect(Collectors.toList());
                return collect.isEmpty() ? null : collect.get(0);
            }
        }
        return null;
    }

    public AdminResult queryProducerAndConsumerClient(String addr, List<String> clientIds, long timeoutMillis)
            throws InterruptedException,
            RemotingTimeoutException,
            RemotingSendRequestException,
            RemotingConnectException, TLQClientException {
        MessageClientId buildMessage = new MessageClientId();
        buildMessage.setCommandType(2062);
        buildMessage.setClientIds(clientIds);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        buildMessage.setVersion(1);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(buildMessage);
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("queryProducerAndConsumerClient,---->broker:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
            log.error("queryProducerAndConsumerClient from broker [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
            return AdminResult.failure(resultCode, remark);
        }
        Metrics.CbFetchClientInstanceRsp clientInstanceRsp = (Metrics.CbFetchClientInstanceRsp) response.getMessage();
        // A successful reply with no body gives a success result with no data, not an empty
        // ClientInstanceInfo.
        if (clientInstanceRsp == null)
            return AdminResult.success();
        ClientInstanceInfo instanceInfo = new ClientInstanceInfo();
        List<ProducerAndConsumerClient> producerClients = new ArrayList<>();
        List<ProducerAndConsumerClient> consumerClients = new ArrayList<>();
        List<Metrics.ClientInstance> instanceListList = clientInstanceRsp.getInstanceListList();
        // Each producer or consumer group on each socket of each instance becomes one row. A
        // client with two sockets that both serve the same group is therefore listed twice, each
        // row with its own IP and port.
        for (Metrics.ClientInstance client : instanceListList) {
            String clientId = client.getClientid();
            List<Metrics.ClientSocket> socketListList = client.getSocketListList();
            for (Metrics.ClientSocket clientSocket : socketListList) {
                String clientIp = clientSocket.getClientIp();
                int clientPort = clientSocket.getClientPort();
                String clientVersion = clientSocket.getClientVersion();
                String language = clientSocket.getLanguage();
                List<Metrics.ClientProducerGroup> producerGroupList = clientSocket.getProducerGroupList();
                for (Metrics.ClientProducerGroup cbg : producerGroupList) {
                    producerClients.add(new ProducerAndConsumerClient(clientId, clientIp, clientPort, cbg.getGroupName(),
                            cbg.getCreateTime(), DateUtil.longToStringDate(cbg.getCreateTime()), cbg.getLastActiveTime(), DateUtil.longToStringDate(cbg.getLastActiveTime()), clientVersion,language));
                }
                List<Metrics.ClientConsumerGroup> consumerGroupList = clientSocket.getConsumerGroupList();
                for (Metrics.ClientConsumerGroup ccg : consumerGroupList) {
                    consumerClients.add(new ProducerAndConsumerClient(clientId, clientIp, clientPort, ccg.getGroupName(),
                            ccg.getCreateTime(), DateUtil.longToStringDate(ccg.getCreateTime()), ccg.getLastActiveTime(), DateUtil.longToStringDate(ccg.getLastActiveTime()), clientVersion,language));
                }
            }
        }

        instanceInfo.setSocketConnNum(clientInstanceRsp.getSocketConnNum());
        instanceInfo.setConsumerClients(consumerClients);
        instanceInfo.setProducerClients(producerClients);
        return AdminResult.success(instanceInfo);
    }

    /**
     * Sets the filter rules of consumer groups on the broker. The rules go as an HtpObjList of
     * KeyValueAttr, the group name as key and its sub expression as value.
     */
    public AdminResult createGroupFilterRule(String addr, List<GroupFilterRule> groupFilterRuleList, long timeoutMillis, int version)
            throws RemotingException, InterruptedException {
        CommonHeader.HtpObjList.Builder rules = CommonHeader.HtpObjList.newBuilder();
        for (GroupFilterRule groupFilterRule : groupFilterRuleList) {
            rules.addObjs(keyValueAttr(groupFilterRule.getGroupName(), groupFilterRule.getSubExpr()));
        }
        RemotingCommand response = invokeGroupFilterRule(addr, HtpOperation.CREATE_OP, rules.build(), timeoutMillis, version);
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("createGroupFilterRule,---->BrokerAddr:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("create group filter rule to broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        return AdminResult.success();
    }

    /**
     * Lists the filter rules of the given groups, or of every group when the list is null or
     * empty. The data is a list of GroupFilterRule.
     */
    public AdminResult queryGroupFilterRule(String addr, List<String> groupNameList, long timeoutMillis, int version)
            throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        RemotingCommand response = invokeGroupFilterRule(addr, HtpOperation.QUERY_OP, groupNames(groupNameList), timeoutMillis, version);
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("queryGroupFilterRule,---->BrokerAddr:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("query group filter rule from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        List<GroupFilterRule> returnList = new ArrayList<>();
        for (CommonHeader.HtpAttr htpAttr : response.getAttrsList()) {
            if (htpAttr.getName().toStringUtf8().equals(HtpAttrType.RESPONSE_DATA.name())) {
                for (ByteString bytes : CommonHeader.HtpObjList.parseFrom(htpAttr.getValue()).getObjsList()) {
                    CommonHeader.KeyValueAttr rule = CommonHeader.KeyValueAttr.parseFrom(bytes);
                    returnList.add(new GroupFilterRule(rule.getKey().toStringUtf8().trim(), rule.getValue().toStringUtf8().trim()));
                }
            }
        }
        return AdminResult.success(returnList);
    }

    /**
     * Removes the filter rules of the given groups.
     */
    public AdminResult deleteGroupFilterRule(String addr, List<String> groupNameList, long timeoutMillis, int version)
            throws RemotingException, InterruptedException {
        RemotingCommand response = invokeGroupFilterRule(addr, HtpOperation.DELETE_OP, groupNames(groupNameList), timeoutMillis, version);
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("deleteGroupFilterRule,---->BrokerAddr:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("delete group filter rule from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        return AdminResult.success();
    }

    private static ByteString keyValueAttr(String key, String value) {
        return CommonHeader.KeyValueAttr.newBuilder()
                .setKey(ByteString.copyFromUtf8(key + '\0'))
                .setValue(ByteString.copyFromUtf8(value + '\0'))
                .build().toByteString();
    }

    private CommonHeader.HtpObjList groupNames(List<String> groupNameList) {
        CommonHeader.HtpObjList.Builder groups = CommonHeader.HtpObjList.newBuilder();
        if (groupNameList != null) {
            for (String groupName : groupNameList) {
                groups.addObjs(ByteString.copyFromUtf8(groupName + '\0'));
            }
        }
        return groups.build();
    }

    /**
     * Sends one group filter rule admin request. HtpAdminCode has no entry for the group filter
     * rules (protocol code 8024), so the admin code goes by the name GROUP_FILTER_RULE.
     */
    private RemotingCommand invokeGroupFilterRule(String addr, HtpOperation operation, CommonHeader.HtpObjList data,
                                                  long timeoutMillis, int version) throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(HtpAttrType.ADMIN_CODE.name(), "GROUP_FILTER_RULE");
        pro.put(HtpAttrType.ADMIN_OPERATION.name(), operation.name());
        pro.put(HtpAttrType.REQUEST_DATA.name(), data.toByteArray());
        pro.put("version", version);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        return response;
    }

    /**
     * Reads one message stored on the broker, located by the raft term, raft entry index and
     * offset inside the entry that a server message id carries; they go as an HtpObjList of
     * KeyValueAttr. The message comes back as a ConsumerMessageBuffer; the data is its MessageExt,
     * or null when the reply holds none. HtpAdminCode has no entry for it, so the admin code goes
     * by the name MESSAGE_QUERY.
     */
    public AdminResult queryMsgByServerMsgId(String addr, long raftTerm, long raftEntryIndex, int entryMsgOffset,
                                             String brokerName, long timeoutMillis)
            throws RemotingException, InterruptedException, TLQClientException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(HtpAttrType.ADMIN_CODE.name(), "MESSAGE_QUERY");
        pro.put(HtpAttrType.ADMIN_OPERATION.name(), HtpOperation.QUERY_OP.name());
        pro.put(HtpAttrType.REQUEST_DATA.name(), CommonHeader.HtpObjList.newBuilder()
                .addObjs(keyValueAttr("BROKER_NAME", brokerName))
                .addObjs(keyValueAttr("RAFT_TERM", String.valueOf(raftTerm)))
                .addObjs(keyValueAttr("RAFT_ENTRY_INDEX", String.valueOf(raftEntryIndex)))
                .addObjs(keyValueAttr("ENTRY_MSG_OFFSET", String.valueOf(entryMsgOffset)))
                .build().toByteArray());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("queryMsgByServerMsgId,---->BrokerAddr:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("query message by id from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        for (CommonHeader.HtpAttr htpAttr : response.getAttrsList()) {
            if (htpAttr.getName().toStringUtf8().equals(HtpAttrType.RESPONSE_DATA.name())) {
                PullResult pullResult = new PullResult(PullStatus.FOUND);
                try {
                    parseMessageInfo(Collections.singletonList(ClientBroker.ConsumerMessageBuffer.parseFrom(htpAttr.getValue())),
                            pullResult, clientConfig.getAttr2map(), brokerName);
                } catch (InvalidProtocolBufferException e) {
                    throw new TLQClientException("The message data from broker [" + addr + "] is invalid", e);
                }
                return AdminResult.success(pullResult.getMsgFoundList().get(0));
            }
        }
        return AdminResult.success();
    }

    public boolean isHTP202Broker(String addr, long timeoutMillis)
            throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.DOMAIN_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        pro.put("version", 1);

        // Credentials go as properties only when a username is set. Otherwise null is passed and
        // the request carries no access key or secret.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {
            {
                put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
            }
        });
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);

        assert response != null;
        int resultCode = response.getStatusCode();

        log.info("query broker version whether HTP202:[{}],---->BrokerAddr:[{}],[{}]", addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, resultCode));
        // Only an auth failure or an admin-permission denial counts as "not HTP202". Any other
        // status, success included, goes on to read the response body.
        if (ResponseCode.CB_AUTH_FAILED.getStateCode() == resultCode || ResponseCode.CB_PERM_ADMIN_DENY.getStateCode() == resultCode) {
            log.error("query broker version from broker [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + response.getRemark());
            return false;
        } else {
            HtpAdmin.HtpAdminCmdResp message = (HtpAdmin.HtpAdminCmdResp) response.getMessage();
            // Brokers that report a protocol version fill this header. Its absence is taken as the
            // older HTP202 broker.
            //低版本broker无协议版本相关字段，解析后不含该字段
            return !message.hasCommonHeader();
        }
    }

    public boolean isHTP202Nameserver(String addr, long timeoutMillis)
            throws InterruptedException,
            RemotingConnectException,
            RemotingSendRequestException,
            RemotingTimeoutException,
            TLQClientException {
        BuildMessage buildMessage = new BuildMessage();
        // The cluster, topic and domain values are fixed probe values. Only the name server's
        // protocol list in the reply is used, not the route itself.
        buildMessage.setClusterName("defaultCluster");
        buildMessage.setTopic("topic1");
        buildMessage.setDomain("defaultNameSpace");
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        buildMessage.setCommandType(1);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        versionController.versionControl(commonMessage, addr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        ClientNamesvr.CnTopicRouteResp routeResp = (ClientNamesvr.CnTopicRouteResp) response.getMessage();
        // The cast assumes a command type 1 reply is always a topic route response. With
        // assertions disabled, a null message fails on the next line.
        assert routeResp != null;
        List<CommonHeader.HtpProtocol> namesvrProtocolList = routeResp.getNamesvrProtocolList();

        // A name server that reports its protocols is newer than HTP202
        if (namesvrProtocolList != null && !namesvrProtocolList.isEmpty()) {
            versionController.putHtpProtoTable(addr, Collections.unmodifiableList(namesvrProtocolList));
            return false;
        }

        return true;
    }

    public void submitConsumerAck(final String addr,
                                  final ConsumerAck consumerAck,
                                  final long timeoutMillis)
            throws RemotingException, TLQBrokerException,
            InterruptedException, TLQClientException {

        // Both checks throw a broker exception with code 100 before anything is encoded or sent.
        if (Validators.isEmpty(addr)) {
            throw new TLQBrokerException(100, "The broker address cannot be empty!");
        }

        if (consumerAck == null) {
            throw new TLQBrokerException(100, "commit ack is null");
        }

        ConsumerAckRequest commonMessage = MessageUtils.bulidConsumerMessageAck(consumerAck, 2036);
        commonMessage.setUsername(clientConfig.getUsername());
        commonMessage.setPassword(clientConfig.getPassword());
        versionController.versionControl(commonMessage, addr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        // The ack is one-way: no broker status is read, so a lost ack is not seen here.
        remotingClient.invokeOneway(addr, request, timeoutMillis);

        // The counter is checked before it is incremented, so the 1st, 101st, 201st and later acks
        // are logged. That gives one log line per hundred acks. The field is not synchronized, so
        // concurrent callers may skip or repeat a log line.
        if (consumerAckControlTimes++ % 100 == 0) {
            log.info("queue/topic/file: {} addr: {} pull message reply to ack request: {}",
                    consumerAck.getTopic(), addr, consumerAck);
        }
    }

    /**
     * Asks the broker to deliver again what the group took of the topic and did not ack
     * (command 2031, one way, like the ack).
     */
    public void consumerRollback(final String addr, final String topic, final String domain, final String consumerGroup,
                                 final String clientId, final long timeoutMillis)
            throws RemotingException, InterruptedException, TLQClientException {
        PullMessageReq commonMessage = new PullMessageReq();
        commonMessage.setCommandType(2031);
        commonMessage.setTopic(topic);
        commonMessage.setDomain(domain);
        commonMessage.setGroupName(consumerGroup);
        commonMessage.setClientId(clientId);
        commonMessage.setUsername(clientConfig.getUsername());
        commonMessage.setPassword(clientConfig.getPassword());
        remotingClient.invokeOneway(addr, MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage), timeoutMillis);
    }

    /**
     * The name server's protocol entry for the code, out of the protocol list its route answer
     * carries (the probe isHTP202Nameserver sends); null when the list has no such code, as with
     * an HTP202 name server, which lists nothing.
     */
    public CommonHeader.HtpProtocol getNameSrvProtocolVersion(int code, String addr, long timeoutMillis)
            throws InterruptedException, RemotingConnectException, RemotingSendRequestException,
            RemotingTimeoutException, TLQClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setClusterName("defaultCluster");
        buildMessage.setTopic("topic1");
        buildMessage.setDomain("defaultNameSpace");
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        buildMessage.setCommandType(1);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        versionController.versionControl(commonMessage, addr);
        RemotingCommand response = remotingClient.invokeSync(addr,
                MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage), timeoutMillis);
        ClientNamesvr.CnTopicRouteResp routeResp = (ClientNamesvr.CnTopicRouteResp) response.getMessage();
        if (routeResp == null) {
            return null;
        }
        return routeResp.getNamesvrProtocolList().stream().filter(protocol -> protocol.getCode() == code)
                .findFirst().orElse(null);
    }

    /**
     * The name server's configuration items (command 17), e.g. the message trace settings
     * "msg_trace.enable", "msg_trace.client_addr" and "msg_trace.server_addr", as Properties.
     */
    public AdminResult queryNameserverConfig(String addr, long timeoutMillis) throws InterruptedException,
            RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        buildMessage.setCommandType(17);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(MessageUtils.bulidMessage(buildMessage));
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        int statusCode = response.getStatusCode();
        String remark = ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, statusCode);
        log.info("queryNameserverConfig,---->nameSrv:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("queryNameserverConfig from nameserver [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        Properties p = new Properties();
        ClientNamesvr.CnGetNamesrvConfigResp config = (ClientNamesvr.CnGetNamesrvConfigResp) response.getMessage();
        if (config != null) {
            for (ClientNamesvr.NamesrvConfigInfo configInfo : config.getConfigInfoList()) {
                p.put(configInfo.getConfigName(), configInfo.getConfigValue().toStringUtf8().trim());
            }
        }
        return AdminResult.success(p);
    }

    public TopicPublishInfo getTopicRouteInfoFromNameServer(final String addr, final String clientId,
                                                            final TopicMapping topicMapping,
                                                            final long timeoutMillis) throws InterruptedException,
            RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException {
        TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setModeType(topicMapping.getModeType());
        buildMessage.setTopic(topicMapping.getTopic());
        buildMessage.setClientId(clientId);
        buildMessage.setProducerId(topicMapping.getProducerIdOrConsumerId());
        buildMessage.setDomain(topicMapping.getDomain());
        // A consumer's mapping names no cluster; its lookups go to the client's configured one.
        buildMessage.setClusterName(topicMapping.getClusterName() == null ? clientConfig.getCluster() : topicMapping.getClusterName());
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        buildMessage.setCommandType(1);
        return getTopicPublishInfo(addr, timeoutMillis, topicPublishInfo, buildMessage, topicMapping.getPutGet());
    }

    public void closeAddr(final String addr) {
        remotingClient.closeChannel(addr);
    }


    @Deprecated
    public TopicPublishInfo consumeRollbackByTimeToNameSrv(final String addr, final ConsumerRollBack rollBack,
                                                           final long timeoutMillis) throws TLQClientException,
            InterruptedException,
            RemotingTimeoutException,
            RemotingSendRequestException,
            RemotingConnectException {

        TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
        // The rollback is sent to the name server. On success an empty TopicPublishInfo is
        // returned, and any other status is thrown with the broker's code and remark.
        RollbackByTimeRequest commonMessage = MessageUtils.bulidRollBackMessage(rollBack, 5);
        commonMessage.setUsername(clientConfig.getUsername());
        commonMessage.setPassword(clientConfig.getPassword());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;

        if (ResponseCode.SUCCESS.getStateCode() == response.getStatusCode()) {
            return topicPublishInfo;
        }
        throw new TLQClientException(response.getStatusCode(), response.getRemark());
    }

    public SendResult sendMessage(
            final String addr,
            final TopicBrokerInfo brokerInfo,
            final Message msg,
            final long timeoutMillis,
            final TLQClientInstance instance,
            final CommunicationMode communicationMode,
            final TLQProducerInner producer)
            throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException {
        // This is a single attempt: no callback, zero retries, and the trailing nulls leave the
        // optional hooks unset.
        return this.sendMessage(addr, brokerInfo, msg, timeoutMillis, communicationMode, null, instance, 0, null, null, producer);
    }


    public void sendRequestRespnse(String addr, RequestorResp resp, long timeoutMillis) throws InterruptedException, RemotingSendRequestException, RemotingTimeoutException, RemotingTooMuchRequestException, RemotingConnectException {

        // The body length is read before the response is encoded, so a null body fails here before
        // anything is sent.
        log.info("RequestId:[{}],RequestMessageBodyLength:[{}],Broker:[{}]<-----", resp.getRequestorID(), resp.getBody().length, addr);
        Request commonMessage = MessageUtils.getRequestResponseMessage(resp);
        commonMessage.setCommandType(1519);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        remotingClient.invokeOneway(addr, request, timeoutMillis);
    }


    public SendRequestResult sendRequestMessage(
            final String addr,
            final TopicBrokerInfo brokerInfo,
            final RequestMessage msg,
            final long timeoutMillis,
            final TLQClientInstance instance,
            final CommunicationMode communicationMode,
            final RequestProducer producer)
            throws RemotingException, TLQBrokerException, InterruptedException {
        return this.sendRequestMessage(addr, brokerInfo, msg, timeoutMillis, communicationMode, null, instance, 0, producer);
    }

    public SendRequestResult sendRequestMessage(
            final String addr,
            final TopicBrokerInfo brokerInfo,
            final RequestMessage msg,
            final long timeoutMillis,
            final CommunicationMode communicationMode,
            final RequestCallback sendCallback,
            final TLQClientInstance instance,
            final int retryTimesWhenSendFailed,
            RequestProducer producer)
            throws RemotingException, TLQBrokerException, InterruptedException {
        long beginStartTime = System.currentTimeMillis();
        String producerId = producer.getProducerId();

        Request commonMessage = MessageUtils.getRequestMessage(msg, instance.getClientId(), producerId);
        commonMessage.setCommandType(1019);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        switch (communicationMode) {
            case ONEWAY:
                remotingClient.invokeOneway(addr, request, timeoutMillis);
                // One-way sends get no reply, so SEND_OK means only that the request was handed to
                // the transport.
                SendRequestResult sendResult = new SendRequestResult(SendStatus.SEND_OK, producerId, msg.getBody());
                return sendResult;
            case ASYNC:
                // The counter is created once per top-level call and shared by every retry, so
                // onRequestExceptionImpl can compare attempts made against
                // retryTimesWhenSendFailed.
                AtomicInteger times = new AtomicInteger();//次数 回调基本次数
                // Time already spent encoding is taken from the budget. For example, with
                // timeoutMillis 3000 and 40 ms spent, the async send gets 2960 ms. If more than
                // the whole budget is gone, the call fails before sending.
                long costTimeAsync = System.currentTimeMillis() - beginStartTime;//耗时
                if (timeoutMillis < costTimeAsync) {
                    throw new RemotingTooMuchRequestException("sendRequestMessage call timeout");
                }

                this.sendRequestMessageAsync(addr, brokerInfo, msg, timeoutMillis - costTimeAsync, request, sendCallback, retryTimesWhenSendFailed, times, instance, producer);
                // For ASYNC the result only reaches sendCallback, so callers always get null from
                // this path.
                return null;
            case SYNC:
                long costTimeSync = System.currentTimeMillis() - beginStartTime;
                if (timeoutMillis < costTimeSync) {
                    throw new RemotingTooMuchRequestException("sendRequestMessage call timeout");
                }
                return this.sendRequestMessageSync(addr, msg, timeoutMillis - costTimeSync, request);
            default:
                // Any other CommunicationMode reaches here. With assertions disabled the method
                // returns null.
                assert false;
                break;
        }
        return null;
    }

    private void sendRequestMessageAsync(
            final String addr,
            final TopicBrokerInfo brokerInfo,
            final RequestMessage msg,
            final long timeoutMillis,
            final RemotingCommand request,
            final RequestCallback sendCallback,
            final int retryTimesWhenSendFailed,
            final AtomicInteger times,
            final TLQClientInstance instance,
            final RequestProducer producer)
            throws InterruptedException, RemotingException {
        // The callback runs later on the remoting client's thread. Any failure inside it is routed
        // to onRequestExceptionImpl, never thrown back to the caller.
        this.remotingClient.invokeAsync(addr, request, timeoutMillis, new BaseInvokeCallback(this) {
            @Override
            public void onComplete(ResponseFuture responseFuture) {
                long beginStartTime = System.currentTimeMillis();
                RemotingCommand response = responseFuture.getResponseCommand();
                // A non-null response with no callback is dropped here, so a reply to a
                // fire-and-forget async request is never parsed or logged. A null response still
                // goes on to the failure branches below even when the callback is null.
                if (null == sendCallback && response != null) {
                    return;
                }
                // This is measured right after beginStartTime is taken in the same method, so cost
                // is close to zero and the retry budget passed on is about the timeoutMillis this
                // send was given, not what is left of the original call.
                long cost = System.currentTimeMillis() - beginStartTime;
                if (response != null) {
                    try {
                        SendRequestResult sendResult = TLQClientAPIImpl.this.processSendRequestResponse(msg, response);
                        assert sendResult != null;
                        TLQClientAPIImpl.log.info("RequestId:[{}],MessageBodyLength:[{}] topic:[{}] ----->Broker:[{}], [{}]",
                                msg.getRequestorID(),
                                msg.getBody().length,
                                msg.getSvcnames().iterator().next(),
                                addr,
                                response.getRemark());
                        // A throwing user callback is swallowed here so that it cannot fall into
                        // the outer catch and be treated as a send failure that triggers a retry.
                        try {
                            sendCallback.onSuccess(sendResult);
                        } catch (Throwable ignored) {
                        }
                    } catch (Exception e) {
                        // Only a broker answer saying the requestor is not registered is retried.
                        // Any other broker error or parse failure is handed on with needRetry
                        // false.
                        boolean needRetry = false;
                        if (e instanceof TLQBrokerException) {
                            TLQBrokerException brokerException = (TLQBrokerException) e;
                            if (ResponseCode.CB_REQUESTOR_NOT_REGISTER.getStateCode() == brokerException.getResponseCode()) {
                                // The broker is dropped from this producer's registration table
                                // before the retry, so the next attempt can register with it again
                                // instead of reusing a stale entry.
                                instance.removeClientRegisterBrokerTableBroker(producer.getProducerId(), brokerInfo);
                                needRetry = true;
                            }

                        }

                        TLQClientAPIImpl.this.onRequestExceptionImpl(msg,
                                timeoutMillis - cost, request, sendCallback, instance, retryTimesWhenSendFailed, times, e, needRetry, producer);
                    }
                } else {
                    // A null response has three causes, checked in this order: the request never
                    // left, the wait timed out, or something else. All three are passed on with
                    // needRetry true.
                    if (!responseFuture.isSendRequestOK()) {
                        TLQClientException ex = new TLQClientException("sendRequestMessageAsync request failed", responseFuture.getCause());
                        TLQClientAPIImpl.this.onRequestExceptionImpl(msg,
                                timeoutMillis - cost, request, sendCallback, instance, retryTimesWhenSendFailed, times, ex, true, producer);
                    } else if (responseFuture.isTimeout()) {
                        TLQClientException ex = new TLQClientException("sendRequestMessageAsync wait response timeout "
                                + responseFuture.getTimeoutMillis() + "ms", responseFuture.getCause());
                        TLQClientAPIImpl.this.onRequestExceptionImpl(msg,
                                timeoutMillis - cost, request, sendCallback, instance, retryTimesWhenSendFailed, times, ex, true, producer);
                    } else {
                        TLQClientException ex = new TLQClientException("sendRequestMessageAsync unknow reseaon", responseFuture.getCause());
                        TLQClientAPIImpl.this.onRequestExceptionImpl(msg,
                                timeoutMillis - cost, request, sendCallback, instance, retryTimesWhenSendFailed, times, ex, true, producer);
                    }
                }
            }
        });
    }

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
                    return;
                }
            } else {
                TLQClientAPIImpl.this.onBatchExceptionImpl(retryBrokerName, msg,
                        timeoutMillis, request,
                        sendCallback, topicPublishInfo, instance,
                        timesTotal, curTimes, e, true,producer);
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
                        return;
                    }
                } else {
                    TLQClientAPIImpl.this.onExceptionImpl(retryBrokerName, msg,
                            timeoutMillis, request,
                            sendCallback, topicPublishInfo, instance,
                            timesTotal, curTimes, e, true ,producer);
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
    
    /**
     * Only SYNC returns a result. ASYNC returns null and reports through pullCallback. ONEWAY is
     * rejected by assertion and returns null when assertions are off.
     */
    public PullResult pullMessage(final String addr, //
	    final PullMessageRequest pullMessageRequest,  //
	    final long timeoutMillis, //
	    final CommunicationMode communicationMode, final PullCallback pullCallback)
	    throws RemotingException, TLQBrokerException, InterruptedException ,TLQClientException {

	// 构建请求
	PullMessageReq commonMessage = MessageUtils.bulidMessage(pullMessageRequest, //
		2034);

	// Credentials and version fields are set on the message before it is encoded. Setting them
	// after encoding would leave them out of the request.
	commonMessage.setUsername(clientConfig.getUsername());
	commonMessage.setPassword(clientConfig.getPassword());
	versionController.versionControl(commonMessage, addr);
	
	RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
			commonMessage);

	// Broker name and topic are set on the command because processPullResponse reads them back
	// from the request to label the result and build message ids.
	request.setBrokerName(pullMessageRequest.getBrokerName());
	request.setTopic(pullMessageRequest.getTopic());
	
	// The request info ties the target address to the built message on the command.
	RequestInfo requestInfo = new RequestInfo(addr,commonMessage);
	
	request.setRequestInfo(requestInfo);
	switch (communicationMode) {
	case ONEWAY:
	    assert false;
	    return null;
	case ASYNC:
	    pullMessageAsync(addr, request, timeoutMillis, pullCallback);
	    return null;
	case SYNC:
	    return pullMessageSync(addr, request, timeoutMillis);
	default:
	    assert false;
	    break;
	}

	return null;
    }

    /**
     * 拉取文件消息
     * 
     * @param addr
     * @param pullMessageRequest
     * @param timeoutMillis
     * @param communicationMode
     *            同步,异步
     * @param pullFileCallback
     * @return
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     */
    @Deprecated
    public PullFileResult pullFileMessage(final String addr, //
	    final PullMessageRequest pullMessageRequest, //
	    final long timeoutMillis, //
	    final CommunicationMode communicationMode, final PullFileCallback pullFileCallback)
	    throws RemotingException, TLQBrokerException, InterruptedException {

	// 构建请求
	PullMessageReq commonMessage = MessageUtils.bulidMessage(pullMessageRequest, //
		2034);

	RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
		commonMessage);
	request.setBrokerName(pullMessageRequest.getBrokerName());
	request.setTopic(pullMessageRequest.getTopic());

	switch (communicationMode) {
	case ONEWAY:
	    assert false;
	    return null;
	case ASYNC:
	    pullFileMessageAsync(addr, request, timeoutMillis, pullFileCallback);
	    return null;
	case SYNC:
	    return pullFileMessageSync(addr, request, timeoutMillis);
	default:
	    assert false;
	    break;
	}

	return null;
    }

    /**
     * 下载文件信息
     * 
     * @param addr
     * @param downloadRequest
     * @param timeoutMillis
     * @return
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     */
    @Deprecated
    public DownloadResponse downloadFileMessage(final String addr,
			    final DownloadRequest downloadRequest, //
			    final long timeoutMillis) throws RemotingException, TLQBrokerException, InterruptedException {

		DownloadFileRequest commonMessage = MessageUtils.bulidDownloadMessage(downloadRequest, //
				1013);

		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
				commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		return processDownloadFileResponse(response);

    }

    /**
     * Sends the pull without waiting. The callback gets onSuccess with the parsed result, or
     * onException for a processing error, a failed send, a timeout or an unknown cause. In every
     * case it receives exactly one of these.
     */
    private void pullMessageAsync(final String addr, final RemotingCommand request, //
	    final long timeoutMillis, final PullCallback pullCallback) throws RemotingException,
	    InterruptedException {
		this.remotingClient.invokeAsync(addr, request, timeoutMillis, new BaseInvokeCallback(this) {
	    @Override
	    public void onComplete(ResponseFuture responseFuture) {
		RemotingCommand response = responseFuture.getResponseCommand();
		if (response != null) {
		    log.info("RequestId:[{}]，Broker:[{}]----> [{}]", //
			    request.getOpaque(), addr, response.getRemark());
		    try {
				PullResult pullResult = TLQClientAPIImpl.this.processPullResponse(response, //
						request);
				assert pullResult != null;
				pullCallback.onSuccess(pullResult);
		    } catch (Exception e) {
				pullCallback.onException(e);
		    }
		} else {
			// With no response, the future's state tells the failure apart. A failed send is
			// checked first, then a timeout.
			if (!responseFuture.isSendRequestOK()) {
			    pullCallback.onException(new TLQClientException(
			    "send request failed to " + addr + ". Request: " + request, responseFuture
				    .getCause()));
			} else if (responseFuture.isTimeout()) {
				pullCallback.onException(new TLQClientException("wait response from " + addr
					+ " timeout :" + responseFuture.getTimeoutMillis() + "ms" + ". Request: "
									+ request, responseFuture.getCause()));
			} else {
				pullCallback.onException(new TLQClientException("unknown reason. addr: " + addr
					+ ", timeoutMillis: " + timeoutMillis + ". Request: " + request,
					responseFuture.getCause()));
			}
		}
	    }
	});
    }

    /**
     * Same callback contract as pullMessageAsync. Because processPullFileResponse always throws, a
     * reply that arrives ends in onException.
     */
    private void pullFileMessageAsync(final String addr, final RemotingCommand request, //
	    final long timeoutMillis, final PullFileCallback pullCallback) throws RemotingException,
	    InterruptedException {
		this.remotingClient.invokeAsync(addr, request, timeoutMillis, new BaseInvokeCallback(this) {
	    @Override
	    public void onComplete(ResponseFuture responseFuture) {
		RemotingCommand response = responseFuture.getResponseCommand();
		if (response != null) {

		    try {
				PullFileResult pullResult = TLQClientAPIImpl.this.processPullFileResponse(response);
				assert pullResult != null;
				pullCallback.onSuccess(pullResult);
		    } catch (Exception e) {
				pullCallback.onException(e);
		    }
		} else {
			if (!responseFuture.isSendRequestOK()) {
			    pullCallback.onException(new TLQClientException(
			    "send request failed to " + addr + ". Request: " + request, responseFuture
				    .getCause()));
			} else if (responseFuture.isTimeout()) {
				pullCallback.onException(new TLQClientException("wait response from " + addr
					+ " timeout :" + responseFuture.getTimeoutMillis() + "ms" + ". Request: "
									+ request, responseFuture.getCause()));
			} else {
				pullCallback.onException(new TLQClientException("unknown reason. addr: " + addr
					+ ", timeoutMillis: " + timeoutMillis + ". Request: " + request,
					responseFuture.getCause()));
			}
		}
	    }
	});
    }
    
    private PullResult processPullResponse(final RemotingCommand response, RemotingCommand request) //
	    throws TLQBrokerException {

	if (null == response) {
	    throw new TLQBrokerException(0, "The response of the pull buff message is empty");
	}

	// Maps the broker status code to a PullResult. Only SUCCESS can yield FOUND, and only
	// MSG_DELETE yields MSG_DELETED. All other listed codes yield NO_NEW_MSG with the raw code
	// stored so callers can tell them apart.
	if (ResponseCode.SUCCESS.getStateCode() == response.getStatusCode()) {
	    PullResult pullResult = new PullResult(PullStatus.NO_NEW_MSG);
	    ClientBroker.CbConsumerPullMsgResp pushMsg = (ClientBroker.CbConsumerPullMsgResp) response.getMessage();
	    
	    // A SUCCESS reply must carry a pull response body. Without one, every offset read below
	    // would fail, so it is reported as a broker error with code 0.
	    if (null == pushMsg) {
		throw new TLQBrokerException(0, "The body of the response to the pull buff message is empty");
	    }
	    
	    log.info("msg size = "+pushMsg.getMessagesList().size());
	    // Topic, status code and messages are filled in only when the batch is non-empty. An empty
	    // SUCCESS reply stays NO_NEW_MSG but still gets the topic's min and max offsets.
	    if (pushMsg.getMessagesList().size() > 0) {
			pullResult.setPullStatus(PullStatus.FOUND);
			pullResult.setStatueCode(response.getStatusCode());
			pullResult.setTopic(request.getTopic()); 
			pullResult.setConsumerId(request.getRequestInfo().getConsumerId());
			String brokerName = request.getBrokerName();
			parseMessageInfo(pushMsg.getMessagesList(), pullResult, clientConfig.getAttr2map(), brokerName);
	    }

	    pullResult.setMinConsumeOffset(new  MessageOffset(pushMsg.getTopicMinOffset().getConsumequeueOffset(),pushMsg.getTopicMinOffset().getRaftEntryIndex()));
	    pullResult.setMaxConsumeOffset(new  MessageOffset(pushMsg.getTopicMaxOffset().getConsumequeueOffset(),pushMsg.getTopicMaxOffset().getRaftEntryIndex()));
	    pullResult.setMinConsumeQueueOffset(pushMsg.getTopicMinOffset().getConsumequeueOffset());
	    pullResult.setMaxConsumeQueueOffset(pushMsg.getTopicMaxOffset().getConsumequeueOffset());
	    //获取批次最大消费偏移量
	    pullResult.setConsumeHistoryOffset(pullResult.getMaxBatchConsumeOffset().getConsumequeueOffset());
	    return pullResult;
	} else if (ResponseCode.CB_INVALID_PARAMETER.getStateCode() == response.getStatusCode()
		|| 2025 == response.getCommandType()) {
	    PullStatus pullStatus = PullStatus.NO_NEW_MSG;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    return pullResult;
	} else if (CommonHeader.StatusCode.CB_MESSAGE_NOT_FOUND.getNumber() == response.getStatusCode()) {
	    PullStatus pullStatus = PullStatus.NO_NEW_MSG;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    return pullResult;
	} else if (CommonHeader.StatusCode.CB_PUSH_MSG_RSP_NO_MSG.getNumber() == response.getStatusCode()) {
	    PullStatus pullStatus = PullStatus.NO_NEW_MSG;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    return pullResult;
	} else if (CommonHeader.StatusCode.CB_PUSH_MSG_RSP_HAS_MSG.getNumber() == response.getStatusCode()) {
	    PullStatus pullStatus = PullStatus.NO_NEW_MSG;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    return pullResult;
	} else if (CommonHeader.StatusCode.CB_TOPIC_NOT_EXIST.getNumber() == response.getStatusCode()) {
	    PullStatus pullStatus = PullStatus.NO_NEW_MSG;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    return pullResult;
	} else if (450 == response.getStatusCode()) {
	    PullStatus pullStatus = PullStatus.NO_NEW_MSG;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    return pullResult;
	} else if (CommonHeader.StatusCode.CB_MSG_OFFSET_OVERFLOW.getNumber() == response.getStatusCode()) { 
	    PullStatus pullStatus = PullStatus.NO_NEW_MSG;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    return pullResult;
	} else if (CommonHeader.StatusCode.CB_MSG_REACHED_TOPIC_END.getNumber() == response.getStatusCode()) { 
	    PullStatus pullStatus = PullStatus.NO_NEW_MSG;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    return pullResult;
	} else if (CommonHeader.StatusCode.CB_MSG_DELETE.getNumber() == response.getStatusCode()) { 
	    // Unlike the SUCCESS path, this body is not checked for null. A MSG_DELETE reply without a
	    // body fails at the min-offset read below.
	    ClientBroker.CbConsumerPullMsgResp pushMsg = (ClientBroker.CbConsumerPullMsgResp) response.getMessage();
	    // MSG_DELETE is the only non-success status that reports both the min and max offsets. The
	    // caller can use them to move past the deleted range instead of retrying.
	    PullStatus pullStatus = PullStatus.MSG_DELETED;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    pullResult.setMinConsumeOffset(new  MessageOffset(pushMsg.getTopicMinOffset().getConsumequeueOffset(),pushMsg.getTopicMinOffset().getRaftEntryIndex()));
	    pullResult.setMaxConsumeOffset(new  MessageOffset(pushMsg.getTopicMaxOffset().getConsumequeueOffset(),pushMsg.getTopicMaxOffset().getRaftEntryIndex()));
	    return pullResult;
	} else if (CommonHeader.StatusCode.CB_MSG_WAITACK.getNumber() == response.getStatusCode()) { 
	    
	    log.warn("[{}]:[{}]",response.getStatusCode(),ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));

	    PullStatus pullStatus = PullStatus.NO_NEW_MSG;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    return pullResult;
	} else {
	    throw new TLQBrokerException(response.getStatusCode(),ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
	}

    }

    //自定义判断是否是Json格式的方法
    public static boolean getJSONType(String str){  
        boolean result = false;
        if(UtilAll.isBlank(str)){
            return result;
        }else{
            str = str.trim();
            if(str.startsWith("{") && str.endsWith("}") ){
                result = true;
            }else if(str.startsWith("[") && str.endsWith("]")) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Turns the broker's message buffers into MessageExt objects in wire order. It records the
     * highest consume-queue offset in the batch, with its raft entry index, as the batch maximum
     * on the result.
     */
    private static void parseMessageInfo(List<ClientBroker.ConsumerMessageBuffer> bufferList, PullResult pullResult, boolean attrJson2map,String brokerName) {
	List<MessageExt> messageExtList = new ArrayList<MessageExt>();
	MessageExt messageExt = null;
	long maxOffset = 0;
	long maxRaftEntryIndex = 0;
	StringBuffer sb = new StringBuffer(pullResult.getTopic() + "_" + brokerName + "_");
	int length = sb.length();
	for (ClientBroker.ConsumerMessageBuffer messageBuffer : bufferList) {   
	    messageExt = new MessageExt();

	    messageExt.setBody(messageBuffer.getMessage().getData().toByteArray());
	    if (null != messageBuffer.getMessage().getUserAttr()) {
			String userAttr = messageBuffer.getMessage().getUserAttr().toStringUtf8();
			// The user attribute becomes a map only when it looks like JSON and the client is
			// configured for it. Otherwise it is kept as the raw UTF-8 string.
			if (getJSONType(userAttr) && attrJson2map) {
				try {
					Map<String, Object> properties = (Map<String, Object>) RemotingSerializable.fromJson(userAttr, Map.class);
					messageExt.setAttr(properties);
				} catch (Exception e) {
					messageExt.setAttr(new HashMap<String,Object>());
					log.error("json=[" + messageBuffer.getMessage().getUserAttr().toStringUtf8() + "]", e);
					log.error("parse messageId {} properties error,cause:{}", messageExt.getMsgId(),e.getMessage());
				}
			} else {
				messageExt.setUserAttr(messageBuffer.getMessage().getUserAttr().toStringUtf8());
			}
	    }

	    if (null != messageBuffer.getMessage().getSystemAttr()) {
		messageExt.setDelayTimeLevel((int)messageBuffer.getMessage().getSystemAttr().getDelayLevel());
		messageExt.setMsgId(messageBuffer.getMessage().getSystemAttr().getMessageId().toStringUtf8());
		messageExt.setReconsumeTimes(messageBuffer.getMessage().getSystemAttr().getReconsumTimes());
		
		// The system properties object is read from the message, updated, then set back. Tag,
		// source domain, source topic and the two times all come from the same system attribute
		// block.
		SystemProperties systemProperties = messageExt.getSystemProperties();
		systemProperties.setTag(messageBuffer.getMessage().getSystemAttr().getTag().toStringUtf8());
		systemProperties.setSourceDomain(messageBuffer.getMessage().getSystemAttr().getSourceDomain().toStringUtf8());
		systemProperties.setSourceTopic(messageBuffer.getMessage().getSystemAttr().getSourceTopic().toStringUtf8());
		systemProperties.setSendTime(messageBuffer.getMessage().getSystemAttr().getSendTime());
		systemProperties.setDeliverTime(messageBuffer.getMessage().getSystemAttr().getDeliveryTime());
		messageExt.setSystemProperties(systemProperties);
	    }

	    // The buffer is reused across messages. Cutting it back to the saved prefix length drops
	    // the offset appended for the previous message. With topic "t" and broker "b", each id is
	    // "t_b_" followed by the offset's string form.
	    sb.setLength(length);
	    messageExt.setMsgidOffset(sb.append(messageBuffer.getOffset()).toString());
	    MessageOffset messageOffset = new MessageOffset(messageBuffer.getOffset().getConsumequeueOffset(),messageBuffer.getOffset().getRaftEntryIndex());
	    messageExt.setOffset(messageOffset);
	    messageExt.setCommitLogOffset(messageBuffer.getOffset().getConsumequeueOffset()); //这里是偏移量
	    // Uses >= rather than >, so when two messages share the highest consume-queue offset, the
	    // raft entry index comes from the later one in the list. maxOffset starts at 0, so a batch
	    // whose offsets are all negative keeps 0 and 0.
	    if (messageOffset.getConsumequeueOffset() >= maxOffset) { 
			maxOffset = messageOffset.getConsumequeueOffset();
			maxRaftEntryIndex = messageOffset.getRaftEntryIndex();
	    }
	    messageExtList.add(messageExt);
	}
	pullResult.setMaxBatchConsumeOffset(new MessageOffset(maxOffset, maxRaftEntryIndex));//本批次最大偏移量
	pullResult.setMsgFoundList(messageExtList);
    }

    /**
     * Apart from a null reply, any response, including a successful one, is turned into a
     * TLQBrokerException built from its status code.
     */
    private DownloadResponse processDownloadFileResponse(final RemotingCommand response) //
	    throws TLQBrokerException, RemotingCommandException {

	if (null == response) {
	    throw new TLQBrokerException(0, "Download file message response is empty");
	}

	throw new TLQBrokerException(response.getStatusCode(),ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
    }

    private PullFileResult processPullFileResponse(final RemotingCommand response)
	    throws TLQBrokerException, RemotingCommandException {

	// Always throws, whatever the status code. The pull-file paths therefore never return a
	// result.
	throw new TLQBrokerException(response.getStatusCode(),ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
    }

    /**
     * Sends the pull and blocks until a reply arrives or the timeout passes. A null reply is
     * reported as a broker error with code 0.
     */
    private PullResult pullMessageSync(final String addr, final RemotingCommand request, //
	    final long timeoutMillis) throws RemotingException, InterruptedException,
	    TLQBrokerException {
	RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);

	if (null == response) {
	    throw new TLQBrokerException(0, "The pull message response is empty");
	}
	
	log.info("RequestId:[{}]，Broker:[{}]-----> [{}][{}] ", //
		request.getOpaque(),addr,response.getStatusCode(), response.getRemark());
	    
	return processPullResponse(response, request);
    }

    /**
     * Blocking form of the file pull. Any reply that arrives ends in the exception thrown by
     * processPullFileResponse.
     */
    private PullFileResult pullFileMessageSync(final String addr, final RemotingCommand request, //
	    final long timeoutMillis) throws RemotingException, InterruptedException,
	    TLQBrokerException {
	RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);

	if (null == response) {
	    throw new TLQBrokerException(0, "The pull file message response is empty");
	}

	log.info("RequestId:[{}]，Broker:[{}]-----> [{}] ", //
		request.getOpaque(),addr, response.getRemark());
	    
	return processPullFileResponse(response);
    }

    /**
     * 向服务端发送topic更新请求，返回的列表为空
     * 
     * @param infoList
     * @param addr
     * @param clientId
     * @param timeoutMillis
     * @return
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     * @throws TLQBrokerException
     */
    @Deprecated
    public List<CNTopicZoneInfo> getUpdateTopicForNameServer(
	    List<CNTopicZoneInfo> infoList, String addr, String clientId, long timeoutMillis)
	    throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException,
	    RemotingConnectException, TLQBrokerException {
	List<CNTopicZoneInfo> result = new ArrayList<CNTopicZoneInfo>();
	BuildMessage buildMessage =new BuildMessage();
	buildMessage.setCommandType(7);
	buildMessage.setClientId(clientId);
	TopicUpdateRequest commonMessage = MessageUtils.bulidTopicUpdateRequest(buildMessage,
		infoList);

	RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
		commonMessage);

	// The broker's reply is not read, so the returned list is always empty.
	this.remotingClient.invokeSync(addr, request, timeoutMillis);

	return result;
    }

    /**
     * 向服务端发送topic查询请求，返回的列表为空
     * 
     * @param dataInfoList
     * @param addr
     * @param clientId
     * @param timeoutMillis
     * @return
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     * @throws TLQBrokerException
     */
    @Deprecated
    public List<CNTopicZoneInfo> getTopicListOfServer(List<CNTopicZoneDataInfo> dataInfoList,
	    String addr, String clientId, long timeoutMillis) throws InterruptedException,
	    RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException,
	    TLQBrokerException {
	List<CNTopicZoneInfo> infoList = new ArrayList<CNTopicZoneInfo>();
	BuildMessage buildMessage =new BuildMessage();
	buildMessage.setCommandType(6);
	buildMessage.setClientId(clientId);
	TopicExistRequest commonMessage = MessageUtils.bulidTopicPullRequest(buildMessage,
		dataInfoList);

	RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
		commonMessage);

	// The reply is not read, so the returned list is always empty.
	this.remotingClient.invokeSync(addr, request, timeoutMillis);

	return infoList;
    }
    
    /**
	 * 客户端注册到manager
	 * @param addr
	 * @param clientId
	 * @param timeoutMillis
	 * @param identifier
	 * @param registerType
	 * @throws RemotingException
	 * @throws InterruptedException
	 * @throws TLQBrokerException 
	 */
	public RegisterResult registerRequestForManager(String addr, String clientId,
			long timeoutMillis, long identifier, ClientRegisterType registerType)
			throws RemotingException, InterruptedException, TLQBrokerException {
		// REPLY_CLUSTER registers with command type 12. Every other register type uses 8.
		return registerOrUnRegisterRequest(addr, clientId, timeoutMillis, registerType.equals(ClientRegisterType.REPLY_CLUSTER)?12:8, identifier, registerType, null);
	}

    /**
     * Sends command 15 for REPLY_CLUSTER and 11 for every other register type. No service name is
     * passed.
     */
    public RegisterResult unregisterRequestForManager(String addr, String clientId, long timeoutMillis,
                                                      long identifier, ClientRegisterType registerType) throws RemotingException, InterruptedException, TLQBrokerException {
        // the unregister command code depends on the cluster type
        return this.registerOrUnRegisterRequest(addr, clientId, timeoutMillis,
                registerType.equals(ClientRegisterType.REPLY_CLUSTER) ? 15 : 11,
                identifier, registerType, null);
    }

    @Deprecated
    private RegisterResult registerOrUnRegisterRequest(String addr, String clientId, long timeoutMillis,
                                                       int commandType, long identifier, ClientRegisterType registerType, String srvName) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQBrokerException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setClientId(clientId);
        buildMessage.setCommandType(commandType);
        buildMessage.setIdentifier(identifier);
        buildMessage.setRegisterType(registerType);
        // The channel may be null; then the ip and port fields stay unset and the request is still
        // sent. Otherwise the local end of this connection is reported, with the address packed to
        // an int by IpUtils.
        Channel channel = this.getAndCreateConnection(addr);
        if (channel != null) {
            InetSocketAddress insocket = (InetSocketAddress) channel.localAddress();
            buildMessage.setIpaddr(IpUtils.IpToInt(insocket.getAddress().getHostAddress()));
            buildMessage.setPort(insocket.getPort());
        }
        CommonMessage commonMessage = MessageUtils.bulidRequestReplyMessage(buildMessage, srvName);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        // Only SUCCESS yields a result. Any other status becomes a TLQBrokerException, with its
        // remark looked up in the BROKER code table.
        if (ResponseCode.SUCCESS.getStateCode() == response.getStatusCode()) {
            RegisterResult registerResult = new RegisterResult();
            return registerResult;
        } else {
            throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode()));
        }
    }

    @Deprecated
    public Set<BrokerInfo> getRequestBrokerInfoFromNameServer(String svcname, String clientId, String addr,
                                                              String domain, ClientRegisterType registerType, long timeoutMillis) throws TLQBrokerException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        Set<BrokerInfo> infoList = new HashSet<>();
        BuildMessage buildMessage = new BuildMessage();
        int commandType = this.getCommandTypeOfRegisterType(registerType);
        buildMessage.setCommandType(commandType);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(domain);
        CommonMessage commonMessage = MessageUtils.bulidRequestReplyMessage(buildMessage, svcname);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        this.remotingClient.invokeSync(addr, request, timeoutMillis);
        return infoList;
    }

    /**
     * Only REQUEST_CLUSTER maps to 9. REPLY_CLUSTER and every other type map to 13. A null
     * registerType throws NullPointerException from the enum switch.
     */
    private int getCommandTypeOfRegisterType(ClientRegisterType registerType){
        switch (registerType) {
            case REPLY_CLUSTER:
                return 13;
            case REQUEST_CLUSTER:
                return 9;
            default:
                return 13;

        }
    }

    public CompletableFuture<List<TopicPartition>> partitionsFor(String addr, String domain, String clientId,
                                                                 Collection<String> topics, int timeOutMs) {
        FetchTopicPartitionRequest fetchTopicPartitionRequest = new FetchTopicPartitionRequest();


        // This check runs only when assertions are enabled with -ea. Otherwise a wrong command
        // type goes unnoticed here.
        assert fetchTopicPartitionRequest.getCommandType() == 6012;
        fetchTopicPartitionRequest.setTopics(topics);
        fetchTopicPartitionRequest.setDomain(domain);
        fetchTopicPartitionRequest.setClientId(clientId);

        MessageEncoderUtils.MessageEncoderToRemotingCommand(fetchTopicPartitionRequest);
        CompletableFuture<List<TopicPartition>> future = new CompletableFuture<>();
        return future;
    }

    @Deprecated
    public CompletableFuture<Map<TopicPartition, Long>> fetchBeginOrEndOffsetAsync(String addr,
                                                                                   Collection<String> topics, String domain, String clientId, int timeOutMs, boolean isBegin) {
        // The isBegin flag becomes the timestamp argument: -1 for the begin offset, -2 for the end
        // offset.
        CommonMessage commonMessage = MessageUtils.buildOffsetFetchMessage(topics, domain,
                Integer.valueOf(isBegin ? -1 : -2), clientId);
        // Credentials are read from clientConfig on every call, so changes to the config apply to
        // the next request.
        commonMessage.setUsername(clientConfig.getUsername());
        commonMessage.setPassword(clientConfig.getPassword());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        CompletableFuture<Map<TopicPartition, Long>> future = new CompletableFuture<>();
        // Failures reach the caller only through the returned future, never as a throw. Errors
        // raised by invokeAsync itself and errors in the callback both complete the future
        // exceptionally.
        try {
            this.remotingClient.invokeAsync(addr, request, timeOutMs, (ResponseFuture responseFuture) -> {
                try {
                    Map<TopicPartition, OffsetAndTimestamp> topicPartitionOffset = handlerTimestampOffsetResponse(responseFuture, addr);
                    // Only the offset of each OffsetAndTimestamp is kept. Timestamps are dropped
                    // so the result matches the begin or end offset shape.
                    future.complete(topicPartitionOffset.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, r -> r.getValue().getOffset())));
                } catch (RequestTimeoutException | TLQClientException | TLQBrokerException e) {
                    future.completeExceptionally(e);
                }
            });
        } catch (InterruptedException | RemotingConnectException | RemotingTooMuchRequestException | RemotingTimeoutException | RemotingSendRequestException e) {
            future.completeExceptionally(e);
        }
        return future;
    }
    
    @Deprecated
    public CompletableFuture<Map<TopicPartition, OffsetAndTimestamp>> fetchTimestampOffsetAsync(String addr,
            Map<String, Integer> topicToTimestamp, String domain, String clientId, int timeOutMs) {
            CommonMessage commonMessage = MessageUtils.buildOffsetFetchMessage(topicToTimestamp, domain, clientId);
            commonMessage.setUsername(clientConfig.getUsername());
            commonMessage.setPassword(clientConfig.getPassword());
            RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
            CompletableFuture<Map<TopicPartition, OffsetAndTimestamp>> future = new CompletableFuture<>();
            // Same contract as the begin and end fetch. Synchronous send errors and callback
            // errors both surface through the future.
            try {
                this.remotingClient.invokeAsync(addr, request, timeOutMs, (ResponseFuture responseFuture) -> {
                    try {
                        Map<TopicPartition, OffsetAndTimestamp> topicPartitionOffset = handlerTimestampOffsetResponse(responseFuture, addr);
                        future.complete(topicPartitionOffset);
                    } catch (RequestTimeoutException | TLQClientException | TLQBrokerException e) {
                        future.completeExceptionally(e);
                    }
                });
            } catch (InterruptedException | RemotingConnectException | RemotingTooMuchRequestException | RemotingTimeoutException | RemotingSendRequestException e) {
                future.completeExceptionally(e);
            }
            return future;
    }

    private Map<TopicPartition, OffsetAndTimestamp> handlerTimestampOffsetResponse(
            ResponseFuture responseFuture, String addr) throws RequestTimeoutException, TLQClientException, TLQBrokerException {
        return null;
    }


    @Deprecated
    public CompletableFuture<Map<TopicPartition, TopicCommitOffset>> commitOffsetAsync(CommitOffsetRequest commitOffsetRequest,
                                                                                       String addr, int timeOutMs) {
        // Command type 1023 is forced here and overwrites whatever the caller put on the request.
        commitOffsetRequest.setCommandType(1023);
        commitOffsetRequest.setUsername(clientConfig.getUsername());
        commitOffsetRequest.setPassword(clientConfig.getPassword());
        MessageEncoderUtils.MessageEncoderToRemotingCommand(commitOffsetRequest);
        CompletableFuture<Map<TopicPartition, TopicCommitOffset>> future = new CompletableFuture<>();
        return future;
    }

    /**
     * Checks a finished async response in a fixed order: timeout, then send failure, then missing
     * response, then broker status. A timed-out request is reported as a timeout even if the send
     * also failed. Returns the command only when its status is SUCCESS.
     */
    private RemotingCommand pretreatmentHandlerResponseFuture(ResponseFuture responseFuture, String addr) throws TLQClientException, TLQBrokerException, RequestTimeoutException {
        // 前置处理
        if (responseFuture.isTimeout()) {
            throw new RequestTimeoutException("TimestampOffsetRequest timeout at broker:" + addr, null);
        }
        if (!responseFuture.isSendRequestOK()) {
            // Client code 11009 marks a request that never left this side.
            throw new TLQClientException(11009, "TimestampOffsetRequest send fail at broker :" + addr);
        }
        RemotingCommand responseCommand = responseFuture.getResponseCommand();
        if (responseCommand == null) {
            // Client code 11010 marks a request that was sent but got no response command.
            throw new TLQClientException(11010, "TimestampOffsetRequest response miss ");
        }
        if (responseCommand.getStatusCode() != ResponseCode.SUCCESS.getStateCode()) {
            // A non-success status is mapped through the BROKER code type, the same table used for
            // sync register replies.
            throw TLQBrokerException.FromTypeAndCode(responseCommand.getStatusCode(), ResponseCodeType.BROKER);
        }
        return responseCommand;
    }

    @Deprecated
    public CompletableFuture<Map<TopicPartition, TopicCommitOffset>> fetchCommittedOffset(FetchCommittedOffsetRequest offsetRequest, String addr, int timeOutMs) {
        // Command type 1024 is forced here and overwrites whatever the caller put on the request.
        offsetRequest.setCommandType(1024);
        offsetRequest.setUsername(clientConfig.getUsername());
        offsetRequest.setPassword(clientConfig.getPassword());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(offsetRequest);
        try {
            CompletableFuture<Map<TopicPartition, TopicCommitOffset>> future = new CompletableFuture<>();
            // Failures detected by the pre-check complete the future exceptionally.
            this.remotingClient.invokeAsync(addr, request, timeOutMs, (ResponseFuture responseFuture) -> {
                try {
                    pretreatmentHandlerResponseFuture(responseFuture, addr);
                } catch (TLQClientException | TLQBrokerException | RequestTimeoutException e) {
                    future.completeExceptionally(e);
                }
            });
            return future;
        } catch (InterruptedException | RemotingConnectException | RemotingTooMuchRequestException | RemotingTimeoutException | RemotingSendRequestException e) {
            // A synchronous send failure gets its own future, already completed exceptionally, so
            // the caller still gets a future and not a throw.
            CompletableFuture<Map<TopicPartition, TopicCommitOffset>> future = new CompletableFuture<>();
            future.completeExceptionally(e);
            return future;
        }
    }

    public int getInFlightAsyncRequestsNum() {
        return this.remotingClient.getInFlightAsyncRequestsNum();
    }

    public int getMaxInFlightAsyncRequestsNum() {
        return this.remotingClient.getMaxInFlightAsyncRequestsNum();
    }

    public int getInFlightRequestsNum() {
        return this.remotingClient.getInFlightRequestsNum();
    }

    /**
     * Sends command 2032 for the group and returns the raw response unchecked. The caller must
     * inspect the status code.
     */
    public RemotingCommand getConsumerIdListByGroup(final String addr, final String consumerGroup,
                                                    final long timeoutMillis) throws InterruptedException, RemotingException, TLQClientException, TLQBrokerException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(2032);
        buildMessage.setGroupname(consumerGroup);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        
        // Version control is applied to the message before encoding, so any change it makes is
        // carried in the encoded request.
        versionController.versionControl(commonMessage, addr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        return response;
    }

    public void consumerSendMessageBack(final String brokerAddr, Message newMsg, final String consumerGroup,
                                        final int delayLevel, final int timeoutMillis) throws TLQBrokerException, RemotingException, InterruptedException, TLQClientException {
        // The delay level must be set on the message before the request is built, so the encoded
        // request carries it.
        newMsg.setDelayTimeLevel(delayLevel);
        BuildMessage buildMessage = getBuildMessage(newMsg, consumerGroup);
        MessageRequest commonMessage = MessageUtils.buildSendMessage(newMsg, buildMessage, CommunicationMode.SYNC);                
        
        // As with the group query, the message is adjusted for the broker at this address before
        // encoding.
        versionController.versionControl(commonMessage, brokerAddr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        this.sendMessageSync(brokerAddr, newMsg, timeoutMillis, request);
    }

    /**
     * Builds the metadata for a message sent back by a consumer. The domain comes from the
     * message's source domain; client id, dead-letter topic, max reconsume times and credentials
     * come from clientConfig.
     */
    private BuildMessage getBuildMessage(Message newMsg, String consumerGroup) {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setClientId(clientConfig.getClientId());
        buildMessage.setGroupname(consumerGroup);
        buildMessage.setDomain(newMsg.getSystemProperties().getSourceDomain());
        buildMessage.setDeadLetterTopic(clientConfig.getDeadLetterTopic());
        buildMessage.setMaxReconsumeTimes(clientConfig.getMaxReconsumeTimes());
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        return buildMessage;
    }

    public void execRpcHooksAfterRequest(ResponseFuture responseFuture) throws RemotingSendRequestException {
        // Hooks run only for a NettyRemotingClient. With any other client this method does
        // nothing.
        if(this.remotingClient instanceof NettyRemotingClient){
            NettyRemotingClient remotingClient = (NettyRemotingClient)this.remotingClient;
            RemotingCommand response = responseFuture.getResponseCommand();
            // The remote address comes from the channel that processed the response. The request
            // argument is passed as null, so hooks must accept a missing request.
            remotingClient.doAfterRpcHooks(RemotingHelper.parseChannelRemoteAddr(responseFuture.getProcessChannel()), null, response);
        }

    }


}
