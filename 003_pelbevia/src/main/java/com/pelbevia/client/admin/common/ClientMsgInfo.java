/*
 * Mutable holder for one client's connection details: two string identifiers, an int address plus
 * a separate string address, a state code, a port and an int timestamp of the last connection.
 * Every accessor stores or returns its field with no checks, and toString prints all seven fields.
 */
package com.pelbevia.client.admin.common;

public class ClientMsgInfo {
    private String clientId;
    private String consumerID;
    /**
     * The int address and the string ipaddr6 are set independently; nothing here keeps them
     * consistent or requires either one.
     */
    private int ipaddr;
    private int state;
    private int port;
    /**
     * Held as an int, so any timestamp stored here must fit in 32 bits.
     */
    private int lastConnTimeStamp;

    public String getIpaddr6() {
        return ipaddr6;
    }

    public void setIpaddr6(String ipaddr6) {
        this.ipaddr6 = ipaddr6;
    }

    /**
     * Declared after its accessors, which has no effect on behaviour; toString prints it last.
     */
    private String ipaddr6;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getConsumerID() {
        return consumerID;
    }

    public void setConsumerID(String consumerID) {
        this.consumerID = consumerID;
    }

    public int getIpaddr() {
        return ipaddr;
    }

    public void setIpaddr(int ipaddr) {
        this.ipaddr = ipaddr;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getLastConnTimeStamp() {
        return lastConnTimeStamp;
    }

    public void setLastConnTimeStamp(int lastConnTimeStamp) {
        this.lastConnTimeStamp = lastConnTimeStamp;
    }

    @Override
    public String toString() {
        return "ClientMsgInfo{" +
                "clientId='" + clientId + '\'' +
                ", consumerID='" + consumerID + '\'' +
                ", ipaddr=" + ipaddr +
                ", state=" + state +
                ", port=" + port +
                ", lastConnTimeStamp=" + lastConnTimeStamp +
                ", ipaddr6='" + ipaddr6 + '\'' +
                '}';
    }
}
