/*
 * Implements the administrative operations by sending requests to every broker of the configured
 * cluster through a shared client instance. start moves the service state from CREATE_JUST to
 * RUNNING after registering with that instance, and each broker-facing operation first validates
 * its arguments and then checks that the state is RUNNING. Write operations send the same request
 * to each address from getBrokerAddr and report success if any broker succeeds, while queries
 * merge the per-broker topic or domain names into sets. Cluster name and timeout are read from the
 * owning TLQManager.
 */
package com.pelbevia.client.admin;

import com.pelbevia.client.admin.common.ClientMsgInfo;
import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.CheckType;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.common.TopicType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.remoting.body.TopicInfo;
import com.pelbevia.client.remoting.body.TopicList;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.utils.Validators;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.google.protobuf.InvalidProtocolBufferException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 管理端功能实现类
 */
@Deprecated
public class TLQManagerImpl implements AdminExtInner {

    private static Logger log = LoggerFactory.getLogger(TLQManagerImpl.class);
    /**
     * 服务状态
     */
    private ServiceState serviceState = ServiceState.CREATE_JUST;
    /**
     * 具体通信和协议处理的核心类
     */
    private TLQClientInstance mQClientFactory;
    /**
     * 管理端标准接口实现类
     */
    private TLQManager tlqManager;

    /**
     * 构造函数
     */
    public TLQManagerImpl(TLQManager tlqManager) {
        // The owning facade also acts as the configuration, and authority interception is turned
        // off on it here, before start hands it to the client manager.
        this.tlqManager = tlqManager;
        this.tlqManager.setAuthorityIntercept(false);
    }

    /**
     * 启动管理端客户端
     *
     * @param startFactory
     */
    public void start(boolean startFactory, ClientConfig clientConfig) throws TLQClientException {
        switch (this.serviceState) {
            case CREATE_JUST:
                log.info("The TLQManager [{}] start beginning.", this.tlqManager.getManagerId());
                // The state is set to START_FAILED before any work, so if obtaining, registering
                // or starting the client instance throws, later calls to start are rejected
                // instead of repeating a partial start.
                this.serviceState = ServiceState.START_FAILED;
                //获取mQClientFactory,为同一单例
                this.mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(this.tlqManager, tlqManager.getClientRegisterType());

                // Registration fails when an admin is already registered under the same manager id
                // in the shared instance.
                boolean registerOk = mQClientFactory.registerAdmin(tlqManager.getManagerId(), this);

                if (!registerOk) {
                    // Only this failure path restores CREATE_JUST, so start can be called again
                    // once the conflicting registration is gone.
                    this.serviceState = ServiceState.CREATE_JUST;
                    throw new TLQClientException("The TLQManager adminId[" + tlqManager.getManagerId()
                        + "] has been created before, specify another name please."
                        , null);
                }

                // With false, the admin is registered but the client instance is not started here.
                if (startFactory) {
                    mQClientFactory.startAdmin();
                }
                log.info("the TLQManager [{}] start OK. ", this.tlqManager.getManagerId());
                this.serviceState = ServiceState.RUNNING;
                break;
            // A second start, a start after a failed start, or a start after shutdown is always an
            // error.
            case RUNNING:
            case START_FAILED:
            case SHUTDOWN_ALREADY:
                throw new TLQClientException("The TLQManager service state not OK, maybe started once, "
                    + this.serviceState
                    , null);
            default:
                this.mQClientFactory.unregisterAdmin(tlqManager.getManagerId());
                this.mQClientFactory.shutdownAdmin();
                log.info("the TLQManager [{}] shutdown OK", this.tlqManager.getManagerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
        }
    }

    /**
     * 关闭管理端客户端
     */
    public void shutdown() {
        // Shutting down before start or a second time does nothing; from RUNNING or START_FAILED
        // it unregisters the manager id and stops the admin side of the client instance.
        switch (this.serviceState) {
            case CREATE_JUST:
                break;
            case SHUTDOWN_ALREADY:
                break;
            default:
                this.mQClientFactory.unregisterAdmin(tlqManager.getManagerId());
                this.mQClientFactory.shutdownAdmin();
                log.info("the HTPAdmin [{}] shutdown OK", this.tlqManager.getManagerId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
        }
    }

    /**
     * Asks the name server chosen for admin use for the brokers of the configured cluster, then
     * turns each broker's config into "ip:port"; for example ip "h1" and port 1000 become
     * "h1:1000".
     */
    private List<String> getBrokerAddr() throws RemotingSendRequestException, RemotingConnectException, RemotingTimeoutException, TLQClientException, InterruptedException {
        List<BrokerClusterInfo> brokerCluster = this.mQClientFactory.getMQClientAPIImpl().getBrokerCluster(this.mQClientFactory.getChooseNamesrvForAdmin(), tlqManager.getCluster(), tlqManager.getSendTimeout());
        return brokerCluster.stream().map(broker -> broker.getBrokerConfigInfo().getIp()+":" + broker.getBrokerConfigInfo().getPort()).collect(Collectors.toList());
    }

    /**
     * 创建topic
     *
     * @param topicName
     * @param topicType
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    public boolean createTopic(String topicName, TopicType topicType, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        // The blank check runs before the topic format check and before the state check, so
        // argument errors are reported even when the manager is not running.
        checkTopicOrZone(topicName);
        Validators.checkTopic(topicName);
        makeSureStateOK();
        List<String> brokerAddr = getBrokerAddr();
        // result starts false and becomes true once any broker reports success: with three brokers
        // where only one succeeds the method returns true, and with no brokers it returns false.
        // Every broker is contacted even after a success.
        boolean result = false;
        for (String addr : brokerAddr) {
            boolean success = this.mQClientFactory.getMQClientAPIImpl().createTopic(addr, topicName, domainName, this.tlqManager.getSendTimeout()).isSuccess();
            if(success){
                result = true;
            }
        }
        return result;
    }

    /**
     * 删除topic
     *
     * @param topicName
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    public boolean deleteTopic(String topicName, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        checkTopicOrZone(topicName);
        checkTopicOrZone(domainName);
        makeSureStateOK();
        List<String> brokerAddr = getBrokerAddr();
        boolean result = false;
        for (String addr : brokerAddr) {
            // The delete request takes a list, so the single topic is wrapped in a one-element
            // list.
            boolean success = this.mQClientFactory.getMQClientAPIImpl().deleteTopic(addr, Collections.singletonList(topicName), domainName, this.tlqManager.getSendTimeout()).isSuccess();
            if(success){
                result = true;
            }
        }
        return result;
    }

    /**
     * 创建通信域
     *
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    public boolean createZone(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        // Same pattern as createTopic: blank and format checks on the domain name, then one create
        // request per broker, true if any broker succeeds.
        checkTopicOrZone(domainName);
        Validators.checkDomain(domainName);
        makeSureStateOK();

        List<String> brokerAddr = getBrokerAddr();
        boolean result = false;
        for (String addr : brokerAddr) {
            boolean success = this.mQClientFactory.getMQClientAPIImpl().createZone(addr, domainName, this.tlqManager.getSendTimeout()).isSuccess();
            if(success){
                result = true;
            }
        }
        return result;
    }

    /**
     * 删除通信域
     *
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    public boolean deleteZone(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        checkTopicOrZone(domainName);
        makeSureStateOK();
        List<String> brokerAddr = getBrokerAddr();
        boolean result = false;
        for (String addr : brokerAddr) {
            // The domain is wrapped in a one-element list for the delete request; the result is
            // true if at least one broker deletes it.
            boolean success = this.mQClientFactory.getMQClientAPIImpl().deleteZone(addr, Collections.singletonList(domainName), this.tlqManager.getSendTimeout()).isSuccess();
            if(success){
                result = true;
            }
        }
        return result;
    }


    /**
     * 接口已经废弃，暂不提供支持，可采用DefaultHtpAdminExt.consumerGroupList()查询消费者组信息。
     *
     * @param topicName
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    public List<ClientMsgInfo> getConsumerInfoForTopic(String topicName, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        // Always throws, whatever the arguments or state.
        throw new TLQClientException("接口已经废弃，暂不提供支持，可采用DefaultHtpAdminExt.consumerGroupList()查询消费者组信息。", null);
    }

    /**
     * 查询topic是否存在
     *
     * @param topicName
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    public boolean queryTopicExist(String topicName, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        checkTopicOrZone(topicName);
        checkTopicOrZone(domainName);
        makeSureStateOK();
        Set<String> set = getTopicSetFromAllBroker(domainName);
        // The name is trimmed before lookup, so " orders " matches a broker topic named "orders";
        // the collected names themselves are not trimmed.
        return set.contains(topicName.trim());
    }

    /**
     * Collects the topic names of the given domain from every broker into a set, so a topic held
     * by several brokers counts once; brokers whose reply is not successful are skipped. It does
     * not check the service state itself; the query methods in this class do so before calling it.
     */
    public Set<String> getTopicSetFromAllBroker(String domainName) throws RemotingSendRequestException, RemotingConnectException, RemotingTimeoutException, TLQClientException, InterruptedException {
        Set<String> set = new HashSet<>();
        // A protocol decoding failure on any broker stops the loop, and the set gathered up to
        // that point is returned.
        try {
            List<String> brokerAddr = this.getBrokerAddr();
            for (String addr : brokerAddr) {
                AdminResult result = this.mQClientFactory.getMQClientAPIImpl().fetchTopicListFromBroker(addr, domainName, this.tlqManager.getSendTimeout());
                if (result.isSuccess()) {

                    TopicList data = (TopicList) result.getData();
                    for (TopicInfo datum : data.getNamespaceTopicTable(domainName)) {
                        set.add(datum.getTopicName());
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return set;
    }

    /**
     * 查询topic数量
     *
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    public int queryTopicCount(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        checkTopicOrZone(domainName);
        makeSureStateOK();
        // Counts distinct names across brokers: brokers holding {a, b} and {b, c} give 3.
        return getTopicSetFromAllBroker(domainName).size();
    }

    /**
     * 查询通信域是否存在
     *
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    public boolean queryZoneExist(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        checkTopicOrZone(domainName);
        makeSureStateOK();
        // Matching is exact, with no trimming, unlike queryTopicExist.
        Set<String> domainSetFromAllBroker = getDomainSetFromAllBroker();
        return domainSetFromAllBroker.contains(domainName);
    }

    /**
     * Gathers distinct domain names from every broker's namespace list; unlike the topic query,
     * decoding and remoting failures are rethrown as TLQClientException with the cause attached.
     */
    private Set<String> getDomainSetFromAllBroker() throws TLQClientException, InterruptedException {
        Set<String> set = new HashSet<>();
        try {
            List<String> brokerAddr = this.getBrokerAddr();
            for (String addr : brokerAddr) {
                AdminResult result = this.mQClientFactory.getMQClientAPIImpl().fetchNamespaceFromBroker(addr, this.tlqManager.getSendTimeout());
                if (result.isSuccess()) {
                    List<Properties> data =(List<Properties>) result.getData();
                    for (Properties datum : data) {
                        // Each Properties entry supplies its domain under the DOMAIN_NAME
                        // attribute key; an entry lacking that key adds null to the set.
                        set.add(datum.getProperty(CommonHeader.HtpAttrType.DOMAIN_NAME.name()));
                    }
                }
            }
        } catch (InvalidProtocolBufferException | RemotingException e) {
            throw new TLQClientException("Failed to query domains from brokers", e);
        }
        return set;
    }

    /**
     * 查询通信域创建时间
     *
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    public int queryZoneUpdateTime(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        // Always throws, whatever the arguments or state.
        throw new TLQClientException("The communication domain creation time is not provided because the interface is not used.", null);
    }

    /**
     * 查询通信域数量
     *
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    public int queryZoneCount() throws RemotingException, InterruptedException, TLQClientException {
        // There is no argument to validate, so only the state is checked; the count is of distinct
        // domain names across all brokers.
        makeSureStateOK();
        return getDomainSetFromAllBroker().size();
    }

    /**
     * 检查topic和domain 是否合法
     *
     * @param topicOrZone
     * @throws TLQClientException
     */
    public void checkTopicOrZone(String topicOrZone) throws TLQClientException {
        // Shared blank check used by the create, delete and query methods; it throws on any value
        // Validators.isEmpty reports as empty.
        if (Validators.isEmpty(topicOrZone)) {
            throw new TLQClientException("The specified topicOrDomainName is blank", null);
        }
    }

    /**
     * 检查服务状态
     *
     * @throws TLQClientException
     */
    private void makeSureStateOK() throws TLQClientException {
        // Any state other than RUNNING, including START_FAILED, makes the operations throw with
        // the current state in the message.
        if (this.serviceState != ServiceState.RUNNING) {
            throw new TLQClientException("The TLQManager service state not OK, "
                + this.serviceState
                , null);
        }
    }

    /**
     * 从服务端拉取broker集群信息
     *
     * @param domain
     * @param topic
     * @return
     * @throws TLQClientException
     */
    public List<TopicBrokerInfo> fetchBrokerRouteInfos(String domain, String topic) throws TLQClientException {
        // Unlike the other operations, this one validates the configured cluster name rather than
        // its arguments; domain and topic are passed through unchecked.
        String clusterName = tlqManager.getCluster();
        Validators.checkHtpCons(CheckType.CLUSTER_NAME_LEN, clusterName);
        // A null or empty cluster name is rejected with code 400, after the length check has
        // already run.
        if (clusterName == null || "".equals(clusterName)) {
            throw new TLQClientException(400, "The clusterName is blank");
        }
        makeSureStateOK();
        // Looks up routing through the client instance for the topic mapping built from cluster,
        // domain and topic.
        TopicPublishInfo topicPublishInfo = this.mQClientFactory.updateTopicRouteInfoFromNameServer(TopicMapping.getTopicMapping( clusterName, domain, topic, 1));
        if (topicPublishInfo != null && topicPublishInfo.ok()) {
            return topicPublishInfo.getTopicBrokerInfos();
        }
        // A missing or not-ok route yields an empty list rather than an exception.
        return new ArrayList<TopicBrokerInfo>();

    }
    /**
     * These counters come from the shared client instance, which is set only in start, so they
     * require a prior start.
     */
    public int getInFlightAsyncRequestsNum(){
        return this.mQClientFactory.getInFlightAsyncRequestsNum();
    }
    public int getMaxInFlightAsyncRequestsNum(){
        return this.mQClientFactory.getMaxInFlightAsyncRequestsNum();
    }
    public int getInFlightRequestsNum(){return this.mQClientFactory.getInFlightRequestsNum();}
}
