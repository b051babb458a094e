/*
 * Handles send requests by running only the ACL check in processAclAuthorization, with the shared
 * fault table and client config, and returning its response as is.
 */
package com.pelbevia.client.remoting.processor;

import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.remoting.acl.AclAuthItem;
import com.pelbevia.client.remoting.acl.AclAuthkey;
import com.pelbevia.client.remoting.netty.NettyRequestProcessor;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.channel.ChannelHandlerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;

/**
 * @desc 处理发送消息请求的响应
 */
public class SendRequestProcessor implements NettyRequestProcessor {

    private static final Logger log = LoggerFactory.getLogger(SendRequestProcessor.class);

    private final ConcurrentHashMap<AclAuthkey, AclAuthItem> aclFaultItem;
    private final ClientConfig clientConfig;

    public SendRequestProcessor(ConcurrentHashMap<AclAuthkey, AclAuthItem> aclFaultItem, ClientConfig clientConfig) {
        this.aclFaultItem = aclFaultItem;
        this.clientConfig = clientConfig;
    }

    /**
     * Unlike PullRequestProcessor there is no group filter step, so whatever the ACL check
     * returns, null included, becomes the result.
     */
    @Override
    public RemotingCommand processRequest(ChannelHandlerContext ctx, RemotingCommand request) throws Exception {
        // 进行acl权限验证
        return processAclAuthorization(request, clientConfig, aclFaultItem, ctx);
    }
}
