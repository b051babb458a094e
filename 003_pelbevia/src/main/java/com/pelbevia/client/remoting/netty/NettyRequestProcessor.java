/*
 * A contract for handlers of incoming remoting requests, plus a shared default check. The check
 * answers a request locally from a cache of earlier permission refusals. The caller passes in the
 * cache map, keyed by remote address and command type. This method reads it and removes expired
 * entries, but never adds any.
 */
package com.pelbevia.client.remoting.netty;

import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.remoting.acl.AclAuthItem;
import com.pelbevia.client.remoting.acl.AclAuthkey;
import com.pelbevia.client.remoting.common.RemotingHelper;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public interface NettyRequestProcessor {
    RemotingCommand processRequest(ChannelHandlerContext ctx, RemotingCommand request) throws Exception;

    /**
     * With authority interception on, answers a request the server refused before (a live entry
     * for the channel's address and the command type, on the same group, namespace or topic) with
     * that error, so it is not sent again; else null. Expired entries are dropped.
     */
    default RemotingCommand processAclAuthorization(RemotingCommand request, ClientConfig clientConfig,
                                                    ConcurrentHashMap<AclAuthkey, AclAuthItem> aclFaultItem, ChannelHandlerContext ctx) {
        if (aclFaultItem == null || !clientConfig.getAuthorityIntercept()) {
            return null;
        }
        // Because the key includes the remote address, a refusal from one server does not block
        // the same command sent to another server.
        AclAuthkey aclAuthkey = new AclAuthkey(RemotingHelper.parseChannelRemoteAddr(ctx.channel()), request.getCommandType());
        AclAuthItem aclAuthItem = aclFaultItem.get(aclAuthkey);
        if (aclAuthItem == null) {
            return null;
        }
        // Expiry is strict: an entry whose expiry time equals the current millisecond still
        // applies.
        if (System.currentTimeMillis() > aclAuthItem.getExpiryTime()) {
            aclFaultItem.remove(aclAuthkey);
            return null;
        }
        ResponseCode responseCode = ResponseCode.getResponseEnum(aclAuthItem.getStateCode());
        boolean denied;
        // Objects.equals treats two nulls as equal, so a cached group deny with a null group also
        // blocks requests that have no group.
        if (responseCode == ResponseCode.CB_PERM_GROUP_DENY) {
            denied = Objects.equals(aclAuthItem.getGroup(), request.getGroup());
        } else if (responseCode == ResponseCode.CB_PERM_DOMAIN_DENY) {
            denied = Objects.equals(aclAuthItem.getNamespace(), request.getNamespace());
        } else if (responseCode == ResponseCode.CB_PERM_TOPIC_DENY) {
            denied = Objects.equals(aclAuthItem.getNamespace(), request.getNamespace())
                    && Objects.equals(aclAuthItem.getTopic(), request.getTopic());
        } else {
            // Any other cached state code blocks every request of that command type to the
            // address, whatever its group, namespace or topic.
            denied = true;
        }
        return denied ? request.buildErrorResponse(aclAuthItem.getStateCode(),
                ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, aclAuthItem.getStateCode())) : null;
    }
}
