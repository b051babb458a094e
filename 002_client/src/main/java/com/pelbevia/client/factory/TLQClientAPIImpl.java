/*
 * Acts as the client's protocol layer. Each public method packs its arguments into a message
 * through MessageUtils or a BuildMessage, turns it into a RemotingCommand with
 * MessageEncoderUtils, and sends it over one shared RemotingClient, which the constructor picks as
 * UDP or Netty. Sync calls check the response status and either map the body into client objects
 * or throw TLQBrokerException or TLQClientException; one-way calls read no reply. Async sends
 * register callbacks whose failure branches feed retry helpers that refresh routes, re-register
 * and resend the same encoded request, while offset and partition queries complete a
 * CompletableFuture instead. start must run before any call, and shutdown stops the transport for
 * every method.
 */
package com.pelbevia.client.factory;

import com.pelbevia.client.admin.OffsetAndTimestamp;
import com.pelbevia.client.admin.TopicPartition;
import com.pelbevia.client.admin.common.ClientMsgInfo;
import com.pelbevia.client.admin.common.FetchTopicPartitionRequest;
import com.pelbevia.client.common.BalanceMode;
import com.pelbevia.client.common.CNTopicZoneDataInfo;
import com.pelbevia.client.common.CNTopicZoneInfo;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.MessageUtils;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.RegisterResult;
import com.pelbevia.client.common.TopicType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullFileCallback;
import com.pelbevia.client.consumer.PullFileResult;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.ConsumerAckRequest;
import com.pelbevia.client.consumer.common.DownloadRequest;
import com.pelbevia.client.consumer.common.DownloadResponse;
import com.pelbevia.client.consumer.common.FetchCommittedOffsetRequest;
import com.pelbevia.client.consumer.common.PullMessageReq;
import com.pelbevia.client.consumer.common.PullMessageRequest;
import com.pelbevia.client.consumer.common.RollbackByTimeRequest;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.TopicCommitOffset;
import com.pelbevia.client.exception.RequestTimeoutException;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.BatchMessage;
import com.pelbevia.client.message.BatchMessageRequest;
import com.pelbevia.client.message.BuildMessage;
import com.pelbevia.client.message.CommitOffsetRequest;
import com.pelbevia.client.message.ConsumerRollBack;
import com.pelbevia.client.message.DownloadFileRequest;
import com.pelbevia.client.message.FileRequest;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.message.Request;
import com.pelbevia.client.message.SendMessageRequest;
import com.pelbevia.client.message.SplitFileMessage;
import com.pelbevia.client.message.TopicExistRequest;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.message.TopicUpdateRequest;
import com.pelbevia.client.producer.SendBatchCallback;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.SendStatus;
import com.pelbevia.client.producer.TLQProducerInner;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.remoting.InvokeCallback;
import com.pelbevia.client.remoting.RemotingClient;
import com.pelbevia.client.remoting.ResponseFuture;
import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.common.MessageHeader;
import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.exception.RemotingCommandException;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.client.remoting.netty.NettyRemotingClient;
import com.pelbevia.client.remoting.netty.NettyRequestProcessor;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.remoting.protocol.ClientMessageData;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.remoting.udp.UdpRemotingClient;
import com.pelbevia.client.request.common.BrokerInfo;
import com.pelbevia.client.request.common.RequestCallback;
import com.pelbevia.client.request.common.RequestMessage;
import com.pelbevia.client.request.common.RequestorResp;
import com.pelbevia.client.request.common.SendRequestResult;
import com.pelbevia.client.request.common.ServiceBrokerInfo;
import com.pelbevia.client.request.inner.RequestProducer;
import com.pelbevia.client.utils.MessagePropertiesUtil;
import com.pelbevia.client.utils.Validators;
import com.pelbevia.netty.channel.Channel;
import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * The retry helpers pass their counters, remaining timeouts and chosen brokers as arguments rather
 * than fields, so the only per-instance mutable state is the ack log counter and the transport
 * itself.
 */
public class TLQClientAPIImpl {
    private static Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);

    /**
     * Built once in the constructor and never replaced. Every send, connection lookup, processor
     * registration and in-flight count goes through this one client, so start and shutdown here
     * control the transport for the whole class.
     */
    private final RemotingClient remotingClient;

    /**
     * Read in the constructor, where its protocol type decides which transport is built.
     */
    private ClientConfig clientConfig;

    /**
     * Throttles the log in submitConsumerAck. It is post-incremented before the modulo test, so
     * the call that sees 0 logs, then the ones that see 100, 200 and so on: one ack logged in
     * every hundred.
     */
    protected long consumerAckControlTimes = 0;

    /**
     * The protocol type is copied from clientConfig into nettyClientConfig before the test, so
     * ClientConfig decides the transport whatever nettyClientConfig held before. UDP gives a
     * UdpRemotingClient and any other value a NettyRemotingClient. The client is only built here;
     * start must be called before any request.
     */
    public TLQClientAPIImpl(final NettyClientConfig nettyClientConfig, final ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
        nettyClientConfig.setProtocolType(this.clientConfig.getProtocolType());
        if(nettyClientConfig.getProtocolType() == ProtocolType.UDP){
            remotingClient = new UdpRemotingClient(nettyClientConfig);
        } else{
            remotingClient = new NettyRemotingClient(nettyClientConfig);
        }
    }

    /**
     * Hands incoming commands that carry requestCode to processor; the mapping is kept by the
     * shared remoting client, so it applies to every connection it manages.
     */
    public void registerProcessor(int requestCode, NettyRequestProcessor processor) {
        this.remotingClient.registerProcessor(requestCode,processor);
    }

    public RemotingClient getRemotingClient() {
        return this.remotingClient;
    }

    /**
     * Starts the shared transport; every invoke method in this class depends on it having been
     * started.
     */
    public void start() {
        this.remotingClient.start();
    }
    /**
     * Stops the shared transport, after which every method here that sends will fail through the
     * remoting client.
     */
    public void shutdown() {
        this.remotingClient.shutdown();
    }

    /**
     * Returns the channel to addr, opening one when none exists. The register helpers call it to
     * read the local socket address they report to the manager.
     */
    public Channel getAndCreateConnection(String addr) throws InterruptedException, RemotingConnectException {
       return remotingClient.getAndCreateConnection(addr);
    }

    /**
     * Manager registration and unregistration share registerOrUnRegisterClient and differ only in
     * the command type: 1 here and 2 in unRegisterClientForManager. The working-node variants send
     * 1001 and 1002.
     */
    public RegisterResult registerClientForManager(String addr, String clientId, long timeoutMillis, long identifier, String username, String password, ClientRegisterType registerType) throws RemotingException, InterruptedException, TLQBrokerException {
        return registerOrUnRegisterClient(addr, clientId, timeoutMillis, 1, identifier, username, password, registerType);
    }

    public RegisterResult unRegisterClientForManager(String addr, String clientId, long timeoutMillis, long identifier, String username, String password, ClientRegisterType registerType) throws RemotingException, InterruptedException, TLQBrokerException {
        return registerOrUnRegisterClient(addr, clientId, timeoutMillis, 2, identifier, username, password, registerType);
    }

    /**
     * The working-node variants pass a null register type, so the built message carries none;
     * credentials and identifier are still sent.
     */
    public RegisterResult registerClientForWorking(String addr, String clientId, long timeoutMillis, long identifier, String username, String password) throws RemotingException, InterruptedException, TLQBrokerException {
        return registerOrUnRegisterClient(addr, clientId, timeoutMillis, 1001, identifier, username, password, null);
    }

    public RegisterResult unRegisterClientForWorking(String addr, String clientId, long timeoutMillis, long identifier, String username, String password) throws RemotingException, InterruptedException, TLQBrokerException {
        return registerOrUnRegisterClient(addr, clientId, timeoutMillis, 1002, identifier, username, password, null);
    }
    /**
     * Sends command 1005 carrying the subscribe type and waits up to timeoutMillis. On success it
     * returns true only when the ack body exists and holds a client ID, so a success status with
     * an empty body gives false rather than an error. Any other status throws TLQBrokerException
     * whose text is looked up from the status in the BROKER code table.
     */
    public boolean registerConsumer(String addr, String clientId, String groupName, String topicOrQueue, String consumerId, String domain, long timeoutMillis, long identifier, ModeType type, SubscribeType subscribeType)
            throws RemotingException, TLQBrokerException, InterruptedException {
        CommonMessage commonMessage = MessageUtils.registerAndUnRegisterConsumer(clientId,groupName,topicOrQueue,consumerId,domain,type, subscribeType, 1005,identifier);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response =this.remotingClient.invokeSync(addr, request, timeoutMillis);
        // The status is compared with the ordinal of CB_SUCCESS, so the broker's numbering must
        // match the declaration order of ResponseCode; the same check recurs in most methods
        // below.
        if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
            log.info("consumer [{}] register to brokder [{}] success", consumerId, addr);
            ClientMessageData.CBRegisterConsumerAck ack = (ClientMessageData.CBRegisterConsumerAck)response.getMessage();
            return ack != null && ack.getClientID() != null;
        } else {
            throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
        }
    }

    /**
     * Sends command 1017 with the service name; unRegisterServer uses the same builder with
     * command 1018 and a null service name. The boolean follows the same rule as registerConsumer:
     * true only for an ack carrying a client ID.
     */
    public boolean registerServer(String addr, String clientId,String consumerId, String svcname, long timeoutMillis, long identifier)  throws RemotingException, InterruptedException, TLQBrokerException {
        CommonMessage commonMessage = MessageUtils.registerAndUnRegisterServer(clientId, consumerId, svcname,
                1017, identifier);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
            log.info("TLQServer [{}] register to brokder [{}] success", consumerId, addr);
            ClientMessageData.CBRegisterReplierAck ack = (ClientMessageData.CBRegisterReplierAck)response.getMessage();
            return ack != null && ack.getClientID() != null;
        } else {
            throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
        }
    }

    /**
     * Unregistration sends command 1006 through the same builder as registerConsumer, passing a
     * null subscribe type since only the identity fields are needed to remove the consumer.
     */
    public boolean unRegisterConsumer(String addr, String clientId, String groupName, String topic, String consumerId, String domain, long timeoutMillis, long identifier, ModeType type)
            throws RemotingException, InterruptedException, TLQBrokerException {
        CommonMessage commonMessage = MessageUtils.registerAndUnRegisterConsumer(clientId,groupName,topic,consumerId,domain,type,null, 1006,identifier);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
            log.info("consumer [{}] unregister to brokder [{}] success", consumerId, addr);
            ClientMessageData.CBUnRegisterConsumerAck ack = (ClientMessageData.CBUnRegisterConsumerAck)response.getMessage();
            return ack != null && ack.getClientID() != null;
        } else {
            throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
        }
    }

    /**
     * Registration with command 1003 carries domain, mode type and topic or queue, while
     * unRegisterProducer with 1004 sends only the client and producer IDs. Success with a missing
     * body or client ID returns false.
     */
    public boolean registerProducer(String addr, String clientId, String domain,ModeType modeType,String topicOrQueue, String producerId,long identifier, long timeoutMillis) throws RemotingException, InterruptedException, TLQBrokerException {
        CommonMessage commonMessage = MessageUtils.registerProducer(clientId, domain, modeType,topicOrQueue, producerId, 1003, identifier);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response =this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
            log.info("producer [{}] register to brokder [{}] success", producerId, addr);
            ClientMessageData.CBRegisterProducerAck ack = (ClientMessageData.CBRegisterProducerAck)response.getMessage();
            return ack != null && ack.getClientID() != null;
        } else {
            throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
        }
    }
    /**
     * Mirrors registerServer with command 1018 and no service name; the success log runs after the
     * ack is read, but the result rule is the same.
     */
    public boolean unRegisterServer(String addr, String clientId, String consumerId, long timeoutMillis, long identifier)  throws RemotingException, InterruptedException, TLQBrokerException {
        CommonMessage commonMessage = MessageUtils.registerAndUnRegisterServer(clientId, consumerId, null,
                1018, identifier);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
            ClientMessageData.CBUnRegisterReplierAck ack = (ClientMessageData.CBUnRegisterReplierAck) response.getMessage();
            log.info("TLQServer [{}] unregister to brokder [{}] success", consumerId, addr);
            return ack != null && ack.getClientID() != null;
        } else {
            throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
        }
    }

    /**
     * Command 1004; returns whether the ack names a client, and throws TLQBrokerException for any
     * non-success status.
     */
    public boolean unRegisterProducer(String addr, String clientId, String producerId,long identifier,long timeoutMillis) throws RemotingException, InterruptedException, TLQBrokerException {
        CommonMessage commonMessage = MessageUtils.unRegisterProducer(clientId, producerId,1004,identifier);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
            log.info("producer [{}] unregister to brokder [{}] success", producerId, addr);
            ClientMessageData.CBUnRegisterProducerAck ack = (ClientMessageData.CBUnRegisterProducerAck)response.getMessage();
            return ack != null && ack.getClientID() != null;
        } else {
            throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
        }
    }

    /**
     * Registers a requestor with command 1015; unRegisterClient sends 1016 through the same
     * MessageUtils builder, so the two differ only in that number and the ack type read back.
     */
    public boolean registerClienter(String addr, String clientId, String producerId,long identifier,long timeoutMillis) throws RemotingException, InterruptedException, TLQBrokerException {
        CommonMessage commonMessage = MessageUtils.registerAndUnRegisterRequest(clientId, producerId,1015,identifier);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
            log.info("client [{}] register to brokder [{}] success", producerId, addr);
            ClientMessageData.CBRegisterRequestorAck ack = (ClientMessageData.CBRegisterRequestorAck)response.getMessage();
            return ack != null && ack.getClientID() != null;
        } else {
            throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
        }
    }

    /**
     * Shared by the four client register calls. Besides identity and credentials it reports the
     * client's own endpoint: the channel's local host address is converted to an int by
     * IpUtils.IpToInt and sent with the local port. When no channel comes back the ip and port
     * stay unset and the request is sent anyway.
     */
    private RegisterResult registerOrUnRegisterClient(String addr, String clientId, long timeoutMillis, int commandType, long identifier, String username, String password, ClientRegisterType registerType) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQBrokerException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setClientId(clientId);
        buildMessage.setCommandType(commandType);
        buildMessage.setIdentifier(identifier);
        buildMessage.setRegisterType(registerType);
        buildMessage.setUsername(username);
        buildMessage.setPassword(password);
        // Makes sure a connection to addr exists first, so the local address and port reported are
        // those of the connection's socket.
        Channel channel = getAndCreateConnection(addr);
        if(channel != null){
            InetSocketAddress insocket = (InetSocketAddress) channel.localAddress();
            buildMessage.setIpaddr(IpUtils.IpToInt(insocket.getAddress().getHostAddress()));
            buildMessage.setPort(insocket.getPort());
        }
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        // On success the flag is true only when the body carries a client ID, and the balance mode
        // is parsed from the body's clientlbenable value through BalanceMode.parseMode; callers
        // read both from the returned RegisterResult.
        if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
            ClientMessageData.Client client =(ClientMessageData.Client)response.getMessage();
            RegisterResult registerResult = new RegisterResult();
            registerResult.setFlag(client != null && client.getClientId() != null);
            registerResult.setBalanceMode(BalanceMode.parseMode(client.getClientlbenable()));
            return registerResult;
        } else {
            throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
        }
    }

    /**
     * Command 1016 through the same builder as registerClienter; false when the ack lacks a client
     * ID, exception for a non-success status.
     */
    public boolean unRegisterClient(String addr, String clientId, String producerId,long identifier, long timeoutMillis) throws RemotingException, InterruptedException, TLQBrokerException {
        CommonMessage commonMessage = MessageUtils.registerAndUnRegisterRequest(clientId, producerId,1016,identifier);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
            log.info("TLQClient [{}] unregister to brokder [{}] success", producerId, addr);
            ClientMessageData.CBUnRegisterRequestorAck ack = (ClientMessageData.CBUnRegisterRequestorAck) response.getMessage();
            return ack != null && ack.getClientID() != null;
        } else {
            throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
        }
    }

    /**
     * Manager heartbeat with command 3. The reply's topic broker list and node-changed flag are
     * copied into a new TopicPublishInfo by getTopicPublishInfo.
     */
    public TopicPublishInfo sendHearbeatForManager(String addr,
                                                   String clientId, long timeoutMillis)
            throws InterruptedException, RemotingException, TLQBrokerException {
        return  sendHearbeat(addr, clientId, timeoutMillis,3);
    }

    /**
     * REPLY_CLUSTER selects command 14 and every other register type 10; getRequestReplyBrokInfo
     * then reads the reply body by that same number.
     */
    public ServiceBrokerInfo sendRequetstHearbeatForManager(String addr, String clientId, ClientRegisterType registerType, long timeoutMillis) throws InterruptedException, RemotingException, TLQBrokerException {
        return sendRequestHearbeatToManager(addr, clientId, timeoutMillis, registerType.equals(ClientRegisterType.REPLY_CLUSTER)?14:10);
    }

    /**
     * Pass-through kept so both heartbeat kinds reach sendRequestReplyHearbeat with their command
     * type unchanged.
     */
    private ServiceBrokerInfo sendRequestHearbeatToManager(String addr, String clientId, long timeoutMillis, int commandType) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        return sendRequestReplyHearbeat(addr, clientId, timeoutMillis, commandType);
    }

    /**
     * Only the command type and client ID go into the message; no domain or service name is sent
     * with the heartbeat.
     */
    private ServiceBrokerInfo sendRequestReplyHearbeat(String addr, String clientId, long timeoutMillis, int commandType) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(commandType);
        buildMessage.setClientId(clientId);
        return getRequestReplyBrokInfo(addr, timeoutMillis, buildMessage);
    }

    /**
     * The status code is not read here; the result depends only on whether a body is present. For
     * commands 10 and 14 a present body adds one BrokerInfo and sets domain and service name. A
     * missing body or any other command returns an empty ServiceBrokerInfo, so callers must treat
     * an empty broker list as no route.
     */
    private ServiceBrokerInfo getRequestReplyBrokInfo(String addr, long timeoutMillis, BuildMessage buildMessage) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        CommonMessage commonMessage = MessageUtils.bulidRequestReplyMessage(buildMessage, null);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;

        ServiceBrokerInfo serviceBrokerInfo=new ServiceBrokerInfo();
        // Switches on the command type of the message just built, which is the number the caller
        // passed in, so the cast below matches the heartbeat kind that was sent.
        switch (commonMessage.getCommandType()) {
            case 10:
                //request
                ClientMessageData.CNHeartbeatRequestorAck routeResponse = (ClientMessageData.CNHeartbeatRequestorAck) response.getMessage();
                if (routeResponse != null) {
                    serviceBrokerInfo.getBrokerInfos().add(getBrokerInfo(routeResponse.getBrokerInfo()));
                    serviceBrokerInfo.setDomain(routeResponse.getDomain());
                    serviceBrokerInfo.setSrvName(routeResponse.getServiceName());
                    return serviceBrokerInfo;
                }
                break;
            case 14:
                //reply
                ClientMessageData.CNHeartbeatReplierAck heartbeatResponse =(ClientMessageData.CNHeartbeatReplierAck) response.getMessage();
                if(heartbeatResponse != null){
                    serviceBrokerInfo.getBrokerInfos().add(getBrokerInfo(heartbeatResponse.getBrokerInfo()));
                    serviceBrokerInfo.setDomain(heartbeatResponse.getDomain());
                    serviceBrokerInfo.setSrvName(heartbeatResponse.getServiceName());
                    return serviceBrokerInfo;
                }
                break;
            default:
                break;
        }
        return serviceBrokerInfo;
    }

    /**
     * Copies the IPv6 text, integer IPv4 address and port; the protobuf broker info must be
     * non-null since its getters are called directly.
     */
    private BrokerInfo getBrokerInfo(ClientMessageData.BrokerInfo brokerInfo) {
        BrokerInfo info = new BrokerInfo();
        info.setIpaddr6(brokerInfo.getIpaddr6());
        info.setIpaddr(brokerInfo.getIpaddr());
        info.setPort(brokerInfo.getPort());
        return info;
    }

    /**
     * Working-node heartbeat with command 1009. It returns true only when the status is success
     * and the body carries a client ID, and throws TLQBrokerException for other statuses.
     */
    public boolean sendHearbeatForWorking(String addr, String clientId, long timeoutMillis) throws InterruptedException, RemotingException, TLQBrokerException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(1009);
        buildMessage.setClientId(clientId);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
            ClientMessageData.TLQClientBrokerHeartbeatResponse brokerHeartbeatResponse= (ClientMessageData.TLQClientBrokerHeartbeatResponse)response.getMessage();
            return brokerHeartbeatResponse != null && brokerHeartbeatResponse.getClientId() != null;
        } else {
            throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
        }
    }

    /**
     * Builds a message holding only command type and client ID; the fresh TopicPublishInfo is
     * filled in place by getTopicPublishInfo and returned.
     */
    private TopicPublishInfo sendHearbeat(String addr,
                                          String clientId, long timeoutMillis,int commandType)
            throws RemotingException, InterruptedException{
        TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(commandType);
        buildMessage.setClientId(clientId);
        return getTopicPublishInfo(addr, timeoutMillis, topicPublishInfo, buildMessage);
    }

    /**
     * Shared by the manager heartbeat (3) and route query (4). The status code is not checked: a
     * null body or any other command type leaves topicPublishInfo as passed in, empty for both
     * callers. Only command 3 also copies the node-changed flag.
     */
    private TopicPublishInfo getTopicPublishInfo(String addr, long timeoutMillis, TopicPublishInfo topicPublishInfo, BuildMessage buildMessage) throws InterruptedException, RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException {
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        switch (commonMessage.getCommandType()) {
            case 3:
                // manager heartbeat
                ClientMessageData.TLQClientHeartbeatResponse heartbeatResponse =(ClientMessageData.TLQClientHeartbeatResponse)response.getMessage();
                if(heartbeatResponse != null){
                    List<TopicBrokerInfo> topicBrokerInfos = getTopicBrokerInfoList(heartbeatResponse.getMsgInfoList());
                    topicPublishInfo.setTopicBrokerInfos(topicBrokerInfos);
                    topicPublishInfo.setIsNodeChanged(heartbeatResponse.getIsNodeChanged());
                }
                break;
            case 4:
                // topic route info
                ClientMessageData.TLQTopicRouteResponse routeResponse =(ClientMessageData.TLQTopicRouteResponse)response.getMessage();
                if (routeResponse != null) {
                    List<TopicBrokerInfo> topicBrokerInfos = getTopicBrokerInfoList(routeResponse.getMsgInfoList());
                    topicPublishInfo.setTopicBrokerInfos(topicBrokerInfos);
                }
                break;
            default:
                break;
        }
        return topicPublishInfo;
    }

    /**
     * The name-server admin calls share one pattern: build, send synchronously, log the outcome
     * text from the NAMESVR table, and on failure throw TLQClientException holding the raw status
     * and the response remark, unlike broker calls which throw TLQBrokerException. Command 6001
     * sends the topic type as its enum ordinal, so reordering TopicType changes the wire value.
     */
    public boolean createTopic(String addr, String clientId, String topicName, TopicType topicType, String domainName, long timeoutMillis) throws RemotingException, InterruptedException, TLQClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(6001);
        buildMessage.setClientId(clientId);
        buildMessage.setTopicOrQueue(topicName);
        buildMessage.setDomain(domainName);
        buildMessage.setTopicType(topicType.ordinal());
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        // Logged for every outcome before the status test, so failures appear twice: here with the
        // looked-up text and below with the remark.
        log.info("Create topic [{}] in domain [{}]----> NameServer[{}] [{}]", topicName,domainName,addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, response.getStatusCode()));
        if (ResponseCode.CB_SUCCESS.ordinal() ==response.getStatusCode()) {
            return true;
        } else {
            log.error("create topic [{}] domainName [{}] TopicType [{}] to manager [{}] exception {}", topicName, domainName, topicType,addr, "错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new TLQClientException(response.getStatusCode(), response.getRemark());
        }
    }
    /**
     * Command 6003 with only the domain name; returns true on success and otherwise throws, so
     * false is never returned.
     */
    public boolean createZone(String addr, String clientId,  String domainName, long timeoutMillis) throws RemotingException, InterruptedException, TLQClientException{
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(6003);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(domainName);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;

        log.info("CreateDomain:[{}],---->NameServer:[{}],[{}]", domainName,addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, response.getStatusCode()));
        if (ResponseCode.CB_SUCCESS.ordinal() ==response.getStatusCode()) {
            return true;
        } else {
            log.error("create domainName [{}]  to manager [{}] exception {}", domainName, addr,  "错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new TLQClientException(response.getStatusCode(), response.getRemark());
        }
    }

    /**
     * Command 6002 identified by topic and domain; like createTopic it either returns true or
     * throws TLQClientException.
     */
    public boolean deleteTopic(String addr, String clientId, String topicName, String domainName,long timeoutMillis)
            throws RemotingException, InterruptedException, TLQClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(6002);
        buildMessage.setClientId(clientId);
        buildMessage.setTopicOrQueue(topicName);
        buildMessage.setDomain(domainName);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        log.info("Delete topic [{}] in domain [{}]----> NameServe[{}] [{}]", topicName, domainName,addr, ResponseCode
                .getStateCodeForRemark(ResponseCodeType.NAMESVR, response.getStatusCode()));
        if (ResponseCode.CB_SUCCESS.ordinal() ==response.getStatusCode()) {
            return true;
        }
        else{
            log.error("delete topic [{}] domainName [{}] to manager [{}] exception {}", topicName, domainName, addr, "错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new TLQClientException(response.getStatusCode(), response.getRemark());
        }
    }
    /**
     * Command 6004 removes a domain; same log-then-throw handling as createZone.
     */
    public boolean deleteZone(String addr,String clientId,String domainName,long timeoutMillis)throws RemotingException, InterruptedException, TLQClientException{
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(6004);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(domainName);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        log.info("DeleteDomain:[{}],---->NameServer:[{}],[{}]", domainName,addr, ResponseCode
                .getStateCodeForRemark(ResponseCodeType.NAMESVR, response.getStatusCode()));
        if (ResponseCode.CB_SUCCESS.ordinal() ==response.getStatusCode()) {
            return true;
        }else{
            log.error("delete domainName [{}]  to manager [{}] exception {}", domainName,addr,  "错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new TLQClientException(response.getStatusCode(), response.getRemark());
        }

    }

    /**
     * Command 6011. The result list starts empty and stays empty when the success reply has no
     * body, so an empty list means either no consumers or no body.
     */
    public List<ClientMsgInfo> getConsumerInfoForTopic(String addr,String clientId,String topicName,String domainName,long timeoutMillis)
            throws RemotingException, InterruptedException, TLQClientException {
        List<ClientMsgInfo> list = new ArrayList<>();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(6011);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(domainName);
        buildMessage.setTopicOrQueue(topicName);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if(ResponseCode.CB_SUCCESS.ordinal() ==response.getStatusCode()){
            ClientMessageData.CNConsumerListResponse
                    consumerListResponse = (ClientMessageData.CNConsumerListResponse) response.getMessage();
            if(consumerListResponse != null){
                list = getClientMsgInfoList(consumerListResponse.getClientInfoList());
            }
        }else{
            log.error("getConsumerInfoForTopic topicName [{}] domainName [{}]  to manager [{}] exception {}", topicName, domainName, addr, "错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new TLQClientException(response.getStatusCode(), response.getRemark());
        }
        return list;
    }

    /**
     * Null or empty input yields a new empty list; otherwise one ClientMsgInfo per entry, in
     * response order, copying ids, address, state, port and last connection time.
     */
    private List<ClientMsgInfo> getClientMsgInfoList(List<ClientMessageData.ClientMsgInfo> infoList) {

        List<ClientMsgInfo> clientMsgInfos = new ArrayList<>();
        if(infoList ==null || infoList.isEmpty()){
            return clientMsgInfos;
        }

        for(ClientMessageData.ClientMsgInfo msgInfo : infoList){
            ClientMsgInfo clientMsgInfo = new ClientMsgInfo();
            clientMsgInfo.setClientId(msgInfo.getClientId());
            clientMsgInfo.setConsumerID(msgInfo.getConsumerID());
            clientMsgInfo.setIpaddr(msgInfo.getIpaddr());
            clientMsgInfo.setState(msgInfo.getState());
            clientMsgInfo.setPort(msgInfo.getPort());
            clientMsgInfo.setLastConnTimeStamp(msgInfo.getLastConnTimeStamp());
            clientMsgInfo.setIpaddr6(msgInfo.getIpaddr6());
            clientMsgInfos.add(clientMsgInfo);
        }

        return clientMsgInfos;
    }

    /**
     * Command 6005. Success returns true and any other status throws, so the method never returns
     * false; a missing topic shows up as TLQClientException carrying the status code.
     */
    public boolean queryTopicExist(String addr,String clientId, String topicName,String domainName,long timeoutMillis)
            throws RemotingException, InterruptedException, TLQClientException {

        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(6005);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(domainName);
        buildMessage.setTopicOrQueue(topicName);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if(ResponseCode.CB_SUCCESS.ordinal() ==response.getStatusCode()){
            return true;
        }else{
            log.error("queryTopicExist topicName [{}] domainName [{}]  to manager [{}] exception {}", topicName, domainName, addr, "错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new TLQClientException(response.getStatusCode(), response.getRemark());
        }

    }

    /**
     * Command 6006. The count stays 0 when a success reply has no body, so 0 can mean either no
     * topics or no body.
     */
    public int queryTopicCount(String addr,String clientId,  String domainName, long timeoutMillis)
            throws RemotingException, InterruptedException, TLQClientException {
        int count = 0;
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(6006);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(domainName);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if(ResponseCode.CB_SUCCESS.ordinal() ==response.getStatusCode()){

            ClientMessageData.CNTopicCountResponse topicCountResponse = (ClientMessageData.CNTopicCountResponse) response.getMessage();
            if(topicCountResponse != null){
                count = topicCountResponse.getCount();
            }
            return count;

        }else{
            log.error("queryTopicCount domainName [{}]  to manager [{}] exception {}", domainName,  addr, "错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new TLQClientException(response.getStatusCode(), response.getRemark());
        }
    }

    /**
     * Command 6007; the new type goes out as the TopicType ordinal, as in createTopic.
     */
    public boolean modifyTopicType(String addr, String clientId, String domainName, String topicName, TopicType topicType,long timeoutMillis)
            throws RemotingException, InterruptedException, TLQClientException {

        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(6007);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(domainName);
        buildMessage.setTopicOrQueue(topicName);
        buildMessage.setTopicType(topicType.ordinal());
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        log.info("Modify Topic[{}] Type [{}] ----> NameServer[{}] [{}]", topicName,topicType,addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, response.getStatusCode()));
        if(ResponseCode.CB_SUCCESS.ordinal() ==response.getStatusCode()){
            return true;
        }else{
            log.error("modifyTopicType topicName [{}] domainName [{}] topicType [{}]  to manager [{}] exception {}", topicName, domainName,  topicType,addr, "错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new TLQClientException(response.getStatusCode(), response.getRemark());
        }
    }

    /**
     * Command 6008; like queryTopicExist it answers true or throws, never false.
     */
    public boolean queryZoneExist(String addr,String clientId, String domainName,long timeoutMillis)throws RemotingException, InterruptedException, TLQClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(6008);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(domainName);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        log.info("Query Domain[{}] Exist ----> NameServer[{}] [{}]", domainName,addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, response.getStatusCode()));
        if (ResponseCode.CB_SUCCESS.ordinal() ==response.getStatusCode()) {
            return true;
        } else {
            log.error("queryZoneExist  domainName [{}]  to manager [{}] exception {}", domainName,addr,  "错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new TLQClientException(response.getStatusCode(), response.getRemark());
        }
    }

    /**
     * Command 6009; returns the int update time from the body, or 0 when a success reply has none.
     */
    public int queryZoneUpdateTime(String addr,String clientId, String domainName,long timeoutMillis)throws RemotingException, InterruptedException, TLQClientException {
        int updateTime = 0;
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(6009);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(domainName);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        log.info("Query Domain[{}] Update Time ----> NameServer[{}] [{}]", domainName,addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, response.getStatusCode()));
        if(ResponseCode.CB_SUCCESS.ordinal() ==response.getStatusCode()){
            ClientMessageData.CNZoneQueryResponse
                    zoneQueryResponse = (ClientMessageData.CNZoneQueryResponse) response.getMessage();
            if(zoneQueryResponse != null){
                updateTime = zoneQueryResponse.getUpdateTime();
            }
        }else{
            log.error("queryZoneUpdateTime  domainName [{}]  to manager [{}] exception {}", domainName,addr,  "错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new TLQClientException(response.getStatusCode(), response.getRemark());
        }
        return updateTime;
    }

    /**
     * Command 6010 carries no domain, since it counts across all of them; 0 when the body is
     * missing.
     */
    public int queryZoneCount(String addr,String clientId,long timeoutMillis) throws RemotingException, InterruptedException, TLQClientException{

        int count = 0;
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(6010);
        buildMessage.setClientId(clientId);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        log.info("Query Domain Count ----> NameServer[{}] [{}]",addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, response.getStatusCode()));
        if(ResponseCode.CB_SUCCESS.ordinal() ==response.getStatusCode()){
            ClientMessageData.CNZoneCountResponse
                    zoneCountResponse = (ClientMessageData.CNZoneCountResponse) response.getMessage();
            if(zoneCountResponse != null){
                count = zoneCountResponse.getCount();
            }
        }else{
            log.error("queryZoneCount to manager [{}] exception {}",addr,  "错误码statusCode :" + response.getStatusCode() + "，异常信息:" + response.getRemark());
            throw new TLQClientException(response.getStatusCode(), response.getRemark());
        }
        return count;
    }
    /**
     * Rejects an address that Validators.isEmpty reports empty, or a null ack, with code 100
     * before anything is encoded, then sends command 1010 one-way. No reply is read, so a problem
     * shows only as an exception from invokeOneway.
     */
    public void submitConsumerAck(String addr, ConsumerAck consumerAck, long timeoutMillis)
            throws RemotingException, TLQBrokerException, InterruptedException {
        if(Validators.isEmpty(addr)){
            throw new TLQBrokerException(100,"工作节点地址不能为空!");
        }

        if (consumerAck == null) {
            throw new TLQBrokerException(100, "commit ack is null");
        }

        ConsumerAckRequest commonMessage = MessageUtils.bulidConsumerMessageAck(consumerAck, 1010);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        remotingClient.invokeOneway(addr,request,timeoutMillis);
        // log only every 100th ack
        if(this.consumerAckControlTimes++ % 100==0) {
            log.info("队列/主题/文件:{} addr:{} 拉取消息回复ack请求:{}",consumerAck.getTopicOrQueue(), addr, consumerAck);
        }
    }
    /**
     * Copies mode type, topic or queue, put/get flag, producer or consumer ID and domain from
     * topicMapping, adds useProxy and sends command 4; getTopicPublishInfo reads only the route
     * list from the reply.
     */
    public TopicPublishInfo getTopicRouteInfoFromNameServer(String addr, String clientId, TopicMapping topicMapping, int useProxy, long timeoutMillis) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setModeType(topicMapping.getModeType());
        buildMessage.setTopicOrQueue(topicMapping.getTopicOrQueue());
        buildMessage.setClientId(clientId);
        buildMessage.setPutGet(topicMapping.getPutGet());
        buildMessage.setProducerId(topicMapping.getProducerIdOrConsumerId());
        buildMessage.setDomain(topicMapping.getDomain());
        buildMessage.setUseProxy(useProxy);
        buildMessage.setCommandType(4);
        return getTopicPublishInfo(addr, timeoutMillis, topicPublishInfo, buildMessage);
    }

    /**
     * Null or empty input gives an empty list. Each entry becomes a TopicBrokerInfo with address,
     * state, names, cluster, domain, broker ID, proxy flag, producer ID, queue name and the raft
     * flag, kept in response order.
     */
    private List<TopicBrokerInfo> getTopicBrokerInfoList(List<ClientMessageData.TopicBrokerInfo> infoList) {
        List<TopicBrokerInfo> topicBrokerInfos = new ArrayList<>();
        if(infoList ==null || infoList.isEmpty()){
            return topicBrokerInfos;
        }
        for(ClientMessageData.TopicBrokerInfo topicBrokerInfo : infoList){
            TopicBrokerInfo info = new TopicBrokerInfo();
            info.setIpaddr(topicBrokerInfo.getIpaddr());
            info.setPort(topicBrokerInfo.getPort());
            info.setState(topicBrokerInfo.getState());
            info.setTopicName(topicBrokerInfo.getTopicName());
            info.setIpaddr6(topicBrokerInfo.getIpaddr6());
            info.setCluster(topicBrokerInfo.getCluster());
            info.setDomain(topicBrokerInfo.getDomain());
            info.setBrokerId(topicBrokerInfo.getBrokerId());
            info.setIsProxy(topicBrokerInfo.getIsProxy());
            info.setProducerId(topicBrokerInfo.getProducerId());
            info.setQueueName(topicBrokerInfo.getQueueName());
            info.setRaft(topicBrokerInfo.getIsRaft());
            topicBrokerInfos.add(info);
        }
        return topicBrokerInfos;
    }

    /**
     * Closes the remoting client's channel to addr.
     */
    public void closeAddr(String addr) {
        remotingClient.closeChannel(addr);
    }

    /**
     * Command 5 built from the rollback request. Success returns the route list, or an empty
     * TopicPublishInfo when the body is missing; any other status throws TLQClientException with
     * the response remark.
     */
    public TopicPublishInfo consumeRollbackByTimeToNameSrv(String addr, ConsumerRollBack rollBack, long timeoutMillis) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
        RollbackByTimeRequest commonMessage = MessageUtils.bulidRollBackMessage(rollBack, 5);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
            ClientMessageData.CNConsumeRollbackByTimeAck routeResponse = (ClientMessageData.CNConsumeRollbackByTimeAck) response.getMessage();
            if (routeResponse != null) {
                List<TopicBrokerInfo> topicBrokerInfos = getTopicBrokerInfoList(routeResponse.getMsgInfoList());
                topicPublishInfo.setTopicBrokerInfos(topicBrokerInfos);
            }

            return topicPublishInfo;
        }
        throw new TLQClientException(response.getStatusCode(),response.getRemark());
    }

    /**
     * Convenience overload: null callback, zero retries and no broker ID or publish info, so an
     * ASYNC send through it gets no callback and no retries.
     */
    public SendResult sendMessage(String addr, TopicBrokerInfo brokerInfo, Message msg, long timeoutMillis, TLQClientInstance instance, CommunicationMode communicationMode, TLQProducerInner producer)
            throws RemotingException, TLQBrokerException, InterruptedException {

        return sendMessage(addr, brokerInfo,  msg, timeoutMillis, communicationMode, null, instance, 0, null,null,producer);
    }


    /**
     * Command 1519 sent one-way with no reply read. The body length is logged first, so
     * resp.getBody() must be non-null.
     */
    public void sendRequestRespnse(String addr,RequestorResp resp, long timeoutMillis)
            throws InterruptedException, RemotingSendRequestException, RemotingTimeoutException,
            RemotingTooMuchRequestException, RemotingConnectException {
        log.info("RequestId:[{}],RequestMessageBodyLength:[{}],Broker:[{}]<-----",resp.getRequestorID(),resp.getBody().length,addr);
        Request commonMessage = MessageUtils.getRequestResponseMessage(resp);
        commonMessage.setCommandType(1519);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        this.remotingClient.invokeOneway(addr, request, timeoutMillis);
    }

    /**
     * Overload with no callback and zero retries; otherwise identical to the full
     * sendRequestMessage.
     */
    public SendRequestResult sendRequestMessage(String addr, TopicBrokerInfo brokerInfo, RequestMessage msg, long timeoutMillis, TLQClientInstance instance, CommunicationMode communicationMode, RequestProducer producer)
            throws RemotingException, TLQBrokerException, InterruptedException {
        return sendRequestMessage(addr, brokerInfo,  msg, timeoutMillis, communicationMode, null, instance, 0, producer);
    }

    /**
     * Request messages use command 1019 and the producer's ID. Time spent before the switch is
     * taken off the budget: with timeoutMillis 3000 and 4 ms spent, the call gets 2996 ms, and if
     * the spent time exceeds the budget RemotingTooMuchRequestException is thrown. ONEWAY returns
     * SEND_OK at once, echoing the request's own body since no reply is read; ASYNC returns null
     * and reports through sendCallback.
     */
    public SendRequestResult sendRequestMessage(String addr, TopicBrokerInfo brokerInfo, RequestMessage msg, long timeoutMillis, CommunicationMode communicationMode, RequestCallback sendCallback, TLQClientInstance instance, int retryTimesWhenSendFailed, RequestProducer producer)
            throws RemotingException, TLQBrokerException, InterruptedException {
        long beginStartTime = System.currentTimeMillis();
        String producerId = producer.getProducerId();
        Request commonMessage = MessageUtils.getRequestMessage(msg,instance.getClientId(),producerId);
        commonMessage.setCommandType(1019);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        switch (communicationMode) {
            case ONEWAY:
                this.remotingClient.invokeOneway(addr, request, timeoutMillis);
                SendRequestResult sendResult = new SendRequestResult(SendStatus.SEND_OK, producerId,msg.getBody());
                return sendResult;
            case ASYNC:
                // A fresh counter per top-level call, shared by every retry of this request so the
                // retry limit covers the whole chain.
                AtomicInteger times = new AtomicInteger();
                long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                if (timeoutMillis < costTimeAsync) {
                    throw new RemotingTooMuchRequestException("sendRequestMessage call timeout");
                }
                this.sendRequestMessageAsync(addr, brokerInfo, msg, timeoutMillis - costTimeAsync, request, sendCallback, retryTimesWhenSendFailed, times, instance, producer);
                return null;
                case SYNC:
                long costTimeSync = System.currentTimeMillis() - beginStartTime;
                if (timeoutMillis < costTimeSync) {
                    throw new RemotingTooMuchRequestException("sendRequestMessage call timeout");
                }
                return this.sendRequestMessageSync(addr, msg, timeoutMillis - costTimeSync, request);
            default:
                assert false;
                break;
        }
        return null;
    }

    /**
     * Sends the encoded request and handles the outcome in the remoting callback. A parsed reply
     * goes to sendCallback.onSuccess; broker errors and transport failures go to
     * onRequestExceptionImpl, which decides between retrying and reporting. The same encoded
     * request and counter are reused on every retry.
     */
    private void sendRequestMessageAsync(String addr, TopicBrokerInfo brokerInfo, RequestMessage msg, long timeoutMillis, RemotingCommand request, RequestCallback sendCallback, int retryTimesWhenSendFailed, final AtomicInteger times, TLQClientInstance instance, RequestProducer producer)
            throws InterruptedException, RemotingException {
        this.remotingClient.invokeAsync(addr, request, timeoutMillis, new InvokeCallback() {
            @Override
            public void operationComplete(ResponseFuture responseFuture) {
                // Taken inside the callback, so cost measures only this callback's own work; the
                // budget passed to a retry is timeoutMillis minus that small amount, not minus the
                // network wait.
                long beginStartTime = System.currentTimeMillis();
                RemotingCommand response = responseFuture.getResponseCommand();
                // With no callback a received reply is dropped unread; a missing reply still goes
                // through the retry path below.
                if (null == sendCallback && response != null) {
                    return;
                }
                long cost = System.currentTimeMillis() - beginStartTime;
                if (response != null) {
                    try {
                        SendRequestResult sendResult = processSendRequestResponse(msg, response);
                        assert sendResult != null;
                        // Logs the first service name, so msg.getSvcnames() must be non-empty and
                        // the body non-null.
                        log.info("RequestId:[{}],MessageBodyLength:[{}] TopicOrQueue:[{}] ----->Broker:[{}], [{}]",msg.getRequestorID(),msg.getBody().length,msg.getSvcnames().iterator().next(),addr,response.getRemark());
                        try {
                            sendCallback.onSuccess(sendResult);
                        } catch (Throwable ignored) {
                        }
                    } catch (Exception e) {
                        boolean needRetry = false;
                        // Only CB_REQUESTOR_NOT_REGISTER retries, after the broker is removed from
                        // the instance's registration table so the retry path registers again.
                        // Other exceptions pass needRetry false and reach the callback at once.
                        if(e instanceof TLQBrokerException){
                            TLQBrokerException brokerException = (TLQBrokerException)e;
                            if(ResponseCode.CB_REQUESTOR_NOT_REGISTER.ordinal() == brokerException.getResponseCode()){
                                instance.removeClientRegisterBrokerTableBroker(producer.getProducerId(),brokerInfo);
                                needRetry = true;
                            }
                        }
                        onRequestExceptionImpl(msg, timeoutMillis -  cost, request, sendCallback, instance, retryTimesWhenSendFailed, times, e, needRetry, producer);
                    }
                } else {
                    // With no reply, the three cases (send failed, timed out, other) all retry;
                    // they differ only in the message of the exception passed on.
                    if(!responseFuture.isSendRequestOK()){
                        TLQClientException ex = new TLQClientException("sendRequestMessageAsync request failed", responseFuture.getCause());
                        onRequestExceptionImpl(msg, timeoutMillis -  cost, request, sendCallback, instance, retryTimesWhenSendFailed, times, ex, true, producer);
                    }else{
                        if(responseFuture.isTimeout()){
                            TLQClientException ex = new TLQClientException("sendRequestMessageAsync wait response timeout "+responseFuture.getTimeoutMillis()+"ms", responseFuture.getCause());
                            onRequestExceptionImpl(msg, timeoutMillis -  cost, request, sendCallback, instance, retryTimesWhenSendFailed, times, ex, true, producer);
                        }else{
                            TLQClientException ex = new TLQClientException("sendRequestMessageAsync unknow reseaon", responseFuture.getCause());
                            onRequestExceptionImpl(msg, timeoutMillis -  cost, request, sendCallback, instance, retryTimesWhenSendFailed, times, ex, true, producer);
                        }
                    }
                }
            }
        });
    }

    /**
     * Blocks for the reply, logs it and parses it with processSendRequestResponse, which throws
     * TLQBrokerException for a non-success status.
     */
    private SendRequestResult sendRequestMessageSync(String addr, RequestMessage msg, long timeoutMillis, RemotingCommand request)
            throws RemotingException, TLQBrokerException, InterruptedException {
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);

        log.info("RequestId:[{}],MessageBodyLength:[{}] TopicOrQueue:[{}] ----->Broker:[{}], [{}]",msg.getRequestorID(),msg.getBody().length,msg.getSvcnames().iterator().next(),addr,response.getRemark());
        assert response != null;
        SendRequestResult sendRequestResult = processSendRequestResponse(msg, response);
        log.info("ServerId:[{}],ResponseMessageLength:[{}]<------Broker:[{}]",sendRequestResult.getRequestorID(),sendRequestResult.getBody().length,addr);
        return sendRequestResult;
    }

    /**
     * Success with no body, or a body without a requestor ID, gives SEND_FAILED with an empty
     * producer ID and null body. Otherwise the requestor ID and, when present, the data bytes are
     * returned. Any non-success status throws instead of returning a failed result.
     */
    private SendRequestResult processSendRequestResponse(RequestMessage msg, RemotingCommand response) throws TLQBrokerException {
        SendStatus sendStatus = SendStatus.SEND_OK;
        if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
            sendStatus = SendStatus.SEND_OK;
            ClientMessageData.CBRequestorResp messageAck  =(ClientMessageData.CBRequestorResp)response.getMessage();
            String producerId ="";
            byte[] body = null;
            if (messageAck == null) {
                sendStatus = SendStatus.SEND_FAILED;
            } else {
                if (messageAck.getRequestorID() == null) {
                    sendStatus = SendStatus.SEND_FAILED;
                } else {
                    producerId = messageAck.getRequestorID();
                    if(messageAck.getData() != null) {
                        body = messageAck.getData().toByteArray();
                    }
                }
            }
            SendRequestResult sendResult = new SendRequestResult(sendStatus, producerId,body);
            return sendResult;
        } else {
            throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
        }
    }

    /**
     * Increments the shared counter first and retries only when the error allows it and the new
     * count is within timesTotal. With timesTotal 2: the first failure makes 1 and retries, the
     * second makes 2 and retries, the third makes 3 and goes to sendCallback.onException.
     */
    private void onRequestExceptionImpl(RequestMessage msg, long timeoutMillis, RemotingCommand request, RequestCallback sendCallback, TLQClientInstance instance, int timesTotal, AtomicInteger curTimes, Exception e, boolean needRetry, RequestProducer producer) {
        int tmp = curTimes.incrementAndGet();
        if (needRetry && tmp <= timesTotal) {
            // The retry target is chosen by the producer from the service names, then resolved to
            // an address by the instance, so it can differ from the broker that failed.
            TopicBrokerInfo messageQueue = producer.selectOneMessageQueueForTopicPublishInfo(msg.getSvcnames());
            String addr = instance.findBrokerAddressInPublish(messageQueue);
            log.info("async request send msg by retry {} times, brokerAddr={}", tmp, addr);
            try {
                // Registers the client on the chosen broker before resending the same encoded
                // request. A false result throws RemotingTooMuchRequestException, caught below, so
                // a failed registration uses up another attempt.
                boolean registerStatus =  producer.clientRegisterToBroker(messageQueue,producer);
                if(registerStatus ){
                    sendRequestMessageAsync(addr, messageQueue, msg, timeoutMillis, request, sendCallback, timesTotal, curTimes, instance, producer);
                }else{
                    log.error("TLQClient ["+producer.getProducerId()+"] register broker ["+addr+"] fail !");
                    throw new RemotingTooMuchRequestException("TLQClient ["+producer.getProducerId()+"] register broker ["+addr+"] fail !");
                }

            } catch (InterruptedException e1) {
                // An interrupt stops retrying by recursing with needRetry false, which hands it to
                // the callback; the remoting failures below recurse with needRetry true until the
                // count runs out.
                onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1, false, producer);
            } catch (RemotingConnectException e1) {
                onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1, true, producer);
            } catch (RemotingTooMuchRequestException e1) {
                onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1, true, producer);
            } catch (RemotingException e1) {
                onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1, true, producer);
            }
        } else {
            // Final outcome: the exception goes to the callback, and anything the callback itself
            // throws is swallowed so the remoting thread is not disturbed.
            try {
                sendCallback.onException(e);
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Batches use command 1011 with the producer's domain. Under UDP the mode is forced to ONEWAY
     * whatever was asked. ONEWAY and ASYNC return null, unlike sendMessage, so only SYNC yields a
     * SendBatchResult; the same budget rule as sendRequestMessage applies before async or sync
     * sends.
     */
    public SendBatchResult sendBatchMessage(String addr,String brokerId, TopicBrokerInfo brokerInfo, BatchMessage message, long timeoutMillis, CommunicationMode communicationMode, SendBatchCallback sendCallback, TopicPublishInfo topicPublishInfo, TLQClientInstance instance,int retryTimesWhenSendFailed,TLQProducerInner producer)
            throws RemotingException, TLQBrokerException, InterruptedException {
        long beginStartTime = System.currentTimeMillis();
        String domian = producer.getDomain();
        BatchMessageRequest commonMessage = MessageUtils.bulidBatchMessage(message,1011,domian);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        if(producer.getProtocolType() == ProtocolType.UDP){
            communicationMode = CommunicationMode.ONEWAY;
        }
        switch (communicationMode) {
            case ONEWAY:
                this.remotingClient.invokeOneway(addr, request, timeoutMillis);
                return null;
            case ASYNC:
                // Retry counter shared by every retry of this batch.
                final AtomicInteger times = new AtomicInteger();
                long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                if (timeoutMillis < costTimeAsync) {
                    throw new RemotingTooMuchRequestException("sendBatchMessage call timeout");
                }
                sendBatchMessageAsync(addr,brokerId, brokerInfo,  message, timeoutMillis - costTimeAsync, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times,producer);
                return null;
            case SYNC:
                long costTimeSync = System.currentTimeMillis() - beginStartTime;
                if (timeoutMillis < costTimeSync) {
                    throw new RemotingTooMuchRequestException("sendBatchMessage call timeout");
                }
                return sendBatchMessageSync(addr, message, timeoutMillis - costTimeSync, request);
            default:
                assert false;
                break;
        }
        return null;
    }


    /**
     * The caller picks the command type and gets the raw reply back; no status check or parsing is
     * done here, so interpreting the response is left to the caller.
     */
    public RemotingCommand sendFileMessage(String addr, SplitFileMessage msg, long timeoutMillis, TLQClientInstance instance,int commandType)
            throws RemotingException, InterruptedException {

        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(commandType);
        buildMessage.setClientId(instance.getClientId());
        FileRequest fileRequest = MessageUtils.bulidFileMessage(msg,buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(fileRequest);
        return this.remotingClient.invokeSync(addr, request, timeoutMillis);
    }

    /**
     * Single messages use command 1007 with client ID, producer ID and domain. Under UDP nothing
     * is read back; over TCP, ONEWAY returns SEND_OK with the message ID, ASYNC returns null and
     * reports through sendCallback, and SYNC returns the parsed reply, with the same timeout
     * budget check as sendRequestMessage.
     */
    public SendResult sendMessage(String addr, TopicBrokerInfo brokerInfo, Message msg, long timeoutMillis, CommunicationMode communicationMode, SendCallback sendCallback, TLQClientInstance instance,int retryTimesWhenSendFailed,String brokerId,TopicPublishInfo topicPublishInfo,TLQProducerInner producer)
            throws RemotingException, TLQBrokerException, InterruptedException {
        long beginStartTime = System.currentTimeMillis();
        String producerId =  producer.getProducerId();
        String domain = producer.getDomain();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(1007);
        buildMessage.setClientId(instance.getClientId());
        buildMessage.setProducerId(producerId);
        buildMessage.setDomain(domain);
        SendMessageRequest commonMessage = MessageUtils.buildSendMessage(msg,buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        if(producer.getProtocolType() == ProtocolType.UDP){
            // UDP has no responses, so every mode is sent one-way
            switch (communicationMode) {
                case ONEWAY:
                case SYNC:
                    this.remotingClient.invokeOneway(addr, request, timeoutMillis);
                    // Built without a broker ID, unlike the UDP ASYNC result below.
                    SendResult sendResult = new SendResult(SendStatus.SEND_OK, msg.getMsgId());
                    return sendResult;
                // The callback runs on the calling thread right after the write, with SEND_OK and
                // the broker ID; a failure is handed to onException instead of being thrown, and
                // the method then returns null.
                case ASYNC:
                    try {
                        this.remotingClient.invokeOneway(addr, request, timeoutMillis);

                        if(sendCallback != null){
                            sendCallback.onSuccess(new SendResult(SendStatus.SEND_OK, msg.getMsgId(),brokerId));
                        }
                    } catch (Exception e) {
                        if(sendCallback != null){
                            sendCallback.onException(e);
                        }
                    }
                    break;
            }

        } else {
            switch (communicationMode) {
                // SEND_OK here only means the write was handed to the transport; no broker reply
                // is read.
                case ONEWAY:
                    this.remotingClient.invokeOneway(addr, request, timeoutMillis);
                    SendResult sendResult = new SendResult(SendStatus.SEND_OK, msg.getMsgId());
                    return sendResult;
                case ASYNC:
                    // Fresh per top-level send and shared by the whole callback chain: times
                    // counts retries, delayTimes counts busy back-offs, and delayTimeStamp starts
                    // at -1 and is set to the current time when a busy reply arrives.
                    final AtomicInteger times = new AtomicInteger();
                    final AtomicInteger delayTimes = new AtomicInteger();
                    long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                    final AtomicLong delayTimeStamp = new AtomicLong(-1);
                    if (timeoutMillis < costTimeAsync) {
                        throw new RemotingTooMuchRequestException("sendMessage call timeout");
                    }
                    sendMessageAsync(addr,brokerInfo, msg, timeoutMillis - costTimeAsync, request, sendCallback, retryTimesWhenSendFailed, times,delayTimes,delayTimeStamp,brokerId,topicPublishInfo,instance,producer);
                    return null;
                case SYNC:
                    long costTimeSync = System.currentTimeMillis() - beginStartTime;
                    if (timeoutMillis < costTimeSync) {
                        throw new RemotingTooMuchRequestException("sendMessage call timeout");
                    }
                    return sendMessageSync(addr, msg, timeoutMillis - costTimeSync, request);
                default:
                    assert false;
                    break;
            }
        }

        return null;
    }

    /**
     * Blocks for the reply and lets processSendResponse turn it into a SendResult or an exception.
     * The body length is logged, so msg.getBody() must be non-null.
     */
    private SendResult sendMessageSync(String addr, Message msg, long timeoutMillis, RemotingCommand request)
            throws RemotingException, TLQBrokerException, InterruptedException {
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        log.info("MessageId:[{}],MessageBodyLength:[{}] TopicOrQueue:[{}] ----->Broker:[{}], [{}]",msg.getMsgId(),msg.getBody().length,msg.getTopicOrQueue(),addr,response.getRemark());
        return processSendResponse(msg, response);
    }


    /**
     * Logs the first message's topic, so the batch must hold at least one message.
     */
    private SendBatchResult sendBatchMessageSync(String addr, BatchMessage msg, long timeoutMillis, RemotingCommand request)
            throws RemotingException, TLQBrokerException, InterruptedException {
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        log.info("BatchMessageId:[{}],MessageCollectionSize:[{}] TopicOrQueue:[{}] ----->Broker:[{}], [{}]",msg.getBatchId(),msg.getMessages().size(),msg.getMessages().iterator().next().getTopicOrQueue(),addr,response.getRemark());
        return processSendBatchResponse(msg, response);
    }

    /**
     * Async batch send. Every outcome updates the producer's fault record with the time since the
     * request began: false on success, true on failure. A not-registered producer error
     * unregisters the broker from the instance and retries; other errors and transport failures go
     * to onBatchExceptionImpl.
     */
    private void sendBatchMessageAsync(String addr, final String brokerId, TopicBrokerInfo brokerInfo, BatchMessage message, long timeoutMillis, RemotingCommand request, SendBatchCallback sendCallback, TopicPublishInfo topicPublishInfo, TLQClientInstance instance, int retryTimesWhenSendFailed, final AtomicInteger times, TLQProducerInner producer)
            throws InterruptedException, RemotingException {
        this.remotingClient.invokeAsync(addr, request, timeoutMillis, new InvokeCallback() {
            @Override
            public void operationComplete(ResponseFuture responseFuture) {
                long beginStartTime = System.currentTimeMillis();
                RemotingCommand response = responseFuture.getResponseCommand();
                // Without a callback a received reply counts as healthy for fault tracking and is
                // not parsed, whatever its status.
                if (null == sendCallback && response != null) {
                    producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                    return;
                }
                long cost = System.currentTimeMillis() - beginStartTime;
                if (response != null) {
                    try {
                        SendBatchResult sendResult = processSendBatchResponse(message, response);
                        assert sendResult != null;
                        log.info("BatchMessageId:[{}],MessageCollectionSize:[{}] TopicOrQueue:[{}] ----->Broker:[{}],[{}]",message.getBatchId(),message.getMessages().size(),message.getMessages().iterator().next().getTopicOrQueue(),addr,response.getRemark());
                        // Tells the callback which broker accepted the batch, since retries may
                        // have moved it.
                        sendResult.setBrokerId(brokerId);
                        try {
                            sendCallback.onSuccess(sendResult);
                        } catch (Throwable ignored) {
                        }
                        // Recorded after the callback returns, so the latency stored includes the
                        // callback's own run time.
                        producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                    } catch (Exception e) {
                        boolean needRetry = false;
                        // Only CB_PRODUCER_NOT_REGISTER sets needRetry; any other exception is
                        // still marked as a fault but goes to the callback without a retry.
                        if(e instanceof TLQBrokerException){
                            TLQBrokerException brokerException = (TLQBrokerException)e;
                            if(ResponseCode.CB_PRODUCER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()){
                                instance.removeAndUnRegisterBroker(producer.getProducerId(),brokerInfo);
                                needRetry = true;
                            }
                        }
                        producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
                        onBatchExceptionImpl(brokerId, message, timeoutMillis -  cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, e, needRetry,producer);
                    }
                } else {
                    // A missing reply is marked as a fault before any branch, and all three cases
                    // retry.
                    producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
                    if(!responseFuture.isSendRequestOK()){
                        TLQClientException ex = new TLQClientException("sendBatchMessageAsync request failed", responseFuture.getCause());
                        onBatchExceptionImpl(brokerId, message, timeoutMillis -  cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, ex, true, producer);
                    }else{
                        if(responseFuture.isTimeout()){
                            TLQClientException ex = new TLQClientException("sendBatchMessageAsync wait response timeout "+responseFuture.getTimeoutMillis()+"ms", responseFuture.getCause());
                            onBatchExceptionImpl(brokerId, message, timeoutMillis -  cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, ex, true, producer);
                        }else{
                            TLQClientException ex = new TLQClientException("sendBatchMessageAsync unknow reseaon", responseFuture.getCause());
                            onBatchExceptionImpl(brokerId, message, timeoutMillis -  cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, ex, true, producer);
                        }
                    }
                }
            }
        });
    }


    /**
     * Async single-message send with busy back-off. Before sending it may wait out the broker's
     * pending back-off; in the callback a busy reply hands over to onDelayExceptionImpl, a
     * not-registered reply unregisters and retries, and transport failures retry through
     * onExceptionImpl. Fault tracking is updated as in sendBatchMessageAsync.
     */
    private void sendMessageAsync(String addr, TopicBrokerInfo brokerInfo, Message msg, long timeoutMillis, RemotingCommand request, SendCallback sendCallback, int retryTimesWhenSendFailed, final AtomicInteger times,final AtomicInteger busyDelayCount ,AtomicLong delayTimeStamp,final String brokerId,TopicPublishInfo topicPublishInfo,TLQClientInstance instance,TLQProducerInner producer)
            throws InterruptedException, RemotingException {

        AtomicLong delayStartTimeStamp =  delayTimeStamp;
        // wait until the broker's back-off time has passed
        if (brokerInfo.getBrokerBusy() != 0 && brokerInfo.getNextRequestTime() != -1l) {
            // Takes the broker's stored busy count so later back-offs grow from where that broker
            // left off. The wait below blocks the calling thread: a nextRequestTime 150 ms ahead
            // means a 150 ms pause before the write.
            busyDelayCount.set(brokerInfo.getBrokerBusy());
            log.warn("broker {} is busy,busycount[{}],next request at[{}],thread-{}",brokerId,brokerInfo.getBrokerBusy(),brokerInfo.getNextRequestTime(),Thread.currentThread().getName());
            // Sleeps only for a positive remainder, since Thread.sleep throws
            // IllegalArgumentException for a negative value and a passed time needs no wait.
            if(brokerInfo.getNextRequestTime() - System.currentTimeMillis()>0){
                Thread.sleep(brokerInfo.getNextRequestTime() - System.currentTimeMillis());
            }
        }
        this.remotingClient.invokeAsync(addr, request, timeoutMillis, responseFuture -> {
            long beginStartTime = System.currentTimeMillis();
            RemotingCommand response = responseFuture.getResponseCommand();
            // As in the batch path, no callback means a received reply counts as healthy and is
            // not read.
            if (null == sendCallback && response != null) {
                producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                return;
            }
            long cost = System.currentTimeMillis() - beginStartTime;
            if (response != null) {
                try {
                    SendResult sendResult = processSendResponse(msg, response);
                    assert sendResult != null;
                    log.info("MessageId:[{}],MessageBodyLength:[{}] TopicOrQueue:[{}] ----->Broker:[{}],[{}]",msg.getMsgId(),msg.getBody().length,msg.getTopicOrQueue(),addr,response.getRemark());
                    sendResult.setBrokerId(brokerId);
                    try {
                        sendCallback.onSuccess(sendResult);
                    } catch (Throwable ignored) {
                    }
                    producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                } catch (Exception e) {
                    boolean needRetry = false;
                    // Only TLQBrokerException is examined; the busy case returns early, and the
                    // remaining broker errors go to the ordinary retry path.
                    if(e instanceof TLQBrokerException){
                        TLQBrokerException brokerException = (TLQBrokerException)e;
                        if(ResponseCode.CB_PRODUCER_NOT_REGISTER.ordinal() == brokerException.getResponseCode()){
                            instance.removeAndUnRegisterBroker(producer.getProducerId(),brokerInfo);
                            needRetry = true;
                        }
                        if( ResponseCode.CB_RESOURCE_BUSY.ordinal() == brokerException.getResponseCode()){
                            // exponential back-off, capped at 60s
                            busyDelayCount.incrementAndGet();
                            delayStartTimeStamp.set(System.currentTimeMillis());
                            // Delay is two to the power of the busy count plus 100 ms: a count of
                            // 1 gives 102 ms and 10 gives 1124 ms; 15 gives 32868 ms, and from 16
                            // on (65636 ms) it is cut to 60000.
                            long delayTime = (long)Math.pow(2,busyDelayCount.get()) +100l;
                            delayTime = delayTime > 60000l ?60000l: delayTime;
                            log.warn("broker {} return busy,current busyDelay[{}],delayTime[{}],thread-{}",brokerId,busyDelayCount,delayTime,Thread.currentThread().getName());
                            // Stored on the broker info so the next sendMessageAsync aimed at this
                            // broker waits before sending.
                            brokerInfo.setBrokerBusy(busyDelayCount.get());
                            // The delay, at most 60000, fits an int; it is converted through its
                            // string form. The return skips fault marking and the ordinary retry
                            // path, so busy replies do not use up retry attempts.
                            onDelayExceptionImpl(brokerId, msg, timeoutMillis -  cost, request, sendCallback, topicPublishInfo, instance, busyDelayCount, new AtomicInteger(Integer.valueOf(String.valueOf(delayTime))), delayStartTimeStamp, e,producer);
                            return;
                        }
                        // For other broker errors the busy count is reset to zero and the broker's
                        // busy state cleared before the fault is recorded and the ordinary retry
                        // decision runs.
                        log.warn("broker {} return success,clear busy state.",brokerId);
                        busyDelayCount.set(0);
                        brokerInfo.clearBusyState();
                        producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
                        onExceptionImpl(brokerId, msg, timeoutMillis -  cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, e, needRetry,producer);
                    }

                }
            } else {
                // Without a reply, the failure is recorded and all three cases retry through
                // onExceptionImpl.
                producer.updateFaultItem(brokerId, System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
                if(!responseFuture.isSendRequestOK()){
                    TLQClientException ex = new TLQClientException("sendMessageAsync request failed", responseFuture.getCause());
                    onExceptionImpl(brokerId, msg, timeoutMillis -  cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, ex, true, producer);
                }else{
                    if(responseFuture.isTimeout()){
                        TLQClientException ex = new TLQClientException("sendMessageAsync wait response timeout "+responseFuture.getTimeoutMillis()+"ms", responseFuture.getCause());
                        onExceptionImpl(brokerId, msg, timeoutMillis -  cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, ex, true, producer);
                    }else{
                        TLQClientException ex = new TLQClientException("sendMessageAsync unknow reseaon", responseFuture.getCause());
                        onExceptionImpl(brokerId, msg, timeoutMillis -  cost, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, ex, true, producer);
                    }
                }
            }
        });
    }

    /**
     * Same counter rule as onRequestExceptionImpl, but the retry refreshes the route from the name
     * server and picks a broker from it before registering the producer and resending. If the
     * refreshed route is null or not ok, messageQueue stays null and the old broker ID is kept for
     * logging.
     */
    private void onBatchExceptionImpl(final String brokerId, BatchMessage msg, long timeoutMillis, RemotingCommand request, SendBatchCallback sendCallback, TopicPublishInfo topicPublishInfo, TLQClientInstance instance, int timesTotal, AtomicInteger curTimes, Exception e, boolean needRetry,TLQProducerInner producer) {
        int tmp = curTimes.incrementAndGet();
        if (needRetry && tmp <= timesTotal) {
            String retryBrokerName = brokerId;
            TopicBrokerInfo messageQueue = null;
            // The counter is at least 1 after the increment, so every retry refreshes the route
            // before choosing a broker.
            if (tmp > 0) {
                topicPublishInfo = forceUpdateRouteInfo(topicPublishInfo, instance,producer,msg.getMessages().iterator().next().getTopicOrQueue());
            }
            if (topicPublishInfo != null && topicPublishInfo.ok()) {
                // The failed broker ID and the client config's proxy setting are given to the
                // producer's selector along with the refreshed route.
                TopicBrokerInfo mqChosen = producer.selectOneMessageQueueForTopicPublishInfo(topicPublishInfo, instance.getClientConfig().getUserProxy(), brokerId);
                messageQueue = mqChosen;
                retryBrokerName = String.valueOf(mqChosen.getBrokerId());
            }
            String addr = instance.findBrokerAddressInPublish(messageQueue);
            log.info("async batchSend msg by retry {} times.  brokerAddr={}, brokerId={}", tmp, addr, retryBrokerName);
            try {
                // The registration topic is derived from the whole batch by the instance, not just
                // from the first message.
                String topicOrQueue = instance.getBatchMessageTopic(msg.getMessages());
                boolean registerSucc  =producer.producerRegisterToBroker(messageQueue,producer,topicOrQueue);
                if(registerSucc){
                    sendBatchMessageAsync(addr, retryBrokerName, messageQueue, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes,producer);
                }else{
                    log.error("async producer ["+producer.getProducerId()+"] register broker ["+addr+"] fail !");
                    throw new RemotingTooMuchRequestException("async producer ["+producer.getProducerId()+"] register broker ["+addr+"] fail !");
                }

            } catch (InterruptedException e1) {
                onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, false,producer);
            } catch (RemotingConnectException e1) {
                // Connect and other remoting failures charge the original broker a 3000 ms fault
                // before the next attempt; a too-many-requests error, which includes a failed
                // registration, retries without charging it.
                producer.updateFaultItem(brokerId, 3000, true);
                onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, true,producer);
            } catch (RemotingTooMuchRequestException e1) {
                onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, true,producer);
            } catch (RemotingException e1) {
                producer.updateFaultItem(brokerId, 3000, true);
                onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, true,producer);
            } catch (TLQClientException ex){
                // A client exception from the route refresh or registration ends retrying and
                // reaches the callback.
                onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, ex, false,producer);
            }
        } else {
            // Final outcome goes to the callback; exceptions it throws are swallowed.
            try {
                sendCallback.onException(e);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Handles a busy reply by choosing a broker for the delayed resend through
     * producer.selectBrokerForDelay and sending there. Any exception, including a failed
     * registration, is printed and passed straight to the callback with no further retry.
     */
    private void onDelayExceptionImpl(String brokerId, Message msg, long timeoutMillis, RemotingCommand request, SendCallback sendCallback, TopicPublishInfo topicPublishInfo, TLQClientInstance instance, AtomicInteger busyDelayCount, AtomicInteger delayTimes, AtomicLong delayStartTimeStamp, Exception e,TLQProducerInner producer) throws InterruptedException {
        AtomicInteger busyCount = busyDelayCount;
        String retryBrokerName = brokerId;
        TopicBrokerInfo messageQueue = null;
        if(topicPublishInfo != null ){
            TopicBrokerInfo mqChosen = producer.selectBrokerForDelay(topicPublishInfo,brokerId);
            messageQueue = mqChosen;
        }
        // When the chosen broker also has a back-off pending, it pauses 100 ms once and then
        // proceeds; sendMessageAsync itself then waits for that broker's nextRequestTime.
        if(messageQueue.getBrokerBusy()!=0 && messageQueue.getNextRequestTime() != -1l){
            log.warn("broker all busy,wait for 100ms for next request.");
            Thread.sleep(100l);
        }
        retryBrokerName = String.valueOf(messageQueue.getBrokerId());
        String addr = instance.findBrokerAddressInPublish(messageQueue);
        try {
            boolean registerSucc =  producer.producerRegisterToBroker(messageQueue,producer,msg.getTopicOrQueue());
            if(registerSucc){
                // busyCount is passed as the retry limit's value and as both the retry counter and
                // the busy counter. If a later broker error arrives, sendMessageAsync resets that
                // shared counter to 0 first, so with a busy count of 3 onExceptionImpl sees 1
                // within 3 and retries; for a missing reply there is no reset, so the count
                // becomes 4, above 3, and the callback is told.
                sendMessageAsync(addr,messageQueue, msg, timeoutMillis, request, sendCallback, busyCount.get(), busyCount, busyCount,delayStartTimeStamp,retryBrokerName,topicPublishInfo,instance,producer);
            }else{
                log.error("async producer ["+producer.getProducerId()+"] register broker ["+addr+"] fail !");
                throw new RemotingTooMuchRequestException("async producer ["+producer.getProducerId()+"] register broker ["+addr+"] fail !");
            }
        }catch (Exception exption){
            exption.printStackTrace();
            try {
                sendCallback.onException(exption);
            } catch (Exception ignored) {
            }
        }
    }
    /**
     * Same counter rule as the others: with timesTotal 2 the first two failures retry and the
     * third goes to the callback. Each retry refreshes the route, picks a broker, registers the
     * producer for the message's topic and resends the same encoded request.
     */
    private void onExceptionImpl(String brokerId, Message msg, long timeoutMillis, RemotingCommand request, SendCallback sendCallback, TopicPublishInfo topicPublishInfo, TLQClientInstance instance, int timesTotal, AtomicInteger curTimes, Exception e, boolean needRetry, TLQProducerInner producer) {
        int tmp = curTimes.incrementAndGet();
        if (needRetry && tmp <= timesTotal) {
            String retryBrokerName = brokerId;
            TopicBrokerInfo messageQueue = null;
            // After the increment tmp is at least 1, so with the counters used here every retry
            // refreshes the route first.
            if (tmp > 0) {
                topicPublishInfo = forceUpdateRouteInfo(topicPublishInfo, instance,producer,msg.getTopicOrQueue());
            }
            if (topicPublishInfo != null && topicPublishInfo.ok()) {
                TopicBrokerInfo mqChosen = producer.selectOneMessageQueueForTopicPublishInfo(topicPublishInfo, instance.getClientConfig().getUserProxy(), brokerId);
                messageQueue = mqChosen;
                retryBrokerName = String.valueOf(mqChosen.getBrokerId());
            }
            String addr = instance.findBrokerAddressInPublish(messageQueue);
            log.info("async send msg by retry {} times. topic={}, brokerAddr={}, brokerId={}", tmp,msg.getTopicOrQueue(), addr, retryBrokerName);
            try {
                boolean registerSucc =  producer.producerRegisterToBroker(messageQueue,producer,msg.getTopicOrQueue());
                if(registerSucc){
                    // The resend starts with a new busy counter and timestamp, so back-off state
                    // from the failed broker does not carry over, while curTimes keeps counting
                    // attempts.
                    sendMessageAsync(addr,messageQueue, msg, timeoutMillis, request, sendCallback, timesTotal, curTimes, new AtomicInteger(0), new AtomicLong(0l),retryBrokerName,topicPublishInfo,instance,producer);
                }else{
                    log.error("async producer ["+producer.getProducerId()+"] register broker ["+addr+"] fail !");
                    throw new RemotingTooMuchRequestException("async producer ["+producer.getProducerId()+"] register broker ["+addr+"] fail !");
                }
            } catch (InterruptedException e1) {
                onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, false,producer);
            } catch (RemotingConnectException e1) {
                // As in the batch path, connect and remoting failures charge the original broker
                // 3000 ms before the next attempt.
                producer.updateFaultItem(brokerId, 3000, true);
                onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, true,producer);
            } catch (RemotingTooMuchRequestException e1) {
                onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, true,producer);
            } catch (RemotingException e1) {
                producer.updateFaultItem(brokerId, 3000, true);
                onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, true,producer);
            } catch (TLQClientException e1) {
                // Client exceptions from route refresh or registration end retrying.
                onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes, e1, false,producer);
            }
        } else {
            try {
                // Prints the trace and then reports to the callback; exceptions from either are
                // swallowed.
                e.printStackTrace();
                sendCallback.onException(e);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Refreshes the producer's route from the name server using a mapping built from its domain,
     * mode type, put/get flag, ID and group. Returns whatever the instance gives back, which
     * callers test for null and ok before use.
     */
    private static TopicPublishInfo forceUpdateRouteInfo(TopicPublishInfo topicPublishInfo, TLQClientInstance instance, TLQProducerInner producer, String topicOrQueue) {
        TopicMapping topicMapping = TopicMapping.getProducerTopicMapping(producer.getDomain(), producer.getModeType(), null, producer.getPutGet(), producer.getProducerId(), producer.getProducerGroupName());
        // In CLIENT balance mode the real topic is replaced by a default name picked by mode type,
        // so the refresh asks for the generic route rather than the message's topic or queue.
        if(instance.getBalanceMode() == BalanceMode.CLIENT){
            topicOrQueue = producer.getModeType() == ModeType.TOPIC ?"DEFAULT_TLQ9_TOPIC":"DEFAULT_TLQ9_QUEUE";
        }
        topicMapping.setTopicOrQueue(topicOrQueue);
        log.warn("force update route info,balanceMode:[{}],topic:[{}],modeType:[{}].",instance.getBalanceMode(),topicOrQueue,producer.getModeType());
        topicPublishInfo = instance.updateTopicRouteInfoFromNameServer(topicMapping);
        return topicPublishInfo;
    }

    /**
     * Success with no body, or with a body whose batch ID differs from the sent batch, gives
     * SEND_FAILED; the result always carries the local batch ID as text. Any non-success status
     * throws TLQBrokerException.
     */
    private SendBatchResult processSendBatchResponse(BatchMessage msg, RemotingCommand response) throws TLQBrokerException {
        SendStatus sendStatus = SendStatus.SEND_OK;
        if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
            sendStatus = SendStatus.SEND_OK;
            ClientMessageData.CBClientBatchPushMsgAck messageAck = (ClientMessageData.CBClientBatchPushMsgAck)response.getMessage();
            if (messageAck == null) {
                sendStatus = SendStatus.SEND_FAILED;
            } else {
                if (msg.getBatchId()!= messageAck.getBatchID()) {
                    sendStatus = SendStatus.SEND_FAILED;
                }
            }
            SendBatchResult sendResult = new SendBatchResult(sendStatus, String.valueOf(msg.getBatchId()));
            return sendResult;
        } else {
            throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
        }
    }

    /**
     * Only the body's presence is checked: a success reply with no ack gives SEND_FAILED and any
     * ack gives SEND_OK, both carrying the local message ID. A non-success status throws.
     */
    private SendResult processSendResponse(Message msg, RemotingCommand response) throws TLQBrokerException {
        SendStatus sendStatus = SendStatus.SEND_OK;
        if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
            sendStatus = SendStatus.SEND_OK;
            ClientMessageData.MessageAck messageAck = (ClientMessageData.MessageAck)response.getMessage();
            if (messageAck == null) {
                sendStatus = SendStatus.SEND_FAILED;
            }
            SendResult sendResult = new SendResult(sendStatus, msg.getMsgId());
            return sendResult;
        } else {
            throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
        }
    }

    /**
     * Buffer and file pulls both send command 1008 and differ only in parsing. ONEWAY is not
     * supported and returns null after an assert that fires only with assertions enabled; ASYNC
     * returns null and reports through pullCallback.
     */
    public PullResult pullMessage(String addr, PullMessageRequest pullMessageRequest, long timeoutMillis, CommunicationMode communicationMode, PullCallback pullCallback) throws RemotingException, TLQBrokerException, InterruptedException {
        PullMessageReq commonMessage = MessageUtils.bulidMessage(pullMessageRequest, 1008);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        switch (communicationMode) {
            case ONEWAY:
                assert false;
                return null;
            case ASYNC:
                this.pullMessageAsync(addr, request, timeoutMillis, pullCallback);
                return null;
            case SYNC:
                return this.pullMessageSync(addr, request, timeoutMillis);
            default:
                assert false;
                break;
        }
        return null;
    }

    /**
     * Same request as pullMessage; the reply is parsed as a file result instead.
     */
    public PullFileResult pullFileMessage(String addr, PullMessageRequest pullMessageRequest, long timeoutMillis, CommunicationMode communicationMode, PullFileCallback pullFileCallback) throws RemotingException, TLQBrokerException, InterruptedException {
        PullMessageReq commonMessage = MessageUtils.bulidMessage(pullMessageRequest, 1008);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        switch (communicationMode) {
            case ONEWAY:
                assert false;
                return null;
            case ASYNC:
                this.pullFileMessageAsync(addr, request, timeoutMillis, pullFileCallback);
                return null;
            case SYNC:
                return this.pullFileMessageSync(addr, request, timeoutMillis);
            default:
                assert false;
                break;
        }
        return null;
    }

    /**
     * Command 1013 sent synchronously; processDownloadFileResponse turns the reply into a
     * DownloadResponse or throws.
     */
    public DownloadResponse downloadFileMessage(String addr, DownloadRequest downloadRequest, long timeoutMillis) throws RemotingException, TLQBrokerException, InterruptedException {
        DownloadFileRequest commonMessage = MessageUtils.bulidDownloadMessage(downloadRequest, 1013);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        return processDownloadFileResponse(response);
    }

    /**
     * Any exception from parsing, including a non-success status, goes to pullCallback.onException
     * rather than being thrown on the remoting thread. Missing replies are reported as send
     * failure, timeout or unknown, in that order of checks.
     */
    private void pullMessageAsync(String addr, RemotingCommand request, long timeoutMillis, PullCallback pullCallback) throws RemotingException, InterruptedException {
        this.remotingClient.invokeAsync(addr, request, timeoutMillis, new InvokeCallback() {
            @Override
            public void operationComplete(ResponseFuture responseFuture) {
                RemotingCommand response = responseFuture.getResponseCommand();
                if (response != null) {
                    log.info("Broker:[{}]----> [{}]", addr, response.getRemark());
                    try {
                        PullResult pullResult = processPullResponse(response);
                        assert pullResult != null;
                        pullCallback.onSuccess(pullResult);
                    } catch (Exception e) {
                        pullCallback.onException(e);
                    }
                } else {
                    if (!responseFuture.isSendRequestOK()) {
                        pullCallback.onException(new TLQClientException("send request failed to " + addr + ". Request: " + request, responseFuture.getCause()));
                    } else if (responseFuture.isTimeout()) {
                        pullCallback.onException(new TLQClientException("wait response from " + addr + " timeout :" + responseFuture.getTimeoutMillis() + "ms" + ". Request: " + request, responseFuture.getCause()));
                    } else {
                        pullCallback.onException(new TLQClientException("unknown reason. addr: " + addr + ", timeoutMillis: " + timeoutMillis + ". Request: " + request, responseFuture.getCause()));
                    }
                }
            }
        });
    }

    /**
     * Same callback handling as pullMessageAsync, using the file parser.
     */
    private void pullFileMessageAsync(String addr, RemotingCommand request, long timeoutMillis, PullFileCallback pullCallback) throws RemotingException, InterruptedException {
        this.remotingClient.invokeAsync(addr, request, timeoutMillis, new InvokeCallback() {
            @Override
            public void operationComplete(ResponseFuture responseFuture) {
                RemotingCommand response = responseFuture.getResponseCommand();
                if (response != null) {
                    try {
                        PullFileResult pullResult = processPullFileResponse(response);
                        assert pullResult != null;
                        pullCallback.onSuccess(pullResult);
                    } catch (Exception e) {
                        pullCallback.onException(e);
                    }
                } else {
                    if (!responseFuture.isSendRequestOK()) {
                        pullCallback.onException(new TLQClientException("send request failed to " + addr + ". Request: " + request, responseFuture.getCause()));
                    } else if (responseFuture.isTimeout()) {
                        pullCallback.onException(new TLQClientException("wait response from " + addr + " timeout :" + responseFuture.getTimeoutMillis() + "ms" + ". Request: " + request, responseFuture.getCause()));
                    } else {
                        pullCallback.onException(new TLQClientException("unknown reason. addr: " + addr + ", timeoutMillis: " + timeoutMillis + ". Request: " + request, responseFuture.getCause()));
                    }
                }
            }
        });
    }

    /**
     * Parses a buffer pull by command type and then status. File replies and several statuses
     * become NO_NEW_MSG; only a success reply with at least one message is FOUND. Unhandled
     * statuses throw TLQBrokerException, and an unexpected command type throws with code -1.
     */
    private PullResult processPullResponse(RemotingCommand response) throws TLQBrokerException {
        if(response ==null){
            throw new TLQBrokerException(0,"拉取Buff消息响应为空");
        }
        // 1512: file message, 1508: buffer message
        if (response.getCommandType() == 1512) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            return new PullResult(pullStatus);
        }else if(response.getCommandType() == 1508){
            // Deleted-message and missing-offset replies still return the min, max and history
            // offsets from the body, with an empty message list, so the caller learns where valid
            // data lies.
            if(response.getStatusCode() == ResponseCode.CB_MESSAGE_DELETE.getStateCode()|| response.getStatusCode() == ResponseCode.CB_MESSAGE_OFFSET_NOT_EXIST.getStateCode()) {
                PullStatus pullStatus = PullStatus.NO_NEW_MSG;
                ClientMessageData.CBBrokerPushMsg
                        pushMsg = (ClientMessageData.CBBrokerPushMsg)response.getMessage();
                if(pushMsg == null){
                    throw new TLQBrokerException(0,"拉取Buff消息响应消息体为空");
                }
                return new PullResult(pullStatus, pushMsg.getClientID(), pushMsg.getConsumerID(), pushMsg.getGroupName(), pushMsg.getTopic(), pushMsg.getQueueID(), pushMsg.getMinConsumeQueueOffset(), pushMsg.getMaxConsumeQueueOffset(), pushMsg.getConsumeHistoryOffset(), pushMsg.getDomain(),pushMsg.getStatusCode(),new ArrayList<>());
            }

            if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
                PullStatus pullStatus = PullStatus.NO_NEW_MSG;
                ClientMessageData.CBBrokerPushMsg
                        pushMsg = (ClientMessageData.CBBrokerPushMsg)response.getMessage();
                if(pushMsg == null){
                    throw new TLQBrokerException(0,"拉取Buff消息响应消息体为空");
                }
                List<MessageExt> messageExtList = new ArrayList<>();
                // A success reply with an empty list stays NO_NEW_MSG but still carries the
                // offsets.
                if (pushMsg.getMessagesList().size() > 0) {
                    pullStatus = PullStatus.FOUND;
                    List<ClientMessageData.MessageBuffer> bufferList = pushMsg.getMessagesList();
                    messageExtList = parseMessageInfo(bufferList);
                }
                return new PullResult(pullStatus, pushMsg.getClientID(), pushMsg.getConsumerID(), pushMsg.getGroupName(), pushMsg.getTopic(), pushMsg.getQueueID(), pushMsg.getMinConsumeQueueOffset(), pushMsg.getMaxConsumeQueueOffset(), pushMsg.getConsumeHistoryOffset(), pushMsg.getDomain(),pushMsg.getStatusCode(), messageExtList);
            } else if(ResponseCode.CB_INVALID_ARGUMENT.ordinal() == response.getStatusCode()) {
                PullStatus pullStatus = PullStatus.NO_NEW_MSG;
                return new PullResult(pullStatus);
            } else if(ResponseCode.CB_MESSAGE_NOT_FOUND.ordinal() == response.getStatusCode()) {
                PullStatus pullStatus = PullStatus.NO_NEW_MSG;
                ClientMessageData.CBBrokerPushMsg
                        pushMsg = (ClientMessageData.CBBrokerPushMsg)response.getMessage();
                return new PullResult(pullStatus, pushMsg.getClientID(), pushMsg.getConsumerID(), pushMsg.getGroupName(), pushMsg.getTopic(), pushMsg.getQueueID(), pushMsg.getMinConsumeQueueOffset(), pushMsg.getMaxConsumeQueueOffset(), pushMsg.getConsumeHistoryOffset(), pushMsg.getDomain(),pushMsg.getStatusCode(), new ArrayList<>());
            } else{
                throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
            }
        }else{
            throw new TLQBrokerException(-1,"没有buff消息！commandType 【"+response.getCommandType()+"】");
        }

    }

    /**
     * Converts each buffer into a MessageExt in order: body bytes, parsed attributes, message ID,
     * header fields and four header values stored as string properties.
     */
    private static List<MessageExt> parseMessageInfo(List<ClientMessageData.MessageBuffer> bufferList) {
        List<MessageExt> messageExtList = new ArrayList<>();
        for (ClientMessageData.MessageBuffer messageBuffer : bufferList) {
            MessageExt messageExt = new MessageExt();
            messageExt.setBody(messageBuffer.getData().toByteArray());
            // Attributes are parsed only when present and non-empty; a parse failure is logged and
            // the message is kept without them.
            if(messageBuffer.getMsgAttr() != null && !messageBuffer.getMsgAttr().getAttrData().isEmpty()){
                try{
                    Map<String, String> properties = MessagePropertiesUtil.getProperties(messageBuffer.getMsgAttr().getAttrData().toByteArray());
                    messageExt.setAttr(properties);
                }catch (Exception e){
                    log.error("parse message id {} properties error,cause:{}",messageExt.getMsgId(),e.getMessage());
                }
            }

            messageExt.setMsgId(messageBuffer.getMsgHeader().getMsgID());
            // When the header has no ID, the msgid attribute is used if present, otherwise the ID
            // stays null.
            if(messageExt.getMsgId() ==null) {
                messageExt.setMsgId(messageExt.getAttr("msgid") != null ? String.valueOf(messageExt.getAttr("msgid")):null);
            }

            // These four header values are stored as strings under fixed keys, so readers must
            // parse them back from text.
            messageExt.getProperties().put("EXPIRY",String.valueOf(messageBuffer.getMsgHeader().getExpiry()));
            messageExt.getProperties().put("PERSISTENCE",String.valueOf(messageBuffer.getMsgHeader().getPersistence()));
            messageExt.getProperties().put("PRIORITY",String.valueOf(messageBuffer.getMsgHeader().getPriority()));
            messageExt.getProperties().put("DELAYTIME",String.valueOf(messageBuffer.getMsgHeader().getDelayTime()));
            messageExt.setTopicOrQueue(messageBuffer.getMsgHeader().getTopicName());
            messageExt.setTime(messageBuffer.getMsgHeader().getTime());
            messageExt.setSrcNode(messageBuffer.getMsgHeader().getSrcNode());
            messageExt.setConsumeQueueOffset(messageBuffer.getMsgHeader().getConsumeQueueOffset());
            messageExt.setQueueID(messageBuffer.getMsgHeader().getQueueID());
            messageExt.setCluster(messageBuffer.getMsgHeader().getCluster());
            messageExt.setDomain(messageBuffer.getMsgHeader().getDomain());
            messageExt.setBrokerId(messageBuffer.getMsgHeader().getBrokerId());
            messageExt.setCommitLogOffset(messageBuffer.getMsgHeader().getCommitLogOffset());
            messageExtList.add(messageExt);
            log.info("MessageId:[{}],MessageBodySize:[{}],Domain:[{}],TopicOrQueue:[{}]", messageBuffer.getMsgHeader().getMsgID(), messageBuffer.getData().size(), messageBuffer.getMsgHeader().getDomain(), messageBuffer.getMsgHeader().getTopicName());
        }
        return messageExtList;
    }


    /**
     * A null reply or a success reply without a body throws TLQBrokerException with code 0; any
     * non-success status throws with the looked-up text.
     */
    private DownloadResponse processDownloadFileResponse(RemotingCommand response) throws TLQBrokerException, RemotingCommandException {
        if(response ==null){
            throw new TLQBrokerException(0,"下载文件消息响应为空");
        }

        if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
            ClientMessageData.CBDownloadResponse
                    fileResponse = (ClientMessageData.CBDownloadResponse)response.getMessage();
            if(fileResponse ==null){
                throw new TLQBrokerException(0,"下载文件消息响应消息体为空");
            }
            DownloadResponse downloadResponse = new DownloadResponse();
            byte[] data = null;
            // Empty data gives a null byte array rather than an empty one.
            if(fileResponse.getData() != null && !fileResponse.getData().isEmpty()) {
                data = fileResponse.getData().toByteArray();
            }
            downloadResponse.setMsgId(fileResponse.getMsgID());
            downloadResponse.setConsumereId(fileResponse.getConsumerID());
            downloadResponse.setBeginFileOffset(fileResponse.getBeginFileOffset());
            downloadResponse.setEndFileOffset(fileResponse.getEndFileOffset());
            downloadResponse.setFileId(fileResponse.getFileID());
            downloadResponse.setData(data);
            log.info("FileId:[{}],MessageBodySize:[{}],[{}]", fileResponse.getFileID(), fileResponse.getData().size(), response.getRemark());
            return downloadResponse;
        }

        throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
    }
    /**
     * Check order matters: a not-found status wins over the command type, then a buffer reply
     * (1508) means nothing for the file consumer, then a file reply (1512) is parsed by status.
     * Any other command type throws with code -1 and the remark.
     */
    private PullFileResult processPullFileResponse(RemotingCommand response) throws TLQBrokerException, RemotingCommandException {
        if(response ==null){
            throw new TLQBrokerException(0,"拉取文件消息响应为空");
        }
        if (ResponseCode.CB_MESSAGE_NOT_FOUND.ordinal() == response.getStatusCode()) {
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            return new PullFileResult(pullStatus);
        }else if(response.getCommandType() == 1508){
            PullStatus pullStatus = PullStatus.NO_NEW_MSG;
            return new PullFileResult(pullStatus);
        }else if(response.getCommandType() == 1512){
            if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
                PullStatus pullStatus = PullStatus.NO_NEW_MSG;
                ClientMessageData.CBConsumeFileResponse
                        fileResponse = (ClientMessageData.CBConsumeFileResponse)response.getMessage();
                if(fileResponse ==null){
                    throw new TLQBrokerException(0,"拉取文件消息响应为空");
                }
                byte[] data = null;
                // FOUND only when the reply has data; an empty file chunk stays NO_NEW_MSG but
                // still returns header, attributes and offsets.
                if(fileResponse.getData() != null && !fileResponse.getData().isEmpty()) {
                    data = fileResponse.getData().toByteArray();
                    pullStatus = PullStatus.FOUND;
                }

                Map<String, String> attr = null;
                if(fileResponse.getMsgAttr() != null && !fileResponse.getMsgAttr().getAttrData().isEmpty()){
                    attr = MessageUtils.transforAttr(fileResponse.getMsgAttr());
                }
                // The message ID in the result comes from the converted header, not from a
                // separate field of the reply.
                MessageHeader messageHeader = MessageUtils.transforMessageHeader(fileResponse.getMsgHeader());


                log.info("FileId: [{}],MessageId:[{}],MessageBodySize:[{}]", fileResponse.getFileID(),messageHeader.getMsgID(),fileResponse.getData().size());
                return new PullFileResult(pullStatus,messageHeader,attr,fileResponse.getFileAttr(),fileResponse.getHash(),fileResponse.getFileName(),
                        fileResponse.getRealFileSize(),fileResponse.getOriginalSize(),fileResponse.getFileID(),messageHeader.getMsgID(),data,fileResponse.getMinConsumeQueueOffset(),
                        fileResponse.getMaxConsumeQueueOffset(),fileResponse.getConsumeHistoryOffset());

            } else if(ResponseCode.CB_INVALID_ARGUMENT.ordinal() == response.getStatusCode()) {
                PullStatus pullStatus = PullStatus.NO_NEW_MSG;
                return new PullFileResult(pullStatus);
            } else if(ResponseCode.CB_MESSAGE_NOT_FOUND.ordinal() == response.getStatusCode()) {
                PullStatus pullStatus = PullStatus.NO_NEW_MSG;
                return new PullFileResult(pullStatus);
            } else {
                throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
            }
        }else{
            throw new TLQBrokerException(-1,"commandType 【"+response.getCommandType()+"】"+response.getRemark());
        }

    }

    /**
     * A null reply throws with code 0 before parsing; otherwise the result follows
     * processPullResponse's rules.
     */
    private PullResult pullMessageSync(String addr, RemotingCommand request, long timeoutMillis) throws RemotingException, InterruptedException, TLQBrokerException {
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (response == null) {
            throw new TLQBrokerException(0, "拉取消息响应为空");
        }
        log.info("Broker:[{}]-----> [{}] ",addr,response.getRemark());
        return processPullResponse(response);
    }

    /**
     * Same as pullMessageSync with the file parser.
     */
    private PullFileResult pullFileMessageSync(String addr, RemotingCommand request, long timeoutMillis) throws RemotingException, InterruptedException, TLQBrokerException {
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (response == null) {
            throw new TLQBrokerException(0, "拉取文件消息响应为空");
        }
        log.info("Broker:[{}]-----> [{}] ",addr,response.getRemark());
        return processPullFileResponse(response);
    }

    /**
     * Command 7 sends the caller's topic list. A null reply returns an empty list rather than
     * throwing; a non-success status throws. Each returned entry carries its hash position and its
     * zone and topic names.
     */
    public List<CNTopicZoneInfo> getUpdateTopicForNameServer(List<CNTopicZoneInfo> infoList,String addr, String clientId, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQBrokerException {
        List<CNTopicZoneInfo> result = new ArrayList<>();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(7);
        buildMessage.setClientId(clientId);
        TopicUpdateRequest commonMessage = MessageUtils.bulidTopicUpdateRequest(buildMessage,infoList);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if(response != null){
            if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
                log.info("update topic [{}] delete to manager [{}] success", infoList , addr);
                ClientMessageData.CNIsTopicDeleteResponse topicDeleteResponse = (ClientMessageData.CNIsTopicDeleteResponse)response.getMessage();
                if(topicDeleteResponse != null){
                    for(ClientMessageData.CNTopicZoneInfo topicZoneInfo: topicDeleteResponse.getTopicIdxInfoList() ){
                        CNTopicZoneInfo info = new CNTopicZoneInfo();
                        info.setHashPos(topicZoneInfo.getHashPos());
                        CNTopicZoneDataInfo dataInfo = new CNTopicZoneDataInfo();
                        dataInfo.setZoneName(topicZoneInfo.getTopicInfo().getZoneName());
                        dataInfo.setTopicName(topicZoneInfo.getTopicInfo().getTopicName());
                        info.setTopicInfo(dataInfo);
                        result.add(info);
                    }
                }

            } else {
                throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
            }
        }
        return  result;
    }

    /**
     * Command 6 with the given zone and topic pairs; same null and status handling as
     * getUpdateTopicForNameServer.
     */
    public List<CNTopicZoneInfo> getTopicListOfServer(List<CNTopicZoneDataInfo> dataInfoList,String addr, String clientId, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQBrokerException {
        List<CNTopicZoneInfo> infoList = new ArrayList<>();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(6);
        buildMessage.setClientId(clientId);
        TopicExistRequest commonMessage = MessageUtils.bulidTopicPullRequest(buildMessage,dataInfoList);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if(response != null){
            if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
                log.info("query topic [{}] exist to manager [{}] success", dataInfoList, addr);
                ClientMessageData.CNIsTopicExistResponse topicExistResponse = (ClientMessageData.CNIsTopicExistResponse)response.getMessage();
                if(topicExistResponse != null){
                    for(ClientMessageData.CNTopicZoneInfo topicZoneInfo: topicExistResponse.getTopicIdxInfoList() ){
                        CNTopicZoneInfo info = new CNTopicZoneInfo();
                        info.setHashPos(topicZoneInfo.getHashPos());
                        CNTopicZoneDataInfo dataInfo = new CNTopicZoneDataInfo();
                        dataInfo.setZoneName(topicZoneInfo.getTopicInfo().getZoneName());
                        dataInfo.setTopicName(topicZoneInfo.getTopicInfo().getTopicName());
                        info.setTopicInfo(dataInfo);
                        infoList.add(info);
                    }
                }

            } else {
                throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
            }
        }
        return  infoList;

    }

    /**
     * REPLY_CLUSTER registers with command 12, any other type with 8.
     */
    public RegisterResult registerRequestForManager(String addr, String clientId, long timeoutMillis, long identifier, ClientRegisterType registerType) throws RemotingException, InterruptedException, TLQBrokerException {
        return registerOrUnRegisterRequest(addr, clientId, timeoutMillis, registerType.equals(ClientRegisterType.REPLY_CLUSTER) ? 12 : 8, identifier, registerType, null);
    }
    /**
     * REPLY_CLUSTER unregisters with command 15, any other type with 11.
     */
    public RegisterResult unregisterRequestForManager(String addr, String clientId, long timeoutMillis, long identifier, ClientRegisterType registerType) throws RemotingException, InterruptedException, TLQBrokerException {

        return registerOrUnRegisterRequest(addr, clientId, timeoutMillis, registerType.equals(ClientRegisterType.REPLY_CLUSTER) ? 15 : 11, identifier,registerType, null);

    }

    /**
     * Sends the local endpoint like registerOrUnRegisterClient, then reads the ack that matches
     * the command type: the flag is true only when that ack carries its ID. For any other command
     * type the flag keeps RegisterResult's default. The shown callers pass a null srvName.
     */
    private RegisterResult registerOrUnRegisterRequest(String addr, String clientId, long timeoutMillis, int commandType, long identifier, ClientRegisterType registerType, String srvName) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQBrokerException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setClientId(clientId);
        buildMessage.setCommandType(commandType);
        buildMessage.setIdentifier(identifier);
        buildMessage.setRegisterType(registerType);
        Channel channel = getAndCreateConnection(addr);
        if(channel != null){
            InetSocketAddress insocket = (InetSocketAddress) channel.localAddress();
            buildMessage.setIpaddr(IpUtils.IpToInt(insocket.getAddress().getHostAddress()));
            buildMessage.setPort(insocket.getPort());
        }

        CommonMessage commonMessage = MessageUtils.bulidRequestReplyMessage(buildMessage,srvName);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
            RegisterResult registerResult = new RegisterResult();
            // The command type picks which ack class the body is cast to, so it must be one of the
            // four numbers the public wrappers pass.
            switch (commandType) {
                case 8:
                    //request reg
                    ClientMessageData.CNRegisterRequestorAck cnRegisterRequestorAck = (ClientMessageData.CNRegisterRequestorAck)response.getMessage();
                    registerResult.setFlag(cnRegisterRequestorAck != null && cnRegisterRequestorAck.getRequestorID() != null);
                    break;
                case 11:
                    //request unreg
                    ClientMessageData.CNUnRegisterRequestorAck cnUnRegisterRequestorAck = ( ClientMessageData.CNUnRegisterRequestorAck)response.getMessage();
                    registerResult.setFlag(cnUnRegisterRequestorAck != null && cnUnRegisterRequestorAck.getRequestorid() != null);
                    break;
                case 12:
                    //reply reg
                    ClientMessageData.CNRegisterReplierAck cnRegisterReplierAck =(ClientMessageData.CNRegisterReplierAck) response.getMessage();
                    registerResult.setFlag(cnRegisterReplierAck != null && cnRegisterReplierAck.getReplierID() != null);
                    break;
                case 15:
                    //reply unreg
                    ClientMessageData.CNUnRegisterReplierAck cnUnRegisterReplierAck = (ClientMessageData.CNUnRegisterReplierAck)response.getMessage();
                    registerResult.setFlag(cnUnRegisterReplierAck != null && cnUnRegisterReplierAck.getReplierId() != null);
                    break;
                default:
                    break;
            }
            return registerResult;

        } else {
            throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
        }
    }

    /**
     * Looks up brokers for a service. The register type picks command 9 or 13 and the reply body
     * is cast to match. A null reply returns an empty set; a non-success status throws; a success
     * reply adds at most one broker.
     */
    public Set<BrokerInfo> getRequestBrokerInfoFromNameServer(String svcname, String clientId, String addr, String domain, ClientRegisterType registerType, long timeoutMillis) throws TLQBrokerException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        Set<BrokerInfo> infoList = new HashSet<>();
        BuildMessage buildMessage = new BuildMessage();
        int commandType = getCommandTypeOfRegisterType(registerType);
        buildMessage.setCommandType(commandType);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(domain);
        CommonMessage commonMessage = MessageUtils.bulidRequestReplyMessage(buildMessage,svcname);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        if(response != null){
            if (ResponseCode.CB_SUCCESS.ordinal() == response.getStatusCode()) {
                log.info("query service [{}] exist to manager [{}] success", svcname, addr);
                switch (commandType) {
                    case 9:
                        // requestor route info
                        ClientMessageData.CNRouteRequestorAck cnRouteRequestorAck = (ClientMessageData.CNRouteRequestorAck)response.getMessage();
                        if(cnRouteRequestorAck != null){
                            ClientMessageData.BrokerInfo ackBrokerInfo = cnRouteRequestorAck.getBrokerInfo();
                            if(ackBrokerInfo != null){
                                BrokerInfo brokerInfo = new BrokerInfo();
                                brokerInfo.setIpaddr(ackBrokerInfo.getIpaddr());
                                // The IPv6 field is filled from the integer IPv4 address through
                                // IpUtils.IntToIp rather than read from the reply.
                                brokerInfo.setIpaddr6(IpUtils.IntToIp(ackBrokerInfo.getIpaddr()));
                                brokerInfo.setPort(ackBrokerInfo.getPort());
                                infoList.add(brokerInfo);
                            }
                        }
                        break;
                    case 13:
                        // replier route info
                        ClientMessageData.CNRouteReplierAck cnRouteReplierAck = (ClientMessageData.CNRouteReplierAck) response.getMessage();
                        if(cnRouteReplierAck != null){
                            ClientMessageData.BrokerInfo ackBrokerInfo = cnRouteReplierAck.getBrokerInfo();
                            if(ackBrokerInfo != null){
                                BrokerInfo brokerInfo = new BrokerInfo();
                                brokerInfo.setIpaddr(ackBrokerInfo.getIpaddr());
                                brokerInfo.setIpaddr6(IpUtils.IntToIp(ackBrokerInfo.getIpaddr()));
                                brokerInfo.setPort(ackBrokerInfo.getPort());
                                infoList.add(brokerInfo);
                            }
                        }
                        break;
                    default:
                        break;
                }

            } else {
                throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
            }
        }
        return  infoList;
    }

    /**
     * REQUEST_CLUSTER maps to 9; REPLY_CLUSTER and any other value map to 13.
     */
    private int getCommandTypeOfRegisterType(ClientRegisterType registerType) {
        switch (registerType) {
            case REPLY_CLUSTER :
                return 13;
            case REQUEST_CLUSTER :
                return 9;
            default:
                return 13;
        }
    }

    /**
     * Sends the partition query asynchronously and returns a future right away. The callback
     * validates the reply through pretreatmentHandlerResponseFuture and maps each entry to a
     * TopicPartition with partition index, topic and broker ID.
     */
    public CompletableFuture<List<TopicPartition>> partitionsFor(String addr, String domain, String clientId,
                                                                 Collection<String> topics, int timeOutMs) {
        FetchTopicPartitionRequest fetchTopicPartitionRequest = new FetchTopicPartitionRequest();
        // Checks the request's preset command type; the assert runs only when assertions are
        // enabled.
        assert fetchTopicPartitionRequest.getCommandType() == 6012;
        fetchTopicPartitionRequest.setTopics(topics);
        fetchTopicPartitionRequest.setDomain(domain);
        fetchTopicPartitionRequest.setClientId(clientId);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(fetchTopicPartitionRequest);
        CompletableFuture<List<TopicPartition>> future = new CompletableFuture<>();
        try {
            remotingClient.invokeAsync(addr, remotingCommand, timeOutMs, responseFuture -> {
                try {
                    RemotingCommand command = pretreatmentHandlerResponseFuture(responseFuture, addr);
                    ClientMessageData.CNTopicPartitionResponse response = (ClientMessageData.CNTopicPartitionResponse) command.getMessage();
                    List<TopicPartition> tps = response.getTopicsList().stream().map(topic -> {
                        TopicPartition topicPartition = new TopicPartition();
                        topicPartition.setPartition(topic.getPartitionIndex());
                        topicPartition.setTopic(topic.getTopic());
                        topicPartition.setBrokerId(topic.getBrokerId());
                        return topicPartition;
                    }).distinct().collect(Collectors.toList());
                    future.complete(tps);
                } catch (TLQClientException | TLQBrokerException | RequestTimeoutException e1) {
                    future.completeExceptionally(e1);
                }
            });
        } catch (InterruptedException | RemotingConnectException | RemotingTooMuchRequestException | RemotingTimeoutException | RemotingSendRequestException e) {
            // Failures that stop the request from starting are also delivered through the returned
            // future, so callers handle one error path.
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * The begin or end flag becomes a special timestamp for the same offset fetch used by
     * fetchTimestampOffsetAsync; the reply is parsed by handlerTimestampOffsetResponse.
     */
    public CompletableFuture<Map<TopicPartition, Long>> fetchBeginOrEndOffsetAsync(String addr, Collection<String> topics
            , String domain, String clientId,  int timeOutMs, boolean isBegin){
        // -1 requests the earliest offset, -2 the latest
        CommonMessage commonMessage = MessageUtils.buildOffsetFetchMessage(topics, domain, isBegin ? -1:-2, clientId);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        CompletableFuture<Map<TopicPartition, Long>> future = new CompletableFuture<>();
        try {
            remotingClient.invokeAsync(addr,request, timeOutMs, responseFuture -> {
                try{
                    Map<TopicPartition, OffsetAndTimestamp> topicPartitionOffset =handlerTimestampOffsetResponse(responseFuture,addr);
                    // Keeps only the offset for each partition and drops the timestamp.
                    future.complete(topicPartitionOffset.entrySet().stream().collect
                            (Collectors.toMap(Map.Entry::getKey, r->r.getValue().getOffset())));
                }catch (RequestTimeoutException | TLQClientException | TLQBrokerException e1){
                    future.completeExceptionally(e1);
                }
            });
        } catch (InterruptedException | RemotingConnectException | RemotingTooMuchRequestException | RemotingTimeoutException | RemotingSendRequestException e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Fetches offsets for per-topic timestamps asynchronously; the future receives partition keys
     * with offset and timestamp, or the exception from validation.
     */
    public CompletableFuture<Map<TopicPartition, OffsetAndTimestamp>> fetchTimestampOffsetAsync(String addr,Map<String, Integer> topicToTimestamp,
                                                                                                String domain, String clientId, int timeOutMs) {
        CommonMessage commonMessage = MessageUtils.buildOffsetFetchMessage(topicToTimestamp, domain, clientId);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        CompletableFuture<Map<TopicPartition, OffsetAndTimestamp>> future = new CompletableFuture<>();
        try {
            remotingClient.invokeAsync(addr,request, timeOutMs, responseFuture -> {
                try{
                    Map<TopicPartition, OffsetAndTimestamp> topicPartitionOffset =handlerTimestampOffsetResponse(responseFuture,addr);
                    future.complete(topicPartitionOffset);
                }catch (RequestTimeoutException | TLQClientException | TLQBrokerException e1){
                    future.completeExceptionally(e1);
                }
            });
        } catch (InterruptedException | RemotingConnectException | RemotingTooMuchRequestException | RemotingTimeoutException | RemotingSendRequestException e) {
            future.completeExceptionally(e);
        }
        return future;
    }


    /**
     * Validates the reply, then builds one entry per topic, keyed by topic, broker ID and the
     * queried address; topic bytes are decoded as UTF-8. The command-type assert runs only with
     * assertions enabled.
     */
    private Map<TopicPartition, OffsetAndTimestamp> handlerTimestampOffsetResponse(ResponseFuture responseFuture, String addr) throws RequestTimeoutException, TLQClientException, TLQBrokerException {
        RemotingCommand responseCommand = pretreatmentHandlerResponseFuture(responseFuture, addr);
        assert responseCommand.getCommandType() == 1523;
        ClientMessageData.CBtimestampOffsetResponse response = (ClientMessageData.CBtimestampOffsetResponse)responseCommand.getMessage();
        List<ClientMessageData.TimestampOffsetRespTopic> topicsList = response.getTopicsList();
        // Each topic must produce a distinct key, since Collectors.toMap throws
        // IllegalStateException on duplicates.
        return topicsList.stream().collect(Collectors.toMap(r -> {
            TopicPartition topicPartition = new TopicPartition();
            topicPartition.setBrokerId((int) response.getBrokerId());
            topicPartition.setTopic(r.getTopic().toString(StandardCharsets.UTF_8));
            topicPartition.setAddr(addr);
            return topicPartition;
        }, r -> {
            OffsetAndTimestamp offsetAndTimestamp = new OffsetAndTimestamp(r.getTimestamp(), r.getOffset());
            offsetAndTimestamp.setTopic(r.getTopic().toString(StandardCharsets.UTF_8));
            offsetAndTimestamp.setBrokerId((int) response.getBrokerId());
            return offsetAndTimestamp;
        }));
    }

    /**
     * Sends command 1023 through invokeAsync and returns a future, so nothing blocks here. The
     * result maps each committed topic to its offset and commit time, with the group name taken
     * from the request.
     */
    public CompletableFuture<Map<TopicPartition, TopicCommitOffset>> commitOffsetSync(CommitOffsetRequest commitOffsetRequest, String addr, int timeOutMs){
        commitOffsetRequest.setCommandType(1023);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commitOffsetRequest);
        CompletableFuture<Map<TopicPartition, TopicCommitOffset>> future = new CompletableFuture<>();
        try {
            remotingClient.invokeAsync(addr, request, timeOutMs, responseFuture -> {
                try {
                    RemotingCommand remotingCommand = pretreatmentHandlerResponseFuture(responseFuture, addr);
                    ClientMessageData.CBoffsetCommitResponse response = (ClientMessageData.CBoffsetCommitResponse) remotingCommand.getMessage();
                    // Keys are built the same way as in handlerTimestampOffsetResponse, so maps
                    // from the two calls can be joined on TopicPartition.
                    Map<TopicPartition, TopicCommitOffset> topicToOffsetMap = response.getTopicsList().stream().collect(Collectors.toMap(r -> {
                        TopicPartition topicPartition = new TopicPartition();
                        topicPartition.setTopic(r.getTopic().toString(StandardCharsets.UTF_8));
                        topicPartition.setAddr(addr);
                        topicPartition.setBrokerId((int) response.getBrokerId());
                        return topicPartition;
                    }, r -> {
                        TopicCommitOffset topicCommitOffset = new TopicCommitOffset();
                        topicCommitOffset.setGroupName(commitOffsetRequest.getGroupName());
                        topicCommitOffset.setCommitOffset(r.getCommittedOffset());
                        topicCommitOffset.setCommitTime(r.getCommitTimestamp());
                        topicCommitOffset.setTopic(r.getTopic().toString(StandardCharsets.UTF_8));
                        return topicCommitOffset;
                    }));
                    future.complete(topicToOffsetMap);
                } catch (TLQClientException | TLQBrokerException | RequestTimeoutException e1) {
                    future.completeExceptionally(e1);
                }
            });
        } catch (InterruptedException | RemotingConnectException | RemotingTooMuchRequestException | RemotingTimeoutException | RemotingSendRequestException e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Checks in order: timeout, then send failure with code 10009, then a missing reply with code
     * 10010, then a status other than success, mapped through TLQBrokerException.FromTypeAndCode.
     * Only a reply that passes all four is returned. The status here is compared with getStateCode
     * rather than the ordinal.
     */
    private RemotingCommand pretreatmentHandlerResponseFuture(ResponseFuture responseFuture, String addr) throws TLQClientException, TLQBrokerException, RequestTimeoutException {
        if (responseFuture.isTimeout()) {
            throw new RequestTimeoutException("TimestampOffsetRequest timeout at broker:" + addr, null);
        }
        if (!responseFuture.isSendRequestOK()) {
            throw new TLQClientException(10009, "TimestampOffsetRequest send fail at broker :"+ addr);
        }
        RemotingCommand responseCommand = responseFuture.getResponseCommand();
        if (responseCommand == null) {
            throw new TLQClientException(10010, "TimestampOffsetRequest response miss ");
        }
        if (responseCommand.getStatusCode() != ResponseCode.CB_SUCCESS.getStateCode()) {
            throw TLQBrokerException.FromTypeAndCode(responseCommand.getStatusCode(), ResponseCodeType.BROKER);
        }
        return responseCommand;
    }


    /**
     * Sends command 1024 asynchronously. The future maps each topic to its committed offset and
     * the request's group name; failures to start the call complete a new future exceptionally
     * rather than being thrown.
     */
    public CompletableFuture<Map<TopicPartition, TopicCommitOffset>> fetchCommittedOffset(FetchCommittedOffsetRequest offsetRequest, String addr, int timeOutMs) {
        offsetRequest.setCommandType(1024);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(offsetRequest);
        try {
            CompletableFuture<Map<TopicPartition, TopicCommitOffset>> future = new CompletableFuture<>();
            remotingClient.invokeAsync(addr, request, timeOutMs, responseFuture -> {
                try{
                    RemotingCommand remotingCommand = pretreatmentHandlerResponseFuture(responseFuture, addr);
                    ClientMessageData.CBFetchCommitoffsetResponse response = (ClientMessageData.CBFetchCommitoffsetResponse) remotingCommand.getMessage();
                    // Same key shape as the other offset calls, but the topic comes from the
                    // reply's topic-name field.
                    Map<TopicPartition, TopicCommitOffset> result = response.getTopicsList().stream().collect(Collectors.toMap(r -> {
                        TopicPartition topicPartition = new TopicPartition();
                        topicPartition.setAddr(addr);
                        topicPartition.setBrokerId((int) response.getBrokerId());
                        topicPartition.setTopic(r.getTopicName().toString(StandardCharsets.UTF_8));
                        return topicPartition;
                    }, r -> {
                        TopicCommitOffset topicCommitOffset = new TopicCommitOffset();
                        topicCommitOffset.setCommitOffset(r.getCommittedOffset());
                        topicCommitOffset.setGroupName(offsetRequest.getGroupName());
                        topicCommitOffset.setTopic(r.getTopicName().toString(StandardCharsets.UTF_8));
                        return topicCommitOffset;
                    }));
                    future.complete(result);
                } catch (TLQClientException | TLQBrokerException | RequestTimeoutException e1) {
                    future.completeExceptionally(e1);
                }
            });
            return future;
        } catch (InterruptedException | RemotingConnectException | RemotingTooMuchRequestException | RemotingTimeoutException | RemotingSendRequestException e) {
            CompletableFuture<Map<TopicPartition, TopicCommitOffset>> future = new CompletableFuture<>();
            future.completeExceptionally(e);
            return future;
        }
    }

    /**
     * Reports the remoting client's count of async requests still awaiting replies.
     */
    public int getInFlightAsyncRequestsNum(){
        return remotingClient.getInFlightAsyncRequestsNum();
    }

    /**
     * Reports the remoting client's limit on async requests in flight.
     */
    public int getMaxInFlightAsyncRequestsNum(){
        return remotingClient.getMaxInFlightAsyncRequestsNum();
    }
    /**
     * Reports the remoting client's count of requests currently in flight.
     */
    public int  getInFlightRequestsNum(){
        return remotingClient.getInFlightRequestsNum();
    }
}
