/*
 * Plain bean for one broker raft member; every field has a getter and a setter and no logic. role
 * and status keep the numeric codes that the class comment lists.
 */
package com.pelbevia.client.common;

/**
 * One raft member of a broker group as the name server reports it. role is 1 follower, 2
 * candidate, 3 leader; status 0 is online.
 */
public class BrokerRaftInfo {
    private long brokerId;
    private int role;
    /**
     * raftId and raftTerm are stored as reported; this class never compares them.
     */
    private long raftId;
    private long raftTerm;
    private String brokerName;
    /**
     * ip and port together give the member's network address.
     */
    private String ip;
    private int port;
    /**
     * Both times are stored exactly as received, with no unit conversion here.
     */
    private long registerTime;
    private long lastActiveTime;
    /**
     * Only 0, online, has a meaning given here; other codes pass through unchanged.
     */
    private int status;

    public long getBrokerId() {
        return brokerId;
    }

    public void setBrokerId(long brokerId) {
        this.brokerId = brokerId;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public long getRaftId() {
        return raftId;
    }

    public void setRaftId(long raftId) {
        this.raftId = raftId;
    }

    public long getRaftTerm() {
        return raftTerm;
    }

    public void setRaftTerm(long raftTerm) {
        this.raftTerm = raftTerm;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public long getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(long registerTime) {
        this.registerTime = registerTime;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
