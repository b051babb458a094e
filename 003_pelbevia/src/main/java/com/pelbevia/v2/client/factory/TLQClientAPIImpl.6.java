package com.pelbevia.v2.client.factory;
import com.pelbevia.v2.client.common.DomainTopicSet;
import com.pelbevia.v2.client.common.MessageUtils;
import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.message.BuildMessage;
import com.pelbevia.v2.client.remoting.RemotingClient;
import com.pelbevia.v2.client.remoting.body.ScheduleMsgInfo;
import com.pelbevia.v2.client.remoting.body.ScheduleMsgStatistic;
import com.pelbevia.v2.client.remoting.common.CommonMessage;
import com.pelbevia.v2.client.remoting.enums.ResponseCode;
import com.pelbevia.v2.client.remoting.enums.ResponseCodeType;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.v2.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.v2.client.remoting.protocol.RemotingCommand;
import com.pelbevia.v2.client.tools.admin.common.AdminResult;
import com.pelbevia.v2.htp.client.proto.Broker;
import com.pelbevia.v2.htp.client.proto.ClientBroker;
import com.pelbevia.v2.htp.client.proto.ClientNamesvr;
import com.pelbevia.v2.htp.client.proto.CommonHeader;
import com.pelbevia.v2.htp.client.proto.HtpAdmin;
import com.pelbevia.v2.protobuf.ByteString;
import com.pelbevia.v2.protobuf.InvalidProtocolBufferException;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Broker and name server query methods for scheduled messages, license data and
 * topic lists, which send a request through the remoting client and turn the
 * response into admin results.
 */
public class TLQClientAPIImpl {

    private final static Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);

    private final RemotingClient remotingClient;
    private final ClientConfig clientConfig;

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
            builder.setDomain(com.pelbevia.v2.protobuf.ByteString.copyFromUtf8(nameSpace + '\0'));
        }
        if (null != topic && !"".equals(topic)){
            builder.setTopic(com.pelbevia.v2.protobuf.ByteString.copyFromUtf8(topic + '\0'));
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
            builder.setDomain(com.pelbevia.v2.protobuf.ByteString.copyFromUtf8(nameSpace + '\0'));
        }
        if (null != topic && !"".equals(topic)){
            builder.setTopic(com.pelbevia.v2.protobuf.ByteString.copyFromUtf8(topic + '\0'));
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

}
