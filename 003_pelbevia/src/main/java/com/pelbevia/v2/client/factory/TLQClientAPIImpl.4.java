package com.pelbevia.v2.client.factory;
import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.remoting.RemotingClient;
import com.pelbevia.v2.client.remoting.body.GroupProgress;
import com.pelbevia.v2.client.remoting.body.NsTopicGroups;
import com.pelbevia.v2.client.remoting.body.TopicGroup;
import com.pelbevia.v2.client.remoting.body.TopicNamespace;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * This class issues blocking admin requests to a single broker address. Each request is a map of
 * HTP attributes naming an admin code and an operation. A success status returns
 * AdminResult.success, with any parsed payload. Any other status is logged and returned as
 * AdminResult.failure with the code and the broker's remark.
 */
public class TLQClientAPIImpl {
    private final static Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);
    private final RemotingClient remotingClient;
    private final ClientConfig clientConfig;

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

}
