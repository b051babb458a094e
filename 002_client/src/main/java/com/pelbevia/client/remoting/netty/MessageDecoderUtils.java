/*
 * Turns a raw response body into a RemotingCommand by picking the protobuf message type from the
 * numeric command type, parsing the bytes, and copying the request id, version number and result
 * code out of the message's common header. The single static method keeps its working values in
 * locals, fills them inside one switch, then copies them into the command in a fixed tail block
 * that runs whether the parse succeeded, failed, or the type was unknown. The remark text is
 * looked up from the chosen server side (name server or broker) together with the status code, so
 * each case must set both before the tail block runs.
 */
package com.pelbevia.client.remoting.netty;

import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.protocol.ClientMessageData.*;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.protobuf.InvalidProtocolBufferException;
import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;

/**
 * Stateless holder with only static members, so callers use it without creating an instance and
 * concurrent calls share nothing but the logger.
 */
public class MessageDecoderUtils
{
    /**
     * Shared by the unknown-type branch and the parse-failure handler; every other path returns
     * without logging.
     */
    private static Logger log = LoggerFactory.getLogger(MessageDecoderUtils.class);

    /**
     * Returns a populated command for every input, including unknown types and unparseable bodies,
     * so callers must check the message for null rather than expect an exception; body is parsed
     * as the single message type chosen by commandtype.
     */
    public static RemotingCommand MessageDecoderToRemotingCommand(byte[] body,int commandtype)
    {
        // Created before the try so the same object is filled and returned on every path,
        // including after a parse failure.
        RemotingCommand command = new RemotingCommand();
        // Stays null unless a case's parseFrom returns; a null message after the call is the only
        // sign that decoding did not happen.
        Object object = null;
        // Default 0 becomes the opaque when a parse fails or the type is unknown, so such a
        // command carries request id 0 rather than the id of the request it answers.
        Integer requestId = 0;
        // Left at 0 by the cases that never read a result code (503, 1509, 504 and 1019), so those
        // commands always report status 0 and the remark is looked up for 0.
        int statusCode = 0;
        int verNo = 0;
        // Preset to BROKER, which is the value the remark lookup gets only when no case matches;
        // every listed case overwrites it.
        ResponseCodeType responseCodeType = ResponseCodeType.BROKER;
        // Only InvalidProtocolBufferException is caught here; any other runtime exception thrown
        // during parsing or header access leaves the method without a command.
        try
        {
        // Command types in the 5xx and 65xx ranges are answered as NAMESVR, those in the 15xx
        // range and 1019 as BROKER; a new type must set responseCodeType to match the side that
        // sent it, or the remark will come from the wrong table.
        switch (commandtype)
        {
            // Reads only request id and version; the status code stays 0 for this heartbeat reply.
            case 503:
            {
                // Set before parseFrom in this and every other case, so a body that fails to parse
                // still gets a NAMESVR remark (for status 0) instead of the BROKER default.
                responseCodeType = ResponseCodeType.NAMESVR;
                TLQClientHeartbeatResponse cbBeartbeatResponse = TLQClientHeartbeatResponse.parseFrom(body);
                object = cbBeartbeatResponse;
                requestId = cbBeartbeatResponse.getCommonHeader().getRequestId();
                verNo = cbBeartbeatResponse.getCommonHeader().getVerNo();
                break;
            }
            // Broker heartbeat reply; like 503 it does not copy a result code, so statusCode
            // remains 0.
            case 1509:
            {
               responseCodeType = ResponseCodeType.BROKER;
               TLQClientBrokerHeartbeatResponse cnBeartbeatResponse =  TLQClientBrokerHeartbeatResponse.parseFrom(body); //响应消息反序列化
               object = cnBeartbeatResponse;
               requestId = cnBeartbeatResponse.getCommonHeader().getRequestId();
               verNo = cnBeartbeatResponse.getCommonHeader().getVerNo();
               break;
            }
            // Route reply from the name server; status is not read, so the remark is always built
            // from 0 for this type.
            case 504:
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                TLQTopicRouteResponse topicRouteResponse =  TLQTopicRouteResponse.parseFrom(body); //响应消息反序列化
                object = topicRouteResponse;
                requestId = topicRouteResponse.getCommonHeader().getRequestId();
                verNo = topicRouteResponse.getCommonHeader().getVerNo();
                break;
            }
            // From here the broker acknowledgements copy the header's result code into statusCode,
            // which is what drives the remark.
            case 1503:
            {
                responseCodeType = ResponseCodeType.BROKER;
                CBRegisterProducerAck registerProducerAck =  CBRegisterProducerAck.parseFrom(body); //响应消息反序列化
                object = registerProducerAck;
                requestId = registerProducerAck.getCommonHeader().getRequestId();
                statusCode = registerProducerAck.getCommonHeader().getResultCode();
                verNo = registerProducerAck.getCommonHeader().getVerNo();
                break;
            }
            // 1501 and 1502 fall through to one block and are decoded as the same Client message;
            // the distinct type number is still kept on the command through setCommandType.
            case 1501:
            case 1502:
            {
                responseCodeType = ResponseCodeType.BROKER;
                // The same Client message is used again for 501 and 502 further down, where the
                // only difference is the NAMESVR side.
                Client cbClient =  Client.parseFrom(body); //目前消息类型,暂用Client
                object = cbClient;
                requestId = cbClient.getCommonHeader().getRequestId();
                statusCode = cbClient.getCommonHeader().getResultCode();
                verNo = cbClient.getCommonHeader().getVerNo();
                break;
            }
            // Each block declares its own local in braces, which lets cases reuse names such as
            // cbClient without clashing.
            case 1504://1504 应答
            {
                responseCodeType = ResponseCodeType.BROKER;
                CBUnRegisterProducerAck unRegisterProducerAck =  CBUnRegisterProducerAck.parseFrom(body); //响应消息反序列化
                object = unRegisterProducerAck;
                requestId = unRegisterProducerAck.getCommonHeader().getRequestId();
                statusCode = unRegisterProducerAck.getCommonHeader().getResultCode();
                verNo = unRegisterProducerAck.getCommonHeader().getVerNo();
                break;
            }
            case 1505://1505 应答
            {
                responseCodeType = ResponseCodeType.BROKER;
                CBRegisterConsumerAck registerConsumerAck =  CBRegisterConsumerAck.parseFrom(body); //响应消息反序列化
                object = registerConsumerAck;
                requestId = registerConsumerAck.getCommonHeader().getRequestId();
                statusCode = registerConsumerAck.getCommonHeader().getResultCode();
                verNo = registerConsumerAck.getCommonHeader().getVerNo();
                break;
            }
            case 1506://1506 应答
            {
                responseCodeType = ResponseCodeType.BROKER;
                CBUnRegisterConsumerAck unRegisterConsumerAck =  CBUnRegisterConsumerAck.parseFrom(body); //响应消息反序列化
                object = unRegisterConsumerAck;
                requestId = unRegisterConsumerAck.getCommonHeader().getRequestId();
                statusCode = unRegisterConsumerAck.getCommonHeader().getResultCode();
                verNo = unRegisterConsumerAck.getCommonHeader().getVerNo();
                break;
            }
            // Pushed-message reply; example: a body whose header holds request id 9, version 2 and
            // result 0 yields opaque 9, verNo 2, statusCode 0 and a BROKER remark for 0.
            case 1508://1508 应答
            {
                responseCodeType = ResponseCodeType.BROKER;
                CBBrokerPushMsg cbBrokerPushMsg =  CBBrokerPushMsg.parseFrom(body); //响应消息反序列化
                object = cbBrokerPushMsg;
                requestId = cbBrokerPushMsg.getCommonHeader().getRequestId();
                statusCode = cbBrokerPushMsg.getCommonHeader().getResultCode();
                verNo = cbBrokerPushMsg.getCommonHeader().getVerNo();
                break;
            }
            case 1507://1507 应答
            {
                responseCodeType = ResponseCodeType.BROKER;
                MessageAck messageAck =  MessageAck.parseFrom(body); //响应消息反序列化
                object = messageAck;
                requestId = messageAck.getCommonHeader().getRequestId();
                statusCode = messageAck.getCommonHeader().getResultCode();
                verNo = messageAck.getCommonHeader().getVerNo();
                break;
            }
            // The order of the three header reads differs between cases but has no effect, since
            // each only copies a field into a separate local.
            case 1511://1511 应答
            {
                responseCodeType = ResponseCodeType.BROKER;
                CBSendFileResponse fileResponse =  CBSendFileResponse.parseFrom(body); //响应消息反序列化
                object = fileResponse;
                requestId = fileResponse.getCommonHeader().getRequestId();
                verNo = fileResponse.getCommonHeader().getVerNo();
                statusCode = fileResponse.getCommonHeader().getResultCode();
                break;
            }
            case 1512://1512 应答
            {
                responseCodeType = ResponseCodeType.BROKER;
                CBConsumeFileResponse filePullResponse =  CBConsumeFileResponse.parseFrom(body); //响应消息反序列化
                object = filePullResponse;
                requestId = filePullResponse.getCommonHeader().getRequestId();
                statusCode = filePullResponse.getCommonHeader().getResultCode();
                verNo = filePullResponse.getCommonHeader().getVerNo();
                break;
            }
            case 1513://1513 应答
            {
                responseCodeType = ResponseCodeType.BROKER;
                CBDownloadResponse downloadResponse =  CBDownloadResponse.parseFrom(body); //响应消息反序列化
                object = downloadResponse;
                requestId = downloadResponse.getCommonHeader().getRequestId();
                statusCode = downloadResponse.getCommonHeader().getResultCode();
                verNo = downloadResponse.getCommonHeader().getVerNo();
                break;
            }
            case 1514://1514 应答
            {
                responseCodeType = ResponseCodeType.BROKER;
                MessageFileAck fileAck =  MessageFileAck.parseFrom(body); //响应消息反序列化
                object = fileAck;
                requestId = fileAck.getCommonHeader().getRequestId();
                verNo = fileAck.getCommonHeader().getVerNo();
                statusCode = fileAck.getCommonHeader().getResultCode();
                break;
            }
            // Name-server reply for topic existence; the result code comes from the common header
            // like the other NAMESVR acknowledgements except 505.
            case 506://判断Topic是否存在
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNIsTopicExistResponse topicExistResponse =  CNIsTopicExistResponse.parseFrom(body); //响应消息反序列化
                object = topicExistResponse;
                requestId = topicExistResponse.getCommonHeader().getRequestId();
                verNo = topicExistResponse.getCommonHeader().getVerNo();
                statusCode = topicExistResponse.getCommonHeader().getResultCode();
                break;
            }
            case 507:
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNIsTopicDeleteResponse topicDeleteResponse =  CNIsTopicDeleteResponse.parseFrom(body); //响应消息反序列化
                object = topicDeleteResponse;
                requestId = topicDeleteResponse.getCommonHeader().getRequestId();
                verNo = topicDeleteResponse.getCommonHeader().getVerNo();
                statusCode = topicDeleteResponse.getCommonHeader().getResultCode();
                break;
            }
            // The one case whose status does not come from the common header.
            case 505:
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNConsumeRollbackByTimeAck rollbackByTimeAck =  CNConsumeRollbackByTimeAck.parseFrom(body); //响应消息反序列化
                object = rollbackByTimeAck;
                requestId = rollbackByTimeAck.getCommonHeader().getRequestId();
                verNo = rollbackByTimeAck.getCommonHeader().getVerNo();
                // Reads the result code declared on the message itself, so a value placed only in
                // its common header would be ignored for this type.
                statusCode = rollbackByTimeAck.getResultCode();
                break;
            }
            // Cases 508 to 515 repeat the same header extraction for the NAMESVR side; only the
            // parsed message class changes.
            case 508:
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNRegisterRequestorAck cnRegisterRequestorAck =  CNRegisterRequestorAck.parseFrom(body); //响应消息反序列化
                object = cnRegisterRequestorAck;
                requestId = cnRegisterRequestorAck.getCommonHeader().getRequestId();
                verNo = cnRegisterRequestorAck.getCommonHeader().getVerNo();
                statusCode = cnRegisterRequestorAck.getCommonHeader().getResultCode();
                break;
            }
            case 509:
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNRouteRequestorAck cnRouteRequestorAck =  CNRouteRequestorAck.parseFrom(body); //响应消息反序列化
                object = cnRouteRequestorAck;
                requestId = cnRouteRequestorAck.getCommonHeader().getRequestId();
                verNo = cnRouteRequestorAck.getCommonHeader().getVerNo();
                statusCode = cnRouteRequestorAck.getCommonHeader().getResultCode();
                break;
            }
            case 510:
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNHeartbeatRequestorAck cnHeartbeatRequestorAck =  CNHeartbeatRequestorAck.parseFrom(body); //响应消息反序列化
                object = cnHeartbeatRequestorAck;
                requestId = cnHeartbeatRequestorAck.getCommonHeader().getRequestId();
                verNo = cnHeartbeatRequestorAck.getCommonHeader().getVerNo();
                statusCode = cnHeartbeatRequestorAck.getCommonHeader().getResultCode();
                break;
            }
            case 511:
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNUnRegisterRequestorAck cnUnRegisterRequestorAck =  CNUnRegisterRequestorAck.parseFrom(body); //响应消息反序列化
                object = cnUnRegisterRequestorAck;
                requestId = cnUnRegisterRequestorAck.getCommonHeader().getRequestId();
                verNo = cnUnRegisterRequestorAck.getCommonHeader().getVerNo();
                statusCode = cnUnRegisterRequestorAck.getCommonHeader().getResultCode();
                break;
            }
            // Broker-side counterparts for 1515 to 1518 follow the same pattern with
            // responseCodeType BROKER.
            case 1515:
            {
                responseCodeType = ResponseCodeType.BROKER;
                CBRegisterRequestorAck cbRegisterRequestorAck =  CBRegisterRequestorAck.parseFrom(body); //响应消息反序列化
                object = cbRegisterRequestorAck;
                requestId = cbRegisterRequestorAck.getCommonHeader().getRequestId();
                verNo = cbRegisterRequestorAck.getCommonHeader().getVerNo();
                statusCode = cbRegisterRequestorAck.getCommonHeader().getResultCode();
                break;
            }
            case 1516:
            {
                responseCodeType = ResponseCodeType.BROKER;
                CBUnRegisterRequestorAck cbUnRegisterRequestorAck =  CBUnRegisterRequestorAck.parseFrom(body); //响应消息反序列化
                object = cbUnRegisterRequestorAck;
                requestId = cbUnRegisterRequestorAck.getCommonHeader().getRequestId();
                verNo = cbUnRegisterRequestorAck.getCommonHeader().getVerNo();
                statusCode = cbUnRegisterRequestorAck.getCommonHeader().getResultCode();
                break;
            }
            // Only broker type decoded here outside the 15xx range; it reads request id and
            // version but no result code, so its statusCode stays 0.
            case 1019:
            {
                responseCodeType = ResponseCodeType.BROKER;
                CBRequestorReq cbRequestorReq =  CBRequestorReq.parseFrom(body);
                object = cbRequestorReq;
                requestId = cbRequestorReq.getCommonHeader().getRequestId();
                verNo = cbRequestorReq.getCommonHeader().getVerNo();
                break;
            }
            // Unlike 1019 this message's result code is copied, so its remark reflects the
            // broker's status.
            case 1519:
            {
                responseCodeType = ResponseCodeType.BROKER;
                CBRequestorResp cbRequestorResp =  CBRequestorResp.parseFrom(body);
                object = cbRequestorResp;
                requestId = cbRequestorResp.getCommonHeader().getRequestId();
                verNo = cbRequestorResp.getCommonHeader().getVerNo();
                statusCode = cbRequestorResp.getCommonHeader().getResultCode();
                break;
            }
            // Cases 512 to 515 parse name-server acknowledgements and copy all three header
            // fields.
            case 512:
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNRegisterReplierAck cnRegisterReplierAck =  CNRegisterReplierAck.parseFrom(body); //响应消息反序列化
                object = cnRegisterReplierAck;
                requestId = cnRegisterReplierAck.getCommonHeader().getRequestId();
                verNo = cnRegisterReplierAck.getCommonHeader().getVerNo();
                statusCode = cnRegisterReplierAck.getCommonHeader().getResultCode();
                break;
            }
            case 513:
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNRouteReplierAck cnRouteReplierAck =  CNRouteReplierAck.parseFrom(body); //响应消息反序列化
                object = cnRouteReplierAck;
                requestId = cnRouteReplierAck.getCommonHeader().getRequestId();
                verNo = cnRouteReplierAck.getCommonHeader().getVerNo();
                statusCode = cnRouteReplierAck.getCommonHeader().getResultCode();
                break;
            }
            case 514:
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNHeartbeatReplierAck cnHeartbeatReplierAck =  CNHeartbeatReplierAck.parseFrom(body); //响应消息反序列化
                object = cnHeartbeatReplierAck;
                requestId = cnHeartbeatReplierAck.getCommonHeader().getRequestId();
                verNo = cnHeartbeatReplierAck.getCommonHeader().getVerNo();
                statusCode = cnHeartbeatReplierAck.getCommonHeader().getResultCode();
                break;
            }
            case 515:
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNUnRegisterReplierAck cnUnRegisterReplierAck =  CNUnRegisterReplierAck.parseFrom(body); //响应消息反序列化
                object = cnUnRegisterReplierAck;
                requestId = cnUnRegisterReplierAck.getCommonHeader().getRequestId();
                verNo = cnUnRegisterReplierAck.getCommonHeader().getVerNo();
                statusCode = cnUnRegisterReplierAck.getCommonHeader().getResultCode();
                break;
            }
            // 1517 and 1518 mirror 1515 and 1516 for the broker side.
            case 1517:
            {
                responseCodeType = ResponseCodeType.BROKER;
                CBRegisterReplierAck cbRegisterReplierAck =  CBRegisterReplierAck.parseFrom(body); //响应消息反序列化
                object = cbRegisterReplierAck;
                requestId = cbRegisterReplierAck.getCommonHeader().getRequestId();
                verNo = cbRegisterReplierAck.getCommonHeader().getVerNo();
                statusCode = cbRegisterReplierAck.getCommonHeader().getResultCode();
                break;
            }
            case 1518:
            {
                responseCodeType = ResponseCodeType.BROKER;
                CBUnRegisterReplierAck cbUnRegisterReplierAck =  CBUnRegisterReplierAck.parseFrom(body); //响应消息反序列化
                object = cbUnRegisterReplierAck;
                requestId = cbUnRegisterReplierAck.getCommonHeader().getRequestId();
                verNo = cbUnRegisterReplierAck.getCommonHeader().getVerNo();
                statusCode = cbUnRegisterReplierAck.getCommonHeader().getResultCode();
                break;
            }
            // The 6501 to 6512 types are all name-server replies that copy request id, status and
            // version from the common header.
            case 6505://获取集群中topic/topicID信息
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNTopicQueryResponse cnTopicQueryResponse =  CNTopicQueryResponse.parseFrom(body); //响应消息反序列化
                object = cnTopicQueryResponse;
                requestId = cnTopicQueryResponse.getCommonHeader().getRequestId();
                statusCode = cnTopicQueryResponse.getCommonHeader().getResultCode();
                verNo = cnTopicQueryResponse.getCommonHeader().getVerNo();
                break;
            }
            case 6506://获取集群中topic数量，zone数量
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNTopicCountResponse cnTopicCountResponse =  CNTopicCountResponse.parseFrom(body); //响应消息反序列化
                object = cnTopicCountResponse;
                requestId = cnTopicCountResponse.getCommonHeader().getRequestId();
                statusCode = cnTopicCountResponse.getCommonHeader().getResultCode();
                verNo = cnTopicCountResponse.getCommonHeader().getVerNo();
                break;
            }
            case 6507://topic参数修改
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNTopicModifyResponse cnTopicModifyResponse =  CNTopicModifyResponse.parseFrom(body); //响应消息反序列化
                object = cnTopicModifyResponse;
                requestId = cnTopicModifyResponse.getCommonHeader().getRequestId();
                statusCode = cnTopicModifyResponse.getCommonHeader().getResultCode();
                verNo = cnTopicModifyResponse.getCommonHeader().getVerNo();
                break;
            }
            case 6508://zone监控
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNZoneMonitorResponse cnZoneMonitorResponse =  CNZoneMonitorResponse.parseFrom(body); //响应消息反序列化
                object = cnZoneMonitorResponse;
                requestId = cnZoneMonitorResponse.getCommonHeader().getRequestId();
                statusCode = cnZoneMonitorResponse.getCommonHeader().getResultCode();
                verNo = cnZoneMonitorResponse.getCommonHeader().getVerNo();
                break;
            }
            case 6509://zone查询
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNZoneQueryResponse cnZoneQueryResponse =  CNZoneQueryResponse.parseFrom(body); //响应消息反序列化
                object = cnZoneQueryResponse;
                requestId = cnZoneQueryResponse.getCommonHeader().getRequestId();
                statusCode = cnZoneQueryResponse.getCommonHeader().getResultCode();
                verNo = cnZoneQueryResponse.getCommonHeader().getVerNo();
                break;
            }
            case 6510://zone数量
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNZoneCountResponse cnZoneCountResponse =  CNZoneCountResponse.parseFrom(body); //响应消息反序列化
                object = cnZoneCountResponse;
                requestId = cnZoneCountResponse.getCommonHeader().getRequestId();
                statusCode = cnZoneCountResponse.getCommonHeader().getResultCode();
                verNo = cnZoneCountResponse.getCommonHeader().getVerNo();
                break;
            }
            case 6511: // topic消费者查询
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNConsumerListResponse cnConsumerListResponse =  CNConsumerListResponse.parseFrom(body); //响应消息反序列化
                object = cnConsumerListResponse;
                requestId = cnConsumerListResponse.getCommonHeader().getRequestId();
                statusCode = cnConsumerListResponse.getCommonHeader().getResultCode();
                verNo = cnConsumerListResponse.getCommonHeader().getVerNo();
                break;
            }
            // Unlike the neighbouring 65xx blocks it reads version before status, which does not
            // change the result.
            case 6512: // topic分区查询
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNTopicPartitionResponse cnTopicPartitionResponse =  CNTopicPartitionResponse.parseFrom(body); //响应消息反序列化
                object = cnTopicPartitionResponse;
                requestId = cnTopicPartitionResponse.getCommonHeader().getRequestId();
                verNo = cnTopicPartitionResponse.getCommonHeader().getVerNo();
                statusCode = cnTopicPartitionResponse.getCommonHeader().getResultCode();
                break;
            }
            // Offset-related broker replies 1523 to 1525 each copy all three header fields; 1520
            // to 1522 have no case and reach the default branch.
            case 1525://查询提交偏移量
            {
                responseCodeType = ResponseCodeType.BROKER;
                CBFetchCommitoffsetResponse fetchCommitoffsetResponse =  CBFetchCommitoffsetResponse.parseFrom(body); //响应消息反序列化
                object = fetchCommitoffsetResponse;
                requestId = fetchCommitoffsetResponse.getCommonHeader().getRequestId();
                verNo = fetchCommitoffsetResponse.getCommonHeader().getVerNo();
                statusCode = fetchCommitoffsetResponse.getCommonHeader().getResultCode();
                break;
            }
            // Same extraction as 1525; only the parsed message class differs.
            case 1523://获取偏移量
            {
                responseCodeType = ResponseCodeType.BROKER;
                CBtimestampOffsetResponse cBtimestampOffsetResponse =  CBtimestampOffsetResponse.parseFrom(body); //响应消息反序列化
                object = cBtimestampOffsetResponse;
                requestId = cBtimestampOffsetResponse.getCommonHeader().getRequestId();
                verNo = cBtimestampOffsetResponse.getCommonHeader().getVerNo();
                statusCode = cBtimestampOffsetResponse.getCommonHeader().getResultCode();
                break;
            }
            case 1524://提交偏移量
            {
                responseCodeType = ResponseCodeType.BROKER;
                CBoffsetCommitResponse offsetCommitResponse =  CBoffsetCommitResponse.parseFrom(body); //响应消息反序列化
                object = offsetCommitResponse;
                requestId = offsetCommitResponse.getCommonHeader().getRequestId();
                verNo = offsetCommitResponse.getCommonHeader().getVerNo();
                statusCode = offsetCommitResponse.getCommonHeader().getResultCode();
                break;
            }
            // Case labels need not be in numeric order, since the switch matches the exact value;
            // 6501 to 6504 are placed after the broker offset cases.
            case 6501: // 客户端创建TOPIC
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNCreateTopicResponse cnCreateTopicResponse =  CNCreateTopicResponse.parseFrom(body); //响应消息反序列化
                object = cnCreateTopicResponse;
                requestId = cnCreateTopicResponse.getCommonHeader().getRequestId();
                statusCode = cnCreateTopicResponse.getCommonHeader().getResultCode();
                verNo = cnCreateTopicResponse.getCommonHeader().getVerNo();
                break;
            }
            case 6502: // 客户端删除TOPIC
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNDeleteTopicResponse cnDeleteTopicResponse =  CNDeleteTopicResponse.parseFrom(body); //响应消息反序列化
                object = cnDeleteTopicResponse;
                requestId = cnDeleteTopicResponse.getCommonHeader().getRequestId();
                statusCode = cnDeleteTopicResponse.getCommonHeader().getResultCode();
                verNo = cnDeleteTopicResponse.getCommonHeader().getVerNo();
                break;
            }
            case 6503: // 创建ZONE
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNCreateZoneResponse cnCreateZoneResponse =  CNCreateZoneResponse.parseFrom(body); //响应消息反序列化
                object = cnCreateZoneResponse;
                requestId = cnCreateZoneResponse.getCommonHeader().getRequestId();
                statusCode = cnCreateZoneResponse.getCommonHeader().getResultCode();
                verNo = cnCreateZoneResponse.getCommonHeader().getVerNo();
                break;
            }
            case 6504: // 删除ZONE
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                CNDeleteZoneResponse cnDeleteZoneResponse =  CNDeleteZoneResponse.parseFrom(body); //响应消息反序列化
                object = cnDeleteZoneResponse;
                requestId = cnDeleteZoneResponse.getCommonHeader().getRequestId();
                statusCode = cnDeleteZoneResponse.getCommonHeader().getResultCode();
                verNo = cnDeleteZoneResponse.getCommonHeader().getVerNo();
                break;
            }
            // Same Client message as 1501 and 1502 but tagged NAMESVR, so the same result code can
            // map to a different remark.
            case 501:
            case 502:
            {
                responseCodeType = ResponseCodeType.NAMESVR;
                Client cbClient =  Client.parseFrom(body); //反序列化
                object = cbClient;
                requestId = cbClient.getCommonHeader().getRequestId();
                statusCode = cbClient.getCommonHeader().getResultCode();
                verNo = cbClient.getCommonHeader().getVerNo();
                break;
            }
            // Batch push acknowledgement; example: a header with request id 15 and result 3 gives
            // opaque 15, statusCode 3 and the BROKER remark for 3.
            case 1510:
            {
                responseCodeType = ResponseCodeType.BROKER;
                CBClientBatchPushMsgAck cbClientBatchPushMsgAck =  CBClientBatchPushMsgAck.parseFrom(body); //批量发送消息的应答
                object = cbClientBatchPushMsgAck;
                requestId = cbClientBatchPushMsgAck.getCommonHeader().getRequestId();
                verNo = cbClientBatchPushMsgAck.getCommonHeader().getVerNo();
                statusCode = cbClientBatchPushMsgAck.getCommonHeader().getResultCode();
                break;
            }
            // Reached for any type without a case; nothing is parsed, so the command returns with
            // a null message, opaque 0, status 0 and the preset BROKER type.
            default:
            {
                // The message text is logged together with the unmatched type number so the source
                // of the stray reply can be traced.
                log.error("未找到对应的响应类型,commondType:"+commandtype);
            }
        }
        } catch (InvalidProtocolBufferException e) {
            // Parsing fails before any header read, so requestId, statusCode and verNo keep their
            // zero defaults while responseCodeType keeps the value its case set.
            log.error("brotobuf序列化异常：{}",e);
            e.printStackTrace();
        }
        // This tail runs after every branch, so the command is always filled from whatever the
        // locals hold at this point.
        command.setOpaque(requestId);
        // Callers receive the parsed protobuf object as a plain Object and must cast it according
        // to the command type.
        command.setMessage(object);
        // The incoming type is stored unchanged even when no case matched, so a caller can see
        // which type was not decoded.
        command.setCommandType(commandtype);
        command.setStatusCode(statusCode);
        // Version stays 0 when parsing failed or the type was unknown.
        command.setVerNo(verNo);//解析消息的verNo赋值到RemotingCommand
        // The remark depends on both the side chosen in the switch and the status code, so a wrong
        // responseCodeType in a case changes the text even when the status is correct.
        command.setRemark(ResponseCode.getStateCodeForRemark(responseCodeType,statusCode));
        // The same command object created at the top is returned, with no exception thrown to the
        // caller for unknown types or bad bodies.
        return command;
    }
}
