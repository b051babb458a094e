/*
 * RPC hook that remembers permission-denied responses per broker address and command, then warns
 * about them on later requests. doAfterResponse records an entry with an expiry time whenever a
 * response of command type 2025 arrives. doBeforeRequest looks up that entry for each outgoing
 * request, logs a warning while the entry is still valid, and removes it once it has expired. The
 * hook only logs; it never blocks or alters a request.
 */
package com.pelbevia.client.remoting.acl;

import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.htp.client.proto.ClientBroker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class AclClientRPCHook implements RPCHook {
	private static final Logger log = LoggerFactory.getLogger(AclClientRPCHook.class);
	private final ClientConfig clientConfig;
	/**
	 * Permission-fault cache keyed by address and command. Within this class, entries are removed
	 * only when a later lookup finds them expired, so keys that are never looked up again stay in
	 * the map.
	 */
	private final ConcurrentHashMap<AclAuthkey,AclAuthItem> aclFaultItem=new ConcurrentHashMap<AclAuthkey,AclAuthItem>(128);

	public AclClientRPCHook(ClientConfig clientConfig){
		this.clientConfig=clientConfig;
	}

	public ConcurrentHashMap<AclAuthkey, AclAuthItem> getAclFaultItem() {
		return aclFaultItem;
	}


	//发送请求前：若缓存的权限错误尚未过期，按状态码打印对应WARN；已过期则删除aclAuthkey
	@Override
	public void doBeforeRequest(final String remoteAddr, final RemotingCommand request) {
		// Looks up by the outgoing request's command type, matching the request command that
		// doAfterResponse stored from the response.
		AclAuthkey aclAuthkey = new AclAuthkey(remoteAddr, request.getCommandType());
		AclAuthItem aclAuthItem = aclFaultItem.get(aclAuthkey);
		if(aclAuthItem != null){
			// Expiry is inclusive: an item expiring at time T still warns for a request made at
			// exactly T.
			if (System.currentTimeMillis() <= aclAuthItem.getExpiryTime()){
				// If getResponseEnum yields null for the cached status, requireNonNull throws
				// NullPointerException out of the hook.
				switch (Objects.requireNonNull(ResponseCode.getResponseEnum(aclAuthItem.getStateCode()))){
					case CB_PERM_GROUP_DENY:
						// Group denials warn only when the request is for the same group that was
						// denied; other groups on the same address and command pass silently.
						if (UtilAll.isNotBlank(aclAuthItem.getGroup()) && aclAuthItem.getGroup().equals(request.getGroup())){
							log.warn("Request: addr {},commandType {} ==> statusCode {},acl exception:{}-->group:{},perm:{},", remoteAddr,request.getCommandType(),aclAuthItem.getStateCode(),
									ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, aclAuthItem.getStateCode()),aclAuthItem.getGroup(),aclAuthItem.getPermCode().getMsg());
						}
						break;
					case CB_PERM_DOMAIN_DENY:
						if (UtilAll.isNotBlank(aclAuthItem.getNamespace()) && aclAuthItem.getNamespace().equals(request.getNamespace())){
							log.warn("Request: addr {},commandType {} ==> statusCode {},acl exception:{}-->namespace:{},perm:{},", remoteAddr,request.getCommandType(),aclAuthItem.getStateCode(),
									ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, aclAuthItem.getStateCode()),aclAuthItem.getNamespace(),aclAuthItem.getPermCode().getMsg());
						}
						break;
					case CB_PERM_TOPIC_DENY:
						// Topic denials need both the namespace and the topic to match the request
						// before warning.
						if (UtilAll.isNotBlank(aclAuthItem.getNamespace()) && UtilAll.isNotBlank(aclAuthItem.getTopic()) && aclAuthItem.getNamespace().equals(request.getNamespace()) && aclAuthItem.getTopic().equals(request.getTopic())){
							log.warn("Request: addr {},commandType {} ==> statusCode {},acl exception:{}-->namespace:{},topic:{},perm:{},", remoteAddr,request.getCommandType(),aclAuthItem.getStateCode(),
									ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, aclAuthItem.getStateCode()),aclAuthItem.getNamespace(),aclAuthItem.getTopic(),aclAuthItem.getPermCode().getMsg());
						}
						break;
					// Any other status code warns for every request on that address and command,
					// with no resource check.
					default:
						log.warn("Request: addr {},commandType {} ==> statusCode {} ,acl exception:{}", remoteAddr,request.getCommandType(),aclAuthItem.getStateCode(),
								ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, aclAuthItem.getStateCode()));
				}
			}else {
				// Expired entries are dropped lazily here, so later requests find nothing until
				// another 2025 response is recorded.
				aclFaultItem.remove(aclAuthkey);
			}
		}
	}

	@Override
	public void doAfterResponse(String remoteAddr, RemotingCommand request, RemotingCommand response) {
		//2025：权限错误响应
		if(response!=null && response.getCommandType() == 2025){
			// Example: with authorityFaultTime 60000 and a denial at time T, the entry stays valid
			// until T+60000 ms.
			long expiryTime = System.currentTimeMillis() + clientConfig.getAuthorityFaultTime();
			AclAuthItem aclAuthItem = new AclAuthItem(expiryTime, response.getStatusCode());
			// The response body is cast to the permission error message before the status switch,
			// for every status code including the default branch.
			ClientBroker.CbPermErrorResp cbPermErrorResp = (ClientBroker.CbPermErrorResp)response.getMessage();
			// Each known denial kind copies the permission code and the denied resource names into
			// the item so doBeforeRequest can compare them later; the default branch stores only
			// the expiry and the status.
			switch (Objects.requireNonNull(ResponseCode.getResponseEnum(response.getStatusCode()))){
				case CB_PERM_GROUP_DENY:
					aclAuthItem.setPermCode(PermCode.getPerm(cbPermErrorResp.getRscPerm().getNumber()));
					aclAuthItem.setGroup(cbPermErrorResp.getGroup().toStringUtf8());
					log.warn("Response: addr {} ==> statusCode {},acl exception:{}-->group:{},perm:{},", remoteAddr,response.getStatusCode(),
							ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode()),aclAuthItem.getGroup(),aclAuthItem.getPermCode().getMsg());
					break;
				case CB_PERM_DOMAIN_DENY:
					aclAuthItem.setPermCode(PermCode.getPerm(cbPermErrorResp.getRscPerm().getNumber()));
					aclAuthItem.setNamespace(cbPermErrorResp.getNameSpace().toStringUtf8());
					log.warn("Response: addr {} ==> statusCode {},acl exception:{}-->namespace:{},perm:{},", remoteAddr,response.getStatusCode(),
							ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode()),aclAuthItem.getNamespace(),aclAuthItem.getPermCode().getMsg());
					break;
				case CB_PERM_TOPIC_DENY:
					aclAuthItem.setPermCode(PermCode.getPerm(cbPermErrorResp.getRscPerm().getNumber()));
					aclAuthItem.setNamespace(cbPermErrorResp.getNameSpace().toStringUtf8());
					aclAuthItem.setTopic(cbPermErrorResp.getTopic().toStringUtf8());
					log.warn("Response: addr {} ==> statusCode {},acl exception:{}-->namespace:{},topic:{},perm:{},", remoteAddr,response.getStatusCode(),
							ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode()),aclAuthItem.getNamespace(),aclAuthItem.getTopic(),aclAuthItem.getPermCode().getMsg());
					break;
				default:
					log.warn("Response: addr {} ==> statusCode {},acl exception:{}", remoteAddr,response.getStatusCode(),
							ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode()));
			}
			// A newer denial for the same address and command replaces the earlier entry and
			// restarts its expiry.
			aclFaultItem.put(new AclAuthkey(remoteAddr, response.getRequestCmd()),aclAuthItem);
		}
	}
}
