/*
 * Declares the administrative operations a command-line tool can run against brokers and name
 * servers. These cover topics, namespaces, ACL accounts, IP white lists, consumer groups and their
 * offsets, filter rules, broker configuration, message queries and server status. Most operations
 * report through an AdminResult, while route, broker-list, pull and send queries return their own
 * types. Every default method either does nothing (start, shutdown) or returns null, so a caller
 * whose implementation doesn't override one must handle a null result. Methods that also declare
 * InvalidProtocolBufferException may fail while decoding a protobuf payload.
 */
package com.pelbevia.client.tools.admin;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.TopicBrokerInfo;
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
import com.pelbevia.htp.client.proto.CommonHeader;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public interface HTPAdmin {
    /**
     * Defaults to doing nothing, so any connection setup belongs in an implementation's override;
     * the declared TLQClientException lets such an override report a startup failure.
     */
    default void start() throws TLQClientException {
    }

    /**
     * Also a no-op by default, and it declares no checked exceptions, so an overriding
     * implementation has to deal with its own release errors.
     */
    default void shutdown() {
    }

    /**
     * admin,创建主题
     * @param topicConfig
     * @return
     */
    AdminResult createTopic(String topicConfig,String nsName) throws RemotingException, InterruptedException, TLQClientException;

    /**
     * admin,删除主题
     * @param topicName
     * @param nsName
     * @return
     */
    AdminResult deleteTopic(List<String> topicName, String nsName) throws RemotingException, InterruptedException, TLQClientException;

    /**
     * admin,创建命名空间
     * @param nsNameConfig 命名空间名称
     * @return
     */
    AdminResult createNamespace(String nsNameConfig) throws RemotingException, InterruptedException, TLQClientException;

    /**
     * admin,删除命名空间
     * @param nsName 命名空间名称
     * @return
     */
    AdminResult deleteNamespace(List<String> nsName) throws RemotingException, InterruptedException, TLQClientException;


    /**
     * Takes a single broker address; the overload below takes a list of namespaces instead and is
     * not abstract.
     */
    AdminResult fetchTopicListFromBroker(String brokerAddr) throws RemotingException, TLQClientException,
            InterruptedException, InvalidProtocolBufferException;

    default AdminResult fetchTopicListFromBroker(List<String> namespaces) throws RemotingException, TLQClientException,
            InterruptedException, InvalidProtocolBufferException{
        // Returned by the default, so this overload yields null unless an implementation overrides
        // it.
        return null;
    }
    /**
     * Narrows the name-server lookup to one broker name, while the overload that follows takes
     * only the namespace. Unlike the broker-side fetch, neither declares
     * InvalidProtocolBufferException.
     */
    AdminResult fetchTopicListFromNameSrv(String nsName,String brokerName) throws InterruptedException,
            RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException;

    AdminResult fetchTopicListFromNameSrv(String nsName) throws InterruptedException,
            RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException;
    /**
     * 按集群查Broker
     */
    List<BrokerClusterInfo> fetchBrokerListOrByClusterName(String clusterName) throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException,
            InterruptedException, TLQClientException;

    /***
     * 删除离线Broker
     */
    default AdminResult deleteOfflineBrokerList(String clusterName, String brokerName, String raftId) throws RemotingException, InterruptedException, TLQClientException{
        // The default returns null without contacting any server, so removing offline brokers
        // needs an overriding implementation.
        return null;
    }

    /**
     * Takes no arguments, so whichever server is asked must come from the implementation's own
     * state.
     */
    AdminResult fetchClusterName() throws InterruptedException, RemotingTimeoutException,
            RemotingSendRequestException, RemotingConnectException, TLQClientException;

    /**
     * The brokerAddr overload pins the route query to one broker, while the two-argument overload
     * leaves the choice of server to the implementation.
     */
    List<TopicBrokerInfo> queryTopicRouteInfo(String nsName, String topic, String brokerAddr) throws RemotingException, TLQClientException, InterruptedException;

    List<TopicBrokerInfo> queryTopicRouteInfo(String nsName, String topic) throws RemotingException, TLQClientException, InterruptedException;

    /**
     * Namespaces can be read from a broker with no address given, or from a name server, either at
     * an explicit namesrvAddr or, with the no-argument overload, at one the implementation
     * chooses.
     */
    AdminResult fetchNamespaceFromBroker() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException;

    AdminResult fetchNamespaceFromNameserver(String namesrvAddr) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException;

    AdminResult fetchNamespaceFromNameserver() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException;

    AdminResult queryAccountInfoFromBroker() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException;

    /**
     * Accounts are created in two forms: by broker address plus account name, or from a full
     * BrokerAclAccount. updateAccountSecret and updateAccountInfo mirror that split.
     */
    AdminResult createAccount(String brokerAddr, String accountName) throws RemotingException, TLQClientException, InterruptedException;

    AdminResult createAccountInfo(BrokerAclAccount proxyAclConfig) throws RemotingException, TLQClientException, InterruptedException;

    /**
     * Takes a list, so one call can remove several accounts, and no broker address is passed with
     * it.
     */
    AdminResult deleteAccount(List<String> accountName) throws RemotingException, TLQClientException, InterruptedException;

    AdminResult updateAccountSecret(String brokerAddr, String secret) throws RemotingException, TLQClientException, InterruptedException;

    AdminResult updateAccountInfo(BrokerAclAccount proxyAclConfig) throws RemotingException, TLQClientException, InterruptedException;

    /**
     * admin,查询白名单列表
     * @return
     */
    AdminResult whiteIpAddrList() throws RemotingException, TLQClientException, InterruptedException;

    /**
     * admin,删除白名单iP
     * @param ipAddr
     * @return
     */
    AdminResult delWhiteIpAddr(String ipAddr) throws RemotingException, TLQClientException, InterruptedException;

    /**
     * admin,创建白名单iP
     * @param ipAddr
     * @return
     */
    AdminResult createWhiteIpAddr(String ipAddr) throws RemotingException, TLQClientException, InterruptedException;


    /**
     * 查询消费组列表
     * @param clusterName
     * @param nsName
     * @return
     * @throws InterruptedException
     * @throws RemotingException
     * @throws TLQClientException
     */
    AdminResult consumerGroupList(String clusterName,String nsName) throws InterruptedException,
            RemotingException, TLQClientException, InvalidProtocolBufferException;

    /**
     * Queries by a list of TopicNamespace entries instead of one cluster and namespace, and
     * returns null unless overridden.
     */
    default AdminResult consumerGroupList(List<TopicNamespace> topicNamespaces) throws InterruptedException,
            RemotingException, TLQClientException, InvalidProtocolBufferException{
        return null;
    }

    /**
     * admin,删除消费组
     * @param clusterName
     * @param nsName
     * @param groupList
     * @return
     * @throws InterruptedException
     * @throws RemotingException
     * @throws TLQClientException
     */
    AdminResult delConsumerGroup(String clusterName, String nsName,List<String> groupList) throws InterruptedException,
            RemotingException, TLQClientException, InvalidProtocolBufferException;

    /**
     * admin,查询消息组处理进度
     * @param group
     * @param nsName
     * @return
     * @throws InterruptedException
     * @throws RemotingException
     * @throws TLQClientException
     */
    AdminResult queryConsumerGroupProgress(String group, String nsName, List<String> topic) throws InterruptedException,
            RemotingException, TLQClientException, InvalidProtocolBufferException;

    /**
     * Batch form of the progress query, taking NsTopicGroups entries; returns null unless
     * overridden.
     */
    default AdminResult queryConsumerGroupProgress(List<NsTopicGroups> nsTopicGroupsList) throws InterruptedException,
            RemotingException, TLQClientException, InvalidProtocolBufferException {
        return null;
    }

    /**
     * 重置消费组消息
     * @param topic
     * @param nameSpace
     * @param groupName
     * @param offset
     * @return
     * @throws InterruptedException
     * @throws RemotingException
     * @throws TLQClientException
     */
    default AdminResult resetConsumerOffset(String topic, String nameSpace, String groupName, long offset)
            throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException{
        // The default returns null, so resetting to a raw offset needs an implementation override.
        return null;
    }

    /**
     * 重置消费组进度
     * @param topic
     * @param nameSpace
     * @param groupName
     * @param type
     * @param param
     * @param isForce
     * @return
     * @throws InterruptedException
     * @throws RemotingException
     * @throws TLQClientException
     */
    default AdminResult resetConsumerOffset(String topic, String nameSpace, String groupName, int type,long param,boolean isForce)
            throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException{
        // Also null by default; how type selects the meaning of param, and what isForce changes,
        // is left to implementations.
        return null;
    }

    /**
     * admin,更新brokerConfig
      * @param properties
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    AdminResult updateBrokerConfig(Properties properties) throws RemotingException,
            InterruptedException, TLQClientException;


    /**
     * Reads configuration without any target argument, whereas updateBrokerConfig sends a
     * Properties set.
     */
    AdminResult getBrokerConfig() throws RemotingException, InterruptedException, TLQClientException, InvalidProtocolBufferException;


    /**
     * admin,查询具体broker的主题消息
     * @param topic 主题
     * @param key
     * @param start
     * @param count
     * @return
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InterruptedException
     * @throws TLQBrokerException
     * @throws IOException
     */
    PullResult queryMessageByTopicAndBroker(String topic, String brokerAddr, String key, int start, int count) throws RemotingException, TLQClientException,
            InterruptedException, TLQBrokerException, IOException;

    /**
     * Declares plain Exception, so callers must catch broadly; bodyLength arrives as a String,
     * leaving its parsing to the implementation.
     */
    SendResult sendTestMessage(String brokerAddr, String topic, String bodyLength, String nsName) throws Exception;

    /**
     * Takes one broker address and a list of topics, so counts for several topics on that broker
     * come back from one call.
     */
    AdminResult statisticsMessage(String brokerAddr, List<String> topic) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException;

    AdminResult statisticsScheduledMessage(String brokerAddr, String nsName) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException;

    /**
     * startTime and endTime are longs and index is an int; their units and meaning are defined by
     * the implementation.
     */
    AdminResult queryScheduledMsg(String brokerAddr,String topic,long startTime,long endTime,int index) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException;

    /**
     * admin,根据消息ID查询具体消息
     * @param protoc
     * @return
     * @throws RemotingException
     * @throws TLQClientException
     * @throws InterruptedException
     */
    AdminResult queryMsgByServerMsgId(String protoc) throws RemotingException, TLQClientException, InterruptedException;

    AdminResult getLicenseInfo() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException;

    /**
     * The only abstract operation that declares no checked exceptions, so a link failure has to be
     * reported inside the AdminResult or as an unchecked exception.
     */
    AdminResult checkLinkConnect(String address);


    AdminResult brokerResourceMoni() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException;

    /**
     * Consumer stats take NsTopicGroup entries and client-instance queries take client ids; both
     * return null unless overridden.
     */
    default AdminResult queryConsumerStats(List<NsTopicGroup> nsTopicGroupList) throws InterruptedException,
            RemotingException, TLQClientException{
        return null;
    }

    default AdminResult queryClientInstance(List<String> clientIds) throws InterruptedException,
            RemotingException, TLQClientException{
        return null;
    }

    /**
     * The three filter-rule operations default to null: create takes GroupFilterRule objects,
     * while query and delete take only group names.
     */
    default AdminResult createGroupFilterRule(List<GroupFilterRule> groupFilterRuleList) throws InterruptedException,
            RemotingException, TLQClientException, InvalidProtocolBufferException{
        return null;
    }

    default AdminResult queryGroupFilterRule(List<String> groupNameList) throws InterruptedException,
            RemotingException, TLQClientException, InvalidProtocolBufferException{
        return null;
    }

    default AdminResult delGroupFilterRule(List<String> groupNameList) throws InterruptedException,
            RemotingException, TLQClientException, InvalidProtocolBufferException{
        return null;
    }

    /**
     * Returns null unless an implementation overrides it.
     */
    default AdminResult queryNameserverConfig() throws InterruptedException,
            RemotingException, TLQClientException, InvalidProtocolBufferException{
        return null;
    }

    /**
     * Unlike the others, this returns a CommonHeader.HtpProtocol directly. The meaning of the int
     * code is left to implementations, and the default is null.
     */
    default CommonHeader.HtpProtocol getBrokerProtocolVersion(int code) throws
            RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException{
        return null;
    }
}
