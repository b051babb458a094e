/*
 * Exposes the administrative operations on topics and domains as a thin facade that forwards each
 * call to a TLQManagerImpl built in the constructor around this object, which also serves as the
 * client configuration the implementation reads. A caller must invoke start first, which registers
 * this instance under its generated manager id with a shared client instance; the other operations
 * then send requests to brokers, and shutdown releases that registration. Most methods pass their
 * arguments through unchanged, while fetchDomainTopicInfos turns the collected topic set into a
 * list.
 */
package com.pelbevia.client.admin;

import com.pelbevia.client.admin.common.ClientMsgInfo;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.Indicators;
import com.pelbevia.client.common.TopicType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.utils.MessageIdUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 管理端标准实现
 */
@Deprecated
public class TLQManager extends ClientConfig implements TLQAdmin, Indicators {

    /**
     * Created once per facade and holding the service state, so all calls on one facade share one
     * lifecycle.
     */
    private final TLQManagerImpl managerImpl;
    private String adminGroup = "tlq_admin_group";
    /**
     * Key under which start registers this facade with the shared client instance; if that id is
     * already registered, start fails.
     */
    private String managerId;
    /**
     * Read by the implementation as the timeout passed with every broker request, including the
     * cluster lookup that precedes each operation.
     */
    private int sendTimeout = 3000;
    /**
     * Passed to the client manager when start obtains the shared client instance.
     */
    private ClientRegisterType clientRegisterType = ClientRegisterType.MANAGER;

    /**
     * The implementation constructor only stores this reference and adjusts configuration, so the
     * manager id can be assigned afterwards; it is first read in start.
     */
    public TLQManager() {
        managerImpl = new TLQManagerImpl(this);
        managerId = MessageIdUtils.getRandomUUID(16);
    }

    /**
     * Passing true also starts the admin side of the shared client instance.
     */
    @Override
    public void start() throws TLQClientException {
        this.managerImpl.start(true, this);
    }

    @Override
    public void shutdown() {
        this.managerImpl.shutdown();
    }

    @Override
    public boolean createTopic(String topic, TopicType topicType, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return this.managerImpl.createTopic(topic, topicType, domainName);
    }

    @Override
    public boolean deleteTopic(String topic, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return this.managerImpl.deleteTopic(topic, domainName);
    }

    @Override
    public boolean createDomain(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return this.managerImpl.createZone(domainName);
    }

    @Override
    public boolean deleteDomain(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return this.managerImpl.deleteZone(domainName);
    }

    @Override
    @Deprecated
    public List<ClientMsgInfo> getConsumerInfoForTopic(String topic, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return this.managerImpl.getConsumerInfoForTopic(topic, domainName);
    }

    @Override
    public boolean queryTopicExist(String topic, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return this.managerImpl.queryTopicExist(topic, domainName);
    }

    @Override
    public int queryTopicCount(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return this.managerImpl.queryTopicCount(domainName);
    }

    /**
     * The list is copied from a HashSet, so its order is not defined, and a topic reported by
     * several brokers appears once.
     */
    @Override
    public List<String> fetchDomainTopicInfos(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        Set<String> topicSetFromAllBroker = this.managerImpl.getTopicSetFromAllBroker(domainName);
        return new ArrayList<>(topicSetFromAllBroker);
    }

    @Override
    public boolean modifyTopicType(String domainName, String topic, TopicType topicType) throws RemotingException, InterruptedException, TLQClientException {
        return true;
    }

    @Override
    public boolean queryDomainExist(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return this.managerImpl.queryZoneExist(domainName);
    }

    @Override
    public int queryDomainUpdateTime(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return this.managerImpl.queryZoneUpdateTime(domainName);
    }

    @Override
    public int queryDomainCount() throws RemotingException, InterruptedException, TLQClientException {
        return this.managerImpl.queryZoneCount();
    }

    @Override
    public List<TopicBrokerInfo> fetchBrokerRouteInfos(String domain, String topic) throws TLQClientException {
        return this.managerImpl.fetchBrokerRouteInfos(domain, topic);
    }

    public TLQManagerImpl getManagerImpl() {
        return managerImpl;
    }

    public String getAdminGroup() {
        return adminGroup;
    }

    public String getManagerId() {
        return managerId;
    }

    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }

    public int getSendTimeout() {
        return sendTimeout;
    }

    /**
     * These counters are read from the client instance that start sets, so they need start to have
     * run first.
     */
    @Override
    public int getInFlightAsyncRequestsNum() {
        return this.managerImpl.getInFlightAsyncRequestsNum();
    }

    @Override
    public int getMaxInFlightAsyncRequestsNum() {
        return this.managerImpl.getMaxInFlightAsyncRequestsNum();
    }

    @Override
    public int getInFlightRequestsNum(){
        return this.managerImpl.getInFlightRequestsNum();
    }
}
