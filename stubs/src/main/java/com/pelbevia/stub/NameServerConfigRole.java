/*
 * Stands in for the product's name server configuration (see BrokerStandIn): command 17 answers
 * the configuration items the stand-in was given, such as the message trace settings
 * "msg_trace.enable", "msg_trace.client_addr" and "msg_trace.server_addr". None is set unless
 * given, so tracing is off by default. The client asks 17 only of a name server whose route
 * answers list protocol code 17.
 */
package com.pelbevia.stub;

import com.google.protobuf.InvalidProtocolBufferException;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.htp.client.proto.ClientNamesvr;
import com.pelbevia.htp.client.proto.CommonHeader;

import java.util.Map;
import java.util.TreeMap;

final class NameServerConfigRole {

    /** The name server's entry for command 17 in the protocol list of its route answers. */
    static final CommonHeader.HtpProtocol PROTOCOL = CommonHeader.HtpProtocol.newBuilder().setCode(17).setVersion(1).build();

    /** Item name to value, in name order. */
    private final Map<String, String> items = new TreeMap<>();

    void register(Map<Integer, BrokerStandIn.CommandHandler> handlers) {
        handlers.put(17, this::config);
    }

    synchronized void set(String name, String value) {
        items.put(name, value);
    }

    private void config(Exchange exchange) throws InvalidProtocolBufferException {
        ClientNamesvr.CnGetNamesrvConfigReq.parseFrom(exchange.body());
        ClientNamesvr.CnGetNamesrvConfigResp.Builder response = ClientNamesvr.CnGetNamesrvConfigResp.newBuilder();
        synchronized (this) {
            items.forEach((name, value) -> response.addConfigInfo(ClientNamesvr.NamesrvConfigInfo.newBuilder()
                    .setConfigName(name).setConfigValue(BrokerStandIn.bytes(value))));
        }
        exchange.reply(ResponseCode.CN_SUCCESS.getStateCode(), response.build());
    }
}
