/*
 * Mutable holder for the parameters of one client command. It carries a command type and client
 * and producer ids, a topic and mode, an endpoint (proxy flag, domain, link id, address and port),
 * credentials, a register type, cluster and broker names, and dead-letter and reconsume settings.
 * No setter validates, converts or copies its argument, and each getter returns exactly what was
 * last stored. Until a setter is called, int and long fields read as 0 and object fields as null,
 * so code that reads a field must handle those defaults.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;

public class BuildMessage {
    /**
     * A plain int code; this class does not restrict it to any set of values.
     */
    private int commandType;
    private String clientId;
    private String producerId;
    /**
     * Kept as an int, not a boolean or enum, so any integer is accepted.
     */
    private int putGet;
    private ModeType modeType;
    private String topic;
    private long identifier;
    /**
     * An int flag that defaults to 0 when setUseProxy is never called.
     */
    private int useProxy;
    private String domain;
    private String groupname;
    private int linkId;
    /**
     * Held as an int, separately from the String ipaddr6; neither setter fills or clears the other
     * field, so a caller may set either one or both.
     */
    private int ipaddr;
    private int port;
    private String ipaddr6;
    private int topicType;
    private String username;
    /**
     * Stored as a plain String and returned unchanged by getPassword.
     */
    private String password;
    private ClientRegisterType registerType;
    private String clusterName;
    private String deadLetterTopic;
    /**
     * Defaults to 0 when unset; this class puts no lower or upper bound on it.
     */
    private int maxReconsumeTimes;
    private String raftId;
    private String brokerName;

    public BuildMessage() {
    }

    public ClientRegisterType getRegisterType() {
        return this.registerType;
    }

    public void setRegisterType(ClientRegisterType registerType) {
        this.registerType = registerType;
    }

    public int getIpaddr() {
        return this.ipaddr;
    }

    public void setIpaddr(int ipaddr) {
        this.ipaddr = ipaddr;
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getIpaddr6() {
        return this.ipaddr6;
    }

    public void setIpaddr6(String ipaddr6) {
        this.ipaddr6 = ipaddr6;
    }

    public int getLinkId() {
        return this.linkId;
    }

    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }

    public String getDomain() {
        return this.domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getUseProxy() {
        return this.useProxy;
    }

    public void setUseProxy(int useProxy) {
        this.useProxy = useProxy;
    }

    public long getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

    public ModeType getModeType() {
        return this.modeType;
    }

    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    public String getTopic() {
        return this.topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public int getCommandType() {
        return this.commandType;
    }

    public void setCommandType(int commandType) {
        this.commandType = commandType;
    }

    public String getClientId() {
        return this.clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getProducerId() {
        return this.producerId;
    }

    public void setProducerId(String producerId) {
        this.producerId = producerId;
    }

    public int getPutGet() {
        return this.putGet;
    }

    public void setPutGet(int putGet) {
        this.putGet = putGet;
    }

    public int getTopicType() {
        return this.topicType;
    }

    public void setTopicType(int topicType) {
        this.topicType = topicType;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getClusterName() {
        return this.clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getGroupname() {
        return this.groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public String getDeadLetterTopic() {
        return this.deadLetterTopic;
    }

    public void setDeadLetterTopic(String deadLetterTopic) {
        this.deadLetterTopic = deadLetterTopic;
    }

    public int getMaxReconsumeTimes() {
        return this.maxReconsumeTimes;
    }

    public void setMaxReconsumeTimes(int maxReconsumeTimes) {
        this.maxReconsumeTimes = maxReconsumeTimes;
    }

    public String getRaftId() {
        return this.raftId;
    }

    public void setRaftId(String raftId) {
        this.raftId = raftId;
    }

    public String getBrokerName() {
        return this.brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }
}
