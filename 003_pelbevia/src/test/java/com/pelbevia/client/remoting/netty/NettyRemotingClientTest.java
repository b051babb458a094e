/*
 * Starts a one-thread Netty server on a free loopback port whose pipeline uses the project's
 * encoder and decoder plus TagPeer, then starts a fresh client for each test. The client must be
 * started before any invokeSync call, and tearDown stops the client, the server channel and the
 * event loop. tagged builds both requests and replies, so a tag travels out in the request body
 * and comes back as the reply's status code. Replies are matched to requests by opaque.
 */
package com.pelbevia.client.remoting.netty;

import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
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
 * invokeSync against a loopback peer on 127.0.0.1 that speaks the project's frames through
 * NettyEncoder/NettyDecoder. A request's body is a 4-byte tag; the peer's decoder reads it in the
 * result code slot (request frames have none). The peer answers after tag milliseconds with the
 * tag as result code (put first in the body, where the client's decoder reads it), and stays
 * silent for tag 0.
 */
class NettyRemotingClientTest {
    private EventLoopGroup group;
    private Channel server;
    private NettyRemotingClient client;
    private String addr;

    @BeforeEach
    void setUp() throws Exception {
        // A single event loop serves both accepting connections and running TagPeer's scheduled
        // replies.
        group = new NioEventLoopGroup(1);
        server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new NettyEncoder(), new NettyDecoder(), new TagPeer());
                    }
                })
                .bind("127.0.0.1", 0).sync().channel();
        addr = "127.0.0.1:" + ((InetSocketAddress) server.localAddress()).getPort();
        client = new NettyRemotingClient(new NettyClientConfig());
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
        // Tag 500 makes the peer reply after 500 ms. The loop below waits until this request is in
        // flight, so it is sent before the fast one.
        CompletableFuture<RemotingCommand> slow = CompletableFuture.supplyAsync(() -> invoke(500));
        long deadline = System.currentTimeMillis() + 3000;
        while (client.getInFlightRequestsNum() < 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Tag 1 is answered after 1 ms, well before the slow reply. It returns 1 only if replies
        // are matched by opaque and not by arrival order.
        RemotingCommand fast = client.invokeSync(addr, tagged(1), 3000);

        assertEquals(1, fast.getStatusCode());
        assertFalse(slow.isDone(), "the later request was answered first");
        assertEquals(500, slow.get(3, TimeUnit.SECONDS).getStatusCode());
    }

    @Test
    void silentPeerGivesRemotingTimeoutException() {
        // Tag 0 gets no reply, so the 300 ms wait runs out.
        assertThrows(RemotingTimeoutException.class, () -> client.invokeSync(addr, tagged(0), 300));
    }

    private RemotingCommand invoke(int tag) {
        try {
            return client.invokeSync(addr, tagged(tag), 3000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static RemotingCommand tagged(int tag) {
        RemotingCommand command = new RemotingCommand();
        // The tag is written as a 4-byte big-endian int, and the length is set to match the body.
        command.setBody(ByteBuffer.allocate(4).putInt(tag).array());
        command.setLength(4);
        return command;
    }

    private static class TagPeer extends SimpleChannelInboundHandler<RemotingCommand> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, RemotingCommand request) {
            // Per the framing in the class comment, the peer's decoder reads the request body's
            // first four bytes as the status code.
            int tag = request.getStatusCode();
            if (tag == 0) {
                return;
            }
            RemotingCommand response = tagged(tag);
            // Copying the opaque is what lets the client pair this reply with its waiting request;
            // without it the reply would not be matched.
            response.setOpaque(request.getOpaque());
            // Scheduled on the channel's event loop, so the delay does not block reads of other
            // requests on the same connection.
            ctx.executor().schedule(() -> ctx.writeAndFlush(response), tag, TimeUnit.MILLISECONDS);
        }
    }
}
