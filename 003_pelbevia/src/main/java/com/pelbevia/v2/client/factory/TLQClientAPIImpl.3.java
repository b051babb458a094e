package com.pelbevia.v2.client.factory;
import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.remoting.RemotingClient;
import com.pelbevia.v2.client.remoting.body.BrokerAclAccount;
import com.pelbevia.v2.client.remoting.body.NamespacePerms;
import com.pelbevia.v2.client.remoting.body.Perms;
import com.pelbevia.v2.client.remoting.enums.ResponseCode;
import com.pelbevia.v2.client.remoting.enums.ResponseCodeType;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.v2.client.remoting.protocol.RemotingCommand;
import com.pelbevia.v2.client.tools.admin.common.AdminResult;
import com.pelbevia.v2.htp.client.proto.Broker;
import com.pelbevia.v2.htp.client.proto.Broker.DomainPerms;
import com.pelbevia.v2.htp.client.proto.Broker.GroupPerms;
import com.pelbevia.v2.htp.client.proto.CommonHeader;
import com.pelbevia.v2.htp.client.proto.CommonHeader.HtpAttrType;
import com.pelbevia.v2.htp.client.proto.CommonHeader.HtpOperation;
import com.pelbevia.v2.htp.client.proto.HtpAdmin;
import com.pelbevia.v2.htp.client.proto.HtpAdmin.HtpAdminCode;
import com.pelbevia.v2.protobuf.ByteString;
import com.pelbevia.v2.protobuf.InvalidProtocolBufferException;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Sends ACL account admin commands (query, create, delete, update) to one broker address. Each
 * command is a synchronous call, and broker status codes are turned into an AdminResult. Remoting,
 * interruption and, for queries, decode errors are propagated as exceptions.
 */
public class TLQClientAPIImpl {
    private final static Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);

    private final RemotingClient remotingClient;
    private final ClientConfig clientConfig;

    public AdminResult queryAccountInfoFromBroker(String addr, long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        //构造请求消息
        Map<String,Object> pro = new HashMap<>();
        pro.put(HtpAttrType.ADMIN_CODE.name(), HtpAdminCode.ACL_ACCOUNT.name());
        pro.put(HtpAttrType.ADMIN_OPERATION.name(), HtpOperation.QUERY_OP.name());
        // Credentials are attached only when a username is configured. A null username sends no
        // Properties at all rather than an empty set, and a null password with a non-null username
        // is still put as-is.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        // This is only checked when assertions are enabled. Otherwise a null response fails on the
        // next line with a NullPointerException.
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("queryAccountFromBroker,---->BrokerAddr:[{}],[{}]", addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, resultCode));
        if (ResponseCode.SUCCESS.getStateCode() == resultCode) {
            List<Properties> returnList = new ArrayList<>();
            List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
            for (CommonHeader.HtpAttr htpAttr : attrsList) {
                // Only attributes named RESPONSE_DATA are decoded, and every such attribute is
                // read, so several of them concatenate into one result list. If none are present,
                // success comes back with an empty list.
                if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                    ByteString value = htpAttr.getValue();
                    // RESPONSE_DATA holds an HtpObjList whose objs are each a serialized
                    // BrokerAclAccount. A malformed payload throws InvalidProtocolBufferException
                    // out of this method instead of returning a failure result.
                    CommonHeader.HtpObjList htpObjList = CommonHeader.HtpObjList.parseFrom(value);
                    List<ByteString> objsList = htpObjList.getObjsList();
                    for (ByteString bytes : objsList) {
                        Broker.BrokerAclAccount brokerAclAccount = Broker.BrokerAclAccount.parseFrom(bytes);
                        // trim() drops the trailing NUL the broker sends along with any
                        // surrounding whitespace. A key that really starts or ends with a space
                        // therefore comes back shortened.
                        String accessKey = brokerAclAccount.getAccessKey().toStringUtf8().trim();
                        String secretKey = brokerAclAccount.getSecretKey().toStringUtf8().trim();
                        // Each account becomes a Properties keyed by the same ACCESS_KEY and
                        // ACCESS_SEC names that the request credentials use.
                        returnList.add(new Properties() {{
                            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), accessKey);
                            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), secretKey);
                        }});
                    }
                }
            }
            return AdminResult.success(returnList);
        }
        log.error("query account from broker [{}] exception {}", addr,"Error codes :" + resultCode + "，Exception :"+ remark);
        return AdminResult.failure(resultCode, remark);
    }

    /**
     * This overload asks the broker for the full permission model instead of just key and secret.
     * The version is sent twice, under "OPTVERSION" as a string and under "version" as an Integer.
     * A null version becomes the string "null" for the first key.
     */
    public AdminResult queryAccountInfoFromBroker(String addr, long timeoutMillis, Integer version) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        //构造请求消息
        Map<String,Object> pro = new HashMap<>();
        pro.put(HtpAttrType.ADMIN_CODE.name(), HtpAdminCode.ACL_ACCOUNT.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), HtpOperation.QUERY_OP.name());
        pro.put("OPTVERSION", String.valueOf(version));
        pro.put("version", version);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("queryAccountFromBroker,---->BrokerAddr:[{}],[{}]", addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, resultCode));
        if (ResponseCode.SUCCESS.getStateCode() == resultCode) {
            List<BrokerAclAccount> returnList = new ArrayList<>();
            List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
            for (CommonHeader.HtpAttr htpAttr : attrsList) {
                if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                    ByteString value = htpAttr.getValue();
                    CommonHeader.HtpObjList htpObjList = CommonHeader.HtpObjList.parseFrom(value);
                    List<ByteString> objsList = htpObjList.getObjsList();
                    for (ByteString bytes : objsList) {
                        Broker.BrokerAclAccount brokerAclAccount = Broker.BrokerAclAccount.parseFrom(bytes);
                        String accessKey = brokerAclAccount.getAccessKey().toStringUtf8().trim();
                        String secretKey = brokerAclAccount.getSecretKey().toStringUtf8().trim();
                        // The protobuf's domain level is mapped onto NamespacePerms and the group
                        // level onto Perms lists, and each name is trimmed as with the keys. The
                        // BrokerAclAccount constructor takes groups before namespaces but the
                        // default group perm before the default namespace perm, so keep that
                        // argument order.
                        int defaultDomainPermValue = brokerAclAccount.getDefaultDomainPermValue();
                        int defaultGroupPermValue = brokerAclAccount.getDefaultGroupPermValue();
                        List<DomainPerms> domainPermsList = brokerAclAccount.getDomainPermsList();
                        List<GroupPerms> groupPermsList = brokerAclAccount.getGroupPermsList();
                        List<NamespacePerms> namespacePerms = new ArrayList<>();
                        domainPermsList.forEach(domainPerms -> {
                            List<Perms> topicPerms = new ArrayList<>();
                            domainPerms.getTopicPermsList().forEach(domainTopic -> topicPerms.add(new Perms(domainTopic.getName().toStringUtf8().trim(), domainTopic.getPermValue())));
                            namespacePerms.add(new NamespacePerms(domainPerms.getName().toStringUtf8().trim(), domainPerms.getDefaultTopicPermValue(), topicPerms));
                        });
                        List<Perms> groupPerms = new ArrayList<>();
                        groupPermsList.forEach(groupPer -> groupPerms.add(new Perms(groupPer.getName().toStringUtf8().trim(), groupPer.getPermValue())));
                        BrokerAclAccount account = new BrokerAclAccount(accessKey, secretKey, groupPerms, namespacePerms, defaultGroupPermValue, defaultDomainPermValue);
                        returnList.add(account);
                    }
                }
            }
            return AdminResult.success(returnList);
        }
        log.error("query account from broker [{}] exception {}", addr,"Error codes :" + resultCode + "，Exception :"+ remark);
        return AdminResult.failure(resultCode, remark);
    }

    /**
     * This sends only the access key and secret, with no permissions, default perms or version
     * attributes.
     */
    public AdminResult createAccountToBroker(String addr, String userName,String passWord, long timeoutMillis) throws RemotingException, InterruptedException {
        //构造请求消息
        Map<String,Object> pro = new HashMap<>();
        pro.put(HtpAttrType.ADMIN_CODE.name(), HtpAdminCode.ACL_ACCOUNT.name());
        pro.put(HtpAttrType.ADMIN_OPERATION.name(), HtpOperation.CREATE_OP.name());
        //那么放入Attr的数据应该是: 多对象场景下的HtpObjList, 单对象场景下的Obj
        Broker.BrokerAclAccount.Builder builder = Broker.BrokerAclAccount.newBuilder();
        // Every string sent to the broker in this class gets a trailing "\0" appended, so "alice"
        // goes out as 6 bytes ending in a NUL. Received strings are only trimmed, which also
        // strips that NUL, because String.trim removes every char up to U+0020. Keep both sides
        // consistent if the framing changes.
        builder.setAccessKey(ByteString.copyFromUtf8(userName+"\0"));
        builder.setSecretKey(ByteString.copyFromUtf8(passWord+"\0"));
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("Create account [{}] ----> brokerAddr[{}] [{}]", userName,  addr, remark );

        if (ResponseCode.SUCCESS.getStateCode() == resultCode) {
            return AdminResult.success();
        }
        log.error("Create account [{}] ----> brokerAddr[{}], exception {}", userName, addr, "Error codes :" + response.getStatusCode() + "，Exception :"+ response.getRemark());
        return AdminResult.failure(resultCode, remark);
    }

    /**
     * The full account is encoded through assembleData, which also sets the version attributes to
     * 1.
     */
    public AdminResult createAccountToBroker(String addr, BrokerAclAccount account,long timeoutMillis) throws RemotingException, InterruptedException {
        //构造请求消息
        Map<String,Object> pro = new HashMap<>();
        pro.put(HtpAttrType.ADMIN_CODE.name(), HtpAdminCode.ACL_ACCOUNT.name());
        pro.put(HtpAttrType.ADMIN_OPERATION.name(), HtpOperation.CREATE_OP.name());
        //那么放入Attr的数据应该是: 多对象场景下的HtpObjList, 单对象场景下的Obj
        assembleData(account, pro);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("Create accountInfo [{}] ----> brokerAddr[{}] [{}]", account,  addr, remark );

        if (ResponseCode.SUCCESS.getStateCode() == resultCode) {
            return AdminResult.success();
        }
        log.error("Create accountInfo [{}] ----> brokerAddr[{}], exception {}", account, addr, "Error codes :" + response.getStatusCode() + "，Exception :"+ response.getRemark());
        return AdminResult.failure(resultCode, remark);
    }

    /**
     * This fills REQUEST_DATA with a serialized BrokerAclAccount and is shared by create and the
     * account-based update. isAdmin is always false and isUpdateConfig always true, so every call
     * sent through here also rewrites the permission config. Every name gets a trailing NUL. Null
     * permission lists or a null username fail here with a NullPointerException, while a null
     * password is sent as the text "null".
     */
    private void assembleData(BrokerAclAccount account, Map<String, Object> pro) {
        Broker.BrokerAclAccount.Builder builder = Broker.BrokerAclAccount.newBuilder();
        builder.setAccessKey(ByteString.copyFromUtf8(account.getUserName()+"\0"));
        builder.setSecretKey(ByteString.copyFromUtf8(account.getPassword()+"\0"));
        builder.setDefaultDomainPermValue(account.getDefaultNamespacePerm());
        builder.setDefaultGroupPermValue(account.getDefaultGroupPerm());
        builder.setIsAdmin(false);
        builder.setIsUpdateConfig(true);
        // Group names map to GroupPerms, and namespaces map to DomainPerms with nested TopicPerms.
        // This mirrors the decoding in the versioned query.
        List<Perms> groupPerms = account.getGroupPerms();
        for (Perms groupPerm : groupPerms) {
            Broker.GroupPerms.Builder groupPermBuild = Broker.GroupPerms.newBuilder();
            groupPermBuild.setName(ByteString.copyFromUtf8(groupPerm.getName()+"\0"));
            groupPermBuild.setPermValue(groupPerm.getPerm());
            builder.addGroupPerms(groupPermBuild);
        }
        List<NamespacePerms> namespacePerms = account.getNamespacePerms();
        for (NamespacePerms namespacePerm : namespacePerms) {
            Broker.DomainPerms.Builder domainPermBuilder = Broker.DomainPerms.newBuilder();
            domainPermBuilder.setName(ByteString.copyFromUtf8(namespacePerm.getName()+"\0"));
            domainPermBuilder.setDefaultTopicPermValue(namespacePerm.getDefaultTopicPerm());
            List<Perms> topicPerms = namespacePerm.getTopicPerms();
            for (Perms topicPerm : topicPerms) {
                Broker.TopicPerms.Builder topicPermBuild = Broker.TopicPerms.newBuilder();
                topicPermBuild.setName(ByteString.copyFromUtf8(topicPerm.getName()+"\0"));
                topicPermBuild.setPermValue(topicPerm.getPerm());
                domainPermBuilder.addTopicPerms(topicPermBuild);
            }
            builder.addDomainPerms(domainPermBuilder);
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
        // Version 1 is written under both keys, as in the versioned query, presumably so the
        // broker reads the permission fields.
        int verAclAccountValue = 1;
        pro.put("OPTVERSION", String.valueOf(verAclAccountValue));
        pro.put("version", verAclAccountValue);
    }

    /**
     * 删除Broker上指定的认证账号信息
     * @param addr brokerAddr
     * @param userName account Name
     * @param timeoutMillis timeout
     */
    public AdminResult deleteAccountFromBroker(String addr, List<String> userName, long timeoutMillis) throws RemotingException, InterruptedException {
        //构造请求消息
        Map<String,Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_ACCOUNT.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.DELETE_OP.name());
        //那么放入Attr的数据应该是: 多对象场景下的HtpObjList, 单对象场景下的Obj
        CommonHeader.HtpObjList.Builder builder = CommonHeader.HtpObjList.newBuilder();
        for (String str :userName){
            builder.addObjs(ByteString.copyFromUtf8(str+"\0"));
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});

        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("deleteAccountFromBroker,userName:[{}].---->BrokerAddr:[{}],[{}]", userName,addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() == statusCode) {
            return AdminResult.success();
        }
        log.error("delete account from broker [{}] exception {}", addr,"Error codes :" + statusCode + "，Exception :"+ remark);
        return AdminResult.failure(statusCode, remark);
    }

    /**
     * 修改用户密码
     * @param addr broker address
     * @param userName account name
     * @param newPassword new pass
     * @param timeoutMillis timeout
     * @throws RemotingException
     */
    public AdminResult updateAccountSecret(String addr, String userName, String newPassword, long timeoutMillis) throws RemotingException, InterruptedException {
        //构造请求消息
        Map<String,Object> pro = new HashMap<>();
        pro.put(HtpAttrType.ADMIN_CODE.name(), HtpAdminCode.ACL_ACCOUNT.name());
        pro.put(HtpAttrType.ADMIN_OPERATION.name(), HtpOperation.UPDATE_OP.name());
        // IS_UPDATE_SEC "1" marks this UPDATE_OP as changing the secret. The new password rides in
        // the secret key field of the account.
        pro.put(HtpAttrType.IS_UPDATE_SEC.name(), "1");
        //那么放入Attr的数据应该是: 多对象场景下的HtpObjList, 单对象场景下的Obj
        Broker.BrokerAclAccount.Builder builder = Broker.BrokerAclAccount.newBuilder();
        builder.setAccessKey(ByteString.copyFromUtf8(userName+"\0"));
        builder.setSecretKey(ByteString.copyFromUtf8(newPassword+"\0"));
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("updateAccountSecret,userName:[{}].---->BrokerAddr:[{}],[{}]", userName,addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() == statusCode) {
            return AdminResult.success();
        }
        log.error("delete account from broker [{}] exception {}", addr,"Error codes :" + statusCode + "，Exception :"+ remark);
        return AdminResult.failure(statusCode, remark);
    }

    /**
     * This uses the same secret-update flag, but assembleData also sends perms and isUpdateConfig
     * true, so the permissions are replaced along with the secret.
     */
    public AdminResult updateAccountSecret(String addr, BrokerAclAccount account, long timeoutMillis) throws RemotingException, InterruptedException {
        //构造请求消息
        Map<String,Object> pro = new HashMap<>();
        pro.put(HtpAttrType.ADMIN_CODE.name(), HtpAdminCode.ACL_ACCOUNT.name());
        pro.put(HtpAttrType.ADMIN_OPERATION.name(), HtpOperation.UPDATE_OP.name());
        pro.put(HtpAttrType.IS_UPDATE_SEC.name(), "1");
        //那么放入Attr的数据应该是: 多对象场景下的HtpObjList, 单对象场景下的Obj
        assembleData(account, pro);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("updateAccountSecret,accountInfo:[{}].---->BrokerAddr:[{}],[{}]", account,addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() == statusCode) {
            return AdminResult.success();
        }
        log.error("delete account secret from broker [{}] exception {}", addr,"Error codes :" + statusCode + "，Exception :"+ remark);
        return AdminResult.failure(statusCode, remark);
    }
}
