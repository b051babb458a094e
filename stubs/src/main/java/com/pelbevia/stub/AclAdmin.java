/*
 * Stands in for the product's broker administration (see BrokerStandIn): the accounts with their
 * permissions (admin code ACL_ACCOUNT) and the white list of client addresses (ACL_WHITEADDR),
 * kept as clients created them.
 */
package com.pelbevia.stub;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.htp.client.proto.Broker;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.htp.client.proto.HtpAdmin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AclAdmin {

    /** The answer to a name that is taken already, or that is not there. */
    private static final int INVALID = ResponseCode.CB_INVALID_ARGUMENT.getStateCode();

    /** Access key to account, in creation order. */
    private final Map<String, Broker.BrokerAclAccount> accounts = new LinkedHashMap<>();
    private final Set<String> whiteAddrs = new LinkedHashSet<>();

    void register(Map<String, AdminRole.AdminHandler> handlers) {
        handlers.put(HtpAdmin.HtpAdminCode.ACL_ACCOUNT.name(), this::account);
        handlers.put(HtpAdmin.HtpAdminCode.ACL_WHITEADDR.name(), this::whiteAddr);
    }

    /**
     * Accounts: create a new one, query all, delete the named ones (all must exist), update one's
     * secret, and its permissions too when the request says it updates the config.
     */
    private synchronized AdminRole.Answer account(CommonHeader.HtpOperation operation, ByteString requestData)
            throws InvalidProtocolBufferException {
        switch (operation) {
            case CREATE_OP: {
                Broker.BrokerAclAccount account = Broker.BrokerAclAccount.parseFrom(requestData);
                String key = BrokerStandIn.text(account.getAccessKey());
                if (key.isEmpty() || accounts.containsKey(key)) {
                    return AdminRole.Answer.of(INVALID);
                }
                accounts.put(key, account.toBuilder().clearIsUpdateConfig().build());
                return AdminRole.Answer.of(AdminRole.SUCCESS);
            }
            case QUERY_OP: {
                CommonHeader.HtpObjList.Builder all = CommonHeader.HtpObjList.newBuilder();
                accounts.values().forEach(account -> all.addObjs(account.toByteString()));
                return new AdminRole.Answer(AdminRole.SUCCESS, all.build().toByteString());
            }
            case DELETE_OP: {
                List<String> keys = new ArrayList<>();
                for (ByteString name : CommonHeader.HtpObjList.parseFrom(requestData).getObjsList()) {
                    keys.add(BrokerStandIn.text(name));
                }
                if (keys.isEmpty() || !accounts.keySet().containsAll(keys)) {
                    return AdminRole.Answer.of(INVALID);
                }
                accounts.keySet().removeAll(keys);
                return AdminRole.Answer.of(AdminRole.SUCCESS);
            }
            case UPDATE_OP: {
                Broker.BrokerAclAccount update = Broker.BrokerAclAccount.parseFrom(requestData);
                String key = BrokerStandIn.text(update.getAccessKey());
                Broker.BrokerAclAccount account = accounts.get(key);
                if (account == null) {
                    return AdminRole.Answer.of(INVALID);
                }
                Broker.BrokerAclAccount.Builder updated = account.toBuilder().setSecretKey(update.getSecretKey());
                if (update.getIsUpdateConfig()) {
                    updated.setDefaultDomainPerm(update.getDefaultDomainPerm())
                            .setDefaultGroupPerm(update.getDefaultGroupPerm())
                            .clearDomainPerms().addAllDomainPerms(update.getDomainPermsList())
                            .clearGroupPerms().addAllGroupPerms(update.getGroupPermsList());
                }
                accounts.put(key, updated.build());
                return AdminRole.Answer.of(AdminRole.SUCCESS);
            }
            default:
                return AdminRole.Answer.of(ResponseCode.CB_INVALID_PARAMETER.getStateCode());
        }
    }

    /**
     * White addresses, sent and answered as one comma separated text: create adds them, delete
     * removes them (all must be listed), query gives the list.
     */
    private synchronized AdminRole.Answer whiteAddr(CommonHeader.HtpOperation operation, ByteString requestData) {
        List<String> asked = new ArrayList<>();
        for (String addr : requestData.toStringUtf8().split(",")) {
            if (!addr.trim().isEmpty()) {
                asked.add(addr.trim());
            }
        }
        switch (operation) {
            case CREATE_OP:
                if (asked.isEmpty()) {
                    return AdminRole.Answer.of(INVALID);
                }
                whiteAddrs.addAll(asked);
                return AdminRole.Answer.of(AdminRole.SUCCESS);
            case DELETE_OP:
                if (asked.isEmpty() || !whiteAddrs.containsAll(asked)) {
                    return AdminRole.Answer.of(INVALID);
                }
                whiteAddrs.removeAll(asked);
                return AdminRole.Answer.of(AdminRole.SUCCESS);
            case QUERY_OP:
                return new AdminRole.Answer(AdminRole.SUCCESS, ByteString.copyFromUtf8(String.join(",", whiteAddrs)));
            default:
                return AdminRole.Answer.of(ResponseCode.CB_INVALID_PARAMETER.getStateCode());
        }
    }
}
