/*
 * Keeps, for one client id, the member tables, cached name-server routes and per-broker
 * registration records that producers, consumers, admins and request/reply members use through one
 * shared connection layer. start() must run before any traffic, since it starts the connection
 * layer and installs the inbound send processors. Senders and consumers look up routes through
 * tryToFindTopicPublishInfo, then register with each broker once through registerWithLock, which
 * records the broker address per member id. A single scheduler thread runs named periodic tasks
 * that refresh routes, send heartbeats, rebalance, persist offsets and watch filter rules. Manual
 * acknowledgement goes through localOffsetStore, which ties each message id back to the pull
 * result it arrived in.
 */
package com.pelbevia.client.factory;

import com.pelbevia.client.admin.AdminExtInner;
import com.pelbevia.client.common.BalanceMode;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.config.ClientConfigContent;
import com.pelbevia.client.consumer.TLQConsumerInner;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.client.consumer.common.FetchCommittedOffsetRequest;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.consumer.common.TopicCommitOffset;
import com.pelbevia.client.admin.OffsetAndTimestamp;
import com.pelbevia.client.admin.TopicPartition;
import com.pelbevia.client.exception.HTPClientException;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.CommitOffsetRequest;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.TLQProducerInner;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.remoting.body.GroupFilterRule;
import com.pelbevia.client.remoting.common.ConsumerData;
import com.pelbevia.client.remoting.common.HeartbeatData;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.common.ProducerData;
import com.pelbevia.client.remoting.common.Resource;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.netty.NettyRequestProcessor;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.remoting.processor.PullRequestProcessor;
import com.pelbevia.client.remoting.processor.SendRequestProcessor;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.remoting.protocol.RequestInfo;
import com.pelbevia.client.request.common.BrokerInfo;
import com.pelbevia.client.request.inner.RequestConsumer;
import com.pelbevia.client.request.inner.RequestProducer;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.utils.TopicUtils;
import com.pelbevia.client.utils.Validators;
import com.pelbevia.htp.client.proto.ClientBroker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

/**
 * The per-client object that the producers, consumers, admins and request/reply members of one
 * client id share: one connection layer (TLQClientAPIImpl), the topic routes from the name server,
 * the record of which brokers each member is registered with, and the scheduled work (heartbeat
 * to the brokers, route refresh, rebalance of the push consumers, offset persistence).
 * Registration with a broker is a heartbeat (command 2000) carrying every producer and consumer
 * group of the instance. The instance closes only when its last member has left.
 */
public class TLQClientInstance {
    private static final Logger log = LoggerFactory.getLogger(TLQClientInstance.class);
    /**
     * Request codes that all share one SendRequestProcessor, registered in start(); adding a code
     * here is enough to route it to that processor.
     */
    private static final int[] SEND_COMMANDS = {2004, 2110, 2112, 2114, 2116};
    /**
     * Request code that registerPullRequestProcessor binds; start() does not bind it, so pulls are
     * checked only after that method has been called.
     */
    private static final int PULL_COMMAND = 2034;

    private final ClientConfig clientConfig;
    /**
     * The key this instance is kept under in TLQClientManager.
     */
    private final String clientId;
    private final ClientRegisterType registerType;
    private final long identifier;
    private final NettyClientConfig nettyClientConfig;
    /**
     * The one connection layer for every member of this instance; it is started in start() and
     * stopped in shutdown only if it was started.
     */
    private final TLQClientAPIImpl mQClientAPIImpl;
    /**
     * Fixed to CLIENT, so getBalanceMode always reports client-side balancing.
     */
    private final BalanceMode balanceMode = BalanceMode.CLIENT;

    private final ConcurrentMap<String, TLQProducerInner> producerTable = new ConcurrentHashMap<String, TLQProducerInner>();
    private final ConcurrentMap<String, TLQConsumerInner> consumerTable = new ConcurrentHashMap<String, TLQConsumerInner>();
    private final ConcurrentMap<String, AdminExtInner> adminTable = new ConcurrentHashMap<String, AdminExtInner>();
    private final ConcurrentMap<String, RequestProducer> requestProducerTable = new ConcurrentHashMap<String, RequestProducer>();
    private final ConcurrentMap<String, RequestConsumer> requestConsumerTable = new ConcurrentHashMap<String, RequestConsumer>();

    /**
     * Cache keyed by the whole TopicMapping, so the same topic seen with a different domain, mode,
     * putGet or consumer gets its own entry. Its broker entries are also the broker list used for
     * heartbeats and unregistration.
     */
    private final ConcurrentMap<TopicMapping, TopicPublishInfo> topicRouteTable = new ConcurrentHashMap<TopicMapping, TopicPublishInfo>();
    /**
     * Member id to the broker addresses it is registered with; one table per kind of member.
     */
    private final ConcurrentMap<String, Set<String>> producerRegisterBrokerTable = new ConcurrentHashMap<String, Set<String>>();
    private final ConcurrentMap<String, Set<String>> consumerRegisterBrokerTable = new ConcurrentHashMap<String, Set<String>>();
    private final ConcurrentMap<String, Set<String>> clientRegisterBrokerTable = new ConcurrentHashMap<String, Set<String>>();
    private final ConcurrentMap<String, Set<String>> serverRegisterBrokerTable = new ConcurrentHashMap<String, Set<String>>();
    /**
     * Filled by setConsumerRelationTable; entries are never removed here, so a consumer id stays
     * mapped until overwritten.
     */
    private final ConcurrentMap<String, ConsumerRelationInfo> consumerRelationTable = new ConcurrentHashMap<String, ConsumerRelationInfo>();
    /**
     * Service name to the broker that serves it, for request/reply in cluster mode.
     */
    private final ConcurrentMap<String, TopicBrokerInfo> serviceBrokerTable = new ConcurrentHashMap<String, TopicBrokerInfo>();
    /**
     * Message id to the pull result it came in, for messages the application acknowledges itself.
     */
    private final ConcurrentMap<String, PullResult> localOffsetStore = new ConcurrentHashMap<String, PullResult>();
    /**
     * RequestInfo filter key (broker address and group) to the group's filter rule on that broker.
     */
    private final ConcurrentMap<String, String> brokerAddrGroupFilterTable = new ConcurrentHashMap<String, String>();

    /**
     * One lock for all four registration tables and every member id, so any two registrations with
     * brokers run one after the other.
     */
    private final Lock lockRegister = new ReentrantLock();
    /**
     * Grows on each remoting failure of a route query; getChooseNamesrv takes it modulo the list
     * length, so it moves the choice round the configured name servers.
     */
    private final AtomicInteger namesrvIndex = new AtomicInteger();
    /**
     * Names of the periodic tasks already scheduled, so asking for the same task twice schedules
     * it only once.
     */
    private final Set<String> scheduledTasks = ConcurrentHashMap.newKeySet();
    /**
     * Single thread, so scheduled tasks never run at the same time as each other; one slow task
     * delays all the others.
     */
    private final ScheduledExecutorService scheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryImpl("TLQClientInstanceScheduledThread_"));
    /**
     * Volatile because shutdown and start are synchronized on this object but other threads may
     * read the state without the lock.
     */
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;

    /**
     * instanceIndex is only logged, and identifier is passed along with the request/reply
     * registration calls. The connect timeout is narrowed from long to int, so a configured value
     * above Integer.MAX_VALUE ms would wrap.
     */
    public TLQClientInstance(ClientConfig clientConfig, int instanceIndex, String clientId, ClientConfigContent configContent,
                             ClientRegisterType registerType, long identifier) {
        this.clientConfig = clientConfig;
        this.clientId = clientId;
        this.registerType = registerType;
        this.identifier = identifier;
        this.nettyClientConfig = new NettyClientConfig();
        this.nettyClientConfig.setConnectTimeoutMillis((int) clientConfig.getConnectTimeoutMills());
        this.mQClientAPIImpl = new TLQClientAPIImpl(this.nettyClientConfig, clientConfig);
        log.info("created client instance [{}] index {}, client id {}", clientId, instanceIndex, getClientId());
    }

    /**
     * Starts the connection layer once; later calls do nothing.
     */
    public synchronized void start() {
        // Guards against a second start or a start after shutdown; only CREATE_JUST goes on.
        if (this.serviceState != ServiceState.CREATE_JUST) {
            return;
        }
        // The connection layer is started before the processors are registered on it and before
        // the state becomes RUNNING, so shutdown only stops it when it really ran.
        this.mQClientAPIImpl.start();
        SendRequestProcessor sendRequestProcessor = new SendRequestProcessor(this.mQClientAPIImpl.getAclFaultItem(), clientConfig);
        for (int commandType : SEND_COMMANDS) {
            this.mQClientAPIImpl.registerProcessor(commandType, sendRequestProcessor);
        }
        this.serviceState = ServiceState.RUNNING;
        log.info("the client instance [{}] start OK", clientId);
    }

    public void startAdmin() {
        start();
    }

    public void shutdown() {
        shutdown(0);
    }

    /**
     * Closes the instance once no producer, consumer, admin or request/reply member is left,
     * waiting up to awaitTime ms for a running scheduled task, and drops it from TLQClientManager.
     */
    public synchronized void shutdown(long awaitTime) {
        // Any member still in a table keeps the instance open, so each member must unregister
        // before its shutdown call can take effect. A second call after a completed shutdown also
        // returns here.
        if (!producerTable.isEmpty() || !consumerTable.isEmpty() || !adminTable.isEmpty()
                || !requestProducerTable.isEmpty() || !requestConsumerTable.isEmpty()
                || this.serviceState == ServiceState.SHUTDOWN_ALREADY) {
            return;
        }
        // Stops new runs of the periodic tasks; awaitTermination then waits up to awaitTime ms (0
        // for shutdown()) for a run already in progress.
        this.scheduledExecutorService.shutdown();
        try {
            this.scheduledExecutorService.awaitTermination(awaitTime, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that awaitTermination cleared, so the caller still sees
            // it; the shutdown goes on regardless.
            Thread.currentThread().interrupt();
        }
        // An instance shut down before start() never started its connection layer, so there is
        // nothing to stop.
        if (this.serviceState == ServiceState.RUNNING) {
            this.mQClientAPIImpl.shutdown();
        }
        this.serviceState = ServiceState.SHUTDOWN_ALREADY;
        // Removal is keyed by the clientId field, the key the manager stored this instance under,
        // not by getClientId().
        TLQClientManager.getInstance().removeClientFactory(this.clientId);
        log.info("the client instance [{}] shutdown OK", clientId);
    }

    public void shutdownAdmin() {
        shutdown();
    }

    // ------------------------------------------------------------------ members

    /**
     * False when the group is taken in this instance.
     */
    public boolean registerProducer(String group, TLQProducerInner producer) {
        // putIfAbsent makes the check and the insert one atomic step, so two producers racing for
        // the same group cannot both win.
        return this.producerTable.putIfAbsent(group, producer) == null;
    }

    public void unregisterProducer(String group) {
        this.producerTable.remove(group);
    }

    /**
     * False when the name (group or consumer id) is taken in this instance.
     */
    public boolean registerConsumer(String name, TLQConsumerInner consumer) {
        return this.consumerTable.putIfAbsent(name, consumer) == null;
    }

    public void unregisterConsumer(String name) {
        this.consumerTable.remove(name);
    }

    public TLQConsumerInner selectConsumer(String name) {
        return this.consumerTable.get(name);
    }

    public boolean registerAdmin(String adminId, AdminExtInner admin) {
        return this.adminTable.putIfAbsent(adminId, admin) == null;
    }

    public void unregisterAdmin(String adminId) {
        this.adminTable.remove(adminId);
    }

    public boolean registerRequestProducer(String producerId, RequestProducer producer) {
        return this.requestProducerTable.putIfAbsent(producerId, producer) == null;
    }

    public void unregisterRequestProducer(String producerId) {
        this.requestProducerTable.remove(producerId);
    }

    public boolean registerRequestConsumer(String consumerId, RequestConsumer consumer) {
        return this.requestConsumerTable.putIfAbsent(consumerId, consumer) == null;
    }

    public void unregisterRequestConsumer(String consumerId) {
        this.requestConsumerTable.remove(consumerId);
    }

    public void setConsumerRelationTable(String consumerId, ConsumerRelationInfo relationInfo) {
        this.consumerRelationTable.put(consumerId, relationInfo);
    }

    /**
     * Null when the consumer id is not known, or not given (a pull result that names no consumer).
     */
    public ConsumerRelationInfo getConsumerRelationInfo(String consumerId) {
        // Checked first because ConcurrentHashMap.get throws NullPointerException on a null key.
        return consumerId == null ? null : this.consumerRelationTable.get(consumerId);
    }

    public void registerProcessor(int requestCode, NettyRequestProcessor processor) {
        this.mQClientAPIImpl.registerProcessor(requestCode, processor);
    }

    /**
     * Checks pulls against the groups' filter rules that startListenChangeTask keeps up to date.
     */
    public void registerPullRequestProcessor() {
        // The filter table handed over is the live map that startListenChangeTask updates, so the
        // processor sees rule changes without being registered again.
        this.mQClientAPIImpl.registerProcessor(PULL_COMMAND,
                new PullRequestProcessor(brokerAddrGroupFilterTable, mQClientAPIImpl.getAclFaultItem(), clientConfig));
    }

    // ------------------------------------------------------------------ routes

    /**
     * The name server of the configured list that this instance uses, "ip:port".
     */
    public String getChooseNamesrv() {
        // Example: addresses "a:9876, b:9876" and index 3 give 3 % 2 = 1, so "b:9876" after
        // trimming. Math.abs keeps the index valid when the counter has wrapped past
        // Integer.MAX_VALUE to a negative number, because the remainder then lies between
        // -(length-1) and 0.
        String[] addrs = clientConfig.getNamesrvAddr().split(",");
        return addrs[Math.abs(namesrvIndex.get() % addrs.length)].trim();
    }

    /**
     * The first name server of the list that takes a connection, for one-off admin requests.
     */
    public String getChooseNamesrvForAdmin() {
        // Tries the name servers strictly in list order, not from the rotating index, so the first
        // reachable one in the list always wins.
        for (String addr : clientConfig.getNamesrvAddr().split(",")) {
            try {
                if (this.mQClientAPIImpl.getAndCreateConnection(addr.trim()) != null) {
                    return addr.trim();
                }
            } catch (Exception e) {
                log.warn("name server [{}] not reachable", addr, e);
            }
        }
        // When no name server takes a connection, falls back to the rotating choice, so the caller
        // still gets an address and its request fails there.
        return getChooseNamesrv();
    }

    /**
     * The cached route of the mapping; one that is missing or unusable is asked for again. Null
     * when there is none.
     */
    public TopicPublishInfo tryToFindTopicPublishInfo(TopicMapping topicMapping) {
        TopicPublishInfo info = this.topicRouteTable.get(topicMapping);
        // A cached entry that is present but not ok() is also fetched again on every call, so an
        // unusable route costs a name-server query each time.
        if (info == null || !info.ok()) {
            info = updateTopicRouteInfoFromNameServer(topicMapping);
        }
        return info;
    }

    /**
     * Asks the name server for the mapping's route and caches it; null when it gives none. A
     * consumer route (putGet 1) also goes to the consumers of the same domain, so their rebalance
     * sees it. After a remoting failure the next name server of the list is asked the next time.
     */
    public TopicPublishInfo updateTopicRouteInfoFromNameServer(TopicMapping topicMapping) {
        TopicPublishInfo info;
        try {
            info = this.mQClientAPIImpl.getTopicRouteInfoFromNameServer(getChooseNamesrv(), getClientId(), topicMapping,
                    clientConfig.getConnectTimeoutMills());
        } catch (TLQClientException e) {
            // A TLQClientException does not move the name-server index; only other exceptions
            // below do. In both cases the cached entry, if any, is left as it was.
            log.warn("no route of topic [{}] in domain [{}]: {}", topicMapping.getTopic(), topicMapping.getDomain(), e.getErrorMessage());
            return null;
        } catch (Exception e) {
            namesrvIndex.incrementAndGet();
            log.warn("get route of topic [{}] from name server fail", topicMapping.getTopic(), e);
            return null;
        }
        // Replaces the cached route even when the old one was usable, so route changes on the name
        // server reach all later lookups.
        this.topicRouteTable.put(topicMapping, info);
        if (topicMapping.getPutGet() == 1) {
            for (TLQConsumerInner consumer : this.consumerTable.values()) {
                if (Objects.equals(consumer.getDomain(), topicMapping.getDomain())) {
                    // Each consumer gets its own copy of the broker list, so changing its set does
                    // not touch the cached route. Objects.equals makes two null domains count as
                    // equal.
                    consumer.updateTopicSubscribeInfo(topicMapping, new HashSet<TopicBrokerInfo>(info.getTopicBrokerInfos()));
                }
            }
        }
        return info;
    }

    public void removeTopicRouteTable(TopicMapping topicMapping) {
        this.topicRouteTable.remove(topicMapping);
    }

    public ConcurrentMap<String, Set<TopicBrokerInfo>> getTopicBrokerInfo(ConcurrentMap<String, SubscriptionData> subTable,
                                                                        String domain, int putGet, String consumerId,
                                                                        String groupName) {
        // Defaults the mode to TOPIC and the subscribe type to null.
        return getTopicBrokerInfo(subTable, domain, ModeType.TOPIC, putGet, consumerId, groupName, null);
    }

    /**
     * The brokers of each subscribed topic that has a usable route; topics without one are left
     * out.
     */
    public ConcurrentMap<String, Set<TopicBrokerInfo>> getTopicBrokerInfo(ConcurrentMap<String, SubscriptionData> subTable,
                                                                        String domain, ModeType modeType, int putGet,
                                                                        String consumerId, String groupName,
                                                                        SubscribeType subscribeType) {
        ConcurrentMap<String, Set<TopicBrokerInfo>> result = new ConcurrentHashMap<String, Set<TopicBrokerInfo>>();
        for (String topic : subTable.keySet()) {
            // Goes through the cache first, so each subscribed topic costs a name-server query
            // only when its route is missing or unusable.
            TopicPublishInfo info = tryToFindTopicPublishInfo(TopicMapping.getConsumerTopicMapping(domain, modeType, topic,
                    putGet, consumerId, groupName, subscribeType));
            if (info != null && info.ok()) {
                result.put(topic, new HashSet<TopicBrokerInfo>(info.getTopicBrokerInfos()));
            }
        }
        return result;
    }

    /**
     * The address of the broker as the cached routes know it now, or null when no cached route
     * has a broker of that name.
     */
    public String findBrokerAddressInPublish(TopicBrokerInfo mq) {
        // Scans every cached route in the map's iteration order and stops at the first broker with
        // the same name, so if two routes hold that name with different addresses, which address
        // is returned is not fixed.
        for (TopicPublishInfo info : this.topicRouteTable.values()) {
            for (TopicBrokerInfo brokerInfo : info.getTopicBrokerInfos()) {
                if (Objects.equals(brokerInfo.getBrokerName(), mq.getBrokerName())) {
                    return IpUtils.getAddr(brokerInfo);
                }
            }
        }
        return null;
    }

    /**
     * The first usable broker of the list, or null.
     */
    public TopicBrokerInfo findBrokerAddrByTopic(List<TopicBrokerInfo> brokerInfos) {
        for (TopicBrokerInfo brokerInfo : brokerInfos) {
            if (brokerInfo.ok()) {
                return brokerInfo;
            }
        }
        return null;
    }

    public String getAddr(TopicBrokerInfo topicBrokerInfo) {
        return IpUtils.getAddr(topicBrokerInfo);
    }

    /**
     * The topic name of a queue entry, or its queue name when it has no topic name.
     */
    public static String getTopicOrQueue(TopicBrokerInfo mq) {
        // Entries that describe a queue carry no topic name; this lets one method name either kind
        // for logs and registration.
        return Validators.isEmpty(mq.getTopicName()) ? mq.getQueueName() : mq.getTopicName();
    }

    /**
     * The one topic all messages of a batch go to.
     */
    public String getBatchMessageTopic(Collection<Message> messages) throws TLQClientException {
        // An empty collection makes iterator().next() throw NoSuchElementException before any
        // check; the first message's topic is the one the rest are compared with.
        String topic = messages.iterator().next().getTopic();
        for (Message message : messages) {
            if (!Objects.equals(topic, message.getTopic())) {
                throw new TLQClientException(10008, "the messages of a batch must have one topic");
            }
        }
        return topic;
    }

    public BalanceMode getBalanceMode() {
        return balanceMode;
    }

    /**
     * The client ids the brokers know for the consumer group, from the first broker that answers.
     * Null when none does.
     */
    public List<String> findConsumerIdList(String consumerGroup) {
        // Broker addresses come from a HashSet, so which broker is asked first is not fixed; a
        // broker that answers with another status, or with another body type, just lets the next
        // one be tried.
        for (String addr : getAllBrokerAddrs()) {
            try {
                RemotingCommand response = this.mQClientAPIImpl.getConsumerIdListByGroup(addr, consumerGroup,
                        clientConfig.getConnectTimeoutMills());
                if (response.getStatusCode() == ResponseCode.SUCCESS.getStateCode()
                        && response.getMessage() instanceof ClientBroker.CbTopicClientIdResponse) {
                    // Each id arrives as bytes and is decoded as UTF-8 and trimmed, so padding the
                    // broker adds does not end up in the ids.
                    return ((ClientBroker.CbTopicClientIdResponse) response.getMessage()).getClientIdList().stream()
                            .map(id -> id.toStringUtf8().trim()).collect(Collectors.toList());
                }
            } catch (Exception e) {
                log.warn("get consumer id list of group [{}] from broker [{}] fail", consumerGroup, addr, e);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ broker registration

    public boolean checkProducerIsRegister(TopicBrokerInfo brokerInfo, String producerId) {
        // Registration is recorded per member id and broker address (ip:port from IpUtils), so two
        // route entries on the same address count as one broker.
        return isRegistered(producerRegisterBrokerTable, producerId, brokerInfo);
    }

    public boolean checkConsumerIsRegister(TopicBrokerInfo brokerInfo, String consumerId) {
        return isRegistered(consumerRegisterBrokerTable, consumerId, brokerInfo);
    }

    public boolean checkClientIsRegister(TopicBrokerInfo brokerInfo, String producerId) {
        return isRegistered(clientRegisterBrokerTable, producerId, brokerInfo);
    }

    public boolean checkServerIsRegister(TopicBrokerInfo brokerInfo, String consumerId) {
        return isRegistered(serverRegisterBrokerTable, consumerId, brokerInfo);
    }

    /**
     * Registers the producers of this instance with the broker by a heartbeat.
     */
    public boolean registerProducerRemoteWithLock(TopicBrokerInfo brokerInfo, String producerId, String domain,
                                                  ModeType modeType, String topic) {
        // The heartbeat carries every producer and consumer group of the instance, yet only this
        // producer id is recorded against the broker.
        return registerByHeartbeat(producerRegisterBrokerTable, producerId, brokerInfo);
    }

    /**
     * Registers the consumers of this instance with the broker by a heartbeat.
     */
    public boolean registerConsumerRemoteWithLock(String group, TopicBrokerInfo brokerInfo, String consumerId,
                                                  ModeType modeType, String domain, String topic,
                                                  SubscribeType subscribeType) {
        return registerByHeartbeat(consumerRegisterBrokerTable, consumerId, brokerInfo);
    }

    /**
     * True when the consumer is (or now gets) registered with the broker; UDP consumers need no
     * registration.
     */
    public boolean consumerRegisterToBroker(TopicBrokerInfo brokerInfo, TLQConsumerInner consumer) {
        // A TCP consumer already recorded for this broker address returns without any network
        // call.
        if (consumer.getProtocolType() == ProtocolType.UDP || checkConsumerIsRegister(brokerInfo, consumer.getConsumerId())) {
            return true;
        }
        // The topic passed on comes from the broker entry, its queue name when it has no topic
        // name.
        return registerConsumerRemoteWithLock(consumer.getConsumerGroupName(), brokerInfo, consumer.getConsumerId(),
                consumer.getModeType(), consumer.getDomain(), getTopicOrQueue(brokerInfo), consumer.getSubscribeType());
    }

    /**
     * Registers the consumer with every broker of the topic; the result of the last broker is
     * returned.
     */
    public boolean registerConsumerAllBroker(Set<TopicBrokerInfo> brokerInfoSet, TLQConsumerInner consumer, String topic)
            throws TLQClientException {
        // Error 10011 means the topic or queue had no route; it is thrown before any broker is
        // tried.
        if (brokerInfoSet == null || brokerInfoSet.isEmpty()) {
            throw new TLQClientException(10011, "No route info of domain [" + consumer.getDomain() + "] and topic/queue [" + topic + "]");
        }
        boolean register = false;
        // Every broker is tried even after one fails, so one unreachable broker does not stop
        // registration on the rest.
        for (TopicBrokerInfo brokerInfo : brokerInfoSet) {
            register = consumerRegisterToBroker(brokerInfo, consumer);
        }
        return register;
    }

    /**
     * Request/reply client registration (an older command kept as is: its answer comes back as a
     * TLQBrokerException carrying the status).
     */
    public boolean registerClientRemoteWithLock(TopicBrokerInfo brokerInfo, String producerId) {
        // getClientId() is the configured client id, which may differ from the key this instance
        // is kept under in the manager.
        return registerWithLock(clientRegisterBrokerTable, producerId, brokerInfo, addr ->
                this.mQClientAPIImpl.registerClienter(addr, getClientId(), producerId, identifier, clientConfig.getConnectTimeoutMills()));
    }

    public boolean registerServerRemoteWithLock(TopicBrokerInfo brokerInfo, String consumerId, String svcname) {
        return registerWithLock(serverRegisterBrokerTable, consumerId, brokerInfo, addr ->
                this.mQClientAPIImpl.registerServer(addr, getClientId(), consumerId, svcname, clientConfig.getConnectTimeoutMills(), identifier));
    }

    public boolean serverRegisterToBroker(TopicBrokerInfo brokerInfo, RequestConsumer consumer, String svcname) {
        // Short-circuit: a server already recorded for this broker skips the lock and the network
        // call.
        return checkServerIsRegister(brokerInfo, consumer.getConsumerId())
                || registerServerRemoteWithLock(brokerInfo, consumer.getConsumerId(), svcname);
    }

    /**
     * Forgets the registration, so the next send registers the producer again.
     */
    public void removeAndUnRegisterBroker(String producerId, TopicBrokerInfo brokerInfo) {
        // Only the local record is dropped; no command goes to the broker.
        removeRegistered(producerRegisterBrokerTable, producerId, brokerInfo);
    }

    public void removeConsumerRegisterBrokerTableBroker(String consumerId, TopicBrokerInfo brokerInfo) {
        removeRegistered(consumerRegisterBrokerTable, consumerId, brokerInfo);
    }

    public void removeClientRegisterBrokerTableBroker(String producerId, TopicBrokerInfo brokerInfo) {
        removeRegistered(clientRegisterBrokerTable, producerId, brokerInfo);
    }

    /**
     * Takes the producer's group off every broker this instance knows (command 2002).
     */
    public void unRegisterProducerAllBroker(TLQProducerInner producer) {
        // remove() drops the producer's record first; the command then goes to the recorded
        // brokers together with every broker the cached routes know, so brokers it was never
        // recorded on are asked as well.
        unregisterFromBrokers(brokersOf(producerRegisterBrokerTable.remove(producer.getProducerId())), producer.getProducerId(),
                addr -> {
                    this.mQClientAPIImpl.unRegisterProducer(addr, getClientId(), producer.getProducerGroupName(),
                            clientConfig.getUsername(), clientConfig.getPassword(), clientConfig.getConnectTimeoutMills());
                    return true;
                });
    }

    /**
     * Takes the consumer's group off every broker this instance knows (command 2002).
     */
    public void unRegisterConsumerAllBroker(TLQConsumerInner consumer) {
        unregisterFromBrokers(brokersOf(consumerRegisterBrokerTable.remove(consumer.getConsumerId())), consumer.getConsumerId(),
                addr -> {
                    this.mQClientAPIImpl.unRegisterConsumer(addr, getClientId(), consumer.getConsumerGroupName(),
                            clientConfig.getUsername(), clientConfig.getPassword(), clientConfig.getConnectTimeoutMills());
                    return true;
                });
    }

    public void unRegisterClientAllBroker(String producerId) {
        // Unlike the producer and consumer cases, only the brokers recorded for this id are asked;
        // with no record, nothing is sent.
        unregisterFromBrokers(clientRegisterBrokerTable.remove(producerId), producerId, addr ->
                this.mQClientAPIImpl.unRegisterClient(addr, getClientId(), producerId, identifier, clientConfig.getConnectTimeoutMills()));
    }

    public void unRegisterServerAllBroker(RequestConsumer consumer) {
        unregisterFromBrokers(serverRegisterBrokerTable.remove(consumer.getConsumerId()), consumer.getConsumerId(), addr ->
                this.mQClientAPIImpl.unRegisterServer(addr, getClientId(), consumer.getConsumerId(),
                        clientConfig.getConnectTimeoutMills(), identifier));
    }

    // ------------------------------------------------------------------ request/reply services

    /**
     * The broker of the first of the services the name server knows, or null.
     */
    public TopicBrokerInfo tryToFindServiceBrokerInfo(List<String> srvNameList) {
        // Services are tried in list order and each one missing from the cache costs a name-server
        // query, so the first service with a broker wins.
        for (String svcname : srvNameList) {
            TopicBrokerInfo brokerInfo = findBrokerForService(svcname);
            if (brokerInfo != null) {
                return brokerInfo;
            }
        }
        return null;
    }

    /**
     * The cached broker of the service, else the first one the name server lists for it.
     */
    public TopicBrokerInfo findBrokerForService(String svcname) {
        TopicBrokerInfo brokerInfo = serviceBrokerTable.get(svcname);
        if (brokerInfo == null) {
            // Only a missing entry is fetched; a cached broker is kept until unregisterService or
            // the cluster task refreshes it.
            brokerInfo = updateServiceBroker(svcname);
        }
        return brokerInfo;
    }

    public void unregisterService(String svcname) {
        this.serviceBrokerTable.remove(svcname);
    }

    private TopicBrokerInfo updateServiceBroker(String svcname) {
        try {
            // Domain and register type come from this instance's configuration, not from the
            // service caller.
            Set<BrokerInfo> brokerInfos = this.mQClientAPIImpl.getRequestBrokerInfoFromNameServer(svcname, getClientId(),
                    getChooseNamesrv(), clientConfig.getDomain(), registerType, clientConfig.getConnectTimeoutMills());
            // Only the first broker of the answer is used and cached, and its order is whatever
            // the returned set gives; an empty answer caches nothing and returns null.
            for (BrokerInfo brokerInfo : brokerInfos) {
                TopicBrokerInfo topicBrokerInfo = new TopicBrokerInfo();
                int ip = brokerInfo.getIpaddr();
                topicBrokerInfo.setIp(UtilAll.isNotBlank(brokerInfo.getIpaddr6()) ? brokerInfo.getIpaddr6()
                        : (ip >>> 24) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip & 0xFF));
                topicBrokerInfo.setPort(brokerInfo.getPort());
                this.serviceBrokerTable.put(svcname, topicBrokerInfo);
                return topicBrokerInfo;
            }
        } catch (Exception e) {
            log.warn("get broker of service [{}] from name server fail", svcname, e);
        }
        return null;
    }

    // ------------------------------------------------------------------ acks and offsets

    /**
     * Sends the ack one way to the broker; a failure is only logged.
     */
    public void consumerAck(TopicBrokerInfo brokerInfo, ConsumerAck consumerAck) {
        try {
            // A failed ack is swallowed, so callers cannot tell whether the broker received it.
            this.mQClientAPIImpl.submitConsumerAck(IpUtils.getAddr(brokerInfo), consumerAck, clientConfig.getConnectTimeoutMills());
        } catch (Exception e) {
            log.error("ack to broker [{}] fail: {}", brokerInfo, consumerAck, e);
        }
    }

    /**
     * Acks every message of the pull result.
     */
    public void consumerCommitAck(PullResult pullResult, TopicBrokerInfo brokerInfo) {
        consumerAck(brokerInfo, pullResult.buildAckInfo());
    }

    /**
     * With auto commit on, acks the result of a queue, or of a topic pulled where the broker keeps
     * the position (PullContinue, PullEndContinue).
     */
    public void consumerAutoCommitAck(ModeType modeType, boolean autoCommit, PullType pullType, PullResult pullResult,
                                      TopicBrokerInfo brokerInfo) {
        // Example: auto commit on, mode TOPIC, pull type PullContinue acks; the same topic with
        // another pull type does not, and a QUEUE result acks whatever its pull type. With auto
        // commit off, nothing is acked here.
        if (autoCommit && (modeType == ModeType.QUEUE || pullType == PullType.PullContinue || pullType == PullType.PullEndContinue)) {
            consumerCommitAck(pullResult, brokerInfo);
        }
    }

    /**
     * Keeps the messages of the result until the application acknowledges or unacknowledges them.
     */
    public void saveLocalOffsetStore(PullResult pullResult) {
        // Every message of the result maps to the same result object; a message id that is already
        // present is overwritten by the newer result.
        for (MessageExt messageExt : pullResult.getMsgFoundList()) {
            this.localOffsetStore.put(messageExt.getMsgId(), pullResult);
        }
    }

    /**
     * Acks this one message of its pull result.
     */
    public void acknowledge(Message message) throws HTPException {
        // Removes the entry first, so acknowledging the same message twice throws
        // HTPClientException on the second call.
        PullResult pullResult = takePulled(message);
        // The ack starts from the whole result and is then narrowed: min and max offsets both
        // become this message's consume-queue offset, and the count is 1. Example: a result
        // holding offsets 10 to 14 acked for the message at 12 sends min 12, max 12, count 1.
        ConsumerAck consumerAck = pullResult.buildAckInfo();
        for (MessageExt messageExt : pullResult.getMsgFoundList()) {
            if (Objects.equals(messageExt.getMsgId(), message.getMsgId())) {
                consumerAck.setMinConsumeQueueOffset(messageExt.getConsumeQueueOffset());
                consumerAck.setMaxConsumeQueueOffset(messageExt.getConsumeQueueOffset());
            }
        }
        consumerAck.setAckNum(1);
        // The ack goes to the broker entry the result was pulled from, not to a route looked up
        // again.
        consumerAck(pullResult.getMessageQueue(), consumerAck);
    }

    public void acknowledge(PullResult pullResult) {
        // A result with no message list has nothing to ack and is left alone.
        if (pullResult.getMsgFoundList() == null) {
            return;
        }
        // The stored ids are removed before the ack, so a later per-message acknowledge or
        // unacknowledge for any of them fails as not waiting.
        forget(pullResult);
        consumerCommitAck(pullResult, pullResult.getMessageQueue());
    }

    /**
     * Hands the message's pull back to the broker to be delivered again (command 2031).
     */
    public void unacknowledge(Message message) throws HTPException {
        // Only this message's entry leaves the store, but the rollback request names the result's
        // topic, domain and group, not a single message.
        rollback(takePulled(message));
    }

    public void unacknowledge(PullResult pullResult) throws HTPException {
        forget(pullResult);
        rollback(pullResult);
    }

    private PullResult takePulled(Message message) throws HTPClientException {
        PullResult pullResult = this.localOffsetStore.remove(message.getMsgId());
        if (pullResult == null) {
            throw new HTPClientException("message [" + message.getMsgId() + "] is not waiting for an acknowledgement");
        }
        return pullResult;
    }

    private void forget(PullResult pullResult) {
        for (MessageExt messageExt : pullResult.getMsgFoundList()) {
            this.localOffsetStore.remove(messageExt.getMsgId());
        }
    }

    private void rollback(PullResult pullResult) throws HTPException {
        try {
            // Any failure, remoting or otherwise, is wrapped in HTPClientException, so callers
            // only need to handle HTPException.
            this.mQClientAPIImpl.consumerRollback(IpUtils.getAddr(pullResult.getMessageQueue()), pullResult.getTopic(),
                    pullResult.getDomain(), pullResult.getGroupName(), getClientId(), clientConfig.getConnectTimeoutMills());
        } catch (Exception e) {
            throw new HTPClientException("rollback of topic [" + pullResult.getTopic() + "] fail", e);
        }
    }

    /**
     * Moves the group's consume position of the entry's topic on its broker to the latest
     * (offset above 0) or the earliest (0) message.
     */
    public void resetConsumerOffset(TopicBrokerInfo brokerInfo, String groupName, long offset)
            throws RemotingException, InterruptedException, TLQClientException {
        AdminResult result = this.mQClientAPIImpl.resetConsumerOffset(IpUtils.getAddr(brokerInfo), brokerInfo.getTopicName(),
                brokerInfo.getDomain(), groupName, offset, clientConfig.getConnectTimeoutMills());
        // A refused reset becomes a TLQClientException carrying the broker's error text.
        if (!result.isSuccess()) {
            throw new TLQClientException(result.getErrorMsg(), null);
        }
    }

    public CompletableFuture<Map<TopicPartition, Long>> fetchBeginOrEndOffsetAsync(TopicBrokerInfo brokerInfo,
                                                                                   Collection<String> topics, String domain,
                                                                                   String clientId, int timeOutMs,
                                                                                   boolean fetchBeginOffset) {
        // The broker entry only supplies the address; topics, domain, client id and timeout are
        // passed on unchanged.
        return this.mQClientAPIImpl.fetchBeginOrEndOffsetAsync(IpUtils.getAddr(brokerInfo), topics, domain, clientId,
                timeOutMs, fetchBeginOffset);
    }

    public CompletableFuture<Map<TopicPartition, OffsetAndTimestamp>> fetchTimestampOffsetAsync(TopicBrokerInfo brokerInfo,
                                                                                                Map<String, Integer> topicToTimestamp,
                                                                                                String domain, String clientId,
                                                                                                int timeOutMs) {
        return this.mQClientAPIImpl.fetchTimestampOffsetAsync(IpUtils.getAddr(brokerInfo), topicToTimestamp, domain, clientId, timeOutMs);
    }

    public CompletableFuture<Map<TopicPartition, TopicCommitOffset>> fetchCommittedOffsetAsync(String domain, TopicBrokerInfo brokerInfo,
                                                                                               String consumerGroup,
                                                                                               Collection<String> topics,
                                                                                               int timeOutMs, String clientId) {
        // The client id is the one the caller passes, not getClientId().
        FetchCommittedOffsetRequest request = new FetchCommittedOffsetRequest();
        request.setDomain(domain);
        request.setGroupName(consumerGroup);
        request.setClientId(clientId);
        request.setTopics(topics);
        return this.mQClientAPIImpl.fetchCommittedOffset(request, IpUtils.getAddr(brokerInfo), timeOutMs);
    }

    public CompletableFuture<Map<TopicPartition, TopicCommitOffset>> commitOffsetAsync(TopicBrokerInfo brokerInfo, String domain,
                                                                                       String groupId,
                                                                                       Map<String, TopicCommitOffset> topicOffsetMap,
                                                                                       int timeOutMs, String clientId) {
        // One request carries the offsets of every topic in the map for the group; the future
        // completes per topic partition.
        CommitOffsetRequest request = new CommitOffsetRequest();
        request.setDomain(domain);
        request.setGroupName(groupId);
        request.setClientId(clientId);
        request.setTopicOffsetMap(topicOffsetMap);
        return this.mQClientAPIImpl.commitOffsetAsync(request, IpUtils.getAddr(brokerInfo), timeOutMs);
    }

    // ------------------------------------------------------------------ scheduled work

    /**
     * Heartbeats every known broker now.
     */
    public void startSendHeartbeat() {
        // Sends right away instead of waiting for the work task's first period.
        sendHeartbeatToAllBroker();
    }

    /**
     * Every heartbeatWorkInterval: refresh the cached routes, then heartbeat every known broker.
     */
    public void startWorkScheduledTask() {
        // The route refresh runs first, so the heartbeat in the same run reaches brokers that just
        // appeared in the routes. The first run comes one full period after scheduling.
        scheduleOnce("work", clientConfig.getHeartbeatWorkInterval(), () -> {
            updateTopicRouteInfoFromNameServer();
            sendHeartbeatToAllBroker();
        });
    }

    /**
     * Every persistConsumerOffsetInterval: the consumers write out their offsets.
     */
    public void startOffsetTask() {
        scheduleOnce("offset", clientConfig.getPersistConsumerOffsetInterval(), () -> {
            for (TLQConsumerInner consumer : consumerTable.values()) {
                // Each consumer is guarded separately, so one failing persist does not skip the
                // consumers after it.
                try {
                    consumer.persistConsumerOffset();
                } catch (Exception e) {
                    log.error("persist offset of consumer [{}] fail", consumer.getConsumerId(), e);
                }
            }
        });
    }

    /**
     * Every waitInterval: the consumers rebalance.
     */
    public void rebalanceStart() {
        scheduleOnce("rebalance", clientConfig.getWaitInterval(), this::doRebalance);
    }

    /**
     * Refreshes the routes of every subscribed topic, then rebalances the consumers now.
     */
    public void rebalanceImmediately() {
        for (TLQConsumerInner consumer : consumerTable.values()) {
            for (String topic : consumer.getSubscriptionInner().keySet()) {
                // Each subscribed topic is fetched from the name server even when a usable cached
                // route exists, so the rebalance below works on current broker lists, which putGet
                // 1 routes also hand to the consumers.
                updateTopicRouteInfoFromNameServer(TopicMapping.getConsumerTopicMapping(consumer.getDomain(),
                        consumer.getModeType(), topic, consumer.getPutGet(), consumer.getConsumerId(),
                        consumer.getConsumerGroupName(), consumer.getSubscribeType()));
            }
        }
        // The heartbeat runs before the rebalance, so brokers know the current groups when the
        // consumers divide the queues.
        sendHeartbeatToAllBroker();
        doRebalance();
    }

    /**
     * Every waitInterval: reads the group's filter rule on each known broker, for the pull check.
     */
    public void startListenChangeTask(String group) {
        // The task name includes the group, so each group gets its own task and calling again for
        // the same group schedules nothing.
        scheduleOnce("listen@" + group, clientConfig.getWaitInterval(), () -> {
            for (String addr : getAllBrokerAddrs()) {
                String filterKey = RequestInfo.buildFilterKey(addr, group);
                try {
                    AdminResult result = this.mQClientAPIImpl.queryGroupFilterRule(addr, Collections.singletonList(group),
                            clientConfig.getConnectTimeoutMills(), 1);
                    String rule = null;
                    if (result.isSuccess()) {
                        // If the broker lists the group more than once, the last matching rule is
                        // kept.
                        for (GroupFilterRule groupFilterRule : (List<GroupFilterRule>) result.getData()) {
                            if (group.equals(groupFilterRule.getGroupName())) {
                                rule = groupFilterRule.getSubExpr();
                            }
                        }
                    }
                    // A broker that reports no rule, or does not answer with success, loses its
                    // entry, so the pull check stops using an old rule.
                    if (rule == null) {
                        brokerAddrGroupFilterTable.remove(filterKey);
                    } else {
                        brokerAddrGroupFilterTable.put(filterKey, rule);
                    }
                } catch (Exception e) {
                    // A query that throws leaves the previous entry as it was, and is only logged
                    // at debug level.
                    log.debug("query filter rule of group [{}] on broker [{}] fail", group, addr, e);
                }
            }
        });
    }

    public void updateSubscriptionScheduledTask(String subRule, ConcurrentMap<String, SubscriptionData> subTable) {
        updateSubscriptionScheduledTask(subRule, subTable, null);
    }

    /**
     * Every updateSubscriptionInterval, when the consumer subscribed by a topic rule: takes in the
     * topics that newly match it and, for a consumer given here, registers it with their brokers.
     */
    public void updateSubscriptionScheduledTask(String subRule, ConcurrentMap<String, SubscriptionData> subTable,
                                                TLQConsumerInner consumer) {
        // A blank rule means the consumer subscribed to fixed topics, so no task is scheduled.
        if (UtilAll.isBlank(subRule)) {
            return;
        }
        // The task is keyed by the identity of the subscription table, so each table object gets
        // at most one task however often this is called.
        scheduleOnce("subscription@" + System.identityHashCode(subTable), clientConfig.getUpdateSubscriptionInterval(), () -> {
            // Snapshot taken before the update, so topics added by the regex lookup can be told
            // apart from those already registered.
            Set<String> before = new HashSet<String>(subTable.keySet());
            TopicUtils.getTopicListByRegex(subTable, subRule, clientConfig, getChooseNamesrv(), mQClientAPIImpl);
            // The lookup runs on every tick, but brokers are contacted only for a given TCP
            // consumer and only when the topic set changed.
            if (consumer == null || consumer.getProtocolType() != ProtocolType.TCP || before.equals(subTable.keySet())) {
                return;
            }
            Map<String, Set<TopicBrokerInfo>> brokerInfoMap = getTopicBrokerInfo(subTable, consumer.getDomain(),
                    consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(),
                    consumer.getConsumerGroupName(), consumer.getSubscribeType());
            for (Map.Entry<String, Set<TopicBrokerInfo>> entry : brokerInfoMap.entrySet()) {
                // Only topics new since the snapshot are registered; an exception ends this run
                // and is logged by the scheduler wrapper.
                if (!before.contains(entry.getKey())) {
                    registerConsumerAllBroker(entry.getValue(), consumer, entry.getKey());
                }
            }
        });
    }

    /**
     * Every heartbeatWorkInterval: heartbeat of a request/reply client to its broker.
     */
    public void startRequestWorkScheduledTask(String brokerAddr) {
        // One task per broker address, so several request/reply members on the same broker share a
        // single heartbeat.
        scheduleOnce("request@" + brokerAddr, clientConfig.getHeartbeatWorkInterval(), () ->
                this.mQClientAPIImpl.sendRequetstHearbeatForManager(brokerAddr, getClientId(), registerType,
                        clientConfig.getConnectTimeoutMills()));
    }

    /**
     * Every heartbeatManagerInterval: heartbeat to the name server and a fresh look-up of the
     * known services' brokers, for request/reply in cluster mode.
     */
    public void startRequestClusterWorkScheduledTask(String memberId) {
        // The name-server heartbeat goes first, then each cached service's broker is looked up
        // again and the cache overwritten; a service whose lookup fails keeps its old broker.
        scheduleOnce("requestCluster@" + memberId, clientConfig.getHeartbeatManagerInterval(), () -> {
            this.mQClientAPIImpl.sendRequetstHearbeatForManager(getChooseNamesrv(), getClientId(), registerType,
                    clientConfig.getConnectTimeoutMills());
            for (String svcname : serviceBrokerTable.keySet()) {
                updateServiceBroker(svcname);
            }
        });
    }

    private void doRebalance() {
        for (TLQConsumerInner consumer : consumerTable.values()) {
            try {
                // Throwable is caught so one consumer's failure, even an Error, does not stop the
                // rebalance of the rest.
                consumer.doRebalance();
            } catch (Throwable e) {
                log.error("rebalance of consumer [{}] fail", consumer.getConsumerId(), e);
            }
        }
    }

    private void updateTopicRouteInfoFromNameServer() {
        // Iterates the live key set of a ConcurrentHashMap, which allows the route updates made
        // during the loop.
        for (TopicMapping topicMapping : topicRouteTable.keySet()) {
            updateTopicRouteInfoFromNameServer(topicMapping);
        }
    }

    /**
     * Sends this instance's producer and consumer groups to every broker of the cached routes.
     */
    private void sendHeartbeatToAllBroker() {
        // A failure on one broker is logged and the loop goes on to the next.
        for (String addr : getAllBrokerAddrs()) {
            try {
                sendHeartbeat(addr);
            } catch (Exception e) {
                log.warn("heartbeat to broker [{}] fail", addr, e);
            }
        }
    }

    private void sendHeartbeat(String addr) throws Exception {
        HeartbeatData heartbeatData = new HeartbeatData();
        heartbeatData.setClientId(getClientId());
        // Only the group name of each producer is sent, so two producers in one group give two
        // equal entries whose merging is up to the heartbeat's set.
        for (TLQProducerInner producer : producerTable.values()) {
            ProducerData producerData = new ProducerData();
            producerData.setGroupName(producer.getProducerGroupName());
            heartbeatData.getProducerDataSet().add(producerData);
        }
        for (TLQConsumerInner consumer : consumerTable.values()) {
            ConsumerData consumerData = new ConsumerData();
            consumerData.setGroupName(consumer.getConsumerGroupName());
            consumerData.setMessageModel(consumer.getMessageModel());
            consumerData.setPullType(consumer.getPullType());
            consumerData.setAllocateMessageQueueStrategy(consumer.getAllocateStrategy());
            List<Resource> resources = new ArrayList<Resource>();
            // One resource per subscribed topic, each tagged with the consumer's domain.
            for (String topic : consumer.getSubscriptionInner().keySet()) {
                resources.add(new Resource(topic, consumer.getDomain()));
            }
            consumerData.setResource(resources);
            heartbeatData.getConsumerDataSet().add(consumerData);
        }
        // With no member left there is nothing to send and the call returns normally, so
        // registerByHeartbeat still records the broker.
        if (heartbeatData.getProducerDataSet().isEmpty() && heartbeatData.getConsumerDataSet().isEmpty()) {
            return;
        }
        this.mQClientAPIImpl.sendHearbeatForWorking(addr, heartbeatData, clientConfig.getConnectTimeoutMills());
    }

    private interface ScheduledWork {
        void run() throws Exception;
    }

    /**
     * Runs after one full period and then every period ms; the name is recorded before the work is
     * scheduled.
     */
    private void scheduleOnce(String name, long period, ScheduledWork work) {
        if (!this.scheduledTasks.add(name)) {
            return;
        }
        this.scheduledExecutorService.scheduleAtFixedRate(() -> {
            // Throwable is caught inside the task because scheduleAtFixedRate cancels a periodic
            // task whose run throws.
            try {
                work.run();
            } catch (Throwable e) {
                log.error("scheduled task [{}] of client instance [{}] fail", name, clientId, e);
            }
        }, period, period, TimeUnit.MILLISECONDS);
    }

    // ------------------------------------------------------------------ helpers

    private Set<String> getAllBrokerAddrs() {
        // A fresh set on each call, so callers such as brokersOf may add to it without touching
        // any shared state.
        Set<String> addrs = new HashSet<String>();
        for (TopicPublishInfo info : this.topicRouteTable.values()) {
            for (TopicBrokerInfo brokerInfo : info.getTopicBrokerInfos()) {
                addrs.add(IpUtils.getAddr(brokerInfo));
            }
        }
        return addrs;
    }

    /**
     * The registered brokers together with every broker the routes know.
     */
    private Set<String> brokersOf(Set<String> registered) {
        Set<String> addrs = getAllBrokerAddrs();
        // The record may be null when the member was never registered anywhere; the route brokers
        // are still returned.
        if (registered != null) {
            addrs.addAll(registered);
        }
        return addrs;
    }

    private boolean isRegistered(ConcurrentMap<String, Set<String>> table, String id, TopicBrokerInfo brokerInfo) {
        Set<String> addrs = table.get(id);
        // A missing id and an unknown address both give false.
        return addrs != null && addrs.contains(IpUtils.getAddr(brokerInfo));
    }

    private void removeRegistered(ConcurrentMap<String, Set<String>> table, String id, TopicBrokerInfo brokerInfo) {
        // Only the address is removed; an emptied set stays in the table under the id.
        Set<String> addrs = table.get(id);
        if (addrs != null) {
            addrs.remove(IpUtils.getAddr(brokerInfo));
        }
    }

    private boolean registerByHeartbeat(ConcurrentMap<String, Set<String>> table, String id, TopicBrokerInfo brokerInfo) {
        // Success means the heartbeat returned without throwing; an exception from it is logged by
        // registerWithLock and gives false.
        return registerWithLock(table, id, brokerInfo, addr -> {
            sendHeartbeat(addr);
            return true;
        });
    }

    private interface BrokerRegistration {
        boolean register(String addr) throws Exception;
    }

    /**
     * Failures are only logged; a TLQBrokerException carries the broker's answer to an older
     * command.
     */
    private void unregisterFromBrokers(Set<String> addrs, String id, BrokerRegistration unregistration) {
        // A null set is treated as empty, so unregistering a member that was never recorded sends
        // nothing.
        for (String addr : addrs == null ? Collections.<String>emptySet() : addrs) {
            try {
                // The boolean result is ignored; only thrown exceptions are looked at.
                unregistration.register(addr);
            } catch (TLQBrokerException e) {
                log.info("unregister [{}] from broker [{}]: {}", id, addr, e.getResponseCode());
            } catch (Exception e) {
                log.warn("unregister [{}] from broker [{}] fail", id, addr, e);
            }
        }
    }

    /**
     * Registers under the lock unless already registered, and records the broker on success. A
     * TLQBrokerException whose code is SUCCESS counts as success.
     */
    private boolean registerWithLock(ConcurrentMap<String, Set<String>> table, String id, TopicBrokerInfo brokerInfo,
                                     BrokerRegistration registration) {
        String addr = IpUtils.getAddr(brokerInfo);
        this.lockRegister.lock();
        try {
            // Checked again under the lock, so two threads registering the same id on the same
            // broker send only one request.
            if (isRegistered(table, id, brokerInfo)) {
                return true;
            }
            boolean ok;
            try {
                ok = registration.register(addr);
            } catch (TLQBrokerException e) {
                // The older commands report their outcome by throwing TLQBrokerException, so a
                // SUCCESS code there counts the same as a true return.
                ok = e.getResponseCode() == ResponseCode.SUCCESS.getStateCode();
                if (!ok) {
                    log.warn("register [{}] with broker [{}] refused: {}", id, addr, e.getErrorMessage());
                }
            }
            if (ok) {
                // computeIfAbsent creates a concurrent set on first use, so readers that call
                // isRegistered without the lock can still iterate it.
                table.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(addr);
            }
            return ok;
        } catch (Exception e) {
            // Any other exception, including a remoting failure, is logged and reported as false,
            // and nothing is recorded.
            log.warn("register [{}] with broker [{}] fail", id, addr, e);
            return false;
        } finally {
            // Released in finally, so a failing registration cannot keep other members from
            // registering.
            this.lockRegister.unlock();
        }
    }

    // ------------------------------------------------------------------ accessors

    /**
     * The client id the brokers know this client by: the configured one.
     */
    public String getClientId() {
        return clientConfig.getClientId();
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    public TLQClientAPIImpl getMQClientAPIImpl() {
        return mQClientAPIImpl;
    }

    public NettyClientConfig getNettyClientConfig() {
        return nettyClientConfig;
    }

    public int getInFlightAsyncRequestsNum() {
        // Reports the connection layer's counter; the shared layer means this covers every member
        // of the instance.
        return this.mQClientAPIImpl.getInFlightAsyncRequestsNum();
    }

    public int getMaxInFlightAsyncRequestsNum() {
        return this.mQClientAPIImpl.getMaxInFlightAsyncRequestsNum();
    }

    public int getInFlightRequestsNum() {
        return this.mQClientAPIImpl.getInFlightRequestsNum();
    }
}
