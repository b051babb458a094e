/*
 * Stands in for the product's name server and broker (see BrokerStandIn): one request received on
 * a connection, answered with the reply command the client's MessageDecoderUtils expects, which is
 * the request's command type plus one.
 */
package com.pelbevia.stub;

import com.google.protobuf.MessageLite;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.channel.Channel;
import io.netty.channel.DefaultAddressedEnvelope;

import java.net.InetSocketAddress;

final class Exchange {

    private final Channel channel;
    private final RemotingCommand request;
    /** The sender of a request that came in a datagram, null for one on a connection. */
    private final InetSocketAddress sender;

    Exchange(Channel channel, RemotingCommand request) {
        this(channel, request, null);
    }

    Exchange(Channel channel, RemotingCommand request, InetSocketAddress sender) {
        this.channel = channel;
        this.request = request;
        this.sender = sender;
    }

    Channel channel() {
        return channel;
    }

    int commandType() {
        return request.getCommandType();
    }

    byte[] body() {
        return request.getBody();
    }

    void reply(int statusCode, MessageLite body) {
        RemotingCommand response = new RemotingCommand();
        byte[] bytes = body == null ? new byte[0] : body.toByteArray();
        response.setVerNo(request.getVerNo());
        response.setCommandType(request.getCommandType() + 1);
        response.setOpaque(request.getOpaque());
        response.setStatusCode(statusCode);
        response.setLength(bytes.length);
        response.setBody(bytes);
        channel.writeAndFlush(sender == null ? response : new DefaultAddressedEnvelope<>(response, sender));
    }
}
