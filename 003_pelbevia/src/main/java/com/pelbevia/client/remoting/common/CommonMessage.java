/*
 * Gathers many identity, naming, connection and consume settings into one mutable bean with
 * nothing beyond accessors and toString. Every setter stores its argument as given, so callers set
 * only the fields they need. The rest keep Java defaults (0, false or null), except clientType.
 * HeartbeatData extends this class, so all of these fields are also part of every heartbeat
 * object.
 */
package com.pelbevia.client.remoting.common;

import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.htp.client.proto.ClientBroker;

public class CommonMessage {
    /**
     * verNo and version are two separate int fields with their own accessors; setting one does not
     * change the other.
     */
    private int verNo;
    private int commandType;
    private String clientId;
    private String groupName;
    /**
     * Read and written through getTopic and setTopic, not through accessors named after the field.
     */
    private String topicName;
    private String consumerId;
    private String producerID;
    /**
     * batchId and identifier are longs; every other numeric field here except requestId is an int.
     */
    private long batchId;
    /**
     * Starts at 1 and is the only field here with an explicit initial value; all other ints start
     * at 0.
     */
    private int clientType = 1;
    private String domain;
    private int topicType;
    private long identifier;
    /**
     * putGet, useProxy, linkId and consumeFlag are plain ints, and their setters do no range
     * checks.
     */
    private int putGet;
    private int useProxy;
    private int linkId;
    /**
     * modeType and communicationMode are object fields that stay null until set, unlike the int
     * flags beside them.
     */
    private ModeType modeType;
    private int consumeFlag;
    private int ipaddr;
    /**
     * ipaddr is kept as an int and ipaddr6 as a String; nothing converts between them or checks
     * that only one is set.
     */
    private int port;
    private String ipaddr6;
    private String svcname;
    private String username;
    private String password;
    private CommunicationMode communicationMode;
    /**
     * Because the field is named isOneway, its accessors are isOneway() and setOneway(boolean),
     * the usual JavaBean form for a boolean property named oneway.
     */
    private boolean isOneway;
    /**
     * clusterName, raftId and brokerName are independent strings; none is derived from another.
     */
    private String clusterName;
    private int version;
    private String raftId;
    private String brokerName;
    /**
     * These three fields take types nested in ClientBroker and stay null until set.
     */
    private ClientBroker.CONSUME_FROM_WHERE consumeFromWhere;
    private ClientBroker.CONSUME_MODEL consumeModel;
    private ClientBroker.REBALANCE_POLICY rebalancePolicy;
    /**
     * A boxed Integer, so unlike the int fields it can be null, which toString prints as null.
     * Unboxing a null from getRequestId into an int throws NullPointerException.
     */
    private Integer requestId;

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public boolean isOneway() {
        return isOneway;
    }

    /**
     * Assigns the field by its bare name isOneway, which resolves to this object's field because
     * no parameter shares that name.
     */
    public void setOneway(boolean oneway) {
        isOneway = oneway;
    }

    public CommunicationMode getCommunicationMode() {
        return communicationMode;
    }

    public void setCommunicationMode(CommunicationMode communicationMode) {
        this.communicationMode = communicationMode;
    }

    public String getSvcname() {
        return svcname;
    }

    public void setSvcname(String svcname) {
        this.svcname = svcname;
    }

    public int getIpaddr() {
        return ipaddr;
    }

    public void setIpaddr(int ipaddr) {
        this.ipaddr = ipaddr;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getIpaddr6() {
        return ipaddr6;
    }

    public void setIpaddr6(String ipaddr6) {
        this.ipaddr6 = ipaddr6;
    }

    public int getConsumeFlag() {
        return consumeFlag;
    }

    public void setConsumeFlag(int consumeFlag) {
        this.consumeFlag = consumeFlag;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    public int getLinkId() {
        return linkId;
    }

    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }

    public int getUseProxy() {
        return useProxy;
    }

    public void setUseProxy(int useProxy) {
        this.useProxy = useProxy;
    }

    public int getPutGet() {
        return putGet;
    }

    public void setPutGet(int putGet) {
        this.putGet = putGet;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public long getIdentifier() {
        return identifier;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public String getProducerID() {
        return producerID;
    }

    public void setProducerID(String producerID) {
        this.producerID = producerID;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    public int getVerNo() {
        return verNo;
    }

    public void setVerNo(int verNo) {
        this.verNo = verNo;
    }

    public int getCommandType() {
        return commandType;
    }

    public void setCommandType(int commandType) {
        this.commandType = commandType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getTopic() {
        return topicName;
    }

    public void setTopic(String topicName) {
        this.topicName = topicName;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public int getTopicType() {
        return topicType;
    }

    public void setTopicType(int topicType) {
        this.topicType = topicType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public ClientBroker.CONSUME_FROM_WHERE getConsumeFromWhere() {
        return consumeFromWhere;
    }

    public void setConsumeFromWhere(ClientBroker.CONSUME_FROM_WHERE consumeFromWhere) {
        this.consumeFromWhere = consumeFromWhere;
    }

    public ClientBroker.CONSUME_MODEL getConsumeModel() {
        return consumeModel;
    }

    public void setConsumeModel(ClientBroker.CONSUME_MODEL consumeModel) {
        this.consumeModel = consumeModel;
    }

    public ClientBroker.REBALANCE_POLICY getRebalancePolicy() {
        return rebalancePolicy;
    }

    public void setRebalancePolicy(ClientBroker.REBALANCE_POLICY rebalancePolicy) {
        this.rebalancePolicy = rebalancePolicy;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getRaftId() {
        return raftId;
    }

    public void setRaftId(String raftId) {
        this.raftId = raftId;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    @Override
    public String toString() {
        // Lists all 33 fields in declaration order. String fields are wrapped in single quotes, so
        // an unset one prints as 'null' with quotes, while null objects print bare.
        return "CommonMessage{" +
                "verNo=" + verNo +
                ", commandType=" + commandType +
                ", clientId='" + clientId + '\'' +
                ", groupName='" + groupName + '\'' +
                ", topicName='" + topicName + '\'' +
                ", consumerId='" + consumerId + '\'' +
                ", producerID='" + producerID + '\'' +
                ", batchId=" + batchId +
                ", clientType=" + clientType +
                ", domain='" + domain + '\'' +
                ", topicType=" + topicType +
                ", identifier=" + identifier +
                ", putGet=" + putGet +
                ", useProxy=" + useProxy +
                ", linkId=" + linkId +
                ", modeType=" + modeType +
                ", consumeFlag=" + consumeFlag +
                ", ipaddr=" + ipaddr +
                ", port=" + port +
                ", ipaddr6='" + ipaddr6 + '\'' +
                ", svcname='" + svcname + '\'' +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", communicationMode=" + communicationMode +
                ", isOneway=" + isOneway +
                ", clusterName='" + clusterName + '\'' +
                ", version=" + version +
                ", raftId='" + raftId + '\'' +
                ", brokerName='" + brokerName + '\'' +
                ", consumeFromWhere=" + consumeFromWhere +
                ", consumeModel=" + consumeModel +
                ", rebalancePolicy=" + rebalancePolicy +
                ", requestId=" + requestId +
                '}';
    }
}
