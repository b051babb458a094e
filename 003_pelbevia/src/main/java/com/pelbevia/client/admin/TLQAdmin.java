package com.pelbevia.client.admin;

import com.pelbevia.client.admin.common.ClientMsgInfo;
import com.pelbevia.client.common.TopicType;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingException;

import java.util.List;

/**
 * 管理端标准接口
 */
@Deprecated
public interface TLQAdmin {

    /**
     * 启动<br>
     * <p>
     * 在使用前，必须首先调用
     *
     * @throws TLQClientException
     */
    @Deprecated
    void start() throws TLQClientException;

    /**
     * 关闭<br>
     * <p>
     * 程序最后应该调用
     */
    @Deprecated
    void shutdown();

    /**
     * 创建主题
     **/
    @Deprecated
    boolean createTopic(String topic, TopicType topicType, String domainName)
        throws RemotingException, InterruptedException, TLQClientException;


    /**
     * 删除主题
     **/
    @Deprecated
    boolean deleteTopic(String topic, String domainName)
        throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 创建zone
     **/
    @Deprecated
    boolean createDomain(String domainName) throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 删除zone
     **/
    @Deprecated
    boolean deleteDomain(String domainName) throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 获取指定 topic 信息<br>
     * <p>
     *
     * @param topic
     */
    @Deprecated
    List<ClientMsgInfo> getConsumerInfoForTopic(String topic, String domainName)
        throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 查询topic是否存在<br>
     * <p>
     *
     * @param topic
     */
    @Deprecated
    boolean queryTopicExist(String topic, String domainName) throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 查询topic数量<br>
     * <p>
     */
    @Deprecated
    int queryTopicCount(String domainName) throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 查询zone中topic列表
     *
     * @param domainName
     * @return List<String>
     **/
    @Deprecated
    List<String> fetchDomainTopicInfos(String domainName)
        throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 修改主题类型
     *
     * @param domainName
     * @param topic
     * @param topicType
     * @return boolean
     **/
    @Deprecated
    boolean modifyTopicType(String domainName, String topic, TopicType topicType)
        throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 查询zone包含情况<br>
     * <p>
     *
     * @param domainName
     */
    @Deprecated
    boolean queryDomainExist(String domainName) throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 查询zone中创建时间<br>
     * <p>
     */
    @Deprecated
    int queryDomainUpdateTime(String domainName) throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 查询zone数量<br>
     * <p>
     */
    @Deprecated
    int queryDomainCount() throws RemotingException, InterruptedException, TLQClientException;

    /**
     * 根据主题获取 broker 节点
     *
     * @param domain 多租户概念，HTP参数
     * @param topic
     * @return
     */
    @Deprecated
    List<TopicBrokerInfo> fetchBrokerRouteInfos(String domain, String topic) throws TLQClientException;

}
