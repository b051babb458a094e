/*
 * Checks that the UDP remoting client matches each response to its request and gives up on a peer
 * that never answers. setUp binds the peer on a free loopback port and starts a client for that
 * address, and tearDown closes both after each test. Requests are built by tagged, and TagPeer
 * decodes each datagram, copies the request's opaque onto the answer, and schedules the reply on
 * its event loop, so a larger tag is answered later. Replies can therefore arrive in a different
 * order from the requests.
 */
package com.pelbevia.client.remoting.udp;

import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.netty.NettyDecoder;
import com.pelbevia.client.remoting.netty.NettyEncoder;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * invokeSync over UDP against a loopback peer on 127.0.0.1 that reads and writes each datagram
 * with NettyDecoder/NettyEncoder. A request's body is a 4-byte tag, read by the peer in the result
 * code slot; the peer answers after tag milliseconds with the tag as result code (first in the
 * body, where the client's decoder reads it), and stays silent for tag 0.
 */
class UdpRemotingClientTest {
    private EventLoopGroup group;
    private Channel server;
    private UdpRemotingClient client;
    private String addr;

    @BeforeEach
    void setUp() throws Exception {
        // One event-loop thread serves the peer, and its scheduled replies run on that same
        // thread.
        group = new NioEventLoopGroup(1);
        // Binding to port 0 lets the OS pick a free port, which is read back below to build the
        // client's target address.
        server = new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .handler(new TagPeer())
                .bind("127.0.0.1", 0).sync().channel();
        addr = "127.0.0.1:" + ((InetSocketAddress) server.localAddress()).getPort();
        NettyClientConfig config = new NettyClientConfig();
        config.setProtocolType(ProtocolType.UDP);
        client = new UdpRemotingClient(config);
        client.start();
    }

    @AfterEach
    void tearDown() {
        client.shutdown();
        server.close();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
    }

    @Test
    void eachRequestGetsItsOwnAnswerWhenTwoAreInFlight() throws Exception {
        // Tag 500 makes the peer wait 500 ms, so this request runs on the common pool while the
        // test thread sends a faster one.
        CompletableFuture<RemotingCommand> slow = CompletableFuture.supplyAsync(() -> invoke(500));
        long deadline = System.currentTimeMillis() + 3000;
        // Waits, for at most 3000 ms, until the slow request is registered in flight, so the fast
        // request is surely sent second.
        while (client.getInFlightRequestsNum() < 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        RemotingCommand fast = client.invokeSync(addr, tagged(1), 3000);

        assertEquals(1, fast.getStatusCode());
        // The fast reply arrives after about 1 ms while the slow one is still pending, so this
        // holds only if replies are matched by opaque and not by arrival order.
        assertFalse(slow.isDone(), "the later request was answered first");
        assertEquals(500, slow.get(3, TimeUnit.SECONDS).getStatusCode());
    }

    @Test
    void silentPeerGivesRemotingTimeoutException() {
        // Tag 0 makes the peer stay silent, so the 300 ms wait runs out.
        assertThrows(RemotingTimeoutException.class, () -> client.invokeSync(addr, tagged(0), 300));
    }

    private RemotingCommand invoke(int tag) {
        try {
            return client.invokeSync(addr, tagged(tag), 3000);
        } catch (Exception e) {
            // supplyAsync takes a Supplier, which cannot throw checked exceptions, so any failure
            // is wrapped and surfaces from slow.get.
            throw new IllegalStateException(e);
        }
    }

    private static RemotingCommand tagged(int tag) {
        RemotingCommand command = new RemotingCommand();
        // The tag is written big-endian into 4 bytes; tag 500, for example, becomes 00 00 01 F4.
        command.setBody(ByteBuffer.allocate(4).putInt(tag).array());
        command.setLength(4);
        return command;
    }

    private static class TagPeer extends SimpleChannelInboundHandler<DatagramPacket> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
            // A throwaway EmbeddedChannel runs the client's real decoder on one datagram's bytes.
            EmbeddedChannel decoder = new EmbeddedChannel(new NettyDecoder());
            // retain is needed because the decoder releases what it reads, and
            // SimpleChannelInboundHandler releases the packet again after channelRead0 returns.
            decoder.writeInbound(packet.content().retain());
            RemotingCommand request = decoder.readInbound();
            // Releases any buffers left in the embedded channel.
            decoder.finishAndReleaseAll();
            int tag = request.getStatusCode();
            if (tag == 0) {
                return;
            }
            RemotingCommand response = tagged(tag);
            // The client finds the waiting request by this opaque.
            response.setOpaque(request.getOpaque());
            EmbeddedChannel encoder = new EmbeddedChannel(new NettyEncoder());
            encoder.writeOutbound(response);
            // The encoded frame outlives the embedded encoder and is handed to the scheduled
            // write, which releases it once it has been sent.
            ByteBuf frame = encoder.readOutbound();
            encoder.finishAndReleaseAll();
            // Delays the reply by tag milliseconds, so tag 1 is answered almost at once and tag
            // 500 after half a second.
            ctx.executor().schedule(() -> ctx.writeAndFlush(new DatagramPacket(frame, packet.sender())),
                    tag, TimeUnit.MILLISECONDS);
        }
    }
}
