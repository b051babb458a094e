/*
 * Stands in for the product's broker administration (see BrokerStandIn): the broker's
 * configuration (admin code BROKER_CONFIG), items named "section.item". The system section tells
 * what the stand-in runs with; of it only the log level, the level of the stand-in's own logging,
 * may change.
 */
package com.pelbevia.stub;

import ch.qos.logback.classic.Level;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.htp.client.proto.ClientBroker;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.htp.client.proto.HtpAdmin;
import org.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BrokerConfigAdmin {

    private static final String LOG_LEVEL = "system.log_level";
    private static final List<String> LOG_LEVELS = Arrays.asList("trace", "debug", "info", "warn", "error");

    private final BrokerStandIn standIn;
    private final ch.qos.logback.classic.Logger logger =
            (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(BrokerStandIn.class.getPackage().getName());

    BrokerConfigAdmin(BrokerStandIn standIn) {
        this.standIn = standIn;
    }

    void register(Map<String, AdminRole.AdminHandler> handlers) {
        handlers.put(HtpAdmin.HtpAdminCode.BROKER_CONFIG.name(), this::config);
    }

    /**
     * Query: every item with its value. Update: every named item must be one that may change and
     * its value one it takes; then all are applied, else none.
     */
    private synchronized AdminRole.Answer config(CommonHeader.HtpOperation operation, ByteString requestData)
            throws InvalidProtocolBufferException {
        switch (operation) {
            case QUERY_OP: {
                ClientBroker.CBGetBrokerPrivateConfigRsp.Builder response = ClientBroker.CBGetBrokerPrivateConfigRsp.newBuilder();
                items().forEach((name, value) -> response.addConfigInfo(ClientBroker.ConfigInfo.newBuilder()
                        .setConfigName(name).setConfigValue(BrokerStandIn.bytes(value))));
                return new AdminRole.Answer(AdminRole.SUCCESS, response.build().toByteString());
            }
            case UPDATE_OP: {
                ClientBroker.CBUpdateBrokerPrivateConfigReq request = ClientBroker.CBUpdateBrokerPrivateConfigReq.parseFrom(requestData);
                String level = null;
                for (ClientBroker.ConfigInfo item : request.getConfigInfoList()) {
                    level = BrokerStandIn.text(item.getConfigValue()).toLowerCase();
                    if (!LOG_LEVEL.equals(item.getConfigName()) || !LOG_LEVELS.contains(level)) {
                        return AdminRole.Answer.of(ResponseCode.BROKER_PARAM_VALID_FAIL.getStateCode());
                    }
                }
                if (level == null) {
                    return AdminRole.Answer.of(ResponseCode.BROKER_PARAM_VALID_FAIL.getStateCode());
                }
                logger.setLevel(Level.toLevel(level));
                return AdminRole.Answer.of(AdminRole.SUCCESS);
            }
            default:
                return AdminRole.Answer.of(ResponseCode.CB_INVALID_PARAMETER.getStateCode());
        }
    }

    private Map<String, String> items() {
        Map<String, String> items = new LinkedHashMap<>();
        items.put("system.cluster_name", standIn.getClusterName());
        items.put("system.broker_name", standIn.getBrokerName());
        items.put("system.listen_ip", BrokerStandIn.HOST);
        items.put("system.listen_port", String.valueOf(standIn.getPort()));
        items.put(LOG_LEVEL, logger.getEffectiveLevel().toString().toLowerCase());
        return items;
    }
}
