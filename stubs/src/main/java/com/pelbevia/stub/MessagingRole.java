/*
 * Stands in for the product's broker (see BrokerStandIn): the sends that do not simply store into
 * a topic made beforehand, and the consumer queries. A delayed message (2116, and 2110) waits and
 * joins its topic's queue at its delivery time, so no pull sees it before. A consumer's failed
 * message sent back (2112) joins the retry topic it names after the delay of its level; one sent
 * to the dead-letter topic (2114) is stored at once; the broker makes either topic when missing.
 * Rollback (2031), consumer statistics (2060) and client instances (2062) are answered from the
 * stand-in's state.
 */
package com.pelbevia.stub;

import com.google.protobuf.InvalidProtocolBufferException;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.htp.client.proto.ClientBroker;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.htp.client.proto.Metrics;
import com.pelbevia.htp.client.proto.TopicConfig;
import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

final class MessagingRole {

    private static final int SUCCESS = CommonHeader.StatusCode.SUCCESS.getNumber();
    /** The delay of each delay level in ms, as the client counts them; level 0 is none. */
    private static final long[] DELAY_LEVEL_MS = {0, 1000, 5000, 10000, 30000, 60000, 120000, 180000, 240000,
            300000, 360000, 420000, 480000, 540000, 600000, 1200000, 1800000, 3600000, 7200000};

    private final StandInStore store;
    private final BrokerRole brokerRole;

    /** When a message of a send is due, in ms since the epoch; a time not after now stores it at once. */
    private interface DueTime {
        long of(ClientBroker.MessageBuffer message);
    }

    MessagingRole(StandInStore store, BrokerRole brokerRole) {
        this.store = store;
        this.brokerRole = brokerRole;
    }

    void register(Map<Integer, BrokerStandIn.CommandHandler> handlers) {
        handlers.put(2110, exchange -> send(exchange, false, message -> message.getSystemAttr().getDeliveryTime()));
        handlers.put(2116, exchange -> send(exchange, false, message -> message.getSystemAttr().getDeliveryTime()));
        handlers.put(2112, exchange -> send(exchange, true, MessagingRole::retryTime));
        handlers.put(2114, exchange -> send(exchange, true, message -> 0));
        handlers.put(2031, this::rollback);
        handlers.put(2060, this::consumerStats);
        handlers.put(2062, this::clientInstances);
    }

    /** A message sent back waits for its delay level, or when it has none, for level "tries + 1". */
    private static long retryTime(ClientBroker.MessageBuffer message) {
        long level = message.getSystemAttr().getDelayLevel() > 0 ? message.getSystemAttr().getDelayLevel()
                : message.getSystemAttr().getReconsumTimes() + 1;
        return System.currentTimeMillis() + DELAY_LEVEL_MS[(int) Math.min(level, DELAY_LEVEL_MS.length - 1)];
    }

    /**
     * Stores every message of the request, each at once or at its due time, or none when one of
     * its domains (or, unless the broker makes them, topics) does not exist. One-way sends get no
     * answer.
     */
    private void send(Exchange exchange, boolean makeTopics, DueTime dueTime) throws InvalidProtocolBufferException {
        ClientBroker.CbProducerSendMessageReq request = ClientBroker.CbProducerSendMessageReq.parseFrom(exchange.body());
        ClientBroker.CbProducerSendMessageResp.Builder response = ClientBroker.CbProducerSendMessageResp.newBuilder();
        int status = SUCCESS;
        synchronized (store) {
            for (ClientBroker.ProducerMessageBuffer batch : request.getMessagesList()) {
                int missing = brokerRole.missing(batch.getTopic());
                if (status == SUCCESS && !(makeTopics && missing == ResponseCode.CB_TOPIC_NOT_EXIST.getStateCode())) {
                    status = missing;
                }
            }
            if (status == SUCCESS) {
                for (ClientBroker.ProducerMessageBuffer batch : request.getMessagesList()) {
                    StandInStore.TopicQueue queue = queue(batch.getTopic());
                    for (ClientBroker.MessageBuffer message : batch.getMessageList()) {
                        long delay = dueTime.of(message) - System.currentTimeMillis();
                        if (delay <= 0) {
                            response.addEntries(brokerRole.store(queue, message));
                        } else {
                            queue.scheduled.add(message);
                            exchange.channel().eventLoop().schedule(() -> deliver(queue, message), delay, TimeUnit.MILLISECONDS);
                            response.addEntries(ClientBroker.SendMessageResultEntry.newBuilder().setStatus(SUCCESS));
                        }
                    }
                    brokerRole.servePulls(queue);
                }
            }
        }
        if (!request.getIsOneway()) {
            exchange.reply(status, response.build());
        }
    }

    /** The topic's queue, made when the domain has no such topic yet. */
    private StandInStore.TopicQueue queue(ClientBroker.Resource resource) {
        String topic = BrokerStandIn.text(resource.getTopic());
        return store.domains.get(BrokerStandIn.text(resource.getDomain())).topics.computeIfAbsent(topic, name ->
                new StandInStore.TopicQueue(TopicConfig.HtpTopicConfig.newBuilder().setName(BrokerStandIn.bytes(name)).build()));
    }

    private void deliver(StandInStore.TopicQueue queue, ClientBroker.MessageBuffer message) {
        synchronized (store) {
            if (queue.scheduled.remove(message)) {
                brokerRole.store(queue, message);
                brokerRole.servePulls(queue);
            }
        }
    }

    /** What the group was given of the topic and did not acknowledge is delivered again. One way: no answer. */
    private void rollback(Exchange exchange) throws InvalidProtocolBufferException {
        ClientBroker.CbConsumerMsgRollbackReq request = ClientBroker.CbConsumerMsgRollbackReq.parseFrom(exchange.body());
        synchronized (store) {
            StandInStore.TopicQueue queue = store.queue(BrokerStandIn.text(request.getTopic().getDomain()),
                    BrokerStandIn.text(request.getTopic().getTopic()));
            StandInStore.GroupCursor cursor = queue == null ? null
                    : queue.groups.get(BrokerStandIn.text(request.getGroup().getGroupName()));
            if (cursor != null) {
                cursor.next = cursor.committed;
            }
        }
    }

    /**
     * Per asked domain, topic and group (every group of every topic when none is asked): its
     * backlog, its last acknowledged offset, the topic's bounds, its clients online, its pull
     * requests and consume model.
     */
    private void consumerStats(Exchange exchange) throws InvalidProtocolBufferException {
        Metrics.CbConsumerStatsReq request = Metrics.CbConsumerStatsReq.parseFrom(exchange.body());
        Metrics.CbConsumerStatsRsp.Builder response = Metrics.CbConsumerStatsRsp.newBuilder();
        synchronized (store) {
            List<Metrics.Consumer> asked = new ArrayList<>(request.getConsumerList());
            if (asked.isEmpty()) {
                store.domains.forEach((domain, d) -> d.topics.forEach((topic, queue) -> queue.groups.keySet().forEach(group ->
                        asked.add(Metrics.Consumer.newBuilder().setDomain(BrokerStandIn.bytes(domain))
                                .setTopic(BrokerStandIn.bytes(topic)).setGroup(BrokerStandIn.bytes(group)).build()))));
            }
            for (Metrics.Consumer consumer : asked) {
                int status = brokerRole.missing(ClientBroker.Resource.newBuilder()
                        .setDomain(consumer.getDomain()).setTopic(consumer.getTopic()).build());
                if (status != SUCCESS) {
                    exchange.reply(status, null);
                    return;
                }
                StandInStore.TopicQueue queue = store.queue(BrokerStandIn.text(consumer.getDomain()), BrokerStandIn.text(consumer.getTopic()));
                String group = BrokerStandIn.text(consumer.getGroup());
                StandInStore.GroupCursor cursor = queue.groups.getOrDefault(group, new StandInStore.GroupCursor(0));
                response.addConsumerStats(Metrics.ConsumerStats.newBuilder()
                        .setConsumer(consumer)
                        .setMsgTotalSize(queue.end() - cursor.committed)
                        .setAckOffset(offset(cursor.committed - 1))
                        .setTopicMinOffset(offset(queue.end() == 0 ? -1 : 0))
                        .setTopicMaxOffset(offset(queue.end() - 1))
                        .setConsumerOnlineCount((int) store.clients.values().stream().filter(c -> c.consumerGroups.contains(group)).count())
                        .setPullRequestCount(cursor.pullRequests)
                        .setConsumeModel(cursor.consumeModel));
            }
        }
        exchange.reply(SUCCESS, response.build());
    }

    private static CommonHeader.MessageOffset offset(long consumequeueOffset) {
        return CommonHeader.MessageOffset.newBuilder().setConsumequeueOffset(consumequeueOffset).build();
    }

    /** The asked clients (all when none is asked), each with its connection and its groups. */
    private void clientInstances(Exchange exchange) throws InvalidProtocolBufferException {
        Metrics.CbFetchClientInstanceReq request = Metrics.CbFetchClientInstanceReq.parseFrom(exchange.body());
        Metrics.CbFetchClientInstanceRsp.Builder response = Metrics.CbFetchClientInstanceRsp.newBuilder();
        Set<Channel> sockets = new HashSet<>();
        synchronized (store) {
            store.clients.forEach((id, client) -> {
                if (!request.getClientidList().isEmpty() && !request.getClientidList().contains(id)) {
                    return;
                }
                Metrics.ClientSocket.Builder socket = Metrics.ClientSocket.newBuilder()
                        .setClientVersion(client.version).setLanguage(client.language);
                if (client.channel.remoteAddress() instanceof InetSocketAddress) {
                    InetSocketAddress address = (InetSocketAddress) client.channel.remoteAddress();
                    socket.setClientIp(address.getAddress().getHostAddress()).setClientPort(address.getPort());
                }
                client.producerGroups.forEach(group -> socket.addProducerGroup(Metrics.ClientProducerGroup.newBuilder()
                        .setGroupName(group).setCreateTime(client.groupSince.get(group)).setLastActiveTime(client.lastActive)));
                client.consumerGroups.forEach(group -> socket.addConsumerGroup(Metrics.ClientConsumerGroup.newBuilder()
                        .setGroupName(group).setCreateTime(client.groupSince.get(group)).setLastActiveTime(client.lastActive)));
                response.addInstanceList(Metrics.ClientInstance.newBuilder().setClientid(id).addSocketList(socket));
                sockets.add(client.channel);
            });
        }
        exchange.reply(SUCCESS, response.setSocketConnNum(sockets.size()).build());
    }
}
