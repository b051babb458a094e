package com.pelbevia.client.remoting.common;

import com.pelbevia.client.producer.TopicBrokerInfo;

/**
 * Broker address and IPv4 number helpers.
 */
public class IpUtils {

    /**
     * "ip:port" of a broker entry.
     */
    public static String getAddr(TopicBrokerInfo brokerInfo) {
        return brokerInfo.getIp() + ":" + brokerInfo.getPort();
    }

    /**
     * A dotted IPv4 address as an int, first part in the highest byte ("10.0.0.1" gives
     * 0x0A000001); a plain number, such as a port, comes back as its value. An IPv6 address has no
     * such form and gives 0.
     */
    public static int IpToInt(String ip) {
        // Any colon gives 0, so "host:port" text also comes back as 0, not as the address part.
        if (ip.indexOf(':') >= 0) {
            return 0;
        }
        int result = 0;
        for (String part : ip.trim().split("\\.")) {
            result = (result << 8) | Integer.parseInt(part);
        }
        return result;
    }
}
