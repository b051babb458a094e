/*
 * Admin client that checks its arguments and forwards cluster, topic, namespace, account,
 * whitelist, consumer-group and broker-config operations to the client API of a shared client
 * instance. Most operations check their arguments first and turn any TLQClientException into a 400
 * AdminResult. They then require the RUNNING state, sometimes ask the broker or nameserver whether
 * it speaks HTP202, and finally send the request to the broker address or the chosen nameserver,
 * using the timeout held by the owning DefaultHTPAdmin. start registers this object under the
 * manager id and shutdown unregisters it. Message pull and test send build their own short-lived
 * consumer or producer instead of using the shared instance.
 */
package com.pelbevia.v2.client.tools.admin;

import com.pelbevia.v2.client.admin.AdminExtInner;
import com.pelbevia.v2.client.common.BrokerClusterInfo;
import com.pelbevia.v2.client.common.BrokerSelector;
import com.pelbevia.v2.client.common.CheckType;
import com.pelbevia.v2.client.common.ModeType;
import com.pelbevia.v2.client.common.NameServerAddressUtils;
import com.pelbevia.v2.client.common.ServiceState;
import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.consumer.PullResult;
import com.pelbevia.v2.client.consumer.common.ConsumeModel;
import com.pelbevia.v2.client.consumer.common.PullType;
import com.pelbevia.v2.client.consumer.impl.TLQPullConsumer;
import com.pelbevia.v2.client.exception.TLQBrokerException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.factory.TLQClientInstance;
import com.pelbevia.v2.client.factory.TLQClientManager;
import com.pelbevia.v2.client.message.Message;
import com.pelbevia.v2.client.message.TopicMapping;
import com.pelbevia.v2.client.producer.SendResult;
import com.pelbevia.v2.client.producer.TLQProducer;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.producer.TopicPublishInfo;
import com.pelbevia.v2.client.remoting.RPCHook;
import com.pelbevia.v2.client.remoting.body.BrokerAclAccount;
import com.pelbevia.v2.client.remoting.body.NsTopicGroup;
import com.pelbevia.v2.client.remoting.body.NsTopicGroups;
import com.pelbevia.v2.client.remoting.body.TopicGroup;
import com.pelbevia.v2.client.remoting.body.TopicNamespace;
import com.pelbevia.v2.client.remoting.common.NettyClientConfig;
import com.pelbevia.v2.client.remoting.enums.ResponseCode;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.v2.client.tools.admin.common.AdminResult;
import com.pelbevia.v2.client.tools.util.ServerUtil;
import com.pelbevia.v2.client.utils.Validators;
import com.pelbevia.v2.htp.client.proto.CommonHeader;
import com.pelbevia.v2.netty.channel.Channel;
import com.pelbevia.v2.protobuf.InvalidProtocolBufferException;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Keeps a small lifecycle state machine; nearly every public operation calls makeSureStateOK, so
 * start (or a successful checkLinkConnect) has to run before requests are sent.
 */
public class DefaultHTPAdminImpl implements AdminExtInner {
    private static Logger log = LoggerFactory.getLogger(DefaultHTPAdminImpl.class);
    /**
     * Moves CREATE_JUST to START_FAILED to RUNNING in start, and to SHUTDOWN_ALREADY in shutdown;
     * checkLinkConnect can also set it straight to RUNNING.
     */
    private ServiceState serviceState = ServiceState.CREATE_JUST;
    /**
     * Shared client instance, assigned by start or by checkLinkConnect; it is null until one of
     * them has run, and every forwarded request goes through its client API.
     */
    private TLQClientInstance mQClientFactory;
    private RPCHook rpcHook;
    //Timeout specified by client
    private long timeoutMillis = 20 * 1000;

    /**
     * Source of every per-request setting read here: manager id, broker address, nameserver
     * address, timeout, client id, password, network card and register type.
     */
    private DefaultHTPAdmin defaultHTPAdminExt;

    /**
     * Leaves rpcHook null and timeoutMillis at its 20 second default.
     */
    public DefaultHTPAdminImpl(DefaultHTPAdmin defaultHTPAdminExt) {
        this.defaultHTPAdminExt = defaultHTPAdminExt;
    }

    /**
     * Turns authority interception off on the owning DefaultHTPAdmin before storing the hook and
     * timeout.
     */
    public DefaultHTPAdminImpl(DefaultHTPAdmin defaultHTPAdminExt, RPCHook rpcHook, long timeoutMillis) {
        this.defaultHTPAdminExt = defaultHTPAdminExt;
        this.defaultHTPAdminExt.setAuthorityIntercept(false);
        this.rpcHook = rpcHook;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Only a CREATE_JUST instance can start; a second start from RUNNING, START_FAILED or
     * SHUTDOWN_ALREADY throws.
     */
    public void start(boolean startFactory,ClientConfig clientConfig) throws TLQClientException {
        switch (this.serviceState){
            case CREATE_JUST:
                log.info("The HTPAdmin [{}] start beginning.", this.defaultHTPAdminExt.getManagerId());
                // Marked START_FAILED before any work, so an exception from getting the client
                // instance leaves the state there and any later start is refused.
                this.serviceState = ServiceState.START_FAILED;

                // The instance comes from the process-wide manager, keyed by this admin object and
                // its register type, so other clients may share it.
                this.mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(this.defaultHTPAdminExt, this.defaultHTPAdminExt.getClientRegisterType());
                boolean registerOK = mQClientFactory.registerAdmin(this.defaultHTPAdminExt.getManagerId(), this);
                // A duplicate manager id is refused; resetting to CREATE_JUST lets the caller pick
                // another id and call start again.
                if(!registerOK){
                    this.serviceState = ServiceState.CREATE_JUST;
                    throw new TLQClientException("The HTPAdmin adminId[" + this.defaultHTPAdminExt.getManagerId() + "] has been created before, specify another name please.", null);
                }
                // With startFactory false the admin side of the instance is not started here, and
                // the instance must already be running for requests to go through.
                if(startFactory){
                    mQClientFactory.startAdmin();
                }
                log.info("the HTPAdmin [{}] start OK. ", this.defaultHTPAdminExt.getManagerId());
                //Shows is started.
                this.serviceState = ServiceState.RUNNING;
                break;
            case RUNNING:
            case START_FAILED:
            case SHUTDOWN_ALREADY:
                throw new TLQClientException("The HTPAdmin service state not OK, maybe started once, " + this.serviceState, null);
            default:
                // Runs only for a state not listed above; it unregisters and shuts down like
                // shutdown does.
                this.mQClientFactory.unregisterAdmin(this.defaultHTPAdminExt.getManagerId());
                this.mQClientFactory.shutdownAdmin();
                log.info("the HTPAdmin [{}] shutdown OK", this.defaultHTPAdminExt.getManagerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
        }
    }

    /**
     * Safe to call repeatedly: CREATE_JUST and SHUTDOWN_ALREADY do nothing, and RUNNING or
     * START_FAILED unregister the manager id, shut down the admin side and move to
     * SHUTDOWN_ALREADY.
     */
    public void shutdown() {
        switch (this.serviceState){
            case CREATE_JUST:
            case SHUTDOWN_ALREADY:
                break;
            default:
                mQClientFactory.unregisterAdmin(this.defaultHTPAdminExt.getManagerId());
                mQClientFactory.shutdownAdmin();
                log.info("the HTPAdmin [{}] shutdown OK", this.defaultHTPAdminExt.getManagerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
        }
    }

    /**
     * Arguments are checked before the state, so a bad name gives a 400 result even on an admin
     * that was never started, while a good name on such an admin throws.
     */
    public AdminResult createTopic(String topicName, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        try {
            Validators.checkTopic(topicName);
            Validators.checkDomain(domainName);
        } catch (TLQClientException e) {
            return AdminResult.failure(400, e.getErrorMessage());
        }
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl().createTopic(
                this.defaultHTPAdminExt.getBrokerAddr(),
                topicName, domainName,
                this.defaultHTPAdminExt.getTimeoutMillis());
    }


    /**
     * Every topic name must pass; the first invalid one stops the loop, and its message becomes
     * the 400 result, so nothing is sent.
     */
    public AdminResult deleteTopic(List<String> topicName,String domainName) throws RemotingException, InterruptedException, TLQClientException {
        try {
            for (String name : topicName) {
                Validators.checkTopic(name);
            }
            Validators.checkDomain(domainName);
        } catch (TLQClientException e) {
            return AdminResult.failure(400, e.getErrorMessage());
        }
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl().deleteTopic(
                this.defaultHTPAdminExt.getBrokerAddr(),
                topicName, domainName, this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Lists the topics of one namespace from the configured broker; the list overload below sends
     * all namespaces in one request.
     */
    public AdminResult fetchTopicListFromBroker(String nameSpace) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        try {
            Validators.checkDomain(nameSpace);
        } catch (TLQClientException e) {
            return AdminResult.failure(400, e.getErrorMessage());
        }

        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl().
                fetchTopicListFromBroker(
                        this.defaultHTPAdminExt.getBrokerAddr(),
                        nameSpace, this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Any namespace that fails validation rejects the whole list before the state check.
     */
    public AdminResult fetchTopicListFromBroker(List<String> namespaces) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {

        try {
            for (String namespace : namespaces) {
                Validators.checkDomain(namespace);
            }
        } catch (TLQClientException e) {
                return AdminResult.failure(400, e.getErrorMessage());
        }

        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl().
                fetchTopicListFromBroker(
                        this.defaultHTPAdminExt.getBrokerAddr(),
                        namespaces, this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Asks the nameserver picked by the client instance, not the broker.
     */
    public AdminResult fetchTopicListFromNameSrv(String clusterName, String domainName) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException {
        try {
            Validators.checkDomain(domainName);
            Validators.checkHtpCons(CheckType.CLUSTER_NAME_LEN, clusterName);
        } catch (TLQClientException e) {
            return AdminResult.failure(400, e.getErrorMessage());
        }

        this.makeSureStateOK();
        // Runs after the length check and the state check, so a blank clusterName that passes the
        // length check still gets a 400 result here, but only on a running admin.
        if (Validators.isEmpty(clusterName)) {
            return AdminResult.failure(400, "The clusterName is blank");
        }
        return this.mQClientFactory.getMQClientAPIImpl()
                .fetchTopicListFromNameSrv(this.mQClientFactory.getChooseNamesrvForAdmin(),
                        clusterName, domainName, this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Creates a namespace (zone) on the configured broker after the same domain check used by the
     * topic methods.
     */
    public AdminResult createZone(String nameSpace) throws RemotingException, InterruptedException, TLQClientException {
        try {
            Validators.checkDomain(nameSpace);
        } catch (TLQClientException e) {
            return AdminResult.failure(400, e.getErrorMessage());
        }
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl().createZone(this.defaultHTPAdminExt.getBrokerAddr(), nameSpace,
                this.defaultHTPAdminExt.getTimeoutMillis());
    }


    /**
     * Each namespace in the list is validated; one bad name rejects the whole request.
     */
    public AdminResult deleteZone(List<String> domainName) throws RemotingException, InterruptedException, TLQClientException {
        try {
            for (String name : domainName) {
                Validators.checkDomain(name);
            }
        } catch (TLQClientException e) {
            return AdminResult.failure(400, e.getErrorMessage());
        }

        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl().deleteZone(
                this.defaultHTPAdminExt.getBrokerAddr(),
                domainName, this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Returns a plain list, so a validation failure is rethrown as a TLQClientException with code
     * 400 instead of being wrapped in an AdminResult.
     */
    public List<BrokerClusterInfo> fetchBrokerListOrByClusterName(String clusterName) throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, InterruptedException, TLQClientException {
        try {
            Validators.checkHtpCons(CheckType.CLUSTER_NAME_LEN, clusterName);
        } catch (TLQClientException e) {
            throw new TLQClientException(400, e.getErrorMessage());
        }

        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .getBrokerCluster(this.mQClientFactory.getChooseNamesrvForAdmin(),
                        clusterName, this.defaultHTPAdminExt.getTimeoutMillis());
    }

    @Override
    public AdminResult deleteOfflineBrokerList(String clusterName, String brokerName, String raftId) throws RemotingException, InterruptedException, TLQClientException {
        // The version probe goes to the nameserver (false) and runs makeSureStateOK first, so on a
        // non-running admin this method throws before any argument is checked; an HTP202
        // nameserver gets SERVER_VER_LOW.
        if(isHTP202Version(false)){
            return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
        }

        try {
            // The blank check comes before the length check here, and a length failure also
            // carries the clusterName in the result.
            if(Validators.isEmpty(clusterName)){
                return AdminResult.failure(400, "The clusterName is blank");
            }
            Validators.checkHtpCons(CheckType.CLUSTER_NAME_LEN, clusterName);
        } catch (TLQClientException e) {
            return AdminResult.failure(400, e.getErrorMessage(),clusterName);
        }

        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .deleteOfflineBrokerList(this.mQClientFactory.getChooseNamesrvForAdmin(), clusterName, brokerName, raftId,
                        this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Needs no arguments; the chosen nameserver supplies the cluster names.
     */
    public AdminResult fetchClusterName() throws InterruptedException, RemotingTimeoutException, TLQClientException, RemotingSendRequestException, RemotingConnectException {
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .fetchClusterName(this.mQClientFactory.getChooseNamesrvForAdmin(), this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Validation failures are rethrown with code 400 because this method returns a list, not an
     * AdminResult.
     */
    public List<TopicBrokerInfo> queryTopicRouteInfo(String clusterName, String namespace, String topic) throws RemotingException, TLQClientException, InterruptedException {
        try {
            Validators.checkHtpCons(CheckType.CLUSTER_NAME_LEN, clusterName);
            Validators.checkDomain(namespace);
            Validators.checkTopic(topic);
        } catch (TLQClientException e) {
            throw new TLQClientException(400, e.getErrorMessage());
        }

        this.makeSureStateOK();
        // The last argument, 1, is passed unchanged to TopicMapping.getTopicMapping.
        TopicMapping topicMapping = TopicMapping.getTopicMapping(clusterName, namespace, topic, 1);
        TopicPublishInfo topicRouteInfoFromNameServer = this.mQClientFactory.getMQClientAPIImpl()
                .getTopicRouteInfoFromNameServer(this.mQClientFactory.getChooseNamesrvForAdmin(),
                        this.defaultHTPAdminExt.getClientId(), topicMapping, this.defaultHTPAdminExt.getTimeoutMillis());
        // A null or non-ok route answer yields an empty list, not an exception, so callers cannot
        // tell "no route" from "failed lookup".
        if (topicRouteInfoFromNameServer != null && topicRouteInfoFromNameServer.ok()) {
            List<TopicBrokerInfo> topicBrokerInfos = topicRouteInfoFromNameServer.getTopicBrokerInfos();
            for (TopicBrokerInfo broker : topicBrokerInfos) {
                String ip = broker.getIp();
                // Drops an IPv6 zone suffix in place on each returned broker, e.g. "fe80::1%eth0"
                // becomes "fe80::1"; the same objects are then returned.
                if (ip.contains("%")) {
                    broker.setIp(ip.split("%")[0]);
                }
            }
            return topicRouteInfoFromNameServer.getTopicBrokerInfos();
        }
        return new ArrayList<>();
    }

    /**
     * Asks the configured broker for its namespaces; there is no argument to validate.
     */
    public AdminResult fetchNamespaceFromBroker() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .fetchNamespaceFromBroker(this.defaultHTPAdminExt.getBrokerAddr(), this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Unlike fetchTopicListFromNameSrv, a length failure here puts the clusterName into the
     * failure result.
     */
    public AdminResult fetchNamespaceFromNameserver(String clusterName) throws RemotingException, TLQClientException, InterruptedException {
        try {
            Validators.checkHtpCons(CheckType.CLUSTER_NAME_LEN, clusterName);
        } catch (TLQClientException e) {
            return AdminResult.failure(400, e.getErrorMessage(),clusterName);
        }
        this.makeSureStateOK();
        // Same ordering as fetchTopicListFromNameSrv: blank is only detected after the state check
        // has passed.
        if (Validators.isEmpty(clusterName)) {
            return AdminResult.failure(400, "The clusterName is blank");
        }
        return this.mQClientFactory.getMQClientAPIImpl()
                .fetchNamespaceFromNameserver(
                        this.mQClientFactory.getChooseNamesrvForAdmin(),
                        clusterName, this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * The state is checked before the password rule, so this method throws on a non-running admin
     * instead of returning a 400 result.
     */
    public AdminResult createAccountToBroker(String userName, String password) throws RemotingException, TLQClientException, InterruptedException {
        this.makeSureStateOK();

        // String.matches must match the whole password against ServerUtil.MM_RULE; the message
        // shown on failure describes the rule.
        if (!password.matches(ServerUtil.MM_RULE)) {
            return AdminResult.failure(400, "The password must be 8~20 characters long, and must contain numbers, letters (not case-sensitive), and special characters!@#$%^&*._");
        }
        // The limit counts Java chars of the user name; a null name is rejected here.
        if (userName == null || userName.length() > 128) {
            return AdminResult.failure(400, "The account length exceeds the limit, up to a maximum of 128 bytes");
        }

        return this.mQClientFactory.getMQClientAPIImpl()
                .createAccountToBroker(this.defaultHTPAdminExt.getBrokerAddr(), userName, password,
                        this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * This overload sends a whole BrokerAclAccount and is refused with SERVER_VER_LOW by a broker
     * that reports HTP202.
     */
    @Override
    public AdminResult createAccountToBroker(BrokerAclAccount aclAccount) throws RemotingException, TLQClientException, InterruptedException {
        this.makeSureStateOK();
        if(isHTP202Version(true)){
            return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
        }

        // The same password rule and user-name limit as the string overload, applied to the fields
        // of the account.
        if (!aclAccount.getPassword().matches(ServerUtil.MM_RULE)) {
            return AdminResult.failure(400, "The password must be 8~20 characters long, and must contain numbers, letters (not case-sensitive), and special characters!@#$%^&*._");
        }
        if (aclAccount.getUserName() == null || aclAccount.getUserName().length() > 128) {
            return AdminResult.failure(400, "The account length exceeds the limit, up to a maximum of 128 bytes");
        }

        return this.mQClientFactory.getMQClientAPIImpl()
                .createAccountToBroker(this.defaultHTPAdminExt.getBrokerAddr(), aclAccount,
                        this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * A broker that is not HTP202 gets the overload with the extra argument 1; an HTP202 broker
     * gets the overload without it.
     */
    public AdminResult queryAccountInfoFromBroker() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        this.makeSureStateOK();
        if(!isHTP202Version(true)){
            return this.mQClientFactory.getMQClientAPIImpl()
                    .queryAccountInfoFromBroker(this.defaultHTPAdminExt.getBrokerAddr(), this.defaultHTPAdminExt.getTimeoutMillis(),1);
        }
        return this.mQClientFactory.getMQClientAPIImpl()
                .queryAccountInfoFromBroker(this.defaultHTPAdminExt.getBrokerAddr(), this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * The user names are sent to the broker without any local check.
     */
    public AdminResult deleteAccountFromBroker(List<String> userName) throws RemotingException, TLQClientException, InterruptedException {
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .deleteAccountFromBroker(this.defaultHTPAdminExt.getBrokerAddr(), userName,
                        this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Changing a password uses the same rules as account creation, with the state check first.
     */
    @Override
    public AdminResult updateAccountSecret(String userName, String newPassword) throws RemotingException, TLQClientException, InterruptedException {
        this.makeSureStateOK();
        if (!newPassword.matches(ServerUtil.MM_RULE)) {
            return AdminResult.failure(400, "The password must be 8~20 characters long, and must contain numbers, letters (not case-sensitive), and special characters!@#$%^&*._");
        }
        if (userName == null || userName.length() > 128) {
            return AdminResult.failure(400, "The account length exceeds the limit, up to a maximum of 128 bytes");
        }

        return this.mQClientFactory.getMQClientAPIImpl()
                .updateAccountSecret(this.defaultHTPAdminExt.getBrokerAddr(), userName, newPassword,
                        this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Sends the full account through the updateAccountSecret overload; HTP202 brokers are refused
     * before the fields are checked.
     */
    @Override
    public AdminResult updateAccountInfo(BrokerAclAccount aclAccount) throws RemotingException, TLQClientException, InterruptedException {
        this.makeSureStateOK();
        if(isHTP202Version(true)){
            return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
        }
        if (!aclAccount.getPassword().matches(ServerUtil.MM_RULE)) {
            return AdminResult.failure(400, "The password must be 8~20 characters long, and must contain numbers, letters (not case-sensitive), and special characters!@#$%^&*._");
        }
        if (aclAccount.getUserName() == null || aclAccount.getUserName().length() > 128) {
            return AdminResult.failure(400, "The account length exceeds the limit, up to a maximum of 128 bytes");
        }

        return this.mQClientFactory.getMQClientAPIImpl()
                .updateAccountSecret(this.defaultHTPAdminExt.getBrokerAddr(), aclAccount,
                        this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Reads the broker's address whitelist; nothing to validate.
     */
    public AdminResult whiteAddrList() throws RemotingException, TLQClientException, InterruptedException {
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .whiteAddrList(this.defaultHTPAdminExt.getBrokerAddr(), this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * The address is passed through without the IP checks used by createWhiteAddr.
     */
    public AdminResult delWhiteAddr(String whiteAddr) throws RemotingException, TLQClientException, InterruptedException {
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .delWhiteAddr(this.defaultHTPAdminExt.getBrokerAddr(), whiteAddr,
                        this.defaultHTPAdminExt.getTimeoutMillis());
    }

    public AdminResult createWhiteAddr(String whiteAddr) throws RemotingException, TLQClientException, InterruptedException {
        for(String addr:whiteAddr.split(",")){
            if (!(Validators.isValidIPv4(addr) || Validators.isValidIPv6(addr) || Validators.isValidIPv4Comm(addr))) {
                // The first bad entry is returned in the failure data, and nothing is sent.
                return AdminResult.failure(400, "The IP address parameter is invalid!",addr);
            }
        }
        this.makeSureStateOK();
        // The original comma-separated string is sent unchanged once all of its entries pass.
        return this.mQClientFactory.getMQClientAPIImpl()
                .createWhiteAddr(this.defaultHTPAdminExt.getBrokerAddr(), whiteAddr,
                        this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Lists the consumer groups of one topic in one namespace from the configured broker.
     */
    public AdminResult consumerGroupList(String topic,String nameSpace) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        try {
            Validators.checkTopic(topic);
            Validators.checkDomain(nameSpace);
        } catch (TLQClientException e) {
            return AdminResult.failure(400, e.getErrorMessage());
        }
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl().consumerGroupList(this.defaultHTPAdminExt.getBrokerAddr(),topic,nameSpace,
                this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Batch form: every topic and namespace pair is checked before the state, then HTP202 brokers
     * are refused.
     */
    public AdminResult consumerGroupList(List<TopicNamespace> topicNamespaces) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        try {
            for(TopicNamespace topicNamespace:topicNamespaces){
                Validators.checkTopic(topicNamespace.getTopic());
                Validators.checkDomain(topicNamespace.getNamespace());
            }
        } catch (TLQClientException e) {
            return AdminResult.failure(400, e.getErrorMessage());
        }

        this.makeSureStateOK();
        if (isHTP202Version(true)) {
            return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
        }
        return this.mQClientFactory.getMQClientAPIImpl().consumerGroupList(this.defaultHTPAdminExt.getBrokerAddr(),topicNamespaces,
                this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Every group name must pass the GROUP_LEN check as well as the topic and namespace checks.
     */
    public AdminResult delConsumerGroup(String topic,String nameSpace,List<String> groupNameList) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        try {
            Validators.checkTopic(topic);
            Validators.checkDomain(nameSpace);
            for(String groupName:groupNameList){
                Validators.checkHtpCons(CheckType.GROUP_LEN, groupName);
            }
        } catch (TLQClientException e) {
            return AdminResult.failure(400, e.getErrorMessage());
        }

        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl().delConsumerGroup(this.defaultHTPAdminExt.getBrokerAddr(),topic,nameSpace,groupNameList,
                this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Same checks as delConsumerGroup; the broker reports progress for the listed groups of one
     * topic.
     */
    public AdminResult queryConsumerGroupProgress(String topic,String nameSpace,List<String> groupNameList) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        try {
            Validators.checkTopic(topic);
            Validators.checkDomain(nameSpace);
            for(String groupName:groupNameList){
                Validators.checkHtpCons(CheckType.GROUP_LEN, groupName);
            }
        } catch (TLQClientException e) {
            return AdminResult.failure(400, e.getErrorMessage());
        }

        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl().queryConsumerGroupProgress(this.defaultHTPAdminExt.getBrokerAddr(),topic,nameSpace,
                groupNameList,this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Nested batch: each namespace, then each of its topics, then each group name is validated in
     * that order.
     */
    public AdminResult queryConsumerGroupProgress(List<NsTopicGroups> nsTopicGroupsList) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {

        try {
            for(NsTopicGroups nsTopicGroups:nsTopicGroupsList){
                Validators.checkDomain(nsTopicGroups.getNamespace());
                // A namespace entry with no topics is rejected with its own message, since the
                // inner loop would otherwise check nothing.
                if(nsTopicGroups.getTopicGroupList().isEmpty()){
                    throw new TLQClientException("The specified Topic is blank",null);
                }
                for(TopicGroup topicGroup:nsTopicGroups.getTopicGroupList()){
                    Validators.checkTopic(topicGroup.getTopicName());
                    for(String groupName:topicGroup.getGroupName()){
                        Validators.checkHtpCons(CheckType.GROUP_LEN, groupName);
                    }
                }
            }
        } catch (TLQClientException e) {
            return AdminResult.failure(400, e.getErrorMessage());
        }

        this.makeSureStateOK();
        // Only brokers that are not HTP202 receive the batch request; an HTP202 broker gets
        // SERVER_VER_LOW.
        if(!isHTP202Version(true)){
            return this.mQClientFactory.getMQClientAPIImpl().queryConsumerGroupProgress(this.defaultHTPAdminExt.getBrokerAddr(),nsTopicGroupsList,
                    this.defaultHTPAdminExt.getTimeoutMillis());
        }
        return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
    }

    public AdminResult resetConsumerOffset(String topic,String nameSpace,String groupName,long offset) throws InterruptedException, RemotingException, TLQClientException {

        try {
            Validators.checkTopic(topic);
            Validators.checkDomain(nameSpace);
            Validators.checkHtpCons(CheckType.GROUP_LEN, groupName);
            // Only the two marker offsets 0 and -1 pass; any other value, e.g. 100, gives a 400
            // result before the state check.
            if(!((offset == 0) || (offset == -1))){
                throw new TLQClientException("offset only supported now '0' and '-1'(-1:end 0:first)",null);
            }
        } catch (TLQClientException e) {
            return AdminResult.failure(400, e.getErrorMessage());
        }

        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl().resetConsumerOffset(this.defaultHTPAdminExt.getBrokerAddr(),topic,nameSpace,groupName,offset,
                this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * The state is checked first, then ServerUtil.checkBrokerConfig screens the properties
     * locally; a rejected set returns BROKER_PARAM_VALID_FAIL without contacting the broker.
     */
    public AdminResult updateBrokerConfig(Properties properties) throws RemotingException, InterruptedException, TLQClientException {

        this.makeSureStateOK();
        if(!ServerUtil.checkBrokerConfig(properties)){
            return AdminResult.failure(ResponseCode.BROKER_PARAM_VALID_FAIL);
        }

        return this.mQClientFactory.getMQClientAPIImpl().updateBrokerConfig(this.defaultHTPAdminExt.getBrokerAddr(),properties,
                this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Reads the broker's current configuration; no arguments.
     */
    public AdminResult getBrokerConfig() throws RemotingException, InterruptedException, TLQClientException, InvalidProtocolBufferException {

        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl().getBrokerConfig(this.defaultHTPAdminExt.getBrokerAddr(),
                this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * version stays null for an HTP202 broker and is set to 1 otherwise, and it is passed through
     * as the last argument of the request.
     */
    public AdminResult statisticsMessage(String nameSpace, List<String> topicName) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        Integer version = null;
        try {
            // isHTP202Version throws a TLQClientException when the admin is not running, and
            // because the call sits in this try block, that case comes back as a 400 result and
            // not as a thrown exception.
            if(isHTP202Version(true)){
                // Namespace and topic names are validated only on the HTP202 path; on the other
                // path they are sent unchecked.
                Validators.checkDomain(nameSpace);
                for(String topic:topicName){
                    Validators.checkTopic(topic);
                }
            }else{
                version = 1;
            }
        } catch (TLQClientException e) {
            return AdminResult.failure(400, e.getErrorMessage());
        }

        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .statisticsMessage(
                        this.defaultHTPAdminExt.getBrokerAddr(), nameSpace, topicName,
                        this.defaultHTPAdminExt.getTimeoutMillis(),
                        version);
    }

    /**
     * Both filters are optional, but a topic without a namespace is refused; neither, or a
     * namespace alone, is allowed.
     */
    public AdminResult statisticsScheduledMessage(String namespace, String topicName)
            throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException{

        try {
            // HTP202 brokers are refused first. As in statisticsMessage, a non-running admin
            // surfaces here as a 400 result, because the probe's exception is caught below.
            if(isHTP202Version(true)){
                return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
            }
            if(Validators.isNotEmpty(namespace)){
                Validators.checkDomain(namespace);
            }
            if(Validators.isNotEmpty(topicName)){
                Validators.checkTopic(topicName);
            }
            // Runs after the individual checks, so a malformed topic reports its own error before
            // this pairing rule is applied.
            if(Validators.isEmpty(namespace)&&Validators.isNotEmpty(topicName)){
                return AdminResult.failure(400, "Topic with a value namespace without a value are not allowed");
            }
        } catch (TLQClientException e) {
            return AdminResult.failure(400, e.getErrorMessage());
        }

        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl().
                statisticsScheduledMessage(this.defaultHTPAdminExt.getBrokerAddr(),namespace,topicName,
                this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * The delivery time bounds are passed to the broker without any local check of their order or
     * range.
     */
    public AdminResult queryScheduledMsg(String namespace, String topicName, long startDeliveryTime, long endDeliveryTime,
                                                int num)throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException{

        try {
            if(isHTP202Version(true)){
                return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
            }
            if(Validators.isNotEmpty(namespace)){
                Validators.checkDomain(namespace);
            }
            if(Validators.isNotEmpty(topicName)){
                Validators.checkTopic(topicName);
            }
            if(Validators.isEmpty(namespace)&&Validators.isNotEmpty(topicName)){
                return AdminResult.failure(400, "Topic with a value namespace without a value are not allowed");
            }
            // Only negative counts are rejected here; 0 passes this check and is sent as given.
            if(num<0){
                throw new TLQClientException("The query num must be > 0",null);
            }
        } catch (TLQClientException e) {
            return AdminResult.failure(400, e.getErrorMessage());
        }

        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl().
                queryScheduledMsg(this.defaultHTPAdminExt.getBrokerAddr(),namespace,topicName,startDeliveryTime,endDeliveryTime,num,
                        this.defaultHTPAdminExt.getTimeoutMillis());
    }

    //Pulls messages from the configured broker through a temporary pull consumer
    public PullResult queryMessageByTopicAndBroker(String nameSpace,String topicName, String clusterName, int minOffset, int maxNum) throws RemotingException, InterruptedException, TLQClientException, IOException, TLQBrokerException {
        BrokerSelector brokerSelector = new BrokerSelector();
        String brokerAddr = this.defaultHTPAdminExt.getBrokerAddr();
        if (!brokerAddr.contains("tcp://")) {
            brokerAddr = "tcp://" + brokerAddr;
        }
        brokerSelector.setBrokerAddr(brokerAddr);
        // Does not call makeSureStateOK; when no client instance exists yet, the configured
        // nameserver address is used instead of the chosen one.
        TLQPullConsumer consumer = new TLQPullConsumer();
        String nameserverAddr = this.defaultHTPAdminExt.getNamesrvAddr();
        if(mQClientFactory != null){
            nameserverAddr = this.mQClientFactory.getChooseNamesrvForAdmin();
        }
        // Strips an IPv6 zone: "fe80::1%eth0:9876" splits at the last ':' into "fe80::1%eth0" and
        // "9876", giving "fe80::1:9876", and "fe80::1" becomes the client IP.
        if(nameserverAddr.contains("%")) {
            int i = nameserverAddr.lastIndexOf(":");
            String ip = nameserverAddr.substring(0, i);
            String port = nameserverAddr.substring(i + 1);
            String[] split = ip.split("%");
            nameserverAddr = split[0] + ":" + port;
            consumer.setClientIP(split[0]);
        }
        if (!nameserverAddr.contains("tcp://")) {
            nameserverAddr = Arrays.stream(nameserverAddr.split(",")).map(part -> "tcp://" + part).collect(Collectors.joining(","));
        }
        consumer.setNamesrvAddr(nameserverAddr);
        consumer.subscribe(topicName);
        consumer.setNamespace(nameSpace);
        consumer.setModeType(ModeType.TOPIC);
        if(Validators.isNotEmpty(clusterName)){
            consumer.setCluster(clusterName);
        }
        // An offset-based broadcasting pull under a fixed system group, so reading messages this
        // way does not share progress with real consumer groups.
        consumer.setPullType(PullType.PullOffset);
        consumer.setConsumeModel(ConsumeModel.BROADCASTING);
        consumer.setConsumerGroup("DEFAULT_SYSTEM_GROUP");
        String password = this.defaultHTPAdminExt.getPassword();
        // Credentials are set only when a password is configured, and the user name is always
        // "admin".
        if(password!=null){
            consumer.setUsername("admin");
            consumer.setPassword(password);
        }
        // The consumer's pull timeout is 60 s and its connect timeout 30 s, while the single pull
        // below waits up to 30 s.
        consumer.setPullTimeoutMs(60 * 1000L);
        consumer.setConnectTimeoutMills(30 * 1000L);

        // start comes before the try, so the finally block only covers the pull itself; once
        // started, the consumer is shut down whether the pull returns or throws.
        consumer.start();
        try {
            return consumer.pullMessage(brokerSelector, PullType.PullOffset, minOffset, maxNum, 30 * 1000L);
        } finally {
            consumer.shutdown();
        }
    }

    //Sends a single message through a temporary producer
    public SendResult sendTestMessage(String nameSpace,String topicName, String body,String clusterName) throws Exception {
        // The whole body, including start, is in the try, so the producer is shut down even when
        // address setup or start fails.
        TLQProducer producer = new TLQProducer();

        try {
            String nameserverAddr = this.defaultHTPAdminExt.getNamesrvAddr();
            if(mQClientFactory != null){
                nameserverAddr = this.mQClientFactory.getChooseNamesrvForAdmin();
            }
            if(nameserverAddr.contains("%")){
                int i = nameserverAddr.lastIndexOf(":");
                String ip = nameserverAddr.substring(0, i);
                String port = nameserverAddr.substring(i + 1);
                String[] split = ip.split("%");
                nameserverAddr = split[0] + ":" + port;
                producer.setClientIP(split[0]);
            }
            if (!nameserverAddr.contains("tcp://")) {
                nameserverAddr = Arrays.stream(nameserverAddr.split(",")).map(part -> "tcp://"+part).collect(Collectors.joining(","));
            }
            producer.setNamesrvAddr(nameserverAddr);
            producer.setNamespace(nameSpace);
            producer.setModeType(ModeType.TOPIC);
            if(Validators.isNotEmpty(clusterName)){
                producer.setCluster(clusterName);
            }
            String password = this.defaultHTPAdminExt.getPassword();
            // As with the pull consumer, a configured password is sent with the fixed user name
            // "admin".
            if(password!=null){
                producer.setUsername("admin");
                producer.setPassword(password);
            }
            producer.start();
            Message msg= new Message();
            msg.setTopic(topicName);
            // String.getBytes() encodes the body with the platform default charset, so the stored
            // bytes depend on the JVM's settings.
            msg.setBody(body.getBytes());
            // Waits up to 30 s for the send and returns the broker's result; the producer is shut
            // down afterwards.
            SendResult result = producer.send(msg,30*1000L);
            return result;
        } finally {
            producer.shutdown();
        }
    }

    /**
     * The licence information comes from the chosen nameserver, not from the broker.
     */
    public AdminResult getLicenseInfo() throws TLQClientException, RemotingException, InvalidProtocolBufferException, InterruptedException {
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl()
                .getLicenseInfo(this.mQClientFactory.getChooseNamesrvForAdmin(),
                        this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Works without start: it gets or creates the shared instance itself, so it can be the first
     * call made on this admin.
     */
    public AdminResult checkLinkConnect(String remoteAddr) throws TLQClientException {
        TLQClientInstance tlqClientInstance = TLQClientManager.getInstance().getOrCreateMQClientInstance(this.defaultHTPAdminExt, this.defaultHTPAdminExt.getClientRegisterType());
        try {
            // A 1 s connect timeout is set for the probe; the config object belongs to the shared
            // instance, so the change is seen by every user of it.
            setConnectTimeoutMillis(1000, tlqClientInstance);
            // On a non-running admin this starts the client API, adopts the instance and marks the
            // admin RUNNING, so later calls pass makeSureStateOK without a manager id having been
            // registered.
            if (this.serviceState != ServiceState.RUNNING) {
                tlqClientInstance.getMQClientAPIImpl().start();
                this.mQClientFactory = tlqClientInstance;
                this.serviceState = ServiceState.RUNNING;
            }
            String netWorkCard = this.defaultHTPAdminExt.getNetWorkCard();
            // The remote address is resolved against the configured network card before
            // connecting.
            String realAddr = NameServerAddressUtils.nameServerAddressIP(remoteAddr,netWorkCard);
            Channel channel = tlqClientInstance.getMQClientAPIImpl().getAndCreateConnection(realAddr);
            // Once a connection attempt has returned, the connect timeout is set to 3 s for later
            // use.
            setConnectTimeoutMillis(3000, tlqClientInstance);

            // -1 means no active channel was obtained; -2 below means the connect attempt threw or
            // was interrupted. Both results carry the client API as data, as the success result
            // does.
            if (channel == null || !channel.isActive()) {
                return AdminResult.failure(-1, "The connection failed", tlqClientInstance.getMQClientAPIImpl());
            }
            return AdminResult.success(tlqClientInstance.getMQClientAPIImpl());

        } catch (RemotingConnectException | InterruptedException e) {
            return AdminResult.failure(-2, e.getMessage(), tlqClientInstance.getMQClientAPIImpl());
        }
    }

    /**
     * Reads the broker's resource figures; HTP202 brokers are refused after the state check.
     */
    @Override
    public AdminResult brokerResourceMoni() throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        this.makeSureStateOK();
        if(isHTP202Version(true)){
            return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
        }
        return this.mQClientFactory.getMQClientAPIImpl().brokerResourceMoni(
                this.defaultHTPAdminExt.getBrokerAddr(), this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Unlike most methods, the state and version checks come before validation, so a non-running
     * admin throws even when the list is invalid.
     */
    public AdminResult queryConsumerStats(List<NsTopicGroup> nsTopicGroupList) throws InterruptedException, RemotingException, TLQClientException {
        this.makeSureStateOK();
        if(isHTP202Version(true)){
            return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
        }
        // Each entry must have a valid namespace, topic and group; the first failure returns at
        // once with its message.
        for (NsTopicGroup nsTopicGroup: nsTopicGroupList) {
            try {
                Validators.checkDomain(nsTopicGroup.getNamespace());
                Validators.checkTopic(nsTopicGroup.getTopic());
                Validators.checkHtpCons(CheckType.GROUP_LEN, nsTopicGroup.getGroup());
            } catch (TLQClientException e) {
                return AdminResult.failure(400, e.getErrorMessage());
            }
        }

        return this.mQClientFactory.getMQClientAPIImpl().queryConsumerStats(
                this.defaultHTPAdminExt.getBrokerAddr(),nsTopicGroupList,
                this.defaultHTPAdminExt.getTimeoutMillis());
    }

    public AdminResult queryProducerAndConsumerClient(List<String> clientIds) throws InterruptedException, RemotingException, TLQClientException {
        this.makeSureStateOK();
        if(isHTP202Version(true)){
            return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
        }
        // A null or empty list skips validation and is forwarded as is.
        if(clientIds != null && !clientIds.isEmpty()){
            for (String clientId:clientIds){
                try {
                    String afterAt = clientId.substring(clientId.indexOf("@") + 1);
                    Validators.checkClientId(afterAt);
                } catch (TLQClientException e) {
                    return AdminResult.failure(400, e.getErrorMessage());
                }
            }
        }
        return this.mQClientFactory.getMQClientAPIImpl().queryProducerAndConsumerClient(
                this.defaultHTPAdminExt.getBrokerAddr(),clientIds,
                this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Asks the configured broker for its protocol header, using the given request code.
     */
    public CommonHeader.HtpProtocol getBrokerProtocolVersion(int code) throws TLQClientException, RemotingException, InvalidProtocolBufferException, InterruptedException {
        this.makeSureStateOK();
        return this.mQClientFactory.getMQClientAPIImpl().getBrokerProtocolVersion(code,
                this.defaultHTPAdminExt.getBrokerAddr(), this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * true selects the broker and false the chosen nameserver; a true result makes the callers
     * above refuse or switch their request. Because it checks the state first, calling it on a
     * non-running admin throws.
     */
    public boolean isHTP202Version(boolean isBroker) throws TLQClientException, RemotingException, InterruptedException {
        this.makeSureStateOK();
        if(isBroker){
            return this.mQClientFactory.getMQClientAPIImpl().isHTP202Broker(
                    this.defaultHTPAdminExt.getBrokerAddr(), this.defaultHTPAdminExt.getTimeoutMillis());
        }
        return this.mQClientFactory.getMQClientAPIImpl().isHTP202Nameserver(
                this.mQClientFactory.getChooseNamesrvForAdmin(), this.defaultHTPAdminExt.getTimeoutMillis());
    }

    /**
     * Only RUNNING passes; the thrown message includes the current state.
     */
    private void makeSureStateOK() throws TLQClientException {
        if (this.serviceState != ServiceState.RUNNING) {
            throw new TLQClientException("The HTPAdmin service state not OK, " + this.serviceState, null);
        }
    }

    /**
     * Delegates to the client instance, so it needs start or checkLinkConnect to have assigned one
     * first; the two getters below work the same way.
     */
    public int getInFlightAsyncRequestsNum() {
        return mQClientFactory.getInFlightAsyncRequestsNum();
    }

    public int getMaxInFlightAsyncRequestsNum() {
        return mQClientFactory.getMaxInFlightAsyncRequestsNum();
    }

    public int getInFlightRequestsNum() {
        return mQClientFactory.getInFlightRequestsNum();
    }

    /**
     * Changes the connect timeout on the Netty config held by the given instance, which later
     * connections made through that instance then use.
     */
    private void setConnectTimeoutMillis(int timeoutMillis, TLQClientInstance tlqClientInstance){

        NettyClientConfig nettyClientConfig = tlqClientInstance.getNettyClientConfig();
        nettyClientConfig.setConnectTimeoutMillis(timeoutMillis);
    }

}
