/*
 * Request client configuration object that hands start, shutdown and both request styles to a
 * TLQClientImpl built around itself. The synchronous request returns a SendRequestResult, and the
 * asynchronous one reports through a RequestCallback. The broker address setter chooses between
 * two modes. Cluster mode uses the address as the name-server address. Direct mode validates a
 * single broker address and resolves it to broker info.
 */
package com.pelbevia.client.request;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.RequestTimeoutException;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.request.common.RequestCallback;
import com.pelbevia.client.request.common.RequestMessage;
import com.pelbevia.client.request.common.SendRequestResult;
import com.pelbevia.client.utils.MessageIdUtils;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.ExecutorService;

/**
 * [该类已经废弃] Request Client
 * 提供了同步请求和异步请求两种方式。
 */
@Deprecated
public class TLQClient extends ClientConfig implements TLQRequest {
    protected final transient TLQClientImpl tlqClientImpl;
    private static Logger log = LoggerFactory.getLogger(TLQClient.class);
    private String tlqClientGroup;
    private String tlqClientId;
    private String brokerAddr;
    private TopicBrokerInfo brokerInfo;
    /**
     * Cluster mode is the default until a broker address is set; the one-argument setter switches
     * it off.
     */
    private boolean clusterMode = true;

    public TLQClient() {
        this("DEFAULT_CLIENT_GROUP");
    }

    public TLQClient(final String tlqClientGroup) {

        this.tlqClientGroup = tlqClientGroup;
        // A random id from MessageIdUtils is made once per instance and has no setter.
        this.tlqClientId = MessageIdUtils.getRandomUUID(16);
        // The impl receives this partly built object, with group and id already assigned.
        this.tlqClientImpl = new TLQClientImpl(this);

    }

    /**
     * 启动客户端
     */
    @Override
    public void start() throws TLQClientException {
        this.tlqClientImpl.start(true, this);
    }

    /**
     * 关闭客户端
     */
    @Override
    public void shutdown() {
        this.tlqClientImpl.shutdown();

    }

    /**
     * 同步请求
     */
    @Override
    public SendRequestResult request(final RequestMessage msg, final long timeout)
        throws RequestTimeoutException,
        TLQClientException,
        RemotingException,
        TLQBrokerException,
        InterruptedException {
        return this.tlqClientImpl.sendSync(msg, timeout);
    }

    /**
     * 异步请求
     */
    @Override
    public void request(RequestMessage msg, RequestCallback requestCallback, final long timeout)
        throws TLQClientException, RemotingException, InterruptedException, TLQBrokerException {
        this.tlqClientImpl.sendAsync(msg, requestCallback, timeout);

    }

    public void setAsyncSenderExecutor(ExecutorService asyncSenderExecutor) {
        this.tlqClientImpl.setAsyncSenderExecutor(asyncSenderExecutor);
    }

    public String getTlqClientGroup() {
        return tlqClientGroup;
    }

    public void setTlqClientGroup(String tlqClientGroup) {
        this.tlqClientGroup = tlqClientGroup;
    }

    public String getTlqClientId() {
        return tlqClientId;
    }

    public ClientRegisterType getClientRegisterType() {
        if (!isClusterMode()) {
            return ClientRegisterType.REQUEST;
        } else {
            return ClientRegisterType.REQUEST_CLUSTER;
        }
    }

    @Override
    public String getBrokerAddr() {
        return brokerAddr;
    }

    @Override
    public void setBrokerAddr(String brokerAddr) throws TLQClientException {
        // The interface setter always uses direct mode.
        this.setBrokerAddr(brokerAddr, false);
    }

    public void setBrokerAddr(String brokerAddr, boolean clusterMode) throws TLQClientException {
        this.clusterMode = clusterMode;
        // In cluster mode brokerAddr is cleared, but brokerInfo keeps any earlier value.
        if (clusterMode) {
            setNamesrvAddr(brokerAddr);
            this.brokerAddr = null;
        } else {
            // If Validators throws, neither address field changes, though clusterMode has already
            // been updated.
            this.brokerAddr = Validators.getBrokerAddr(brokerAddr);
            this.brokerInfo = TopicBrokerInfo.getBrokerInfo(this.brokerAddr);
        }
    }

    public TopicBrokerInfo getBrokerInfo() {
        return brokerInfo;
    }

    public boolean isClusterMode() {
        return clusterMode;
    }
}
