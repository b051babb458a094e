/*
 * Stands in for the product's name server and broker (see BrokerStandIn): the same frames over
 * UDP, on the port of the TCP listener. Each datagram carries one request frame, read as over TCP;
 * its answer goes back in one datagram to the sender.
 */
package com.pelbevia.stub;

import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.AddressedEnvelope;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

final class UdpListener {

    /** Largest UDP payload, so that no received frame is cut. */
    private static final int MAX_DATAGRAM_SIZE = 65535;

    private UdpListener() {
    }

    /** Listens on 127.0.0.1 at the port and hands each request to the stand-in. */
    static Channel bind(BrokerStandIn standIn, EventLoopGroup group, int port) throws InterruptedException {
        return new Bootstrap()
                .group(group)
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(MAX_DATAGRAM_SIZE))
                .handler(new ChannelInitializer<DatagramChannel>() {
                    @Override
                    protected void initChannel(DatagramChannel ch) {
                        ch.pipeline().addLast(new ReplyEncoder(), new RequestReader(standIn));
                    }
                })
                .bind(BrokerStandIn.HOST, port).sync().channel();
    }

    private static final class RequestReader extends SimpleChannelInboundHandler<DatagramPacket> {
        private final BrokerStandIn standIn;
        private final StandInCodec.RequestDecoder decoder = new StandInCodec.RequestDecoder();

        RequestReader(BrokerStandIn standIn) {
            this.standIn = standIn;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
            List<Object> requests = new ArrayList<>();
            decoder.decode(ctx, packet.content(), requests);
            for (Object request : requests) {
                standIn.dispatch(new Exchange(ctx.channel(), (RemotingCommand) request, packet.sender()));
            }
        }
    }

    /** An answer addressed to a sender, written as over TCP into one datagram. */
    private static final class ReplyEncoder extends MessageToMessageEncoder<AddressedEnvelope<RemotingCommand, InetSocketAddress>> {
        private final StandInCodec.ResponseEncoder encoder = new StandInCodec.ResponseEncoder();

        @Override
        protected void encode(ChannelHandlerContext ctx, AddressedEnvelope<RemotingCommand, InetSocketAddress> reply, List<Object> out) {
            ByteBuf frame = ctx.alloc().buffer();
            encoder.encode(ctx, reply.content(), frame);
            out.add(new DatagramPacket(frame, reply.recipient()));
        }
    }
}
