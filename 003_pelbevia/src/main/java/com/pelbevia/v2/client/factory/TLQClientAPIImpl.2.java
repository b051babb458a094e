package com.pelbevia.v2.client.factory;
import com.pelbevia.v2.client.common.DomainTopicSet;
import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.remoting.RemotingClient;
import com.pelbevia.v2.client.remoting.body.TopicInfo;
import com.pelbevia.v2.client.remoting.body.TopicList;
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
import com.pelbevia.v2.htp.client.proto.CommonHeader;
import com.pelbevia.v2.htp.client.proto.HtpAdmin;
import com.pelbevia.v2.htp.client.proto.TopicConfig;
import com.pelbevia.v2.protobuf.ByteString;
import com.pelbevia.v2.protobuf.InvalidProtocolBufferException;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Builds the admin requests for topics and domains, sends them synchronously to one broker
 * address, and turns the status code into an AdminResult. Every request is a map keyed by
 * HtpAttrType enum names, with the protobuf payload serialized under REQUEST_DATA. Every reply is
 * read back from RESPONSE_DATA attributes.
 */
public class TLQClientAPIImpl {

    private static final Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);


    private final RemotingClient remotingClient;
    private final ClientConfig clientConfig;

    /**
     * create topic
     */
    public AdminResult createTopic(String addr,
                                   final String topicName,
                                   final String domainName,
                                   long timeoutMillis)
            throws RemotingException, InterruptedException {
        Map<String, Object> map = new HashMap<>();
        map.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.TOPIC_CONFIG.name());
        map.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.CREATE_OP.name());
        // The create request nests one topic config inside one domain config, and that domain
        // config inside the topic-config payload.
        Broker.htp_domain_config.Builder bnDomainConfig = Broker.htp_domain_config.newBuilder();
        TopicConfig.HtpTopicConfig.Builder builder = TopicConfig.HtpTopicConfig.newBuilder();
        // names are sent to the broker NUL-terminated
        builder.setName(ByteString.copyFromUtf8(topicName + "\0"));
        // The domain name is NUL-terminated the same way the topic name is.
        bnDomainConfig.setDomainName(ByteString.copyFromUtf8(domainName + "\0"));
        bnDomainConfig.addTopicConfigs(builder);
        Broker.bn_topic_config_proto_data.Builder pro = Broker.bn_topic_config_proto_data.newBuilder();
        pro.addDomainConfigs(bnDomainConfig);
        map.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), pro.build().toByteArray());
        // Credentials are attached only when a username is configured. Properties is a Hashtable,
        // so if the username is set but getPassword() returns null, this put throws
        // NullPointerException.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(map, clientConfig.getUsername() == null ? null:new Properties(){{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        // This blocks until the reply arrives or timeoutMillis passes. A timeout surfaces as a
        // thrown RemotingException subtype, not as a failure result.
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        // This check runs only when the JVM has assertions enabled with -ea. Without them, a null
        // response fails on the next line with NullPointerException.
        assert response != null;
        final int statusCode = response.getStatusCode();
        final String remark = response.getRemark();
        log.info("Create topic [{}] in domain [{}]----> brokerAddr[{}] [{}]", topicName,domainName, addr, remark);
        // Any status other than SUCCESS becomes a failure result that carries the broker's code
        // and remark. Transport problems and timeouts are thrown instead of being returned.
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("create topic [{}] domainName [{}] to brokerAddr [{}] exception {}", topicName,domainName, addr, "Error Code :"+statusCode+"，Exception :"+remark);
            return AdminResult.failure(statusCode, remark);
        }
        return AdminResult.success();
    }

    /**
     * delete topic
     */
    public AdminResult deleteTopic(String addr,
                                   final List<String> topicName,
                                   final String domainName,
                                   long timeoutMillis)
            throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.TOPIC_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.DELETE_OP.name());
        Broker.htp_domain_config.Builder bnDomainConfig = Broker.htp_domain_config.newBuilder();
        bnDomainConfig.setDomainName(ByteString.copyFromUtf8(domainName+"\0"));
        // An empty topic list still sends the domain entry, with no topic configs under it.
        for (String topic : topicName) {
            TopicConfig.HtpTopicConfig.Builder builder = TopicConfig.HtpTopicConfig.newBuilder();
            builder.setName(ByteString.copyFromUtf8(topic+"\0"));
            bnDomainConfig.addTopicConfigs(builder);
        }
        Broker.bn_topic_config_proto_data.Builder pro1 = Broker.bn_topic_config_proto_data.newBuilder();
        pro1.addDomainConfigs(bnDomainConfig);
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), pro1.build().toByteArray());

        // This uses the same credential rule as createTopic: the headers are sent only when a
        // username is set.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro,clientConfig.getUsername() == null ? null:new Properties(){{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        final String remark = response.getRemark();
        log.info("Delete topic [{}] in domain [{}]----> brokerAddr[{}] [{}]", topicName,domainName, addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("Delete topic [{}] domainName [{}] to brokerAddr [{}] exception {}", topicName,domainName, addr, "Error codes :"+statusCode+"，Exception :"+remark);
            return AdminResult.failure(statusCode, remark);
        }
        return AdminResult.success();
    }

    /**
     * 从broker 获取当前的topic列表
     */
    public AdminResult fetchTopicListFromBroker(String addr, final String nameSpace, long timeoutMillis)
            throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, InterruptedException, InvalidProtocolBufferException {

        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.TOPIC_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        Broker.htp_domain_config.Builder bn = Broker.htp_domain_config.newBuilder();
        bn.setDomainName(ByteString.copyFromUtf8(nameSpace+"\0"));
        Broker.bn_topic_config_proto_data.Builder pro1 = Broker.bn_topic_config_proto_data.newBuilder();
        pro1.addDomainConfigs(bn);
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), pro1.build().toByteArray());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro,clientConfig.getUsername() == null ? null:new Properties(){{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        // This blocks for up to timeoutMillis. A parse error in the reply propagates as
        // InvalidProtocolBufferException.
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        final String remark = response.getRemark();
        log.info("Query topics ----> nameSpace [{}]----> brokerAddr[{}] [{}]", nameSpace, addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("Query topics from brokerAddr [{}] exception {}", addr, "Error codes :"+statusCode+"，Exception :"+remark);
            return AdminResult.failure(statusCode,remark);
        }
        TopicList topicList = new TopicList();
        List<TopicInfo> list = new ArrayList<>();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        // If several RESPONSE_DATA attributes arrive, the topics from all of them are appended to
        // the one list. Other attribute names are ignored.
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                ByteString value = htpAttr.getValue();
                Broker.bn_topic_config_proto_data bnTopicConfigProtoData = Broker.bn_topic_config_proto_data.parseFrom(value);
                // Only the first domain config of the reply is read, so this overload expects a
                // reply for exactly the one requested domain. If the reply holds no domain
                // configs, get(0) throws IndexOutOfBoundsException.
                Broker.htp_domain_config bnDomainConfig = bnTopicConfigProtoData.getDomainConfigsList().get(0);
                List<TopicConfig.HtpTopicConfig> topicConfigsList = bnDomainConfig.getTopicConfigsList();
                for (TopicConfig.HtpTopicConfig htpTopicConfig : topicConfigsList) {
                    TopicInfo tp = new TopicInfo();
                    // String.trim() drops every character up to U+0020, so it also strips the NUL
                    // terminator the broker keeps on names. For example, "orders\0" comes back as
                    // "orders". Keep the trim, or returned names will not match names the caller
                    // sent.
                    tp.setTopicName(htpTopicConfig.getName().toStringUtf8().trim());
                    list.add(tp);
                }
            }
        }
        // The table is keyed by the requested nameSpace as passed in, not by the name in the
        // reply, so the caller finds topics under the same key it asked with.
        Map<String, List<TopicInfo>> nameSpaceTopicTable = new HashMap<>();
        nameSpaceTopicTable.put(nameSpace, list);
        topicList.setNameSpaceTopicTable(nameSpaceTopicTable);
        return AdminResult.success(topicList);
    }

    public AdminResult fetchTopicListFromBroker(String addr, final List<String> nameSpace, long timeoutMillis)
            throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, InterruptedException, InvalidProtocolBufferException {

        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.TOPIC_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        Broker.bn_topic_config_proto_data.Builder pro1 = Broker.bn_topic_config_proto_data.newBuilder();
        // Each namespace gets its own domain config, in list order. An empty list sends a payload
        // with no domains.
        for (String namespace : nameSpace) {
            Broker.htp_domain_config.Builder bn = Broker.htp_domain_config.newBuilder();
            bn.setDomainName(ByteString.copyFromUtf8(namespace+"\0"));
            pro1.addDomainConfigs(bn);
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), pro1.build().toByteArray());
        // This request is encoded with null properties, so no access headers are added to it.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro,null);

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        final String remark = response.getRemark();
        log.info("Query topics ----> nameSpace [{}]----> brokerAddr[{}] [{}]", nameSpace.toString(), addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("Query topics from brokerAddr [{}] exception {}", addr,"Error codes :"+statusCode+"，Exception :"+remark);
            return AdminResult.failure(statusCode,remark);
        }
        List<TopicList> topicList = new ArrayList<>();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                ByteString value = htpAttr.getValue();
                Broker.bn_topic_config_proto_data bnTopicConfigProtoData = Broker.bn_topic_config_proto_data.parseFrom(value);
                List<Broker.htp_domain_config> bnDomainConfigList = bnTopicConfigProtoData.getDomainConfigsList();
                for (Broker.htp_domain_config bnDomainConfig : bnDomainConfigList) {
                    List<TopicConfig.HtpTopicConfig> topicConfigsList = bnDomainConfig.getTopicConfigsList();
                    List<TopicInfo> list = new ArrayList<>();
                    for (TopicConfig.HtpTopicConfig htpTopicConfig : topicConfigsList) {
                        TopicInfo tp = new TopicInfo();
                        // The trim strips the NUL terminator from each topic name, the same as in
                        // the single-namespace query.
                        tp.setTopicName(htpTopicConfig.getName().toStringUtf8().trim());
                        list.add(tp);
                    }
                    TopicList topicInfoList = new TopicList();
                    Map<String, List<TopicInfo>> nameSpaceTopicTable = new HashMap<>();
                    // Here each returned domain is keyed by its own trimmed name from the reply.
                    // Each domain becomes a separate TopicList holding a single-entry table, so
                    // the result holds one TopicList per domain.
                    nameSpaceTopicTable.put(bnDomainConfig.getDomainName().toStringUtf8().trim(), list);
                    topicInfoList.setNameSpaceTopicTable(nameSpaceTopicTable);
                    topicList.add(topicInfoList);
                }
            }
        }
        return AdminResult.success(topicList);
    }


    /**
     * create zone
     */
    public AdminResult createZone(String addr, String domainName, long timeoutMillis)
            throws RemotingException, InterruptedException {

        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.DOMAIN_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.CREATE_OP.name());
        // Domain operations use bn_domain_config_proto_data, not the topic payload type, to match
        // the DOMAIN_CONFIG admin code set above.
        Broker.bn_domain_config_proto_data.Builder bn = Broker.bn_domain_config_proto_data.newBuilder();
        Broker.htp_domain_config.Builder domain = Broker.htp_domain_config.newBuilder();
        domain.setDomainName(ByteString.copyFromUtf8(domainName+"\0"));
        bn.addDomainConfigs(domain);
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), bn.build().toByteArray());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro,clientConfig.getUsername() == null ? null:new Properties(){{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        final String remark = response.getRemark();
        // The logged text comes from mapping the status code through the BROKER code table, not
        // from the broker's remark. The remark is still what goes into a failure result.
        log.info("CreateDomain:[{}],---->BrokerAddr:[{}],[{}]", domainName, addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("create domainName [{}]  to broker [{}] exception {}", domainName, addr, "Error codes :"+statusCode+"，Exception :"+remark);
            return AdminResult.failure(statusCode, remark);
        }
        return AdminResult.success();
    }

    /**
     * delete zone
     */
    public AdminResult deleteZone(String addr, final List<String> domainName, long timeoutMillis)
            throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.DOMAIN_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.DELETE_OP.name());
        Broker.bn_domain_config_proto_data.Builder bn = Broker.bn_domain_config_proto_data.newBuilder();
        // All the names travel in one request as separate domain configs, so a single status code
        // covers the whole batch.
        for (String domain : domainName) {
            Broker.htp_domain_config.Builder domain1 = Broker.htp_domain_config.newBuilder();
            domain1.setDomainName(ByteString.copyFromUtf8(domain+"\0"));
            bn.addDomainConfigs(domain1);
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), bn.build().toByteArray());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro,clientConfig.getUsername() == null ? null:new Properties(){{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        final String remark = response.getRemark();
        log.info("DeleteDomain:[{}],---->BrokerAddr:[{}],[{}]", domainName, addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("delete domainName [{}]  to broker [{}] exception {}", domainName, addr, "Error codes :"+statusCode+"，Exception :"+remark);
            return AdminResult.failure(statusCode, remark);
        }
        return AdminResult.success();
    }

    public AdminResult fetchNamespaceFromBroker(String addr, long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {

        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.DOMAIN_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        // The domain query sends no REQUEST_DATA payload, only the admin code and the operation.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro,clientConfig.getUsername() == null ? null:new Properties(){{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        final String remark = response.getRemark();
        log.info("fetchNameSpaceFromBroker:[{}],---->BrokerAddr:[{}],[{}]", addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("fetch nameSpace [{}]  from broker [{}] exception {}", addr, "Error codes :"+statusCode+"，Exception :"+remark);
            return AdminResult.failure(statusCode,remark);
        }
        List<Properties> result = new ArrayList<>();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                ByteString value = htpAttr.getValue();
                Broker.bn_domain_config_proto_data resp = Broker.bn_domain_config_proto_data.parseFrom(value);
                List<Broker.htp_domain_config> domainConfigList = resp.getDomainConfigsList();
                for (Broker.htp_domain_config bnDomainConfig : domainConfigList) {
                    // Each domain becomes its own Properties, holding a single DOMAIN_NAME entry
                    // with the trailing NUL trimmed off.
                    result.add(new Properties(){{put(CommonHeader.HtpAttrType.DOMAIN_NAME.name(), bnDomainConfig.getDomainName().toStringUtf8().trim());}});
                }
            }
        }
        return AdminResult.success(result);
    }

    public AdminResult fetchNamespaceFromNameserver(String addr, String clusterName, long timeoutMillis)
            throws RemotingSendRequestException, RemotingConnectException, RemotingTimeoutException, InterruptedException {

        // The topic listing from the nameserver is reused here, and only the namespace of each
        // entry is kept.
        AdminResult result = fetchTopicListFromNameSrv(addr, clusterName,"", timeoutMillis);
        // The HashSet collapses namespaces that appear on several entries, so each one is reported
        // once and in no set order.
        Set<String> domainName = new HashSet<>();
        if (result.isSuccess()) {
            // This cast assumes that a successful listing carries a List of DomainTopicSet as its
            // data.
            List<DomainTopicSet> data = (List<DomainTopicSet>) result.getData();
            for (DomainTopicSet datum : data) {
                domainName.add(datum.getNamespace());
            }
            return AdminResult.success(domainName);
        }else {
            // A failed listing is returned unchanged, so the caller sees the original code and
            // remark.
            return result;
        }
    }

}
