/*
 * Turns client request objects into RemotingCommand frames by picking a protobuf request type from
 * the message's command type and serializing it. The main overload builds one shared common header
 * through getCommonHeader and then switches on the command type. Where a branch needs more than
 * the base fields, it casts the message to its subtype: heartbeat, send, pull, ack, progress or
 * metrics. It then copies length, body and routing fields onto the command. Send commands group
 * their messages by topic through getProducerMessageBuffer and attach the built protobuf, not a
 * byte body. A second overload builds the admin command 2100 from an attribute map, with
 * assembledKV copying the attributes. Most string fields get a trailing '\0' before encoding.
 */
package com.pelbevia.client.remoting.netty;

import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ConsumerAckRequest;
import com.pelbevia.client.consumer.common.PullMessageReq;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.message.MessageBuffer;
import com.pelbevia.client.message.MessageClientId;
import com.pelbevia.client.message.MessageConsumerStats;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.message.MessageRequest;
import com.pelbevia.client.message.QueryGroupProgressRequest;
import com.pelbevia.client.remoting.body.NsTopicGroup;
import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.client.remoting.common.ConsumerData;
import com.pelbevia.client.remoting.common.HeartbeatData;
import com.pelbevia.client.remoting.common.ProducerData;
import com.pelbevia.client.remoting.common.Resource;
import com.pelbevia.client.remoting.common.SystemProperties;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.utils.Validators;
import com.pelbevia.client.utils.VersionUtils;
import org.apache.commons.collections.CollectionUtils;
import com.pelbevia.htp.client.proto.ClientBroker;
import com.pelbevia.htp.client.proto.ClientNamesvr;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.htp.client.proto.HtpAdmin;
import com.pelbevia.htp.client.proto.Metrics;
import com.google.protobuf.ByteString;
import com.google.protobuf.UnsafeByteOperations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

public class MessageEncoderUtils {
    public static final int verNo = 0;
    private static Logger log = LoggerFactory.getLogger(MessageEncoderUtils.class);

    /**
     * Encodes one CommonMessage. The command type selects the protobuf request; any type not
     * listed in the switch leaves length at 0 and body null, and only the routing fields get
     * copied.
     */
    public static RemotingCommand MessageEncoderToRemotingCommand(CommonMessage message) {
        // Created first because the log line reads its opaque request id.
        RemotingCommand remotingCommand = new RemotingCommand();
        // These stay 0 and null for send commands and for any unmatched command type; later
        // branches overwrite them.
        int length = 0;
        byte[] body = null;
        log.info("RequestId:[{}],code:[{}]", remotingCommand.getOpaque(), message.getCommandType());
        // Built once and set on every branch's request, so credentials and version reach every
        // protobuf request type here.
        CommonHeader.Common commonHeader = getCommonHeader(message);
        switch (message.getCommandType()) {
            /*******注册中心start*******/
            case 1:
                // Command 1 builds a topic route request for exactly one domain/topic pair plus
                // the cluster name.
                ClientNamesvr.DomainTopicSet domainTopicRequest = null;
                ClientNamesvr.DomainTopicSet.Builder domaintopic = ClientNamesvr.DomainTopicSet.newBuilder();
                // String concatenation appends the NUL, so domain "d1" becomes the three UTF-8
                // bytes 'd','1',0. A null domain is concatenated as the text "null".
                domaintopic.setDomain(ByteString.copyFromUtf8(message.getDomain() + '\0'));
                // The single topic is wrapped in a one-element set, so the route request always
                // carries one topic.
                domaintopic.addAllTopics(Collections.singleton(ByteString.copyFromUtf8(message.getTopic() + '\0')));
                domainTopicRequest = domaintopic.build();
                ClientNamesvr.CnTopicRouteReq topicRouteRequest = null;
                ClientNamesvr.CnTopicRouteReq.Builder routeRequest = ClientNamesvr.CnTopicRouteReq.newBuilder();
                routeRequest.setCommonHeader(commonHeader);
                // 设置Domain和Topic
                routeRequest.addAllDomainTopics(Collections.singleton(domainTopicRequest));
                // The cluster name is set unconditionally here, unlike command 7, which skips an
                // empty one.
                routeRequest.setClusterName(ByteString.copyFromUtf8(message.getClusterName() + '\0'));
                topicRouteRequest = routeRequest.build();
                // Length and body come from two serializations of the same immutable message, so
                // they always agree.
                length = topicRouteRequest.toByteArray().length;
                body = topicRouteRequest.toByteArray();
                break;
            case 7:
                ClientNamesvr.CnGetBrokerClusterReq getBrokerClusterReq = null;
                ClientNamesvr.CnGetBrokerClusterReq.Builder allBrokerRequest = ClientNamesvr.CnGetBrokerClusterReq.newBuilder();
                allBrokerRequest.setCommonHeader(commonHeader);
                // Only a non-null, non-empty cluster name is sent; otherwise the field stays unset
                // in the request.
                if (message.getClusterName() != null && !"".equals(message.getClusterName())) {
                    allBrokerRequest.setClusterName(ByteString.copyFromUtf8(message.getClusterName() + '\0'));
                }
                getBrokerClusterReq = allBrokerRequest.build();
                length = getBrokerClusterReq.toByteArray().length;
                body = getBrokerClusterReq.toByteArray();
                break;
            case 5:
                ClientNamesvr.CnGetAllTopicReq getAllTopicReq = null;
                ClientNamesvr.CnGetAllTopicReq.Builder allTopicRequest = ClientNamesvr.CnGetAllTopicReq.newBuilder();
                allTopicRequest.setCommonHeader(commonHeader);
                // Domain is optional and follows the same non-null, non-empty test, while the
                // cluster name is always written.
                if (message.getDomain() != null && !"".equals(message.getDomain())) {
                    allTopicRequest.setDomain(ByteString.copyFromUtf8(message.getDomain() + '\0'));
                }
                allTopicRequest.setClusterName(ByteString.copyFromUtf8(message.getClusterName() + '\0'));
                getAllTopicReq = allTopicRequest.build();
                length = getAllTopicReq.toByteArray().length;
                body = getAllTopicReq.toByteArray();
                break;
            case 15://删除信息
                ClientNamesvr.CnDelBrokerNodeReq delBrokerNodeReq = null;
                ClientNamesvr.CnDelBrokerNodeReq.Builder delBrokerNode = ClientNamesvr.CnDelBrokerNodeReq.newBuilder();
                delBrokerNode.setCommonHeader(commonHeader);
                // Cluster name is always set; broker name and raft id are added only when
                // Validators.isNotEmpty accepts them.
                delBrokerNode.setClusterName(ByteString.copyFromUtf8(message.getClusterName() + '\0'));
                if (Validators.isNotEmpty(message.getBrokerName())) {
                    delBrokerNode.setBrokerName(ByteString.copyFromUtf8(message.getBrokerName() + '\0'));
                }
                if (Validators.isNotEmpty(message.getRaftId())) {
                    delBrokerNode.setRaftId(ByteString.copyFromUtf8(message.getRaftId() + '\0'));
                }
                delBrokerNodeReq = delBrokerNode.build();
                length = delBrokerNodeReq.toByteArray().length;
                body = delBrokerNodeReq.toByteArray();
                break;
            // Commands 9, 11, 13 and 17 carry nothing but the common header; they differ only in
            // the protobuf message type.
            case 9:  //取得所有实例的名称信息
                ClientNamesvr.CnGetClusterNamesReq cnGetClusterNamesResp = null;
                ClientNamesvr.CnGetClusterNamesReq.Builder clusterNamesBuilder = ClientNamesvr.CnGetClusterNamesReq.newBuilder();
                clusterNamesBuilder.setCommonHeader(commonHeader);
                cnGetClusterNamesResp = clusterNamesBuilder.build();
                length = cnGetClusterNamesResp.toByteArray().length;
                body = cnGetClusterNamesResp.toByteArray();
                break;
            case 11:
                ClientNamesvr.CnGetLicenseDataReq cnGetLicenseDataResp = null;
                ClientNamesvr.CnGetLicenseDataReq.Builder licenseBuilder = ClientNamesvr.CnGetLicenseDataReq.newBuilder();
                licenseBuilder.setCommonHeader(commonHeader);
                cnGetLicenseDataResp = licenseBuilder.build();
                length = cnGetLicenseDataResp.toByteArray().length;
                body = cnGetLicenseDataResp.toByteArray();
                break;
            case 13:
                ClientNamesvr.CnHandshakeReq cnAgreementVersion = null;
                ClientNamesvr.CnHandshakeReq.Builder cnHandshakeReq = ClientNamesvr.CnHandshakeReq.newBuilder();
                cnHandshakeReq.setCommonHeader(commonHeader);
                cnAgreementVersion = cnHandshakeReq.build();
                length = cnAgreementVersion.toByteArray().length;
                body = cnAgreementVersion.toByteArray();
                break;
            case 17:
                ClientNamesvr.CnGetNamesrvConfigReq namesrvConfigReq = ClientNamesvr.CnGetNamesrvConfigReq.newBuilder()
                        .setCommonHeader(commonHeader).build();
                length = namesrvConfigReq.toByteArray().length;
                body = namesrvConfigReq.toByteArray();
                break;
            /*******注册中心end*******/
            /*******broker start*******/
            case 2023:
                // Command 2023 is the broker-side counterpart of the header-only handshake
                // request.
                ClientBroker.CbHandshakeReq cbAgreementVersion = null;
                ClientBroker.CbHandshakeReq.Builder cbHandshakeReq = ClientBroker.CbHandshakeReq.newBuilder();
                cbHandshakeReq.setCommonHeader(commonHeader);
                cbAgreementVersion = cbHandshakeReq.build();
                length = cbAgreementVersion.toByteArray().length;
                body = cbAgreementVersion.toByteArray();
                break;
            case 2000: //cb心跳,生产者和消费者的组
                ClientBroker.CbHeartbeatRequest heartbeatRequest = null;
                // For command 2000 the message must be a HeartbeatData, or this cast throws
                // ClassCastException.
                HeartbeatData heartbeatData = (HeartbeatData) message;
                ClientBroker.CbHeartbeatRequest.Builder heartbeatBuilder = ClientBroker.CbHeartbeatRequest.newBuilder();
                //生产者关系
                ClientBroker.ProducerData.Builder producerBuilder = ClientBroker.ProducerData.newBuilder();
                // One producer builder is reused. Each pass overwrites the group and build() takes
                // a snapshot, so every list entry holds its own group.
                for (ProducerData producerData : heartbeatData.getProducerDataSet()) {
                    //生产者组名称
                    producerBuilder.setGroup(ByteString.copyFromUtf8(producerData.getGroupName() + '\0'));
                    heartbeatBuilder.addProducerList(producerBuilder.build());
                }
                //消费者
                ClientBroker.ConsumerData.Builder consumerBuilder = ClientBroker.ConsumerData.newBuilder();
                for (ConsumerData consumerData : heartbeatData.getConsumerDataSet()) {
                    // The consumer builder is reused across consumers, and addTopic appends.
                    // Without clearTopic, the second consumer would also carry the first
                    // consumer's topics. Every scalar field below is set again on each pass.
                    consumerBuilder.clearTopic();
                    consumerBuilder.setGroup(ByteString.copyFromUtf8(consumerData.getGroupName() + '\0')); //消费者组名称
                    consumerBuilder.setConsumeFromWhere(PullType.getConsumerFromWhere(consumerData.getPullType()));  // 消费类型，从头被或者最新开始消费
                    // Message model and rebalance policy are both derived from the same pair of
                    // values: the message model and the allocate strategy.
                    consumerBuilder.setMessageModel(ConsumeModel.getConsumeModel(consumerData.getMessageModel(), consumerData.getAllocateMessageQueueStrategy()));
                    consumerBuilder.setRebalancePolicy(AllocateMessageQueueStrategy.getRebalancePolicy(consumerData.getMessageModel(), consumerData.getAllocateMessageQueueStrategy()));
                    // The resource list is iterated directly, so each ConsumerData must return a
                    // non-null list.
                    List<Resource> resource = consumerData.getResource();
                    for (Resource resourceX : resource) {
                        ClientBroker.Resource.Builder resourceBuilder = ClientBroker.Resource.newBuilder();
                        resourceBuilder.setDomain(ByteString.copyFromUtf8(resourceX.getDomain() + '\0'));
                        resourceBuilder.setTopic(ByteString.copyFromUtf8(resourceX.getTopic() + '\0'));
                        consumerBuilder.addTopic(resourceBuilder.build());
                    }
                    heartbeatBuilder.addConsumerList(consumerBuilder.build());
                }
                // Header, version, language and client id are set after the loops; builder field
                // order does not affect the serialized request.
                heartbeatBuilder.setCommonHeader(commonHeader);
                heartbeatBuilder.setClientVersion(ByteString.copyFromUtf8(VersionUtils.getVersion() + '\0'));
                heartbeatBuilder.setLanguage(ClientBroker.ClientLanguage.JAVA);
                heartbeatBuilder.setClientId(ByteString.copyFromUtf8(heartbeatData.getClientId() + '\0'));
                heartbeatRequest = heartbeatBuilder.build();
                body = heartbeatRequest.toByteArray();
                length = body.length;
                break;
            case 2002: //消费者或生产者关闭调用取消注册
                ClientBroker.CbUnRegisterClientRequest unRegisterClient = null;
                ClientBroker.CbUnRegisterClientRequest.Builder unRegisterClientBuilder = ClientBroker.CbUnRegisterClientRequest.newBuilder();
                unRegisterClientBuilder.setCommonHeader(commonHeader);
                unRegisterClientBuilder.setClientId(ByteString.copyFromUtf8(message.getClientId() + '\0'));
                // Any value other than 0 takes the consumer branch. For example, putGet 1 or 2
                // both set consumerGroup, and only 0 sets producerGroup.
                if (0 == message.getPutGet()) { //0,生产；1,消费
                    unRegisterClientBuilder.setProducerGroup(ByteString.copyFromUtf8(message.getGroupName() + '\0'));
                } else {
                    unRegisterClientBuilder.setConsumerGroup(ByteString.copyFromUtf8(message.getGroupName() + '\0'));
                }
                unRegisterClient = unRegisterClientBuilder.build();
                body = unRegisterClient.toByteArray();
                length = body.length;
                break;
            case 2032: //查询topic关联的clientIds
                ClientBroker.CbTopicClientIdRequest topicClientIdRequest = null;
                ClientBroker.CbTopicClientIdRequest.Builder topicClientIdRequestBuilder = ClientBroker.CbTopicClientIdRequest.newBuilder();
                topicClientIdRequestBuilder.setCommonHeader(commonHeader);
                // Only the group name and the header are sent; client id and topic are not set on
                // this request.
                topicClientIdRequestBuilder.setGroup(ByteString.copyFromUtf8(message.getGroupName() + '\0'));
                topicClientIdRequest = topicClientIdRequestBuilder.build();
                body = topicClientIdRequest.toByteArray();
                length = body.length;
                break;
            // Five send command types share one encoding, and the message must be a MessageRequest
            // for all of them.
            case 2004:
            case 2110:
            case 2112:
            case 2114:
            case 2116:
                MessageRequest messageRequest = (MessageRequest) message;
                ClientBroker.CbProducerSendMessageReq.Builder cbProducerSendMessage = ClientBroker.CbProducerSendMessageReq.newBuilder();
                cbProducerSendMessage.setCommonHeader(commonHeader);
                // A null or empty message list adds no buffers, but the request still carries the
                // group and the oneway flag.
                if (CollectionUtils.isNotEmpty(messageRequest.getMessageRequest())) {
                    //分topic
                    Map<String, List<MessageBuffer>> messageRequestMap = messageRequest.getMessageRequest().stream().collect(
                            Collectors.groupingBy(MessageBuffer::getTopic)
                    );
                    // groupingBy keeps input order inside each topic, and every group has at least
                    // one message. For topics A, B, A this gives two buffers: A holds messages one
                    // and three, B holds message two.
                    for (List<MessageBuffer> messageBuffers : messageRequestMap.values()) {
                        ClientBroker.ProducerMessageBuffer producerMessageBuffer = getProducerMessageBuffer(messageBuffers);
                        cbProducerSendMessage.addMessages(producerMessageBuffer);
                    }
                }
                ClientBroker.ClientResource.Builder cr = ClientBroker.ClientResource.newBuilder();
                // Client id and group name are NUL-terminated and encoded with String.getBytes(),
                // which uses the platform default charset.
                cr.setClientId(ByteString.copyFrom((messageRequest.getClientId() + "\0").getBytes()));
                cr.setGroupName(ByteString.copyFrom((messageRequest.getGroupName() + "\0").getBytes()));
                cbProducerSendMessage.setGroup(cr.build());
                cbProducerSendMessage.setIsOneway(messageRequest.isOneway());
                ClientBroker.CbProducerSendMessageReq cbProducerSendMessageReq = cbProducerSendMessage.build();
                // No byte body is produced for sends. The length is the protobuf's serialized
                // size, the built message goes onto the command through setMessageLite, and body
                // stays null.
                length = cbProducerSendMessageReq.getSerializedSize();
                remotingCommand.setMessageLite(cbProducerSendMessageReq);
                break;
            case 2031:
                // Rollback sends the topic resource and the group/client identity with the header;
                // no offset is included.
                PullMessageReq pullMessageRollbackReq = (PullMessageReq) message;
                ClientBroker.CbConsumerMsgRollbackReq msgRollbackReq = null;
                ClientBroker.CbConsumerMsgRollbackReq.Builder msgRollbackReqBuilder = ClientBroker.CbConsumerMsgRollbackReq.newBuilder();
                ClientBroker.Resource.Builder topicRollbackBuilder = ClientBroker.Resource.newBuilder();
                topicRollbackBuilder.setTopic(ByteString.copyFromUtf8(pullMessageRollbackReq.getTopic() + '\0'));
                topicRollbackBuilder.setDomain(ByteString.copyFromUtf8(pullMessageRollbackReq.getDomain() + '\0'));
                ClientBroker.ClientResource.Builder groupRollbackBuilder = ClientBroker.ClientResource.newBuilder();
                groupRollbackBuilder.setGroupName(ByteString.copyFromUtf8(pullMessageRollbackReq.getGroupName() + '\0'));
                groupRollbackBuilder.setClientId(ByteString.copyFromUtf8(pullMessageRollbackReq.getClientId() + '\0'));
                msgRollbackReqBuilder.setCommonHeader(commonHeader);
                msgRollbackReqBuilder.setTopic(topicRollbackBuilder.build());
                msgRollbackReqBuilder.setGroup(groupRollbackBuilder.build());
                msgRollbackReq = msgRollbackReqBuilder.build();
                body = msgRollbackReq.toByteArray();
                length = body.length;
                break;
            case 2034: //消费消息
                // For command 2034 the message must be a PullMessageReq, and its offset must be
                // non-null because it is read three times below.
                PullMessageReq pullMessageReq = (PullMessageReq) message;
                ClientBroker.CbConsumerPullMsgReq clientResource = null;
                ClientBroker.CbConsumerPullMsgReq.Builder consumerPullBuilder = ClientBroker.CbConsumerPullMsgReq.newBuilder();
                ClientBroker.Resource.Builder resorceBuilder = ClientBroker.Resource.newBuilder();
                resorceBuilder.setTopic(ByteString.copyFromUtf8(pullMessageReq.getTopic() + '\0'));
                resorceBuilder.setDomain(ByteString.copyFromUtf8(pullMessageReq.getDomain() + '\0'));
                ClientBroker.ClientResource.Builder clientResourceBuilder = ClientBroker.ClientResource.newBuilder();
                clientResourceBuilder.setGroupName(ByteString.copyFromUtf8(pullMessageReq.getGroupName() + '\0'));
                clientResourceBuilder.setClientId(ByteString.copyFromUtf8(pullMessageReq.getClientId() + '\0'));
                // Consume-queue offset and raft entry index are copied into a shared MessageOffset
                // protobuf that is attached to the request.
                CommonHeader.MessageOffset.Builder offsetBuilder = CommonHeader.MessageOffset.newBuilder();
                offsetBuilder.setConsumequeueOffset(pullMessageReq.getOffset().getConsumequeueOffset());
                offsetBuilder.setRaftEntryIndex(pullMessageReq.getOffset().getRaftEntryIndex());
                consumerPullBuilder.setCommonHeader(commonHeader);
                consumerPullBuilder.setPullNum(pullMessageReq.getPullNum()); //拉消息条数
                consumerPullBuilder.setPullMode(pullMessageReq.getOffset().getConsumequeueOffset()); // 拉消息的位置mode
                consumerPullBuilder.setTopic(resorceBuilder.build());
                consumerPullBuilder.setGroup(clientResourceBuilder.build());
                consumerPullBuilder.setTimeout(pullMessageReq.getTimeout());
                // The broker's autoAck flag takes the request's auto-commit setting.
                consumerPullBuilder.setAutoAck(pullMessageReq.isAutoCommit());
                consumerPullBuilder.setConsumeMode(ConsumeModel.getConsumeModel(pullMessageReq.getConsumeModeInt()));
                consumerPullBuilder.setOffset(offsetBuilder.build());
                clientResource = consumerPullBuilder.build();
                body = clientResource.toByteArray();
                length = body.length;
                break;
            case 2036: //ack消息接口，可批量
                // For command 2036 the message must be a ConsumerAckRequest. Domain, topic, group
                // and client id are still read through the base message.
                ConsumerAckRequest ackRequest = (ConsumerAckRequest) message;
                ClientBroker.CbConsumerMsgAckReq.Builder consumerAck = ClientBroker.CbConsumerMsgAckReq.newBuilder();
                consumerAck.setCommonHeader(commonHeader);
                //设置主题
                ClientBroker.Resource.Builder ackResourceBuilder = ClientBroker.Resource.newBuilder();
                ackResourceBuilder.setDomain(ByteString.copyFromUtf8(message.getDomain() + '\0'));
                ackResourceBuilder.setTopic(ByteString.copyFromUtf8(message.getTopic() + '\0'));
                consumerAck.setTopic(ackResourceBuilder.build());
                //设置消费者
                ClientBroker.ClientResource.Builder resourceQBuilder = ClientBroker.ClientResource.newBuilder();
                resourceQBuilder.setGroupName(ByteString.copyFromUtf8(message.getGroupName() + '\0'));
                resourceQBuilder.setClientId(ByteString.copyFromUtf8(message.getClientId() + '\0'));
                consumerAck.setGroup(resourceQBuilder.build());
                ClientBroker.ConsumerAckMessageEntry.Builder offset = null;
                CommonHeader.MessageOffset.Builder messageOffset = null;
                // Fresh builders on each pass keep entries independent. Offsets (5, 12) and (6,
                // 13) become two ack entries with consume-queue offsets 5 and 6 and raft indexes
                // 12 and 13. An empty list sends an ack with no entries.
                List<MessageOffset> offsets = ackRequest.getOffset();
                for (int i = 0; i < offsets.size(); i++) {
                    MessageOffset obj = offsets.get(i);
                    messageOffset = CommonHeader.MessageOffset.newBuilder();
                    offset = ClientBroker.ConsumerAckMessageEntry.newBuilder();
                    messageOffset.setConsumequeueOffset(obj.getConsumequeueOffset());
                    messageOffset.setRaftEntryIndex(obj.getRaftEntryIndex());
                    offset.setOffset(messageOffset);
                    consumerAck.addAck(offset.build());
                }
                ClientBroker.CbConsumerMsgAckReq cbConsumerMsgAckReq = consumerAck.build();
                body = cbConsumerMsgAckReq.toByteArray();
                length = body.length;
                break;
            case 2039:  //查询消费进度信息
                // One progress query covers a single domain and topic, with one group entry per
                // group name.
                QueryGroupProgressRequest queryGroupProgress = (QueryGroupProgressRequest) message;
                ClientBroker.CbConsumerProgressQueryReq consumerProgressQueryReq = null;
                ClientBroker.CbConsumerProgressQueryReq.Builder consumerProgressQueryReqBuilder =
                        ClientBroker.CbConsumerProgressQueryReq.newBuilder();
                consumerProgressQueryReqBuilder.setCommonHeader(commonHeader);
                consumerProgressQueryReqBuilder.setDomain(ByteString.copyFromUtf8(queryGroupProgress.getDomain() + '\0'));
                consumerProgressQueryReqBuilder.setTopic(ByteString.copyFromUtf8(queryGroupProgress.getTopic() + '\0'));
                // Groups are added in the iteration order of getGroupNames, each NUL-terminated.
                queryGroupProgress.getGroupNames().forEach(groupName -> {
                    consumerProgressQueryReqBuilder.addGroup(ByteString.copyFromUtf8(groupName + '\0'));
                });
                consumerProgressQueryReq = consumerProgressQueryReqBuilder.build();
                body = consumerProgressQueryReq.toByteArray();
                length = body.length;
                break;
            /*******broker end*******/
            /**************Metrics start*****************/
            case 2060: //显示消费者指标
                // Adds one Consumer entry per NsTopicGroup, with the namespace written into the
                // domain field.
                MessageConsumerStats consumerStats = (MessageConsumerStats) message;
                Metrics.CbConsumerStatsReq.Builder consumerStatsBuild = Metrics.CbConsumerStatsReq.newBuilder();
                consumerStatsBuild.setCommonHeader(commonHeader);
                List<NsTopicGroup> nsTopicGroupList = consumerStats.getNsTopicGroupList();
                for (NsTopicGroup nsTopicGroup : nsTopicGroupList) {
                    Metrics.Consumer.Builder consumer = Metrics.Consumer.newBuilder();
                    consumer.setDomain(ByteString.copyFromUtf8(nsTopicGroup.getNamespace() + '\0'));
                    consumer.setTopic(ByteString.copyFromUtf8(nsTopicGroup.getTopic() + '\0'));
                    consumer.setGroup(ByteString.copyFromUtf8(nsTopicGroup.getGroup() + '\0'));
                    consumerStatsBuild.addConsumer(consumer);
                }
                Metrics.CbConsumerStatsReq build = consumerStatsBuild.build();
                length = build.toByteArray().length;
                body = build.toByteArray();
                break;

            case 2062: //查询客户端实例信息
                MessageClientId clientIds = (MessageClientId) message;
                Metrics.CbFetchClientInstanceReq.Builder clientIdBuild = Metrics.CbFetchClientInstanceReq.newBuilder();
                clientIdBuild.setCommonHeader(commonHeader);
                List<String> list = clientIds.getClientIds();
                // A null or empty id list sends only the header. The ids go in through
                // addClientid(String) with no NUL terminator, unlike the other fields.
                if (list != null && !list.isEmpty()) {
                    for (String clientId : list) {
                        clientIdBuild.addClientid(clientId);
                    }
                }
                Metrics.CbFetchClientInstanceReq fetchClientInstanceReq = clientIdBuild.build();
                length = fetchClientInstanceReq.toByteArray().length;
                body = fetchClientInstanceReq.toByteArray();
                break;

            /**************Metrics end*****************/
        }
        // Shared tail: command type, version number, group, namespace (the message domain) and
        // topic are copied onto the command for every branch, including unmatched ones.
        remotingCommand.setLength(length);
        remotingCommand.setBody(body);
        remotingCommand.setCommandType(message.getCommandType());
        remotingCommand.setVerNo(message.getVerNo());
        remotingCommand.setGroup(message.getGroupName());
        remotingCommand.setNamespace(message.getDomain());
        remotingCommand.setTopic(message.getTopic());
        return remotingCommand;
    }

    /**
     * Adds access key and secret attributes only for non-blank username and password; the version
     * is always set. Username "u" with a blank password gives a single attribute, ACCESS_KEY\0
     * mapped to u\0.
     */
    private static CommonHeader.Common getCommonHeader(CommonMessage message) {
        //公共头
        CommonHeader.Common commonHeader = null;
        CommonHeader.Common.Builder commonHeaderBuilder = CommonHeader.Common.newBuilder();
        if (!UtilAll.isBlank(message.getUsername())) {
            commonHeaderBuilder.addAttrs(CommonHeader.KeyValueAttr.newBuilder().setKey(
                    ByteString.copyFromUtf8(CommonHeader.HtpAttrType.ACCESS_KEY.name() + '\0'))
                    .setValue(ByteString.copyFromUtf8(message.getUsername() + '\0')).build());
        }
        if (!UtilAll.isBlank(message.getPassword())) {
            commonHeaderBuilder.addAttrs(CommonHeader.KeyValueAttr.newBuilder().setKey(
                    ByteString.copyFromUtf8(CommonHeader.HtpAttrType.ACCESS_SEC.name() + '\0'))
                    .setValue(ByteString.copyFromUtf8(message.getPassword() + '\0')).build());
        }
        commonHeaderBuilder.setVersion(message.getVersion());
        commonHeader = commonHeaderBuilder.build();
        return commonHeader;
    }

    /**
     * Builds the admin command from an attribute map and optional auth properties. Unlike the main
     * overload, it sets no group, namespace, topic or version number on the command.
     */
    public static RemotingCommand MessageEncoderToRemotingCommand(Map<String, Object> attrsMap, Properties authPro) {
        RemotingCommand remotingCommand = new RemotingCommand();
        HtpAdmin.HtpAdminCmdReq.Builder htpAdminReq = HtpAdmin.HtpAdminCmdReq.newBuilder();
        CommonHeader.Common.Builder headerBuilder = CommonHeader.Common.newBuilder();
        // With null properties the header carries no attributes. Otherwise each key becomes a
        // NUL-terminated key/value pair, and every key must be a String or the cast throws.
        if (null != authPro) {
            for (Enumeration<?> keys = authPro.keys(); keys.hasMoreElements(); ) {
                String key = (String) keys.nextElement();
                CommonHeader.KeyValueAttr.Builder builder = CommonHeader.KeyValueAttr.newBuilder();
                builder.setKey(ByteString.copyFromUtf8(key + '\0'));
                builder.setValue(ByteString.copyFromUtf8(authPro.getProperty(key) + '\0'));
                headerBuilder.addAttrs(builder);
            }
        }

        // When present, version must be an Integer; the cast from Object unboxes it, and any other
        // type throws ClassCastException.
        if (null != attrsMap.get("version")) {
            headerBuilder.setVersion((int) attrsMap.get("version"));
        }
        htpAdminReq.setCommonHeader(headerBuilder.build());
        // Copies every other map entry as a request attribute. assembledKV skips version, so it
        // travels only in the header.
        assembledKV(attrsMap, htpAdminReq);
        log.debug("attrsMap:[{}]", attrsMap);
        HtpAdmin.HtpAdminCmdReq build = htpAdminReq.build();
        byte[] body = build.toByteArray();
        int length = body.length;
        remotingCommand.setLength(length);
        remotingCommand.setBody(body);
        // Fixed admin command type; the body is the fully serialized HtpAdminCmdReq.
        remotingCommand.setCommandType(2100);
        return remotingCommand;
    }

    /**
     * 将属性表组装为管理命令的属性，version除外
     */
    private static void assembledKV(Map<String, Object> attrsMap, HtpAdmin.HtpAdminCmdReq.Builder htpAdminReq) {
        // Attribute names go in without a NUL terminator, unlike the header keys. The builder
        // created before the version check is simply dropped for that key.
        Set<String> keySet = attrsMap.keySet();
        for (String key : keySet) {
            CommonHeader.HtpAttr.Builder kvAttr = CommonHeader.HtpAttr.newBuilder();
            kvAttr.setName(ByteString.copyFromUtf8(key));
            if ("version".equals(key)) {
                continue;
            }
            // The REQUEST_DATA value must be a byte[] and is copied as-is. Every other value must
            // be a String and is UTF-8 encoded; any other type throws ClassCastException.
            if (CommonHeader.HtpAttrType.REQUEST_DATA.name().equals(key)) {
                byte[] value = (byte[]) attrsMap.get(key);
                kvAttr.setValue(ByteString.copyFrom(value));
            } else {
                String value = (String) attrsMap.get(key);
                kvAttr.setValue(ByteString.copyFromUtf8(value));
            }

            htpAdminReq.addAttrs(kvAttr);
        }
    }

    /**
     * 同一个topic的消息，分别组装
     */
    private static ClientBroker.ProducerMessageBuffer getProducerMessageBuffer(List<MessageBuffer> messageBuffers) {
        ClientBroker.ProducerMessageBuffer.Builder producerMessageBuffer = ClientBroker.ProducerMessageBuffer.newBuilder();
        // Each message's body is wrapped with UnsafeByteOperations.unsafeWrap, which shares the
        // caller's array without copying. That array must therefore stay unchanged until the
        // request is serialized.
        for (MessageBuffer msg : messageBuffers) {
            //每一条消息
            ClientBroker.MessageBuffer.Builder messageBuffer = ClientBroker.MessageBuffer.newBuilder();
            // User attributes are sent only when not blank and use String.getBytes(), which
            // applies the platform default charset.
            if (!UtilAll.isBlank(msg.getUserAttr())) {
                messageBuffer.setUserAttr(ByteString.copyFrom(msg.getUserAttr().getBytes()));
            }
            //消息内容
            messageBuffer.setData(UnsafeByteOperations.unsafeWrap(msg.getBody()));
            //系统属性
            ClientBroker.SystemProperties.Builder systemPropertiesBuilder = ClientBroker.SystemProperties.newBuilder();
            // System properties must be non-null. Each optional field below is written only when
            // present: non-blank strings or non-null numbers.
            SystemProperties systemProperties = msg.getSystemProperties();
            if (!UtilAll.isBlank(systemProperties.getTag())) {
                systemPropertiesBuilder.setTag(ByteString.copyFrom(systemProperties.getTag().getBytes()));
            }
            if (null != systemProperties.getDelayLevel()) {
                systemPropertiesBuilder.setDelayLevel(systemProperties.getDelayLevel());
            }
            if (!UtilAll.isBlank(systemProperties.getMsgId())) {
                systemPropertiesBuilder.setMessageId(ByteString.copyFrom(systemProperties.getMsgId().getBytes()));
            }
            if (null != systemProperties.getReconsumeTimes()) {
                systemPropertiesBuilder.setReconsumTimes(systemProperties.getReconsumeTimes());
            }
            if (null != systemProperties.getDeadLetterQueue()) {
                ClientBroker.DeadLetterQueue.Builder deadLetterQueueBuilder = ClientBroker.DeadLetterQueue.newBuilder();
                // The dead-letter entry carries the message id plus a NUL-terminated domain/topic
                // resource read from the dead-letter topic.
                deadLetterQueueBuilder.setMessageId(systemProperties.getDeadLetterQueue().getMessageId());
                ClientBroker.Resource.Builder deadLetterQueueResource = ClientBroker.Resource.newBuilder();
                deadLetterQueueResource.setDomain(ByteString.copyFrom((systemProperties.getDeadLetterQueue().getTopic().getDomain() + '\0').getBytes()));
                deadLetterQueueResource.setTopic(ByteString.copyFrom((systemProperties.getDeadLetterQueue().getTopic().getTopic() + '\0').getBytes()));
                deadLetterQueueBuilder.setTopic(deadLetterQueueResource.build());
                systemPropertiesBuilder.setDeadLetterQueue(deadLetterQueueBuilder.build());
            }
            if (!UtilAll.isBlank(systemProperties.getSourceTopic())) {
                systemPropertiesBuilder.setSourceTopic(ByteString.copyFrom((systemProperties.getSourceTopic()).getBytes()));
            }
            if (!UtilAll.isBlank(systemProperties.getSourceDomain())) {
                systemPropertiesBuilder.setSourceDomain(ByteString.copyFrom((systemProperties.getSourceDomain()).getBytes()));
            }
            // Delivery time is written only when positive, so 0 or a negative value leaves the
            // field unset.
            if (systemProperties.getDeliverTime() > 0) {
                systemPropertiesBuilder.setDeliveryTime(systemProperties.getDeliverTime());
            }
            // Send time is always written, whatever its value.
            systemPropertiesBuilder.setSendTime(systemProperties.getSendTime());
            messageBuffer.setSystemAttr(systemPropertiesBuilder.build());
            producerMessageBuffer.addMessage(messageBuffer);
        }
        // The grouping step guarantees a non-empty list with one shared topic, so the first
        // message supplies domain and topic. Domains of later messages are not compared.
        ClientBroker.Resource.Builder resource = ClientBroker.Resource.newBuilder();
        //同组消息Topic相同，取第一条消息的domain和Topic
        resource.setDomain(ByteString.copyFrom((messageBuffers.get(0).getDomain() + '\0').getBytes()));
        resource.setTopic(ByteString.copyFrom((messageBuffers.get(0).getTopic() + '\0').getBytes()));
        producerMessageBuffer.setTopic(resource.build());
        return producerMessageBuffer.build();
    }

}
