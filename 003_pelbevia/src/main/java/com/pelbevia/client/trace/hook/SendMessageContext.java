/*
 * Carries one send from a producer to its SendMessageHooks as plain mutable properties with no
 * checks. The trace hook reads it twice: in sendMessageBefore it only inspects msgList and stores
 * a TraceContext in mqTraceContext, and in sendMessageAfter it copies every other field into that
 * TraceContext.
 */
package com.pelbevia.client.trace.hook;

import com.pelbevia.client.message.Message;

import java.util.List;

/**
 * What a producer tells its SendMessageHooks about one send: the producer, the broker, the
 * messages and the outcome. mqTraceContext carries a hook's own state from the before call to the
 * after call.
 */
public class SendMessageContext {
    private String producerGroup;
    private String namespace;
    private String clientId;
    private String brokerName;
    private String brokerAddr;
    /**
     * A null or empty list makes the trace hook skip the send entirely, since then no TraceContext
     * is stored.
     */
    private List<Message> msgList;
    /**
     * False until set; the trace hook copies it as is after the send.
     */
    private boolean success;
    private String status;
    /**
     * Object so any hook can keep its state; the trace hook only acts on a TraceContext found
     * here.
     */
    private Object mqTraceContext;

    public String getProducerGroup() {
        return producerGroup;
    }

    public void setProducerGroup(String producerGroup) {
        this.producerGroup = producerGroup;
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

    public List<Message> getMsgList() {
        return msgList;
    }

    public void setMsgList(List<Message> msgList) {
        this.msgList = msgList;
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

    public Object getMqTraceContext() {
        return mqTraceContext;
    }

    public void setMqTraceContext(Object mqTraceContext) {
        this.mqTraceContext = mqTraceContext;
    }
}
