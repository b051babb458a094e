/*
 * Stands in for the product's name server and broker, which cannot be had here: one small process
 * written from the client's own requests. It listens on 127.0.0.1, speaks the client's frames and
 * protobuf bodies, and serves both roles, so the routes it hands out point at itself. All state is
 * in memory and every answer is computed from what clients sent before.
 *
 * Run alone: BrokerStandIn [port [clusterName [tracePort]]] (port 0 takes a free one; the port is
 * printed). With a trace port, a TraceStore listens there and the name server turns tracing on.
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
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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
    private final ClusterView clusterView = new ClusterView(this);
    private final NameServerConfigRole nameServerConfig = new NameServerConfigRole();
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel serverChannel;
    private Channel udpChannel;
    /** Set when the TCP listener speaks TLS. */
    private SslContext sslContext;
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
        clusterView.register(handlers);
        brokerRole = new BrokerRole(this, store);
        brokerRole.register(handlers);
        new MessagingRole(store, brokerRole).register(handlers);
        new AdminRole(this, store).register(handlers);
        nameServerConfig.register(handlers);
    }

    /** Listens on 127.0.0.1 at the port, as start does, with TLS over TCP: the certificate and its private key are PEM files. */
    public BrokerStandIn start(int port, File certificate, File privateKey) throws Exception {
        sslContext = SslContextBuilder.forServer(certificate, privateKey).build();
        return start(port);
    }

    /** Listens on 127.0.0.1 at the port, 0 for a free one, over TCP and over UDP. */
    public BrokerStandIn start(int port) throws InterruptedException {
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        if (sslContext != null) {
                            ch.pipeline().addLast(sslContext.newHandler(ch.alloc()));
                        }
                        ch.pipeline().addLast(new StandInCodec.RequestDecoder(),
                                new StandInCodec.ResponseEncoder(), new Dispatcher());
                    }
                });
        serverChannel = bootstrap.bind(HOST, port).sync().channel();
        this.port = ((InetSocketAddress) serverChannel.localAddress()).getPort();
        udpChannel = UdpListener.bind(this, workerGroup, this.port);
        log.info("stand-in name server and broker listening on {}", getAddress());
        return this;
    }

    public void shutdown() {
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
        }
        if (udpChannel != null) {
            udpChannel.close().syncUninterruptibly();
        }
        if (bossGroup != null) {
            bossGroup.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
            workerGroup.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
        }
    }

    /** Sets an item of the name server's configuration (command 17), e.g. "msg_trace.enable". */
    public void setNameServerConfig(String name, String value) {
        nameServerConfig.set(name, value);
    }

    /**
     * Lists the broker in this name server's cluster view too, as a broker that registered with it;
     * once the broker stops it shows there as offline.
     */
    public void addBroker(BrokerStandIn broker) {
        clusterView.add(broker);
    }

    boolean isRunning() {
        return serverChannel != null && serverChannel.isActive();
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

    /** Hands the request to the handler of its command type. */
    void dispatch(Exchange exchange) {
        CommandHandler handler = handlers.get(exchange.commandType());
        if (handler == null) {
            log.warn("no handling for command type {}", exchange.commandType());
            exchange.reply(ResponseCode.CB_INVALID_CMDTYPE.getStateCode(), null);
            return;
        }
        try {
            handler.handle(exchange);
        } catch (InvalidProtocolBufferException e) {
            log.warn("undecodable body of command type {}", exchange.commandType(), e);
            exchange.reply(ResponseCode.CB_UNPACK_PROTOBUF_ERR.getStateCode(), null);
        }
    }

    private class Dispatcher extends SimpleChannelInboundHandler<RemotingCommand> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, RemotingCommand request) {
            dispatch(new Exchange(ctx.channel(), request));
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            brokerRole.connectionClosed(ctx.channel());
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String clusterName = args.length > 1 ? args[1] : DEFAULT_CLUSTER;
        BrokerStandIn standIn = new BrokerStandIn(clusterName).start(port);
        System.out.println("stand-in name server and broker of cluster " + clusterName + " listening on " + standIn.getAddress());
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::shutdown));
        if (args.length > 2) {
            TraceStore traceStore = new TraceStore().start(Integer.parseInt(args[2]));
            standIn.setNameServerConfig("msg_trace.enable", "1");
            standIn.setNameServerConfig("msg_trace.server_addr", traceStore.getAddress());
            System.out.println("trace store listening on " + traceStore.getAddress());
        }
        standIn.serverChannel.closeFuture().sync();
    }
}
