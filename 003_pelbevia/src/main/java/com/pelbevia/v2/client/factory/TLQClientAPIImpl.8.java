package com.pelbevia.v2.client.factory;
import com.pelbevia.v2.client.common.CommunicationMode;
import com.pelbevia.v2.client.common.MessageUtils;
import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.consumer.common.ConsumerAck;
import com.pelbevia.v2.client.consumer.common.ConsumerAckRequest;
import com.pelbevia.v2.client.consumer.common.RollbackByTimeRequest;
import com.pelbevia.v2.client.exception.TLQBrokerException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.message.BuildMessage;
import com.pelbevia.v2.client.message.ConsumerRollBack;
import com.pelbevia.v2.client.message.Message;
import com.pelbevia.v2.client.message.MessageClientId;
import com.pelbevia.v2.client.message.Request;
import com.pelbevia.v2.client.message.TopicMapping;
import com.pelbevia.v2.client.producer.SendResult;
import com.pelbevia.v2.client.producer.SendStatus;
import com.pelbevia.v2.client.producer.TLQProducerInner;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.producer.TopicPublishInfo;
import com.pelbevia.v2.client.remoting.BaseInvokeCallback;
import com.pelbevia.v2.client.remoting.RemotingClient;
import com.pelbevia.v2.client.remoting.ResponseFuture;
import com.pelbevia.v2.client.remoting.body.ClientInstanceInfo;
import com.pelbevia.v2.client.remoting.body.ProducerAndConsumerClient;
import com.pelbevia.v2.client.remoting.common.CommonMessage;
import com.pelbevia.v2.client.remoting.enums.ResponseCode;
import com.pelbevia.v2.client.remoting.enums.ResponseCodeType;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.v2.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.v2.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.v2.client.remoting.protocol.RemotingCommand;
import com.pelbevia.v2.client.remoting.version.VersionController;
import com.pelbevia.v2.client.request.common.RequestCallback;
import com.pelbevia.v2.client.request.common.RequestMessage;
import com.pelbevia.v2.client.request.common.RequestorResp;
import com.pelbevia.v2.client.request.common.SendRequestResult;
import com.pelbevia.v2.client.request.inner.RequestProducer;
import com.pelbevia.v2.client.tools.admin.common.AdminResult;
import com.pelbevia.v2.client.utils.DateUtil;
import com.pelbevia.v2.client.utils.Validators;
import com.pelbevia.v2.htp.client.proto.ClientBroker;
import com.pelbevia.v2.htp.client.proto.ClientNamesvr;
import com.pelbevia.v2.htp.client.proto.CommonHeader;
import com.pelbevia.v2.htp.client.proto.HtpAdmin;
import com.pelbevia.v2.htp.client.proto.Metrics;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class TLQClientAPIImpl {
    private final static Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);

    private final RemotingClient remotingClient;

    private final ClientConfig clientConfig;
    private final VersionController versionController;

    protected long consumerAckControlTimes = 0;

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
            CommonHeader.Common commonHeader = message.getCommonHeader();
            //低版本broker无协议版本相关字段解析后常规为null
            return commonHeader == null;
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
        buildMessage.setClusterName(topicMapping.getClusterName());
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

}
