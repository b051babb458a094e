package com.pelbevia.client.remoting.common;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Address and exception text helpers of the remoting layer.
 */
public class RemotingHelper {

    /**
     * "host:port" of the channel's peer, without the leading '/', or "" when unknown.
     */
    public static String parseChannelRemoteAddr(final Channel channel) {
        if (null == channel) {
            return "";
        }
        SocketAddress remote = channel.remoteAddress();
        final String addr = remote != null ? remote.toString() : "";
        int index = addr.lastIndexOf("/");
        return index >= 0 ? addr.substring(index + 1) : addr;
    }

    /**
     * Splits "host:port" at the last ':', so an IPv6 host keeps its own colons; a "tcp://" or
     * "udp://" prefix is skipped.
     */
    public static SocketAddress string2SocketAddress(final String addr) {
        int scheme = addr.indexOf("//");
        String hostPort = scheme >= 0 ? addr.substring(scheme + 2) : addr;
        // With no ':', split is -1 and substring throws StringIndexOutOfBoundsException; a
        // non-numeric port makes parseInt throw NumberFormatException.
        int split = hostPort.lastIndexOf(":");
        String host = hostPort.substring(0, split);
        String port = hostPort.substring(split + 1);
        // The constructor tries to resolve the host now; if that fails it returns an unresolved
        // address rather than throwing.
        return new InetSocketAddress(host, Integer.parseInt(port));
    }

    /**
     * The exception's text and the first frame of its stack, on one line.
     */
    public static String exceptionSimpleDesc(final Throwable e) {
        StringBuilder sb = new StringBuilder();
        if (e != null) {
            sb.append(e);
            StackTraceElement[] stackTrace = e.getStackTrace();
            // With an empty stack trace only the exception's own text is written; a null exception
            // gives "".
            if (stackTrace != null && stackTrace.length > 0) {
                sb.append(", ").append(stackTrace[0]);
            }
        }
        return sb.toString();
    }
}
