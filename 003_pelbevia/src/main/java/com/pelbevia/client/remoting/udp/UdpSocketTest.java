package com.pelbevia.client.remoting.udp;

import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.remoting.protocol.RemotingCommand;

public class UdpSocketTest {
    // the address comes from settings, pointing at this machine (e.g. the broker stand-in's port)
    private static final String host = System.getProperty("htp.udp.test.host", "127.0.0.1");
    private static final int port = Integer.getInteger("htp.udp.test.port", 6666);

    /**
     * Sends one one-way command over UDP to the configured address, then opens and closes a connection to
     * the same address. Any exception is only printed, so the run never fails loudly.
     */
    public static void main(String[] args) {
        try {
            NettyClientConfig config = new NettyClientConfig();
            config.setProtocolType(ProtocolType.UDP);
            UdpRemotingClient client = new UdpRemotingClient(config);
            client.start();

            CommonMessage message = new CommonMessage();
            message.setCommandType(1006);
            message.setClientId("clientId");
            message.setIdentifier(888888L);
            message.setGroupName("consumerGroupName");
            message.setTopic("myTopic");
            message.setConsumerId("consumerId");
            String addr = host + ":" + port;
            RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(message);
            // One-way send with a 300 ms timeout; no reply is awaited.
            client.invokeOneway(addr, remotingCommand, 300L);

            // Runs after the send, so it gets the existing connection or creates one, and
            // closeChannel then releases it.
            client.getAndCreateConnection(addr);
            client.closeChannel(addr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
