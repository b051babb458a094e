/*
 * Runs administrative requests by checking arguments locally, confirming the admin is running, and
 * then forwarding each request through the shared client instance's API object. Each request goes
 * to either the configured broker address or the name server that the client instance picks for
 * admin use. start() gets that instance from the client manager, registers this admin under its
 * manager id and sets the state to RUNNING. Most operations call makeSureStateOK, so they throw
 * before start() and after shutdown(). Many operations first probe the server with isHTP202Version
 * or a protocol-version query, and return SERVER_VER_LOW instead of sending a request the server
 * cannot handle. A few helpers build short-lived pull consumers or producers from the name server
 * address to read messages or send a test message.
 */
package com.pelbevia.client.tools.admin;

import com.pelbevia.client.admin.AdminExtInner;
import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.CheckType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.NameServerAddressUtils;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.impl.TLQPullConsumer;
import com.pelbevia.client.consumer.store.LocalFileOffsetStore;
import com.pelbevia.client.consumer.store.ReadOffsetType;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.htp.producer.HtpProducer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.body.BrokerAclAccount;
import com.pelbevia.client.remoting.body.GroupFilterRule;
import com.pelbevia.client.remoting.body.NsTopicGroup;
import com.pelbevia.client.remoting.body.NsTopicGroups;
import com.pelbevia.client.remoting.body.TopicGroup;
import com.pelbevia.client.remoting.body.TopicNamespace;
import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.util.ServerUtil;
import com.pelbevia.client.utils.Validators;
import com.pelbevia.htp.client.proto.CommonHeader;
import io.netty.channel.Channel;
import com.google.protobuf.InvalidProtocolBufferException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * This class realizes basic Administrator operation for users.
 */
public class DefaultHTPAdminImpl implements AdminExtInner {
	private static final Logger log = LoggerFactory.getLogger(DefaultHTPAdminImpl.class);
	/**
	 * Lifecycle state read by makeSureStateOK. Only start(), shutdown() and checkLinkConnect
	 * change it.
	 */
	private ServiceState serviceState = ServiceState.CREATE_JUST;
	/**
	 * Client instance shared through the client manager. It stays null until start() or
	 * checkLinkConnect assigns it, so the in-flight counters and shutdown paths need one of those
	 * to have run first.
	 */
	private TLQClientInstance mQClientFactory;
	private RPCHook rpcHook;
	private long timeoutMillis = 20000;
	/**
	 * Configuration holder that supplies the manager id, broker and name server addresses,
	 * timeout, password and network card. queryMsgByServerMsgId changes its broker address for the
	 * length of one query and then restores it.
	 */
	private DefaultHTPAdmin defaultHTPAdminExt;
	/**
	 * Scheme prefix added to broker and name server addresses that lack it, before they are given
	 * to a pull consumer or producer.
	 */
	private static final String TCP_PREFIX = "tcp://";

	public DefaultHTPAdminImpl(DefaultHTPAdmin defaultHTPAdminExt) {
		this.defaultHTPAdminExt = defaultHTPAdminExt;
	}

	public DefaultHTPAdminImpl(
		DefaultHTPAdmin defaultHTPAdminExt, RPCHook rpcHook, long timeoutMillis
	) {
		this.defaultHTPAdminExt = defaultHTPAdminExt;
		// Authority interception is switched off on the shared config object only for admins built
		// with a hook and a timeout; the one-argument constructor leaves it alone.
		this.defaultHTPAdminExt.setAuthorityIntercept(false);
		this.rpcHook = rpcHook;
		this.timeoutMillis = timeoutMillis;
	}

	/**
	 * Moves the admin from CREATE_JUST to RUNNING. RUNNING, START_FAILED and SHUTDOWN_ALREADY
	 * throw, so an instance can be started successfully only once. startFactory decides whether
	 * the shared client instance's admin side is started here or left as it is.
	 */
	public void start(boolean startFactory,ClientConfig clientConfig) throws TLQClientException {
		switch (this.serviceState) {
			case CREATE_JUST:
				log.info("The HTPAdmin [{}] start beginning.", this.defaultHTPAdminExt.getManagerId());
				// The state is set to START_FAILED before any work. If getOrCreateMQClientInstance
				// or startAdmin throws, the admin stays in a state that rejects both a second
				// start() and every guarded operation.
				this.serviceState = ServiceState.START_FAILED;

				this.mQClientFactory =
					TLQClientManager.getInstance().getOrCreateMQClientInstance(this.defaultHTPAdminExt, this.defaultHTPAdminExt.getClientRegisterType());
				// A false return is treated as a duplicate manager id. The state is rolled back to
				// CREATE_JUST so the same object can call start() again after the id is changed.
				boolean registerOk = mQClientFactory.registerAdmin(this.defaultHTPAdminExt.getManagerId(), this);
				if (!registerOk) {
					this.serviceState = ServiceState.CREATE_JUST;
					throw new TLQClientException("The HTPAdmin adminId[" + this.defaultHTPAdminExt.getManagerId()
						+ "] has been created before, specify another name please.", null);
				}

				// When startFactory is false the client instance is not started here. Requests
				// then depend on whoever owns that instance.
				if (startFactory) {
					mQClientFactory.startAdmin();
				}

				log.info("the HTPAdmin [{}] start OK. ", this.defaultHTPAdminExt.getManagerId());
				this.serviceState = ServiceState.RUNNING;
				break;
			case RUNNING:
			case START_FAILED:
			case SHUTDOWN_ALREADY:
				throw new TLQClientException("The HTPAdmin service state not OK, maybe started once, "
					+ this.serviceState, null);
			// States not listed above are handled the same way as shutdown(): the manager id is
			// unregistered and the client instance's admin side is shut down.
			default:
				this.mQClientFactory.unregisterAdmin(this.defaultHTPAdminExt.getManagerId());
				this.mQClientFactory.shutdownAdmin();
				log.info("the HTPAdmin [{}] shutdown OK", this.defaultHTPAdminExt.getManagerId());
				this.serviceState = ServiceState.SHUTDOWN_ALREADY;
				break;
		}
	}

	/**
	 * Idempotent: nothing happens in CREATE_JUST or after an earlier shutdown. From any other
	 * state it unregisters the manager id, shuts the admin side of the client instance down, and
	 * leaves the state at SHUTDOWN_ALREADY.
	 */
	public void shutdown() {
		switch (this.serviceState) {
			case CREATE_JUST:
			case SHUTDOWN_ALREADY:
				break;
			default:
				this.mQClientFactory.unregisterAdmin(this.defaultHTPAdminExt.getManagerId());
				this.mQClientFactory.shutdownAdmin();
				log.info("the HTPAdmin [{}] shutdown OK", this.defaultHTPAdminExt.getManagerId());
				this.serviceState = ServiceState.SHUTDOWN_ALREADY;
				break;
		}
	}

	/**
	 * Validation runs before the state check, so a bad topic or domain name returns a 400 result
	 * even when the admin has not been started.
	 */
	public AdminResult createTopic(String topicName, String domainName)
		throws RemotingException, InterruptedException, TLQClientException {
		try {
			Validators.checkTopic(topicName);
			Validators.checkDomain(domainName);
		} catch (TLQClientException e) {
			return AdminResult.failure(400, e.getErrorMessage());
		}
		this.makeSureStateOK();

		// Sent to the configured broker address, not to the name server, and uses the timeout from
		// the config object.
		return this.mQClientFactory.getMQClientAPIImpl().createTopic(this.defaultHTPAdminExt.getBrokerAddr(),
			topicName, domainName, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Every topic name is checked in order, and the first invalid one ends validation with its
	 * message as the 400 result. An empty list passes and is forwarded; a null list throws from
	 * the loop.
	 */
	public AdminResult deleteTopic(List<String> topicName, String domainName)
		throws RemotingException, InterruptedException, TLQClientException {
		try {
			for(String name : topicName){
				Validators.checkTopic(name);
			}
			Validators.checkDomain(domainName);
		} catch (TLQClientException e) {
			return AdminResult.failure(400, e.getErrorMessage());
		}
		this.makeSureStateOK();
		return this.mQClientFactory.getMQClientAPIImpl().deleteTopic(this.defaultHTPAdminExt.getBrokerAddr(), topicName,
			domainName, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Single-namespace form. The list overload below applies the same domain check to each entry
	 * and passes the whole list to one API call.
	 */
	public AdminResult fetchTopicListFromBroker(String nameSpace)
		throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
		try {
			Validators.checkDomain(nameSpace);
		} catch (TLQClientException e) {
			return AdminResult.failure(400, e.getErrorMessage());
		}
		this.makeSureStateOK();

		return this.mQClientFactory.getMQClientAPIImpl()
			.fetchTopicListFromBroker(this.defaultHTPAdminExt.getBrokerAddr(), nameSpace, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	public AdminResult fetchTopicListFromBroker(List<String> namespaces)
		throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
		try {
			for(String namespace : namespaces){
				Validators.checkDomain(namespace);
			}
		} catch (TLQClientException e){
			return AdminResult.failure(400, e.getErrorMessage());
		}
		this.makeSureStateOK();

		return this.mQClientFactory.getMQClientAPIImpl()
			.fetchTopicListFromBroker(this.defaultHTPAdminExt.getBrokerAddr(), namespaces, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * The length check on clusterName runs before the state check, but the blank check runs after
	 * it. The blank check is therefore reached only on a running admin.
	 */
	public AdminResult fetchTopicListFromNameSrv(String clusterName, String domainName)
		throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException {
		try {
			Validators.checkDomain(domainName);
			Validators.checkHtpCons(CheckType.CLUSTER_NAME_LEN, clusterName);
		}catch (TLQClientException e){
			return AdminResult.failure(400, e.getErrorMessage());
		}
		this.makeSureStateOK();
		if(Validators.isEmpty(clusterName)){
			return AdminResult.failure(400, "The clusterName is blank");
		}
		// Asks the name server chosen by the client instance for admin calls, rather than the
		// broker.
		return this.mQClientFactory.getMQClientAPIImpl()
			.fetchTopicListFromNameSrv(this.mQClientFactory.getChooseNamesrvForAdmin(), clusterName, domainName, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Creates a namespace on the configured broker after checkDomain accepts the name; a rejected
	 * name returns 400 without any remote call.
	 */
	public AdminResult createZone(String nameSpace) throws RemotingException, InterruptedException, TLQClientException {
		try {
			Validators.checkDomain(nameSpace);
		}catch (TLQClientException e){
			return AdminResult.failure(400, e.getErrorMessage());
		}
		this.makeSureStateOK();
		return this.mQClientFactory.getMQClientAPIImpl()
			.createZone(this.defaultHTPAdminExt.getBrokerAddr(), nameSpace, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Each name is checked in order, and the first failure returns 400. An empty list passes
	 * validation and is forwarded as it is.
	 */
	public AdminResult deleteZone(List<String> domainName) throws RemotingException, InterruptedException, TLQClientException {
		try {
			for(String name : domainName){
				Validators.checkDomain(name);
			}
		}catch (TLQClientException e){
			return AdminResult.failure(400, e.getErrorMessage());
		}
		this.makeSureStateOK();
		return this.mQClientFactory.getMQClientAPIImpl()
			.deleteZone(this.defaultHTPAdminExt.getBrokerAddr(), domainName, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Unlike most operations, a bad cluster name is thrown as a TLQClientException with code 400
	 * rather than returned, because the method returns a plain list. queryMsgByServerMsgId relies
	 * on this lookup to find broker addresses.
	 */
	public List<BrokerClusterInfo> fetchBrokerListOrByClusterName(String clusterName)
		throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException,
		InterruptedException, TLQClientException {
		try {
			Validators.checkHtpCons(CheckType.CLUSTER_NAME_LEN,clusterName);
		}catch (TLQClientException e){
			throw new TLQClientException(400, e.getErrorMessage());
		}
		this.makeSureStateOK();
		return this.mQClientFactory.getMQClientAPIImpl()
			.getBrokerCluster(this.mQClientFactory.getChooseNamesrvForAdmin(), clusterName, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * The name server probe runs first and calls makeSureStateOK itself, so an unstarted admin
	 * throws before any argument is checked. An HTP202 name server gets SERVER_VER_LOW, and check
	 * failures pass the cluster name as an extra result argument.
	 */
	public AdminResult deleteOfflineBrokerList(String clusterName, String brokerName, String raftId)
		throws RemotingException, InterruptedException, TLQClientException {
		if (isHTP202Version(false)) {
			return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
		}
		try {
			// The blank test comes before the length check, so an empty cluster name is reported
			// with its own message.
			if(Validators.isEmpty(clusterName)){
				return AdminResult.failure(400, "The clusterName is blank");
			}
			Validators.checkHtpCons(CheckType.CLUSTER_NAME_LEN,clusterName);
		}catch (TLQClientException e){
			return AdminResult.failure(400, e.getErrorMessage(), clusterName);
		}
		this.makeSureStateOK();
		return this.mQClientFactory.getMQClientAPIImpl()
			.deleteOfflineBrokerList(this.mQClientFactory.getChooseNamesrvForAdmin(), clusterName, brokerName, raftId, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Takes no arguments, so nothing is checked locally. The cluster names come from the chosen
	 * name server.
	 */
	public AdminResult fetchClusterName()
		throws InterruptedException, RemotingTimeoutException, TLQClientException, RemotingSendRequestException, RemotingConnectException{
		this.makeSureStateOK();
		return this.mQClientFactory.getMQClientAPIImpl()
			.fetchClusterName(this.mQClientFactory.getChooseNamesrvForAdmin(), this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Throws on bad input instead of returning a result, since the return type is a list. The
	 * route is looked up on the chosen name server under this admin's client id.
	 */
	public List<TopicBrokerInfo> queryTopicRouteInfo(String clusterName, String namespace, String topic)
		throws RemotingException, TLQClientException, InterruptedException{
		try {
			Validators.checkHtpCons(CheckType.CLUSTER_NAME_LEN, clusterName);
			Validators.checkDomain(namespace);
			Validators.checkTopic(topic);
		} catch (TLQClientException e) {
			throw new TLQClientException(400, e.getErrorMessage());
		}
		this.makeSureStateOK();
		TopicMapping topicMapping = TopicMapping.getTopicMapping(clusterName, namespace, topic, 1);

		TopicPublishInfo topicRouteInfoFromNameServer = this.mQClientFactory.getMQClientAPIImpl()
			.getTopicRouteInfoFromNameServer(this.mQClientFactory.getChooseNamesrvForAdmin(), this.defaultHTPAdminExt.getClientId(), topicMapping, this.defaultHTPAdminExt.getTimeoutMillis());
		// A null reply or one that is not ok yields an empty list instead of an exception.
		if(topicRouteInfoFromNameServer != null && topicRouteInfoFromNameServer.ok()){
			List<TopicBrokerInfo> topicBrokerInfos = topicRouteInfoFromNameServer.getTopicBrokerInfos();
			for(TopicBrokerInfo broker:topicBrokerInfos) {
				String ip = broker.getIp();
				// A '%' marks a network-interface suffix on the address and is cut off in place.
				// For example, 'fe80::1%eth0' becomes 'fe80::1'. The broker entries are changed in
				// place, and the same list is returned.
				if(ip.contains("%")) {
					broker.setIp(ip.split("%")[0]);
				}
			}
			return topicRouteInfoFromNameServer.getTopicBrokerInfos();
		}

		return  new ArrayList<>();
	}

	/**
	 * Takes no arguments; the namespaces come from the configured broker.
	 */
	public AdminResult fetchNamespaceFromBroker()
		throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
		this.makeSureStateOK();
		return this.mQClientFactory.getMQClientAPIImpl()
			.fetchNamespaceFromBroker(this.defaultHTPAdminExt.getBrokerAddr(), this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Follows the same order as fetchTopicListFromNameSrv: length check, state check, then blank
	 * check. Length failures carry the cluster name as an extra result argument.
	 */
	public AdminResult fetchNamespaceFromNameserver(String clusterName)
		throws RemotingException, TLQClientException, InterruptedException {
		try {
			Validators.checkHtpCons(CheckType.CLUSTER_NAME_LEN, clusterName);
		}catch (TLQClientException e){
			return AdminResult.failure(400, e.getErrorMessage(), clusterName);
		}
		this.makeSureStateOK();
		if(Validators.isEmpty(clusterName)){
			return AdminResult.failure(400, "The clusterName is blank");
		}
		return this.mQClientFactory.getMQClientAPIImpl().fetchNamespaceFromNameserver(
			this.mQClientFactory.getChooseNamesrvForAdmin(),clusterName, this.defaultHTPAdminExt.getTimeoutMillis()
		);
	}

	/**
	 * The state check comes first here, so every check in this method needs a running admin. A
	 * null password throws NullPointerException from matches, while a null user name falls into
	 * the length-failure branch.
	 */
	public AdminResult createAccountToBroker(String userName, String password)
		throws RemotingException, TLQClientException, InterruptedException {
		this.makeSureStateOK();
		// The password is tested before the user name, so a request with both wrong reports only
		// the password failure.
		if(!password.matches(ServerUtil.MM_RULE)){
			return AdminResult.failure(400,
				"The password must be 8~20 characters long, and must contain numbers, letters (not case-sensitive), and special characters!@#$%^&*._");
		}
		// length() counts UTF-16 chars. A 128-char name is sent and a 129-char name is rejected.
		if(userName != null && userName.length() <= 128){
			return this.mQClientFactory.getMQClientAPIImpl()
				.createAccountToBroker(this.defaultHTPAdminExt.getBrokerAddr(), userName, password, this.defaultHTPAdminExt.getTimeoutMillis());
		}else {
			return AdminResult.failure(400, "The account length exceeds the limit, up to a maximum of 128 bytes");
		}
	}

	/**
	 * Account-object form. It needs a broker that is not HTP202, a password that matches the rule,
	 * a name of at most 128 chars, and a non-null reply to protocol query 8012. The version from
	 * that reply is sent with the request.
	 */
	public AdminResult createAccountToBroker(BrokerAclAccount aclAccount)
		throws RemotingException, TLQClientException, InterruptedException {
		this.makeSureStateOK();
		if(isHTP202Version(true)) {
			return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
		}
		if(!aclAccount.getPassword().matches(ServerUtil.MM_RULE)){
			return AdminResult.failure(400,
				"The password must be 8~20 characters long, and must contain numbers, letters (not case-sensitive), and special characters!@#$%^&*._");
		}
		if(aclAccount.getUserName() != null && aclAccount.getUserName().length() <= 128){
			// The protocol query is made only after the password and name checks pass, so bad
			// input returns 400 without this extra call.
			CommonHeader.HtpProtocol brokerVer = this.getBrokerProtocolVersion(8012);
			if(brokerVer == null){
				return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
			}
			return this.mQClientFactory.getMQClientAPIImpl()
				.createAccountToBroker(this.defaultHTPAdminExt.getBrokerAddr(), aclAccount, brokerVer.getVersion(), this.defaultHTPAdminExt.getTimeoutMillis());
		}else {
			return AdminResult.failure(400, "The account length exceeds the limit, up to a maximum of 128 bytes");
		}
	}

	public AdminResult queryAccountInfoFromBroker() throws RemotingException, TLQClientException,InterruptedException,
		InvalidProtocolBufferException {
		this.makeSureStateOK();
		// On a non-HTP202 broker the versioned request is sent. A null version reply gives
		// SERVER_VER_LOW.
		if(!isHTP202Version(true)){
			CommonHeader.HtpProtocol brokerProVer = this.getBrokerProtocolVersion(8012);
			if(brokerProVer == null){
				return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
			}
				return this.mQClientFactory.getMQClientAPIImpl().queryAccountInfoFromBroker(this.defaultHTPAdminExt
					.getBrokerAddr(), this.defaultHTPAdminExt.getTimeoutMillis(), brokerProVer.getVersion());
		}
		// HTP202 brokers receive the request without a protocol version.
		return this.mQClientFactory.getMQClientAPIImpl()
			.queryAccountInfoFromBroker(this.defaultHTPAdminExt.getBrokerAddr(), this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * User names are forwarded without local validation; only the state is checked.
	 */
	public AdminResult deleteAccountFromBroker(List<String> userName) throws RemotingException, TLQClientException, InterruptedException {
		this.makeSureStateOK();
		return this.mQClientFactory.getMQClientAPIImpl()
			.deleteAccountFromBroker(this.defaultHTPAdminExt.getBrokerAddr(), userName, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Applies the same password-rule and 128-char name checks as createAccountToBroker to the new
	 * password and the user name.
	 */
	public AdminResult updateAccountSecret(String userName, String newPassword)
		throws RemotingException, TLQClientException, InterruptedException {
		this.makeSureStateOK();
		if(!newPassword.matches(ServerUtil.MM_RULE)){
			return AdminResult.failure(400,
				"The password must be 8~20 characters long, and must contain numbers, letters (not case-sensitive), and special characters!@#$%^&*._");
		}
		if(userName != null && userName.length() <= 128){
			return this.mQClientFactory.getMQClientAPIImpl()
				.updateAccountSecret(this.defaultHTPAdminExt.getBrokerAddr(), userName, newPassword, this.defaultHTPAdminExt.getTimeoutMillis());
		}else {
			return AdminResult.failure(400, "The account length exceeds the limit, up to a maximum of 128 bytes");
		}

	}

	/**
	 * Versioned counterpart of updateAccountSecret. It uses the same HTP202 gate, password and
	 * name checks, and protocol query 8012 as the account-object create, then calls the
	 * updateAccountSecret API overload with the account object and the version found.
	 */
	public AdminResult updateAccountInfo(BrokerAclAccount aclAccount)
		throws RemotingException, TLQClientException, InterruptedException {
		this.makeSureStateOK();
		if(isHTP202Version(true)) {
			return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
		}
		if(!aclAccount.getPassword().matches(ServerUtil.MM_RULE)){
			return AdminResult.failure(400,
				"The password must be 8~20 characters long, and must contain numbers, letters (not case-sensitive), and special characters!@#$%^&*._");
		}
		if(aclAccount.getUserName() != null && aclAccount.getUserName().length() <= 128){
			CommonHeader.HtpProtocol brokerVer = this.getBrokerProtocolVersion(8012);
			if(brokerVer == null){
				return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
			}
			return this.mQClientFactory.getMQClientAPIImpl()
				.updateAccountSecret(this.defaultHTPAdminExt.getBrokerAddr(), aclAccount, brokerVer.getVersion(), this.defaultHTPAdminExt.getTimeoutMillis());
		}else {
			return AdminResult.failure(400, "The account length exceeds the limit, up to a maximum of 128 bytes");
		}

	}

	/**
	 * Lists the broker's address whitelist. It has no arguments, so only the state is checked.
	 */
	public AdminResult whiteAddrList() throws RemotingException, TLQClientException, InterruptedException {
		this.makeSureStateOK();
		return this.mQClientFactory.getMQClientAPIImpl()
			.whiteAddrList(this.defaultHTPAdminExt.getBrokerAddr(), this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * The address is forwarded without the IP format check that createWhiteAddr applies.
	 */
	public AdminResult delWhiteAddr(String whiteAddr) throws RemotingException, TLQClientException, InterruptedException {
		this.makeSureStateOK();
		return this.mQClientFactory.getMQClientAPIImpl()
			.delWhiteAddr(this.defaultHTPAdminExt.getBrokerAddr(), whiteAddr, this.defaultHTPAdminExt.getTimeoutMillis());

	}

	/**
	 * Accepts a comma-separated list. Each part must pass at least one of the three address
	 * checks, and the first failing part is returned as the result's extra argument. Parts are
	 * split on ',' without trimming. The original string, not the split parts, is sent to the
	 * broker.
	 */
	public AdminResult createWhiteAddr(String whiteAddr)
		throws RemotingException, TLQClientException, InterruptedException {
		String[] whiteAddrs = whiteAddr.split(",");
		for(String addr : whiteAddrs){
			if(!Validators.isValidIPv4(addr) && !Validators.isValidIPv6(addr) && !Validators.isValidIPv4Comm(addr)){
				return AdminResult.failure(400, "The IP address parameter is invalid!", addr);
			}
		}
		// The format is checked before the state, so a bad address gives 400 even when the admin
		// is not running.
		this.makeSureStateOK();
		return this.mQClientFactory.getMQClientAPIImpl()
			.createWhiteAddr(this.defaultHTPAdminExt.getBrokerAddr(), whiteAddr, this.defaultHTPAdminExt.getTimeoutMillis());

	}

	/**
	 * Lists the consumer groups of one topic. groupIsExist calls the same API method to confirm a
	 * group before an offset reset.
	 */
	public AdminResult consumerGroupList(String topic, String nameSpace)
		throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
		try {
			Validators.checkTopic(topic);
			Validators.checkDomain(nameSpace);
		}catch (TLQClientException e){
			return AdminResult.failure(400, e.getErrorMessage());
		}
		this.makeSureStateOK();
		return this.mQClientFactory.getMQClientAPIImpl()
			.consumerGroupList(this.defaultHTPAdminExt.getBrokerAddr(), topic, nameSpace, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Batch form. Unlike the single form, it needs a broker that is not HTP202; that probe runs
	 * after validation and the state check.
	 */
	public AdminResult consumerGroupList(List<TopicNamespace> topicNamespaces)
		throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
		try {
			// An empty list passes validation and is sent; a null list throws from the loop.
			for(TopicNamespace topicNamespace : topicNamespaces){
				Validators.checkTopic(topicNamespace.getTopic());
				Validators.checkDomain(topicNamespace.getNamespace());
			}
		}catch (TLQClientException e){
			return AdminResult.failure(400, e.getErrorMessage());
		}
		this.makeSureStateOK();
		if(isHTP202Version(true)) {
			return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
		}
		return this.mQClientFactory.getMQClientAPIImpl()
			.consumerGroupList(this.defaultHTPAdminExt.getBrokerAddr(), topicNamespaces, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Each group name must pass the GROUP_LEN check, and the whole list goes to the broker in one
	 * call.
	 */
	public AdminResult delConsumerGroup(String topic, String nameSpace, List<String> groupNameList)
		throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
		try {
			Validators.checkTopic(topic);
			Validators.checkDomain(nameSpace);
			for(String groupName : groupNameList){
				Validators.checkHtpCons(CheckType.GROUP_LEN, groupName);
			}
		}catch (TLQClientException e){
			return AdminResult.failure(400, e.getErrorMessage());
		}
		this.makeSureStateOK();
		return this.mQClientFactory.getMQClientAPIImpl()
			.delConsumerGroup(this.defaultHTPAdminExt.getBrokerAddr(), topic, nameSpace, groupNameList, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Same checks as delConsumerGroup. The progress of all named groups is requested in one call.
	 */
	public AdminResult queryConsumerGroupProgress(String topic, String nameSpace, List<String> groupNameList)
		throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
		try {
			Validators.checkTopic(topic);
			Validators.checkDomain(nameSpace);
			for(String groupName : groupNameList){
				Validators.checkHtpCons(CheckType.GROUP_LEN, groupName);
			}
		}catch (TLQClientException e){
			return AdminResult.failure(400, e.getErrorMessage());
		}
		this.makeSureStateOK();
		return this.mQClientFactory.getMQClientAPIImpl()
			.queryConsumerGroupProgress(this.defaultHTPAdminExt.getBrokerAddr(), topic, nameSpace, groupNameList, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Validation is nested: the namespace, then each topic in it, then each of that topic's
	 * groups. The HTP202 probe comes only after the state check.
	 */
	public AdminResult queryConsumerGroupProgress(List<NsTopicGroups> nsTopicGroupsList)
		throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
		try {
			for(NsTopicGroups nsTopicGroups : nsTopicGroupsList){
				Validators.checkDomain(nsTopicGroups.getNamespace());
				// A namespace with no topics is thrown into the same catch, so it returns 400 with
				// its own message instead of being sent empty.
				if(nsTopicGroups.getTopicGroupList().isEmpty()){
					throw new TLQClientException("The specified Topic is blank",null);
				}
				for(TopicGroup topicGroup : nsTopicGroups.getTopicGroupList()){
					Validators.checkTopic(topicGroup.getTopicName());
					for(String groupName : topicGroup.getGroupName()){
						Validators.checkHtpCons(CheckType.GROUP_LEN, groupName);
					}
				}
			}
		}catch (TLQClientException e){
			return AdminResult.failure(400, e.getErrorMessage());
		}
		this.makeSureStateOK();
		if(isHTP202Version(true)) {
			return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
		}
		return this.mQClientFactory.getMQClientAPIImpl()
			.queryConsumerGroupProgress(this.defaultHTPAdminExt.getBrokerAddr(), nsTopicGroupsList, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * offset acts as a mode per the message: -1 for end, 0 for first, and a positive value for a
	 * timestamp. Only values below -1 are rejected locally.
	 */
	public AdminResult resetConsumerOffset(String topic, String nameSpace, String groupName, long offset)
				throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
		try {
			Validators.checkTopic(topic);
			Validators.checkDomain(nameSpace);
			Validators.checkHtpCons(CheckType.GROUP_LEN, groupName);
			if(offset < -1){
				throw new TLQClientException("offset only supported now '0' , '-1' ,'>0'(-1:end, 0:first, >0:timestamp)",null);
			}
		}catch (TLQClientException e){
			return AdminResult.failure(400, e.getErrorMessage());
		}
		this.makeSureStateOK();
		// Timestamp resets need a broker that is not HTP202 and whose reply to protocol query 8015
		// has version 2 or higher. For example, version 1 returns SERVER_VER_LOW and version 2
		// continues.
		if(offset>0){
			if(isHTP202Version(true)) {
				return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
			}
			CommonHeader.HtpProtocol  brokerProVer = this.getBrokerProtocolVersion(8015);
			if(brokerProVer == null){
				return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
			}
			int versionValue = brokerProVer.getVersion();
			if(versionValue<2){
				return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
			}
		}
		// The group must already be listed for this topic. groupIsExist returns either a failure
		// result to pass back or null to continue.
		AdminResult adminResult = groupIsExist(topic, nameSpace, groupName);
		if(adminResult != null){
			return adminResult;
		}
		return this.mQClientFactory.getMQClientAPIImpl()
			.resetConsumerOffset(this.defaultHTPAdminExt.getBrokerAddr(), topic, nameSpace, groupName, offset, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * type selects how param is read, per the message: -1 end, 0 first, 1 offset, 2 timestamp.
	 * Only values below -1 are rejected locally, so a type of 5 is still sent to the broker.
	 */
	public AdminResult resetConsumerOffset(String topic, String nameSpace, String groupName,
											  int type, long param, boolean isForce)
		throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException{
		try {
			Validators.checkTopic(topic);
			Validators.checkDomain(nameSpace);
			Validators.checkHtpCons(CheckType.GROUP_LEN, groupName);
			if(type < -1 ){
				throw new TLQClientException("offset only supported now '0' , '-1' ,'1', '2'(-1:end, 0:first, 1:offset, 2:timestamp)",null);
			}
		}catch (TLQClientException e){
			return AdminResult.failure(400, e.getErrorMessage());
		}
		this.makeSureStateOK();
		// Only timestamp resets (type 2) probe the broker version. Version 2 continues with a
		// warning, version 3 or higher continues silently, and isForce is sent unchanged in every
		// case.
		if(type == 2){
			if(isHTP202Version(true)) {
				return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
			}
			CommonHeader.HtpProtocol brokerProVer = this.getBrokerProtocolVersion(8015);
			if(brokerProVer == null){
				return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
			}
			int versionValue = brokerProVer.getVersion();
			if(versionValue < 2){
				return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
			}
			// 协议版本低于3的broker不支持强制重置，只打印警告
			if(versionValue<3){
				log.warn("broker version low,not support force reset! please upgrade to 2.0.2.2_sp3_01 or later.");
			}
		}

		AdminResult adminResult = groupIsExist(topic, nameSpace, groupName);
		if(adminResult != null){
			return adminResult;
		}
		return this.mQClientFactory.getMQClientAPIImpl()
			.resetConsumerOffset(this.defaultHTPAdminExt.getBrokerAddr(), topic, nameSpace, groupName,
				type, param, isForce, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Returns null when the named group is listed for the topic. Otherwise it returns a result for
	 * the caller to pass back: the list call's own failure, or CB_GROUP_NOT_EXIST when the list is
	 * empty or has no match. Names are compared with equals, so the match is exact and
	 * case-sensitive.
	 */
	@Nullable
	private AdminResult groupIsExist(String topic, String nameSpace, String groupName) throws InterruptedException,
		InvalidProtocolBufferException, RemotingException {
		AdminResult adminResult = this.mQClientFactory.getMQClientAPIImpl()
			.consumerGroupList(this.defaultHTPAdminExt.getBrokerAddr(), topic, nameSpace, this.defaultHTPAdminExt.getTimeoutMillis());
		if(!adminResult.isSuccess()){
			return adminResult;
		}
		// The data from a successful list call is read as a list of Properties, each with a
		// "groupName" key.
		List<Properties> data = (List)adminResult.getData();
		if (data.isEmpty()){
			return AdminResult.failure(ResponseCode.CB_GROUP_NOT_EXIST);
		}
		if(!data.stream().anyMatch(pro -> groupName.equals(pro.getProperty("groupName")))){
			return AdminResult.failure(ResponseCode.CB_GROUP_NOT_EXIST);
		}
		return null;
	}

	/**
	 * ServerUtil.checkBrokerConfig runs after the state check, and a rejection maps to
	 * BROKER_PARAM_VALID_FAIL before any version probe.
	 */
	public AdminResult updateBrokerConfig(Properties properties)
		throws RemotingException, InterruptedException, TLQClientException {
		this.makeSureStateOK();

		boolean b = ServerUtil.checkBrokerConfig(properties);
		if(!b){
			return AdminResult.failure(ResponseCode.BROKER_PARAM_VALID_FAIL);
		}

		// The broker probe runs on every call because it is the left operand of &&. An HTP202
		// broker is refused only when the schedule_time_check key is present; any other keys are
		// still sent to it.
		if(isHTP202Version(true) && properties.containsKey("schedule_time_check")) {
			return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
		}
		return this.mQClientFactory.getMQClientAPIImpl()
			.updateBrokerConfig(this.defaultHTPAdminExt.getBrokerAddr(), properties, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Takes no arguments; only the state is checked before the config is read from the configured
	 * broker.
	 */
	public AdminResult getBrokerConfig()
		throws RemotingException, InterruptedException, TLQClientException, InvalidProtocolBufferException {
		this.makeSureStateOK();
		return this.mQClientFactory.getMQClientAPIImpl()
			.getBrokerConfig(this.defaultHTPAdminExt.getBrokerAddr(), this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Names are validated only for HTP202 brokers, which also get a null version. Other brokers
	 * skip validation and receive version 1. The probe comes before makeSureStateOK in this method
	 * but calls it itself, so an unstarted admin throws either way.
	 */
	public AdminResult statisticsMessage(String nameSpace, List<String> topicName)
		throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
		// Stays null for HTP202 brokers; for other brokers it becomes 1 and is sent with the
		// request.
		Integer version = null;
		try {
			if(isHTP202Version(true)){
				Validators.checkDomain(nameSpace);
				for(String topic : topicName){
					Validators.checkTopic(topic);
				}
			}else {
				version = 1;
			}
		}catch (TLQClientException e){
			return AdminResult.failure(400, e.getErrorMessage());
		}
		this.makeSureStateOK();
		return this.mQClientFactory.getMQClientAPIImpl()
			.statisticsMessage(this.defaultHTPAdminExt.getBrokerAddr(), nameSpace, topicName, this.defaultHTPAdminExt.getTimeoutMillis(), version);
	}

	/**
	 * namespace and topicName are checked only when non-empty, so both may be left empty. HTP202
	 * brokers are refused before any check.
	 */
	public AdminResult statisticsScheduledMessage(String namespace, String topicName)
		throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
		try {
			if(isHTP202Version(true)){
				return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
			}
			if(Validators.isNotEmpty(namespace)) {
				Validators.checkDomain(namespace);
			}
			if(Validators.isNotEmpty(topicName)) {
					Validators.checkTopic(topicName);
			}
			// A topic is meaningful only inside a namespace. An empty namespace with a non-empty
			// topic returns 400, while the opposite case is accepted.
			if(Validators.isEmpty(namespace) && Validators.isNotEmpty(topicName)){
				return AdminResult.failure(400, "Topic with a value namespace without a value are not allowed");
			}
		}catch (TLQClientException e){
			return AdminResult.failure(400, e.getErrorMessage());
		}
		this.makeSureStateOK();
		return this.mQClientFactory.getMQClientAPIImpl()
			.statisticsScheduledMessage(this.defaultHTPAdminExt.getBrokerAddr(), namespace, topicName, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Applies the same filter rules as statisticsScheduledMessage, plus a check on num. The
	 * delivery-time range is forwarded without a local check.
	 */
	public AdminResult queryScheduledMsg(String namespace, String topicName, long startDeliveryTime, long endDeliveryTime, int num)
		throws RemotingException, TLQClientException, InterruptedException, InvalidProtocolBufferException {
		try {
			if(isHTP202Version(true)){
				return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
			}
			if(Validators.isNotEmpty(namespace)) {
				Validators.checkDomain(namespace);
			}
			if(Validators.isNotEmpty(topicName)) {
					Validators.checkTopic(topicName);
			}
			if(Validators.isEmpty(namespace) && Validators.isNotEmpty(topicName)){
				return AdminResult.failure(400, "Topic with a value namespace without a value are not allowed");
			}
			// Only negative values are rejected. For example, -1 returns 400, and 0 is forwarded.
			if(num < 0){
				throw new TLQClientException("The query num must be > 0",null);
			}
		}catch (TLQClientException e){
			return AdminResult.failure(400, e.getErrorMessage());
		}
		this.makeSureStateOK();
		return this.mQClientFactory.getMQClientAPIImpl().queryScheduledMsg(
			this.defaultHTPAdminExt.getBrokerAddr(), namespace, topicName, startDeliveryTime, endDeliveryTime, num, this.defaultHTPAdminExt.getTimeoutMillis()
		);
	}

	/**
	 * Sends the query to the broker that stored the message. The id's first two '@' fields name
	 * the cluster and broker, which are resolved to an address through the name server. The last
	 * three fields are hex numbers for the raft term, the entry index and the offset within the
	 * entry. For example, 'c1@b1@1a@ff@10' gives raftTerm 26, raftEntryIndex 255 and
	 * entryMsgOffset 16.
	 */
	public AdminResult queryMsgByServerMsgId(String serverMsgId) throws RemotingException,
		TLQClientException, InterruptedException {
		this.makeSureStateOK();
		if (serverMsgId.isEmpty()) {
			return AdminResult.failure(400, "serverMsgId cannot be empty");
		}
		String[] split = serverMsgId.split("@");
		// String.split drops trailing empty strings, so 'a@b@1@2@' has four parts and is rejected
		// here.
		if(split.length != 5){
			return AdminResult.failure(400,
				"serverMsgId format error.eg:'cluserName@brokerName@raftTerm@raftEntryIndex@entryMsgOffset'");
		}
		String clusterName = split[0];
		String brokerName = split[1];
		// A bad cluster name throws TLQClientException from this lookup instead of returning 400.
		List<BrokerClusterInfo> brokerClusterInfos = fetchBrokerListOrByClusterName(clusterName);
		List<BrokerClusterInfo> brokerList = brokerClusterInfos.stream().filter(broker -> brokerName.equals(broker.getBrokerConfigInfo().getBrokerName())).collect(Collectors.toList());
		if (brokerList.isEmpty()) {
			return AdminResult.failure(400, "serverMsgId error");
		}
		// If several listed brokers share the name, the first one in the list is used.
		String brokerAddr = brokerList.get(0).getBrokerConfigInfo().getAddress();
		// The admin's broker address is switched to the broker named in the message id for this
		// query only, and the previous address is restored afterwards.
		String previousBrokerAddr = defaultHTPAdminExt.getBrokerAddr();
		defaultHTPAdminExt.setBrokerAddr(brokerAddr);
		try {
			if (this.isHTP202Version(true)){
				return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
			}
			CommonHeader.HtpProtocol brokerVer = this.getBrokerProtocolVersion(2029);
			if(brokerVer == null){
				return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
			}
			// A non-hex field throws NumberFormatException out of the method, and the finally
			// block still restores the broker address.
			long raftTerm = Long.parseLong(split[2], 16);
			long raftEntryIndex = Long.parseLong(split[3],16);
			int entryMsgOffset = Integer.parseInt(split[4], 16);
			return this.mQClientFactory.getMQClientAPIImpl()
				.queryMsgByServerMsgId(this.defaultHTPAdminExt.getBrokerAddr(), raftTerm, raftEntryIndex, entryMsgOffset, brokerName, this.defaultHTPAdminExt.getTimeoutMillis());
		} finally {
			// The address is kept as "ip:port", and setBrokerAddr wants the "tcp://" form back.
			if (Validators.isEmpty(previousBrokerAddr)) {
				defaultHTPAdminExt.setBrokerAddrEmpty();
			} else {
				defaultHTPAdminExt.setBrokerAddr("tcp://" + previousBrokerAddr);
			}
		}
	}

	/**
	 * Creates a temporary pull consumer aimed at the configured broker, pulls up to maxNum
	 * messages starting at minOffset, and shuts the consumer down in finally even if the pull
	 * throws. It never calls makeSureStateOK, so it also works before start() by using the
	 * configured name server list.
	 */
	public PullResult queryMessageByTopicAndBroker(String nameSpace, String topicName, String clusterName,
												   int minOffset, int maxNum)
		throws RemotingException, InterruptedException, TLQClientException, IOException, TLQBrokerException {
		BrokerSelector brokerSelector = new BrokerSelector();
		String brokerAddr = this.defaultHTPAdminExt.getBrokerAddr();
		// contains is used, so any address that already holds the prefix anywhere is left
		// untouched.
		if(!brokerAddr.contains(TCP_PREFIX)){
			brokerAddr = TCP_PREFIX + brokerAddr;
		}
		brokerSelector.setBrokerAddr(brokerAddr);
		TLQPullConsumer consumer = new TLQPullConsumer();
		String nameserverAddr = getFormattedNameserverAddress();
		consumer.setNamesrvAddr(nameserverAddr);
		if(nameserverAddr.contains("%")){
			consumer.setClientIP(nameserverAddr.split(":")[0]);
		}
		consumer.subscribe(topicName);
		consumer.setNamespace(nameSpace);
		consumer.setModeType(ModeType.TOPIC);
		if(Validators.isNotEmpty(clusterName)){
			consumer.setCluster(clusterName);
		}
		consumer.setPullType(PullType.PullOffset);
		consumer.setConsumeModel(ConsumeModel.BROADCASTING);
		consumer.setConsumerGroup("DEFAULT_SYSTEM_GROUP");
		String password = defaultHTPAdminExt.getPassword();
		// When a password is configured, it is presented under the fixed user name "admin"; with
		// no password, no credentials are set.
		if(password != null){
			consumer.setUsername("admin");
			consumer.setPassword(password);
		}
		// The consumer gets a 60000 ms pull timeout and a 30000 ms connect timeout, while the pull
		// call below is given 30000 ms.
		consumer.setPullTimeoutMs(60000);
		consumer.setConnectTimeoutMills(30000);
		consumer.start();
		try {
			PullResult pull =
				consumer.pullMessage(brokerSelector, PullType.PullOffset, minOffset, maxNum,30000);
			return pull;
		} finally {
			consumer.shutdown();
		}

	}

	/**
	 * Sends one message through a throwaway producer, using the same name server address handling
	 * as the pull consumer. Any exception, checked or not, is rethrown as RuntimeException. The
	 * producer is shut down whenever it was constructed, and no admin state check is made.
	 */
	public SendResult sendTestMessage(String nameSpace, String topicName, String body, String clusterName) {
		HtpProducer producer = null;
		try{
			String nameserverAddr = getFormattedNameserverAddress();
			producer = new HtpProducer(nameserverAddr);
			initializeProducer(producer, nameserverAddr, nameSpace, clusterName);
			producer.start();
			Message msg = createMessage(topicName, body);
			return producer.send(msg, 30000L);
		} catch (Exception e) {
			throw new RuntimeException("Failed to send message", e);
		} finally {
			if (producer != null) {
				producer.shutdown();
			}
		}
	}

	/**
	 * 聚合获取地址字符串：
	 * 1. 获取nameserverAddr地址
	 * 2. 如果nameserverAddr包含'%'符号（网口信息），去掉IP中'%'及其后的部分，保留端口
	 * 3. 如果nameserverAddr不包含"tcp://"，则在每个地址前添加"tcp://"
	 *
	 * @return 格式化后的nameserver地址
	 */
	private String getFormattedNameserverAddress() {
		// 获取nameserverAddr
		String nameserverAddr = this.defaultHTPAdminExt.getNamesrvAddr();
		// Once a client instance exists, its chosen admin name server replaces the configured
		// address list.
		if (mQClientFactory != null) {
			nameserverAddr = this.mQClientFactory.getChooseNamesrvForAdmin();
		}

		// 如果包含'%'符号（网口信息），则去掉后面的部分
		if (nameserverAddr.contains("%")) {
			// 查找最后一个':'出现的位置
			int i = nameserverAddr.lastIndexOf(":");
			// 获取IP部分
			String ip = nameserverAddr.substring(0, i);
			// 获取端口部分
			String port = nameserverAddr.substring(i + 1);
			// 以'%'分割IP部分
			String[] split = ip.split("%");
			// 重新组合地址
			nameserverAddr = split[0] + ":" + port;
		}

		// 如果不包含"tcp://"前缀，则给每个地址添加前缀
		if(nameserverAddr.contains(TCP_PREFIX) == false){
			nameserverAddr = Arrays.stream(nameserverAddr.split(","))
				.map(part -> TCP_PREFIX + part)
				.collect(Collectors.joining(","));
		}

		// 返回处理后的地址
		return nameserverAddr;
	}

	/**
	 * 配置生产者的基本设置：
	 * 1. 如果nameserverAddr包含'%'符号（网口信息），设置客户端IP
	 * 2. 设置命名空间
	 * 3. 设置模式类型为主题模式
	 * 4. 如果集群名称不为空，则设置集群
	 * 5. 如果有密码，则设置用户名和密码
	 *
	 * @param producer 生产者实例
	 * @param nameserverAddr name服务地址
	 * @param nameSpace 命名空间
	 * @param clusterName 集群名称
	 */
	private void initializeProducer(HtpProducer producer, String nameserverAddr, String nameSpace, String clusterName) throws TLQClientException {
		// 如果地址包含'%'符号，设置客户端IP
		if(nameserverAddr.contains("%")){
			producer.setClientIP(nameserverAddr.split(":")[0]);
		}

		// 设置命名空间
		producer.setNamespace(nameSpace);
		// 设置为主题模式
		producer.setModeType(ModeType.TOPIC);

		// 如果集群名称不为空，设置集群
		if(Validators.isNotEmpty(clusterName)){
			producer.setCluster(clusterName);
		}

		// 从配置中获取密码
		String password = this.defaultHTPAdminExt.getPassword();
		// 如果有密码，设置用户名为"admin"并设置密码
		if(password != null){
			// Uses the same fixed "admin" user as the pull consumer; with no password, the
			// producer gets no credentials.
			producer.setUsername("admin");
			producer.setPassword(password);
		}
	}

	/**
	 * 创建并配置消息对象：
	 * 1. 创建一个新的Message对象
	 * 2. 设置消息的主题
	 * 3. 将消息内容转换为字节并设置为消息体
	 *
	 * @param topicName 消息主题名称
	 * @param body 消息内容
	 * @return 创建好的消息对象
	 */
	private Message createMessage(String topicName, String body) {
		// 创建新的消息对象
		Message msg = new Message();
		// 设置消息主题
		msg.setTopic(topicName);
		// 将消息内容转换为字节并设置为消息体
		msg.setBody(body.getBytes());
		// 返回配置好的消息对象
		return msg;
	}

	/**
	 * Asks the chosen name server rather than the broker; there are no arguments to check.
	 */
	public AdminResult getLicenseInfo()
		throws TLQClientException, RemotingException, InvalidProtocolBufferException, InterruptedException {
		this.makeSureStateOK();

		return this.mQClientFactory.getMQClientAPIImpl().getLicenseInfo(
			this.mQClientFactory.getChooseNamesrvForAdmin(),
			this.defaultHTPAdminExt.getTimeoutMillis()
		);
	}

	/**
	 * Tests whether remoteAddr can be reached through the shared client instance. The connect
	 * timeout is 1000 ms for the attempt and is set to 3000 ms after the connection call returns.
	 * If the admin was not running, this starts the client API and marks the admin RUNNING without
	 * registering the manager id, so later operations pass makeSureStateOK. Both success and
	 * failure results carry the client API object.
	 */
	public AdminResult checkLinkConnect(String remoteAddr) throws TLQClientException {
		TLQClientInstance tlqClientInstance = TLQClientManager.getInstance().getOrCreateMQClientInstance(this.defaultHTPAdminExt, this.defaultHTPAdminExt.getClientRegisterType());
		try{
			// The timeout is written to the Netty config held by the shared client instance, so it
			// applies to that instance's other connections as well.
			this.setConnectTimeoutMillis(1000,tlqClientInstance);
			if(this.serviceState != ServiceState.RUNNING){
				tlqClientInstance.getMQClientAPIImpl().start();
				this.mQClientFactory = tlqClientInstance;
				this.serviceState = ServiceState.RUNNING;
			}
			String netWorkCard = this.defaultHTPAdminExt.getNetWorkCard();
			// The address is adjusted for the configured network card before a connection is made
			// or reused.
			String realAddr = NameServerAddressUtils.nameServerAddressIP(remoteAddr,netWorkCard);
			Channel channel = tlqClientInstance.getMQClientAPIImpl().getAndCreateConnection(realAddr);
			this.setConnectTimeoutMillis(3000,tlqClientInstance);
			// A null or inactive channel returns code -1. A connect or interrupt exception returns
			// -2 with the exception's message.
			if(channel == null || ! channel.isActive()) {
				return AdminResult.failure(-1, "The connection failed", tlqClientInstance.getMQClientAPIImpl());
			}
			return AdminResult.success(tlqClientInstance.getMQClientAPIImpl());
		}catch (RemotingConnectException | InterruptedException e){
			return AdminResult.failure(-2, e.getMessage(), tlqClientInstance.getMQClientAPIImpl());
		}
	}

	/**
	 * Needs a broker that is not HTP202; there are no arguments to check.
	 */
	public AdminResult brokerResourceMoni() throws InterruptedException, RemotingException,
		TLQClientException, InvalidProtocolBufferException {
		this.makeSureStateOK();
		if(isHTP202Version(true)){
			return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
		}
		return this.mQClientFactory.getMQClientAPIImpl()
			.brokerResourceMoni(this.defaultHTPAdminExt.getBrokerAddr(), this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Here the state check and version probe come before validation, so bad entries are reported
	 * only by a running admin with a broker that is not HTP202.
	 */
	public AdminResult queryConsumerStats(List<NsTopicGroup> nsTopicGroupList)
		throws InterruptedException, RemotingException, TLQClientException{
		this.makeSureStateOK();
		if(isHTP202Version(true)){
			return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
		}
		// Each entry's namespace, topic and group are checked in that order, and the first failure
		// returns 400.
		for(NsTopicGroup nsTopicGroup : nsTopicGroupList){
			try {
				Validators.checkDomain(nsTopicGroup.getNamespace());
				Validators.checkTopic(nsTopicGroup.getTopic());
				Validators.checkHtpCons(CheckType.GROUP_LEN, nsTopicGroup.getGroup());
			}catch (TLQClientException e){
				return AdminResult.failure(400, e.getErrorMessage());
			}
		}
		return this.mQClientFactory.getMQClientAPIImpl()
			.queryConsumerStats(this.defaultHTPAdminExt.getBrokerAddr(), nsTopicGroupList, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	public AdminResult queryProducerAndConsumerClient(List<String> clientIds)
		throws InterruptedException, RemotingException, TLQClientException {
		this.makeSureStateOK();
		if(isHTP202Version(true)){
			return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
		}
		if(clientIds != null && !clientIds.isEmpty()){
			for(String clientId : clientIds){
				try {
					String afterAt = clientId.substring(clientId.indexOf("@")+1);
					Validators.checkClientId(afterAt);
				}catch (TLQClientException e){
					return AdminResult.failure(400, e.getErrorMessage());
				}
			}
		}
		return this.mQClientFactory.getMQClientAPIImpl()
			.queryProducerAndConsumerClient(this.defaultHTPAdminExt.getBrokerAddr(), clientIds, this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Needs a broker that is not HTP202 and a non-null reply to protocol query 8024, both checked
	 * before the rules are validated. A null or empty rule list returns 400.
	 */
	public AdminResult createGroupFilterRule(List<GroupFilterRule> groupFilterRuleList)
		throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
		this.makeSureStateOK();
		if(isHTP202Version(true)){
			return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
		}
		CommonHeader.HtpProtocol brokerVer = this.getBrokerProtocolVersion(8024);
		if(brokerVer == null){
			return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
		}
		if(groupFilterRuleList != null && !groupFilterRuleList.isEmpty()){
			for(GroupFilterRule groupFilterRule : groupFilterRuleList){
				try {
					// The group name is checked with checkGroup and the filter expression with
					// GROUP_FILTER_RULE; the first failure returns 400.
					Validators.checkGroup(groupFilterRule.getGroupName());
					Validators.checkHtpCons(CheckType.GROUP_FILTER_RULE, groupFilterRule.getSubExpr());
				}catch (TLQClientException e){
					return AdminResult.failure(400, e.getErrorMessage());
				}
			}
		}else{
			return AdminResult.failure(400, "The group filter rule parameter cannot be empty!");
		}

		return this.mQClientFactory.getMQClientAPIImpl()
			.createGroupFilterRule(this.defaultHTPAdminExt.getBrokerAddr(), groupFilterRuleList, this.defaultHTPAdminExt.getTimeoutMillis(), 1);
	}

	/**
	 * Uses the same version gates as createGroupFilterRule. Unlike delGroupFilterRule, it sends a
	 * null or empty name list without checks.
	 */
	public AdminResult queryGroupFilterRule(List<String> groupNameList)
		throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
		this.makeSureStateOK();
		if(isHTP202Version(true)){
			return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
		}
		CommonHeader.HtpProtocol brokerVer = this.getBrokerProtocolVersion(8024);
		if(brokerVer == null){
			return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
		}
		if(groupNameList != null && !groupNameList.isEmpty()){
			for(String groupName : groupNameList){
				try {
					Validators.checkGroup(groupName);
				}catch (TLQClientException e){
					return AdminResult.failure(400, e.getErrorMessage());
				}
			}
		}

		return this.mQClientFactory.getMQClientAPIImpl()
			.queryGroupFilterRule(this.defaultHTPAdminExt.getBrokerAddr(), groupNameList, this.defaultHTPAdminExt.getTimeoutMillis(), 1);
	}

	/**
	 * Uses the same version gates as createGroupFilterRule. A null or empty name list returns 400
	 * instead of being sent.
	 */
	public AdminResult delGroupFilterRule(List<String> groupNameList)
		throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
		this.makeSureStateOK();
		if(isHTP202Version(true)){
			return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
		}
		CommonHeader.HtpProtocol brokerVer = this.getBrokerProtocolVersion(8024);
		if(brokerVer == null){
			return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
		}
		if(groupNameList != null && !groupNameList.isEmpty()){
			for(String groupName : groupNameList){
				try {
					Validators.checkGroup(groupName);
				}catch (TLQClientException e){
					return AdminResult.failure(400, e.getErrorMessage());
				}
			}
		}else{
			return AdminResult.failure(400, "The groupName parameter cannot be empty!");
		}
		return this.mQClientFactory.getMQClientAPIImpl()
			.deleteGroupFilterRule(this.defaultHTPAdminExt.getBrokerAddr(), groupNameList, this.defaultHTPAdminExt.getTimeoutMillis(), 1);
	}

	/**
	 * The version gate checks the name server rather than the broker: it must not be HTP202 and
	 * must give a non-null reply to name server protocol query 17.
	 */
	public AdminResult queryNameserverConfig()
		throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
		this.makeSureStateOK();
		if(isHTP202Version(false)){
			return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
		}
		CommonHeader.HtpProtocol brokerVer = this.getNameSrvProtocolVersion(17);
		if(brokerVer == null){
			return AdminResult.failure(ResponseCode.SERVER_VER_LOW);
		}
		return this.mQClientFactory.getMQClientAPIImpl()
			.queryNameserverConfig(this.mQClientFactory.getChooseNamesrvForAdmin(), this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Returns the broker's protocol header for the given request code. Each caller in this class
	 * treats null as the broker not supporting that request.
	 */
	public CommonHeader.HtpProtocol getBrokerProtocolVersion(int code) {
		try{
			// Checked failures are wrapped in RuntimeException, so callers cannot catch them as
			// TLQClientException. Callers test the result for null.
			this.makeSureStateOK();
			return this.mQClientFactory.getMQClientAPIImpl().getBrokerProtocolVersion(code,this.defaultHTPAdminExt.getBrokerAddr(),this.defaultHTPAdminExt.getTimeoutMillis());
		}catch (RemotingSendRequestException| RemotingConnectException| RemotingTimeoutException|
				TLQClientException |InterruptedException e){
			throw  new RuntimeException(e);
		}
	}

	/**
	 * Name server counterpart of getBrokerProtocolVersion; its exceptions propagate unchanged
	 * instead of being wrapped.
	 */
	public CommonHeader.HtpProtocol getNameSrvProtocolVersion(int code) throws TLQClientException, RemotingException, InterruptedException {
		this.makeSureStateOK();
		return this.mQClientFactory.getMQClientAPIImpl()
			.getNameSrvProtocolVersion(code,this.mQClientFactory.getChooseNamesrvForAdmin(),this.defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * With isBroker true it probes the configured broker; with false it probes the chosen name
	 * server. It calls makeSureStateOK itself, so methods that probe before their own state check
	 * still reject an unstarted admin.
	 */
	public boolean isHTP202Version(boolean isBroker) throws TLQClientException, RemotingException, InterruptedException {
		this.makeSureStateOK();
		if (isBroker){
			return this.mQClientFactory.getMQClientAPIImpl()
				.isHTP202Broker(this.defaultHTPAdminExt.getBrokerAddr(),this.defaultHTPAdminExt.getTimeoutMillis());
		}
		return this.mQClientFactory.getMQClientAPIImpl()
			.isHTP202Nameserver(this.mQClientFactory.getChooseNamesrvForAdmin(),defaultHTPAdminExt.getTimeoutMillis());
	}

	/**
	 * Guards the remote operations. CREATE_JUST, START_FAILED and SHUTDOWN_ALREADY all throw, and
	 * the current state is included in the message.
	 */
	private void makeSureStateOK() throws TLQClientException {
		if (this.serviceState != ServiceState.RUNNING) {
			throw new TLQClientException(
				"The HTPAdmin service state not OK, " + this.serviceState, null
			);
		}
	}

	/**
	 * Read straight from the shared client instance, so mQClientFactory must already be set by
	 * start() or checkLinkConnect.
	 */
	public int getInFlightAsyncRequestsNum(){
		return this.mQClientFactory.getInFlightAsyncRequestsNum();
	}

	public int getMaxInFlightAsyncRequestsNum() {
		return this.mQClientFactory.getMaxInFlightAsyncRequestsNum();
	}

	public int getInFlightRequestsNum() {
		return this.mQClientFactory.getInFlightRequestsNum();
	}

	/**
	 * 动态设置 TLQClientInstance 的连接超时时间
	 * @param timeoutMillis 超时时间,单位:ms
	 * @param tlqClientInstance 客户端实例
	 */
	private void setConnectTimeoutMillis(int timeoutMillis, TLQClientInstance tlqClientInstance) {
		// The config object belongs to the client instance, so the new timeout applies to its
		// later connection attempts.
		NettyClientConfig nettyClientConfig = tlqClientInstance.getNettyClientConfig();
		nettyClientConfig.setConnectTimeoutMillis(timeoutMillis);
	}

	/**
	 * Reads the stored consume offset for the group on the given broker entry through a new
	 * LocalFileOffsetStore built over the shared client instance, using READ_FROM_STORE.
	 */
	public MessageOffset fetchConsumeOffset(TopicBrokerInfo tb, String groupName) throws TLQClientException {
		this.makeSureStateOK();
		LocalFileOffsetStore offsetStore = new LocalFileOffsetStore(mQClientFactory, groupName);
		return offsetStore.readOffset(tb, ReadOffsetType.READ_FROM_STORE);
	}
}
