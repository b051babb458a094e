/*
 * Contract for an admin client of the messaging system, covering topics, namespaces, broker
 * clusters, ACL accounts, IP whitelists, consumer groups and offsets, broker configuration,
 * message queries and test sends, license and resource info, and link checks. Most operations
 * report through AdminResult, while route lookups return TopicBrokerInfo lists, message queries a
 * PullResult and test sends a SendResult. start and shutdown are default no-ops, so an
 * implementation that holds connections must override them. Several list-based overloads default
 * to returning null, so callers must null-check their results unless the implementation overrides
 * them.
 */
package com.pelbevia.v2.client.tools.admin;

import com.pelbevia.v2.client.common.BrokerClusterInfo;
import com.pelbevia.v2.client.consumer.PullResult;
import com.pelbevia.v2.client.exception.TLQBrokerException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.producer.SendResult;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.remoting.body.BrokerAclAccount;
import com.pelbevia.v2.client.remoting.body.NsTopicGroup;
import com.pelbevia.v2.client.remoting.body.NsTopicGroups;
import com.pelbevia.v2.client.remoting.body.TopicNamespace;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.v2.client.tools.admin.common.AdminResult;
import com.pelbevia.v2.htp.client.proto.CommonHeader;
import com.pelbevia.v2.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * htp 客户端管理接口
 *
 */
public interface HTPAdmin {
    /**
     * 初始化开始
     * @throws TLQClientException
     */
    default void start() throws TLQClientException {

    }
    /**
     * 关闭
     */
    default void shutdown(){

    }

    /**
     * 返回创建主题的结果
     * @param topicName
     * @param namespace
     * @return
     */
    AdminResult createTopic(String topicName, String namespace) throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 返回删除主题的结果
     * @param namespaces
     * @param topicName
     * @return
     */
    AdminResult deleteTopic(List<String> namespaces, String topicName) throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 返回创建名字空间的结果
     * @param namespace
     * @return
     */
    AdminResult createNamespace(String namespace) throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 返回删除名字空间的结果
     * @param namespaces
     * @return
     */
    AdminResult deleteNamespace(List<String> namespaces)throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 返回从指定的broker中获取主题列表的结果
     * @param brokerAddress
     * @return
     */
    AdminResult fetchTopicListFromBroker(String brokerAddress) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException;

    /**
     * 返回从指定的broker中获取主题列表的结果
     * @param namespaces
     * @return
     */
    default AdminResult fetchTopicListFromBroker(List<String> namespaces) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException{
        // Returns null unless an implementation overrides it, so callers of this list overload
        // must handle a null result. A literal call fetchTopicListFromBroker(null) does not
        // compile, because both the String and the List<String> overloads match and neither is
        // more specific; cast the null to pick one.
        return null;
    }

    /**
     * 返回从指定的nameServer中获取主题列表的结果
     * @param brokerName
     * @param brokerController
     * @return
     */
    AdminResult fetchTopicListFromNameSrv(String brokerName, String brokerController) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException;

    /**
     * 返回从指定的nameServer中获取主题列表的结果
     * @param namespace
     * @return
     */
    AdminResult fetchTopicListFromNameSrv(String namespace) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException;

    /**
     * 获取broker集群列表
     * @param brokerName
     * @return
     */
    List<BrokerClusterInfo> fetchBrokerListOrByClusterName(String brokerName) throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, InterruptedException, TLQClientException;

    /**
     * 删除下线的broker列表
     * @param clusterName
     * @param brokerName
     * @param raftId
     * @return
     */
    default AdminResult deleteOfflineBrokerList(String clusterName, String brokerName, String raftId) throws RemotingException, InterruptedException, TLQClientException{
        // Returns null unless overridden, so a caller cannot tell "not supported" from a null
        // result produced by an implementation. Check for null before reading the AdminResult.
        return null;
    }

    /**
     * 获取ClusterName
     * @return
     */
    AdminResult fetchClusterName() throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException;

    /**
     * 获取指定主题下的broker列表以及对应的队列数信息
     * @param topicName
     * @param namespace
     * @param clusterName
     * @return
     */
    List<TopicBrokerInfo> queryTopicRouteInfo(String topicName, String namespace, String clusterName) throws RemotingException, TLQClientException, InterruptedException ;

    /**
     * 获取指定主题下的broker列表以及对应的队列数信息
     * @param topicName
     * @param namespace
     * @return
     */
    List<TopicBrokerInfo> queryTopicRouteInfo(String topicName, String namespace) throws RemotingException, TLQClientException, InterruptedException ;

    /**
     * 从broker中获取名字空间列表
     * @return
     */
    AdminResult fetchNamespaceFromBroker() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException;

    /**
     * 从指定的nameServer中获取名字空间列表
     * @param namespace
     * @return
     */
    AdminResult fetchNamespaceFromNameserver(String namespace) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException;

    /**
     * This overload takes no namespace argument, unlike the String overload above. It is abstract,
     * so every implementation must provide it even when it only delegates to the other overload.
     */
    AdminResult fetchNamespaceFromNameserver() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException;

    /**
     * 从broker中获取acl账号
     * @return
     */
    AdminResult queryAccountInfoFromBroker() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException;

    /**
     * 创建普通账号
     * @param account
     * @param secret
     * @return
     */
    AdminResult createAccount(String account, String secret) throws RemotingException, TLQClientException, InterruptedException;

    /**
     * 创建acl账号
     * @param account
     * @return
     */
    AdminResult createAccountInfo(BrokerAclAccount account) throws RemotingException, TLQClientException, InterruptedException;
    /**
     * 删除acl账号
     * @param accountName
     * @return
     */
    AdminResult deleteAccount(List<String> accountName) throws RemotingException, TLQClientException, InterruptedException;

    /**
     * 更新普通账号的密码
     * @param account
     * @param secret
     * @return
     */
    AdminResult updateAccountSecret(String account, String secret) throws RemotingException, TLQClientException, InterruptedException;

    /**
     * 更新acl账号
     * @param account
     * @return
     */
    AdminResult updateAccountInfo(BrokerAclAccount account) throws RemotingException, TLQClientException, InterruptedException;

    /**
     * 获取白名单的IP列表
     * @return
     */
    AdminResult whiteIpAddrList() throws RemotingException, TLQClientException, InterruptedException;

    /**
     * 删除指定白名单的IP
     * @param addr
     * @return
     */
    AdminResult delWhiteIpAddr(String addr)throws RemotingException, TLQClientException, InterruptedException;

    /**
     * 创建白名单的IP
     * @param addr
     * @return
     */
    AdminResult createWhiteIpAddr(String addr) throws RemotingException, TLQClientException, InterruptedException;

    /**
     * 获取指定namespace下的消费组列表
     * @param namespace
     * @param topic
     * @return
     */
    AdminResult consumerGroupList(String namespace, String topic) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException;

    /**
     * 获取消费组列表
     * @param topicNamespaces
     * @return
     */
    default AdminResult consumerGroupList(List<TopicNamespace> topicNamespaces) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException{
        // This batch form takes TopicNamespace pairs instead of one namespace and topic. It
        // returns null unless overridden, while the two-argument form above is abstract and always
        // has an implementation.
        return null;
    }

    /**
     * 删除消费组
     * @param namespace
     * @param topic
     * @param consumerGroups
     * @return
     */
    AdminResult delConsumerGroup(String namespace, String topic, List<String> consumerGroups) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException;

    /**
     * 获取消费进度
     * @param namespace
     * @param topic
     * @param consumerGroups
     * @return
     */
    AdminResult queryConsumerGroupProgress(String namespace, String topic, List<String> consumerGroups) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException;

    /**
     * 获取消费进度
     * @param nsTopicGroupsList
     * @return
     */
    default AdminResult queryConsumerGroupProgress(List<NsTopicGroups> nsTopicGroupsList) throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException{
        // This batch form groups namespace, topic and consumer groups into NsTopicGroups entries.
        // It returns null unless overridden, so code that needs a guaranteed result should use the
        // three-argument overload above.
        return null;
    }

    /**
     * 重置消费进度
     * @param namespace
     * @param topic
     * @return
     */
    AdminResult resetConsumerOffset(String namespace, String topic, String consumerGroup, long timestamp) throws InterruptedException, RemotingException, TLQClientException;

    /**
     * 修改broker端配置
     * @param properties
     * @return
     */
    AdminResult updateBrokerConfig(Properties properties) throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 获取broker端的配置
     * @return
     */
    AdminResult getBrokerConfig() throws RemotingException, InterruptedException, TLQClientException, InvalidProtocolBufferException;

    /**
     * 根据主题和存储节点查询消息
     * @param topic
     * @param broker
     * @param msgId
     * @param offset
     * @param size
     * @return
     */
    PullResult queryMessageByTopicAndBroker(String topic, String broker, String msgId, int offset, int size) throws RemotingException, TLQClientException, InterruptedException, TLQBrokerException, IOException;

    /**
     * 发送消息
     * @param topic
     * @param broker
     * @param messageBody
     * @param tag
     * @return
     */
    SendResult sendTestMessage(String topic, String broker, String messageBody, String tag) throws Exception;

    /**
     * 统计指定主题的累计消息数
     * @param topic
     * @param broker
     * @return
     */
    AdminResult statisticsMessage(String topic, List<String> broker) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException;

    /**
     * 统计指定主题的累计延时消息数
     * @param topic
     * @param broker
     * @return
     */
    AdminResult statisticsScheduledMessage(String topic, String broker) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException;

    /**
     * 查询延时消息
     * @param topic
     * @param broker
     * @param startTime
     * @param endTime
     * @param maxNum
     * @return
     */
    AdminResult queryScheduledMsg(String topic, String broker, long startTime, long endTime, int maxNum) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException;

    /**
     * 获取license信息
     * @return
     */
    AdminResult getLicenseInfo() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException;

    /**
     * 验证名字地址
     * @param nameAddr
     * @return
     */
    AdminResult checkLinkConnect(String nameAddr);

    /**
     * 获取broker资源详情信息
     * @return
     */
    AdminResult brokerResourceMoni() throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException;

    /**
     * Takes a list of NsTopicGroup entries and, like the other optional operations here, has no
     * behaviour of its own.
     */
    default AdminResult queryConsumerStats(List<NsTopicGroup> nsTopicGroupList) throws InterruptedException, RemotingException, TLQClientException {
        // A null return means no implementation supplied the statistics. Callers must check for it
        // before use.
        return null;
    }

    /**
     * Takes client ids. It returns null unless overridden, so an implementation without this
     * feature still compiles against the interface.
     */
    default AdminResult queryClientInstance(List<String> clientIds) throws InterruptedException, RemotingException, TLQClientException{
        return null;
    }

    /**
     * Maps an int code to a CommonHeader.HtpProtocol value. The declared
     * InvalidProtocolBufferException lets an implementation report a failed protobuf decode of the
     * broker's reply.
     */
    default CommonHeader.HtpProtocol getBrokerProtocolVersion(int code) throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException{
        // Without an override the result is null, not a protocol value, so callers must null-check
        // before comparing versions.
        return null;
    }
}
