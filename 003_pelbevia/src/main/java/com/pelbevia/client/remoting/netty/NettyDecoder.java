/*
 * A Netty inbound decoder that reads one binary frame per call. It slices the protobuf body
 * without copying and hands it to MessageDecoderUtils, then copies the header fields onto the
 * result.
 */
package com.pelbevia.client.remoting.netty;

import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ReplayingDecoder;
import com.google.protobuf.ByteString;
import com.google.protobuf.UnsafeByteOperations;

import java.util.List;

public class NettyDecoder extends ReplayingDecoder {

    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf in, List<Object> out) throws Exception {
        if(in.readableBytes() < 16){
            return;
        }
        // The header is a 2-byte version, 2-byte command type, 4-byte length, 4-byte request id
        // and 4-byte result code, 16 bytes in all.
        int version = in.readShort();
        int commandtype = in.readShort();
        int length = in.readInt();
        int requestId = in.readInt();
        int resultCode = in.readInt();
        int requestData = 0;
        if (1019 == commandtype){
                requestData = in.readInt();
                length=length-4;
        }else if (1519 == commandtype){
            in.skipBytes(4);
            length=length-4;
        }
        // The length counts the request id and the result code, hence the minus 8. Example: a
        // length of 108 gives a 100-byte body. For command 1019, a length of 112 first drops to
        // 108 after the extra int.
        ByteBuf slice = in.readSlice(length - 8);
        ByteString body = UnsafeByteOperations.unsafeWrap(slice.nioBuffer());
        RemotingCommand message = MessageDecoderUtils.MessageDecoderToRemotingCommand(body,commandtype,resultCode);
        message.setLength(length);
        message.setVerNo(version);
        message.setOpaque(requestId);
        message.setStatusCode(resultCode);
        message.setRequestData(requestData);
        out.add(message);
           return;
    }

}
