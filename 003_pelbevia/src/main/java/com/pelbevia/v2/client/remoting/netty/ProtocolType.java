package com.pelbevia.v2.client.remoting.netty;

public enum ProtocolType {
    TCP,
    UDP
}
