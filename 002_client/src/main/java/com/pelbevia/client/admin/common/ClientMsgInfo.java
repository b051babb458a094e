/*
 * Mutable record of one client connection: two identifier strings, an int address alongside a
 * string ipaddr6, a port, a state and an int lastConnTimeStamp. Setters store values unchecked, so
 * unset ints read as 0 and unset strings as null. toString prints every field and quotes the three
 * strings.
 */
package com.pelbevia.client.admin.common;

public class ClientMsgInfo {
    private String clientId;
    private String consumerID;
    /**
     * Held as an int, unlike ipaddr6. The two are set independently and neither is derived from
     * the other.
     */
    private int ipaddr;
    private int state;
    private int port;
    /**
     * Stored as a plain int; nothing here fixes its unit or converts it.
     */
    private int lastConnTimeStamp;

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

    public String getIpaddr6() {
        return ipaddr6;
    }

    public void setIpaddr6(String ipaddr6) {
        this.ipaddr6 = ipaddr6;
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
