/*
 * Stands in for the product's name server and broker (see BrokerStandIn): the server side of the
 * client's frames. The client writes a request as NettyEncoder does and reads a reply as
 * NettyDecoder does, so this side reads what NettyEncoder writes and writes what NettyDecoder reads.
 */
package com.pelbevia.stub;

import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.List;

final class StandInCodec {

    private StandInCodec() {
    }

    /** Commands 1019 and 1519 carry 4 more bytes after the request id that the length leaves out. */
    private static boolean hasRequestData(int commandType) {
        return commandType == 1019 || commandType == 1519;
    }

    /**
     * A request frame: version (2), command type (2), length (4, counting the request id and the
     * body), request id (4), [request data (4)], body.
     */
    static final class RequestDecoder extends ByteToMessageDecoder {
        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            if (in.readableBytes() < 12) {
                return;
            }
            int start = in.readerIndex();
            int commandType = in.getShort(start + 2);
            int length = in.getInt(start + 4);
            int extra = hasRequestData(commandType) ? 4 : 0;
            if (in.readableBytes() < 8 + length + extra) {
                return;
            }
            RemotingCommand request = new RemotingCommand();
            request.setVerNo(in.readShort());
            request.setCommandType(in.readShort());
            in.readInt();
            request.setOpaque(in.readInt());
            if (extra > 0) {
                request.setRequestData(in.readInt());
            }
            byte[] body = new byte[length - 4];
            in.readBytes(body);
            request.setLength(body.length);
            request.setBody(body);
            out.add(request);
        }
    }

    /**
     * A reply frame: version (2), command type (2), length (4, counting request id, result code
     * and body), request id (4), result code (4), body.
     */
    static final class ResponseEncoder extends MessageToByteEncoder<RemotingCommand> {
        @Override
        protected void encode(ChannelHandlerContext ctx, RemotingCommand response, ByteBuf out) {
            byte[] body = response.getBody() == null ? new byte[0] : response.getBody();
            out.writeShort(response.getVerNo());
            out.writeShort(response.getCommandType());
            out.writeInt(body.length + 8);
            out.writeInt(response.getOpaque());
            out.writeInt(response.getStatusCode());
            out.writeBytes(body);
        }
    }
}
