package com.pelbevia.v2.client.remoting.netty;

import com.pelbevia.v2.client.remoting.protocol.RemotingCommand;
import com.pelbevia.v2.netty.channel.ChannelHandlerContext;

public interface NettyRequestProcessor {
    RemotingCommand processRequest(ChannelHandlerContext ctx, RemotingCommand request) throws Exception;
}
