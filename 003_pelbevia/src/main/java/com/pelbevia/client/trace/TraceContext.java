/*
 * Gathers one trace event as mutable properties for a TraceDispatcher to deliver, with no field
 * checked or validated. The send hook creates it in its before call, which fixes traceTime. In its
 * after call the hook fills the remaining fields, derives costTime from traceTime and appends the
 * event to the dispatcher.
 */
package com.pelbevia.client.trace;

import java.util.List;

/**
 * One trace event: who and where (group, broker, client), what happened (type, status, cost) and
 * the messages it concerns. traceTime starts as the creation time in milliseconds.
 */
public class TraceContext {
    /**
     * Which kind of event; the send hook sets client_pub on every event it creates.
     */
    private TraceType traceType;
    /**
     * Set once when the object is built; the send hook measures costTime from it, so calling
     * setTraceTime before the after call shifts the reported cost by the same amount.
     */
    private long traceTime = System.currentTimeMillis();
    private String clusterName;
    private String groupName;
    private String brokerName;
    private String brokerAddr;
    private String namespace;
    private String clientId;
    private String consumerMode;
    private String pullType;
    private String dispatcherType;
    /**
     * Defaults to false until a setter runs, so an unfilled event reads as failed.
     */
    private boolean success;
    private String status;
    /**
     * A boxed Integer so that an event with no request id can hold null.
     */
    private Integer requestId;
    /**
     * Milliseconds as an int; the send hook narrows the long difference of now minus traceTime,
     * e.g. 1045 - 1000 gives 45.
     */
    private int costTime;
    /**
     * Null until set; the send hook supplies a new list with one bean per sent message, in message
     * order.
     */
    private List<TraceBean> traceBeans;

    public TraceType getTraceType() {
        return traceType;
    }

    public void setTraceType(TraceType traceType) {
        this.traceType = traceType;
    }

    public long getTraceTime() {
        return traceTime;
    }

    public void setTraceTime(long traceTime) {
        this.traceTime = traceTime;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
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

    public String getConsumerMode() {
        return consumerMode;
    }

    public void setConsumerMode(String consumerMode) {
        this.consumerMode = consumerMode;
    }

    public String getPullType() {
        return pullType;
    }

    public void setPullType(String pullType) {
        this.pullType = pullType;
    }

    public String getDispatcherType() {
        return dispatcherType;
    }

    public void setDispatcherType(String dispatcherType) {
        this.dispatcherType = dispatcherType;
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

    public int getCostTime() {
        return costTime;
    }

    public void setCostTime(int costTime) {
        this.costTime = costTime;
    }

    public List<TraceBean> getTraceBeans() {
        return traceBeans;
    }

    public void setTraceBeans(List<TraceBean> traceBeans) {
        this.traceBeans = traceBeans;
    }
}
