/*
 * Holds the client remoting settings, each read once from a JVM system property when the class is
 * first initialized, with a default used when the property is unset. The two semaphore limits are
 * final. The buffer sizes, the worker thread count and the event loop group count are mutable
 * statics, so code can overwrite them after the class loads.
 */
package com.pelbevia.client.remoting.common;

public class NettySystemConfig {
    /**
     * SO_SNDBUF
     */
    public static final String COM_TLQ_REMOTING_SOCKET_SNDBUF_SIZE = "tlq.socket.sndbuf.size";
    /**
     * SO_RCVBUF
     */
    public static final String COM_TLQ_REMOTING_SOCKET_RCVBUF_SIZE = "tlq.socket.rcvbuf.size";

    public static final String COM_TLQ_REMOTING_CLIENT_ASYNC_SEMAPHORE_VALUE =
            "tlq.clientAsyncSemaphoreValue";

    public static final String COM_TLQ_REMOTING_CLIENT_ONEWAY_SEMAPHORE_VALUE =
            "tlq.clientOnewaySemaphoreValue";

    public static final String COM_TLQ_REMOTING_CLIENT_WORKER__THREADS =
            "tlq.workerThreads";

    public static final String COM_TLQ_REMOTING_CLIENT_NIOEVENTLOOP_GROUPS =
            "tlq.nioEventLoopGroups";

    /**
     * Integer.parseInt throws on a non-numeric property value, so a malformed setting makes class
     * initialization fail instead of falling back to 65535.
     */
    public static final int CLIENT_ASYNC_SEMAPHORE_VALUE =
            Integer.parseInt(System.getProperty(COM_TLQ_REMOTING_CLIENT_ASYNC_SEMAPHORE_VALUE, "65535"));

    public static final int CLIENT_ONEWAY_SEMAPHORE_VALUE =
            Integer.parseInt(System.getProperty(COM_TLQ_REMOTING_CLIENT_ONEWAY_SEMAPHORE_VALUE, "65535"));

    public static int socketSndbufSize =
            Integer.parseInt(System.getProperty(COM_TLQ_REMOTING_SOCKET_SNDBUF_SIZE, "65535"));

    public static int socketRcvbufSize =
            Integer.parseInt(System.getProperty(COM_TLQ_REMOTING_SOCKET_RCVBUF_SIZE, "65535"));

    /**
     * If the property is unset, this is 4 worker threads, and the field below is 1 event loop
     * group.
     */
    public static int clientWorkerThreads =
            Integer.parseInt(System.getProperty(COM_TLQ_REMOTING_CLIENT_WORKER__THREADS, "4"));

    public static int clientNioEventLoopGroups =
            Integer.parseInt(System.getProperty(COM_TLQ_REMOTING_CLIENT_NIOEVENTLOOP_GROUPS, "1"));
}
