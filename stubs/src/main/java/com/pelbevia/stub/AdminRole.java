/*
 * Stands in for the product's broker administration (see BrokerStandIn): command 2100 carries
 * HtpAdminCmdReq attributes ADMIN_CODE, ADMIN_OPERATION and REQUEST_DATA; the answer carries the
 * result in a RESPONSE_DATA attribute. Each admin code has its handler in one table, so another
 * code plugs in with one more entry: domains and topics here, the other groups in AclAdmin,
 * ConsumerGroupAdmin, MessageAdmin, BrokerConfigAdmin and BrokerResources.
 */
package com.pelbevia.stub;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.htp.client.proto.Broker;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.htp.client.proto.HtpAdmin;
import com.pelbevia.htp.client.proto.TopicConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AdminRole {

    static final int SUCCESS = CommonHeader.StatusCode.SUCCESS.getNumber();

    private final StandInStore store;
    /** Admin code name to its handler. */
    private final Map<String, AdminHandler> handlers = new HashMap<>();

    /** One admin code's work for an operation and the request data (empty when none was sent). */
    interface AdminHandler {
        Answer handle(CommonHeader.HtpOperation operation, ByteString requestData) throws InvalidProtocolBufferException;
    }

    /** A status code, with the response data when there is some. */
    static final class Answer {
        final int status;
        final ByteString data;

        Answer(int status, ByteString data) {
            this.status = status;
            this.data = data;
        }

        static Answer of(int status) {
            return new Answer(status, null);
        }
    }

    AdminRole(BrokerStandIn standIn, StandInStore store) {
        this.store = store;
        handlers.put(HtpAdmin.HtpAdminCode.DOMAIN_CONFIG.name(), this::domainConfig);
        handlers.put(HtpAdmin.HtpAdminCode.TOPIC_CONFIG.name(), this::topicConfig);
        new AclAdmin().register(handlers);
        new ConsumerGroupAdmin(store).register(handlers);
        new MessageAdmin(standIn, store).register(handlers);
        new BrokerConfigAdmin(standIn).register(handlers);
        handlers.put(HtpAdmin.HtpAdminCode.BROKER_RESOURCES.name(), BrokerResources::query);
    }

    /**
     * The admin protocol codes the broker handshake lists with the version it speaks, which the
     * client asks for before some admin requests: accounts with permissions (8012), progress reset
     * by timestamp and forced (8015, version 3), group filter rules (8024) and the message by
     * server id (2029).
     */
    static List<CommonHeader.HtpProtocol> protocols() {
        return Arrays.asList(protocol(HtpAdmin.HtpAdminCode.ACL_ACCOUNT.getNumber(), 1),
                protocol(HtpAdmin.HtpAdminCode.CONSUMER_GROUP_PROGRESS.getNumber(), 3),
                protocol(ConsumerGroupAdmin.GROUP_FILTER_RULE_CODE, 1),
                protocol(MessageAdmin.MESSAGE_QUERY_CODE, 1));
    }

    private static CommonHeader.HtpProtocol protocol(int code, int version) {
        return CommonHeader.HtpProtocol.newBuilder().setCode(code).setVersion(version).build();
    }

    void register(Map<Integer, BrokerStandIn.CommandHandler> commandHandlers) {
        commandHandlers.put(2100, this::admin);
    }

    private void admin(Exchange exchange) throws InvalidProtocolBufferException {
        HtpAdmin.HtpAdminCmdReq request = HtpAdmin.HtpAdminCmdReq.parseFrom(exchange.body());
        Map<String, ByteString> attrs = new HashMap<>();
        request.getAttrsList().forEach(attr -> attrs.put(attr.getName().toStringUtf8(), attr.getValue()));
        ByteString code = attrs.getOrDefault(CommonHeader.HtpAttrType.ADMIN_CODE.name(), ByteString.EMPTY);
        ByteString operation = attrs.getOrDefault(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), ByteString.EMPTY);
        AdminHandler handler = handlers.get(code.toStringUtf8());
        Answer answer;
        try {
            answer = handler == null ? Answer.of(ResponseCode.CB_INVALID_PARAMETER.getStateCode())
                    : handler.handle(CommonHeader.HtpOperation.valueOf(operation.toStringUtf8()),
                    attrs.getOrDefault(CommonHeader.HtpAttrType.REQUEST_DATA.name(), ByteString.EMPTY));
        } catch (IllegalArgumentException e) {
            answer = Answer.of(ResponseCode.CB_INVALID_PARAMETER.getStateCode());
        }
        HtpAdmin.HtpAdminCmdResp.Builder response = HtpAdmin.HtpAdminCmdResp.newBuilder()
                .setCommonHeader(CommonHeader.Common.newBuilder().setVersion(request.getCommonHeader().getVersion()));
        if (answer.data != null) {
            response.addAttrs(CommonHeader.HtpAttr.newBuilder()
                    .setName(ByteString.copyFromUtf8(CommonHeader.HtpAttrType.RESPONSE_DATA.name())).setValue(answer.data));
        }
        exchange.reply(answer.status, response.build());
    }

    /** Domains: create the named ones, query all, delete the named ones with their topics. */
    private Answer domainConfig(CommonHeader.HtpOperation operation, ByteString requestData) throws InvalidProtocolBufferException {
        Broker.bn_domain_config_proto_data request = Broker.bn_domain_config_proto_data.parseFrom(requestData);
        synchronized (store) {
            switch (operation) {
                case CREATE_OP:
                    for (Broker.htp_domain_config domain : request.getDomainConfigsList()) {
                        store.domains.putIfAbsent(BrokerStandIn.text(domain.getDomainName()),
                                new StandInStore.Domain(domain.toBuilder().clearTopicConfigs().build()));
                    }
                    return Answer.of(SUCCESS);
                case QUERY_OP:
                    Broker.bn_domain_config_proto_data.Builder all = Broker.bn_domain_config_proto_data.newBuilder();
                    store.domains.values().forEach(domain -> all.addDomainConfigs(domain.config));
                    return new Answer(SUCCESS, all.build().toByteString());
                case DELETE_OP:
                    for (Broker.htp_domain_config domain : request.getDomainConfigsList()) {
                        if (!store.domains.containsKey(BrokerStandIn.text(domain.getDomainName()))) {
                            return Answer.of(ResponseCode.CB_DOMAIN_NOT_EXIST.getStateCode());
                        }
                    }
                    request.getDomainConfigsList().forEach(domain -> store.domains.remove(BrokerStandIn.text(domain.getDomainName())));
                    return Answer.of(SUCCESS);
                default:
                    return Answer.of(ResponseCode.CB_INVALID_PARAMETER.getStateCode());
            }
        }
    }

    /**
     * Topics, each in an existing domain: create the named ones, query those of the named domains
     * (of all domains when none is named), delete the named ones.
     */
    private Answer topicConfig(CommonHeader.HtpOperation operation, ByteString requestData) throws InvalidProtocolBufferException {
        Broker.bn_topic_config_proto_data request = Broker.bn_topic_config_proto_data.parseFrom(requestData);
        synchronized (store) {
            for (Broker.htp_domain_config domain : request.getDomainConfigsList()) {
                if (!store.domains.containsKey(BrokerStandIn.text(domain.getDomainName()))) {
                    return Answer.of(ResponseCode.CB_DOMAIN_NOT_EXIST.getStateCode());
                }
            }
            switch (operation) {
                case CREATE_OP:
                    for (Broker.htp_domain_config domain : request.getDomainConfigsList()) {
                        Map<String, StandInStore.TopicQueue> topics = store.domains.get(BrokerStandIn.text(domain.getDomainName())).topics;
                        domain.getTopicConfigsList().forEach(topic ->
                                topics.putIfAbsent(BrokerStandIn.text(topic.getName()), new StandInStore.TopicQueue(topic)));
                    }
                    return Answer.of(SUCCESS);
                case QUERY_OP:
                    Broker.bn_topic_config_proto_data.Builder found = Broker.bn_topic_config_proto_data.newBuilder();
                    store.domains.forEach((name, domain) -> {
                        if (request.getDomainConfigsCount() == 0 || request.getDomainConfigsList().stream()
                                .anyMatch(asked -> BrokerStandIn.text(asked.getDomainName()).equals(name))) {
                            Broker.htp_domain_config.Builder config = domain.config.toBuilder();
                            domain.topics.values().forEach(topic -> config.addTopicConfigs(topic.config));
                            found.addDomainConfigs(config);
                        }
                    });
                    return new Answer(SUCCESS, found.build().toByteString());
                case DELETE_OP:
                    for (Broker.htp_domain_config domain : request.getDomainConfigsList()) {
                        for (TopicConfig.HtpTopicConfig topic : domain.getTopicConfigsList()) {
                            if (store.queue(BrokerStandIn.text(domain.getDomainName()), BrokerStandIn.text(topic.getName())) == null) {
                                return Answer.of(ResponseCode.CB_TOPIC_NOT_EXIST.getStateCode());
                            }
                        }
                    }
                    request.getDomainConfigsList().forEach(domain -> domain.getTopicConfigsList().forEach(topic ->
                            store.domains.get(BrokerStandIn.text(domain.getDomainName())).topics.remove(BrokerStandIn.text(topic.getName()))));
                    return Answer.of(SUCCESS);
                default:
                    return Answer.of(ResponseCode.CB_INVALID_PARAMETER.getStateCode());
            }
        }
    }
}
