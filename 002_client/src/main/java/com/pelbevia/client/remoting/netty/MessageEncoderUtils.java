/*
 * Converts a client-side CommonMessage into a RemotingCommand whose body is a serialized protobuf
 * message chosen by the message's command type. The main method first builds one
 * CommonHeader.Common carrying the version constant, a request id and the command type, then a
 * large switch casts the message to the matching request subclass where needed. It copies fields
 * into the right ClientMessageData builder, serializes it, and records the bytes and a length on
 * the command. The three helper methods build the nested attribute, header and buffer parts used
 * by the send, batch and file cases. The class holds no mutable state, so calls are independent of
 * each other and of their order.
 */
package com.pelbevia.client.remoting.netty;

import com.pelbevia.client.admin.common.FetchTopicPartitionRequest;
import com.pelbevia.client.common.CNTopicZoneDataInfo;
import com.pelbevia.client.common.CNTopicZoneInfo;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.consumer.common.ConsumerAckRequest;
import com.pelbevia.client.consumer.common.FetchCommittedOffsetRequest;
import com.pelbevia.client.consumer.common.PullMessageReq;
import com.pelbevia.client.consumer.common.RollbackByTimeRequest;
import com.pelbevia.client.message.BatchMessageRequest;
import com.pelbevia.client.message.CommitOffsetRequest;
import com.pelbevia.client.message.DownloadFileRequest;
import com.pelbevia.client.message.FileRequest;
import com.pelbevia.client.message.Request;
import com.pelbevia.client.message.SendMessageRequest;
import com.pelbevia.client.message.TimestampOffsetRequest;
import com.pelbevia.client.message.TopicExistRequest;
import com.pelbevia.client.message.TopicUpdateRequest;
import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.client.remoting.common.MessageAttr;
import com.pelbevia.client.remoting.common.MessageHeader;
import com.pelbevia.client.remoting.protocol.ClientMessageData;
import com.pelbevia.client.remoting.protocol.CommonHeader;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.utils.Validators;
import com.pelbevia.commons.collections.CollectionUtils;
import com.pelbevia.protobuf.ByteString;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stateless holder of static encoding methods; the only field is the constant version number
 * written into every common header.
 */
public class MessageEncoderUtils {
    /**
     * Written as the version in each CommonHeader.Common; the RemotingCommand's own version comes
     * from message.getVerNo() instead, so the two values are set independently and need not match.
     */
    public static final int verNo = 0;
    /**
     * 将CommonMessage对象转成RemotingCommand
     *
     * @param message 待编码的对象
     * @return 可序列化的对象
     */
    public static RemotingCommand MessageEncoderToRemotingCommand(CommonMessage message) {
        // Created before the header because its opaque value supplies the request id for most
        // command types, and because case 1519 stores request data on it before the switch ends.
        RemotingCommand remotingCommand = new RemotingCommand();
        CommonHeader.Common.Builder commonHeader = CommonHeader.Common.newBuilder();
        commonHeader.setVerNo(verNo);
        // Command type 1519 keeps the request id already held by the message; every other type
        // takes the opaque value of the freshly constructed command. The id sent for 1519
        // therefore does not come from this command at all.
        if (message.getCommandType() == 1519) {
            commonHeader.setRequestId(message.getRequestId());
        } else {
            commonHeader.setRequestId(remotingCommand.getOpaque());
        }
        commonHeader.setCommandType(message.getCommandType());
        // Built once and attached to every payload below, including each nested MessageBuffer of a
        // batch, so every part of one command carries the same version, request id and command
        // type.
        CommonHeader.Common common = commonHeader.build();
        // Stay null and zero when no case matches, so an unknown command type yields a command
        // with a null body and length 0 instead of an exception.
        byte[] bytes = null;
        int size = 0;
        // Each case picks a protobuf type by command type, copies fields from the message (casting
        // to a request subclass where that type has extra data), serializes it and sets bytes and
        // size. A cast fails with ClassCastException if the caller passes the wrong subclass for
        // the type.
        switch (message.getCommandType()) {
            case 1:
            case 2:
            case 1001:
            case 1002:
                // Command types 1, 2, 1001 and 1002 share this Client layout: client id, type,
                // identifier, address and port are always written, while the IPv6 address, user
                // name and password are added only when present.
                ClientMessageData.Client.Builder clientMsg = ClientMessageData.Client.newBuilder();
                clientMsg.setClientId(message.getClientId());
                clientMsg.setClientType(message.getClientType());
                clientMsg.setIdentifier(message.getIdentifier());
                clientMsg.setCommonHeader(common);
                // Optional fields are set only when the helper reports them non-empty, leaving the
                // protobuf default in place otherwise; user name and password use UtilAll.isBlank
                // instead of Validators.isEmpty.
                if (!Validators.isEmpty(message.getIpaddr6())) {
                    clientMsg.setIpaddr6(message.getIpaddr6());
                }
                if (!UtilAll.isBlank(message.getUsername())) {
                    clientMsg.setUsername(message.getUsername());
                }
                if (!UtilAll.isBlank(message.getPassword())) {
                    clientMsg.setPassword(message.getPassword());
                }
                clientMsg.setIpaddr(message.getIpaddr());
                clientMsg.setPort(message.getPort());
                ClientMessageData.Client client = clientMsg.build();
                // Size is the length of the serialized message, the same bytes stored in the body
                // on the next line, so length and body agree for this case.
                size = client.toByteArray().length;
                bytes = client.toByteArray();
                break;
            case 3:
            case 1009:
                // Types 3 and 1009 send the same heartbeat shape: only client id, link id and the
                // common header.
                ClientMessageData.TLQClientHeartbeatRequest.Builder heartbeatRequest = ClientMessageData.TLQClientHeartbeatRequest.newBuilder();
                heartbeatRequest.setClientId(message.getClientId());
                heartbeatRequest.setLinkId(message.getLinkId());
                heartbeatRequest.setCommonHeader(common);
                ClientMessageData.TLQClientHeartbeatRequest heartbeatRequest1 = heartbeatRequest.build();
                size = heartbeatRequest1.toByteArray().length;
                bytes = heartbeatRequest1.toByteArray();
                break;
            case 4:
                //Topic数据处理
                ClientMessageData.TLQTopicRouteRequest.Builder topicRouterInfoMsg = ClientMessageData.TLQTopicRouteRequest.newBuilder();
                if (!Validators.isEmpty(message.getClientId())) {
                    topicRouterInfoMsg.setClientId(message.getClientId());
                }
                if (message.getModeType() == ModeType.QUEUE) {
                    if (!Validators.isEmpty(message.getTopicOrQueue())) {
                        topicRouterInfoMsg.setQueueName(message.getTopicOrQueue());
                    }

                } else {
                    if (!Validators.isEmpty(message.getTopicOrQueue())) {
                        topicRouterInfoMsg.setTopicName(message.getTopicOrQueue());
                    }
                }
                // The producer id is sent only when putGet is 0; for any other putGet value it is
                // omitted even if the message holds one. putGet itself and the proxy flag are
                // always written.
                if (message.getPutGet() == 0) {
                    if (!Validators.isEmpty(message.getProducerID())) {
                        topicRouterInfoMsg.setProducerId(message.getProducerID());
                    }
                }
                topicRouterInfoMsg.setPutGet(message.getPutGet());
                topicRouterInfoMsg.setUseProxy(message.getUseProxy());
                //设置domain
                if (!Validators.isEmpty(message.getDomain())) {
                    topicRouterInfoMsg.setDomain(message.getDomain());
                }
                topicRouterInfoMsg.setCommonHeader(common);
                ClientMessageData.TLQTopicRouteRequest topicRouterInfoMsg1 = topicRouterInfoMsg.build();
                size = topicRouterInfoMsg1.toByteArray().length;
                bytes = topicRouterInfoMsg1.toByteArray();
                break;
            case 5:
                // Type 5 requires a RollbackByTimeRequest; all of its fields, including domain and
                // the rollback timestamp, are set without emptiness checks.
                ClientMessageData.CNConsumeRollbackByTime.Builder rollbackByTime = ClientMessageData.CNConsumeRollbackByTime.newBuilder();
                RollbackByTimeRequest rollbackByTimeRequest = (RollbackByTimeRequest) message;
                rollbackByTime.setClientID(rollbackByTimeRequest.getClientId());
                rollbackByTime.setGroupName(rollbackByTimeRequest.getGroupName());
                rollbackByTime.setTopicName(rollbackByTimeRequest.getTopicOrQueue());
                rollbackByTime.setRollbackTimeStamp(rollbackByTimeRequest.getRollbackTimeStamp());
                rollbackByTime.setDomain(rollbackByTimeRequest.getDomain());
                rollbackByTime.setIdentifier(rollbackByTimeRequest.getIdentifier());
                rollbackByTime.setCommonHeader(common);
                ClientMessageData.CNConsumeRollbackByTime rollbackByTime1 = rollbackByTime.build();
                size = rollbackByTime1.toByteArray().length;
                bytes = rollbackByTime1.toByteArray();
                break;
            case 6:
                // Type 6 requires a TopicExistRequest; each entry of its data info list becomes
                // one nested topic/zone pair, in list order, and an empty list produces a request
                // with no entries.
                ClientMessageData.CNIsTopicExistRequest.Builder topicInfoList = ClientMessageData.CNIsTopicExistRequest.newBuilder();
                TopicExistRequest existRequest = (TopicExistRequest) message;
                topicInfoList.setCommonHeader(common);
                topicInfoList.setClientId(existRequest.getClientId());
                for (CNTopicZoneDataInfo topicInfo : existRequest.getDataInfoList()) {
                    ClientMessageData.CNTopicZoneDataInfo.Builder builder = ClientMessageData.CNTopicZoneDataInfo.newBuilder();
                    builder.setTopicName(topicInfo.getTopicName());
                    builder.setZoneName(topicInfo.getZoneName());
                    topicInfoList.addTopicInfo(builder);
                }
                ClientMessageData.CNIsTopicExistRequest topicInfoList1 = topicInfoList.build();
                size = topicInfoList1.toByteArray().length;
                bytes = topicInfoList1.toByteArray();
                break;
            case 7:
                // Type 7 requires a TopicUpdateRequest; each zone info becomes a nested entry with
                // its hash position and a topic/zone pair read from that entry's topic info.
                ClientMessageData.CNIsTopicDeleteRequest.Builder byteBuilderDelete = ClientMessageData.CNIsTopicDeleteRequest.newBuilder();
                TopicUpdateRequest topicUpdateRequest = (TopicUpdateRequest) message;
                byteBuilderDelete.setCommonHeader(common);
                byteBuilderDelete.setClientId(topicUpdateRequest.getClientId());
                for (CNTopicZoneInfo zoneInfo : topicUpdateRequest.getInfoList()) {
                    ClientMessageData.CNTopicZoneInfo.Builder builder = ClientMessageData.CNTopicZoneInfo.newBuilder();
                    builder.setHashPos(zoneInfo.getHashPos());
                    ClientMessageData.CNTopicZoneDataInfo.Builder builder1 = ClientMessageData.CNTopicZoneDataInfo.newBuilder();
                    builder1.setZoneName(zoneInfo.getTopicInfo().getZoneName());
                    builder1.setTopicName(zoneInfo.getTopicInfo().getTopicName());
                    builder.setTopicInfo(builder1);
                    byteBuilderDelete.addTopicIdxInfo(builder);
                }
                ClientMessageData.CNIsTopicDeleteRequest byteBuilderDelete1 = byteBuilderDelete.build();
                size = byteBuilderDelete1.toByteArray().length;
                bytes = byteBuilderDelete1.toByteArray();
                break;
            case 8:
                // Types 8, 10 and 11 carry only the client id, written as the requestor id, plus
                // the common header; type 9 adds service name and domain.
                ClientMessageData.CNRegisterRequestor.Builder builderRequestor = ClientMessageData.CNRegisterRequestor.newBuilder();
                builderRequestor.setRequestorID(message.getClientId());
                builderRequestor.setCommonHeader(common);
                ClientMessageData.CNRegisterRequestor cnRegisterRequestor = builderRequestor.build();
                size = cnRegisterRequestor.toByteArray().length;
                bytes = cnRegisterRequestor.toByteArray();
                break;
            case 9:
                ClientMessageData.CNRouteRequestor.Builder routeRequestorBuilder = ClientMessageData.CNRouteRequestor.newBuilder();
                routeRequestorBuilder.setRequestorid(message.getClientId());
                routeRequestorBuilder.setServiceName(message.getSvcname());
                routeRequestorBuilder.setDomain(message.getDomain());
                routeRequestorBuilder.setCommonHeader(common);
                ClientMessageData.CNRouteRequestor cnRouteRequestor = routeRequestorBuilder.build();
                size = cnRouteRequestor.toByteArray().length;
                bytes = cnRouteRequestor.toByteArray();
                break;
            case 10:
                ClientMessageData.CNHeartbeatRequestor.Builder heartbeatRequestor = ClientMessageData.CNHeartbeatRequestor.newBuilder();
                heartbeatRequestor.setRequestorid(message.getClientId());
                heartbeatRequestor.setCommonHeader(common);
                ClientMessageData.CNHeartbeatRequestor requestor = heartbeatRequestor.build();
                size = requestor.toByteArray().length;
                bytes = requestor.toByteArray();
                break;
            case 11:
                ClientMessageData.CNUnRegisterRequestor.Builder cnUnRegisterRequestorBuilder = ClientMessageData.CNUnRegisterRequestor.newBuilder();
                cnUnRegisterRequestorBuilder.setRequestorid(message.getClientId());
                cnUnRegisterRequestorBuilder.setCommonHeader(common);
                ClientMessageData.CNUnRegisterRequestor cnUnRegisterRequestor = cnUnRegisterRequestorBuilder.build();
                size = cnUnRegisterRequestor.toByteArray().length;
                bytes = cnUnRegisterRequestor.toByteArray();
                break;
            case 12:
                // Types 12, 14 and 15 mirror the requestor cases but write the client id as the
                // replier id; type 13 adds service name and domain.
                ClientMessageData.CNRegisterReplier.Builder replierBuilder = ClientMessageData.CNRegisterReplier.newBuilder();
                replierBuilder.setReplierID(message.getClientId());
                replierBuilder.setCommonHeader(common);
                ClientMessageData.CNRegisterReplier cnRegisterReplier = replierBuilder.build();
                size = cnRegisterReplier.toByteArray().length;
                bytes = cnRegisterReplier.toByteArray();
                break;
            case 13:
                ClientMessageData.CNRouteReplier.Builder cnRouteReplierBuidler = ClientMessageData.CNRouteReplier.newBuilder();
                cnRouteReplierBuidler.setReplierId(message.getClientId());
                cnRouteReplierBuidler.setServiceName(message.getSvcname());
                cnRouteReplierBuidler.setDomain(message.getDomain());
                cnRouteReplierBuidler.setCommonHeader(common);
                ClientMessageData.CNRouteReplier cnRouteReplier = cnRouteReplierBuidler.build();
                size = cnRouteReplier.toByteArray().length;
                bytes = cnRouteReplier.toByteArray();
                break;
            case 14:
                ClientMessageData.CNHeartbeatReplier.Builder cnHeartReplierbuilder = ClientMessageData.CNHeartbeatReplier.newBuilder();
                cnHeartReplierbuilder.setReplierId(message.getClientId());
                cnHeartReplierbuilder.setCommonHeader(common);
                ClientMessageData.CNHeartbeatReplier cnHeartbeatReplier = cnHeartReplierbuilder.build();
                size = cnHeartbeatReplier.toByteArray().length;
                bytes = cnHeartbeatReplier.toByteArray();
                break;
            case 15:
                ClientMessageData.CNUnRegisterReplier.Builder cnUnRegisterReplierBuilder = ClientMessageData.CNUnRegisterReplier.newBuilder();
                cnUnRegisterReplierBuilder.setReplierId(message.getClientId());
                cnUnRegisterReplierBuilder.setCommonHeader(common);
                ClientMessageData.CNUnRegisterReplier cnUnRegisterReplier = cnUnRegisterReplierBuilder.build();
                size = cnUnRegisterReplier.toByteArray().length;
                bytes = cnUnRegisterReplier.toByteArray();
                break;
            case 1003:
                // Type 1003 always writes client id, producer id and identifier; topic and domain
                // are added only when present.
                ClientMessageData.CBRegisterProducer.Builder registerProducer = ClientMessageData.CBRegisterProducer.newBuilder();
                registerProducer.setClientID(message.getClientId());
                registerProducer.setProducerID(message.getProducerID());
                registerProducer.setIdentifier(message.getIdentifier());
                if (!Validators.isEmpty(message.getTopicOrQueue())) {
                    registerProducer.setTopicName(message.getTopicOrQueue());
                }
                if (!Validators.isEmpty(message.getDomain())) {
                    registerProducer.setDomain(message.getDomain());
                }
                // The pair flag is the ordinal of the ModeType constant, its position in the enum
                // declaration, so reordering or inserting enum constants changes the number sent.
                registerProducer.setPairFlag(message.getModeType().ordinal());
                registerProducer.setCommonHeader(common);
                ClientMessageData.CBRegisterProducer registerProducer1 = registerProducer.build();
                size = registerProducer1.toByteArray().length;
                bytes = registerProducer1.toByteArray();
                break;
            case 1004:
                // Type 1004 writes client id, producer id and identifier with no emptiness checks.
                ClientMessageData.CBUnRegisterProducer.Builder unRegisterProducer = ClientMessageData.CBUnRegisterProducer.newBuilder();
                unRegisterProducer.setClientID(message.getClientId());
                unRegisterProducer.setProducerID(message.getProducerID());
                unRegisterProducer.setIdentifier(message.getIdentifier());
                unRegisterProducer.setCommonHeader(common);
                ClientMessageData.CBUnRegisterProducer message1 = unRegisterProducer.build();
                size = message1.toByteArray().length;
                bytes = message1.toByteArray();
                break;
            case 1005:
                // Type 1005 guards every string field, so any empty one is left out; pair flag,
                // consume flag and identifier are always written.
                ClientMessageData.CBRegisterConsumer.Builder registerConsumer = ClientMessageData.CBRegisterConsumer.newBuilder();
                if (!Validators.isEmpty(message.getClientId())) {
                    registerConsumer.setClientID(message.getClientId());
                }
                if (!Validators.isEmpty(message.getGroupName())) {
                    registerConsumer.setGroupName(message.getGroupName());
                }
                if (!Validators.isEmpty(message.getTopicOrQueue())) {
                    registerConsumer.setTopic(message.getTopicOrQueue());
                }
                if (!Validators.isEmpty(message.getConsumerId())) {
                    registerConsumer.setConsumerID(message.getConsumerId());
                }
                if (!Validators.isEmpty(message.getDomain())) {
                    registerConsumer.setDomain(message.getDomain());
                }
                registerConsumer.setPairFlag(message.getModeType().ordinal());
                registerConsumer.setConsumeFlag(message.getConsumeFlag());
                registerConsumer.setCommonHeader(common);
                registerConsumer.setIdentifier(message.getIdentifier());
                ClientMessageData.CBRegisterConsumer registerConsumer1 = registerConsumer.build();
                size = registerConsumer1.toByteArray().length;
                bytes = registerConsumer1.toByteArray();
                break;
            case 1006:
                // Type 1006 writes client id, group, consumer id, identifier and link id
                // unconditionally; only topic and domain are optional.
                ClientMessageData.CBUnRegisterConsumer.Builder unRegisterConsumer = ClientMessageData.CBUnRegisterConsumer.newBuilder();
                unRegisterConsumer.setClientID(message.getClientId());
                unRegisterConsumer.setGroupName(message.getGroupName());
                if (!Validators.isEmpty(message.getTopicOrQueue())) {
                    unRegisterConsumer.setTopic(message.getTopicOrQueue());
                }
                unRegisterConsumer.setConsumerID(message.getConsumerId());
                unRegisterConsumer.setIdentifier(message.getIdentifier());
                unRegisterConsumer.setLinkID(message.getLinkId());
                unRegisterConsumer.setCommonHeader(common);
                if (!Validators.isEmpty(message.getDomain())) {
                    unRegisterConsumer.setDomain(message.getDomain());
                }
                ClientMessageData.CBUnRegisterConsumer unRegisterConsumer1 = unRegisterConsumer.build();
                size = unRegisterConsumer1.toByteArray().length;
                bytes = unRegisterConsumer1.toByteArray();
                break;
            case 1007:
                // Type 1007 requires a SendMessageRequest and delegates the whole payload to
                // getMessageBuffer, which shares this call's common header.
                SendMessageRequest sendMessageRequest = (SendMessageRequest) message;
                ClientMessageData.MessageBuffer messageBuffer = getMessageBuffer(sendMessageRequest, common);
                size = messageBuffer.toByteArray().length;
                bytes = messageBuffer.toByteArray();
                break;
            case 1008:
                // Type 1008 requires a PullMessageReq; pull count, receive buffer size, queue id
                // and consume-queue offset are copied as is, and only domain is optional.
                ClientMessageData.CBClientConsumerPullMsg.Builder consumerPullMsg = ClientMessageData.CBClientConsumerPullMsg.newBuilder();
                PullMessageReq pullMessageReq = (PullMessageReq) message;
                consumerPullMsg.setClientID(pullMessageReq.getClientId());
                consumerPullMsg.setGroupName(pullMessageReq.getGroupName());
                consumerPullMsg.setTopic(pullMessageReq.getTopicOrQueue());
                consumerPullMsg.setConsumerID(pullMessageReq.getConsumerId());
                consumerPullMsg.setPullNum(pullMessageReq.getPullNum());
                consumerPullMsg.setRecvBufSize(pullMessageReq.getRecvBufSize());
                consumerPullMsg.setQueid(pullMessageReq.getQueueID());
                consumerPullMsg.setConsumeQueOffset(pullMessageReq.getConsumeQueOffset());
                if (!Validators.isEmpty(pullMessageReq.getDomain())) {
                    consumerPullMsg.setDomain(pullMessageReq.getDomain());
                }
                consumerPullMsg.setConsumeFlag(pullMessageReq.getConsumeFlag());
                consumerPullMsg.setCommonHeader(common);
                ClientMessageData.CBClientConsumerPullMsg consumerPullMsg1 = consumerPullMsg.build();
                size = consumerPullMsg1.toByteArray().length;
                bytes = consumerPullMsg1.toByteArray();
                break;
            case 1010:
                // Type 1010 requires a ConsumerAckRequest; the offsets and ack count are copied
                // directly, and the consumer id is the only optional field.
                ClientMessageData.CBClientConsumerAck.Builder builder = ClientMessageData.CBClientConsumerAck.newBuilder();
                ConsumerAckRequest consumerAckRequest = (ConsumerAckRequest) message;
                if (!Validators.isEmpty(consumerAckRequest.getConsumerId())) {
                    builder.setConsumerID(consumerAckRequest.getConsumerId());
                }
                builder.setClientID(consumerAckRequest.getClientId());
                builder.setQueueID(consumerAckRequest.getQueueID());
                builder.setMinConsumeQueueOffset(consumerAckRequest.getMinConsumeQueueOffset());
                builder.setMaxConsumeQueueOffset(consumerAckRequest.getMaxConsumeQueueOffset());
                builder.setConsumeHistoryOffset(consumerAckRequest.getConsumeHistoryOffset());
                builder.setAckNum(consumerAckRequest.getAckNum());
                builder.setCommonHeader(common);
                ClientMessageData.CBClientConsumerAck builder1 = builder.build();
                size = builder1.toByteArray().length;
                bytes = builder1.toByteArray();
                break;
            case 1011:
                // Type 1011 requires a BatchMessageRequest; a null or empty batch list yields a
                // batch with no messages, otherwise each request becomes one MessageBuffer, in
                // list order, all sharing the outer common header.
                ClientMessageData.CBClientBatchPushMsg.Builder clientBatchPushMsg = ClientMessageData.CBClientBatchPushMsg.newBuilder();
                BatchMessageRequest batchMessageRequest = (BatchMessageRequest) message;
                clientBatchPushMsg.setClientID(batchMessageRequest.getClientId());
                clientBatchPushMsg.setBatchID(batchMessageRequest.getBatchId());
                clientBatchPushMsg.setProducerID(batchMessageRequest.getProducerID());
                clientBatchPushMsg.setCommonHeader(common);
                if (batchMessageRequest.getBatchMessae() != null && !batchMessageRequest.getBatchMessae().isEmpty()) {
                    for (SendMessageRequest req : batchMessageRequest.getBatchMessae()) {
                        ClientMessageData.MessageBuffer messageBuffer1 = getMessageBuffer(req, common);
                        clientBatchPushMsg.addMessages(messageBuffer1);
                    }
                }
                ClientMessageData.CBClientBatchPushMsg clientBatchPushMsg1 = clientBatchPushMsg.build();
                size = clientBatchPushMsg1.toByteArray().length;
                bytes = clientBatchPushMsg1.toByteArray();
                break;

            case 1012:
                // Type 1012 requires a FileRequest; file metadata, split hash and positions are
                // always written, while data is attached only when non-empty.
                ClientMessageData.CBSendFileRequest.Builder sendFileRequest = ClientMessageData.CBSendFileRequest.newBuilder();
                FileRequest fileRequest = (FileRequest) message;
                sendFileRequest.setCommonHeader(common);
                sendFileRequest.setFileAttr(fileRequest.getFileAttr());
                sendFileRequest.setFileName(fileRequest.getFileName());
                sendFileRequest.setFileHash(fileRequest.getFileHash());
                sendFileRequest.setFilePath(fileRequest.getFilePath());
                sendFileRequest.setRealFileSize(fileRequest.getRealFileSize());
                sendFileRequest.setOriginalSize(fileRequest.getOriginalSize());
                sendFileRequest.setIndex(fileRequest.getIndex());
                sendFileRequest.setSplitFileHash(fileRequest.getSplitFileHash());
                if (fileRequest.getData() != null && fileRequest.getData().length > 0) {
                    sendFileRequest.setData(ByteString.copyFrom(fileRequest.getData()));
                }
                sendFileRequest.setBreakPointTrans(fileRequest.getBreakPointTrans());
                sendFileRequest.setStartPosition(fileRequest.getStartPosition());
                sendFileRequest.setEndPosition(fileRequest.getEndPosition());
                if (!Validators.isEmpty(fileRequest.getProducerID())) {
                    sendFileRequest.setProducerID(fileRequest.getProducerID());
                }
                // The message header is built from the request's header with the request's client
                // id placed in its public header.
                sendFileRequest.setMsgHeader(getMessageHeader(fileRequest.getMsgHeader(), fileRequest.getClientId()));
                // Attributes are attached only when the attribute object exists, its count is
                // non-zero and its data is non-null; for example a count of 0 with data present is
                // omitted entirely.
                if (fileRequest.getMsgAttr() != null && (fileRequest.getMsgAttr().getAttrCount() != 0 && fileRequest.getMsgAttr().getAttrData() != null)) {
                    sendFileRequest.setMsgAttr(getMessageAttr(fileRequest.getMsgAttr()));
                }
                ClientMessageData.CBSendFileRequest sendFileRequest1 = sendFileRequest.build();
                size = sendFileRequest1.toByteArray().length;
                bytes = sendFileRequest1.toByteArray();
                break;
            case 1013:
                // Type 1013 requires a DownloadFileRequest and copies message id, file name,
                // offset range, consumer id and file id with no checks.
                ClientMessageData.CBDownloadRequest.Builder downloadRequest = ClientMessageData.CBDownloadRequest.newBuilder();
                DownloadFileRequest fileRequest1 = (DownloadFileRequest) message;
                downloadRequest.setCommonHeader(common);
                downloadRequest.setMsgID(fileRequest1.getMsgId());
                downloadRequest.setFileName(fileRequest1.getFileName());
                downloadRequest.setBeginOffset(fileRequest1.getBeginOffset());
                downloadRequest.setEndOffset(fileRequest1.getEndOffset());
                downloadRequest.setConsumerID(fileRequest1.getConsumerId());
                downloadRequest.setFileID(fileRequest1.getFileId());
                ClientMessageData.CBDownloadRequest downloadRequest1 = downloadRequest.build();
                size = downloadRequest1.toByteArray().length;
                bytes = downloadRequest1.toByteArray();
                break;
            case 1014:
                // Type 1014 reuses FileRequest: its start and end positions become the begin and
                // end file offsets, and data is attached only when non-empty.
                ClientMessageData.MessageFile.Builder messageFile = ClientMessageData.MessageFile.newBuilder();
                FileRequest sendFile = (FileRequest) message;
                messageFile.setCommonHeader(common);
                if (!Validators.isEmpty(sendFile.getProducerID())) {
                    messageFile.setProducerID(sendFile.getProducerID());
                }
                messageFile.setBeginFileOffset(sendFile.getStartPosition());
                messageFile.setEndFileOffset(sendFile.getEndPosition());
                if (sendFile.getData() != null && sendFile.getData().length > 0) {
                    messageFile.setData(ByteString.copyFrom(sendFile.getData()));
                }
                messageFile.setIndex(sendFile.getIndex());
                messageFile.setFileID(sendFile.getFileId());
                messageFile.setMsgID(sendFile.getMsgId());
                ClientMessageData.MessageFile messageFile1 = messageFile.build();
                size = messageFile1.toByteArray().length;
                bytes = messageFile1.toByteArray();
                break;
            case 1015:
                // Types 1015 and 1016 take the requestor id from getProducerID, while 1017 and
                // 1018 below take the replier id from getConsumerId.
                ClientMessageData.CBRegisterRequestor.Builder cbRegisterRequestor = ClientMessageData.CBRegisterRequestor.newBuilder();
                cbRegisterRequestor.setClientID(message.getClientId());
                cbRegisterRequestor.setIdentifier(message.getIdentifier());
                cbRegisterRequestor.setRequestorID(message.getProducerID());
                cbRegisterRequestor.setCommonHeader(common);
                ClientMessageData.CBRegisterRequestor registerRequestor = cbRegisterRequestor.build();
                size = registerRequestor.toByteArray().length;
                bytes = registerRequestor.toByteArray();
                break;
            case 1016:
                ClientMessageData.CBUnRegisterRequestor.Builder cbUnRegisterRequestor = ClientMessageData.CBUnRegisterRequestor.newBuilder();
                cbUnRegisterRequestor.setClientID(message.getClientId());
                cbUnRegisterRequestor.setIdentifier(message.getIdentifier());
                cbUnRegisterRequestor.setRequestorID(message.getProducerID());
                cbUnRegisterRequestor.setCommonHeader(common);
                ClientMessageData.CBUnRegisterRequestor unRegisterRequestor = cbUnRegisterRequestor.build();
                size = unRegisterRequestor.toByteArray().length;
                bytes = unRegisterRequestor.toByteArray();
                break;
            case 1017:
                ClientMessageData.CBRegisterReplier.Builder cbRegisterReplier = ClientMessageData.CBRegisterReplier.newBuilder();
                cbRegisterReplier.setClientID(message.getClientId());
                cbRegisterReplier.setIdentifier(message.getIdentifier());
                cbRegisterReplier.setReplierID(message.getConsumerId());
                cbRegisterReplier.setCommonHeader(common);
                // At most one service name is sent, encoded with String.getBytes() and thus the
                // platform default charset, whereas the offset requests later encode strings as
                // UTF-8.
                if (!Validators.isEmpty(message.getSvcname())) {
                    cbRegisterReplier.addSvcnames(ByteString.copyFrom(message.getSvcname().getBytes()));
                }
                ClientMessageData.CBRegisterReplier replier = cbRegisterReplier.build();
                size = replier.toByteArray().length;
                bytes = replier.toByteArray();
                break;
            case 1018:
                ClientMessageData.CBUnRegisterReplier.Builder cBUnRegisterReplier = ClientMessageData.CBUnRegisterReplier.newBuilder();
                cBUnRegisterReplier.setClientID(message.getClientId());
                cBUnRegisterReplier.setIdentifier(message.getIdentifier());
                cBUnRegisterReplier.setReplierID(message.getConsumerId());
                cBUnRegisterReplier.setCommonHeader(common);
                ClientMessageData.CBUnRegisterReplier unRegisterReplier = cBUnRegisterReplier.build();
                size = unRegisterReplier.toByteArray().length;
                bytes = unRegisterReplier.toByteArray();
                break;
            case 1019:
                // Type 1019 requires a Request; the encryption key and body are optional, the
                // encryption type is always written.
                ClientMessageData.CBRequestorReq.Builder cBRequestorReq = ClientMessageData.CBRequestorReq.newBuilder();
                Request request = (Request) message;
                cBRequestorReq.setClientID(request.getClientId());
                cBRequestorReq.setRequestorID(request.getProducerID());
                cBRequestorReq.setTime(request.getTime());
                cBRequestorReq.setDelayTime(request.getDelayTime());
                if (!Validators.isEmpty(request.getEncryptKey())) {
                    cBRequestorReq.setEncryptKey(request.getEncryptKey());
                }
                if (request.getBody() != null && request.getBody().length > 0) {
                    cBRequestorReq.setData(ByteString.copyFrom(request.getBody()));
                }
                // Each service name becomes one repeated entry in list order, again encoded with
                // the platform default charset.
                if (CollectionUtils.isNotEmpty(request.getSvcnames())) {
                    for (String sname : request.getSvcnames()) {
                        cBRequestorReq.addSvcnames(ByteString.copyFrom(sname.getBytes()));
                    }
                }
                cBRequestorReq.setEncryptType(request.getEncryptType());
                cBRequestorReq.setCommonHeader(common);
                ClientMessageData.CBRequestorReq requestorReq = cBRequestorReq.build();
                // Unlike most cases, the recorded length is the body length plus 4; for example a
                // 120-byte serialized request gives a length of 124 while the body stays 120
                // bytes.
                size = requestorReq.toByteArray().length + 4;//长度比消息体多4字节
                bytes = requestorReq.toByteArray();
                break;
            case 1023:
                // Type 1023 requires a CommitOffsetRequest; client id, domain and group are
                // encoded as UTF-8 byte strings rather than string fields.
                CommitOffsetRequest commitOffsetRequest = (CommitOffsetRequest) message;
                ClientMessageData.CBoffsetCommitRequest.Builder builderCommitRequest = ClientMessageData.CBoffsetCommitRequest.newBuilder();

                builderCommitRequest.setCommonHeader(common);
                builderCommitRequest.setClientId(ByteString.copyFrom(commitOffsetRequest.getClientId(),
                        StandardCharsets.UTF_8));
                builderCommitRequest.setDomain(ByteString.copyFrom(commitOffsetRequest.getDomain(),
                        StandardCharsets.UTF_8));
                builderCommitRequest.setGroupName(ByteString.copyFrom(commitOffsetRequest.getGroupName(),
                        StandardCharsets.UTF_8));
                // One topic entry is added per map entry, in the map's iteration order, each
                // carrying that entry's committed offset and commit time.
                commitOffsetRequest.getTopicToOffset().forEach((topic, offset) -> {
                    ClientMessageData.OffsetCommitReqTopic.Builder builderTopic = ClientMessageData.OffsetCommitReqTopic.newBuilder();
                    builderTopic.setTopic(ByteString.copyFrom(topic, StandardCharsets.UTF_8));
                    builderTopic.setCommittedOffset(offset.getCommitOffset());
                    builderTopic.setCommitTimestamp(offset.getCommitTime());
                    builderCommitRequest.addTopics(builderTopic);
                });

                // Serialized once and the length taken from the same array, so size always equals
                // the body length here.
                bytes = builderCommitRequest.build().toByteArray();
                size = bytes.length;
                break;
            case 1024:
                // Type 1024 requires a FetchCommittedOffsetRequest; each topic name is added as a
                // UTF-8 byte string in list order.
                FetchCommittedOffsetRequest committedOffsetRequest = (FetchCommittedOffsetRequest) message;
                ClientMessageData.CBcommitOffsetFetchRequest.Builder cBcommitOffsetFetchRequestBuilder = ClientMessageData.CBcommitOffsetFetchRequest.newBuilder();

                cBcommitOffsetFetchRequestBuilder.setCommonHeader(common);
                cBcommitOffsetFetchRequestBuilder.setClientId(ByteString.copyFrom(committedOffsetRequest.getClientId(),
                        StandardCharsets.UTF_8));
                cBcommitOffsetFetchRequestBuilder.setDomain(ByteString.copyFrom(committedOffsetRequest.getDomain(),
                        StandardCharsets.UTF_8));
                cBcommitOffsetFetchRequestBuilder.setGroupName(ByteString.copyFrom(committedOffsetRequest.getGroupName(),
                        StandardCharsets.UTF_8));
                for (String topic : committedOffsetRequest.getTopics()) {
                    cBcommitOffsetFetchRequestBuilder.addTopics(ByteString.copyFrom(topic,
                            StandardCharsets.UTF_8));
                }

                bytes = cBcommitOffsetFetchRequestBuilder.build().toByteArray();
                size = bytes.length;
                break;
            case 1519:
                ClientMessageData.CBRequestorResp.Builder cBRequestorResp = ClientMessageData.CBRequestorResp.newBuilder();

                // Type 1519 requires a Request; requestor id and body are optional, and the
                // request data is copied onto the command itself, outside the protobuf body.
                Request requestRecv = (Request) message;

                if (!Validators.isEmpty(requestRecv.getProducerID())) {
                    cBRequestorResp.setRequestorID(requestRecv.getProducerID());
                }
                if (requestRecv.getBody() != null && requestRecv.getBody().length > 0) {
                    cBRequestorResp.setData(ByteString.copyFrom(requestRecv.getBody()));
                }
                cBRequestorResp.setCommonHeader(common);

                remotingCommand.setRequestData(requestRecv.getRequestData());//收到reqeust请求后，response时透传

                ClientMessageData.CBRequestorResp requestorResp = cBRequestorResp.build();
                // As with type 1019, the recorded length is 4 more than the serialized body
                // length.
                size = requestorResp.toByteArray().length + 4;//长度比消息体多4字节
                bytes = requestorResp.toByteArray();
                break;
            case 1022:
                // Type 1022 requires a TimestampOffsetRequest; domain comes from the subclass
                // getter and client id from the base getter, both as UTF-8 byte strings.
                TimestampOffsetRequest do_message = (TimestampOffsetRequest) message;

                ClientMessageData.CBtimestampOffsetRequest.Builder cBtimestampOffsetRequest = ClientMessageData.CBtimestampOffsetRequest.newBuilder();

                cBtimestampOffsetRequest.setCommonHeader(common);
                cBtimestampOffsetRequest.setDomain(ByteString.copyFrom(do_message.getDomain(),
                        StandardCharsets.UTF_8));
                cBtimestampOffsetRequest.setClientId(ByteString.copyFrom(message.getClientId(),
                        StandardCharsets.UTF_8));
                // Each map entry becomes one topic entry holding its integer timestamp, in the
                // map's iteration order.
                for (Map.Entry<String, Integer> topicTimestamp : do_message.getTopicToTimestamp().entrySet()) {

                    ClientMessageData.TimestampOffsetReqTopic.Builder builderTopic = ClientMessageData.TimestampOffsetReqTopic.newBuilder();
                    builderTopic.setTopic(ByteString.copyFrom(topicTimestamp.getKey(),
                            StandardCharsets.UTF_8));
                    builderTopic.setTimestamp(topicTimestamp.getValue());


                    cBtimestampOffsetRequest.addTopics(builderTopic);
                }
                bytes = cBtimestampOffsetRequest.build().toByteArray();
                size = bytes.length;
                break;
            case 6001:
                // Type 6001 writes the message's domain into the zoneName field, only when
                // non-empty; topic name and topic type are always written.
                ClientMessageData.CNCreateTopicRequest.Builder byteBuilderCreate = ClientMessageData.CNCreateTopicRequest.newBuilder();
                if (!Validators.isEmpty(message.getDomain())) {
                    byteBuilderCreate.setZoneName(message.getDomain());
                }
                byteBuilderCreate.setClientId(message.getClientId());
                byteBuilderCreate.setTopicName(message.getTopicOrQueue());
                byteBuilderCreate.setTopicType(message.getTopicType());
                byteBuilderCreate.setCommonHeader(common);
                ClientMessageData.CNCreateTopicRequest byteBuilderCreate1 = byteBuilderCreate.build();
                size = byteBuilderCreate1.toByteArray().length;
                bytes = byteBuilderCreate1.toByteArray();
                break;
            case 6002:
                // Types 6002 through 6011 also map domain to zoneName, but write it without an
                // emptiness check, except 6003, which guards it.
                ClientMessageData.CNDeleteTopicRequest.Builder byteBuilderDeleteTopic = ClientMessageData.CNDeleteTopicRequest.newBuilder();
                byteBuilderDeleteTopic.setTopicName(message.getTopicOrQueue());
                byteBuilderDeleteTopic.setZoneName(message.getDomain());
                byteBuilderDeleteTopic.setClientId(message.getClientId());
                byteBuilderDeleteTopic.setCommonHeader(common);
                ClientMessageData.CNDeleteTopicRequest byteBuilderDeleteTopic1 = byteBuilderDeleteTopic.build();
                size = byteBuilderDeleteTopic1.toByteArray().length;
                bytes = byteBuilderDeleteTopic1.toByteArray();
                break;
            case 6003:
                ClientMessageData.CNCreateZoneRequest.Builder byteBuilderCreateZone = ClientMessageData.CNCreateZoneRequest.newBuilder();
                if (!Validators.isEmpty(message.getDomain())) {
                    byteBuilderCreateZone.setZoneName(message.getDomain());
                }
                byteBuilderCreateZone.setClientId(message.getClientId());
                byteBuilderCreateZone.setCommonHeader(common);
                ClientMessageData.CNCreateZoneRequest byteBuilderCreateZone1 = byteBuilderCreateZone.build();
                size = byteBuilderCreateZone1.toByteArray().length;
                bytes = byteBuilderCreateZone1.toByteArray();
                break;
            case 6004:
                ClientMessageData.CNDeleteZoneRequest.Builder byteBuilderDeleteZone = ClientMessageData.CNDeleteZoneRequest.newBuilder();
                byteBuilderDeleteZone.setZoneName(message.getDomain());
                byteBuilderDeleteZone.setClientId(message.getClientId());
                byteBuilderDeleteZone.setCommonHeader(common);
                ClientMessageData.CNDeleteZoneRequest byteBuilderDeleteZone1 = byteBuilderDeleteZone.build();
                size = byteBuilderDeleteZone1.toByteArray().length;
                bytes = byteBuilderDeleteZone1.toByteArray();
                break;
            case 6005:
                ClientMessageData.CNTopicQueryRequest.Builder byteBuilderQueryTopic = ClientMessageData.CNTopicQueryRequest.newBuilder();
                byteBuilderQueryTopic.setZoneName(message.getDomain());
                byteBuilderQueryTopic.setTopicName(message.getTopicOrQueue());
                byteBuilderQueryTopic.setClientId(message.getClientId());
                byteBuilderQueryTopic.setCommonHeader(common);
                ClientMessageData.CNTopicQueryRequest byteBuilderQueryTopic1 = byteBuilderQueryTopic.build();
                size = byteBuilderQueryTopic1.toByteArray().length;
                bytes = byteBuilderQueryTopic1.toByteArray();
                break;
            case 6006:
                ClientMessageData.CNTopicCountRequest.Builder byteBuilderQueryTopicCount = ClientMessageData.CNTopicCountRequest.newBuilder();
                byteBuilderQueryTopicCount.setZoneName(message.getDomain());
                byteBuilderQueryTopicCount.setClientId(message.getClientId());
                byteBuilderQueryTopicCount.setCommonHeader(common);
                ClientMessageData.CNTopicCountRequest byteBuilderQueryTopicCount1 = byteBuilderQueryTopicCount.build();
                size = byteBuilderQueryTopicCount1.toByteArray().length;
                bytes = byteBuilderQueryTopicCount1.toByteArray();
                break;
            case 6007:
                ClientMessageData.CNTopicModifyRequest.Builder byteBuilderModifTopic = ClientMessageData.CNTopicModifyRequest.newBuilder();
                byteBuilderModifTopic.setZoneName(message.getDomain());
                byteBuilderModifTopic.setTopicName(message.getTopicOrQueue());
                byteBuilderModifTopic.setTopicType(message.getTopicType());
                byteBuilderModifTopic.setClientId(message.getClientId());
                byteBuilderModifTopic.setCommonHeader(common);
                ClientMessageData.CNTopicModifyRequest byteBuilderModifTopic1 = byteBuilderModifTopic.build();
                size = byteBuilderModifTopic1.toByteArray().length;
                bytes = byteBuilderModifTopic1.toByteArray();
                break;
            case 6008:
                ClientMessageData.CNZoneMonitorRequest.Builder byteBuilderZoneMonitorReq = ClientMessageData.CNZoneMonitorRequest.newBuilder();
                byteBuilderZoneMonitorReq.setZoneName(message.getDomain());
                byteBuilderZoneMonitorReq.setClientId(message.getClientId());
                byteBuilderZoneMonitorReq.setCommonHeader(common);
                ClientMessageData.CNZoneMonitorRequest byteBuilderZoneMonitorReq1 = byteBuilderZoneMonitorReq.build();
                size = byteBuilderZoneMonitorReq1.toByteArray().length;
                bytes = byteBuilderZoneMonitorReq1.toByteArray();
                break;
            case 6009:
                ClientMessageData.CNZoneQueryRequest.Builder byteBuilderZoneQueryReq = ClientMessageData.CNZoneQueryRequest.newBuilder();
                byteBuilderZoneQueryReq.setZoneName(message.getDomain());
                byteBuilderZoneQueryReq.setClientId(message.getClientId());
                byteBuilderZoneQueryReq.setCommonHeader(common);
                ClientMessageData.CNZoneQueryRequest byteBuilderZoneQueryReq1 = byteBuilderZoneQueryReq.build();
                size = byteBuilderZoneQueryReq1.toByteArray().length;
                bytes = byteBuilderZoneQueryReq1.toByteArray();
                break;
            case 6010:
                // Type 6010 carries only client id and the common header, with no zone.
                ClientMessageData.CNZoneCountRequest.Builder byteBuilderZoneCountReq = ClientMessageData.CNZoneCountRequest.newBuilder();
                byteBuilderZoneCountReq.setClientId(message.getClientId());
                byteBuilderZoneCountReq.setCommonHeader(common);
                ClientMessageData.CNZoneCountRequest byteBuilderZoneCountReq1 = byteBuilderZoneCountReq.build();
                size = byteBuilderZoneCountReq1.toByteArray().length;
                bytes = byteBuilderZoneCountReq1.toByteArray();
                break;
            case 6011:
                ClientMessageData.CNConsumerListRequest.Builder byteBuilderConsumerListReq = ClientMessageData.CNConsumerListRequest.newBuilder();
                byteBuilderConsumerListReq.setZoneName(message.getDomain());
                byteBuilderConsumerListReq.setTopicName(message.getTopicOrQueue());
                byteBuilderConsumerListReq.setClientId(message.getClientId());
                byteBuilderConsumerListReq.setCommonHeader(common);
                ClientMessageData.CNConsumerListRequest byteBuilderConsumerListReq1 = byteBuilderConsumerListReq.build();
                size = byteBuilderConsumerListReq1.toByteArray().length;
                bytes = byteBuilderConsumerListReq1.toByteArray();
                break;
            case 6012: {
                // Type 6012 requires a FetchTopicPartitionRequest; its braces scope the local
                // variables to this case, and each topic is added in collection order through the
                // builder's addTopics.
                FetchTopicPartitionRequest fetchTopicPartitionRequest = (FetchTopicPartitionRequest) message;

                ClientMessageData.CNTopicPartitionRequest.Builder partitionRequestBuilder = ClientMessageData.CNTopicPartitionRequest.newBuilder();
                partitionRequestBuilder.setCommonHeader(common);
                fetchTopicPartitionRequest.getTopics().forEach(partitionRequestBuilder::addTopics);
                partitionRequestBuilder.setClientId(message.getClientId());
                partitionRequestBuilder.setDomain(message.getDomain());

                ClientMessageData.CNTopicPartitionRequest partitionRequest = partitionRequestBuilder.build();
                bytes = partitionRequest.toByteArray();
                size = bytes.length;
                break;
            }
            // Unknown command types leave body null and length 0; the command still receives the
            // type and version below.
            default:
                break;
        }

        // Length is set separately from the body because types 1019 and 1519 record a value larger
        // than the body.
        remotingCommand.setLength(size);
        remotingCommand.setBody(bytes);
        // The command type is copied from the message, matching the value already placed in the
        // common header.
        remotingCommand.setCommandType(message.getCommandType());
        // Uses the message's own version, not the verNo constant placed in the common header.
        remotingCommand.setVerNo(message.getVerNo());

        return remotingCommand;
    }

    /**
     * 设置扩展属性
     *
     * @param mess 消息扩展属性
     * @return 序列化后的扩展属性 build()
     */
    public static ClientMessageData.MessageAttr getMessageAttr(MessageAttr mess) {
        // Copies the attribute count and data into a protobuf MessageAttr; both callers check that
        // the data is non-null and the count non-zero first, since ByteString.copyFrom needs an
        // array.
        ClientMessageData.MessageAttr.Builder messageAttrs = ClientMessageData.MessageAttr.newBuilder();
        messageAttrs.setAttrCount(mess.getAttrCount());
        messageAttrs.setAttrData(ByteString.copyFrom(mess.getAttrData()));
        return messageAttrs.build();
    }

    /**
     * 消息头数据处理
     *
     * @param mess    消息头
     * @param groupid clientID
     * @return 序列化后的消息头 build()
     */
    public static ClientMessageData.MessageHeader getMessageHeader(MessageHeader mess, String groupid) {
        // Builds the protobuf message header, placing the groupid argument as the client id in the
        // nested public header; both callers pass the request's client id there.
        ClientMessageData.MessageHeader.Builder messageHeader1 = ClientMessageData.MessageHeader.newBuilder();
        ClientMessageData.PublicMsgHeader.Builder pubHeader = ClientMessageData.PublicMsgHeader.newBuilder();
        pubHeader.setClientID(groupid);
        messageHeader1.setPubHeader(pubHeader);
        // Flags, expiry, timing, retry count and compression sizes are copied unchanged from the
        // source header.
        messageHeader1.setBitFlag(mess.getBitFlag());
        messageHeader1.setExpiry(mess.getExpiry());
        messageHeader1.setTime(mess.getTime());
        messageHeader1.setDelayTime(mess.getDelayTime());
        messageHeader1.setRolltimes(mess.getRolltimes());
        messageHeader1.setCompressType(mess.getCompressType());
        messageHeader1.setSrcSize(mess.getSrcSize());
        messageHeader1.setCompressSize(mess.getCompressSize());

        // The encryption type is always written, while the key is added only when non-empty, so an
        // empty key leaves the protobuf default.
        messageHeader1.setEncryptType(mess.getEncryptType());
        if (!Validators.isEmpty(mess.getEncryptKey())) {
            messageHeader1.setEncryptKey(mess.getEncryptKey());
        }

        messageHeader1.setPriority(mess.getPriority());
        messageHeader1.setPersistence(mess.getPersistence());

        // Topic name, message id, proof index and queue id are written without emptiness checks,
        // unlike the encryption key and domain.
        messageHeader1.setTopicName(mess.getTopicName());

        messageHeader1.setMsgID(mess.getMsgID());

        messageHeader1.setProofIndex(mess.getProofIndex());
        messageHeader1.setQueueID(mess.getQueueID());
        // 填充domian属性
        if (!Validators.isEmpty(mess.getDomain())) {
            messageHeader1.setDomain(mess.getDomain());
        }
        return messageHeader1.build();
    }

    public static ClientMessageData.MessageBuffer getMessageBuffer(SendMessageRequest message, CommonHeader.Common common) {
        // Assembles one outgoing message for types 1007 and 1011: the whole body is copied into
        // the data field, attributes are added under the same three conditions as the file case,
        // and the header is built with the request's client id.
        ClientMessageData.MessageBuffer.Builder messageBuffer = ClientMessageData.MessageBuffer.newBuilder();
        messageBuffer.setData(ByteString.copyFrom(message.getBody()));
        if (message.getMessageAttr() != null && (message.getMessageAttr().getAttrCount() != 0 && message.getMessageAttr().getAttrData() != null)) {
            messageBuffer.setMsgAttr(getMessageAttr(message.getMessageAttr()));
        }
        messageBuffer.setMsgHeader(getMessageHeader(message.getMessageHeader(), message.getClientId()));
        // The producer id is written without a check, and the caller's common header is attached,
        // so every buffer in a batch shares one request id.
        messageBuffer.setProducerID(message.getProducerID());
        messageBuffer.setCommonHeader(common);
        ClientMessageData.MessageBuffer build = messageBuffer.build();
        return build;
    }
}
