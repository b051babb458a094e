/*
 * Stands in for the product's broker administration (see BrokerStandIn): the consumer groups of a
 * topic (admin code CONSUMER_GROUP), their progress and its reset (CONSUMER_GROUP_PROGRESS), and
 * the filter rules of groups (sent under the name GROUP_FILTER_RULE). A group of a topic is one
 * that took or acknowledged messages of it; its progress is its acknowledged position.
 */
package com.pelbevia.stub;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.htp.client.proto.ClientBroker;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.htp.client.proto.HtpAdmin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ConsumerGroupAdmin {

    /** The protocol code of the group filter rules, which HtpAdminCode does not name. */
    static final int GROUP_FILTER_RULE_CODE = 8024;

    private static final int GROUP_NOT_EXIST = ResponseCode.CB_GROUP_NOT_EXIST.getStateCode();

    private final StandInStore store;
    /** Group name to its filter expression, in creation order. */
    private final Map<String, String> filterRules = new LinkedHashMap<>();

    ConsumerGroupAdmin(StandInStore store) {
        this.store = store;
    }

    void register(Map<String, AdminRole.AdminHandler> handlers) {
        handlers.put(HtpAdmin.HtpAdminCode.CONSUMER_GROUP.name(), this::group);
        handlers.put(HtpAdmin.HtpAdminCode.CONSUMER_GROUP_PROGRESS.name(), this::progress);
        handlers.put("GROUP_FILTER_RULE", this::filterRule);
    }

    /**
     * Query: the groups of one topic (domain and topic), or of each listed topic (topic_list).
     * Delete: the named groups of one topic, none of them with a client online.
     */
    private AdminRole.Answer group(CommonHeader.HtpOperation operation, ByteString requestData)
            throws InvalidProtocolBufferException {
        synchronized (store) {
            switch (operation) {
                case QUERY_OP: {
                    ClientBroker.CbConsumerGroupQueryReq request = ClientBroker.CbConsumerGroupQueryReq.parseFrom(requestData);
                    ClientBroker.CbConsumerGroupQueryResp.Builder response = ClientBroker.CbConsumerGroupQueryResp.newBuilder();
                    if (request.getTopicListCount() > 0) {
                        for (ClientBroker.Resource topic : request.getTopicListList()) {
                            ClientBroker.GroupQueryResp.Builder groups = response.addGroupListBuilder().setTopic(topic);
                            StandInStore.TopicQueue queue = store.queue(BrokerStandIn.text(topic.getDomain()), BrokerStandIn.text(topic.getTopic()));
                            if (queue != null) {
                                queue.groups.keySet().forEach(group ->
                                        groups.addGroup(ClientBroker.GroupInfo.newBuilder().setGroup(BrokerStandIn.bytes(group))));
                            }
                        }
                        return answer(response.build());
                    }
                    int status = missing(request.getDomain(), request.getTopic());
                    if (status != AdminRole.SUCCESS) {
                        return AdminRole.Answer.of(status);
                    }
                    queue(request.getDomain(), request.getTopic()).groups.keySet()
                            .forEach(group -> response.addGroup(BrokerStandIn.bytes(group)));
                    return answer(response.build());
                }
                case DELETE_OP: {
                    ClientBroker.CbConsumerProgressQueryReq request = ClientBroker.CbConsumerProgressQueryReq.parseFrom(requestData);
                    int status = missing(request.getDomain(), request.getTopic());
                    if (status != AdminRole.SUCCESS) {
                        return AdminRole.Answer.of(status);
                    }
                    StandInStore.TopicQueue queue = queue(request.getDomain(), request.getTopic());
                    List<String> groups = new ArrayList<>();
                    for (ByteString group : request.getGroupList()) {
                        String name = BrokerStandIn.text(group);
                        if (!queue.groups.containsKey(name)) {
                            return AdminRole.Answer.of(GROUP_NOT_EXIST);
                        }
                        if (store.inUse(name)) {
                            return AdminRole.Answer.of(ResponseCode.CB_RESOURCE_BUSY.getStateCode());
                        }
                        groups.add(name);
                    }
                    queue.groups.keySet().removeAll(groups);
                    return AdminRole.Answer.of(AdminRole.SUCCESS);
                }
                default:
                    return AdminRole.Answer.of(ResponseCode.CB_INVALID_PARAMETER.getStateCode());
            }
        }
    }

    /**
     * Query: per group the offset of its last acknowledged message (-1 for none), with the
     * topic's bounds, for one topic or for each listed domain and topic. Update: moves a group's
     * position to the topic's first or next offset, to a given offset, or to the first message
     * sent at or after a time (ms); with clients of the group online only when forced.
     */
    private AdminRole.Answer progress(CommonHeader.HtpOperation operation, ByteString requestData)
            throws InvalidProtocolBufferException {
        synchronized (store) {
            switch (operation) {
                case QUERY_OP: {
                    ClientBroker.CbConsumerProgressQueryReq request = ClientBroker.CbConsumerProgressQueryReq.parseFrom(requestData);
                    ClientBroker.CbConsumerProgressQueryResp.Builder response = ClientBroker.CbConsumerProgressQueryResp.newBuilder();
                    if (request.getDomainListCount() > 0) {
                        for (ClientBroker.ProgressDomain domain : request.getDomainListList()) {
                            ClientBroker.ProgressDomainResp.Builder domainResp = response.addDomainListBuilder().setDomain(domain.getDomain());
                            for (ClientBroker.ProgressTopic topic : domain.getTopicListList()) {
                                ClientBroker.ProgressTopicResp.Builder topicResp = domainResp.addTopicListBuilder().setTopic(topic.getTopic());
                                int status = missing(domain.getDomain(), topic.getTopic());
                                StandInStore.TopicQueue queue = status == AdminRole.SUCCESS ? queue(domain.getDomain(), topic.getTopic()) : null;
                                topicResp.setMinOffset(offset(queue == null || queue.messages.isEmpty() ? -1 : 0))
                                        .setMaxOffset(offset(queue == null ? -1 : queue.end() - 1));
                                topic.getGroupList().forEach(group -> topicResp.addGroup(groupProgress(queue, group, status)));
                            }
                        }
                        return answer(response.build());
                    }
                    int status = missing(request.getDomain(), request.getTopic());
                    if (status != AdminRole.SUCCESS) {
                        return AdminRole.Answer.of(status);
                    }
                    StandInStore.TopicQueue queue = queue(request.getDomain(), request.getTopic());
                    response.setMinOffset(offset(queue.messages.isEmpty() ? -1 : 0)).setMaxOffset(offset(queue.end() - 1));
                    request.getGroupList().forEach(group -> response.addProgressList(groupProgress(queue, group, status)));
                    return answer(response.build());
                }
                case UPDATE_OP:
                    return reset(ClientBroker.CbConsumerProgressResetReq.parseFrom(requestData));
                default:
                    return AdminRole.Answer.of(ResponseCode.CB_INVALID_PARAMETER.getStateCode());
            }
        }
    }

    private AdminRole.Answer reset(ClientBroker.CbConsumerProgressResetReq request) {
        int status = missing(request.getDomain(), request.getTopic());
        if (status != AdminRole.SUCCESS) {
            return AdminRole.Answer.of(status);
        }
        StandInStore.TopicQueue queue = queue(request.getDomain(), request.getTopic());
        String group = BrokerStandIn.text(request.getGroup());
        StandInStore.GroupCursor cursor = queue.groups.get(group);
        if (cursor == null) {
            return AdminRole.Answer.of(GROUP_NOT_EXIST);
        }
        if (!request.getIsForce() && store.inUse(group)) {
            return AdminRole.Answer.of(ResponseCode.CB_RESOURCE_BUSY.getStateCode());
        }
        long target;
        switch (request.getType()) {
            case MIN_OFFSET:
                target = 0;
                break;
            case MAX_OFFSET:
                target = queue.end();
                break;
            case OFFSET:
                target = request.getParam();
                if (target < 0 || target > queue.end()) {
                    return AdminRole.Answer.of(ResponseCode.CB_MSG_OFFSET_OVERFLOW.getStateCode());
                }
                break;
            case TIMESTAMP:
                target = 0;
                while (target < queue.end()
                        && queue.messages.get((int) target).getMessage().getSystemAttr().getSendTime() * 1000 < request.getParam()) {
                    target++;
                }
                break;
            default:
                return AdminRole.Answer.of(ResponseCode.CB_INVALID_PARAMETER.getStateCode());
        }
        cursor.acked.clear();
        cursor.committed = target;
        cursor.next = target;
        return AdminRole.Answer.of(AdminRole.SUCCESS);
    }

    /**
     * Create: sets the rule of each group (a KeyValueAttr of group and expression). Query: the
     * rules of the named groups, of all when none is named. Delete: the rules of the named groups,
     * each of which must have one.
     */
    private synchronized AdminRole.Answer filterRule(CommonHeader.HtpOperation operation, ByteString requestData)
            throws InvalidProtocolBufferException {
        List<ByteString> objs = CommonHeader.HtpObjList.parseFrom(requestData).getObjsList();
        switch (operation) {
            case CREATE_OP:
                if (objs.isEmpty()) {
                    return AdminRole.Answer.of(ResponseCode.CB_INVALID_PARAMETER.getStateCode());
                }
                for (ByteString obj : objs) {
                    CommonHeader.KeyValueAttr rule = CommonHeader.KeyValueAttr.parseFrom(obj);
                    filterRules.put(BrokerStandIn.text(rule.getKey()), BrokerStandIn.text(rule.getValue()));
                }
                return AdminRole.Answer.of(AdminRole.SUCCESS);
            case QUERY_OP: {
                List<String> asked = names(objs);
                CommonHeader.HtpObjList.Builder rules = CommonHeader.HtpObjList.newBuilder();
                filterRules.forEach((group, expression) -> {
                    if (asked.isEmpty() || asked.contains(group)) {
                        rules.addObjs(CommonHeader.KeyValueAttr.newBuilder().setKey(BrokerStandIn.bytes(group))
                                .setValue(BrokerStandIn.bytes(expression)).build().toByteString());
                    }
                });
                return new AdminRole.Answer(AdminRole.SUCCESS, rules.build().toByteString());
            }
            case DELETE_OP: {
                List<String> asked = names(objs);
                if (asked.isEmpty() || !filterRules.keySet().containsAll(asked)) {
                    return AdminRole.Answer.of(GROUP_NOT_EXIST);
                }
                filterRules.keySet().removeAll(asked);
                return AdminRole.Answer.of(AdminRole.SUCCESS);
            }
            default:
                return AdminRole.Answer.of(ResponseCode.CB_INVALID_PARAMETER.getStateCode());
        }
    }

    private static List<String> names(List<ByteString> objs) {
        List<String> names = new ArrayList<>();
        objs.forEach(obj -> names.add(BrokerStandIn.text(obj)));
        return names;
    }

    /** A group's progress on the queue; a group the queue does not know, or a missing queue, gets the status that tells so. */
    private static ClientBroker.GroupProgress groupProgress(StandInStore.TopicQueue queue, ByteString group, int queueStatus) {
        StandInStore.GroupCursor cursor = queue == null ? null : queue.groups.get(BrokerStandIn.text(group));
        int status = queue == null ? queueStatus : cursor == null ? GROUP_NOT_EXIST : AdminRole.SUCCESS;
        return ClientBroker.GroupProgress.newBuilder().setGroup(group).setStatusCode(status)
                .setOffset(offset(cursor == null ? -1 : cursor.committed - 1)).build();
    }

    /** 0 when the domain and topic exist, else the code telling which one is missing. */
    private int missing(ByteString domain, ByteString topic) {
        if (!store.domains.containsKey(BrokerStandIn.text(domain))) {
            return ResponseCode.CB_DOMAIN_NOT_EXIST.getStateCode();
        }
        return queue(domain, topic) == null ? ResponseCode.CB_TOPIC_NOT_EXIST.getStateCode() : AdminRole.SUCCESS;
    }

    private StandInStore.TopicQueue queue(ByteString domain, ByteString topic) {
        return store.queue(BrokerStandIn.text(domain), BrokerStandIn.text(topic));
    }

    private static CommonHeader.MessageOffset offset(long consumequeueOffset) {
        return CommonHeader.MessageOffset.newBuilder().setConsumequeueOffset(consumequeueOffset).build();
    }

    private static AdminRole.Answer answer(MessageLite response) {
        return new AdminRole.Answer(AdminRole.SUCCESS, response.toByteString());
    }
}
