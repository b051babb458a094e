/*
 * Plain mutable properties with no checks, filled by the consumer and read by the
 * ConsumeMessageHook methods, each of which takes one of these. Most fields share names with
 * TraceContext fields (cluster, namespace, client, broker, success, status, requestId), so a
 * tracing hook can copy them across one by one. consumeModel and pullType are library types here,
 * while TraceContext holds its consumer mode and pull type only as text.
 */
package com.pelbevia.client.trace.hook;

import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.trace.TraceDispatcherType;
import com.pelbevia.htp.client.proto.ClientBroker;

import java.util.List;

/**
 * What a consumer tells its ConsumeMessageHooks about one pull or ack: the consumer and broker,
 * the messages (or the acked offsets) and the outcome. mqTraceContext carries a hook's own state
 * from the before call to the after call.
 */
public class ConsumeMessageContext {
    /**
     * Consumer group; the counterpart of TraceContext's groupName.
     */
    private String consumerGroup;
    private String clusterName;
    private String namespace;
    private String clientId;
    private String brokerName;
    private String brokerAddr;
    private String topic;
    /**
     * PUSH, PULL_SYNC, PULL_ASYNC or ACK; isPULL() is true for both pull kinds, so a check for
     * pulls need not list them separately.
     */
    private TraceDispatcherType dispatcherType;
    private ClientBroker.CONSUME_MODEL consumeModel;
    private PullType pullType;
    /**
     * False until set, so a context the consumer never marks reads as a failure.
     */
    private boolean success;
    private String status;
    /**
     * Boxed so that it can be null when the event has no request id.
     */
    private Integer requestId;
    /**
     * Null until set; a hook reading it has to allow for null as well as an empty list.
     */
    private List<MessageExt> msgList;
    /**
     * Null until set, like msgList; holds MessageOffset entries rather than full messages.
     */
    private List<MessageOffset> offsetList;
    /**
     * Typed as Object so any hook can store its own state; a reader has to check the type before
     * casting, as the send hook does with instanceof TraceContext.
     */
    private Object mqTraceContext;

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public String getBrokerAddr() {
        return brokerAddr;
    }

    public void setBrokerAddr(String brokerAddr) {
        this.brokerAddr = brokerAddr;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public TraceDispatcherType getDispatcherType() {
        return dispatcherType;
    }

    public void setDispatcherType(TraceDispatcherType dispatcherType) {
        this.dispatcherType = dispatcherType;
    }

    public ClientBroker.CONSUME_MODEL getConsumeModel() {
        return consumeModel;
    }

    public void setConsumeModel(ClientBroker.CONSUME_MODEL consumeModel) {
        this.consumeModel = consumeModel;
    }

    public PullType getPullType() {
        return pullType;
    }

    public void setPullType(PullType pullType) {
        this.pullType = pullType;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    public List<MessageExt> getMsgList() {
        return msgList;
    }

    public void setMsgList(List<MessageExt> msgList) {
        this.msgList = msgList;
    }

    public List<MessageOffset> getOffsetList() {
        return offsetList;
    }

    public void setOffsetList(List<MessageOffset> offsetList) {
        this.offsetList = offsetList;
    }

    public Object getMqTraceContext() {
        return mqTraceContext;
    }

    public void setMqTraceContext(Object mqTraceContext) {
        this.mqTraceContext = mqTraceContext;
    }
}
