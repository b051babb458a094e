/*
 * Configures the UDP client's Bootstrap in the initBootstrap override with NIO datagram channels,
 * reusing the TCP client's encoder, decoder, connection handler and client handler. A first
 * decoder unwraps each received DatagramPacket into its payload buffer, so the handlers after it
 * get plain bytes, as they would over TCP. The receive allocator is fixed at the largest UDP
 * payload, so a whole datagram fits in one read. Unlike the TCP client there is no TLS and no
 * TCP_NODELAY or keepalive setting.
 */
package com.pelbevia.client.remoting.udp;

import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.netty.NettyDecoder;
import com.pelbevia.client.remoting.netty.NettyEncoder;
import com.pelbevia.client.remoting.netty.NettyRemotingAbstract;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

/**
 * The remoting client over UDP: one connected datagram channel per address, each datagram
 * carrying one frame of the same format as over TCP.
 */
public class UdpRemotingClient extends NettyRemotingAbstract {
    /**
     * Largest UDP payload, so that no received frame is cut.
     */
    private static final int MAX_DATAGRAM_SIZE = 65535;

    public UdpRemotingClient(final NettyClientConfig nettyClientConfig) {
        super(nettyClientConfig);
    }

    @Override
    protected void initBootstrap(Bootstrap bootstrap) {
        // FixedRecvByteBufAllocator gives every read a 65535-byte buffer; a datagram larger than
        // the read buffer would be cut.
        bootstrap.channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_SNDBUF, nettyClientConfig.getClientSocketSndBufSize())
                .option(ChannelOption.SO_RCVBUF, nettyClientConfig.getClientSocketRcvBufSize())
                .option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(MAX_DATAGRAM_SIZE))
                .handler(new ChannelInitializer<DatagramChannel>() {
                    @Override
                    protected void initChannel(DatagramChannel ch) {
                        // Handlers run on defaultEventExecutorGroup; inbound packets pass through
                        // them in the order listed, starting with the unwrapping decoder.
                        ch.pipeline().addLast(defaultEventExecutorGroup,
                                new MessageToMessageDecoder<DatagramPacket>() {
                                    @Override
                                    protected void decode(ChannelHandlerContext ctx, DatagramPacket packet, List<Object> out) {
                                        // retain is needed because MessageToMessageDecoder
                                        // releases the packet after decode returns; without it the
                                        // content passed on would be freed with the packet. The
                                        // sender address is dropped here.
                                        out.add(packet.content().retain());
                                    }
                                },
                                new NettyEncoder(),
                                new NettyDecoder(),
                                new NettyConnectManageHandler(),
                                new NettyClientHandler());
                    }
                });
    }
}
