/*
 * Decides whether message tracing is on for a client and, if it is, starts an asynchronous trace
 * dispatcher aimed at a log endpoint that answers. initTraceDispatcher first asks the chosen name
 * server for its version and configuration, then reads the enable flag. It picks the trace address
 * by probing the client-side address and, if that fails, the server-side one, each with an empty
 * HTTP POST. Each stage signals failure by returning null or throwing HTPClientException, and the
 * entry point turns any such failure into a null result, so callers run without tracing instead of
 * failing.
 */
package com.pelbevia.client.trace;

import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.exception.HTPClientException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.htp.client.proto.CommonHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class TraceUtils {
    private static final Logger log = LoggerFactory.getLogger(TraceUtils.class);
    /**
     * This is an absolute path, so buildUrl replaces whatever path the configured base address has
     * instead of appending to it.
     */
    private static final String INSERT_PATH = "/insert/jsonline";
    private static final String USER_AGENT = "Mozilla/5.0";

    /**
     * 初始化消息轨迹分发器
     *
     * @param clientInstance TLQ客户端实例
     * @param groupName 分组名
     * @param type 轨迹分发器类型（生产/消费）
     * @param timeout 超时时间（毫秒）
     * @return 初始化结果：成功返回异步轨迹分发器，失败返回null
     */
    public static AsyncTraceDispatcher initTraceDispatcher(TLQClientInstance clientInstance,
                                                           String groupName,
                                                           TraceDispatcher.Type type,
                                                           long timeout) throws HTPClientException {
        Properties traceConfig = getTraceConfig(clientInstance, timeout);
        // A null config, which comes from an old name server or a failed query, is treated by
        // isTraceEnabled as tracing disabled.
        if (!isTraceEnabled(traceConfig)) {
            return null;
        }
        // Failures here are caught, so this method returns null instead of throwing them. That
        // covers address resolution, including the HTPClientException thrown when no address
        // answers, and starting the dispatcher.
        try {
            String vlogsUrl = resolveVlogsUrl(traceConfig, timeout);
            AsyncTraceDispatcher dispatcher = new AsyncTraceDispatcher(groupName, type, (int)timeout);
            // The dispatcher is built and started only after an address has passed the
            // reachability probe; the timeout is narrowed to int for its constructor.
            dispatcher.start(vlogsUrl);
            log.info("Message trace initialization completed successfully");
            return dispatcher;
        } catch (Exception e) {
            log.error("Failed to initialize trace dispatcher", e);
            return null;
        }
    }

    /**
     * 判断消息轨迹功能是否启用
     *
     * @param config 轨迹配置属性
     * @return 轨迹功能是否启用
     */
    private static boolean isTraceEnabled(Properties config) {
        if (config == null) {
            return false;
        }
        String enableTrace = config.getProperty("msg_trace.enable");
        // Only the exact string "1" enables tracing; a missing key, "true" or " 1" all count as
        // disabled.
        if (!"1".equals(enableTrace)) {
            log.info("Message trace not enabled");
            return false;
        }
        return true;
    }

    /**
     * 解析轨迹日志服务地址，并检测地址可达性
     *
     * @param config 轨迹配置属性
     * @param timeout 超时时间（毫秒）
     * @return 可达的URL地址
     * @throws HTPClientException 客户端异常
     */
    private static String resolveVlogsUrl(Properties config, long timeout) throws HTPClientException {
        // The client address is tried before the server address, as getReachableUrl shows.
        String clientVlogAddr = config.getProperty("msg_trace.client_addr");
        String brokerVlogAddr = config.getProperty("msg_trace.server_addr");
        return getReachableUrl(clientVlogAddr, brokerVlogAddr, timeout);
    }

    /**
     * 获取消息轨迹配置
     *
     * @param clientInstance TLQ客户端实例
     * @param timeout 超时时间（毫秒）
     * @return Namesrv返回的配置属性；Namesrv版本过低或查询失败时返回null
     */
    private static Properties getTraceConfig(final TLQClientInstance clientInstance, final long timeout) {
        try {
            // checkNamesvrVersion returns true when the name server is too old, and in that case
            // no configuration query is sent.
            if (checkNamesvrVersion(clientInstance, timeout)) return null;
            AdminResult cfg = clientInstance.getMQClientAPIImpl().queryNameserverConfig(clientInstance.getChooseNamesrv(), timeout);
            // The payload is expected to be Properties; any other type raises ClassCastException,
            // which the catch below turns into a null result like other query failures.
            return (Properties)cfg.getData();
        } catch (Exception e) {
            log.warn("Failed to query trace configuration items", e);
            return null;
        }
    }

    private static boolean checkNamesvrVersion(TLQClientInstance mQClientFactory, long timeout) throws InterruptedException, RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, TLQClientException {
        // The server counts as too old in two cases: isHTP202Nameserver answers true, or the
        // protocol version query returns null. Only when neither happens does this return false.
        if (mQClientFactory.getMQClientAPIImpl().isHTP202Nameserver(mQClientFactory.getChooseNamesrv(), timeout)) {
            log.warn(String.valueOf(ResponseCode.SERVER_VER_LOW));
            return true;
        } else {
            CommonHeader.HtpProtocol brokerVer =
                    mQClientFactory.getMQClientAPIImpl().getNameSrvProtocolVersion(17, mQClientFactory.getChooseNamesrv(), timeout);
            if (brokerVer == null) {
                log.warn(String.valueOf(ResponseCode.SERVER_VER_LOW));
                return true;
            }
        }
        return false;
    }

    /**
     * 校验客户端与服务端轨迹地址是否均为空
     *
     * @param clientAddr 客户端地址
     * @param brokerAddr 服务端地址
     * @return 至少有一个地址非空时返回true
     */
    private static boolean validateTraceAddresses(String clientAddr, String brokerAddr) {
        log.info("Checking URL reachability for client: {}, broker: {}", clientAddr, brokerAddr);
        // This fails only when both addresses are blank; one usable address is enough to go on
        // probing.
        if (UtilAll.isBlank(clientAddr) && UtilAll.isBlank(brokerAddr)) {
            log.warn("Both client and broker trace addresses are blank");
            return false;
        }
        return true;
    }

    /**
     * 获取可达的URL
     *
     * @param clientVlogAddr 客户端日志服务地址
     * @param brokerVlogAddr 服务器日志服务地址
     * @param timeout 超时时间（毫秒）
     * @return 可达的URL地址
     * @throws HTPClientException 如果所有尝试的URL均不可达
     */
    private static String getReachableUrl(String clientVlogAddr, String brokerVlogAddr, long timeout) throws HTPClientException {
        if (!validateTraceAddresses(clientVlogAddr, brokerVlogAddr)) {
            throw new HTPClientException("Both client and broker trace addresses are blank");
        }
        String reachableUrl = tryUrl(clientVlogAddr, timeout);
        if (reachableUrl == null && UtilAll.isNotBlank(brokerVlogAddr)) {
            reachableUrl = tryUrl(brokerVlogAddr, timeout);
        }
        if (reachableUrl == null) {
            throw new HTPClientException("No reachable URL found");
        }
        log.info("Reachable URL found: {}", reachableUrl);
        return reachableUrl;
    }

    /**
     * 尝试构建完整URL，并检测其可达性
     *
     * @param baseUrl 基础地址
     * @param timeout 超时时间（毫秒）
     * @return 若地址可达返回完整URL，否则返回null
     */
    private static String tryUrl(String baseUrl, long timeout) {
        if (UtilAll.isBlank(baseUrl)) {
            return null;
        }
        try {
            String fullUrl = buildUrl(baseUrl);
            checkUrlReachability(fullUrl, (int)timeout);
            return fullUrl;
        } catch (HTPClientException e) {
            // 记录失败信息，由调用方继续尝试下一个URL
            log.warn("URL not reachable: {}", baseUrl, e);
            return null;
        }
    }

    /**
     * 将基础地址与插入路径拼接为完整URL
     *
     * @param baseUrl 基础地址
     * @return 拼接后的完整URL字符串
     */
    private static String buildUrl(String baseUrl) {
        try {
            return URI.create(baseUrl).resolve(INSERT_PATH).toString();
        } catch (IllegalArgumentException e) {
            log.warn("URL format is illegal: {}", baseUrl);
            return null;
        }
    }

    /**
     * 检查提供的URL是否可达（通过发送POST请求并期望返回2xx状态码）
     *
     * @param vlogsUrl 待检查的URL地址
     * @throws HTPClientException 如果URL不可达或格式错误，抛出异常
     */
    private static void checkUrlReachability(String vlogsUrl, int connectTimeout) throws HTPClientException {
        HttpURLConnection connection = null;

        try {
            connection = createConnection(vlogsUrl, connectTimeout);
            // Writing an empty body opens the output stream, which makes the connection and sends
            // the POST with no content.
            try (OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
                out.write("");
                out.flush();
            }
            // 获取响应码
            int responseCode = connection.getResponseCode();
            // Only 200 through 299 count as reachable; a 199 or a 300 throws.
            if (responseCode < 200 || responseCode >= 300) {
                throw new HTPClientException("Failed to connect to URL: " + vlogsUrl + " - Response code: " + responseCode);
            }
            log.info("URL is reachable: {}", vlogsUrl);
        } catch (IOException e) {
            // 区分异常类型，提供更具体的错误信息
            String errorMessage = e instanceof MalformedURLException
                ? "Invalid URL format: "
                : "URL is not reachable: ";
            log.error(errorMessage + vlogsUrl, e);
            throw new HTPClientException(errorMessage + vlogsUrl, e);
        } finally {
            // This runs on success and on failure to release the connection; connection is still
            // null if createConnection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    /**
     * 创建并配置HttpURLConnection：设置请求方法(POST)、请求头(User-Agent、Content-Type)、允许输出流、连接超时时间。
     *
     * @param vlogsUrl 目标URL地址
     * @param connectTimeout 连接超时时间（毫秒）
     * @return 配置好的HttpURLConnection实例
     * @throws IOException 当URL格式错误或无法打开连接时抛出
     */
    private static HttpURLConnection createConnection(String vlogsUrl, int connectTimeout) throws IOException {
        URL url = new URL(vlogsUrl);
        // openConnection does not connect yet, so the settings below take effect before
        // checkUrlReachability starts the request.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        // The connect and read timeouts both use the given timeout, so getResponseCode cannot
        // block indefinitely on a server that accepts the connection but never answers.
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(connectTimeout);
        return connection;
    }
}
