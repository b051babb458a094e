/*
 * Holds one network interface's counters: bytes and packets in each direction, plus error counts.
 * They are filled by the seven-argument constructor or by the setters. Nothing is derived; the
 * getters return the stored longs, and toString prints them in declaration order.
 */
package com.pelbevia.client.remoting.body;

public class NetIoStats {

    //网口名称
    private String interfaceName;
    //发送字节数
    private long tx;
    //接受字节数
    private long rx;
    //接受包数
    private long ipackets;
    //发送包数
    private long opackets;
    //接受错误数
    private long ierrors;
    //发送错误数
    private long oerrors;

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public long getTx() {
        return tx;
    }

    public void setTx(long tx) {
        this.tx = tx;
    }

    public long getRx() {
        return rx;
    }

    public void setRx(long rx) {
        this.rx = rx;
    }

    public long getIpackets() {
        return ipackets;
    }

    public void setIpackets(long ipackets) {
        this.ipackets = ipackets;
    }

    public long getOpackets() {
        return opackets;
    }

    public void setOpackets(long opackets) {
        this.opackets = opackets;
    }

    public long getIerrors() {
        return ierrors;
    }

    public void setIerrors(long ierrors) {
        this.ierrors = ierrors;
    }

    public long getOerrors() {
        return oerrors;
    }

    public void setOerrors(long oerrors) {
        this.oerrors = oerrors;
    }

    /**
     * Leaves the name null and every counter at 0.
     */
    public NetIoStats() {
    }

    /**
     * The argument order is sent bytes before received bytes, but received before sent for both
     * the packets and the errors. All six counters are long, so a swapped pair still compiles and
     * is stored silently.
     */
    public NetIoStats(String interfaceName, long tx, long rx, long ipackets, long opackets, long ierrors, long oerrors) {
        this.interfaceName = interfaceName;
        this.tx = tx;
        this.rx = rx;
        this.ipackets = ipackets;
        this.opackets = opackets;
        this.ierrors = ierrors;
        this.oerrors = oerrors;
    }

    @Override
    public String toString() {
        return "NetIoStats{" +
                "interfaceName='" + interfaceName + '\'' +
                ", tx=" + tx +
                ", rx=" + rx +
                ", ipackets=" + ipackets +
                ", opackets=" + opackets +
                ", ierrors=" + ierrors +
                ", oerrors=" + oerrors +
                '}';
    }
}
