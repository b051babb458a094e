package com.pelbevia.v2.client.tools.admin;

import com.pelbevia.v2.client.common.BrokerClusterInfo;
import com.pelbevia.v2.client.common.ClientRegisterType;
import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.consumer.PullResult;
import com.pelbevia.v2.client.exception.TLQBrokerException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.producer.SendResult;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.remoting.RPCHook;
import com.pelbevia.v2.client.remoting.body.BrokerAclAccount;
import com.pelbevia.v2.client.remoting.body.NsTopicGroup;
import com.pelbevia.v2.client.remoting.body.NsTopicGroups;
import com.pelbevia.v2.client.remoting.body.TopicNamespace;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.v2.client.tools.admin.common.AdminResult;
import com.pelbevia.v2.client.utils.MessageIdUtils;
import com.pelbevia.v2.htp.client.proto.CommonHeader;
import com.pelbevia.v2.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * HTPAdmin command interface
 */
public class DefaultHTPAdmin extends ClientConfig implements HTPAdmin {
    /**
     * Every admin operation delegates to this implementation, which is built once in the
     * constructor and holds a reference back to this config.
     */
    private final DefaultHTPAdminImpl defaultHTPAdminImpl;
    /**
     * A random 16-character id is generated on each construction, so it differs on every instance.
     */
    private String managerId;
    /**
     * Only the RPCHook constructor passes this value to the implementation, and it does so at
     * construction time. Calling setTimeoutMs afterwards changes only what getTimeoutMillis
     * returns here.
     */
    private int timeoutMillis = 30000;
    /**
     * This client always registers as MANAGER, and no setter is exposed.
     */
    private ClientRegisterType clientRegisterType = ClientRegisterType.MANAGER;

    public DefaultHTPAdmin() {
        // The no-hook constructor does not pass timeoutMillis to the implementation.
        this.defaultHTPAdminImpl = new DefaultHTPAdminImpl(this);
        this.managerId = MessageIdUtils.getRandomUUID(16);
    }

    public DefaultHTPAdmin(RPCHook rpcHook) {
        this.defaultHTPAdminImpl = new DefaultHTPAdminImpl(this, rpcHook, timeoutMillis);
        this.managerId = MessageIdUtils.getRandomUUID(16);
    }

    @Override
    public void start() throws TLQClientException {
        // Passes this object as the configuration, so client settings must be applied before
        // start.
        this.defaultHTPAdminImpl.start(true, this);
    }

    @Override
    public void shutdown() {
        this.defaultHTPAdminImpl.shutdown();
    }

    @Override
    public AdminResult createTopic(String topicName, String nameSpace) throws RemotingException, InterruptedException, TLQClientException {
        return this.defaultHTPAdminImpl.createTopic(topicName, nameSpace);
    }

    @Override
    public AdminResult deleteTopic(List<String> topicNames, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return this.defaultHTPAdminImpl.deleteTopic(topicNames, domainName);
    }

    @Override
    public AdminResult createNamespace(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        // The namespace calls map to the implementation's zone operations, so "namespace" and
        // "zone" name the same thing here.
        return this.defaultHTPAdminImpl.createZone(domainName);
    }

    @Override
    public AdminResult deleteNamespace(List<String> domainNames) throws RemotingException, InterruptedException, TLQClientException {
        return this.defaultHTPAdminImpl.deleteZone(domainNames);
    }

    public DefaultHTPAdminImpl getdefaultHTPAdminExtImpl() {
        return this.defaultHTPAdminImpl;
    }

    public String getManagerId() {
        return this.managerId;
    }

    public ClientRegisterType getClientRegisterType() {
        return this.clientRegisterType;
    }

    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setTimeoutMs(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * get topic list by namespace (broker)
     *
     * @param nameSpace namespace name
     */
    @Override
    public AdminResult fetchTopicListFromBroker(String nameSpace) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.fetchTopicListFromBroker(nameSpace);
    }

    /**
     * get topic list by namespace (broker)
     *
     * @param namespaces namespace list
     */
    @Override
    public AdminResult fetchTopicListFromBroker(List<String> namespaces) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.fetchTopicListFromBroker(namespaces);
    }

    @Override
    public AdminResult fetchTopicListFromNameSrv(String clusterName, String domainName) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException {
        return this.defaultHTPAdminImpl.fetchTopicListFromNameSrv(clusterName, domainName);
    }

    @Override
    public AdminResult fetchTopicListFromNameSrv(String domainName) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException {
        // This overload always queries the cluster named "defaultCluster".
        return this.defaultHTPAdminImpl.fetchTopicListFromNameSrv("defaultCluster", domainName);
    }

    @Override
    public List<BrokerClusterInfo> fetchBrokerListOrByClusterName(String clusterName) throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, InterruptedException, TLQClientException {
        return this.defaultHTPAdminImpl.fetchBrokerListOrByClusterName(clusterName);
    }

    @Override
    public AdminResult deleteOfflineBrokerList(String clusterName, String brokerName, String raftId) throws RemotingException, InterruptedException, TLQClientException {
        return this.defaultHTPAdminImpl.deleteOfflineBrokerList(clusterName, brokerName, raftId);
    }

    @Override
    public AdminResult fetchClusterName() throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException {
        return this.defaultHTPAdminImpl.fetchClusterName();
    }

    @Override
    public List<TopicBrokerInfo> queryTopicRouteInfo(String nameSpace, String topic) throws RemotingException, TLQClientException, InterruptedException {
        // This overload always uses the cluster "defaultCluster".
        return defaultHTPAdminImpl.queryTopicRouteInfo("defaultCluster", nameSpace, topic);
    }

    @Override
    public List<TopicBrokerInfo> queryTopicRouteInfo(String clusterName, String nameSpace, String topic) throws RemotingException, TLQClientException, InterruptedException {
        return defaultHTPAdminImpl.queryTopicRouteInfo(clusterName, nameSpace, topic);
    }

    @Override
    public AdminResult fetchNamespaceFromBroker() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.fetchNamespaceFromBroker();
    }


    /**
     * Obtain the namespace information based on the cluster
     *
     * @param clusterName the cluster name
     * @return the response message
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InterruptedException
     */
    @Override
    public AdminResult fetchNamespaceFromNameserver(String clusterName) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.fetchNamespaceFromNameserver(clusterName);
    }

    /**
     * Obtain the namespace list
     *
     * @return the response message
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InterruptedException
     */
    @Override
    public AdminResult fetchNamespaceFromNameserver() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        // Without a cluster name, "defaultCluster" is used.
        return this.defaultHTPAdminImpl.fetchNamespaceFromNameserver("defaultCluster");
    }

    /**
     * Create an access control account
     *
     * @param key the authentication key
     * @param sec the secret key
     * @return the response message
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InterruptedException
     */
    @Override
    public AdminResult createAccount(String key, String sec) throws RemotingException, TLQClientException, InterruptedException {
        // Builds the account on the broker from the key and secret alone. Use createAccountInfo to
        // supply the full account details.
        return this.defaultHTPAdminImpl.createAccountToBroker(key, sec);
    }

    /**
     * Create account access control information
     *
     * @param account access control information
     * @return the response message
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InterruptedException
     */
    @Override
    public AdminResult createAccountInfo(BrokerAclAccount account) throws RemotingException, TLQClientException, InterruptedException {
        return this.defaultHTPAdminImpl.createAccountToBroker(account);
    }

    /**
     * Delete access control information
     *
     * @param key the authentication key
     * @return the response message
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InterruptedException
     */
    @Override
    public AdminResult deleteAccount(List<String> key) throws RemotingException, TLQClientException, InterruptedException {
        return this.defaultHTPAdminImpl.deleteAccountFromBroker(key);
    }

    /**
     * Query access control information
     *
     * @return the response message
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InterruptedException
     */
    @Override
    public AdminResult queryAccountInfoFromBroker() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.queryAccountInfoFromBroker();
    }

    /**
     * Modify Key information
     *
     * @param key    the authentication key
     * @param newSec the authentication secret to modify
     * @return the response message
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InterruptedException
     */
    @Override
    public AdminResult updateAccountSecret(String key, String newSec) throws RemotingException, TLQClientException, InterruptedException {
        return this.defaultHTPAdminImpl.updateAccountSecret(key, newSec);
    }

    /**
     * Modify other account information
     *
     * @param account the account information
     * @return the response message
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InterruptedException
     */
    @Override
    public AdminResult updateAccountInfo(BrokerAclAccount account) throws RemotingException, TLQClientException, InterruptedException {
        return this.defaultHTPAdminImpl.updateAccountInfo(account);
    }

    /**
     * Query IP lists
     *
     * @return the response message
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InterruptedException
     */
    @Override
    public AdminResult whiteIpAddrList() throws RemotingException, TLQClientException, InterruptedException {
        // Returns the broker's IP allow list.
        return this.defaultHTPAdminImpl.whiteAddrList();
    }

    /**
     * Delete IP list items
     *
     * @param ipAddress the IP address
     * @return the response message
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InterruptedException
     */
    @Override
    public AdminResult delWhiteIpAddr(String ipAddress) throws RemotingException, TLQClientException, InterruptedException {
        return this.defaultHTPAdminImpl.delWhiteAddr(ipAddress);
    }

    /**
     * Add an IP address
     *
     * @param whiteListAddr ip address
     * @return the response message
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InterruptedException
     */
    @Override
    public AdminResult createWhiteIpAddr(String whiteListAddr) throws RemotingException, TLQClientException, InterruptedException {
        return this.defaultHTPAdminImpl.createWhiteAddr(whiteListAddr);
    }

    /**
     * Get the consumer group
     *
     * @param topic the topic
     * @param zone  the namespace
     * @return the response message
     * @throws InterruptedException
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InvalidProtocolBufferException
     */
    @Override
    public AdminResult consumerGroupList(String topic, String zone) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        // Single topic/zone form; the list overload below queries several topic/namespace pairs in
        // one call.
        return this.defaultHTPAdminImpl.consumerGroupList(topic, zone);
    }

    @Override
    public AdminResult consumerGroupList(List<TopicNamespace> topicNamespaces) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.consumerGroupList(topicNamespaces);
    }

    /**
     * Delete consumer group
     *
     * @param topic     the topic
     * @param zone      the namespace
     * @param groupName the consumer name list
     * @return the response message
     * @throws InterruptedException
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InvalidProtocolBufferException
     */
    @Override
    public AdminResult delConsumerGroup(String topic, String zone, List<String> groupName) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        // Deletes every group in the list for this topic and zone.
        return this.defaultHTPAdminImpl.delConsumerGroup(topic, zone, groupName);
    }

    /**
     * Query consumer topic subscriptions
     *
     * @param topic     the topic
     * @param zone      the namespace
     * @param groupName the consumer name
     * @return the response message
     * @throws InterruptedException
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InvalidProtocolBufferException
     */
    @Override
    public AdminResult queryConsumerGroupProgress(String topic, String zone, List<String> groupName) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.queryConsumerGroupProgress(topic, zone, groupName);
    }

    @Override
    public AdminResult queryConsumerGroupProgress(List<NsTopicGroups> nsTopicGroupsList) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        // Batch form of the progress query, grouped by namespace and topic.
        return this.defaultHTPAdminImpl.queryConsumerGroupProgress(nsTopicGroupsList);
    }

    /**
     * Reset consumer progress
     *
     * @param topic     the topic
     * @param zone      the namespace
     * @param groupName the consumer group name
     * @param offset    the consumption displacement
     * @return the response message
     * @throws InterruptedException
     * @throws RemotingException
     * @throws TLQClientException
     */
    @Override
    public AdminResult resetConsumerOffset(String topic, String zone, String groupName, long offset) throws InterruptedException, RemotingException, TLQClientException {
        // Sets the group's consume position for this topic to the given offset.
        return this.defaultHTPAdminImpl.resetConsumerOffset(topic, zone, groupName, offset);
    }

    /**
     * Configure Broker
     *
     * @param properties the properties
     * @return the response message
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InterruptedException
     */
    @Override
    public AdminResult updateBrokerConfig(Properties properties) throws RemotingException, InterruptedException, TLQClientException {
        // Sends the given properties to the broker as configuration changes.
        return this.defaultHTPAdminImpl.updateBrokerConfig(properties);
    }

    @Override
    public AdminResult getBrokerConfig() throws RemotingException, InterruptedException, TLQClientException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.getBrokerConfig();
    }

    /**
     * Query message
     *
     * @param zone           the namespace
     * @param topic          the topic
     * @param clusterName    the cluster name
     * @param consumerOffset the consumer offset to start from
     * @param maxNum         the maximum number of messages
     * @return message result
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InterruptedException
     * @throws TLQBrokerException
     * @throws IOException
     */
    @Override
    public PullResult queryMessageByTopicAndBroker(String zone, String topic, String clusterName, int consumerOffset, int maxNum) throws RemotingException, TLQClientException, InterruptedException, TLQBrokerException, IOException {
        // Reads up to maxNum messages, starting at consumerOffset, from the given cluster's
        // brokers for the topic.
        return this.defaultHTPAdminImpl.queryMessageByTopicAndBroker(zone, topic, clusterName, consumerOffset, maxNum);
    }

    @Override
    public SendResult sendTestMessage(String nameSpace, String topic, String msgContent, String clusterName) throws Exception {
        // Can throw any exception, because the implementation's failures are passed through
        // unchanged.
        return this.defaultHTPAdminImpl.sendTestMessage(nameSpace, topic, msgContent, clusterName);
    }

    /**
     * Statistical message
     *
     * @param zone     the namespace name
     * @param topicSet topic list
     */
    @Override
    public AdminResult statisticsMessage(String zone, List<String> topicSet) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.statisticsMessage(zone, topicSet);
    }

    @Override
    public AdminResult statisticsScheduledMessage(String zone, String topic) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.statisticsScheduledMessage(zone, topic);
    }

    /**
     * Query scheduled Messages
     *
     * @param zone      the namespace
     * @param topic     the topic
     * @param beginTime start of the delivery time range
     * @param endTime   end of the delivery time range
     * @param msgNums   the number of messages
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InterruptedException
     */
    @Override
    public AdminResult queryScheduledMsg(String zone, String topic, long beginTime, long endTime, int msgNums) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        // beginTime and endTime bound the delivery time; at most msgNums messages are returned.
        return defaultHTPAdminImpl.queryScheduledMsg(zone, topic, beginTime, endTime, msgNums);
    }

    /**
     * Query user authorization information
     */
    @Override
    public AdminResult getLicenseInfo() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.getLicenseInfo();
    }

    /**
     * Detect link status
     *
     * @param brokerAddr the remote address
     * @return the admin result, or null if the check failed
     */
    @Override
    public AdminResult checkLinkConnect(String brokerAddr) {
        // Every failure, including an interruption, is swallowed here, so callers must treat null
        // as "link check failed".
        try {
            return this.defaultHTPAdminImpl.checkLinkConnect(brokerAddr);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 查询Broker资源监控信息
     *
     * @return the admin result
     */
    @Override
    public AdminResult brokerResourceMoni() throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        // Queries the broker's resource monitoring information.
        return this.defaultHTPAdminImpl.brokerResourceMoni();
    }

    /**
     * Query consumer statistics
     *
     * @return the admin result
     */
    @Override
    public AdminResult queryConsumerStats(List<NsTopicGroup> nsTopicGroupList) throws InterruptedException, RemotingException, TLQClientException {
        return this.defaultHTPAdminImpl.queryConsumerStats(nsTopicGroupList);
    }

    /**
     * Query clients
     *
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InterruptedException
     */
    @Override
    public AdminResult queryClientInstance(List<String> clients) throws InterruptedException, RemotingException, TLQClientException {
        // Looks up both producer and consumer instances by the given client ids.
        return this.defaultHTPAdminImpl.queryProducerAndConsumerClient(clients);
    }

    @Override
    public CommonHeader.HtpProtocol getBrokerProtocolVersion(int code) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        // Asks the broker which protocol version it uses for the given request code.
        return this.defaultHTPAdminImpl.getBrokerProtocolVersion(code);
    }


}
