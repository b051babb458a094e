/*
 * A read-only record of one client connection: every field is set once in the constructor and
 * there are no setters. Each time is stored twice, as milliseconds and as text, and the
 * constructor takes both forms from the caller. The class does not override equals or hashCode, so
 * instances compare by identity.
 */
package com.pelbevia.client.remoting.body;

/**
 * One producer or consumer group served on one client socket: the client, its address, the group
 * and its create and last active times (milliseconds and formatted).
 */
public class ProducerAndConsumerClient {
    private String clientId;
    private String clientIp;
    private int clientPort;
    private String groupName;
    private long createTime;
    private String createTimeStr;
    private long lastActiveTime;
    private String lastActiveTimeStr;
    private String clientVersion;
    private String language;

    /**
     * The millisecond values and their text forms come in as separate arguments; nothing here
     * checks that they describe the same moment.
     */
    public ProducerAndConsumerClient(String clientId, String clientIp, int clientPort, String groupName,
                                     long createTime, String createTimeStr, long lastActiveTime,
                                     String lastActiveTimeStr, String clientVersion, String language) {
        this.clientId = clientId;
        this.clientIp = clientIp;
        this.clientPort = clientPort;
        this.groupName = groupName;
        this.createTime = createTime;
        this.createTimeStr = createTimeStr;
        this.lastActiveTime = lastActiveTime;
        this.lastActiveTimeStr = lastActiveTimeStr;
        this.clientVersion = clientVersion;
        this.language = language;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientIp() {
        return clientIp;
    }

    public int getClientPort() {
        return clientPort;
    }

    public String getGroupName() {
        return groupName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getCreateTimeStr() {
        return createTimeStr;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public String getLastActiveTimeStr() {
        return lastActiveTimeStr;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public String toString() {
        // The printed createTime and lastActiveTime are the formatted strings, not the millisecond
        // values.
        return "ProducerAndConsumerClient{" +
                "clientId='" + clientId + '\'' +
                ", clientIp='" + clientIp + '\'' +
                ", clientPort=" + clientPort +
                ", groupName='" + groupName + '\'' +
                ", createTime='" + createTimeStr + '\'' +
                ", lastActiveTime='" + lastActiveTimeStr + '\'' +
                ", clientVersion='" + clientVersion + '\'' +
                ", language='" + language + '\'' +
                '}';
    }
}
