package com.pelbevia.client.remoting.netty;

/**
 * Transport of a client; UdpSocketTest sets UDP in its NettyClientConfig.
 */
public enum ProtocolType {
    TCP,
    UDP
}
