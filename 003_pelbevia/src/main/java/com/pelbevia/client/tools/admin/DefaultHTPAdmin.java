/*
 * Gives administrative access to topics, namespaces, accounts, IP allow lists, consumer groups,
 * broker settings and messages by forwarding every call to one DefaultHTPAdminImpl. Each
 * constructor builds that delegate and hands it this object, so the delegate can reach the
 * settings inherited from ClientConfig and the fields kept here. The facade adds no logic of its
 * own except three things: it fills in the cluster name "defaultCluster" for some overloads, it
 * renames a few operations (namespace to zone, white IP to white address), and it turns any
 * failure of the link check into null. Per-instance state is a random manager id, a timeout in
 * milliseconds and a register type fixed to MANAGER. start and shutdown forward the lifecycle to
 * the same delegate that serves all the other calls.
 */
package com.pelbevia.client.tools.admin;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.body.BrokerAclAccount;
import com.pelbevia.client.remoting.body.GroupFilterRule;
import com.pelbevia.client.remoting.body.NsTopicGroup;
import com.pelbevia.client.remoting.body.NsTopicGroups;
import com.pelbevia.client.remoting.body.TopicNamespace;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.utils.MessageIdUtils;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class DefaultHTPAdmin extends ClientConfig implements HTPAdmin {
    /**
     * The single delegate behind every operation in this class; it is final and built in the
     * constructor with this, and getdefaultHTPAdminExtImpl hands out this same instance.
     */
    private final DefaultHTPAdminImpl defaultHTPAdminImpl;
    /**
     * A fresh random id for each instance; only the constructors assign it, since no setter
     * exists.
     */
    private String managerId;

    /**
     * Defaults to 30000 ms. Only the RPCHook constructor passes it to the delegate, and it passes
     * the int value current at that moment.
     */
    private int timeoutMillis = 30000;

    /**
     * No setter exists, so every instance reports MANAGER from getClientRegisterType.
     */
    private ClientRegisterType clientRegisterType = ClientRegisterType.MANAGER;

    /**
     * Builds the delegate without a hook or a timeout argument; only the constructor below passes
     * those.
     */
    public DefaultHTPAdmin() {
        // The delegate gets this before managerId is assigned on the next line, so anything the
        // delegate constructor reads through getManagerId sees null.
        this.defaultHTPAdminImpl = new DefaultHTPAdminImpl(this);
        this.managerId = MessageIdUtils.getRandomUUID(16);
    }

    public DefaultHTPAdmin(RPCHook rpcHook) {
        // Field initializers run before the constructor body, so the timeout passed here is always
        // 30000; a later setTimeoutMs call cannot change this already-passed int. As in the
        // no-argument constructor, managerId is assigned only after this call.
        this.defaultHTPAdminImpl = new DefaultHTPAdminImpl(this, rpcHook, this.timeoutMillis);
        this.managerId = MessageIdUtils.getRandomUUID(16);
    }

    @Override
    public void start() throws TLQClientException {
        // Passes this facade a second time along with the literal true; because it is the same
        // object, ClientConfig settings changed between construction and start are visible through
        // it.
        this.defaultHTPAdminImpl.start(true,this);
    }

    @Override
    public void shutdown() {
        // Shuts down the one delegate that all the other methods here use.
        this.defaultHTPAdminImpl.shutdown();
    }

    @Override
    public AdminResult createTopic(String topicName, String nameSpace) throws RemotingException, InterruptedException, TLQClientException {
        return this.defaultHTPAdminImpl.createTopic(topicName, nameSpace);
    }

    @Override
    public AdminResult deleteTopic(List<String> topicName, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return this.defaultHTPAdminImpl.deleteTopic(topicName, domainName);
    }

    @Override
    public AdminResult createNamespace(String nameSpace) throws RemotingException, InterruptedException, TLQClientException {
        // A namespace is created through the delegate's zone operation; the name is passed through
        // unchanged.
        return this.defaultHTPAdminImpl.createZone(nameSpace);
    }

    @Override
    public AdminResult deleteNamespace(List<String> domainName) throws RemotingException, InterruptedException, TLQClientException {
        // Deletes every listed namespace in one call through the delegate's zone operation.
        return this.defaultHTPAdminImpl.deleteZone(domainName);
    }

    /**
     * Returns the delegate itself rather than a copy, so calls made on it share state with this
     * facade.
     */
    public DefaultHTPAdminImpl getdefaultHTPAdminExtImpl() {
        return defaultHTPAdminImpl;
    }

    public String getManagerId() {
        return managerId;
    }

    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }

    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Only this field changes, and with it the value getTimeoutMillis returns.
     */
    public void setTimeoutMs(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public AdminResult fetchTopicListFromBroker(String nameSpace) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        // Single-namespace form; the list overload below sends several namespaces in one call.
        return this.defaultHTPAdminImpl.fetchTopicListFromBroker(nameSpace);
    }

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
        // Fills in the cluster name, so fetchTopicListFromNameSrv("ns1") does the same as
        // fetchTopicListFromNameSrv("defaultCluster", "ns1").
        return this.defaultHTPAdminImpl.fetchTopicListFromNameSrv("defaultCluster", domainName);
    }

    @Override
    public List<BrokerClusterInfo> fetchBrokerListOrByClusterName(String clusterName) throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, InterruptedException, TLQClientException { 
        // Unlike most operations here, this returns the broker list directly instead of wrapping
        // it in an AdminResult.
        return this.defaultHTPAdminImpl.fetchBrokerListOrByClusterName(clusterName);
    }

    @Override
    public AdminResult deleteOfflineBrokerList(String clusterName, String brokerName, String raftId) throws RemotingException, InterruptedException, TLQClientException {
        return  this.defaultHTPAdminImpl.deleteOfflineBrokerList(clusterName, brokerName, raftId);
    }

    @Override
    public AdminResult fetchClusterName() throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException {
        return this.defaultHTPAdminImpl.fetchClusterName();
    }

    @Override
    public List<TopicBrokerInfo> queryTopicRouteInfo(String nameSpace, String topic) throws RemotingException, TLQClientException, InterruptedException {
        // The two-argument form uses "defaultCluster"; the three-argument form below lets the
        // caller name the cluster.
        return this.defaultHTPAdminImpl.queryTopicRouteInfo("defaultCluster", nameSpace, topic);
    }

    @Override
    public List<TopicBrokerInfo> queryTopicRouteInfo(String clusterName, String nameSpace, String topic) throws RemotingException, TLQClientException, InterruptedException {
        return this.defaultHTPAdminImpl.queryTopicRouteInfo(clusterName, nameSpace, topic);
    }

    @Override
    public AdminResult fetchNamespaceFromBroker() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.fetchNamespaceFromBroker();
    }

    @Override
    public AdminResult fetchNamespaceFromNameserver(String clusterName) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.fetchNamespaceFromNameserver(clusterName);
    }

    @Override
    public AdminResult fetchNamespaceFromNameserver() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        // Same as fetchNamespaceFromNameserver("defaultCluster").
        return this.defaultHTPAdminImpl.fetchNamespaceFromNameserver("defaultCluster");
    }

    @Override
    public AdminResult createAccount(String accessKey, String accessSec) throws RemotingException, TLQClientException, InterruptedException {
        // Uses the createAccountToBroker overload that takes a key and a secret; createAccountInfo
        // below uses the overload that takes a full BrokerAclAccount.
        return this.defaultHTPAdminImpl.createAccountToBroker(accessKey, accessSec);
    }

    @Override
    public AdminResult createAccountInfo(BrokerAclAccount account) throws RemotingException, TLQClientException, InterruptedException {
        return this.defaultHTPAdminImpl.createAccountToBroker(account);
    }

    @Override
    public AdminResult deleteAccount(List<String> accessKeyList) throws RemotingException, TLQClientException, InterruptedException {
        // Removes all the listed access keys in one request.
        return this.defaultHTPAdminImpl.deleteAccountFromBroker(accessKeyList);
    }

    @Override
    public AdminResult queryAccountInfoFromBroker() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.queryAccountInfoFromBroker();
    }

    @Override
    public AdminResult updateAccountSecret(String accessKey, String newAccessSec) throws RemotingException, TLQClientException, InterruptedException {
        // Changes only the secret of one key; updateAccountInfo below sends a whole
        // BrokerAclAccount.
        return this.defaultHTPAdminImpl.updateAccountSecret(accessKey, newAccessSec);
    }

    @Override
    public AdminResult updateAccountInfo(BrokerAclAccount account) throws RemotingException, TLQClientException, InterruptedException {
        return this.defaultHTPAdminImpl.updateAccountInfo(account);
    }

    @Override
    public AdminResult whiteIpAddrList() throws RemotingException, TLQClientException, InterruptedException {
        // The white IP methods map onto the delegate's whiteAddr list, create and delete calls.
        return this.defaultHTPAdminImpl.whiteAddrList();
    }

    @Override
    public AdminResult delWhiteIpAddr(String whiteIp) throws RemotingException, TLQClientException, InterruptedException {
        return this.defaultHTPAdminImpl.delWhiteAddr(whiteIp);
    }

    @Override
    public AdminResult createWhiteIpAddr(String whiteIp) throws RemotingException, TLQClientException, InterruptedException {
        return this.defaultHTPAdminImpl.createWhiteAddr(whiteIp);
    }

    @Override
    public AdminResult consumerGroupList(String topic, String nameSpace) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        // Looks up one topic in one namespace; the overload below takes many TopicNamespace pairs
        // at once.
        return this.defaultHTPAdminImpl.consumerGroupList(topic,nameSpace);
    }

    @Override
    public AdminResult consumerGroupList(List<TopicNamespace> topicNamespaces) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.consumerGroupList(topicNamespaces);
    }

    @Override
    public AdminResult delConsumerGroup(String topic, String nameSpace, List<String> groupNameList) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        // Deletes the listed groups of a single topic in a single namespace.
        return this.defaultHTPAdminImpl.delConsumerGroup(topic, nameSpace, groupNameList);
    }

    @Override
    public AdminResult queryConsumerGroupProgress(String topic, String nameSpace,List<String> consumerGroup) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        // One topic with several groups; the overload below takes NsTopicGroups entries, which can
        // span several topics and namespaces.
        return this.defaultHTPAdminImpl.queryConsumerGroupProgress(topic,nameSpace,consumerGroup);
    }

    @Override
    public AdminResult queryConsumerGroupProgress(List<NsTopicGroups> nsTopicGroupsList) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.queryConsumerGroupProgress(nsTopicGroupsList);
    }

    @Override
    public AdminResult resetConsumerOffset(String topic, String nameSpace, String groupName, long offset) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        // Resets to an explicit offset; the overload below passes type, param and isForce through
        // unchanged for the delegate to interpret.
        return this.defaultHTPAdminImpl.resetConsumerOffset(topic,nameSpace,groupName,offset);
    }

    @Override
    public AdminResult resetConsumerOffset(String topic, String nameSpace, String groupName, int type, long param, boolean isForce) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.resetConsumerOffset(topic,nameSpace,groupName,type,param,isForce);
    }

    @Override
    public AdminResult updateBrokerConfig(Properties properties) throws RemotingException, InterruptedException, TLQClientException {
        // The Properties object is handed over as it is; this method does not filter or check its
        // keys.
        return this.defaultHTPAdminImpl.updateBrokerConfig(properties);
    }

    @Override
    public AdminResult getBrokerConfig() throws RemotingException, InterruptedException, TLQClientException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.getBrokerConfig();
    }

    @Override
    public PullResult queryMessageByTopicAndBroker(String nameSpace, String topicName, String clusterName, int consumerOffset, int maxNum) throws RemotingException, TLQClientException, InterruptedException, TLQBrokerException, IOException {
        // Returns a PullResult rather than an AdminResult. Offset and count are ints, and both are
        // passed through unchanged.
        return defaultHTPAdminImpl.queryMessageByTopicAndBroker(nameSpace,topicName,clusterName,consumerOffset,maxNum);
    }

    @Override
    public SendResult sendTestMessage(String nameSpace, String topicName, String body, String clusterName) throws Exception {
        // Declared to throw any Exception, so callers must catch more broadly than with the other
        // operations.
        return this.defaultHTPAdminImpl.sendTestMessage(nameSpace, topicName, body, clusterName);
    }

    @Override
    public AdminResult statisticsMessage(String nameSpace, List<String> topicName) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        // Gathers statistics for several topics of one namespace in a single call.
        return this.defaultHTPAdminImpl.statisticsMessage(nameSpace,topicName);
    }

    @Override
    public AdminResult statisticsScheduledMessage(String namespace, String topicName) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.statisticsScheduledMessage(namespace,topicName);
    }

    @Override
    public AdminResult queryScheduledMsg(String namespace, String topicName, long startDeliveryTime,
                                         long endDeliveryTime, final int num) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        // Start and end delivery times and the count num are passed through unchanged for the
        // delegate to use.
        return this.defaultHTPAdminImpl.queryScheduledMsg(namespace,topicName,startDeliveryTime,endDeliveryTime,num);
    }

    @Override
    public AdminResult queryMsgByServerMsgId(String serverMsgId) throws RemotingException, TLQClientException, InterruptedException {
        return this.defaultHTPAdminImpl.queryMsgByServerMsgId(serverMsgId);
    }

    @Override
    public AdminResult getLicenseInfo() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.getLicenseInfo();
    }

    @Override
    public AdminResult checkLinkConnect(String remoteAddr){
        // Any failure while probing the link is reported as null.
        try {
            // Any exception from the delegate ends in the catch below, so callers check the result
            // for null instead of handling exceptions.
            return this.defaultHTPAdminImpl.checkLinkConnect(remoteAddr);
        }
        catch (Exception e){
            return null;
        }
    }

    @Override
    public AdminResult brokerResourceMoni() throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        // Takes no arguments and returns what the delegate reports in an AdminResult.
        return this.defaultHTPAdminImpl.brokerResourceMoni();
    }

    @Override
    public AdminResult queryConsumerStats(List<NsTopicGroup> nsTopicGroupList) throws InterruptedException, RemotingException, TLQClientException{
        // Each NsTopicGroup entry is passed on as part of the list, unchanged.
        return this.defaultHTPAdminImpl.queryConsumerStats(nsTopicGroupList);
    }

    @Override
    public AdminResult queryClientInstance(List<String> clientIds) throws InterruptedException, RemotingException, TLQClientException {
        // The client ids reach the delegate's queryProducerAndConsumerClient, so one list covers
        // producers and consumers alike.
        return this.defaultHTPAdminImpl.queryProducerAndConsumerClient(clientIds);
    }

    @Override
    public AdminResult createGroupFilterRule(List<GroupFilterRule> groupFilterRuleList) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        // Rules are created from full GroupFilterRule objects; the query and delete methods below
        // take only group names.
        return this.defaultHTPAdminImpl.createGroupFilterRule(groupFilterRuleList);
    }

    @Override
    public AdminResult queryGroupFilterRule(List<String> groupNameList) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.queryGroupFilterRule(groupNameList);
    }

    @Override
    public AdminResult delGroupFilterRule(List<String> groupNameList) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.delGroupFilterRule(groupNameList);
    }

    @Override
    public AdminResult queryNameserverConfig() throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        return this.defaultHTPAdminImpl.queryNameserverConfig();
    }

    @Override
    public CommonHeader.HtpProtocol getBrokerProtocolVersion(int code) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
        // The code is passed through, and the result is the protobuf enum HtpProtocol from
        // CommonHeader rather than an AdminResult.
        return this.defaultHTPAdminImpl.getBrokerProtocolVersion(code);
    }

    public MessageOffset fetchConsumeOffset(TopicBrokerInfo tb, String groupName) throws TLQClientException{
        // The only public operation here without @Override. It takes a TopicBrokerInfo, the
        // element type that queryTopicRouteInfo returns, and it declares only TLQClientException.
        return this.defaultHTPAdminImpl.fetchConsumeOffset(tb, groupName);
    }
}
