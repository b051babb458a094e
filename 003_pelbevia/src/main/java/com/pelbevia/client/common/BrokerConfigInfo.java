/*
 * Mutable holder for one broker's settings: name, host, port, auto-create flag, status code and
 * cluster name. The getters and setters enforce no rules between fields; getAddress builds a tcp
 * address from host and port, and toString prints every field.
 */
package com.pelbevia.client.common;

public class BrokerConfigInfo {

    private String brokerName;

    private int port;

    private String ip;

    private boolean autoCreateTopic;

    /**
     * Raw int status code; no mapping to named states is kept in this class.
     */
    private int brokerStatus;

    private String clusterName;

    public int getBrokerStatus() {
        return brokerStatus;
    }

    public void setBrokerStatus(int brokerStatus) {
        this.brokerStatus = brokerStatus;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isAutoCreateTopic() {
        return autoCreateTopic;
    }

    public void setAutoCreateTopic(boolean autoCreateTopic) {
        this.autoCreateTopic = autoCreateTopic;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    @Override
    public String toString() {
        return "BrokerConfigInfo{" +
                "brokerName=" + brokerName +
                ", port=" + port +
                ", ip=" + ip +
                ", autoCreateTopic=" + autoCreateTopic +
                ", brokerStatus=" + brokerStatus +
                ", clusterName=" + clusterName +
                '}';
    }

    public String getAddress() {
        return String.format("tcp://%s:%s", ip, port);
    }
}
