/*
 * Stands in for the product's name server and broker, which cannot be had here: one small process
 * written from the client's own requests. It listens on 127.0.0.1, speaks the client's frames and
 * protobuf bodies, and serves both roles, so the routes it hands out point at itself. All state is
 * in memory and every answer is computed from what clients sent before.
 *
 * Run alone: BrokerStandIn [port [clusterName]] (port 0 takes a free one; the port is printed).
 */
package com.pelbevia.stub;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.remoting.version.VersionController;
import com.pelbevia.htp.client.proto.ClientNamesvr;
import com.pelbevia.htp.client.proto.CommonHeader;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrokerStandIn {

    private static final Logger log = LoggerFactory.getLogger(BrokerStandIn.class);

    public static final String HOST = "127.0.0.1";
    /** The cluster name the client itself falls back to. */
    public static final String DEFAULT_CLUSTER = "defaultCluster";
    /** Largest message, in KiB as the route tells it. */
    private static final int MSG_LIMIT_KB = 4096;

    private final String clusterName;
    private final long startTime = System.currentTimeMillis();
    private final StandInStore store = new StandInStore();
    private final Map<Integer, CommandHandler> handlers = new HashMap<>();
    private final BrokerRole brokerRole;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel serverChannel;
    private int port;

    /** One command type's work; it answers through the exchange, or not at all for one-way requests. */
    interface CommandHandler {
        void handle(Exchange exchange) throws InvalidProtocolBufferException;
    }

    public BrokerStandIn() {
        this(DEFAULT_CLUSTER);
    }

    public BrokerStandIn(String clusterName) {
        this.clusterName = clusterName;
        new NameServerRole(this, store).register(handlers);
        brokerRole = new BrokerRole(this, store);
        brokerRole.register(handlers);
        new AdminRole(store).register(handlers);
    }

    /** Listens on 127.0.0.1 at the port, 0 for a free one. */
    public BrokerStandIn start(int port) throws InterruptedException {
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new StandInCodec.RequestDecoder(),
                                new StandInCodec.ResponseEncoder(), new Dispatcher());
                    }
                });
        serverChannel = bootstrap.bind(HOST, port).sync().channel();
        this.port = ((InetSocketAddress) serverChannel.localAddress()).getPort();
        log.info("stand-in name server and broker listening on {}", getAddress());
        return this;
    }

    public void shutdown() {
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
        }
        if (bossGroup != null) {
            bossGroup.shutdownGracefully().syncUninterruptibly();
            workerGroup.shutdownGracefully().syncUninterruptibly();
        }
    }

    public int getPort() {
        return port;
    }

    /** "127.0.0.1:port", the name server address clients are given. */
    public String getAddress() {
        return HOST + ":" + port;
    }

    String getClusterName() {
        return clusterName;
    }

    String getBrokerName() {
        return "broker-" + port;
    }

    long getStartTime() {
        return startTime;
    }

    /** A request names this cluster, or none. */
    boolean inCluster(ByteString requested) {
        String name = text(requested);
        return name.isEmpty() || clusterName.equals(name);
    }

    /** The protocol versions spoken: for each protocol code, the version this client speaks. */
    List<CommonHeader.HtpProtocol> protocols() {
        List<CommonHeader.HtpProtocol> protocols = new ArrayList<>();
        for (CommonHeader.HtpCode code : CommonHeader.HtpCode.values()) {
            if (code == CommonHeader.HtpCode.UNRECOGNIZED || code.getNumber() == 0) {
                continue;
            }
            protocols.add(CommonHeader.HtpProtocol.newBuilder().setCode(code.getNumber())
                    .setVersion(VersionController.getClientVersion(code.getNumber())).build());
        }
        return protocols;
    }

    /** This broker as routes and cluster listings describe it. */
    ClientNamesvr.BrokerConfigInfo brokerConfig() {
        return ClientNamesvr.BrokerConfigInfo.newBuilder()
                .setIp(bytes(HOST))
                .setPort(port)
                .setAutoCreateTopic(false)
                .setBrokerStatus(1)
                .setClusterName(bytes(clusterName))
                .setBrokerName(bytes(getBrokerName()))
                .setMsgLimitSize(MSG_LIMIT_KB)
                .addAllBrokerProtocol(protocols())
                .build();
    }

    /** Text as the client sends it: UTF-8 with a trailing '\0', read back trimmed as the client does. */
    static String text(ByteString value) {
        return value.toStringUtf8().trim();
    }

    /** Text as the client expects it: UTF-8 with a trailing '\0'. */
    static ByteString bytes(String value) {
        return ByteString.copyFromUtf8(value + '\0');
    }

    private class Dispatcher extends SimpleChannelInboundHandler<RemotingCommand> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, RemotingCommand request) {
            Exchange exchange = new Exchange(ctx.channel(), request);
            CommandHandler handler = handlers.get(request.getCommandType());
            if (handler == null) {
                log.warn("no handling for command type {}", request.getCommandType());
                exchange.reply(ResponseCode.CB_INVALID_CMDTYPE.getStateCode(), null);
                return;
            }
            try {
                handler.handle(exchange);
            } catch (InvalidProtocolBufferException e) {
                log.warn("undecodable body of command type {}", request.getCommandType(), e);
                exchange.reply(ResponseCode.CB_UNPACK_PROTOBUF_ERR.getStateCode(), null);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            brokerRole.connectionClosed(ctx.channel());
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String clusterName = args.length > 1 ? args[1] : DEFAULT_CLUSTER;
        BrokerStandIn standIn = new BrokerStandIn(clusterName).start(port);
        System.out.println("stand-in name server and broker of cluster " + clusterName + " listening on " + standIn.getAddress());
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::shutdown));
        standIn.serverChannel.closeFuture().sync();
    }
}
