/*
 * Static checks run on client input before a message, file, request or pull is sent: each one
 * either returns quietly or logs and throws TLQClientException (IllegalArgumentException for the
 * delivery-time checks) when a name, size, address, mode or time is out of range. Composite checks
 * such as checkMessage, checkBatchMessage and checkFileMessage call the smaller ones in a fixed
 * order, so the first failing rule decides the error message. Name lengths come from constants in
 * CommonHeader.HtpConstValue via checkHtpCons, and message sizes from limits on the producer. The
 * only shared mutable state is a per-thread cache of the last computed message size, which stays
 * set until removeMessageSize clears it.
 */
package com.pelbevia.v2.client.utils;

import com.pelbevia.v2.client.common.CheckType;
import com.pelbevia.v2.client.common.ModeType;
import com.pelbevia.v2.client.common.UtilAll;
import com.pelbevia.v2.client.consumer.TLQConsumerInner;
import com.pelbevia.v2.client.consumer.common.PullType;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.message.FileMessage;
import com.pelbevia.v2.client.message.Message;
import com.pelbevia.v2.client.producer.TLQProducerInner;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.remoting.netty.ProtocolType;
import com.pelbevia.v2.client.request.common.RequestMessage;
import com.pelbevia.v2.client.request.inner.RequestProducer;
import com.pelbevia.v2.commons.collections.CollectionUtils;
import com.pelbevia.v2.htp.client.proto.CommonHeader;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validators {

    private static Logger log = LoggerFactory.getLogger(Validators.class);
    /**
     * Highest retry count checkMaxReconsumeTimes accepts; any value up to and including 32 passes.
     */
    public static final int VALID_MAXRECONSUMETIMES = 32;

    /**
     * Per-thread cache of the size computed by the checkBrokerSizeLimit overloads that take a
     * message or collection. Once set, later calls on the same thread reuse it instead of
     * measuring again, so the caller must call removeMessageSize after each send or the next
     * message is checked against the earlier size.
     */
    private static final ThreadLocal<Integer> messageSizeTL = new ThreadLocal<>();

    private static final String IPV4_REGEX = "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
    /**
     * Full IPv6 form with exactly eight groups of one to four hex digits and no "::" shortening.
     */
    private static final String IPV6_REGEX_A = "^([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$";
    /**
     * Covers shortened forms with a leading "::", such as "::1", and forms ending in an embedded
     * dotted IPv4 address.
     */
    private static final String IPV6_REGEX_B = "^(?:(?:[A-Fa-f0-9]{1,4}:){7}[A-Fa-f0-9]{1,4}|(?=(?:[^:]+:){0,7}[^:]+$)((:[A-Fa-f0-9]{1,4}){1,7}|:)|:(:[A-Fa-f0-9]{1,4}){1,6}|((:[A-Fa-f0-9]{1,4}){1,5}|:):([0-9]{1,3}\\.){3}[0-9]{1,3})$";
    /**
     * Covers "::" after one to seven leading groups, e.g. "fe80::1" and "2001:db8::1".
     */
    private static final String IPV6_REGEX_C = "^([0-9a-fA-F]{1,4}:){1,7}:([0-9a-fA-F]{1,4}){0,1}(:[0-9a-fA-F]{1,4}){0,6}$";
    /**
     * IPv4 with wildcards: either a single "*" or dotted octets where any octet may be "*", so
     * "10.0.*.*" matches.
     */
    private static final String IPV4_COMM_REGEX = "^(\\*|(?:\\*|(?:\\*|[01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}(?:\\*|[01]?\\d\\d?|2[0-4]\\d|25[0-5]))$";

    /**
     * Compiled once and shared; Pattern is immutable, and each check creates its own Matcher.
     */
    private static final Pattern IPV4_PATTERN  = Pattern.compile(IPV4_REGEX);
    private static final Pattern IPV6_PATTERN_A = Pattern.compile(IPV6_REGEX_A);
    private static final Pattern IPV6_PATTERN_B = Pattern.compile(IPV6_REGEX_B);
    private static final Pattern IPV6_PATTERN_C = Pattern.compile(IPV6_REGEX_C);

    private static final Pattern IPV4_COMM_PATTERN = Pattern.compile(IPV4_COMM_REGEX);



    /**
     * Requires a match of the whole string; a null argument makes Pattern.matcher throw
     * NullPointerException.
     */
    public static boolean isValidIPv4(String ipAddress) {
        return IPV4_PATTERN.matcher(ipAddress).matches();
    }

    /**
     * An address is accepted if any one of the three IPv6 patterns matches it fully; they are
     * tried in order A, B, C.
     */
    public static boolean isValidIPv6(String ipAddress) {
        return IPV6_PATTERN_A.matcher(ipAddress).matches() || IPV6_PATTERN_B.matcher(ipAddress).matches() || IPV6_PATTERN_C.matcher(ipAddress).matches();
    }

    /**
     * Accepts wildcard octets as well as plain IPv4 addresses, so any string isValidIPv4 accepts
     * also passes here.
     */
    public static boolean isValidIPv4Comm(String ipAddress) {
        return IPV4_COMM_PATTERN.matcher(ipAddress).matches();
    }

    /**
     * Topic names start with "%" or a letter, then may hold "%", ".", "|", letters, digits, "_"
     * and "-". Inside a character class "|" is a literal, so "a|b" is a valid topic.
     */
    public static final String VALID_PATTERN_TOPIC = "^[%a-zA-Z][%.|a-zA-Z0-9_-]*$";
    /**
     * Same as the topic pattern without "%": a leading letter, then ".", "|", letters, digits, "_"
     * or "-".
     */
    public static final String VALID_PATTERN_GROUP = "^[a-zA-Z][.|a-zA-Z0-9_-]*$";
    public static final String VALID_PATTERN_DOMAIN = "^[a-zA-Z][.|a-zA-Z0-9_-]*$";
    /**
     * Decimal form of a positive integer without a leading zero: "1024" matches, "0123" and "0" do
     * not.
     */
    public static final String VALID_PATTERN_CLIENTID = "^[1-9]\\d*$";

    /**
     * Null or empty namespaces are rejected in the else branch; non-empty ones must be at most 64
     * characters and then match VALID_PATTERN_DOMAIN. The length test runs first, so a
     * 70-character name with bad characters reports the length error.
     */
    public static void checkDomain(String domain) throws TLQClientException {
        if (!isEmpty(domain)) {
            // Compiled on every call rather than cached.
            Pattern PATTERN = Pattern.compile(VALID_PATTERN_DOMAIN);

            if (domain.length() > 64) {
                log.error("the specified namespace[" + domain + "] is longer than group max length " + 64);
                throw new TLQClientException(
                        "the specified namespace is longer than group max length 64", null);
            }

            if (!regularExpressionMatcher(domain, PATTERN)) {
                log.error(String.format("namespace [%s] supports only combinations of letters, digits, and special characters (underscore, dot, hyphen), and must start with a letter", domain));
                throw new TLQClientException(String.format("namespace [%s] supports only combinations of letters, digits, and special characters (underscore, dot, hyphen), and must start with a letter", domain), null);
            }
        } else {
            log.error(String.format("namespace [%s] is empty", domain));
            throw new TLQClientException(String.format("namespace [%s] supports only combinations of letters, digits, and special characters (underscore, dot, hyphen), and must start with a letter", domain), null);
        }
    }

    /**
     * Order is blank test, protocol length limit from checkHtpCons, then the character pattern; a
     * name both too long and badly formed reports length first.
     */
    public static void checkGroup(String group) throws TLQClientException {
        if (UtilAll.isBlank(group)) {
            log.error("the specified group is null");
            throw new TLQClientException("the specified group is null", null);
        }
        Pattern PATTERN = Pattern.compile(VALID_PATTERN_GROUP);

        // Limit is CommonHeader.HtpConstValue.GROUP_LEN, not the fixed 64 used for namespaces.
        checkHtpCons(CheckType.GROUP_LEN,group);
        if (!regularExpressionMatcher(group, PATTERN)) {
            log.error(String.format("Group name [%s] supports only combinations of letters, digits, and special characters (underscore, dot, hyphen), and must start with a letter", group));
            throw new TLQClientException(String.format("Group name [%s] supports only combinations of letters, digits, and special characters (underscore, dot, hyphen), and must start with a letter", group), null);
        }
    }


    /**
     * Accepts 100 through 300000 inclusive: 99 and 300001 throw, 100 and 300000 pass.
     */
    public static void checkWaitInterval(long waitInterval) throws TLQClientException {
        if (waitInterval < 100L || waitInterval > 300000L) {
            log.error("the waitInterval[" + waitInterval + "] is out of  [5000,300000]");
            throw new TLQClientException("the waitInterval[" + waitInterval + "] is out of  [5000,300000]", null);
        }
    }

    // No pull type currently imposes any restriction on the broker set
    public static void checkPullMessageType(ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoSet,
            PullType pullType) throws TLQClientException {
        // The early return on a null or empty map means the switch, which throws
        // NullPointerException on a null enum, is reached only when brokers are present.
        if (brokerInfoSet == null || brokerInfoSet.isEmpty()) {
            return;
        }

        switch (pullType) {
        case PullLast:

            break;
        default:

            break;
        }
    }

    /**
     * Length is counted in bytes of the platform default charset, not characters, so a name of 22
     * characters that each take three bytes (66 bytes) is rejected even though it has only 22
     * characters.
     */
    public static void checkClientId(String clientId) throws TLQClientException {
        if (UtilAll.isBlank(clientId)) {
            log.error("the specified clientId is null");
            throw new TLQClientException("the specified clientId is null", null);
        }
        if (clientId.getBytes().length > 64
                || clientId.getBytes().length < 1) {
            final String errorStr = String.format("the specified clientId [%s] is longer than clientId Out of byte range [1,%d]",
                    clientId, Integer.valueOf(64));
            log.error(errorStr);
            throw new TLQClientException(errorStr, null);
        }
    }

    /**
     * Unlike checkClientId, counts characters rather than bytes and logs nothing before throwing.
     */
    public static void checkProducerId(String producerId) throws TLQClientException {
        if (UtilAll.isBlank(producerId)) {
            throw new TLQClientException("the specified producerId is null", null);
        }
        if (producerId.length() > 64) {
            throw new TLQClientException("the specified producerId is longer than clientId max length 64", null);
        }
    }

    /**
     * Same rules as checkProducerId: not blank per UtilAll.isBlank and at most 64 characters.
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
     * A null pattern means no restriction and returns true. Otherwise matches() requires the whole
     * string to match, not just a substring.
     */
    public static boolean regularExpressionMatcher(String origin, Pattern pattern) {
        if (pattern == null) {
            return true;
        }

        Matcher matcher = pattern.matcher(origin);

        return matcher.matches();
    }

    /**
     * Clears this thread's cached size so the next checkBrokerSizeLimit call measures its message
     * afresh.
     */
    public static void removeMessageSize() {
        messageSizeTL.remove();
    }

    /**
     * On a cache miss each message is checked alone against the limit via checkBrokerSizeLimitNoTL
     * and its size added to the total; the total is cached and then checked too. Example: limit
     * 1000 and two messages of 600 each pass alone, but the total 1200 throws. On a cache hit the
     * collection is not read at all.
     */
    public static void checkBrokerSizeLimit(int msgLimitSize, Collection<Message> messages) throws TLQClientException {
        Integer messageSize = messageSizeTL.get();

        if (messageSize == null) {
            messageSize = 0;
            for (Message message : messages) {
                messageSize += checkBrokerSizeLimitNoTL(msgLimitSize, message);
            }
            messageSizeTL.set(messageSize);
        }
        checkBrokerSizeLimit(msgLimitSize, messageSize.intValue());
    }

    /**
     * Size is body length plus attribute size from getAttrMessageSize; a cached value from an
     * earlier call on this thread takes precedence over the message passed now.
     */
    public static void checkBrokerSizeLimit(int msgLimitSize, Message msg) throws TLQClientException {
        Integer messageSize = messageSizeTL.get();

        if (messageSize == null) {
            messageSize = msg.getBody().length + getAttrMessageSize(msg);
            messageSizeTL.set(messageSize);
        }
        checkBrokerSizeLimit(msgLimitSize, messageSize.intValue());
    }

    /**
     * Measures without reading or writing the thread-local cache, and returns the size so batch
     * callers can sum it.
     */
    public static int checkBrokerSizeLimitNoTL(int msgLimitSize, Message msg) throws TLQClientException {
        int messageSize = msg.getBody().length + getAttrMessageSize(msg);
        checkBrokerSizeLimit(msgLimitSize, messageSize);
        return messageSize;
    }

    /**
     * Equal to the limit passes; only lengths strictly greater throw, with code 11008.
     */
    public static void checkBrokerSizeLimit(int msgLimitSize, int length) throws TLQClientException {
        if (length > msgLimitSize) {
            log.error("The message body size plus properties size over broker msg_limit_size: " + msgLimitSize);
            throw new TLQClientException(11008,
                    "The message body size plus properties size over broker msg_limit_size: " + msgLimitSize);
        }
    }

    /**
     * For a batch whose total size the caller has already computed: UDP producers are rejected
     * first, then the total goes through checkMaxMessageSize.
     */
    public static void checkBatchMessage(int messageSize, TLQProducerInner defaultMQProducer)
            throws TLQClientException {
        if (defaultMQProducer.getProtocolType() == ProtocolType.UDP) {
            log.error("Batch message sending for topics is not supported in UDP mode!");
            throw new TLQClientException(11008,
                    "Batch message sending for topics is not supported in UDP mode!");
        }
        Validators.checkMaxMessageSize(defaultMQProducer, messageSize);
    }

    /**
     * Each message gets the full checkMessage, including its own size limit, and the sum of body
     * plus attribute sizes is then checked against the same producer limit. So with a limit of
     * 1000, three messages of 400 bytes each pass one by one but the batch of 1200 fails.
     */
    public static void checkBatchMessage(Collection<Message> messages, TLQProducerInner defaultMQProducer)
            throws TLQClientException {
        if (defaultMQProducer.getProtocolType() == ProtocolType.UDP) {
            log.error("Batch message sending for topics is not supported in UDP mode!");
            throw new TLQClientException(11008,
                    "Batch message sending for topics is not supported in UDP mode!");
        }

        if (null == messages || messages.isEmpty()) {
            log.error("the batch message is null!");
            throw new TLQClientException(11008, "the batch message is null");
        }

        int messageSize = 0;
        for (Message message : messages) {
            checkMessage(message, defaultMQProducer);
            int arrtSize = getAttrMessageSize(message);
            messageSize += (message.getBody().length + arrtSize);
        }

        checkMaxMessageSize(defaultMQProducer, messageSize);
    }

    /**
     * Steps run in order: null message, topic, file present, not a directory, an existing regular
     * file, attribute size, name and path lengths, name server address, then protocol. The file
     * body size is not checked here. getCanonicalPath can throw IOException, which is passed on to
     * the caller.
     */
    public static void checkFileMessage(FileMessage msg, TLQProducerInner defaultMQProducer)
            throws TLQClientException, IOException {
        if (null == msg) {
            log.error("the FileMessage is null");
            throw new TLQClientException(11008, "the FileMessage is null");
        }
        Validators.checkTopic(msg.getTopic());

        if (null == msg.getFile()) {
            log.error("the FileMessage file is null");
            throw new TLQClientException(11008, "the FileMessage file is null");
        }

        if (msg.getFile().isDirectory()) {
            log.error("the file is directory");
            throw new TLQClientException(11008, "the file is directory");
        }

        // isFile is false both for a missing path and for special files, so either case reports
        // "does not exist".
        if (!msg.getFile().isFile()) {
            log.error("the file does not exist");
            throw new TLQClientException(11008, "the file does not exist");
        }

        int arrtSize = getAttrMessageSize(msg);
        checkMaxMessageAttrSize(defaultMQProducer, arrtSize);
        checkFileName(msg.getFile().getName());
        // getParent returns null for a bare file name; isEmpty treats null as empty, so
        // checkFilePath skips the test.
        checkFilePath(msg.getFile().getParent());
        checkFilePathAndName(msg.getFile().getCanonicalPath());

        if (Validators.isEmpty(defaultMQProducer.getNamesrvAddr())) {
            throw new TLQClientException(11008, "namesrvAddr cannot be empty!");
        }

        if (defaultMQProducer.getProtocolType() == ProtocolType.UDP) {
            log.error("The FileMessage is not supported in UDP mode!");
            throw new TLQClientException(11008,
                    "The FileMessage is not supported in UDP mode!");
        }
    }

    /**
     * Null or empty names pass; only names longer than 255 characters throw.
     */
    public static void checkFileName(String fileName) throws TLQClientException {
        if (!isEmpty(fileName) && fileName.length() > 255) {
            log.error("the file name[" + fileName + "] size over max value, MAX: " + 255);
            throw new TLQClientException(11008,
                    "the file name[" + fileName + "] size over max value, MAX: " + 255);
        }
    }

    /**
     * Null or empty paths pass; the limit is 512 characters.
     */
    public static void checkFilePath(String filePath) throws TLQClientException {
        if (!isEmpty(filePath) && filePath.length() > 512) {
            log.error("the file path[" + filePath + "] size over max value, MAX: " + 512);
            throw new TLQClientException(11008,
                    "the file path[" + filePath + "] size over max value, MAX: " + 512);
        }
    }

    /**
     * Applied to the canonical path, which includes the file name, so a file can pass the separate
     * name and parent checks yet fail here when both together exceed 512.
     */
    public static void checkFilePathAndName(String filePathAndName) throws TLQClientException {
        if (!isEmpty(filePathAndName)
                && filePathAndName.length() > 512) {
            log.error("the file path+name size over max value, MAX: 512");
            throw new TLQClientException(11008,
                    "the file path+name size over max value, MAX: 512");
        }
    }

    /**
     * When no path is given, the directory is read from the HTPCLIFILESDIR environment variable.
     * Whichever value is chosen must name an existing directory, and that value is returned for
     * the caller to use.
     */
    public static String checkConsumerFilePath(String path) throws TLQClientException {
        String dir = "";
        if (isEmpty(path)) {
            dir = System.getenv("HTPCLIFILESDIR");
        } else {
            dir = path;
        }

        if (isEmpty(dir)) {
            log.error("the file path is null");
            throw new TLQClientException("the file path is null", null);
        }

        File file = new File(dir);
        if (!file.isDirectory()) {
            log.error("the file path [{}] not directory ", dir);
            throw new TLQClientException(11008, "the file path not directory");
        }
        return dir;
    }

    /**
     * In queue mode the requested count is ignored and not range-checked; 1 is returned. Otherwise
     * 1 to 2000 is accepted and returned unchanged, so 0 or 2001 throw.
     */
    public static int checkPullMaxNums(TLQConsumerInner consumerInner, int maxNums) throws TLQClientException {
        if (consumerInner.getModeType() == ModeType.QUEUE) {// no pull nums
            return 1;
        }

        if (maxNums < 1 || maxNums > 2000) {
            log.error("the consumer pullMaxSize Out of range [1, 2000]");
            throw new TLQClientException("the consumer pullMaxSize Out of range [1, 2000]", null);
        }
        return maxNums;
    }

    /**
     * Same 1 to 2000 range as checkPullMaxNums, without the queue-mode shortcut and without a
     * return value.
     */
    public static void checkRequestPullMaxNums( int maxNums) throws TLQClientException {
        if (maxNums < 1 || maxNums > 2000) {
            log.error("the consumer pullMaxSize Out of range [1, 2000]");
            throw new TLQClientException("the consumer pullMaxSize Out of range [1, 2000]", null);
        }
    }

    public static void checkConsumerPullMode(TLQConsumerInner consumerInner) throws TLQClientException {
        if (consumerInner.getProtocolType() == ProtocolType.UDP) {
            log.error("pull message is not supported in UDP mode!");
            throw new TLQClientException(11008,
                    "pull message is not supported in UDP mode!");
        }
    }

    /**
     * A null pull type is rejected before the mode is read. In queue mode only
     * PullType.PullContinue is accepted; other modes accept any non-null type.
     */
    public static void checkConsumerModeType(TLQConsumerInner consumerInner, PullType pullType)
            throws TLQClientException {
        if (pullType == null) {
            log.error("the consumer PullType is null !");
            throw new TLQClientException(11008, "the consumer PullType is null !");
        }

        if (consumerInner.getModeType() == ModeType.QUEUE && pullType != PullType.PullContinue) {
            log.error(
                    "In queue mode, consumer only supports consumption history on the server. [PullType=PullContinue]!");
            throw new TLQClientException(11008,
                    "In queue mode, consumer only supports consumption history on the server. [PullType=PullContinue]!");
        }
    }

    /**
     * Checks run in order: message, body present and non-empty, at least one service name, each
     * name's length, then body size. A body over 4194304 bytes (4 × 1024 × 1024) is therefore
     * reported only after the service names pass.
     */
    public static void checkRequestMessage(RequestMessage msg, RequestProducer defaultMQProducer)
            throws TLQClientException {
        if (null == msg) {
            log.error("the request message is null");
            throw new TLQClientException(11008, "the request message is null");
        }

        if (null == msg.getBody()) {
            log.error("the request message body is null");
            throw new TLQClientException(11008,
                    "the request message body is null");
        }

        if (0 == msg.getBody().length) {
            log.error("the request message body length is zero");
            throw new TLQClientException(11008,
                    "the request message body length is zero");
        }

        if (CollectionUtils.isEmpty(msg.getSvcnames())) {
            log.error("The requested service name cannot be empty!");
            throw new TLQClientException(11008,
                    "The requested service name cannot be empty!");
        }

        // Each entry goes through checkSvcname, which lets null or empty names through and rejects
        // only those over 256 characters.
        for (String svcname : msg.getSvcnames()) {
            checkSvcname(svcname);
        }

        if (msg.getBody().length > 4194304) {
            log.error(" the message body size over max value, MAX: 4194304");
            throw new TLQClientException(11008,
                    " the message body size over max value, MAX: 4194304");
        }
    }

    public static void checkSvcname(String svcname) throws TLQClientException {
        if (!isEmpty(svcname) && svcname.length() > 256) {
            log.error("the svcname is longer than svcname max length 256");
            throw new TLQClientException("the svcname is longer than svcname max length 256", null);
        }
    }

    /**
     * Returns false when neither a deliver time nor a delay level above zero is set. A level above
     * 18 throws; otherwise true. Deliver time itself is not range-checked here, so a message with
     * only a deliver time set returns true.
     */
    public static boolean delayMsg(Message msg) throws TLQClientException {
        if (msg.getDeliverTime() <= 0 && msg.getDelayTimeLevel() <= 0) {
            return false;
        }

        // check whether support levels which be set than default value
        if (msg.getDelayTimeLevel() > 18) {
            log.error("delayLevel only support 1~18");
            throw new TLQClientException("delayLevel only support 1~18", null);
        }

        return true;
    }

    /**
     * Order: null message, topic, body present and non-empty, delay level, attribute size, body
     * plus attributes against the producer limit, then name server address. delayMsg is called
     * only for its exception; its boolean result is discarded.
     */
    public static void checkMessage(Message msg, TLQProducerInner defaultMQProducer) throws TLQClientException {
        if (null == msg) {
            log.error("the message is null");
            throw new TLQClientException(11008, "the message is null");
        }
        Validators.checkTopic(msg.getTopic());

        // Body
        if (null == msg.getBody()) {
            log.error("the message body is null");
            throw new TLQClientException(11008, "the message body is null");
        }

        if (0 == msg.getBody().length) {
            log.error("the message body length is zero");
            throw new TLQClientException(11008, "the message body length is zero");
        }

        delayMsg(msg);

        int arrtSize = getAttrMessageSize(msg);
        checkMaxMessageAttrSize(defaultMQProducer, arrtSize);
        checkMaxMessageSize(defaultMQProducer, msg.getBody().length + arrtSize);

        if (isEmpty(defaultMQProducer.getNamesrvAddr())) {
            log.error("NamesrvAddr cannot be empty!");
            throw new TLQClientException(11008, "NamesrvAddr cannot be empty!");
        }
    }

    /**
     * An attribute map, when present and non-empty, is serialized with
     * MessagePropertiesUtil.propsToBytes into a 65535-byte buffer and the returned count is taken
     * as the size. Only without a map is the user attribute string measured, as bytes in the
     * platform default charset. With neither, the size is 0.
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

    public static void checkMaxMessageAttrSize(TLQProducerInner defaultMQProducer, int length)
            throws TLQClientException {
        // Exactly 65535 passes; 65536 and above throw with code 11008.
        if (length > 65535) {
            log.error(" the message attr size over max value, MAX: 65535");
            throw new TLQClientException(11008,
                    "the message attr size over max value, MAX: 65535");
        }
    }

    /**
     * Only blankness and a maximum length of 4096 characters are checked; the text is not
     * compiled, so an invalid regular expression passes.
     */
    public static void checkTopicRegex(String regex) throws TLQClientException {
        if (UtilAll.isBlank(regex)) {
            log.error("The specified regex is blank");
            throw new TLQClientException("The specified regex is blank", null);
        }

        if (regex.length() > 4096) {
            log.error(String.format("The regexTopic is longer  than regexTopic max length %d.",
                    Integer.valueOf(4096)));
            throw new TLQClientException(String.format("The regexTopic is longer than regexTopic max length %d.",
                    Integer.valueOf(4096)), null);
        }
    }

    /**
     * Returns a boolean instead of throwing; 32, 0 and negative values all return true, 33 returns
     * false.
     */
    public static boolean checkMaxReconsumeTimes(int maxReconsumeTimes) {
        return maxReconsumeTimes <= VALID_MAXRECONSUMETIMES;
    }

    /**
     * The limit depends on the producer's protocol: UDP uses getUdpMaxMessageSize, every other
     * protocol uses getMaxMessageSize. In both cases only lengths strictly above the limit throw.
     */
    public static void checkMaxMessageSize(TLQProducerInner defaultMQProducer, int length) throws TLQClientException {
        switch (defaultMQProducer.getProtocolType()) {
        case UDP:
            if (length > defaultMQProducer.getUdpMaxMessageSize()) {
                log.error("In UDP mode the message body size plus properties size over max value, MAX: "
                        + defaultMQProducer.getUdpMaxMessageSize());
                throw new TLQClientException(11008,
                        "In UDP mode the message body size plus properties size over max value, MAX: "
                                + defaultMQProducer.getUdpMaxMessageSize());
            }
            break;

        default:
            if (length > defaultMQProducer.getMaxMessageSize()) {
                log.error("In TCP mode the message body size plus properties size over max value, MAX: "
                        + defaultMQProducer.getMaxMessageSize());
                throw new TLQClientException(11008,
                        "In TCP mode the message body size plus properties size over max value, MAX: "
                                + defaultMQProducer.getMaxMessageSize());
            }
            break;
        }
    }

    public static String getBrokerAddr(String addr) throws TLQClientException {
        String regex = "(?i)(tcp)|(udp)";
        if (isEmpty(addr)) {
            log.error("BrokerAddr cannot be empty!");
            throw new TLQClientException("BrokerAddr cannot be empty!", null);
        }
        String[] item = addr.split("//");
        if (item == null || item.length != 2) {
            log.error("BrokerAddr format error, format is:[tcp://ip:port]!");
            throw new TLQClientException("BrokerAddr format error, format is:[tcp://ip:port]!", null);
        }

        String prefix = item[0];
        String suffix = item[1];
        if (isEmpty(prefix) || isEmpty(suffix)) {
            log.error("BrokerAddr format error, format is:[tcp://ip:port]!");
            throw new TLQClientException("BrokerAddr format error, format is:[tcp://ip:port]!", null);
        }
        Pattern PATTERN = Pattern.compile(regex);
        // find() succeeds if "tcp" or "udp" appears anywhere in the prefix, in any letter case.
        if (!PATTERN.matcher(prefix).find()) {
            log.error("BrokerAddr format error, format is:[tcp://ip:port]!");
            throw new TLQClientException("BrokerAddr format error, format is:[tcp://ip:port]!", null);
        }
        // Drops the last character, the colon before "//", so "UDP:" becomes "UDP" and is then
        // rejected regardless of case.
        prefix = prefix.substring(0, prefix.length() - 1);
        if (prefix.equalsIgnoreCase("udp")) {
            log.error("The request reply does not support UDP!");
            throw new TLQClientException("The request reply does not support UDP!", null);
        }
        return suffix;
    }

    /**
     * Blank topics fail first, then the character pattern, then the protocol length limit
     * CommonHeader.HtpConstValue.TOPIC_LEN via checkHtpCons.
     */
    public static void checkTopic(String topic) throws TLQClientException {
        if (UtilAll.isBlank(topic)) {
            log.error("The specified Topic is blank");
            throw new TLQClientException("The specified Topic is blank", null);
        }
        String VALID_PATTERN_TOPIC_PRE = VALID_PATTERN_TOPIC;
        Pattern PATTERN = Pattern.compile(VALID_PATTERN_TOPIC_PRE);
        if (!regularExpressionMatcher(topic, PATTERN)) {
            log.error(String.format(
                    "Topic name [%s] supports only combinations of letters, digits, and special characters (underscore, dot, hyphen), and must start with a letter",
                    topic));
            throw new TLQClientException(String.format(
                    "Topic name [%s] supports only combinations of letters, digits, and special characters (underscore, dot, hyphen), and must start with a letter",
                    topic), null);
        }

        checkHtpCons(CheckType.TOPIC_LEN,topic);
    }

    /**
     * Unlike UtilAll.isBlank used elsewhere, this treats only null and "" as empty; a string of
     * spaces counts as non-empty.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Allowed values are compared as exact strings, so " 1" or "01" are not accepted.
     */
    public static final String[] persistence_arr = { "0", "1" };
    public static final String[] priority_arr = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

    /**
     * Returns false for null or any string other than "0" or "1".
     */
    public static boolean checkPersistence(String persistence) {
        return Arrays.asList(persistence_arr).contains(persistence);
    }

    /**
     * Accepts single digits "0" through "9" as strings; "10" returns false.
     */
    public static boolean checkPriority(String priority) {
        return Arrays.asList(priority_arr).contains(priority);
    }

    /**
     * A blank value throws; otherwise it counts as a pattern when it contains "*", "#" or ",",
     * e.g. "orders.*" or "a,b" return true and "orders" returns false.
     */
    public static boolean checkTopicIsRegex(String topicOrQueue) throws TLQClientException {
        if (UtilAll.isBlank(topicOrQueue)) {
            log.error("The specified topicOrQueue is blank");
            throw new TLQClientException("The specified topicOrQueue is blank", null);
        }
        return topicOrQueue.contains("*")
                || topicOrQueue.contains("#")
                || topicOrQueue.contains(",");
    }

    /**
     * Whole length 3 to 255; labels start with a letter or digit, hold up to 63 characters of
     * letters, digits or hyphens, and there must be at least two labels, so "a.b" matches and
     * "host" does not.
     */
    private static final String VALID_DNSREGEX = "^(?=^.{3,255}$)[a-zA-Z0-9][-a-zA-Z0-9]{0,62}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,62})+$";

    /**
     * Blank input throws. "localhost" in any case is accepted on its own, since it has no dot and
     * would fail the pattern.
     */
    public static boolean checkDns(String addr) throws TLQClientException {
        if (UtilAll.isBlank(addr)) {
            log.error("The  specified addr is blank");
            throw new TLQClientException("The  specified addr is blank", null);
        }
        return addr.equalsIgnoreCase("localhost")
                || Pattern.compile(VALID_DNSREGEX).matcher(addr).matches();
    }

    /**
     * Each CheckType is compared by name and at most one block applies; the limit comes from the
     * matching CommonHeader.HtpConstValue constant via getNumber and is compared to the character
     * count. Types with no block pass without any check, and a null checkType throws
     * NullPointerException on name().
     */
    public static void checkHtpCons(CheckType checkType, String param ) throws TLQClientException
    {
        
        // Message IDs must be non-empty and within MSGID_LEN; this is the only block that logs and
        // prints to standard output before throwing.
        if(CheckType.MSGID_LEN.name().equals(checkType.name()))
        {
            if (isEmpty(param) ) {
                throw new TLQClientException("The specified msgId is blank", null);
            }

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

        // Client IDs are measured against TOPIC_LEN, and the error text names a topic.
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

        // Cluster name is optional: empty or null returns at once, and only a too-long value
        // throws.
        if(CheckType.CLUSTER_NAME_LEN.name().equals(checkType.name()))
        {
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

    public static void main(String[] args) {
        System.out.println("B661659E0BFD6954307F0000".length());
    }
    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms; the product fits in an int, so no overflow occurs
     * before widening to long.
     */
    private static final long THREE_DAYS_IN_MS = 3 * 24 * 60 * 60 * 1000;
    /**
     * 259,200 seconds, the same three days used as the bound in checkDelayTime.
     */
    private static final long THREE_DAYS_IN_SEC = 3 * 24 * 60 * 60;
        
    
    /**
     * The decimal text must be exactly 13 characters, which rules out second-based values such as
     * a 10-digit number. The time must then be strictly after now and strictly before now plus
     * three days; equal to either bound throws.
     */
    public static void checkDeliverTime(long timestamp) throws IllegalArgumentException {
    
        if(String.valueOf(timestamp).length() != 13)
        {
            throw new IllegalArgumentException("Invalid timestamp:【" + timestamp + "】,the timestamp only supports the millisecond format", null);
        }
        long currentTime = System.currentTimeMillis();
        long threeDaysMs = currentTime + THREE_DAYS_IN_MS;
    
        // 检查时间戳是否有效
        if (timestamp > currentTime && timestamp < threeDaysMs) {
          return ;
        }
        
        throw new IllegalArgumentException("Invalid timestamp:【" + timestamp + "】,the timestamp only supports greater than the current time and less than 3 days", null);

        
      }

      /**
       * Accepts 1 to 259,199 seconds and turns the delay into an absolute millisecond time, e.g.
       * 60 returns now plus 60,000. Zero, negatives and 259,200 or more throw.
       */
      public static long checkDelayTime(long sec) throws IllegalArgumentException {
        if(!(sec > 0 && sec < THREE_DAYS_IN_SEC))
        {
            throw new IllegalArgumentException("Invalid sec:【" + sec + "】,the sec only supports greater than the current time and less than 3 days", null);
        }
        long currentTime = System.currentTimeMillis();
    
        return  currentTime + sec * 1000;
    
        
      }

      /**
       * Millisecond counterpart of checkDelayTime: accepts 1 to 259,199,999 and returns now plus
       * the delay, so 5000 gives a time five seconds ahead.
       */
      public static long checkDelayTimeMs(long timeMs) throws IllegalArgumentException {
        if(!(timeMs > 0 && timeMs < THREE_DAYS_IN_MS))
        {
            throw new IllegalArgumentException("Invalid timeMs:【" + timeMs + "】,the timeMs only supports greater than the current time and less than 3 days", null);
        }
        long currentTime = System.currentTimeMillis();
    
       return  currentTime + timeMs;
    
        
      }

}
