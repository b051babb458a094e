/*
 * Stands in for the product's name server and broker (see BrokerStandIn): the in-memory state.
 * Domains (namespaces) hold topics; each topic has one queue of stored messages with offsets from
 * 0, and per consumer group a delivery cursor and an acknowledged position. Clients are known by
 * their heartbeats. Callers lock this object around every use.
 */
package com.pelbevia.stub;

import com.pelbevia.htp.client.proto.Broker;
import com.pelbevia.htp.client.proto.ClientBroker;
import com.pelbevia.htp.client.proto.TopicConfig;
import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

final class StandInStore {

    /** Domain name to domain, in name order. */
    final Map<String, Domain> domains = new TreeMap<>();
    /** Client id to what its heartbeats told. */
    final Map<String, ClientRecord> clients = new HashMap<>();
    /** Index of the last raft entry on this broker, over all topics: entry 1 opens the term, messages follow. */
    long logIndex = 1;

    static final class Domain {
        final Broker.htp_domain_config config;
        /** Topic name to queue, in name order. */
        final Map<String, TopicQueue> topics = new TreeMap<>();

        Domain(Broker.htp_domain_config config) {
            this.config = config;
        }
    }

    static final class TopicQueue {
        final TopicConfig.HtpTopicConfig config;
        /** Stored messages; a message's offset is its place in this list. */
        final List<ClientBroker.ConsumerMessageBuffer> messages = new ArrayList<>();
        /** Delayed messages not yet due; each joins messages at its delivery time. */
        final List<ClientBroker.MessageBuffer> scheduled = new ArrayList<>();
        final Map<String, GroupCursor> groups = new HashMap<>();

        TopicQueue(TopicConfig.HtpTopicConfig config) {
            this.config = config;
        }

        /** The offset the next message will get. */
        long end() {
            return messages.size();
        }

        /** The group's cursor, made at the given offset when the group has none yet. */
        GroupCursor cursor(String group, long startAt) {
            return groups.computeIfAbsent(group, g -> new GroupCursor(startAt));
        }
    }

    static final class GroupCursor {
        /** Next offset to deliver. */
        long next;
        /** Every offset below this is acknowledged. */
        long committed;
        /** Acknowledged offsets above committed. */
        final TreeSet<Long> acked = new TreeSet<>();
        /** Pull requests the group made, and the consume model its last one named. */
        long pullRequests;
        ClientBroker.CONSUME_MODEL consumeModel = ClientBroker.CONSUME_MODEL.CONSUME_CLUSTERING_SHARE;

        GroupCursor(long start) {
            this.next = start;
            this.committed = start;
        }

        void ack(long offset) {
            if (offset >= committed) {
                acked.add(offset);
            }
            while (acked.remove(committed)) {
                committed++;
            }
            next = Math.max(next, committed);
        }
    }

    static final class ClientRecord {
        final Channel channel;
        final Set<String> producerGroups = new HashSet<>();
        final Set<String> consumerGroups = new HashSet<>();
        /** From the heartbeats: the client's version and language, its last heartbeat, and when each group was first named. */
        String version = "";
        String language = "";
        long lastActive;
        final Map<String, Long> groupSince = new HashMap<>();

        ClientRecord(Channel channel) {
            this.channel = channel;
        }
    }

    TopicQueue queue(String domain, String topic) {
        Domain d = domains.get(domain);
        return d == null ? null : d.topics.get(topic);
    }

    boolean inUse(String consumerGroup) {
        return clients.values().stream().anyMatch(c -> c.consumerGroups.contains(consumerGroup));
    }

    /**
     * When no client of a consumer group is left, what it was given but did not acknowledge is
     * delivered again to the next one.
     */
    void groupLeft(String consumerGroup) {
        if (inUse(consumerGroup)) {
            return;
        }
        for (Domain domain : domains.values()) {
            for (TopicQueue queue : domain.topics.values()) {
                GroupCursor cursor = queue.groups.get(consumerGroup);
                if (cursor != null) {
                    cursor.next = cursor.committed;
                }
            }
        }
    }
}
