/*
 * Holds the settings a remoting client reads when it starts and connects. Most values are copied
 * once per instance from NettySystemConfig, TlsSystemConfig or the processor count and are final.
 * Only the protocol type and the connect timeout can change after construction.
 * NettyRemotingAbstract reads the connect timeout again at each connect and again when waiting for
 * that connect.
 */
package com.pelbevia.client.remoting.common;

import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.remoting.tls.TlsSystemConfig;

/**
 * Settings of a remoting client. The defaults come from NettySystemConfig and TlsSystemConfig; the
 * connect timeout is read at each connect, so a change applies to the next connection.
 */
public class NettyClientConfig {
    /**
     * Mutable, with TCP as the default.
     */
    private ProtocolType protocolType = ProtocolType.TCP;
    /**
     * Copied from NettySystemConfig when the instance is built, so a later change there does not
     * reach an existing config.
     */
    private final int clientWorkerThreads = NettySystemConfig.clientWorkerThreads;
    private final int clientNioEventLoopGroups = NettySystemConfig.clientNioEventLoopGroups;
    /**
     * One callback thread per available processor; the remoting client raises a value below one to
     * one thread.
     */
    private final int clientCallbackExecutorThreads = Runtime.getRuntime().availableProcessors();
    /**
     * Permit counts of the one-way and async semaphores; they also act as the maxima reported for
     * requests in flight.
     */
    private final int clientOnewaySemaphoreValue = NettySystemConfig.CLIENT_ONEWAY_SEMAPHORE_VALUE;
    private final int clientAsyncSemaphoreValue = NettySystemConfig.CLIENT_ASYNC_SEMAPHORE_VALUE;
    /**
     * Volatile, so a value set on one thread is seen by the next connect on another; the default
     * is 3000 ms.
     */
    private volatile int connectTimeoutMillis = 3000;
    private final int clientSocketSndBufSize = NettySystemConfig.socketSndbufSize;
    private final int clientSocketRcvBufSize = NettySystemConfig.socketRcvbufSize;
    /**
     * Fixed when the instance is built; it cannot be switched later on this object.
     */
    private final boolean useTLS = TlsSystemConfig.tlsEnable;

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    public int getClientWorkerThreads() {
        return clientWorkerThreads;
    }

    public int getClientNioEventLoopGroups() {
        return clientNioEventLoopGroups;
    }

    public int getClientCallbackExecutorThreads() {
        return clientCallbackExecutorThreads;
    }

    public int getClientOnewaySemaphoreValue() {
        return clientOnewaySemaphoreValue;
    }

    public int getClientAsyncSemaphoreValue() {
        return clientAsyncSemaphoreValue;
    }

    public int getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    public void setConnectTimeoutMillis(int connectTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    public int getClientSocketSndBufSize() {
        return clientSocketSndBufSize;
    }

    public int getClientSocketRcvBufSize() {
        return clientSocketRcvBufSize;
    }

    public boolean isUseTLS() {
        return useTLS;
    }
}
