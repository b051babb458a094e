/*
 * Configures the TCP client's Bootstrap in the initBootstrap override: NIO socket channels, socket
 * options taken from the shared client config, and the handler pipeline each new connection
 * receives. TLS is decided once per call, so one SslContext is built and captured by the channel
 * initializer, and every channel opened from this bootstrap uses it. Each pipeline gets the codec,
 * the connection handler and the client handler on the inherited defaultEventExecutorGroup, so
 * these handlers run on that group and not on the channel's I/O thread.
 */
package com.pelbevia.client.remoting.netty;

import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.tls.TlsHelper;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The remoting client over TCP: NettyEncoder and NettyDecoder on each connection, behind an
 * SslHandler when the config asks for TLS.
 */
public class NettyRemotingClient extends NettyRemotingAbstract {
    private static final Logger log = LoggerFactory.getLogger(NettyRemotingClient.class);

    public NettyRemotingClient(final NettyClientConfig nettyClientConfig) {
        super(nettyClientConfig);
    }

    @Override
    protected void initBootstrap(Bootstrap bootstrap) {
        // Final so the anonymous initializer below can capture it; null means the connections stay
        // plain TCP.
        final SslContext sslContext;
        if (nettyClientConfig.isUseTLS()) {
            try {
                // Built while the bootstrap is configured, so a bad TLS setup fails here, wrapped
                // with its cause in an unchecked exception, rather than on the first connection.
                sslContext = TlsHelper.buildSslContext();
                log.info("SSL enabled for client");
            } catch (Exception e) {
                throw new IllegalStateException("Failed to create SSLContext", e);
            }
        } else {
            sslContext = null;
        }
        // TCP_NODELAY sends each small frame at once instead of batching it; SO_SNDBUF and
        // SO_RCVBUF come from the client config.
        bootstrap.channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, false)
                .option(ChannelOption.SO_SNDBUF, nettyClientConfig.getClientSocketSndBufSize())
                .option(ChannelOption.SO_RCVBUF, nettyClientConfig.getClientSocketRcvBufSize())
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ChannelPipeline pipeline = ch.pipeline();
                        if (sslContext != null) {
                            // addFirst puts TLS ahead of every other handler, so the codec below
                            // only sees plaintext; newHandler makes a new engine for each channel.
                            pipeline.addFirst("sslHandler", sslContext.newHandler(ch.alloc()));
                        }
                        // Inbound data passes these handlers in the order listed; all of them run
                        // on the executor group given as the first argument.
                        pipeline.addLast(defaultEventExecutorGroup,
                                new NettyEncoder(),
                                new NettyDecoder(),
                                new NettyConnectManageHandler(),
                                new NettyClientHandler());
                    }
                });
    }
}
