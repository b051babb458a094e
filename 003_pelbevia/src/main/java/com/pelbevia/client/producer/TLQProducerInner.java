package com.pelbevia.client.producer;

import com.pelbevia.client.common.BreakPointState;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.remoting.netty.ProtocolType;

import java.util.Set;

/**
 * What the client instance, the API layer and the checks need from a producer: its settings, its
 * table of published topics, and broker selection and fault bookkeeping. The producer
 * implementations get the last three from TLQProducerAbstract.
 */
public interface TLQProducerInner {

    String getProducerGroupName();

    /**
     * Used with a broker entry as the key when a broker registration is removed.
     */
    String getProducerId();

    String getDomain();

    String getClusterName();

    ModeType getModeType();

    /**
     * 0 for a producer.
     */
    int getPutGet();

    ProtocolType getProtocolType();

    ClientRegisterType getClientRegisterType();

    int getRetryTimesWhenSendFailed();

    int getRetryTimesWhenSendFileFailed();

    long getSendFileTimeout();

    BreakPointState getBreakPointTrans();

    int getMaxMessageSize();

    int getUdpMaxMessageSize();

    String getNamesrvAddr();

    /**
     * Drops the broker from the producer's registrations, so the next send registers again.
     */
    void removeProducerTable(TopicBrokerInfo messageQueue);

    boolean isPublishTopicNeedUpdate(String topic);

    Set<String> getPublishTopicList();

    void updateTopicPublishInfo(String topic, Boolean ok);

    /**
     * The key is TopicBrokerInfo.getBrokerUniqueId(), which is the broker name. All topics on one
     * broker therefore share one fault entry.
     */
    void updateFaultItem(String brokerUniqueId, long currentLatency, boolean isolation);

    /**
     * Both selectors return a TopicBrokerInfo taken from the given route info.
     */
    TopicBrokerInfo selectOneMessageQueueForTopicPublishInfo(TopicPublishInfo topInfo, String lastBrokerName);

    TopicBrokerInfo selectBrokerForDelay(TopicPublishInfo topInfo, String lastBrokerName);
}
