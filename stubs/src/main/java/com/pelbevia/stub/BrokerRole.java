/*
 * Stands in for the product's broker (see BrokerStandIn): handshake, client heartbeats and
 * unregistering, sending (each message stored in its topic's queue with the next offset and a
 * message id), pulling from a consumer group's position, acknowledging, and consumer progress.
 * A pull that finds nothing and allows waiting (its timeout, in seconds) is held until a message
 * comes or its time is up.
 */
package com.pelbevia.stub;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.htp.client.proto.ClientBroker;
import com.pelbevia.htp.client.proto.CommonHeader;
import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class BrokerRole {

    private static final int SUCCESS = CommonHeader.StatusCode.SUCCESS.getNumber();

    private final BrokerStandIn standIn;
    private final StandInStore store;
    /** Pulls waiting for a message, with the queue they wait on. */
    private final List<WaitingPull> waitingPulls = new ArrayList<>();

    BrokerRole(BrokerStandIn standIn, StandInStore store) {
        this.standIn = standIn;
        this.store = store;
    }

    void register(Map<Integer, BrokerStandIn.CommandHandler> handlers) {
        handlers.put(2023, this::handshake);
        handlers.put(2000, this::heartbeat);
        handlers.put(2002, this::unregister);
        handlers.put(2032, this::clientIds);
        handlers.put(2004, this::send);
        handlers.put(2034, this::pull);
        handlers.put(2036, this::ack);
        handlers.put(2039, this::progress);
    }

    private void handshake(Exchange exchange) throws InvalidProtocolBufferException {
        ClientBroker.CbHandshakeReq.parseFrom(exchange.body());
        exchange.reply(SUCCESS, ClientBroker.CbHandshakeResp.newBuilder()
                .addAllProtocolList(standIn.protocols()).addAllProtocolList(AdminRole.protocols()).build());
    }

    /** Records the client's producer groups and consumer groups. */
    private void heartbeat(Exchange exchange) throws InvalidProtocolBufferException {
        ClientBroker.CbHeartbeatRequest request = ClientBroker.CbHeartbeatRequest.parseFrom(exchange.body());
        synchronized (store) {
            StandInStore.ClientRecord client = store.clients.computeIfAbsent(BrokerStandIn.text(request.getClientId()),
                    id -> new StandInStore.ClientRecord(exchange.channel()));
            request.getProducerListList().forEach(p -> client.producerGroups.add(BrokerStandIn.text(p.getGroup())));
            request.getConsumerListList().forEach(c -> client.consumerGroups.add(BrokerStandIn.text(c.getGroup())));
            client.version = BrokerStandIn.text(request.getClientVersion());
            client.language = request.getLanguage().name();
            client.lastActive = System.currentTimeMillis();
            client.producerGroups.forEach(group -> client.groupSince.putIfAbsent(group, client.lastActive));
            client.consumerGroups.forEach(group -> client.groupSince.putIfAbsent(group, client.lastActive));
        }
        exchange.reply(SUCCESS, null);
    }

    private void unregister(Exchange exchange) throws InvalidProtocolBufferException {
        ClientBroker.CbUnRegisterClientRequest request = ClientBroker.CbUnRegisterClientRequest.parseFrom(exchange.body());
        String clientId = BrokerStandIn.text(request.getClientId());
        synchronized (store) {
            StandInStore.ClientRecord client = store.clients.get(clientId);
            String producerGroup = BrokerStandIn.text(request.getProducerGroup());
            String consumerGroup = BrokerStandIn.text(request.getConsumerGroup());
            if (client == null || !client.producerGroups.remove(producerGroup) && !client.consumerGroups.remove(consumerGroup)) {
                exchange.reply(producerGroup.isEmpty() ? ResponseCode.CB_CONSUMER_NOT_REGISTER.getStateCode()
                        : ResponseCode.CB_PRODUCER_NOT_REGISTER.getStateCode(), null);
                return;
            }
            if (client.producerGroups.isEmpty() && client.consumerGroups.isEmpty()) {
                store.clients.remove(clientId);
            }
            store.groupLeft(consumerGroup);
        }
        exchange.reply(SUCCESS, null);
    }

    /** A closed connection takes its clients with it. */
    void connectionClosed(Channel channel) {
        synchronized (store) {
            List<String> groups = new ArrayList<>();
            store.clients.values().removeIf(client -> {
                if (client.channel != channel) {
                    return false;
                }
                groups.addAll(client.consumerGroups);
                return true;
            });
            groups.forEach(store::groupLeft);
        }
    }

    /** The ids of the clients whose heartbeats named the group. */
    private void clientIds(Exchange exchange) throws InvalidProtocolBufferException {
        ClientBroker.CbTopicClientIdRequest request = ClientBroker.CbTopicClientIdRequest.parseFrom(exchange.body());
        String group = BrokerStandIn.text(request.getGroup());
        ClientBroker.CbTopicClientIdResponse.Builder response = ClientBroker.CbTopicClientIdResponse.newBuilder();
        synchronized (store) {
            store.clients.forEach((id, client) -> {
                if (client.producerGroups.contains(group) || client.consumerGroups.contains(group)) {
                    response.addClientId(BrokerStandIn.bytes(id));
                }
            });
        }
        exchange.reply(SUCCESS, response.build());
    }

    /**
     * Stores every message of the request, or none when one of its topics does not exist. A
     * message without an id gets one. A one-way send gets no answer.
     */
    private void send(Exchange exchange) throws InvalidProtocolBufferException {
        ClientBroker.CbProducerSendMessageReq request = ClientBroker.CbProducerSendMessageReq.parseFrom(exchange.body());
        ClientBroker.CbProducerSendMessageResp.Builder response = ClientBroker.CbProducerSendMessageResp.newBuilder();
        int status = SUCCESS;
        synchronized (store) {
            for (ClientBroker.ProducerMessageBuffer batch : request.getMessagesList()) {
                if (status == SUCCESS) {
                    status = missing(batch.getTopic());
                }
            }
            if (status == SUCCESS) {
                for (ClientBroker.ProducerMessageBuffer batch : request.getMessagesList()) {
                    StandInStore.TopicQueue queue = store.queue(BrokerStandIn.text(batch.getTopic().getDomain()),
                            BrokerStandIn.text(batch.getTopic().getTopic()));
                    for (ClientBroker.MessageBuffer message : batch.getMessageList()) {
                        response.addEntries(store(queue, message));
                    }
                    servePulls(queue);
                }
            }
        }
        if (!request.getIsOneway()) {
            exchange.reply(status, response.build());
        }
    }

    /** 0 when the resource's domain and topic exist, else the code telling which one is missing. */
    int missing(ClientBroker.Resource resource) {
        String domain = BrokerStandIn.text(resource.getDomain());
        if (!store.domains.containsKey(domain)) {
            return ResponseCode.CB_DOMAIN_NOT_EXIST.getStateCode();
        }
        if (store.queue(domain, BrokerStandIn.text(resource.getTopic())) == null) {
            return ResponseCode.CB_TOPIC_NOT_EXIST.getStateCode();
        }
        return SUCCESS;
    }

    ClientBroker.SendMessageResultEntry store(StandInStore.TopicQueue queue, ClientBroker.MessageBuffer message) {
        long offset = queue.end();
        long index = ++store.logIndex;
        ClientBroker.SystemProperties.Builder system = message.getSystemAttr().toBuilder();
        if (system.getMessageId().isEmpty()) {
            system.setMessageId(ByteString.copyFromUtf8(String.format("%04X%016X", standIn.getPort(), index)));
        }
        CommonHeader.MessageOffset messageOffset = CommonHeader.MessageOffset.newBuilder()
                .setConsumequeueOffset(offset).setRaftEntryIndex(index).build();
        queue.messages.add(ClientBroker.ConsumerMessageBuffer.newBuilder()
                .setMessage(message.toBuilder().setSystemAttr(system)).setOffset(messageOffset).build());
        return ClientBroker.SendMessageResultEntry.newBuilder().setStatus(SUCCESS).build();
    }

    /**
     * Offset -1 continues from the group's position (a new group starts at the queue's start),
     * -2 and -3 do the same but a new group starts at the queue's end, and an offset of 0 or more
     * reads from there; one that also names a raft entry (as broadcasting consumers keep the last
     * message they read) reads from the message after that entry. At most the asked number of
     * messages is given; with auto-ack they count as acknowledged at once.
     */
    private void pull(Exchange exchange) throws InvalidProtocolBufferException {
        ClientBroker.CbConsumerPullMsgReq request = ClientBroker.CbConsumerPullMsgReq.parseFrom(exchange.body());
        synchronized (store) {
            int status = missing(request.getTopic());
            if (status != SUCCESS) {
                // A pull knows a missing topic by the protocol's code, on which PullAPIWrapper waits for it.
                exchange.reply(status == ResponseCode.CB_TOPIC_NOT_EXIST.getStateCode()
                        ? CommonHeader.StatusCode.CB_TOPIC_NOT_EXIST.getNumber() : status, null);
                return;
            }
            StandInStore.TopicQueue queue = store.queue(BrokerStandIn.text(request.getTopic().getDomain()),
                    BrokerStandIn.text(request.getTopic().getTopic()));
            if (!tryPull(exchange, request, queue, request.getTimeout() <= 0)) {
                WaitingPull waiting = new WaitingPull(exchange, request, queue);
                waitingPulls.add(waiting);
                exchange.channel().eventLoop().schedule(() -> expire(waiting), request.getTimeout(), TimeUnit.SECONDS);
            }
            StandInStore.GroupCursor cursor = queue.groups.get(BrokerStandIn.text(request.getGroup().getGroupName()));
            if (cursor != null) {
                cursor.pullRequests++;
                cursor.consumeModel = request.getConsumeMode();
            }
        }
    }

    /** Answers the pull when it finds messages, or anyway when it may not wait; tells whether it answered. */
    private boolean tryPull(Exchange exchange, ClientBroker.CbConsumerPullMsgReq request,
                            StandInStore.TopicQueue queue, boolean answerEmpty) {
        long offset = request.getOffset().getConsumequeueOffset();
        String group = BrokerStandIn.text(request.getGroup().getGroupName());
        StandInStore.GroupCursor cursor;
        long start;
        if (offset >= 0) {
            cursor = request.getAutoAck() ? queue.cursor(group, 0) : null;
            long entry = request.getOffset().getRaftEntryIndex();
            start = entry > 0 ? queue.messages.stream().filter(m -> m.getOffset().getRaftEntryIndex() <= entry).count() : offset;
        } else if (offset == -1) {
            cursor = queue.cursor(group, 0);
            start = cursor.next;
        } else if (offset == -2 || offset == -3) {
            cursor = queue.cursor(group, queue.end());
            start = cursor.next;
        } else {
            exchange.reply(ResponseCode.CB_INVALID_PARAMETER.getStateCode(), null);
            return true;
        }
        ClientBroker.CbConsumerPullMsgResp.Builder response = ClientBroker.CbConsumerPullMsgResp.newBuilder();
        boundsOf(queue, response);
        if (start > queue.end()) {
            exchange.reply(CommonHeader.StatusCode.CB_MSG_OFFSET_OVERFLOW.getNumber(), response.build());
            return true;
        }
        long stop = Math.min(queue.end(), start + Math.max(request.getPullNum(), 0));
        if (stop == start) {
            if (answerEmpty) {
                exchange.reply(CommonHeader.StatusCode.CB_MESSAGE_NOT_FOUND.getNumber(), response.build());
            }
            return answerEmpty;
        }
        response.addAllMessages(queue.messages.subList((int) start, (int) stop))
                .setTopicMinOffset(queue.messages.get((int) start).getOffset())
                .setTopicMaxOffset(queue.messages.get((int) stop - 1).getOffset());
        if (cursor != null) {
            if (offset < 0) {
                cursor.next = stop;
            }
            if (request.getAutoAck()) {
                for (long acked = start; acked < stop; acked++) {
                    cursor.ack(acked);
                }
            }
        }
        exchange.reply(SUCCESS, response.build());
        return true;
    }

    /** The queue's first and last offsets, -1 when it is empty; a pull that finds messages answers its own. */
    private static void boundsOf(StandInStore.TopicQueue queue, ClientBroker.CbConsumerPullMsgResp.Builder response) {
        if (queue.messages.isEmpty()) {
            CommonHeader.MessageOffset none = CommonHeader.MessageOffset.newBuilder().setConsumequeueOffset(-1).build();
            response.setTopicMinOffset(none).setTopicMaxOffset(none);
        } else {
            response.setTopicMinOffset(queue.messages.get(0).getOffset())
                    .setTopicMaxOffset(queue.messages.get(queue.messages.size() - 1).getOffset());
        }
    }

    void servePulls(StandInStore.TopicQueue queue) {
        for (Iterator<WaitingPull> it = waitingPulls.iterator(); it.hasNext(); ) {
            WaitingPull waiting = it.next();
            if (waiting.queue == queue && tryPull(waiting.exchange, waiting.request, queue, false)) {
                it.remove();
            }
        }
    }

    private void expire(WaitingPull waiting) {
        synchronized (store) {
            if (waitingPulls.remove(waiting)) {
                tryPull(waiting.exchange, waiting.request, waiting.queue, true);
            }
        }
    }

    /** Moves the group's position past the acknowledged offsets. The client sends acks one way: no answer. */
    private void ack(Exchange exchange) throws InvalidProtocolBufferException {
        ClientBroker.CbConsumerMsgAckReq request = ClientBroker.CbConsumerMsgAckReq.parseFrom(exchange.body());
        synchronized (store) {
            StandInStore.TopicQueue queue = store.queue(BrokerStandIn.text(request.getTopic().getDomain()),
                    BrokerStandIn.text(request.getTopic().getTopic()));
            if (queue == null) {
                return;
            }
            StandInStore.GroupCursor cursor = queue.cursor(BrokerStandIn.text(request.getGroup().getGroupName()), 0);
            request.getAckList().forEach(entry -> cursor.ack(entry.getOffset().getConsumequeueOffset()));
        }
    }

    /** Per asked group, the offset of its last acknowledged message (-1 for none), with the queue's bounds. */
    private void progress(Exchange exchange) throws InvalidProtocolBufferException {
        ClientBroker.CbConsumerProgressQueryReq request = ClientBroker.CbConsumerProgressQueryReq.parseFrom(exchange.body());
        ClientBroker.CbConsumerProgressQueryResp.Builder response = ClientBroker.CbConsumerProgressQueryResp.newBuilder();
        synchronized (store) {
            String domain = BrokerStandIn.text(request.getDomain());
            if (!store.domains.containsKey(domain)) {
                exchange.reply(ResponseCode.CB_DOMAIN_NOT_EXIST.getStateCode(), null);
                return;
            }
            StandInStore.TopicQueue queue = store.queue(domain, BrokerStandIn.text(request.getTopic()));
            if (queue == null) {
                exchange.reply(ResponseCode.CB_TOPIC_NOT_EXIST.getStateCode(), null);
                return;
            }
            long max = queue.end() - 1;
            response.setMinOffset(CommonHeader.MessageOffset.newBuilder().setConsumequeueOffset(max < 0 ? -1 : 0))
                    .setMaxOffset(CommonHeader.MessageOffset.newBuilder().setConsumequeueOffset(max));
            for (ByteString group : request.getGroupList()) {
                StandInStore.GroupCursor cursor = queue.groups.get(BrokerStandIn.text(group));
                long offset = cursor == null ? -1 : cursor.committed - 1;
                response.addProgressList(ClientBroker.GroupProgress.newBuilder().setGroup(group).setStatusCode(SUCCESS)
                        .setOffset(CommonHeader.MessageOffset.newBuilder().setConsumequeueOffset(offset)));
            }
        }
        exchange.reply(SUCCESS, response.build());
    }

    private static final class WaitingPull {
        final Exchange exchange;
        final ClientBroker.CbConsumerPullMsgReq request;
        final StandInStore.TopicQueue queue;

        WaitingPull(Exchange exchange, ClientBroker.CbConsumerPullMsgReq request, StandInStore.TopicQueue queue) {
            this.exchange = exchange;
            this.request = request;
            this.queue = queue;
        }
    }
}
