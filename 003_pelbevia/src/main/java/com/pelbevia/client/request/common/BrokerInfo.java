/*
 * Broker address holder with an int ipaddr, a port and a string ipaddr6.
 */
package com.pelbevia.client.request.common;

import java.util.Objects;

public class BrokerInfo {
    private int ipaddr;
    private int port;
    private String ipaddr6;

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

    /**
     * Equal only when all three fields match, with a null ipaddr6 equal to null; hashCode uses the
     * same fields, so instances work as keys in the HashSet held by ServiceBrokerInfo.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BrokerInfo that = (BrokerInfo) o;
        return ipaddr == that.ipaddr &&
                port == that.port &&
                Objects.equals(ipaddr6, that.ipaddr6);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ipaddr, port, ipaddr6);
    }

    @Override
    public String toString() {
        return "BrokerInfo{" +
                "ipaddr=" + ipaddr +
                ", port=" + port +
                ", ipaddr6='" + ipaddr6 + '\'' +
                '}';
    }
}
