/*
 * Stands in for the product's name server (see BrokerStandIn): its view of the broker clusters
 * (commands 7 and 9) and the delete of offline broker nodes from it (command 15). It lists the
 * stand-in's own broker and each broker another stand-in registered with it
 * (BrokerStandIn.addBroker). Every broker is one raft node that leads its group; a registered
 * broker that no longer runs shows as offline until command 15 takes it out.
 */
package com.pelbevia.stub;

import com.google.protobuf.InvalidProtocolBufferException;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.htp.client.proto.ClientNamesvr;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ClusterView {

    /** The raft term of every node: a group of one node never changes its leader. */
    static final long RAFT_TERM = 1;
    private static final int RAFT_ID = 0;
    private static final int LEADER = 3;

    private final List<Node> nodes = new ArrayList<>();

    private static final class Node {
        final BrokerStandIn broker;
        /** When the name server last saw the broker running. */
        long lastActiveTime = System.currentTimeMillis();

        Node(BrokerStandIn broker) {
            this.broker = broker;
        }
    }

    ClusterView(BrokerStandIn self) {
        nodes.add(new Node(self));
    }

    void register(Map<Integer, BrokerStandIn.CommandHandler> handlers) {
        handlers.put(7, this::brokerCluster);
        handlers.put(9, this::clusterNames);
        handlers.put(15, this::deleteOfflineNodes);
    }

    synchronized void add(BrokerStandIn broker) {
        nodes.add(new Node(broker));
    }

    /** The brokers of the asked cluster, of all when none is asked, each with its raft node. */
    private synchronized void brokerCluster(Exchange exchange) throws InvalidProtocolBufferException {
        ClientNamesvr.CnGetBrokerClusterReq request = ClientNamesvr.CnGetBrokerClusterReq.parseFrom(exchange.body());
        String asked = BrokerStandIn.text(request.getClusterName());
        ClientNamesvr.CnGetBrokerClusterResp.Builder response = ClientNamesvr.CnGetBrokerClusterResp.newBuilder();
        for (Node node : nodes) {
            if (!asked.isEmpty() && !asked.equals(node.broker.getClusterName())) {
                continue;
            }
            boolean running = node.broker.isRunning();
            if (running) {
                node.lastActiveTime = System.currentTimeMillis();
            }
            ClientNamesvr.BrokerRaftInfo raftNode = ClientNamesvr.BrokerRaftInfo.newBuilder()
                    .setBrokerId(0)
                    .setRole(LEADER)
                    .setRaftId(RAFT_ID)
                    .setRaftTerm(RAFT_TERM)
                    .setBrokerName(BrokerStandIn.bytes(node.broker.getBrokerName()))
                    .setIp(BrokerStandIn.bytes(BrokerStandIn.HOST))
                    .setPort(node.broker.getPort())
                    .setRegisterTime(node.broker.getStartTime())
                    .setLastActiveTime(node.lastActiveTime)
                    .setState(running ? 0 : 1)
                    .build();
            response.addBrokerCluster(ClientNamesvr.BrokerClusterInfo.newBuilder()
                    .setBrokerConfig(node.broker.brokerConfig().toBuilder().setBrokerStatus(running ? 1 : 0))
                    .addRaftNodes(raftNode));
        }
        exchange.reply(ResponseCode.CN_SUCCESS.getStateCode(), response.build());
    }

    private synchronized void clusterNames(Exchange exchange) throws InvalidProtocolBufferException {
        ClientNamesvr.CnGetClusterNamesReq.parseFrom(exchange.body());
        Set<String> names = new LinkedHashSet<>();
        nodes.forEach(node -> names.add(node.broker.getClusterName()));
        ClientNamesvr.CnGetClusterNamesResp.Builder response = ClientNamesvr.CnGetClusterNamesResp.newBuilder();
        names.forEach(name -> response.addClusterNames(BrokerStandIn.bytes(name)));
        exchange.reply(ResponseCode.CN_SUCCESS.getStateCode(), response.build());
    }

    /**
     * Takes the offline nodes of the cluster out, only those of the named broker and raft id when
     * given. Naming no node of the view is refused as unmatched, naming only running ones as failed.
     */
    private synchronized void deleteOfflineNodes(Exchange exchange) throws InvalidProtocolBufferException {
        ClientNamesvr.CnDelBrokerNodeReq request = ClientNamesvr.CnDelBrokerNodeReq.parseFrom(exchange.body());
        String clusterName = BrokerStandIn.text(request.getClusterName());
        String brokerName = BrokerStandIn.text(request.getBrokerName());
        String raftId = BrokerStandIn.text(request.getRaftId());
        List<Node> named = new ArrayList<>();
        for (Node node : nodes) {
            if (node.broker.getClusterName().equals(clusterName)
                    && (brokerName.isEmpty() || brokerName.equals(node.broker.getBrokerName()))
                    && (raftId.isEmpty() || raftId.equals(String.valueOf(RAFT_ID)))) {
                named.add(node);
            }
        }
        List<Node> offline = new ArrayList<>(named);
        offline.removeIf(node -> node.broker.isRunning());
        nodes.removeAll(offline);
        int status = named.isEmpty() ? ResponseCode.CN_UNMATCHED_CONDITIONS.getStateCode()
                : offline.isEmpty() ? ResponseCode.CN_FAIL.getStateCode() : ResponseCode.CN_SUCCESS.getStateCode();
        exchange.reply(status, null);
    }
}
