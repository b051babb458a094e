package com.pelbevia.client.config;

import com.pelbevia.client.common.ClientType;
import com.pelbevia.client.common.NameServerAddressUtils;
import com.pelbevia.client.common.SystemConfig;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.common.RemotingUtil;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.utils.MessageIdUtils;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 客户端配置类
 * 包括管理节点服务地址，域名，用户代理，客户端id，客户端IP，客户端类型
 * 等一系列配置信息。
 */
public class ClientConfig {

    /**
     * Floor for connectTimeoutMills: setConnectTimeoutMills never stores a value below it.
     */
    public static final int DEFAULT_CONNECT_TIME_OUT_MILLS = 3000;

    /**
     * Logs each rejection in setNamesrvAddrAndProtocolType just before the exception is thrown.
     */
    private static Logger log = LoggerFactory.getLogger(ClientConfig.class);
    /**
     * resetClientConfig(ClientConfigContent) applies a content only when its config mode equals
     * this value; any other mode returns this config unchanged.
     */
    private static final String configMode = "1";

    private boolean enbaleRouteRetry = true;



    public boolean isEnbaleRouteRetry() {
        return enbaleRouteRetry;
    }

    public void setEnbaleRouteRetry(boolean enbaleRouteRetry) {
        this.enbaleRouteRetry = enbaleRouteRetry;
    }
    /**
     * 管理节点服务地址
     * */
    private String namesrvAddr ;

    /**
     * 域名
     * */
    private String domain;


    /**
     * 用户代理
     * 0:普通节点  1：代理节点
     * */
    private int userProxy = 0;

    /**
     * client机器IP
     * */
    private String clientIP = RemotingUtil.getLocalAddress();

    /**
     * Read once per instance at construction, e.g. 8 on a JVM that reports 8 processors.
     */
    private int clientCallbackExecutorThreads = Runtime.getRuntime().availableProcessors();

    private String configPath;
    /**
     * 客户端id
     * */
    private String clientId ;

    /**
     * 协议类型
     * */
    private ProtocolType protocolType = ProtocolType.TCP;

    /**
     * 客户端类型
     * */
    private  ClientType clientType= ClientType.HEAVY;


    /**
     * 工作线程心跳时间间隔 默认30秒
     */
    private int heartbeatWorkInterval =30 * 1000;

    /**
     * 管理线程心跳时间间隔 默认30秒
     */
    private int heartbeatManagerInterval =30 * 1000;

    /**
     *更新订阅时间间隔 默认30秒
     */
    private int updateSubscriptionInterval =30 * 1000;

    /**
     *允许延迟创建主题
     */
    private boolean allowCreateTopicDelayed =false;

    /**
     * 订阅信息上传时间间隔 默认15分钟
     */
    private int heartbeatTopicUpdateInterval =15 * 60 * 1000;

    /**
     * 连接超时时间 默认3秒
     */
    private  long connectTimeoutMills = 3000L;

    /**
     * 发送消息失败重试次数
     */
    private  int retryTimesWhenSendFailed = 2;

    /**
     * 管理地址重连次数
     */
    private  Integer managerReconnectCount =2;

    /**
     * broker地址重连次数
     */
    private  Integer brokerReconnectCount =2;



    /**
     * 异常时拉去时间延时
     */
    private  long pullTimeDelayMillsWhenException = 1000;

    /**
     * 是否开启文件MD5校验
     */
    private  boolean checkFileMD5 = false;


    /**
     * 认证用户名
     */
    private  String username;

    /**
     * 认证密码
     */
    private  String password;

    /**
     * 路由失败重连次数（发送，拉取，管理信息拉取）
     */
    private  Integer brokerRouteReconnectCount =4;

    /**
     * 路由失败重连间隔
     */
    private  int brokerRouteManagerInterval = 1000;

    /**
     * 消息消费的ip地址，如果主机有多个地址，可以指定
     */
    private String netWorkCard;

    /**
     * Broker服务列表
     */
    private String brokerAddr;

    /**
     * 集群
     */
    private String cluster = "defaultCluster";

    private long waitInterval = 20000;

    private boolean authorityIntercept = true;

    /**
     * 1000 * 30 = 30000. The class has only a getter for this field, so it keeps that value.
     */
    private long authorityFaultTime = 1000 * 30;

    /**
     * The class has only a getter for this field, so it stays 5000.
     */
    private int persistConsumerOffsetInterval = 5000;

    private boolean messageIdAutoGeneration = true;

    /**
     * Stays -1 until setMaxReconsumeTimes is called; the default itself never goes through
     * validation.
     */
    private int maxReconsumeTimes = -1;

    private String deadLetterTopic;

    private boolean topicDiffusion = true;

    private boolean attr2map = true;

    /**
     * Setters of the configuration keys a subclass handles; see loadConfigHandlers.
     */
    private final Map<String, ConfigHandler> configHandlers = new HashMap<>();

    /**
     * Every new instance starts with a generated clientId; setClientId or either resetClientConfig
     * can replace it later.
     */
    public ClientConfig(){
        this.clientId = MessageIdUtils.generateNumber();
    }


    /**
     * 自定义认证构造clientId
     * @return
     */
    public String buildMQClientId() {
        // Builds a fresh random id with TLQ9_MAX_CLIENT_ID_LEN (8) as the length argument. The
        // result is not stored in clientId.
        return MessageIdUtils.getRandomUUID(SystemConfig.TLQ9_MAX_CLIENT_ID_LEN);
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

    public String getClientIP() {
        return clientIP;
    }

    public ClientType getClientType() {
        return clientType;
    }

    public void setClientType(ClientType clientType) {
        this.clientType = clientType;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public ClientConfig resetClientConfig(final ClientConfigContent clientConfigContent) throws TLQClientException {

        // A null content is ignored, and the method returns this unchanged.
        if (clientConfigContent != null ) {
            if (!configMode.equals(clientConfigContent.getConfigMode()))
                return this;

            // The update time is read as seconds and stored as milliseconds: 30 becomes 30000. It
            // is written before the address is parsed, so if parsing throws, this interval has
            // already changed while the retry counts and clientId keep their old values.
            this.heartbeatWorkInterval = clientConfigContent.getUpdateTime()*1000;
            setNamesrvAddrAndProtocolType(clientConfigContent.getManagerAddress());
            this.retryTimesWhenSendFailed=clientConfigContent.getMessageRepeatSendCount();
            this.managerReconnectCount = clientConfigContent.getManagerReconnectCount();
            this.brokerReconnectCount=clientConfigContent.getBrokerReconnectCount();
            // The content's id replaces the one generated in the constructor.
            this.clientId=clientConfigContent.getClientID();
        }

        return this;
    }

    public ClientConfig getClientConfig(){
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

    public  int  getUserProxy(){
        return userProxy;
    }

    public void setUserProxy(int userProxy) throws IllegalArgumentException {

        // The value is checked as text through Validators.checkPersistence; the error message
        // names 0 (ordinary node) and 1 (proxy node) as the expected values.
        if(!Validators.checkPersistence(String.valueOf(userProxy))){
            throw new IllegalArgumentException("参数异常！【0:普通节点 1：代理节点】");
        }
        this.userProxy = userProxy;
    }

    public String getConfigPath() {
        return configPath;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public String getNamesrvAddr() {
        return namesrvAddr;
    }

    public void setNamesrvAddr(String namesrvAddr) throws TLQClientException {
        // Goes through the parser below, so the stored address has no scheme, and protocolType
        // changes as a side effect.
        setNamesrvAddrAndProtocolType(namesrvAddr);
    }


    private void setNamesrvAddrAndProtocolType(String namesrvAddr) throws TLQClientException {
        String regex = "(?i)(tcp)|(udp)";
        if (Validators.isEmpty(namesrvAddr)){
            log.error("管理节点地址不能为空!");
            throw new TLQClientException("管理节点地址不能为空!", null);
        }

        String[] item = namesrvAddr.split("//");
        if (item == null || item.length != 2){
            log.error("管理节点地址格式错误,格式:[tcp://ip:port]!");
            throw new TLQClientException("管理节点地址格式错误,格式:[tcp://ip:port]!", null);
        }

        String prefix = item[0];
        String suffix = item[1];
        if (Validators.isEmpty(prefix) ||
                Validators.isEmpty(suffix)){
            log.error("管理节点地址格式错误,格式:[tcp://ip:port]!");
            throw new TLQClientException("管理节点地址格式错误,格式:[tcp://ip:port]!", null);
        }
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(prefix);
        // find() looks for tcp or udp anywhere in the prefix, ignoring case, instead of requiring
        // the whole prefix to match.
        boolean flag = matcher.find();
        if (!flag){
            log.error("管理节点地址格式错误,格式:[tcp://ip:port]!");
            throw new TLQClientException("管理节点地址格式错误,格式:[tcp://ip:port]!", null);
        }

        // 去掉前缀末尾的 ':'
        prefix = prefix.substring(0,prefix.length()-1);
        // After the trailing character is dropped, only exactly tcp (in any case) selects TCP.
        // Every other prefix that passed find(), e.g. "UDP", selects UDP.
        if (prefix.equalsIgnoreCase("tcp")){
            this.protocolType = ProtocolType.TCP;
        }else {
            this.protocolType = ProtocolType.UDP;
        }
        // Only host:port is kept; the scheme survives solely as protocolType.
        this.namesrvAddr = suffix;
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

    public void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
        this.pullTimeDelayMillsWhenException = pullTimeDelayMillsWhenException;
    }

    public String getDomain() {
        return domain;
    }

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


    public int getHeartbeatTopicUpdateInterval() {
        return heartbeatTopicUpdateInterval;
    }

    public void setHeartbeatTopicUpdateInterval(int heartbeatTopicUpdateInterval) {
        this.heartbeatTopicUpdateInterval = heartbeatTopicUpdateInterval;
    }

    public int getRetryTimesWhenSendFailed() {
        return retryTimesWhenSendFailed;
    }

    public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
        this.retryTimesWhenSendFailed = retryTimesWhenSendFailed;
    }

    public boolean isCheckFileMD5() {
        return checkFileMD5;
    }

    public void setCheckFileMD5(boolean checkFileMD5) {
        this.checkFileMD5 = checkFileMD5;
    }

    public long getConnectTimeoutMills() {
        return connectTimeoutMills;
    }

    public void setConnectTimeoutMills(long  connectTimeoutMills) {
        // The value is raised to at least 3000 ms: 1000 is stored as 3000, while 5000 is kept as
        // 5000.
        this.connectTimeoutMills = Math.max(connectTimeoutMills,DEFAULT_CONNECT_TIME_OUT_MILLS);
    }

    public void setUsername(String username){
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

    public void setBrokerRouteReconnectCount(Integer brokerRouteReconnectCount) {
        // Together the three checks clamp the value to 1..10: 15 is stored as 10, 0 as 1, and 4 as
        // 4.
        if(brokerRouteReconnectCount.intValue() > 10){
            this.brokerRouteReconnectCount = 10;
        }
        if(brokerRouteReconnectCount.intValue() <1){
            this.brokerRouteReconnectCount = 1;
        }
        // Only in-range values reach this assignment, so the clamped values set above are not
        // overwritten.
        if(brokerRouteReconnectCount.intValue() >=1 && brokerRouteReconnectCount.intValue()<=10){
            this.brokerRouteReconnectCount = brokerRouteReconnectCount;
        }
    }

    public int getBrokerRouteManagerInterval() {
        return brokerRouteManagerInterval;
    }

    public int getUpdateSubscriptionInterval() {
        return updateSubscriptionInterval;
    }

    public void setUpdateSubscriptionInterval(int updateSubscriptionInterval) {
        this.updateSubscriptionInterval = updateSubscriptionInterval;
    }

    public boolean isAllowCreateTopicDelayed() {
        return allowCreateTopicDelayed;
    }

    public void setAllowCreateTopicDelayed(boolean allowCreateTopicDelayed) {
        this.allowCreateTopicDelayed = allowCreateTopicDelayed;
    }

    /**
     * Copies only the listed fields from cc; others such as clientIP, brokerAddr and the intervals
     * keep their current values.
     */
    public void resetClientConfig(final ClientConfig cc) {
        // Fields are copied directly rather than through setters, so the checks in setDomain,
        // setNamesrvAddr and setMaxReconsumeTimes do not run again. namesrvAddr is copied already
        // stripped of its scheme, with its matching protocolType copied below.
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
    }

    public String getCluster() {
        return cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public String getBrokerAddr() {
        return brokerAddr;
    }

    public void setBrokerAddr(String brokerAddr) throws TLQClientException {
        // Parsed by setBrokerAddrAndProtocolType, which also rewrites protocolType, the same field
        // the manager-address parser sets.
        this.setBrokerAddrAndProtocolType(brokerAddr);
    }

    public void setBrokerAddrEmpty() {
        // Stores an empty string rather than null, so later getBrokerAddr calls return "".
        this.brokerAddr = "";
    }

    public String getNetWorkCard() {
        return netWorkCard;
    }

    private void setBrokerAddrAndProtocolType(String brokerAddr) throws TLQClientException {
        // Only an address whose scheme NameServerAddressUtils reports as tcp is accepted. Any
        // other scheme throws before brokerAddr or protocolType is assigned.
        String protocolType = NameServerAddressUtils.getProtocolType(brokerAddr);
        if ("tcp".equalsIgnoreCase(protocolType)) {
            this.protocolType = ProtocolType.TCP;
            // When no network card has been chosen, one is picked and kept in netWorkCard, so
            // later calls and resetClientConfig copies reuse it; the address is then resolved
            // against that card.
            if (UtilAll.isBlank(netWorkCard)) {
                this.netWorkCard = NameServerAddressUtils.getWorkCard(null);
            }
            this.brokerAddr = NameServerAddressUtils.nameServerAddressIP(brokerAddr, netWorkCard);
            // currently, only support tcp
        } else {
            throw new TLQClientException("Nameserver address format error, format: [tcp://ip:port] or [tcp://hostname:port]!", null);
        }
    }

    public int getPersistConsumerOffsetInterval() {
        return persistConsumerOffsetInterval;
    }

    public boolean isMessageIdAutoGeneration() {
        return messageIdAutoGeneration;
    }

    /**
     * Protected, so only subclasses or classes in this package can change this and the other
     * protected settings below.
     */
    protected void setMessageIdAutoGeneration(boolean messageIdAutoGeneration) {
        this.messageIdAutoGeneration = messageIdAutoGeneration;
    }

    public int getMaxReconsumeTimes() {
        return maxReconsumeTimes;
    }

    protected void setMaxReconsumeTimes(int maxReconsumeTimes) {
        // The error message states that the retry count may not exceed 32.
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

    public void setNamespace(String namespace) throws TLQClientException {
        // Shares the domain field with setDomain and goes through the same Validators.checkDomain
        // call.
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

    public long getWaitInterval() {
        return waitInterval;
    }

    public void setWaitInterval(long waitInterval) {
        this.waitInterval = waitInterval;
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

    /**
     * Sets one configuration key from its text value; it may throw what the setter it calls
     * throws.
     */
    protected interface ConfigHandler {
        /**
         * Receives the property value already trimmed by loadConfigHandlers.
         */
        void handle(String value) throws HTPException;
    }

    protected void addConfigHandlers(String key, ConfigHandler handler) {
        // put replaces any handler already registered under the same key.
        this.configHandlers.put(key, handler);
    }

    /**
     * Applies the properties: "htp.name-srv-url" and "htp.namespace" (the names the starter
     * reads too), then every key a subclass added with addConfigHandlers. Absent keys are left
     * alone; values are trimmed.
     */
    protected void loadConfigHandlers(Properties properties) throws HTPException {
        // The two built-in keys are registered again on every call. Because put overwrites,
        // repeated calls add no duplicates, and these setters replace any subclass handler stored
        // under the same names.
        addConfigHandlers("htp.name-srv-url", this::setNamesrvAddr);
        addConfigHandlers("htp.namespace", this::setNamespace);
        // HashMap iteration has no fixed order, so handlers run in an unspecified order. The first
        // exception ends the loop, leaving keys already handled applied and the rest not.
        for (Map.Entry<String, ConfigHandler> entry : this.configHandlers.entrySet()) {
            String value = properties.getProperty(entry.getKey());
            if (value != null) {
                entry.getValue().handle(value.trim());
            }
        }
    }

    @Override
    public String toString() {
        // Prints only the fields from namesrvAddr through brokerRouteManagerInterval; brokerAddr,
        // cluster, netWorkCard, enbaleRouteRetry and the later settings do not appear.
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
                ", password='" + password + '\'' +
                ", brokerRouteReconnectCount=" + brokerRouteReconnectCount +
                ", brokerRouteManagerInterval=" + brokerRouteManagerInterval +
                '}';
    }
}
