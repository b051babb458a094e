/*
 * Serves as the key of a route lookup. Three static factories fill different fields: producer
 * mappings name a cluster but no subscribe type, and consumer mappings name a subscribe type but
 * no cluster. Admin mappings carry only cluster, domain, topic and putGet. equals and hashCode use
 * all eight fields, and two nulls count as equal. Mappings from different factories match only
 * when the fields each leaves null line up. topic is the only field that can change after
 * creation.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.consumer.common.SubscribeType;

import java.util.Objects;

/**
 * What a route lookup asks for: a topic or queue in a domain, for one producer or consumer (putGet
 * 0 produces, 1 consumes). Routes are cached per mapping, so two mappings are equal when every
 * field is.
 */
public class TopicMapping {

    private String domain;

    private ModeType modeType;

    private String topic;

    private int putGet;

    private String producerIdOrConsumerId;

    private String groupName;

    private String clusterName;

    private SubscribeType subscribeType;

    /**
     * Private, so every instance comes from one of the factories below.
     */
    private TopicMapping() {
    }

    /**
     * Mapping of a producer. The topic may be left null and set later.
     */
    public static TopicMapping getProducerTopicMapping(String domain, ModeType modeType, String topic, int putGet,
                                                       String producerId, String producerGroupName, String clusterName) {
        // subscribeType is left null, so this mapping never equals a consumer mapping that sets
        // one.
        TopicMapping topicMapping = new TopicMapping();
        topicMapping.domain = domain;
        topicMapping.modeType = modeType;
        topicMapping.topic = topic;
        topicMapping.putGet = putGet;
        topicMapping.producerIdOrConsumerId = producerId;
        topicMapping.groupName = producerGroupName;
        topicMapping.clusterName = clusterName;
        return topicMapping;
    }

    /**
     * Mapping of a consumer; it names no cluster.
     */
    public static TopicMapping getConsumerTopicMapping(String domain, ModeType modeType, String topicOrQueue, int putGet,
                                                       String consumerId, String consumerGroupName, SubscribeType subscribeType) {
        // The consumer id goes into the same field a producer mapping uses for its producer id,
        // and clusterName stays null.
        TopicMapping topicMapping = new TopicMapping();
        topicMapping.domain = domain;
        topicMapping.modeType = modeType;
        topicMapping.topic = topicOrQueue;
        topicMapping.putGet = putGet;
        topicMapping.producerIdOrConsumerId = consumerId;
        topicMapping.groupName = consumerGroupName;
        topicMapping.subscribeType = subscribeType;
        return topicMapping;
    }

    /**
     * Mapping of an admin route query: a cluster, a domain and a topic, with no client behind it.
     */
    public static TopicMapping getTopicMapping(String clusterName, String domain, String topic, int putGet) {
        // modeType, the client id, groupName and subscribeType all stay null.
        TopicMapping topicMapping = new TopicMapping();
        topicMapping.clusterName = clusterName;
        topicMapping.domain = domain;
        topicMapping.topic = topic;
        topicMapping.putGet = putGet;
        return topicMapping;
    }

    public String getDomain() {
        return domain;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public String getTopic() {
        return topic;
    }

    /**
     * Changing the topic changes equals and hashCode. A mapping already used as a key in a
     * hash-based map or set must not be changed in place, or it is found under neither the old
     * value nor the new one.
     */
    public void setTopic(String topic) {
        this.topic = topic;
    }

    public int getPutGet() {
        return putGet;
    }

    public String getProducerIdOrConsumerId() {
        return producerIdOrConsumerId;
    }

    public String getClusterName() {
        return clusterName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, not just an instanceof match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TopicMapping that = (TopicMapping) o;
        // Example: a producer mapping and a consumer mapping can share domain, topic, putGet, id
        // and group. They still differ when one has clusterName set and the other has
        // subscribeType set.
        return putGet == that.putGet
                && Objects.equals(domain, that.domain)
                && modeType == that.modeType
                && Objects.equals(topic, that.topic)
                && Objects.equals(producerIdOrConsumerId, that.producerIdOrConsumerId)
                && Objects.equals(groupName, that.groupName)
                && Objects.equals(clusterName, that.clusterName)
                && subscribeType == that.subscribeType;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal mappings always hash alike.
        // Objects.hash accepts the null fields that the factories leave unset.
        return Objects.hash(domain, modeType, topic, putGet, producerIdOrConsumerId, groupName, clusterName, subscribeType);
    }

    @Override
    public String toString() {
        // String fields are wrapped in quotes, so a null topic prints as 'null' and looks just
        // like a topic named null.
        return "TopicMapping{" +
                "domain='" + domain + '\'' +
                ", modeType=" + modeType +
                ", topic='" + topic + '\'' +
                ", putGet=" + putGet +
                ", producerIdOrConsumerId='" + producerIdOrConsumerId + '\'' +
                ", groupName='" + groupName + '\'' +
                ", clusterName='" + clusterName + '\'' +
                ", subscribeType=" + subscribeType +
                '}';
    }
}
