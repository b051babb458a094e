package com.pelbevia.v2.client.factory;

import com.pelbevia.v2.client.admin.OffsetAndTimestamp;
import com.pelbevia.v2.client.admin.TopicPartition;
import com.pelbevia.v2.client.admin.common.FetchTopicPartitionRequest;
import com.pelbevia.v2.client.common.ClientRegisterType;
import com.pelbevia.v2.client.common.CommunicationMode;
import com.pelbevia.v2.client.common.MessageUtils;
import com.pelbevia.v2.client.common.RegisterResult;
import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.consumer.common.FetchCommittedOffsetRequest;
import com.pelbevia.v2.client.consumer.common.TopicCommitOffset;
import com.pelbevia.v2.client.exception.RequestTimeoutException;
import com.pelbevia.v2.client.exception.TLQBrokerException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.message.BuildMessage;
import com.pelbevia.v2.client.message.CommitOffsetRequest;
import com.pelbevia.v2.client.message.Message;
import com.pelbevia.v2.client.message.MessageRequest;
import com.pelbevia.v2.client.remoting.RemotingClient;
import com.pelbevia.v2.client.remoting.ResponseFuture;
import com.pelbevia.v2.client.remoting.common.CommonMessage;
import com.pelbevia.v2.client.remoting.common.IpUtils;
import com.pelbevia.v2.client.remoting.common.RemotingHelper;
import com.pelbevia.v2.client.remoting.enums.ResponseCode;
import com.pelbevia.v2.client.remoting.enums.ResponseCodeType;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.v2.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.v2.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.v2.client.remoting.netty.NettyRemotingClient;
import com.pelbevia.v2.client.remoting.protocol.RemotingCommand;
import com.pelbevia.v2.client.remoting.version.VersionController;
import com.pelbevia.v2.client.request.common.BrokerInfo;
import com.pelbevia.v2.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class TLQClientAPIImpl {

    private final RemotingClient remotingClient;

    private final ClientConfig clientConfig;
    
    private final VersionController versionController;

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
