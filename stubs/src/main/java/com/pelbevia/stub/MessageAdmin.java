/*
 * Stands in for the product's broker administration (see BrokerStandIn): message counts (admin
 * code MESSAGE_COUNT), delayed messages and their statistics (SCHEDULED_MSG_DATA,
 * SCHEDULED_MSG_STATISTICS) and one stored message found by its server id (sent under the name
 * MESSAGE_QUERY), all read from the stored and the waiting messages.
 */
package com.pelbevia.stub;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.htp.client.proto.Broker;
import com.pelbevia.htp.client.proto.ClientBroker;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.htp.client.proto.HtpAdmin;

import java.util.HashMap;
import java.util.Map;

final class MessageAdmin {

    /** The protocol code of the message query by server id, which HtpAdminCode does not name. */
    static final int MESSAGE_QUERY_CODE = 2029;

    private final BrokerStandIn standIn;
    private final StandInStore store;

    MessageAdmin(BrokerStandIn standIn, StandInStore store) {
        this.standIn = standIn;
        this.store = store;
    }

    void register(Map<String, AdminRole.AdminHandler> handlers) {
        handlers.put(HtpAdmin.HtpAdminCode.MESSAGE_COUNT.name(), this::count);
        handlers.put(HtpAdmin.HtpAdminCode.SCHEDULED_MSG_STATISTICS.name(), this::scheduledStatistics);
        handlers.put(HtpAdmin.HtpAdminCode.SCHEDULED_MSG_DATA.name(), this::scheduledData);
        handlers.put("MESSAGE_QUERY", this::messageById);
    }

    /**
     * The number of messages stored on the broker, and for an asked domain its number (-1 when it
     * does not exist) and per asked topic its number (-1 when it does not exist) and bounds.
     */
    private AdminRole.Answer count(CommonHeader.HtpOperation operation, ByteString requestData)
            throws InvalidProtocolBufferException {
        if (operation != CommonHeader.HtpOperation.QUERY_OP) {
            return AdminRole.Answer.of(ResponseCode.CB_INVALID_PARAMETER.getStateCode());
        }
        ClientBroker.CbMsgStatisticReq request = ClientBroker.CbMsgStatisticReq.parseFrom(requestData);
        ClientBroker.CbMsgStatisticResp.Builder response = ClientBroker.CbMsgStatisticResp.newBuilder();
        synchronized (store) {
            response.setTotalMsgNum(store.domains.values().stream().flatMap(domain -> domain.topics.values().stream())
                    .mapToLong(StandInStore.TopicQueue::end).sum());
            for (ClientBroker.CbDomainStatisticReq asked : request.getDomainList()) {
                StandInStore.Domain domain = store.domains.get(BrokerStandIn.text(asked.getDomain()));
                ClientBroker.CbDomainStatisticResp.Builder domainResp = response.addDomainBuilder()
                        .setDomainMsgNum(domain == null ? -1 : domain.topics.values().stream().mapToLong(StandInStore.TopicQueue::end).sum());
                for (ByteString topic : asked.getTopicList()) {
                    StandInStore.TopicQueue queue = domain == null ? null : domain.topics.get(BrokerStandIn.text(topic));
                    ClientBroker.CbTopicStatisticResp.Builder topicResp = domainResp.addTopicBuilder().setTopicName(topic)
                            .setMsgNum(queue == null ? -1 : queue.end());
                    if (queue != null && !queue.messages.isEmpty()) {
                        topicResp.setMinOffset(queue.messages.get(0).getOffset())
                                .setMaxOffset(queue.messages.get(queue.messages.size() - 1).getOffset());
                    } else {
                        CommonHeader.MessageOffset none = CommonHeader.MessageOffset.newBuilder().setConsumequeueOffset(-1).build();
                        topicResp.setMinOffset(none).setMaxOffset(none);
                    }
                }
            }
        }
        return new AdminRole.Answer(AdminRole.SUCCESS, response.build().toByteString());
    }

    /**
     * Per topic of the asked domain and topic (of all when none is asked): the delayed messages
     * still waiting, those delivered already, none failed, and the latest waiting delivery time.
     */
    private AdminRole.Answer scheduledStatistics(CommonHeader.HtpOperation operation, ByteString requestData)
            throws InvalidProtocolBufferException {
        if (operation != CommonHeader.HtpOperation.QUERY_OP) {
            return AdminRole.Answer.of(ResponseCode.CB_INVALID_PARAMETER.getStateCode());
        }
        ClientBroker.CbQueryScheduledMsgStatisticReq request = ClientBroker.CbQueryScheduledMsgStatisticReq.parseFrom(requestData);
        ClientBroker.CbQueryScheduledMsgStatisticResp.Builder response = ClientBroker.CbQueryScheduledMsgStatisticResp.newBuilder();
        synchronized (store) {
            int status = missing(request.getDomain(), request.getTopic());
            if (status != AdminRole.SUCCESS) {
                return AdminRole.Answer.of(status);
            }
            store.domains.forEach((domainName, domain) -> {
                if (!matches(request.getDomain(), domainName)) {
                    return;
                }
                Broker.BrokerDomainStatistics.Builder domainStatistics = response.addStatisticsBuilder()
                        .setDomain(BrokerStandIn.bytes(domainName));
                domain.topics.forEach((topicName, queue) -> {
                    if (!matches(request.getTopic(), topicName)) {
                        return;
                    }
                    Broker.BrokerScheduledMsgStatistics.Builder statistics = Broker.BrokerScheduledMsgStatistics.newBuilder()
                            .setMsgNum(queue.scheduled.size())
                            .setDeliveredNum(queue.messages.stream()
                                    .filter(message -> message.getMessage().getSystemAttr().getDeliveryTime() > 0).count())
                            .setMaxTime(queue.scheduled.stream()
                                    .mapToLong(message -> message.getSystemAttr().getDeliveryTime()).max().orElse(0));
                    domainStatistics.addTopicStatisticsBuilder().setTopic(BrokerStandIn.bytes(topicName))
                            .setScheduledMsgStatistics(statistics);
                });
            });
        }
        return new AdminRole.Answer(AdminRole.SUCCESS, response.build().toByteString());
    }

    /**
     * The waiting delayed messages of the asked domain and topic (of all when none is asked) whose
     * delivery time lies in the asked window (no upper bound when its end is 0), at most the asked
     * number (no limit when 0); each names the domain and topic it waits in.
     */
    private AdminRole.Answer scheduledData(CommonHeader.HtpOperation operation, ByteString requestData)
            throws InvalidProtocolBufferException {
        if (operation != CommonHeader.HtpOperation.QUERY_OP) {
            return AdminRole.Answer.of(ResponseCode.CB_INVALID_PARAMETER.getStateCode());
        }
        ClientBroker.CbQueryScheduledMsgDataReq request = ClientBroker.CbQueryScheduledMsgDataReq.parseFrom(requestData);
        ClientBroker.CbQueryScheduledMsgDataResp.Builder response = ClientBroker.CbQueryScheduledMsgDataResp.newBuilder();
        synchronized (store) {
            int status = missing(request.getDomain(), request.getTopic());
            if (status != AdminRole.SUCCESS) {
                return AdminRole.Answer.of(status);
            }
            store.domains.forEach((domainName, domain) -> domain.topics.forEach((topicName, queue) -> {
                if (!matches(request.getDomain(), domainName) || !matches(request.getTopic(), topicName)) {
                    return;
                }
                for (ClientBroker.MessageBuffer message : queue.scheduled) {
                    long deliveryTime = message.getSystemAttr().getDeliveryTime();
                    boolean inWindow = deliveryTime >= request.getDeliveryTime()
                            && (request.getMaxDeliveryTime() == 0 || deliveryTime <= request.getMaxDeliveryTime());
                    if (inWindow && (request.getMaxNum() == 0 || response.getMessageCount() < request.getMaxNum())) {
                        ClientBroker.SystemProperties.Builder system = message.getSystemAttr().toBuilder();
                        if (system.getSourceDomain().isEmpty()) {
                            system.setSourceDomain(BrokerStandIn.bytes(domainName)).setSourceTopic(BrokerStandIn.bytes(topicName));
                        }
                        response.addMessage(message.toBuilder().setSystemAttr(system));
                    }
                }
            }));
        }
        return new AdminRole.Answer(AdminRole.SUCCESS, response.build().toByteString());
    }

    /**
     * The stored message a server id names: this broker, the raft term its node is in, the raft
     * entry index the message got when stored, and offset 0 in that entry (one message an entry).
     */
    private AdminRole.Answer messageById(CommonHeader.HtpOperation operation, ByteString requestData)
            throws InvalidProtocolBufferException {
        if (operation != CommonHeader.HtpOperation.QUERY_OP) {
            return AdminRole.Answer.of(ResponseCode.CB_INVALID_PARAMETER.getStateCode());
        }
        Map<String, String> id = new HashMap<>();
        for (ByteString obj : CommonHeader.HtpObjList.parseFrom(requestData).getObjsList()) {
            CommonHeader.KeyValueAttr attr = CommonHeader.KeyValueAttr.parseFrom(obj);
            id.put(BrokerStandIn.text(attr.getKey()), BrokerStandIn.text(attr.getValue()));
        }
        int notFound = ResponseCode.CB_MESSAGE_NOT_FOUND.getStateCode();
        long raftTerm;
        long raftEntryIndex;
        long entryMsgOffset;
        try {
            raftTerm = Long.parseLong(id.getOrDefault("RAFT_TERM", ""));
            raftEntryIndex = Long.parseLong(id.getOrDefault("RAFT_ENTRY_INDEX", ""));
            entryMsgOffset = Long.parseLong(id.getOrDefault("ENTRY_MSG_OFFSET", ""));
        } catch (NumberFormatException e) {
            return AdminRole.Answer.of(ResponseCode.CB_INVALID_PARAMETER.getStateCode());
        }
        if (!standIn.getBrokerName().equals(id.get("BROKER_NAME")) || raftTerm != ClusterView.RAFT_TERM || entryMsgOffset != 0) {
            return AdminRole.Answer.of(notFound);
        }
        synchronized (store) {
            for (StandInStore.Domain domain : store.domains.values()) {
                for (StandInStore.TopicQueue queue : domain.topics.values()) {
                    for (ClientBroker.ConsumerMessageBuffer message : queue.messages) {
                        if (message.getOffset().getRaftEntryIndex() == raftEntryIndex) {
                            return new AdminRole.Answer(AdminRole.SUCCESS, message.toByteString());
                        }
                    }
                }
            }
        }
        return AdminRole.Answer.of(notFound);
    }

    /** 0 when the asked domain and topic exist (either may be left empty), else the code telling which one is missing. */
    private int missing(ByteString domain, ByteString topic) {
        String domainName = BrokerStandIn.text(domain);
        if (!domainName.isEmpty() && !store.domains.containsKey(domainName)) {
            return ResponseCode.CB_DOMAIN_NOT_EXIST.getStateCode();
        }
        String topicName = BrokerStandIn.text(topic);
        if (!topicName.isEmpty() && store.queue(domainName, topicName) == null) {
            return ResponseCode.CB_TOPIC_NOT_EXIST.getStateCode();
        }
        return AdminRole.SUCCESS;
    }

    /** An empty asked name matches every name. */
    private static boolean matches(ByteString asked, String name) {
        String text = BrokerStandIn.text(asked);
        return text.isEmpty() || text.equals(name);
    }
}
