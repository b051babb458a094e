/*
 * Static checks for a messaging client. They cover topic, group, domain and id names, message and
 * file sizes against producer and broker limits, consumer pull settings, addresses, and delay and
 * delivery times. Most failures are logged and raised as TLQClientException, often with code 10008
 * or 11008. The delivery and delay time checks throw IllegalArgumentException instead, and several
 * helpers return a boolean or a resolved value. The larger checks build on the smaller ones:
 * checkBatchMessage runs checkMessage on each message and then checks the summed size, and
 * checkMessage and checkFileMessage reuse checkTopic and the attribute-size helper. The only
 * shared state is a per-thread message size, which the checkBrokerSizeLimit overloads fill and
 * removeMessageSize clears.
 */
package com.pelbevia.client.utils;

import com.pelbevia.client.common.CheckType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.consumer.TLQConsumerInner;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.TLQProducerInner;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.request.common.RequestMessage;
import com.pelbevia.client.request.inner.RequestProducer;
import com.pelbevia.htp.client.proto.CommonHeader;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static and no instance is needed, so the helpers can be called from any producer
 * or consumer path.
 */
public class Validators {

    private static Logger log = LoggerFactory.getLogger(Validators.class);

    /**
     * 正则表达式：首字符为英文字母，其后支持数字、字母、下划线(_)、小数点(.)、竖线(|)
     */
    public  static final String VALID_PATTERN_TOPIC = "^[a-zA-Z][.|a-zA-Z0-9_]*$";

    /**
     * 正则表达式：首字符为英文字母，其后支持数字、字母、下划线(_)、小数点(.)、竖线(|)
     */
    public  static final String VALID_PATTERN_GROUP = "^[a-zA-Z][.|a-zA-Z0-9_]*$";


    /**
     * 正则表达式：首字符为英文字母，其后支持数字、字母、下划线(_)、小数点(.)、竖线(|)
     */
    public  static final String VALID_PATTERN_DOMAIN = "^[a-zA-Z][.|a-zA-Z0-9_]*$";

    /**
     * Matches a positive decimal integer with no leading zero: "42" passes, while "0" and "042"
     * fail.
     */
    public  static final String VALID_PATTERN_CLIENTID = "^[1-9]\\d*$";

    /**
     * Persistence flags accepted by checkPersistence, compared as exact strings, so "1" passes but
     * " 1" does not.
     */
    public static final String persistence_arr[] = {"0", "1"};

    /**
     * Priority values "0" through "9" accepted by checkPriority, again as exact string matches.
     */
    public static final String priority_arr[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    /**
     * Validate domain, throw exception if failed
     *
     * @param domain
     * @throws TLQClientException if there is any client error.
     */
    public static void checkDomain(String domain) throws TLQClientException {
        //校验domain,如果存在domain
        if (!Validators.isEmpty(domain)) {
            // A null or empty domain skips every check below, so the domain is optional. The
            // length limit runs before the pattern, so a 65-character name gets the length message
            // even if its characters are also invalid.
            Pattern PATTERN = Pattern.compile(VALID_PATTERN_DOMAIN);
            if (domain.length() > 64) {
                log.error("the specified domain[" + domain + "] is longer than group max length " + 64);
                throw new TLQClientException("the specified domain is longer than group max length 64", null);
            }

            // The match covers the whole string, so "orders-eu" fails on the hyphen and "1orders"
            // fails on its first character.
            if (!Validators.regularExpressionMatcher(domain, PATTERN)) {
                log.error(String.format("域名称[%s]仅支持为英文字母、阿拉伯数字、特殊字符(下划线、点)的任意组合，首字符必需是英文字母",
                        domain));
                throw new TLQClientException(String.format("域名称[%s]仅支持为英文字母、阿拉伯数字、特殊字符(下划线、点)的任意组合，首字符必需是英文字母",
                        domain), null);
            }
        }

    }
    /**
     * Validate group, throw exception if failed
     *
     *
     * @param group
     * @throws TLQClientException if there is any client error.
     */
    public static void checkGroup(String group) throws TLQClientException {
        // Unlike the domain, a group is required: a blank group is rejected before any pattern or
        // length rule is applied.
        if (UtilAll.isBlank(group)) {
            log.error("the specified group is null");
            throw new TLQClientException("the specified group is null", null);
        }

        Pattern PATTERN = Pattern.compile(VALID_PATTERN_GROUP);
        if (group.length() > 64) {
            log.error("the specified group[" + group + "] is longer than group max length " + 64);
            throw new TLQClientException("the specified group is longer than group max length 64", null);
        }

        if (!Validators.regularExpressionMatcher(group, PATTERN)) {
            log.error(String.format("组名称[%s]仅支持为英文字母、阿拉伯数字、特殊字符(下划线、点)的任意组合，首字符必需是英文字母",
                    group));
            throw new TLQClientException(String.format("组名称[%s]仅支持为英文字母、阿拉伯数字、特殊字符(下划线、点)的任意组合，首字符必需是英文字母",
                    group), null);
        }

    }

    /**
     * Rejects subscribing to more than one topic when the pull starts from an explicit or latest
     * offset. The keys of brokerInfoMap are what get counted.
     */
    public static void checkPullMessageType(ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoMap,PullType pullType) throws TLQClientException {
        // With no subscriptions there is nothing to compare, so a null or empty map passes for any
        // pull type.
        if(null == brokerInfoMap || brokerInfoMap.isEmpty()){
            return;
        }
        switch (pullType){
            case PullOffset:
            // PullOffset falls through to this check, so both types reject a map with two or more
            // entries. Any other PullType skips the switch body and passes.
            case PullLatest: if(brokerInfoMap.size()>1){
                log.error("offset=-2 和 offset>=0 不支持多订阅!");
                throw new TLQClientException(-1,"offset=-2 和 offset>=0 只支持单个主题订阅模式!");
            }

        }

    }
    /**
     * Validate clientid, throw exception if failed
     *
     * @param clientId
     * @throws TLQClientException if there is any client error.
     */
    public static void checkClientId(String clientId) throws TLQClientException {
        // The checks run in order: blank, then at most 8 characters, then digits only. So
        // "123456789" fails on length before the pattern is tried.
        if (UtilAll.isBlank(clientId)) {
            log.error("the specified clientId is null");
            throw new TLQClientException("the specified clientId is null", null);
        }

        if (clientId.length() > 8) {
            log.error("the specified clientId [{}] is longer than clientId max length {}", clientId, 8);
            throw new TLQClientException("the specified clientId is longer than clientId max length 8", null);
        }

        // Together with the 8-character limit, this caps a client id at 99999999 and bars zero and
        // leading zeros.
        Pattern PATTERN = Pattern.compile(VALID_PATTERN_CLIENTID);
        if (!Validators.regularExpressionMatcher(clientId, PATTERN)) {
            log.error(String.format("clientId[%s]仅支持为整数", clientId));
            throw new TLQClientException(String.format("clientId[%s]仅支持为整数", clientId), null);
        }

    }



    /**
     * Validate producerId, throw exception if failed
     *
     * @param producerId
     * @throws TLQClientException if there is any client error.
     */
    public static void checkProducerId(String producerId) throws TLQClientException {
        // Producer and consumer ids get only a blank check and a 64-character limit, with no
        // character rule and no logging.
        if (UtilAll.isBlank(producerId)) {
            throw new TLQClientException("the specified producerId is null", null);
        }

        if (producerId.length() > 64) {
            throw new TLQClientException("the specified producerId is longer than clientId max length 64", null);
        }

    }

    /**
     * Validate consumerId, throw exception if failed
     *
     * @param consumerId
     * @throws TLQClientException if there is any client error.
     */
    public static void checkConsumerId(String consumerId) throws TLQClientException {
        if (UtilAll.isBlank(consumerId)) {
            throw new TLQClientException("the specified consumerId is null", null);
        }

        if (consumerId.length() > 64) {
            throw new TLQClientException("the specified consumerId is longer than clientId max length 64", null);
        }

    }

    /**
     * A null pattern means no rule and returns true. Otherwise the whole string must match, as
     * with Matcher.matches, not just a substring.
     */
    public static boolean regularExpressionMatcher(String origin, Pattern pattern) {
        if (pattern == null) {
            return true;
        }
        Matcher matcher = pattern.matcher(origin);
        return matcher.matches();
    }

    /**
     * 发送批量消息检查
     *
     * @param messages
     * @param defaultMQProducer
     * @throws TLQClientException
     */
    public static void checkBatchMessage(Collection<Message> messages, TLQProducerInner defaultMQProducer)
            throws TLQClientException {

        // UDP模式下 暂时不支持主题批量发送信息
        if (defaultMQProducer.getProtocolType() == ProtocolType.UDP) {
            // UDP is rejected before the collection is even looked at, so a UDP producer fails
            // here even with an empty batch.
            log.error("UDP模式下 暂时不支持主题批量发送信息!");
            throw new TLQClientException(10008, "UDP模式下 暂时不支持主题批量发送信息!");
        }

        // 批量消息的合法性
        if (null == messages || messages.isEmpty()) {
            log.error("the batch message is null!");
            throw new TLQClientException(10008, "the batch message is null");
        }

        // The running total is body length plus serialized attribute size for each message. For
        // example, two messages with 100-byte bodies and 20-byte attributes give 240.
        int messageSize = 0;
        // Each message is first checked alone by checkMessage, including its own size limit. The
        // sum is checked only after every message passes.
        for (Message message : messages) {
            // 检查单个消息是否合法
            checkMessage(message, defaultMQProducer);
            // 消息总体大小累加
            int arrtSize = getAttrMessageSize(message.getAttr());
            // This uses the map-only attribute helper, so a message's user attribute string does
            // not count toward the batch total here.
            messageSize += message.getBody().length + arrtSize;

        }
        // 检查消息总体大小是否超过限制
        checkMaxMessageSize(defaultMQProducer, messageSize);

    }

    /**
     * 发送文件检查
     *
     * @param msg
     * @param defaultMQProducer
     * @throws TLQClientException
     */
    public static void checkFileMessage(FileMessage msg, TLQProducerInner defaultMQProducer) throws TLQClientException, IOException {

        // 文件消息的合法性
        if (null == msg) {
            // The order is: null message, topic name, file presence and type, attribute size, name
            // and path lengths, management node address, and finally protocol.
            log.error("the FileMessage is null");
            throw new TLQClientException(10008, "the FileMessage is null");
        }
        // 校验主题名称
        checkTopic(msg.getTopicOrQueue());

        if (null == msg.getFile()) {
            log.error("the FileMessage file is null");
            throw new TLQClientException(10008, "the FileMessage file is null");
        }

        // A directory is reported separately before the isFile test. That test also fails for a
        // path that does not exist or is not a regular file.
        if (msg.getFile().isDirectory()) {
            log.error("the file is directory");
            throw new TLQClientException(10008, "the file is directory");
        }

        if (!msg.getFile().isFile()) {
            log.error("the file does not exist");
            throw new TLQClientException(10008, "the file does not exist");
        }

        // The attribute size is found by serializing into a 65535-byte buffer and is then held to
        // the same 65535 limit as ordinary messages.
        int arrtSize = getAttrMessageSize(msg.getAttr());

        // 消息属性不能超过64kB
        checkMaxMessageAttrSize(defaultMQProducer, arrtSize);

        // 检查文件名称
        checkFileName(msg.getFile().getName());

        // 检查文件路径
        checkFilePath(msg.getFile().getParent());

        // 检查文件路径+名称
        checkFilePathAndName(msg.getFile().getCanonicalPath());

        // 检查命名服务地址
        if(isEmpty(defaultMQProducer.getNamesrvAddr())){
            // Unlike checkMessage, this rejection is thrown without being logged.
            throw new TLQClientException(10008, "管理节点地址不能为空!");
        }
        // UDP模式下消息不支持发送文件
        if (defaultMQProducer.getProtocolType() == ProtocolType.UDP) {
            // The UDP rejection comes last, so a UDP producer sending a bad file gets the file
            // error, not the protocol error.
            log.error("UDP模式下 暂时不支持发送文件信息!");
            throw new TLQClientException(10008, "UDP模式下 暂时不支持发送文件信息!");
        }

    }

    /**
     * 文件名检查
     *
     * @param filename
     * @throws TLQClientException
     */
    public static void checkFileName(String filename) throws TLQClientException {

        // A null or empty name passes. Only a name longer than 255 characters is rejected.
        if (!isEmpty(filename)) {

            if (filename.length() > 255) {
                log.error("the file name[" + filename + "] size over max value, MAX: " + 255);
                throw new TLQClientException(10008, "the file name[" + filename + "] size over max value, MAX: " + 255);
            }
        }
    }

    /**
     * 文件路径检查
     *
     * @param filepath
     * @throws TLQClientException
     */
    public static void checkFilePath(String filepath) throws TLQClientException {

        // getParent returns null for a bare file name, and null counts as empty here, so such a
        // path passes.
        if (!isEmpty(filepath)) {
            if (filepath.length() > 512) {
                log.error("the file path[" + filepath + "] size over max value, MAX: " + 512);
                throw new TLQClientException(10008, "the file path[" + filepath + "] size over max value, MAX: " + 512);
            }
        }
    }

    /**
     * 文件路径+名称检查
     *
     * @param filepathname
     * @throws TLQClientException
     */
    public static void checkFilePathAndName(String filepathname) throws TLQClientException {

        // This receives the canonical path, which can be longer than the path the caller gave, for
        // example once a relative path has been resolved.
        if (!isEmpty(filepathname)) {
            if (filepathname.length() > 512) {
                log.error("the file path+name size over max value, MAX: 512");
                throw new TLQClientException(10008, "the file path+name size over max value, MAX: 512");
            }

        }
    }

    /**
     * 校验消费者文件消息的存储路径
     * @param path
     */
    public static String checkConsumerFilePath(String path) throws TLQClientException {
        // Resolves the storage directory for received file messages. The caller's path wins, and
        // the T9CLIFILESDIR environment variable is used only when the path is null or empty.
        String dir = "";
        if(Validators.isEmpty(path)){
            //path为空时，尝试从环境变量获取
            dir = System.getenv("T9CLIFILESDIR");
        } else{
            dir = path;
        }

        //如果文件路径为空，则抛出异常
        if(Validators.isEmpty(dir)){
            log.error("the file path is null");
            throw new TLQClientException("the file path is null", null);
        }

        // The directory must already exist. A missing path and a regular file both fail
        // isDirectory and get the same error.
        File file = new File(dir);
        if( !file.isDirectory() ){
            log.error("the file path [{}] not directory ",dir);
            throw new TLQClientException(10008, "the file path not directory" );
        }

        // The path is returned as given. It is not made canonical or absolute.
        return dir;
    }
    /**
     * @param maxNums 拉取数量
     */
    public static int checkPullMaxNums(TLQConsumerInner consumerInner, int maxNums) throws TLQClientException
    {
        // In queue mode the requested count is ignored and 1 is returned, even for an out-of-range
        // value such as 0 or 5000.
        if(consumerInner.getModeType() == ModeType.QUEUE){
            return 1;
        }
        // Outside queue mode, the count must be between 1 and 2000 inclusive. For example, 2000
        // passes and 2001 throws.
        if(maxNums < 1 || maxNums > 2000)
        {
            log.error("the consumer pullMaxSize Out of range [1, 2000]");
            throw new TLQClientException("the consumer pullMaxSize Out of range [1, 2000]", null);
        }

        return  maxNums;

    }

    /**
     * @param maxNums 拉取数量
     */
    public static void checkRequestPullMaxNums(int maxNums) throws TLQClientException
    {
        // This is the same 1 to 2000 range as checkPullMaxNums, with no mode handling, for
        // request-side pulls.
        if(maxNums < 1 || maxNums > 2000)
        {
            log.error("the consumer pullMaxSize Out of range [1, 2000]");
            throw new TLQClientException("the consumer pullMaxSize Out of range [1, 2000]", null);
        }

        return ;
    }
    /**
     * 校验消费者拉模式
     * @param consumerInner
     * @throws TLQClientException
     */
    public static void checkConsumerPullMode(TLQConsumerInner consumerInner) throws TLQClientException {
        // Only the transport is checked here. Pull type and count have their own checks.
        if (consumerInner.getProtocolType() == ProtocolType.UDP) {
            log.error("UDP模式下 暂时不支持拉取信息!");
            throw new TLQClientException(10008, "UDP模式下 暂时不支持拉取信息!");
        }
    }

    /**
     * 校验消费者拉取模式
     *
     * @param consumerInner
     * @throws TLQClientException
     */
    public static void checkConsumerModeType(TLQConsumerInner consumerInner, PullType pullType) throws TLQClientException {
        // A null pull type is rejected first, so the mode test below never sees null.
        if (pullType == null) {
            log.error("the consumer PullType is null !");
            throw new TLQClientException(10008, "the consumer PullType is null !");
        }

        // In queue mode only PullContinue is allowed. Any other type, such as PullOffset, is
        // rejected. In other modes every non-null type passes.
        if (consumerInner.getModeType() == ModeType.QUEUE && pullType != PullType.PullContinue) {
            log.error( "队列模式下 consumer只支持使用服务端的消费历史记录[PullType=PullContinue]!");
            throw new TLQClientException(10008, "队列模式下 consumer只支持使用服务端的消费历史记录[PullType=PullContinue]!");
        }
    }

    /**
     * Checks the body first, then the service names, and the body size last. An oversized body
     * with a missing service list therefore gets the service-name error.
     */
    public static void checkRequestMessage(RequestMessage msg, RequestProducer defaultMQProducer) throws TLQClientException {
        if (null == msg) {
            log.error("the request message is null");
            throw new TLQClientException(10008, "the request message is null");
        }

        if (null == msg.getBody()) {
            log.error("the request message body is null");
            throw new TLQClientException(10008, "the request message body is null");
        }

        // An empty body array is rejected separately from a null body, so a body of length zero
        // never reaches the size limit.
        if (0 == msg.getBody().length) {
            log.error("the request message body length is zero");
            throw new TLQClientException(10008, "the request message body length is zero");
        }

        // 检查服务名称列表
        if (CollectionUtils.isEmpty(msg.getSvcnames())) {
            log.error("请求的服务名称不能为空!");
            throw new TLQClientException(10008, "请求的服务名称不能为空!");
        }
        // A null or empty name inside the list passes checkSvcname. Only names longer than 256
        // characters are rejected.
        for (String svcname: msg.getSvcnames()) {
            checkSvcname(svcname);
        }
        // The limit of 4194304 bytes is 4 × 1024 × 1024, so a body of exactly 4 MiB passes. This
        // limit does not depend on the producer's protocol.
        if (msg.getBody().length > 4194304) {
            log.error(" the message body size over max value, MAX: 4194304");
            throw new TLQClientException(10008, " the message body size over max value, MAX: 4194304");
        }
    }
    
    public static void checkSvcname(String svcname) throws TLQClientException {
        if(!isEmpty(svcname)){
        	if( svcname.length() > 256 ){
                log.error("the svcname is longer than svcname max length 256");
                throw new TLQClientException("the svcname is longer than svcname max length 256", null);
            }
        }
    }

    /**
     * 检查消息
     *
     * @param msg
     * @param defaultMQProducer
     * @throws TLQClientException
     */
    public static void checkMessage(Message msg, TLQProducerInner defaultMQProducer) throws TLQClientException {

        // The order is: null message, topic, null body, empty body, attribute size, body plus
        // attributes against the protocol limit, and finally the management node address.
        if (null == msg) {
            log.error("the message is null");
            throw new TLQClientException(10008, "the message is null");
        }

        // 校验主题名称
        checkTopic(msg.getTopicOrQueue());

        // 校验消息体
        if (null == msg.getBody()) {
            log.error("the message body is null");
            throw new TLQClientException(10008, "the message body is null");
        }

        if (0 == msg.getBody().length) {
            log.error("the message body length is zero");
            throw new TLQClientException(10008, "the message body length is zero");
        }

        // This uses the map-only attribute helper, so a user attribute string set on the message
        // adds nothing to the sizes checked here.
        int arrtSize = getAttrMessageSize(msg.getAttr());

        // 消息属性不能超过64kB
        checkMaxMessageAttrSize(defaultMQProducer, arrtSize);

        // 检查消息数据总体大小是否超过限制
        checkMaxMessageSize(defaultMQProducer, msg.getBody().length + arrtSize);


        // 检查命名服务地址
        if(isEmpty(defaultMQProducer.getNamesrvAddr())){
            // The address is checked after all the size checks, so an oversized message fails on
            // size even when the address is missing.
            log.error( "管理节点地址不能为空!");
            throw new TLQClientException(10008, "管理节点地址不能为空!");
        }
    }

    /**
     * Returns 0 for a null or empty map. Otherwise it returns the int that propsToBytes gives when
     * serializing into a fresh 65535-byte buffer.
     */
    private static int getAttrMessageSize(Map<String, Object> attr) {
        int arrtSize = 0;
        if (attr != null && !attr.isEmpty()) {
            arrtSize = MessagePropertiesUtil.propsToBytes(attr, new byte[65535]);
        }
        return arrtSize;
    }

    /**
     * 检查消息属性是否超过限制
     *
     * @param defaultMQProducer
     * @param length
     * @throws TLQClientException
     */
    public static void checkMaxMessageAttrSize(TLQProducerInner defaultMQProducer, int length) throws TLQClientException {

        // The producer argument is not used. The attribute limit is a fixed 65535, so 65535 passes
        // and 65536 fails.
        if (length > 65535) {
            log.error(" the message attr size over max value, MAX: 65535");
            throw new TLQClientException(10008, "the message attr size over max value, MAX: 65535");
        }
    }

    /**
     * 检查消息数据是否超过限制
     *
     * @param defaultMQProducer
     * @param length
     * @throws TLQClientException
     */
    public static void checkMaxMessageSize(TLQProducerInner defaultMQProducer, int length) throws TLQClientException {

        // UDP producers use their UDP size limit. Every other protocol type takes the default
        // branch and uses getMaxMessageSize.
        switch (defaultMQProducer.getProtocolType()) {
            case UDP:
                if (length > defaultMQProducer.getUdpMaxMessageSize()) {
                    log.error("In UDP mode the message body size plus properties size over max value, MAX: " + defaultMQProducer.getUdpMaxMessageSize());
                    throw new TLQClientException(10008, "In UDP mode the message body size plus properties size over max value, MAX: " + defaultMQProducer.getUdpMaxMessageSize());
                }
                break;
            default:
                if (length > defaultMQProducer.getMaxMessageSize()) {
                    log.error("In TCP mode the message body size plus properties size over max value, MAX: " + defaultMQProducer.getMaxMessageSize());
                    throw new TLQClientException(10008, "In TCP mode the message body size plus properties size over max value, MAX: " + defaultMQProducer.getMaxMessageSize());
                }
                break;
        }

    }

    /**
     * 检查BrokerAddr
     * @param addr
     * @throws TLQClientException
     */
    public static String getBrokerAddr(String addr) throws TLQClientException {
        // The match is case-insensitive and is used with find, so the prefix only needs to contain
        // "tcp" or "udp".
        String regex = "(?i)(tcp)|(udp)";

        if (isEmpty(addr)) {
            log.error("工作节点地址不能为空!");
            throw new TLQClientException("工作节点地址不能为空!",null);
        } else {
            String [] item = addr.split("//");
            if (item != null && item.length == 2) {

                String prefix = item[0];
                String suffix = item[1];

                if (isEmpty(prefix) || isEmpty(suffix)) {
                    log.error("工作节点地址格式错误,格式:[tcp://ip:port]!");
                    throw new TLQClientException("工作节点地址格式错误,格式:[tcp://ip:port]!",null);
                }

                Pattern PATTERN = Pattern.compile(regex);
                if (!PATTERN.matcher(prefix).find()) {
                    log.error("工作节点地址格式错误,格式:[tcp://ip:port]!");
                    throw new TLQClientException("工作节点地址格式错误,格式:[tcp://ip:port]!",null);
                }else{
                	// The last character, normally the colon, is dropped: "tcp:" becomes "tcp" and
                	// "UDP:" becomes "UDP". UDP is then refused for request-reply in any letter
                	// case.
                	prefix = prefix.substring(0, prefix.length() -1);
                	if(prefix.equalsIgnoreCase("udp")){
                    	log.error("请求应答不支持udp协议!");
                        throw new TLQClientException("请求应答不支持udp协议!",null);
                	}
                    return suffix;
                }
            } else {
                // This covers addresses with no "//" at all and those with more than one "//",
                // both of which split into something other than two items.
                log.error("工作节点地址格式错误,格式:[tcp://ip:port]!");
                throw new TLQClientException("工作节点地址格式错误,格式:[tcp://ip:port]!",null);
            }
        }
    }

    /**
     * 主题名检查
     *
     * @param topic
     * @throws TLQClientException
     */
    public static void checkTopic(String topic) throws TLQClientException {
        // The checks run in order: blank, then pattern, then at most 128 characters. The length
        // limit is larger than the 64 allowed for groups and domains.
        if (UtilAll.isBlank(topic)) {
            log.error("The specified topicOrQueue is blank");
            throw new TLQClientException("The specified topicOrQueue is blank", null);
        }

        // This is the same character rule as groups and domains: a letter first, then letters,
        // digits, '_', '.' or '|'.
        Pattern PATTERN = Pattern.compile(VALID_PATTERN_TOPIC);

        if (!Validators.regularExpressionMatcher(topic, PATTERN)) {
            log.error(String.format("主题名称[%s]仅支持英文输入，主题命名限定为英文字母、阿拉伯数字、特殊字符(下划线、点)的任意组合，首字符必需是英文字母",
                    topic));
            throw new TLQClientException(String.format("主题名称[%s]仅支持英文输入，主题命名限定为英文字母、阿拉伯数字、特殊字符(下划线、点)的任意组合，首字符必需是英文字母",
                    topic), null);
        }

        if (topic.length() > 128) {
            log.error(String.format("The specified [%s] is longer than topic max length %d.", topic,
                    128));
            throw new TLQClientException(String.format("The specified [%s] is longer than topic max length %d.", topic,
                    128), null);
        }
    }

    /**
     * 主题名格式正则检查
     *
     * @param regex
     * @throws TLQClientException
     */
    public static void checkTopicRegex(String regex) throws TLQClientException {
        // A regex subscription is held only to a blank check and a 4096-character limit. The text
        // is not compiled or checked as a pattern here.
        if (UtilAll.isBlank(regex)) {
            log.error("The specified regex is blank");
            throw new TLQClientException("The specified regex is blank", null);
        }

        if (regex.length() > 4096) {
            log.error(String.format("The regexTopic is longer  than regexTopic max length %d.",
                    4096));
            throw new TLQClientException(String.format("The regexTopic is longer than regexTopic max length %d.",
                    4096), null);
        }
    }

    /**
     * True for null or zero length only. A string of spaces is not empty here, unlike
     * UtilAll.isBlank.
     */
    public static boolean isEmpty(String value) {
        if (value == null || "".equals(value) || value.length() == 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * A null or unlisted value returns false rather than throwing. For example, "0" returns true
     * and "2" returns false.
     */
    public static boolean checkPersistence(String persistence) {
        List<String> list_persist = Arrays.asList(persistence_arr);
        return list_persist.contains(persistence);
    }

    /**
     * Accepts the single characters "0" to "9". "10", "-1" and null all return false.
     */
    public static boolean checkPriority(String priority) {
        List<String> list_priority = Arrays.asList(priority_arr);
        return list_priority.contains(priority);
    }

    /**
     * 判断发送消息的主题是否是正则注册的模板
     *
     * @param topicOrQueue
     * @return 主题包含 *、# 或 , 时为 true
     * @throws TLQClientException
     */
    public static boolean checkTopicIsRegex(String topicOrQueue) throws TLQClientException {
        // Returns true if the name contains '*', '#' or ','. A blank name throws instead of
        // returning false.
        if (UtilAll.isBlank(topicOrQueue)) {
            log.error("The specified topicOrQueue is blank");
            throw new TLQClientException("The specified topicOrQueue is blank", null);
        }
        if (topicOrQueue.contains("*") || topicOrQueue.contains("#") || topicOrQueue.contains(",")) {
            return true;
        }
        return false;
    }

    /**
     * True only for FileMessage instances. A null message is not an instance, so it returns false.
     */
    public static boolean checkMessageFile(Message message){
        if(message instanceof FileMessage){
            return true;
        }
        return false;
    }

    /**
     * The upper bound used by checkMaxReconsumeTimes.
     */
    public static final int VALID_MAXRECONSUMETIMES = 32;

    /**
     * Caches the computed message size per thread so that later checkBrokerSizeLimit calls on the
     * same thread skip recomputing it. removeMessageSize must clear it before that thread checks a
     * different message, or the old size is checked.
     */
    private static final ThreadLocal<Integer> messageSizeTL = new ThreadLocal<>();

    /**
     * Four dot-separated octets, each 0–255. One- to three-digit forms with leading zeros, such as
     * "010", are accepted.
     */
    private static final String IPV4_REGEX = "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
    /**
     * The full eight-group IPv6 form, each group 1–4 hex digits, such as "fe80:0:0:0:0:0:0:1".
     */
    private static final String IPV6_REGEX_A = "^([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$";
    /**
     * Also accepts compressed forms with "::", such as "::1", and forms that end in a dotted IPv4
     * part.
     */
    private static final String IPV6_REGEX_B = "^(?:(?:[A-Fa-f0-9]{1,4}:){7}[A-Fa-f0-9]{1,4}|(?=(?:[^:]+:){0,7}[^:]+$)((:[A-Fa-f0-9]{1,4}){1,7}|:)|:(:[A-Fa-f0-9]{1,4}){1,6}|((:[A-Fa-f0-9]{1,4}){1,5}|:):([0-9]{1,3}\\.){3}[0-9]{1,3})$";
    /**
     * Accepts forms with a single "::" after one to seven leading groups, such as "fe80::1".
     */
    private static final String IPV6_REGEX_C = "^([0-9a-fA-F]{1,4}:){1,7}:([0-9a-fA-F]{1,4}){0,1}(:[0-9a-fA-F]{1,4}){0,6}$";
    /**
     * Each octet may be '*', or the whole address may be a single "*". For example, "10.1.*.*"
     * matches.
     */
    private static final String IPV4_COMM_REGEX = "^(\\*|(?:\\*|(?:\\*|[01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}(?:\\*|[01]?\\d\\d?|2[0-4]\\d|25[0-5]))$";

    /**
     * These patterns are compiled once at class load and reused, unlike the name patterns, which
     * are compiled on each call.
     */
    private static final Pattern IPV4_PATTERN  = Pattern.compile(IPV4_REGEX);
    private static final Pattern IPV6_PATTERN_A = Pattern.compile(IPV6_REGEX_A);
    private static final Pattern IPV6_PATTERN_B = Pattern.compile(IPV6_REGEX_B);
    private static final Pattern IPV6_PATTERN_C = Pattern.compile(IPV6_REGEX_C);

    private static final Pattern IPV4_COMM_PATTERN = Pattern.compile(IPV4_COMM_REGEX);

    public static boolean isValidIPv4(String ipAddress) {
        return IPV4_PATTERN.matcher(ipAddress).matches();
    }

    /**
     * An address counts as IPv6 if any one of the three patterns matches it.
     */
    public static boolean isValidIPv6(String ipAddress) {
        return IPV6_PATTERN_A.matcher(ipAddress).matches() || IPV6_PATTERN_B.matcher(ipAddress).matches() || IPV6_PATTERN_C.matcher(ipAddress).matches();
    }

    public static boolean isValidIPv4Comm(String ipAddress) {
        return IPV4_COMM_PATTERN.matcher(ipAddress).matches();
    }

    public static void checkWaitInterval(long waitInterval) throws TLQClientException {
        // Accepts 100 to 300000 inclusive. For example, 100 and 300000 pass, while 99 and 300001
        // throw.
        if (waitInterval < 100L || waitInterval > 300000L) {
            log.error("the waitInterval[" + waitInterval + "] is out of  [5000,300000]");
            throw new TLQClientException("the waitInterval[" + waitInterval + "] is out of  [5000,300000]", null);
        }
    }

    /**
     * Clears this thread's cached size. It must be called between messages on the same thread, or
     * the next checkBrokerSizeLimit reuses the old total.
     */
    public static void removeMessageSize() {
        messageSizeTL.remove();
    }

    /**
     * On the first call in a thread, each message is checked against the limit and the total is
     * summed and cached. Later calls check only the cached total and ignore the collection passed
     * in.
     */
    public static void checkBrokerSizeLimit(int msgLimitSize, Collection<Message> messages) throws TLQClientException {
        Integer messageSize = messageSizeTL.get();

        if (messageSize == null) {
            messageSize = 0;
            // Each message is checked alone first, so one oversized message fails here before the
            // total is known.
            for (Message message : messages) {
                messageSize += checkBrokerSizeLimitNoTL(msgLimitSize, message);
            }
            messageSizeTL.set(messageSize);
        }
        // The total is then held to the same limit. For example, two 600-byte messages against a
        // limit of 1000 pass alone but fail together at 1200.
        checkBrokerSizeLimit(msgLimitSize, messageSize.intValue());
    }

    /**
     * Computes and caches the size only when none is cached for this thread. After that, the
     * message argument is used only if the cache has been cleared.
     */
    public static void checkBrokerSizeLimit(int msgLimitSize, Message msg) throws TLQClientException {
        Integer messageSize = messageSizeTL.get();

        if (messageSize == null) {
            // Uses the Message overload of the attribute helper, so a user attribute string counts
            // when the attribute map is empty.
            messageSize = msg.getBody().length + getAttrMessageSize(msg);
            messageSizeTL.set(messageSize);
        }
        checkBrokerSizeLimit(msgLimitSize, messageSize.intValue());
    }

    /**
     * Computes and checks the size of one message without touching the cache, and returns the size
     * so callers can add it up.
     */
    public static int checkBrokerSizeLimitNoTL(int msgLimitSize, Message msg) throws TLQClientException {
        int messageSize = msg.getBody().length + getAttrMessageSize(msg);
        checkBrokerSizeLimit(msgLimitSize, messageSize);
        return messageSize;
    }

    public static void checkBrokerSizeLimit(int msgLimitSize, int length) throws TLQClientException {
        if (length > msgLimitSize) {
            log.error("The message body size plus properties size over broker msg_limit_size: " + msgLimitSize);
            // Uses code 11008 for the broker's limit, separate from the producer-side limits
            // checked with code 10008.
            throw new TLQClientException(11008,
                    "The message body size plus properties size over broker msg_limit_size: " + msgLimitSize);
        }
    }

    public static boolean delayMsg(Message msg) throws TLQClientException {
        // A message is delayed only if it has a positive deliver time or a positive delay level.
        // With both at zero or below, it returns false without further checks.
        if (msg.getDeliverTime() <= 0 && msg.getDelayTimeLevel() <= 0) {
            return false;
        }

        // check whether support levels which be set than default value
        if (msg.getDelayTimeLevel() > 18) {
            // Levels above 18 throw. A negative level alongside a positive deliver time still
            // returns true, since only the upper bound is checked.
            log.error("delayLevel only support 1~18");
            throw new TLQClientException("delayLevel only support 1~18", null);
        }

        return true;
    }

    /**
     * True for any value up to 32, with no lower bound, so 0 and negative values also return true.
     */
    public static boolean checkMaxReconsumeTimes(int maxReconsumeTimes) {
        return maxReconsumeTimes <= VALID_MAXRECONSUMETIMES;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Size-only form of the batch check for a total the caller already computed. UDP is rejected
     * here with code 11008, not the 10008 used by the collection form.
     */
    public static void checkBatchMessage(int messageSize, TLQProducerInner defaultMQProducer)
            throws TLQClientException {
        if (defaultMQProducer.getProtocolType() == ProtocolType.UDP) {
            log.error("Batch message sending for topics is not supported in UDP mode!");
            throw new TLQClientException(11008,
                    "Batch message sending for topics is not supported in UDP mode!");
        }
        // The total is held to the producer's maxMessageSize, since UDP has already been excluded.
        Validators.checkMaxMessageSize(defaultMQProducer, messageSize);
    }

    /**
     * A non-empty attribute map takes precedence. Only when the map is null or empty does a
     * non-blank user attribute string count, measured in bytes of the platform default charset.
     */
    public static int getAttrMessageSize(Message msg) {
        int attrSize = 0;
        Map<String, Object> attr = msg.getAttr();
        if (attr != null && !attr.isEmpty()) {
            attrSize = MessagePropertiesUtil.propsToBytes(attr, new byte[65535]);
        } else if (!UtilAll.isBlank(msg.getUserAttr())) {
            attrSize = msg.getUserAttr().getBytes().length;
        }
        return attrSize;
    }

    /**
     * The whole name is 3 to 255 characters and needs at least one dot. Each label starts with a
     * letter or digit and is at most 63 characters. For example, "node1.internal" matches, but
     * "broker" and "-a.b" do not.
     */
    private static final String VALID_DNSREGEX = "^(?=^.{3,255}$)[a-zA-Z0-9][-a-zA-Z0-9]{0,62}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,62})+$";

    /**
     * "localhost" is accepted in any case. Any other single-label name, and any name with
     * characters outside the pattern, returns false. A blank address throws.
     */
    public static boolean checkDns(String addr) throws TLQClientException {
        if (UtilAll.isBlank(addr)) {
            log.error("The  specified addr is blank");
            throw new TLQClientException("The  specified addr is blank", null);
        }
        // The DNS pattern is compiled on every call.
        return addr.equalsIgnoreCase("localhost")
                || Pattern.compile(VALID_DNSREGEX).matcher(addr).matches();
    }

    /**
     * Each branch compares the type by name and runs independently. The length limits come from
     * the numbers of the CommonHeader.HtpConstValue enum constants, and a blank value fails in
     * every branch except cluster name and filter rule.
     */
    public static void checkHtpCons(CheckType checkType, String param ) throws TLQClientException
    {
        
        if(CheckType.MSGID_LEN.name().equals(checkType.name()))
        {
            if (isEmpty(param) ) {
                throw new TLQClientException("The specified msgId is blank", null);
            }

            // Length is counted in chars, while the message speaks of bytes. These agree only for
            // single-byte characters.
            if (param.length() > CommonHeader.HtpConstValue.MSGID_LEN.getNumber()) {
                log.error("The specified msgId:" + param + " is too long.More than "
                        + CommonHeader.HtpConstValue.MSGID_LEN.getValueDescriptor().getNumber() + " bytes");
                System.out.println("The specified msgId:" + param + " is too long.More than "
                        + CommonHeader.HtpConstValue.MSGID_LEN.getValueDescriptor().getNumber() + " bytes");
                throw new TLQClientException(
                        "The specified msgId is too long.More than "
                                + CommonHeader.HtpConstValue.MSGID_LEN.getValueDescriptor().getNumber() + " bytes",
                        null);
            }
        }

        if(CheckType.DOMAIN_LEN.name().equals(checkType.name()))
        {
            if (isEmpty(param) ) {
                throw new TLQClientException("The specified namespace is blank", null);
            }

            if (param.length() > CommonHeader.HtpConstValue.DOMAIN_LEN.getNumber()) {
                throw new TLQClientException(
                        "The specified namespace is too long.More than "
                                + CommonHeader.HtpConstValue.DOMAIN_LEN.getValueDescriptor().getNumber() + " bytes",
                        null);
            }
        }

        if(CheckType.GROUP_LEN.name().equals(checkType.name()))
        {
            if (isEmpty(param) ) {
                throw new TLQClientException("The specified groupName is blank", null);
            }

            if (param.length() > CommonHeader.HtpConstValue.GROUP_LEN.getNumber()) {
                throw new TLQClientException(
                        "The specified groupName is too long.More than "
                                + CommonHeader.HtpConstValue.GROUP_LEN.getValueDescriptor().getNumber() + " bytes",
                        null);
            }
        }

        if(CheckType.TOPIC_LEN.name().equals(checkType.name()))
        {
            if (isEmpty(param) ) {
                throw new TLQClientException("The specified topic is blank", null);
            }

            if (param.length() > CommonHeader.HtpConstValue.TOPIC_LEN.getNumber()) {
                throw new TLQClientException(
                        "The specified topic is too long.More than "
                                + CommonHeader.HtpConstValue.TOPIC_LEN.getValueDescriptor().getNumber() + " bytes",
                        null);
            }
        }

        // A client id is held to the TOPIC_LEN limit and reported with the topic messages.
        if(CheckType.CLIENTID_LEN.name().equals(checkType.name()))
        {
            if (isEmpty(param) ) {
                throw new TLQClientException("The specified topic is blank", null);
            }

            if (param.length() > CommonHeader.HtpConstValue.TOPIC_LEN.getNumber()) {
                throw new TLQClientException(
                        "The specified topic is too long.More than "
                                + CommonHeader.HtpConstValue.TOPIC_LEN.getValueDescriptor().getNumber() + " bytes",
                        null);
            }
        }

        if(CheckType.CLUSTER_NAME_LEN.name().equals(checkType.name()))
        {
            // The cluster name is optional: an empty value returns at once and skips the remaining
            // branches.
            if (isEmpty(param) ) {
                return;
            }

            if (param.length() > CommonHeader.HtpConstValue.CLUSTER_NAME_LEN.getNumber()) {
                throw new TLQClientException(
                        "The specified clusterName is too long.More than "
                                + CommonHeader.HtpConstValue.CLUSTER_NAME_LEN.getValueDescriptor().getNumber() + " bytes",
                        null);
            }
        }

        // A filter rule is one or more tags joined by "||", none of them blank.
        if(CheckType.GROUP_FILTER_RULE.name().equals(checkType.name()))
        {
            // The -1 limit keeps trailing empty parts, so "a||" splits to ["a", ""] and is
            // rejected, "||a" is rejected on its leading empty part, and "a||b" passes.
            if (UtilAll.isBlank(param) || Arrays.stream(param.split("\\|\\|", -1)).anyMatch(UtilAll::isBlank)) {
                throw new TLQClientException("The specified filter rule [" + param + "] is not tags joined by ||", null);
            }
        }

        if(CheckType.SERVER_NAME_LEN.name().equals(checkType.name()))
        {
            if (isEmpty(param) ) {
                throw new TLQClientException("The specified serverName is blank", null);
            }

            if (param.length() > CommonHeader.HtpConstValue.SERVER_NAME_LEN.getNumber()) {
                throw new TLQClientException(
                        "The specified serverName is too long.More than "
                                + CommonHeader.HtpConstValue.SERVER_NAME_LEN.getValueDescriptor().getNumber() + " bytes",
                        null);
            }
        }
     
    }

    /**
     * This is 259,200,000 ms. The product fits in an int before it is widened to long.
     */
    private static final long THREE_DAYS_IN_MS = 3 * 24 * 60 * 60 * 1000;
    /**
     * This is 259,200 seconds, the bound used by checkDelayTime.
     */
    private static final long THREE_DAYS_IN_SEC = 3 * 24 * 60 * 60;
        
    
    public static void checkDeliverTime(long timestamp) throws IllegalArgumentException {
    
        // Requires exactly 13 characters, which is the length of a millisecond epoch value. A
        // value in seconds, such as one with 10 digits, is rejected before any time comparison.
        if(String.valueOf(timestamp).length() != 13)
        {
            throw new IllegalArgumentException("Invalid timestamp:【" + timestamp + "】,the timestamp only supports the millisecond format", null);
        }
        long currentTime = System.currentTimeMillis();
        // The window is measured from the clock at the moment of the call, so the same timestamp
        // can pass now and fail later.
        long threeDaysMs = currentTime + THREE_DAYS_IN_MS;
    
        // 检查时间戳是否有效
        if (timestamp > currentTime && timestamp < threeDaysMs) {
          return ;
        }
        
        throw new IllegalArgumentException("Invalid timestamp:【" + timestamp + "】,the timestamp only supports greater than the current time and less than 3 days", null);

        
      }

      /**
       * Turns a delay in seconds into an absolute millisecond time. The delay must be strictly
       * between 0 and 259200 seconds.
       */
      public static long checkDelayTime(long sec) throws IllegalArgumentException {
        if(!(sec > 0 && sec < THREE_DAYS_IN_SEC))
        {
            throw new IllegalArgumentException("Invalid sec:【" + sec + "】,the sec only supports greater than the current time and less than 3 days", null);
        }
        long currentTime = System.currentTimeMillis();
    
        // For example, sec = 60 returns the current time plus 60000 ms.
        return  currentTime + sec * 1000;
    
        
      }

      /**
       * Same as checkDelayTime but takes milliseconds. The delay must be strictly between 0 and
       * 259,200,000 ms, and the result is now plus timeMs.
       */
      public static long checkDelayTimeMs(long timeMs) throws IllegalArgumentException {
        if(!(timeMs > 0 && timeMs < THREE_DAYS_IN_MS))
        {
            throw new IllegalArgumentException("Invalid timeMs:【" + timeMs + "】,the timeMs only supports greater than the current time and less than 3 days", null);
        }
        long currentTime = System.currentTimeMillis();
    
       return  currentTime + timeMs;
    
        
      }

    /**
     * True when a tag of the consumer's filter is not one of the tags of the group's filter rule
     * on the broker ("a||b"); a rule "*" takes every tag.
     */
    public static boolean isNotMatching(String filterRule, List<String> tagFilter) {
        // This split drops trailing empty parts. For the rule "a||b", tags [a] give false and tags
        // [a, c] give true. An empty tag list is always contained, so it gives false.
        List<String> ruleTags = Arrays.asList(filterRule.split("\\|\\|"));
        // A "*" anywhere among the rule's tags, such as in "a||*", matches every tag filter.
        return !ruleTags.contains("*") && !ruleTags.containsAll(tagFilter);
    }

}
