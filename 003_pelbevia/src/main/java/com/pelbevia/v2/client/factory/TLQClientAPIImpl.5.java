package com.pelbevia.v2.client.factory;

import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.message.MessageOffset;
import com.pelbevia.v2.client.remoting.RemotingClient;
import com.pelbevia.v2.client.remoting.body.GroupProgress;
import com.pelbevia.v2.client.remoting.body.MsgStatisticInfo;
import com.pelbevia.v2.client.remoting.body.MsgTopicInfo;
import com.pelbevia.v2.client.remoting.body.NsTopicGroupProgress;
import com.pelbevia.v2.client.remoting.body.NsTopicGroups;
import com.pelbevia.v2.client.remoting.body.TopicGroup;
import com.pelbevia.v2.client.remoting.body.TopicGroupProgress;
import com.pelbevia.v2.client.remoting.enums.ResponseCode;
import com.pelbevia.v2.client.remoting.enums.ResponseCodeType;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.v2.client.remoting.protocol.RemotingCommand;
import com.pelbevia.v2.client.tools.admin.common.AdminResult;
import com.pelbevia.v2.htp.client.proto.ClientBroker;
import com.pelbevia.v2.htp.client.proto.CommonHeader;
import com.pelbevia.v2.htp.client.proto.HtpAdmin;
import com.pelbevia.v2.protobuf.ByteString;
import com.pelbevia.v2.protobuf.InvalidProtocolBufferException;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TLQClientAPIImpl {
    private static final Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);

    private final RemotingClient remotingClient;
    private final ClientConfig clientConfig;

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
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.CONSUMER_GROUP_PROGRESS.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.UPDATE_OP.name());

        ClientBroker.CbConsumerProgressResetReq.Builder builder = ClientBroker.CbConsumerProgressResetReq.newBuilder();
        builder.setDomain(ByteString.copyFromUtf8(nameSpace + "\u0000"));
        builder.setTopic(ByteString.copyFromUtf8(topic + "\u0000"));
        builder.setGroup(ByteString.copyFromUtf8(groupName + "\u0000"));
        builder.setType(offset == 0 ? ClientBroker.GROUP_PROGRESS_RESET_TYPE.MIN_OFFSET : ClientBroker.GROUP_PROGRESS_RESET_TYPE.MAX_OFFSET);
        builder.setIsForce(true);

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


}
