/*
 * Holds one client's settings: name-server and broker addresses, identity, heartbeat and retry
 * intervals, reconnect counts, credentials and TLS options. Defaults come from field initializers
 * and the constructor. Some setters validate or clamp their input, while others store it as given.
 * The address setters and setClientIP share netWorkCard: the first address setter that finds it
 * blank fills it, and later address resolutions reuse it. The two resetClientConfig overloads
 * overwrite a set of fields in place, taking them either from file content (only in mode "1") or
 * from another ClientConfig.
 */
package com.pelbevia.v2.client.config;

import com.pelbevia.v2.client.common.ClientType;
import com.pelbevia.v2.client.common.NameServerAddressUtils;
import com.pelbevia.v2.client.common.SystemConfig;
import com.pelbevia.v2.client.common.UtilAll;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.remoting.common.RemotingUtil;
import com.pelbevia.v2.client.remoting.netty.ProtocolType;
import com.pelbevia.v2.client.remoting.protocol.RemotingCommand;
import com.pelbevia.v2.client.remoting.tls.TlsSystemConfig;
import com.pelbevia.v2.client.utils.MessageIdUtils;
import com.pelbevia.v2.client.utils.Validators;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;

import java.util.Properties;

public class ClientConfig {
	
	/**
	 * Also acts as a floor in setConnectTimeoutMills: a request for 1000 is stored as 3000.
	 */
	private static final int DEFAULT_CONNECT_TIME_OUT_MILLS = 3000;
	
	private static Logger log = LoggerFactory.getLogger(ClientConfig.class);
	
	/**
	 * 配置文件中生效的工作模式
	 */
	private static final String configMode = "1";
	
	
	private boolean enbaleRouteRetry = true;
	
    /**
	 * @deprecated 未启用的参数，为保证兼容部分设定
	 */
    @Deprecated
	public boolean isEnbaleRouteRetry() {
		return enbaleRouteRetry;
	}

    /**
	 * @deprecated 未启用的参数，为保证兼容部分设定
	 */
    @Deprecated
	public void setEnbaleRouteRetry(boolean enbaleRouteRetry) {
		this.enbaleRouteRetry = enbaleRouteRetry;
	}

	/**
	 * 消息消费的ip地址，如果主机有多个地址，可以指定
	 */
    private String netWorkCard;
    /**
     * Name server服务的服务列表
     */
	private String namesrvAddr;
    /**
     * Broker服务列表
     */
	private String brokerAddr;
	/**
	 * 指定某一个域
	 */
	private String domain;
	/**
	 * 是否为代理模式，0：普通模式；1：代理模式；
	 */
	private int userProxy = 0;
	/**
	 * 客户端IP地址
	 */
	private String clientIP = RemotingUtil.getLocalAddress();

	/**
	 * Defaults to the JVM's available processor count when the object is built, for example 8 on
	 * an eight-core host.
	 */
	private int clientCallbackExecutorThreads = Runtime.getRuntime().availableProcessors();

	/**
	 * 文件路径
	 */
	private String configPath;
	/**
	 * 客户端标识
	 */
	private String clientId;
	/**
	 * 集群
	 */
	private String cluster = "defaultCluster";
	/**
	 * 连接协议类型
	 */
	private ProtocolType protocolType = ProtocolType.TCP;
	/**
	 * 客户端类型
	 */
	private ClientType clientType = ClientType.HEAVY;
	/**
	 * 客户端的主动心跳间隔
	 */
	private int heartbeatWorkInterval = 1000 * 45;
	/**
	 * 客户端对manager的管理器产生心跳包的时间间隔
	 */
	private int heartbeatManagerInterval = 1000 * 60;
	/**
	 * @deprecated 未启用的参数，为保证兼容部分设定
	 */
    @Deprecated
	private int heartbeatTopicUpdateInterval = 1000 * 60 * 15;
	/**
	 * 更新订阅信息的时间间隔
	 */
	private int updateSubscriptionInterval = 1000 * 80;
	
	private boolean allowCreateTopicDelayed = true;
	
	/**
	 * 连接超时
	 */
	private long connectTimeoutMills = DEFAULT_CONNECT_TIME_OUT_MILLS;
	
	/**
	 * 消息发送失败重复次数
	 */
	private int retryTimesWhenSendFailed = 2;

	/**
	 * Boxed rather than int, so resetClientConfig can store a null taken from file content without
	 * unboxing it.
	 */
	private Integer managerReconnectCount = 2;

	private Integer brokerReconnectCount = 2;


	private long pullTimeDelayMillsWhenException = 1000;
	
	private long waitInterval = 20000;
	
	private long initialDelay = 2000;
	/**
	 * @deprecated 未启用的参数，为保证兼容部分设定
	 */
    @Deprecated
	private boolean checkFileMD5 = false;
	/**
	 * 用户名
	 */
    private String username;
    /**
	 * 密码
	 */
    private String password;
    
    private boolean authorityIntercept = true;
    
    private long authorityFaultTime = 1000 * 30;

    /**
     * Defaults to 4. Its setter raises any value below 1 to 1.
     */
    private Integer brokerRouteReconnectCount = 4;

    private int brokerRouteManagerInterval = 1000;
    
    private int persistConsumerOffsetInterval = 5000;
    
    private boolean messageIdAutoGeneration = true;
    
    /**
     * The default of -1 is set by the initializer, so it never passes through the validation in
     * setMaxReconsumeTimes.
     */
    private int maxReconsumeTimes = -1;
    
    private String deadLetterTopic;
    private boolean topicDiffusion = true;
    private boolean attr2map = true;

    //是否启用加密通道模式
    private boolean useTLS = TlsSystemConfig.tlsEnable;
    

    //加密文件配置
    public final static String HTP_SSL_CERTIFICATE = "HTP_SSL_CERTIFICATE";
    /**
     * These names are the keys looked up in sslProperties for certificate, key, CA and password
     * entries.
     */
    public final static String HTP_SSL_CERTIFICATE_KEY = "HTP_SSL_CERTIFICATE_KEY";
    public final static String HTP_SSL_VERIFY_SERVER = "HTP_SSL_VERIFY_SERVER";
    public final static String HTP_SSL_CA_CERTIFICATE = "HTP_SSL_CA_CERTIFICATE";
    public final static String HTP_SSL_SIGNATURE_CERTIFICATE = "HTP_SSL_SIGNATURE_CERTIFICATE";
    public final static String HTP_SSL_SIGNATURE_CERTIFICATE_KEY = "HTP_SSL_SIGNATURE_CERTIFICATE_KEY";
    public final static String HTP_SSL_CERTIFICATE_PASSWORD = "HTP_SSL_CERTIFICATE_PASSWORD";
    public final static String HTP_SSL_SIGNATURE_CERTIFICATE_PASSWORD = "HTP_SSL_SIGNATURE_CERTIFICATE_PASSWORD";

    /**
     * Setting this through setSslProperties also forces useTLS to true.
     */
    private Properties sslProperties;

    // 是否开启固定Broker心跳
    private boolean fixedBrokerHeartbeat = true;

	/**
	 * Generates a random client ID using the message-ID length limit and sets the default domain.
	 * Both can be replaced later by setters or by resetClientConfig.
	 */
	public ClientConfig() {
        this.clientId = MessageIdUtils.getRandomUUID(SystemConfig.TLQ9_MAX_MSG_ID_LEN);
        this.domain =  "defaultNameSpace";
    }
	/**
	 * Joins the current clientIP and clientId with an at sign, for example host@id. Changing
	 * either value changes later results.
	 */
	public String buildMQClientId() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClientIP());
        sb.append("@");
        sb.append(this.getClientId());
        return sb.toString();
    }

	public ProtocolType getProtocolType() {
		return protocolType;
	}

	public void setProtocolType(ProtocolType protocolType) {
		this.protocolType = protocolType;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getCluster() {
		return cluster;
	}

	public void setCluster(String cluster) {
		this.cluster = cluster;
	}

	public String getClientIP() {
		return clientIP;
	}

	public ClientType getClientType() {
		return clientType;
	}

	public void setClientType(ClientType clientType) {
		this.clientType = clientType;
	}

	/**
	 * checkClientIP may throw before anything is stored, leaving both fields unchanged. If it
	 * returns a blank network name, the existing netWorkCard is kept. The IP itself is stored
	 * exactly as passed, not as normalised by the check.
	 */
	public void setClientIP(String clientIP) throws TLQClientException {
	    String network = NameServerAddressUtils.checkClientIP(clientIP);
	    netWorkCard = UtilAll.isBlank(network) ?  netWorkCard : network;
		this.clientIP = clientIP;
	}
	
	/**
	 * Applies file content only when the content is non-null and its mode equals "1"; otherwise
	 * nothing changes and this object is returned as is. updateTime is taken as seconds, so 45
	 * becomes a 45000 heartbeat interval. Fields are set in order, so if the manager address is
	 * rejected, the heartbeat interval has already changed while the later fields keep their old
	 * values. A null updateTime or resend count throws on unboxing.
	 */
	public ClientConfig resetClientConfig(ClientConfigContent content) throws TLQClientException {
		if (content != null && ClientConfig.configMode.equals(content.getConfigMode())) {
			this.heartbeatWorkInterval = content.getUpdateTime() * 1000;
			this.setNamesrvAddrAndProtocolType(content.getManagerAddress());
			this.retryTimesWhenSendFailed = content.getMessageRepeatSendCount();
			this.managerReconnectCount = content.getManagerReconnectCount();
			this.brokerReconnectCount = content.getBrokerReconnectCount();
			this.clientId = content.getClientID();
		}
		return this;
	}

	/**
	 * Copies identity, network card, heartbeat, retry, reconnect, protocol, domain, cluster,
	 * credentials, name-server address, dead-letter and TLS fields from cc. clientIP, brokerAddr
	 * and the other intervals keep this object's values. namesrvAddr is copied without
	 * re-resolving it, and sslProperties ends up as the same Properties object in both configs.
	 */
	public void resetClientConfig(final ClientConfig cc) {
		this.clientId = cc.getClientId();
		this.netWorkCard = cc.getNetWorkCard();
		this.heartbeatWorkInterval = cc.getHeartbeatWorkInterval();
		this.retryTimesWhenSendFailed = cc.getRetryTimesWhenSendFailed();
		this.managerReconnectCount = cc.getManagerReconnectCount();
		this.brokerReconnectCount = cc.getBrokerReconnectCount();
		this.protocolType = cc.getProtocolType();
		this.domain = cc.getDomain();
		this.cluster = cc.getCluster();
		this.username = cc.getUsername();
		this.password = cc.getPassword();
		this.namesrvAddr = cc.getNamesrvAddr();

		this.deadLetterTopic = cc.getDeadLetterTopic();
		this.maxReconsumeTimes = cc.getMaxReconsumeTimes();

		this.useTLS = cc.isUseTLS();
		this.sslProperties = cc.getSslProperties();

	}

	public ClientConfig getClientConfig() {
		return this;
	}

	public Integer getManagerReconnectCount() {
		return managerReconnectCount;
	}

	public void setManagerReconnectCount(Integer managerReconnectCount) {
		this.managerReconnectCount = managerReconnectCount;
	}

	public Integer getBrokerReconnectCount() {
		return brokerReconnectCount;
	}

	public void setBrokerReconnectCount(Integer brokerReconnectCount) {
		this.brokerReconnectCount = brokerReconnectCount;
	}

	/*用户代理设置*/
	public int getUserProxy() {
		return userProxy;
	}

	/**
	 * The value is checked in its string form by Validators.checkPersistence. The error message
	 * allows 0 for normal mode and 1 for proxy mode, and a rejected value leaves the field
	 * unchanged.
	 */
	public void setUserProxy(int userProxy) {
		if (!Validators.checkPersistence(String.valueOf(userProxy))) {
			throw new IllegalArgumentException("Parameter Exception! [0:Normal node 1: Agent node]");
		}
		this.userProxy = userProxy;
	}

	public String getConfigPath() {
		return configPath;
	}

	public void setConfigPath(String configPath) {
		this.configPath = configPath;
	}

	public String getBrokerAddr() {
		return brokerAddr;
	}

	public void setBrokerAddr(String brokerAddr) throws TLQClientException {
		this.setBrokerAddrAndProtocolType(brokerAddr);
	}

	public String getNetWorkCard() {
		return netWorkCard;
	}

	/**
	 * Accepts only the tcp scheme, in any letter case. A missing or different scheme throws before
	 * any field changes. If netWorkCard is still blank, it is filled first, so that
	 * nameServerAddressIP resolves the address against that card.
	 */
	private void setBrokerAddrAndProtocolType(String brokerAddr) throws TLQClientException {
		String protocolType = NameServerAddressUtils.getProtocolType(brokerAddr);
		if ("tcp".equalsIgnoreCase(protocolType)) {
			this.protocolType = ProtocolType.TCP;

			if (UtilAll.isBlank(netWorkCard)) {
				this.netWorkCard = NameServerAddressUtils.getWorkCard(null);
			}

			this.brokerAddr = NameServerAddressUtils.nameServerAddressIP(brokerAddr, netWorkCard);
			// currently, only support tcp
		} else {
			throw new TLQClientException("Nameserver address format error, format: [tcp://ip:port] or [tcp://hostname:port]!", null);
		}
	}

	public String getNamesrvAddr() {
		return namesrvAddr;
	}

	public void setNamesrvAddr(String namesrvAddr) throws TLQClientException {
		this.setNamesrvAddrAndProtocolType(namesrvAddr);
	}


	/**
	 * Works like setBrokerAddrAndProtocolType but stores namesrvAddr. Because both can fill
	 * netWorkCard, whichever runs first picks the card that the other then reuses.
	 */
	private void setNamesrvAddrAndProtocolType(String namesrvAddr) throws TLQClientException {
        String protocolType = NameServerAddressUtils.getProtocolType(namesrvAddr);
		if ("tcp".equalsIgnoreCase(protocolType)) {
		    this.protocolType = ProtocolType.TCP;

			if (UtilAll.isBlank(netWorkCard)) {
				this.netWorkCard = NameServerAddressUtils.getWorkCard(null);
			}

			this.namesrvAddr = NameServerAddressUtils.nameServerAddressIP(namesrvAddr, netWorkCard);
			// currently, only support tcp
		} else {
			throw new TLQClientException("Nameserver address format error, format: [tcp://ip:port] or [tcp://hostname:port]!", null);
		}
	}

	public int getClientCallbackExecutorThreads() {
		return clientCallbackExecutorThreads;
	}

	public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
		this.clientCallbackExecutorThreads = clientCallbackExecutorThreads;
	}


	public long getPullTimeDelayMillsWhenException() {
		return pullTimeDelayMillsWhenException;
	}

	/**
	 * Protected, like several setters below, so only subclasses and code in the same package can
	 * change this value.
	 */
	protected void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
		this.pullTimeDelayMillsWhenException = pullTimeDelayMillsWhenException;
	}


	@Deprecated
	public String getDomain() {
		return domain;
	}

	/**
	 * The domain is validated before it is assigned, so an invalid name throws and leaves the
	 * previous domain in place.
	 */
	@Deprecated
	public void setDomain(String domain) throws TLQClientException {
        Validators.checkDomain(domain);
		this.domain = domain;
	}

	public int getHeartbeatWorkInterval() {
		return heartbeatWorkInterval;
	}

	public void setHeartbeatWorkInterval(int heartbeatWorkInterval) {
		this.heartbeatWorkInterval = heartbeatWorkInterval;
	}

	public int getHeartbeatManagerInterval() {
		return heartbeatManagerInterval;
	}

	public void setHeartbeatManagerInterval(int heartbeatManagerInterval) {
		this.heartbeatManagerInterval = heartbeatManagerInterval;
	}

	@Deprecated
	public int getHeartbeatTopicUpdateInterval() {
		return heartbeatTopicUpdateInterval;
	}

	@Deprecated
	public void setHeartbeatTopicUpdateInterval(int heartbeatTopicUpdateInterval) {
		this.heartbeatTopicUpdateInterval = heartbeatTopicUpdateInterval;
	}

	public int getUpdateSubscriptionInterval() {
		return updateSubscriptionInterval;
	}

	protected void setUpdateSubscriptionInterval(int updateSubscriptionInterval) {
		this.updateSubscriptionInterval = updateSubscriptionInterval;
	}

	public boolean isAllowCreateTopicDelayed() {
		return allowCreateTopicDelayed;
	}

	protected void setAllowCreateTopicDelayed(boolean allowCreateTopicDelayed) {
		this.allowCreateTopicDelayed = allowCreateTopicDelayed;
	}

	public int getRetryTimesWhenSendFailed() {
		return retryTimesWhenSendFailed;
	}

	protected void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
		this.retryTimesWhenSendFailed = retryTimesWhenSendFailed;
	}

	/**
     * @deprecated 未启用的参数，为保证兼容部分设定
     */
    @Deprecated
	public boolean isCheckFileMD5() {
		return checkFileMD5;
	}

	@Deprecated
	public void setCheckFileMD5(boolean checkFileMD5) {
		this.checkFileMD5 = checkFileMD5;
	}

	public long getConnectTimeoutMills() {
		return connectTimeoutMills;
	}

	public void setConnectTimeoutMills(long connectTimeoutMills) {
		// Values below the default are raised to it, so 1000 becomes 3000 while 5000 stays 5000.
		this.connectTimeoutMills = Math.max(connectTimeoutMills, DEFAULT_CONNECT_TIME_OUT_MILLS);
	}
	
	public void setUsername(String username) {
		this.username = username;
	}

	
	public String getUsername() {
		return username;
	}

	
	public String getPassword() {
		return password;
	}

	
	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getBrokerRouteReconnectCount() {
		return brokerRouteReconnectCount;
	}

	/**
	 * Clamps to at least 1: 0 or -3 is stored as 1, and 5 is stored as 5. A null argument throws
	 * on unboxing at the first comparison.
	 */
	public void setBrokerRouteReconnectCount(Integer brokerRouteReconnectCount) {
		if (brokerRouteReconnectCount < 1) {
			this.brokerRouteReconnectCount = 1;
		}
		if (brokerRouteReconnectCount >= 1) {
			this.brokerRouteReconnectCount = brokerRouteReconnectCount;
		}
	}

	public int getBrokerRouteManagerInterval() {
		return brokerRouteManagerInterval;
	}

	
	public void setBrokerRouteManagerInterval(int brokerRouteManagerInterval) {
		this.brokerRouteManagerInterval = brokerRouteManagerInterval;
	}

	
	public int getPersistConsumerOffsetInterval() {
		return persistConsumerOffsetInterval;
	}

	
	public void setPersistConsumerOffsetInterval(int persistConsumerOffsetInterval) {
		this.persistConsumerOffsetInterval = persistConsumerOffsetInterval;
	}

	public boolean isMessageIdAutoGeneration() {
		return messageIdAutoGeneration;
	}
	
	protected void setMessageIdAutoGeneration(boolean messageIdAutoGeneration) {
		this.messageIdAutoGeneration = messageIdAutoGeneration;
	}

	public int getMaxReconsumeTimes() {
		return maxReconsumeTimes;
	}

	/**
	 * Throws IllegalArgumentException when Validators rejects the value, and the field keeps its
	 * previous value.
	 */
	protected void setMaxReconsumeTimes(int maxReconsumeTimes) {
		if(!Validators.checkMaxReconsumeTimes(maxReconsumeTimes)) {
			throw new IllegalArgumentException("Parameter exception! 【 Maximum retry times cannot be greater than 32】");
		}
		this.maxReconsumeTimes = maxReconsumeTimes;
	}

	public String getDeadLetterTopic() {
		return deadLetterTopic;
	}

	protected void setDeadLetterTopic(String deadLetterTopic) {
		this.deadLetterTopic = deadLetterTopic;
	}
	
	/**
	 * Alias for setDomain, with the same validation and exception.
	 */
	public void setNamespace(String namespace) throws TLQClientException {
		this.setDomain(namespace);
	}

	public boolean getTopicDiffusion() {
		return topicDiffusion;
	}

	protected void setTopicDiffusion(boolean topicDiffusion) {
		this.topicDiffusion = topicDiffusion;
	}

	public boolean getAttr2map() {
		return attr2map;
	}

	protected void setAttr2map(boolean attr2map) {
		this.attr2map = attr2map;
	}

	/**
	 * Clears the address to an empty string, not null, and leaves netWorkCard and protocolType as
	 * they are.
	 */
	public void setBrokerAddrEmpty() {
		this.brokerAddr = "";
	}

	public void setNameserverAddrEmpty() {
		this.namesrvAddr = "";
	}

	public long getWaitInterval() {
		return waitInterval;
	}

	public void setWaitInterval(long waitInterval) {
		this.waitInterval = waitInterval;
	}

	public long getInitialDelay() {
		return initialDelay;
	}

	public void setInitialDelay(long initialDelay) {
		this.initialDelay = initialDelay;
	}
	
	/**
	 * Writes the starting value through RemotingCommand's static request-ID accessor rather than
	 * into any field of this config.
	 */
	public void setInitialRequestIdValue(int id) {
		RemotingCommand.getRequestId().set(id);
	}

	public boolean getAuthorityIntercept() {
		return authorityIntercept;
	}

	public void setAuthorityIntercept(boolean authorityIntercept) {
		this.authorityIntercept = authorityIntercept;
	}

	public long getAuthorityFaultTime() {
		return authorityFaultTime;
	}

	public void setAuthorityFaultTime(long authorityFaultTime) {
		this.authorityFaultTime = authorityFaultTime;
	}

	public boolean isUseTLS() {
		return useTLS;
	}

	public Properties getSslProperties() {
		return sslProperties;
	}

	/**
	 * Any call, even one with null, switches useTLS on. No setter in this class switches it back
	 * off.
	 */
	public void setSslProperties(Properties properties) {
		this.useTLS = true;
		this.sslProperties = properties;
	}

	public boolean isFixedBrokerHeartbeat() {
		return fixedBrokerHeartbeat;
	}

	/**
	 * One-way switch: this class has no method that turns the fixed broker heartbeat back on.
	 */
	public void closeFixedBrokerHeartbeat() {
		this.fixedBrokerHeartbeat = false;
	}

	/**
	 * The password is always printed as asterisks, but the username and the other fields are
	 * printed as they are.
	 */
	@Override
	public String toString() {
		return "ClientConfig{" +
				"namesrvAddr='" + namesrvAddr + '\'' +
				", domain='" + domain + '\'' +
				", userProxy=" + userProxy +
				", clientIP='" + clientIP + '\'' +
				", clientCallbackExecutorThreads=" + clientCallbackExecutorThreads +
				", configPath='" + configPath + '\'' +
				", clientId='" + clientId + '\'' +
				", protocolType=" + protocolType +
				", clientType=" + clientType +
				", heartbeatWorkInterval=" + heartbeatWorkInterval +
				", heartbeatManagerInterval=" + heartbeatManagerInterval +
				", heartbeatTopicUpdateInterval=" + heartbeatTopicUpdateInterval +
				", connectTimeoutMills=" + connectTimeoutMills +
				", retryTimesWhenSendFailed=" + retryTimesWhenSendFailed +
				", managerReconnectCount=" + managerReconnectCount +
				", brokerReconnectCount=" + brokerReconnectCount +
				", pullTimeDelayMillsWhenException=" + pullTimeDelayMillsWhenException +
				", checkFileMD5=" + checkFileMD5 +
				", username='" + username + '\'' +
				", password='" + "******" + '\'' +
				", brokerRouteReconnectCount=" + brokerRouteReconnectCount +
				", brokerRouteManagerInterval=" + brokerRouteManagerInterval +
				", maxReconsumeTimes=" + maxReconsumeTimes +
				", deadLetterTopic=" + deadLetterTopic +
				'}';
	}
}
