package com.pelbevia.v2.client.factory;
import com.pelbevia.v2.client.common.ClientRegisterType;
import com.pelbevia.v2.client.common.MessageUtils;
import com.pelbevia.v2.client.common.ModeType;
import com.pelbevia.v2.client.common.RegisterResult;
import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.consumer.common.SubscribeType;
import com.pelbevia.v2.client.exception.TLQBrokerException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.message.BuildMessage;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.producer.TopicPublishInfo;
import com.pelbevia.v2.client.remoting.RemotingClient;
import com.pelbevia.v2.client.remoting.acl.AclClientRPCHook;
import com.pelbevia.v2.client.remoting.common.CommonMessage;
import com.pelbevia.v2.client.remoting.common.HeartbeatData;
import com.pelbevia.v2.client.remoting.common.IpUtils;
import com.pelbevia.v2.client.remoting.common.NettyClientConfig;
import com.pelbevia.v2.client.remoting.enums.ResponseCode;
import com.pelbevia.v2.client.remoting.enums.ResponseCodeType;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.v2.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.v2.client.remoting.netty.NettyRemotingClient;
import com.pelbevia.v2.client.remoting.netty.NettyRequestProcessor;
import com.pelbevia.v2.client.remoting.netty.ProtocolType;
import com.pelbevia.v2.client.remoting.protocol.RemotingCommand;
import com.pelbevia.v2.client.remoting.udp.UdpRemotingClient;
import com.pelbevia.v2.client.remoting.version.DelayMsgActivity;
import com.pelbevia.v2.client.remoting.version.VersionController;
import com.pelbevia.v2.client.request.common.ServiceBrokerInfo;
import com.pelbevia.v2.commons.collections.CollectionUtils;
import com.pelbevia.v2.htp.client.proto.ClientNamesvr;
import com.pelbevia.v2.htp.client.proto.CommonHeader;
import com.pelbevia.v2.netty.channel.Channel;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class TLQClientAPIImpl {

    private final static Logger log= LoggerFactory.getLogger(TLQClientAPIImpl.class);

    private final RemotingClient remotingClient;//远程客户端
    private final ClientConfig clientConfig;
    private final VersionController versionController;
    protected long consumerAckControlTimes = 0L;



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
            remotingClient.registerRPCHook(new AclClientRPCHook(clientConfig));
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

}
