/*
 * Holds two static helpers for the remoting layer. closeChannel starts closing a channel without
 * waiting and logs the outcome from a listener. getLocalAddress picks an address for this host
 * from the network interfaces, prefers IPv4 over IPv6, and falls back to resolving the host name.
 */
package com.pelbevia.client.remoting.common;

import io.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Channel and local address helpers of the remoting layer.
 */
public class RemotingUtil {
    private static final Logger log = LoggerFactory.getLogger(RemotingUtil.class);

    public static void closeChannel(Channel channel) {
        // The peer address is read before the close starts, so the log line names the peer.
        final String addrRemote = RemotingHelper.parseChannelRemoteAddr(channel);
        // Returns at once; the listener logs whether the close succeeded once it completes.
        channel.close().addListener(future ->
                log.info("closeChannel: close the connection to remote address[{}] result: {}", addrRemote,
                        future.isSuccess()));
    }

    /**
     * This host's address: the first IPv4 address that is neither loopback nor link-local, else
     * such an IPv6 address, else the address the host name resolves to; null when none is found.
     */
    public static String getLocalAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Remembers only the first usable IPv6 address and keeps scanning, because a later
            // IPv4 address still wins.
            String ipv6 = null;
            // The null check covers getNetworkInterfaces returning null when the host has no
            // interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                        continue;
                    }
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                    if (ipv6 == null && address instanceof Inet6Address) {
                        ipv6 = address.getHostAddress();
                    }
                }
            }
            if (ipv6 != null) {
                return ipv6;
            }
            // Reached only when no interface gave a usable address.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            // Any failure, including a failed host-name lookup, is logged and the method returns
            // null.
            log.error("Failed to obtain local address", e);
        }
        return null;
    }
}
