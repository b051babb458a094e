/*
 * Checks each incoming pull request in two stages. First processAclAuthorization runs, and any
 * non-null response it gives is returned at once. Then a group filter looks up a per-broker rule
 * by the request's filter key in a shared map and compares it with the request's tag filters,
 * answering with an error response on mismatch and null otherwise.
 */
package com.pelbevia.client.remoting.processor;

import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.remoting.acl.AclAuthItem;
import com.pelbevia.client.remoting.acl.AclAuthkey;
import com.pelbevia.client.remoting.netty.NettyRequestProcessor;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.utils.Validators;
import org.apache.commons.collections.CollectionUtils;
import io.netty.channel.ChannelHandlerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * @desc 处理请求拉取消息的响应
 */
public class PullRequestProcessor implements NettyRequestProcessor {

    private static final Logger log = LoggerFactory.getLogger(PullRequestProcessor.class);

    /**
     * Kept by reference as passed in, so entries the caller adds or removes later are seen by the
     * next request.
     */
    private final ConcurrentMap<String, String> brokerAddrGroupFilterTable;

    private final ConcurrentHashMap<AclAuthkey, AclAuthItem> aclFaultItem;
    private final ClientConfig clientConfig;

    public PullRequestProcessor(ConcurrentMap<String, String> brokerAddrGroupFilterTable, ConcurrentHashMap<AclAuthkey, AclAuthItem> aclFaultItem, ClientConfig clientConfig) {
        this.brokerAddrGroupFilterTable = brokerAddrGroupFilterTable;
        this.aclFaultItem = aclFaultItem;
        this.clientConfig = clientConfig;
    }

    @Override
    public RemotingCommand processRequest(ChannelHandlerContext ctx, RemotingCommand request) throws Exception {
        // AclAuth
        RemotingCommand res = processAclAuthorization(request, clientConfig, aclFaultItem, ctx);
        if (res != null) {
            return res;
        }

        return processGroupFilter(request);
    }

    private RemotingCommand processGroupFilter(RemotingCommand request) {
        // With no table, or an empty one, group filtering is skipped.
        if (brokerAddrGroupFilterTable == null || brokerAddrGroupFilterTable.isEmpty()) {
            return null;
        }
        String filterKey = request.getRequestInfo().getFilterKey();
        String filterResult = brokerAddrGroupFilterTable.get(filterKey);
        // Filtering needs both sides: a key with no rule, or a request with no tag filters,
        // passes.
        if (UtilAll.isBlank(filterResult)
                || CollectionUtils.isEmpty(request.getRequestInfo().getTagFilter())) {
            return null;
        }

        if (Validators.isNotMatching(filterResult, request.getRequestInfo().getTagFilter())) {
            String errorMessage = String.format("broker[%s], group[%s] filterRule[%s] ==> tagFilter[%s] MISMATCH",
                    request.getRequestInfo().getAddr(),
                    request.getRequestInfo().getGroup(),
                    filterResult,
                    String.join("||", request.getRequestInfo().getTagFilter()));
            log.error(errorMessage);
            // The message names broker, group, rule and the tag filters joined with "||", so tags
            // [A, B] show as A||B; the same text is logged and returned in a response with code
            // 11015.
            return request.buildErrorResponse(11015, errorMessage);
        }
        return null;
    }
}
