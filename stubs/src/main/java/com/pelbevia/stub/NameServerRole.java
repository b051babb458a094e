/*
 * Stands in for the product's name server (see BrokerStandIn): routes, topic listings and the
 * handshake, answered from the stand-in's own domains and topics; routes point at the stand-in
 * itself (the cluster listings are ClusterView's). It holds no licence: the licence query is always
 * refused.
 */
package com.pelbevia.stub;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.htp.client.proto.ClientNamesvr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class NameServerRole {

    private static final int SUCCESS = ResponseCode.CN_SUCCESS.getStateCode();

    private final BrokerStandIn standIn;
    private final StandInStore store;

    NameServerRole(BrokerStandIn standIn, StandInStore store) {
        this.standIn = standIn;
        this.store = store;
    }

    void register(Map<Integer, BrokerStandIn.CommandHandler> handlers) {
        handlers.put(1, this::topicRoute);
        handlers.put(5, this::allTopics);
        handlers.put(11, this::licence);
        handlers.put(13, this::handshake);
    }

    /**
     * One route per asked topic. A topic that exists lists this broker (index 0); one that does
     * not lists no broker, which the client reports as "not exist, need create".
     */
    private void topicRoute(Exchange exchange) throws InvalidProtocolBufferException {
        ClientNamesvr.CnTopicRouteReq request = ClientNamesvr.CnTopicRouteReq.parseFrom(exchange.body());
        ClientNamesvr.CnTopicRouteResp.Builder response = ClientNamesvr.CnTopicRouteResp.newBuilder()
                .addAllNamesvrProtocol(standIn.protocols()).addNamesvrProtocol(NameServerConfigRole.PROTOCOL);
        if (!standIn.inCluster(request.getClusterName())) {
            exchange.reply(ResponseCode.CN_UNMATCHED_CONDITIONS.getStateCode(), response.build());
            return;
        }
        response.addBrokerInfo(standIn.brokerConfig());
        synchronized (store) {
            for (ClientNamesvr.DomainTopicSet asked : request.getDomainTopicsList()) {
                String domain = BrokerStandIn.text(asked.getDomain());
                List<ClientNamesvr.TopicRouteInfo> routes = new ArrayList<>();
                for (ByteString topic : asked.getTopicsList()) {
                    ClientNamesvr.TopicRouteInfo.Builder route = ClientNamesvr.TopicRouteInfo.newBuilder().setTopic(topic);
                    if (store.queue(domain, BrokerStandIn.text(topic)) != null) {
                        route.addBrokerIndex(0);
                    }
                    routes.add(route.build());
                }
                response.addTopicRouteBuilder().setDomain(asked.getDomain()).addAllRouteInfo(routes);
            }
        }
        exchange.reply(SUCCESS, response.build());
    }

    /** The topics of the asked domain, or of every domain when none is asked. */
    private void allTopics(Exchange exchange) throws InvalidProtocolBufferException {
        ClientNamesvr.CnGetAllTopicReq request = ClientNamesvr.CnGetAllTopicReq.parseFrom(exchange.body());
        ClientNamesvr.CnGetAllTopicResp.Builder response = ClientNamesvr.CnGetAllTopicResp.newBuilder();
        if (!standIn.inCluster(request.getClusterName())) {
            exchange.reply(ResponseCode.CN_UNMATCHED_CONDITIONS.getStateCode(), response.build());
            return;
        }
        String asked = BrokerStandIn.text(request.getDomain());
        synchronized (store) {
            if (!asked.isEmpty() && !store.domains.containsKey(asked)) {
                exchange.reply(ResponseCode.CN_ZONE_NOT_EXIST.getStateCode(), response.build());
                return;
            }
            store.domains.forEach((name, domain) -> {
                if (asked.isEmpty() || asked.equals(name)) {
                    ClientNamesvr.DomainTopicSet.Builder set = ClientNamesvr.DomainTopicSet.newBuilder()
                            .setDomain(BrokerStandIn.bytes(name));
                    domain.topics.keySet().forEach(topic -> set.addTopics(BrokerStandIn.bytes(topic)));
                    response.addDomainTopics(set);
                }
            });
        }
        exchange.reply(SUCCESS, response.build());
    }

    /** There is no licence to give. */
    private void licence(Exchange exchange) throws InvalidProtocolBufferException {
        ClientNamesvr.CnGetLicenseDataReq.parseFrom(exchange.body());
        exchange.reply(ResponseCode.CN_FAIL.getStateCode(), ClientNamesvr.CnGetLicenseDataResp.getDefaultInstance());
    }

    /** The client reads no body from this answer; the versions come with every route instead. */
    private void handshake(Exchange exchange) throws InvalidProtocolBufferException {
        ClientNamesvr.CnHandshakeReq.parseFrom(exchange.body());
        exchange.reply(SUCCESS, null);
    }
}
