/*
 * A Netty outbound encoder that writes a RemotingCommand as a header followed by its protobuf
 * message or its raw body bytes. Any exception is logged with the remote address and the command's
 * text, and then the channel is closed instead of the error going further.
 */
package com.pelbevia.client.remoting.netty;

import com.pelbevia.client.remoting.common.RemotingHelper;
import com.pelbevia.client.remoting.common.RemotingUtil;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;
import com.google.protobuf.MessageLite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyEncoder extends MessageToByteEncoder<RemotingCommand> {
    private static final Logger log = LoggerFactory.getLogger(NettyEncoder.class);


    @Override
    protected void encode(ChannelHandlerContext ctx, RemotingCommand remotingCommand, ByteBuf out) throws Exception {
        try {
            //版本号
            out.writeShort(remotingCommand.getVerNo());
            //消息类型
            out.writeShort(remotingCommand.getCommandType());
            // The frame length is the command's stored length plus 4, so a command of length 100
            // writes 104.
            out.writeInt(remotingCommand.getLength() + 4);
            //opaque
            out.writeInt(remotingCommand.getOpaque());
            // Commands 1019 and 1519 carry one extra int after the opaque: always zero for 1019,
            // and the command's request data for 1519. NettyDecoder reads or skips the same slot
            // on input.
            if (1019 == remotingCommand.getCommandType()) {
                out.writeInt(0);
            }
            if (1519 == remotingCommand.getCommandType()) {
                out.writeInt(remotingCommand.getRequestData());
            }

            // A protobuf message wins over a raw body. If both are missing, only the header is
            // sent and a warning is logged.
            MessageLite messageLite = remotingCommand.getMessageLite();
            if (messageLite != null) {
                try (ByteBufOutputStream byteBufOutputStream = new ByteBufOutputStream(out)) {
                    messageLite.writeTo(byteBufOutputStream);
                }
            } else if (remotingCommand.getBody() != null) {
                out.writeBytes(remotingCommand.getBody());
            }else {
                log.warn("Both messageLite and message.getBody() are null");
            }
        } catch (Exception e) {
            log.error("encode exception, " + RemotingHelper.parseChannelRemoteAddr(ctx.channel()), e);
            if (remotingCommand != null) {
                log.error(remotingCommand.toString());
            }
            RemotingUtil.closeChannel(ctx.channel());
        }
    }
}
