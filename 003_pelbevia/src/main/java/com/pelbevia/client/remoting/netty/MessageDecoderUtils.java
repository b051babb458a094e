/*
 * Turns one decoded frame body into a RemotingCommand, choosing the protobuf response type from
 * the command code. NettyDecoder calls it once per frame with the body slice, the command type and
 * the result code. It then sets length, version, opaque, status and request data on the returned
 * command. The switch picks both the parser and whether the status code is looked up in the
 * name-server or the broker table. The remark is built from that pair after the switch, so it is
 * set even when parsing fails.
 */
package com.pelbevia.client.remoting.netty;

import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.htp.client.proto.ClientBroker;
import com.pelbevia.htp.client.proto.ClientNamesvr;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.htp.client.proto.HtpAdmin;
import com.pelbevia.htp.client.proto.Metrics;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

public class MessageDecoderUtils {
    private static Logger log = LoggerFactory.getLogger(MessageDecoderUtils.class);

    /**
     * Never returns null. For unknown codes and for bodies that fail to parse, the command is
     * still returned, with a null message and a remark taken from the status code.
     */
    public static RemotingCommand MessageDecoderToRemotingCommand(ByteString body, int code, int statusCode) {

        RemotingCommand remotingCommand = new RemotingCommand();

        log.info("RequestId:[{}],code:[{}]", remotingCommand.getOpaque(), code);
        Object obj = null;
        long topicMaxOffset = 0;
        // Broker is the default table for the remark. Only the name-server codes 2, 6, 8, 10, 12,
        // 18, 501 and 502 change it. The explicit BROKER assignments in later cases keep the
        // default as it is.
        ResponseCodeType responseCodeType = ResponseCodeType.BROKER;
        try {
            switch (code) {
                case 2: {
                    responseCodeType = ResponseCodeType.NAMESVR;
                    // An empty body parses to the protobuf default instance, so a route response
                    // with no fields still gives a non-null message.
                    ClientNamesvr.CnTopicRouteResp cnTopicRouteResp = ClientNamesvr.CnTopicRouteResp.parseFrom(body);
                    obj = cnTopicRouteResp;
                }
                break;
                case 12:
                    responseCodeType = ResponseCodeType.NAMESVR;
                    obj = ClientNamesvr.CnGetLicenseDataResp.parseFrom(body);
                    break;
                case 6: {
                    responseCodeType = ResponseCodeType.NAMESVR;
                    ClientNamesvr.CnGetAllTopicResp cnGetAllTopicResp = ClientNamesvr.CnGetAllTopicResp.parseFrom(body);
                    obj = cnGetAllTopicResp;
                }
                break;
                case 18:
                    responseCodeType = ResponseCodeType.NAMESVR;
                    obj = ClientNamesvr.CnGetNamesrvConfigResp.parseFrom(body);
                    break;
                case 10:
                    responseCodeType = ResponseCodeType.NAMESVR;
                    obj = ClientNamesvr.CnGetClusterNamesResp.parseFrom(body);
                    break;
                case 8:
                    responseCodeType = ResponseCodeType.NAMESVR;
                    obj = ClientNamesvr.CnGetBrokerClusterResp.parseFrom(body);
                    break;
                // 501 and 502 only change the remark table. Their body is not parsed, so the
                // message stays null.
                case 501:
                case 502:
                    responseCodeType = ResponseCodeType.NAMESVR;
                    break;
                case 2024:
                    obj = ClientBroker.CbHandshakeResp.parseFrom(body);
                    break;
                case 2025: {
                    ClientBroker.CbPermErrorResp cbPermErrorResp = ClientBroker.CbPermErrorResp.parseFrom(body);
                    obj = cbPermErrorResp;
                    // The permission-error response names the command that was refused. That value
                    // is copied onto the result as its request command, and only after a
                    // successful parse.
                    remotingCommand.setRequestCmd(cbPermErrorResp.getRequestCmd());
                }
                break;
                case 2005:
                case 2111:
                case 2113:
                case 2115:
                case 2117: {
                    responseCodeType = ResponseCodeType.BROKER;
                    ClientBroker.CbProducerSendMessageResp cbProducerSendMessageResp = ClientBroker.CbProducerSendMessageResp.parseFrom(body);
                    obj = cbProducerSendMessageResp;
                }
                break;
                case 2052: {
                    ClientBroker.CbNotifyGroupChangeRequest notifyGroupChangeRequest = ClientBroker.CbNotifyGroupChangeRequest.parseFrom(body);
                    obj = notifyGroupChangeRequest;
                }
                break;
                case 1506: {
                    ClientBroker.CbUnRegisterClientRequest unRegisterConsumerAck = ClientBroker.CbUnRegisterClientRequest.parseFrom(body);
                    obj = unRegisterConsumerAck;
                    responseCodeType = ResponseCodeType.BROKER;
                }
                break;
                case 2035: {
                    responseCodeType = ResponseCodeType.BROKER;
                    ClientBroker.CbConsumerPullMsgResp cbBrokerPushMsg = ClientBroker.CbConsumerPullMsgResp.parseFrom(body);
                    obj = cbBrokerPushMsg;
                    // Only this case sets topicMaxOffset, taking the consume-queue offset of the
                    // pull response's topic max offset. Every other code leaves it at 0.
                    topicMaxOffset = cbBrokerPushMsg.getTopicMaxOffset().getConsumequeueOffset();
                }
                break;
                case 2033: {
                    responseCodeType = ResponseCodeType.BROKER;
                    ClientBroker.CbTopicClientIdResponse cbTopicClientIdResponse = ClientBroker.CbTopicClientIdResponse.parseFrom(body);
                    obj = cbTopicClientIdResponse;
                }
                break;
                // commands whose body is not parsed here
                case 0:
                case 16:
                case 505:
                case 508:
                case 509:
                case 510:
                case 511:
                case 512:
                case 513:
                case 514:
                case 515:
                case 1019:
                case 1501:
                case 1502:
                case 1504:
                case 1511:
                case 1512:
                case 1513:
                case 1514:
                case 1515:
                case 1516:
                case 1517:
                case 1518:
                case 1519:
                case 1523:
                case 1524:
                case 1525:
                case 1622:
                case 2001:
                case 2003:
                case 2040:
                case 6512:
                    break;
                case 2101: {
                    HtpAdmin.HtpAdminCmdResp htpAdminCmdResp = HtpAdmin.HtpAdminCmdResp.parseFrom(body);
                    obj = htpAdminCmdResp;
                    List<CommonHeader.HtpAttr> attrsList = htpAdminCmdResp.getAttrsList();
                    // Admin responses also carry their attribute list directly on the command,
                    // next to the parsed message.
                    remotingCommand.setAttrsList(attrsList);
                }
                break;
                case 2061: {
                    obj = Metrics.CbConsumerStatsRsp.parseFrom(body);
                }
                break;
                case 2063: {
                    obj = Metrics.CbFetchClientInstanceRsp.parseFrom(body);
                }
                break;
                // An unknown code is only logged. The message stays null and the remark uses the
                // broker table.
                default:
                    log.error("No corresponding response type was found,commandType:" + code);

            }
        } catch (InvalidProtocolBufferException e) {
            // A malformed body is logged and the exception is swallowed. The message stays null,
            // because parseFrom throws before the assignment. An earlier assignment in the same
            // case, such as responseCodeType = NAMESVR, still holds.
            log.error("protobuf serialization exception：{}", e);
            e.printStackTrace();
        }

        // The (int) cast keeps the low 32 bits, so an offset of 2^32 + 5 is stored as 5.
        // NettyDecoder later calls setOpaque with the frame's request id on this same command.
        remotingCommand.setOpaque((int) topicMaxOffset);
        remotingCommand.setMessage(obj);
        remotingCommand.setCommandType(code);
        // Example: code 6 with status 0 looks up 0 in the name-server table, while code 2035 with
        // the same status uses the broker table.
        remotingCommand.setRemark(ResponseCode.getStateCodeForRemark(responseCodeType, statusCode));
        return remotingCommand;
    }
}
