/*
 * Sends remoting commands over Netty channels that are cached by address in channelTables. A send
 * can be synchronous, asynchronous with a callback, or one-way. Sync and async requests wait in
 * responseTable under their opaque until processMessageReceived matches the reply, the write
 * fails, or the scan that start schedules drops them after their timeout. Semaphores cap async and
 * one-way sends, and a permit comes back when the callback finishes or the write completes. RPC
 * hooks wrap each call. start must run before any send, because it builds the event loops and
 * configures the bootstrap.
 */
package com.pelbevia.client.remoting.netty;

import com.pelbevia.client.remoting.InvokeCallback;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.RemotingClient;
import com.pelbevia.client.remoting.ResponseFuture;
import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.common.RemotingHelper;
import com.pelbevia.client.remoting.common.RemotingUtil;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.DefaultThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The RemotingClient contract over Netty channels, one channel per "host:port" address; the
 * subclass gives the transport (channel type, options, pipeline). Each request waits in the
 * response table under its opaque until the frame with the same opaque comes back. A frame whose
 * command type has a registered processor is a request of the server: the processor gets it and
 * its answer is written back. The same processor is asked first about an outgoing request of its
 * command type, and a non-null answer is taken as the response without sending.
 */
public abstract class NettyRemotingAbstract implements RemotingClient {
    private static final Logger log = LoggerFactory.getLogger(NettyRemotingAbstract.class);
    /**
     * The longest wait, in milliseconds, for the channel-table lock in createChannel.
     */
    private static final long LOCK_TIMEOUT_MILLIS = 3000;

    protected final NettyClientConfig nettyClientConfig;
    protected DefaultEventExecutorGroup defaultEventExecutorGroup;
    private final Bootstrap bootstrap = new Bootstrap();
    private EventLoopGroup eventLoopGroupWorker;
    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Maps an address to its connect future; a future still connecting stays here, so concurrent
     * callers wait on that one connect.
     */
    private final ConcurrentMap<String, ChannelFuture> channelTables = new ConcurrentHashMap<>();
    /**
     * Guards creating and replacing table entries; the fast lookup in getAndCreateConnection runs
     * without it.
     */
    private final Lock lockChannelTables = new ReentrantLock();
    /**
     * An entry leaves when its response arrives, its write fails, the sync caller returns, or the
     * scan finds it expired.
     */
    private final ConcurrentMap<Integer, ResponseFuture> responseTable = new ConcurrentHashMap<>(256);
    /**
     * Keyed by command type and used both for outgoing requests in processLocally and for incoming
     * frames in processMessageReceived.
     */
    private final Map<Integer, NettyRequestProcessor> processorTable = new ConcurrentHashMap<>(64);
    /**
     * Copy-on-write, so a hook can be added while a request is iterating the list.
     */
    private final List<RPCHook> rpcHooks = new CopyOnWriteArrayList<>();

    /**
     * Each one-way write holds a permit from acquire until its write listener runs.
     */
    private final Semaphore semaphoreOneway;
    /**
     * Holds the timeout of the latest one-way call; shutdown reuses it as its wait for pending
     * one-way writes.
     */
    private volatile long onewayTimeoutMillis;
    /**
     * The permit of an async request passes to its ResponseFuture, and that future's release
     * returns it.
     */
    private final Semaphore semaphoreAsync;
    private final ExecutorService publicExecutor;
    /**
     * Used for callbacks when set; publicExecutor takes over while this is null.
     */
    private volatile ExecutorService callbackExecutor;
    private final ScheduledExecutorService scanExecutor =
            Executors.newSingleThreadScheduledExecutor(new DefaultThreadFactory("NettyClientScanResponse", true));

    protected NettyRemotingAbstract(final NettyClientConfig nettyClientConfig) {
        this.nettyClientConfig = nettyClientConfig;
        // Both semaphores are fair, so waiting callers get permits in arrival order.
        this.semaphoreOneway = new Semaphore(nettyClientConfig.getClientOnewaySemaphoreValue(), true);
        this.semaphoreAsync = new Semaphore(nettyClientConfig.getClientAsyncSemaphoreValue(), true);
        // Always at least one thread; this pool runs callbacks when no callback executor is set,
        // and it runs requests that arrive from the peer.
        this.publicExecutor = Executors.newFixedThreadPool(Math.max(1, nettyClientConfig.getClientCallbackExecutorThreads()),
                new DefaultThreadFactory("NettyClientPublicExecutor", true));
    }

    /**
     * Sets the channel type, the options and the pipeline handler of the transport.
     */
    protected abstract void initBootstrap(Bootstrap bootstrap);

    @Override
    public void start() {
        // Only the first call builds the event loops and schedules the scan; later calls return at
        // once.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        this.eventLoopGroupWorker = new NioEventLoopGroup(nettyClientConfig.getClientNioEventLoopGroups(),
                new DefaultThreadFactory("NettyClientSelector", true));
        this.defaultEventExecutorGroup = new DefaultEventExecutorGroup(nettyClientConfig.getClientWorkerThreads(),
                new DefaultThreadFactory("NettyClientWorkerThread", true));
        this.bootstrap.group(this.eventLoopGroupWorker);
        // The subclass configures the bootstrap after the group is set and before any connect in
        // createChannel uses it.
        initBootstrap(this.bootstrap);
        // Runs every second after a 3 s delay; the catch matters because a throwable escaping a
        // periodic task would cancel all later runs.
        this.scanExecutor.scheduleAtFixedRate(() -> {
            try {
                scanResponseTable();
            } catch (Throwable e) {
                log.error("scanResponseTable exception", e);
            }
        }, 3000, 1000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void shutdown() {
        this.scanExecutor.shutdown();
        // One-way writes already handed over hold a permit until written: let them finish first.
        try {
            int permits = nettyClientConfig.getClientOnewaySemaphoreValue();
            // Taking every permit at once succeeds only when no one-way write holds one, so this
            // waits at most the last one-way timeout; if that runs out, shutdown goes on anyway.
            if (this.semaphoreOneway.tryAcquire(permits, this.onewayTimeoutMillis, TimeUnit.MILLISECONDS)) {
                this.semaphoreOneway.release(permits);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller, and the shutdown still continues.
            Thread.currentThread().interrupt();
        }
        // The cached channels are closed before the event loop group that serves them is shut
        // down.
        for (ChannelFuture channelFuture : this.channelTables.values()) {
            channelFuture.channel().close();
        }
        this.channelTables.clear();
        // The groups are null when start was never called.
        if (this.eventLoopGroupWorker != null) {
            this.eventLoopGroupWorker.shutdownGracefully();
        }
        if (this.defaultEventExecutorGroup != null) {
            this.defaultEventExecutorGroup.shutdownGracefully();
        }
        this.publicExecutor.shutdown();
    }

    @Override
    public void registerRPCHook(RPCHook rpcHook) {
        // Skips null and any hook already present by equals, so each hook runs once per request.
        if (rpcHook != null && !rpcHooks.contains(rpcHook)) {
            rpcHooks.add(rpcHook);
        }
    }

    @Override
    public void clearRPCHook() {
        rpcHooks.clear();
    }

    public void doBeforeRpcHooks(String addr, RemotingCommand request) {
        // Hooks run in registration order; an exception from one skips the rest and reaches the
        // caller of the invoke method.
        for (RPCHook rpcHook : rpcHooks) {
            rpcHook.doBeforeRequest(addr, request);
        }
    }

    public void doAfterRpcHooks(String addr, RemotingCommand request, RemotingCommand response) {
        for (RPCHook rpcHook : rpcHooks) {
            rpcHook.doAfterResponse(addr, request, response);
        }
    }

    @Override
    public void setCallbackExecutor(final ExecutorService callbackExecutor) {
        // Takes effect from the next callback, because executeInvokeCallback reads the field on
        // each call.
        this.callbackExecutor = callbackExecutor;
    }

    @Override
    public void registerProcessor(final int requestCode, final NettyRequestProcessor processor) {
        // A later registration for the same code replaces the earlier one.
        this.processorTable.put(requestCode, processor);
    }

    @Override
    public int getInFlightAsyncRequestsNum() {
        // Counts permits taken from the async semaphore; with 100 configured and 97 available, it
        // gives 3.
        return nettyClientConfig.getClientAsyncSemaphoreValue() - semaphoreAsync.availablePermits();
    }

    @Override
    public int getMaxInFlightAsyncRequestsNum() {
        return nettyClientConfig.getClientAsyncSemaphoreValue();
    }

    @Override
    public int getInFlightRequestsNum() {
        // Includes expired requests the scan has not yet dropped.
        return responseTable.size();
    }

    @Override
    public RemotingCommand invokeSync(String addr, final RemotingCommand request, long timeoutMillis)
            throws InterruptedException, RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException {
        // Connecting and local processing both spend part of timeoutMillis, measured from here.
        long beginStartTime = System.currentTimeMillis();
        final Channel channel = this.getAndCreateConnection(addr);
        // An inactive channel is closed and removed from the table, so the next call reconnects.
        if (channel == null || !channel.isActive()) {
            this.closeChannel(addr, channel);
            throw new RemotingConnectException(addr);
        }
        try {
            doBeforeRpcHooks(addr, request);
            // A non-null local answer skips the network but still goes through the after-hooks.
            RemotingCommand response = processLocally(channel, request);
            if (response == null) {
                long costTime = System.currentTimeMillis() - beginStartTime;
                // With timeoutMillis 3000, a 3200 ms connect fails here; a 200 ms connect leaves
                // 2800 ms for invokeSyncImpl.
                if (timeoutMillis < costTime) {
                    throw new RemotingTimeoutException("invokeSync call the addr[" + addr + "] timeout");
                }
                response = this.invokeSyncImpl(addr, channel, request, timeoutMillis - costTime);
            }
            doAfterRpcHooks(addr, request, response);
            return response;
        } catch (RemotingSendRequestException e) {
            log.warn("invokeSync: send request exception, so close the channel[{}]", addr);
            // A failed write drops the channel, while a timeout leaves it open for later calls.
            this.closeChannel(addr, channel);
            throw e;
        } catch (RemotingTimeoutException e) {
            log.warn("invokeSync: wait response timeout exception, the channel[{}]", addr);
            throw e;
        }
    }

    private RemotingCommand invokeSyncImpl(final String addr, final Channel channel, final RemotingCommand request,
                                           final long timeoutMillis)
            throws InterruptedException, RemotingSendRequestException, RemotingTimeoutException {
        final int opaque = request.getOpaque();
        try {
            // Has no callback and no semaphore, because the calling thread waits itself.
            final ResponseFuture responseFuture = new ResponseFuture(channel, request, timeoutMillis, null, null);
            // Registered before the write, so a reply that arrives right after the flush finds its
            // future.
            this.responseTable.put(opaque, responseFuture);
            // On failure, the listener records the cause and hands the future a null response, so
            // the waiting thread does not sit out the full timeout.
            channel.writeAndFlush(request).addListener((ChannelFutureListener) f -> {
                if (f.isSuccess()) {
                    responseFuture.setSendRequestOK(true);
                    return;
                }
                responseFuture.setSendRequestOK(false);
                responseTable.remove(opaque);
                responseFuture.setCause(f.cause());
                responseFuture.putResponse(null);
                log.warn("send a request command to channel <{}> failed.", addr);
            });
            RemotingCommand responseCommand = responseFuture.waitResponse(timeoutMillis);
            if (null == responseCommand) {
                // A null result means either the write went out with no reply in time, or the
                // write failed; the flag set by the listener tells the two apart.
                if (responseFuture.isSendRequestOK()) {
                    throw new RemotingTimeoutException(addr, timeoutMillis, responseFuture.getCause());
                } else {
                    throw new RemotingSendRequestException(addr, responseFuture.getCause());
                }
            }
            return responseCommand;
        } finally {
            // Runs on every path, including interruption, so the table does not keep finished sync
            // requests.
            this.responseTable.remove(opaque);
        }
    }

    @Override
    public void invokeAsync(String addr, RemotingCommand request, long timeoutMillis, InvokeCallback invokeCallback)
            throws InterruptedException, RemotingConnectException, RemotingTooMuchRequestException, RemotingTimeoutException,
            RemotingSendRequestException {
        long beginStartTime = System.currentTimeMillis();
        final Channel channel = this.getAndCreateConnection(addr);
        if (channel == null || !channel.isActive()) {
            this.closeChannel(addr, channel);
            throw new RemotingConnectException(addr);
        }
        try {
            doBeforeRpcHooks(addr, request);
            RemotingCommand response = processLocally(channel, request);
            // A local answer reaches the callback on an executor, the same way a network reply
            // would, and no async permit is taken.
            if (response != null) {
                ResponseFuture responseFuture = new ResponseFuture(channel, request, timeoutMillis, invokeCallback, null);
                responseFuture.putResponse(response);
                executeInvokeCallback(responseFuture);
                return;
            }
            long costTime = System.currentTimeMillis() - beginStartTime;
            if (timeoutMillis < costTime) {
                // Budget spent before sending is reported as too many requests.
                throw new RemotingTooMuchRequestException("invokeAsync call the addr[" + addr + "] timeout");
            }
            this.invokeAsyncImpl(addr, channel, request, timeoutMillis - costTime, invokeCallback);
        } catch (RemotingSendRequestException e) {
            log.warn("invokeAsync: send request exception, so close the channel[{}]", addr);
            this.closeChannel(addr, channel);
            throw e;
        }
    }

    private void invokeAsyncImpl(final String addr, final Channel channel, final RemotingCommand request,
                                 final long timeoutMillis, final InvokeCallback invokeCallback)
            throws InterruptedException, RemotingTooMuchRequestException, RemotingTimeoutException, RemotingSendRequestException {
        long beginStartTime = System.currentTimeMillis();
        final int opaque = request.getOpaque();
        // Time spent waiting for a permit counts against the request's timeout.
        boolean acquired = this.semaphoreAsync.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
        if (!acquired) {
            // Always throws, so the code below runs only while a permit is held.
            throwTooMuchRequests("invokeAsyncImpl", timeoutMillis, this.semaphoreAsync);
        }
        long costTime = System.currentTimeMillis() - beginStartTime;
        // With a 3000 ms budget, a 3100 ms permit wait gives the permit back and throws; a 500 ms
        // wait leaves 2500 ms for the response.
        if (timeoutMillis < costTime) {
            this.semaphoreAsync.release();
            throw new RemotingTooMuchRequestException("invokeAsyncImpl call timeout");
        }
        // From here on the future owns the permit, and its release returns it to semaphoreAsync.
        final ResponseFuture responseFuture =
                new ResponseFuture(channel, request, timeoutMillis - costTime, invokeCallback, this.semaphoreAsync);
        this.responseTable.put(opaque, responseFuture);
        try {
            // On a failed write, the entry is removed before the callback runs with a null
            // response and the cause, so the reply path and the scan skip it.
            channel.writeAndFlush(request).addListener((ChannelFutureListener) f -> {
                if (f.isSuccess()) {
                    responseFuture.setSendRequestOK(true);
                    return;
                }
                responseTable.remove(opaque);
                responseFuture.setSendRequestOK(false);
                responseFuture.setCause(f.cause());
                responseFuture.putResponse(null);
                executeInvokeCallback(responseFuture);
                log.warn("send a request command to channel <{}> failed.", addr);
            });
        } catch (Exception e) {
            // writeAndFlush itself threw, so both the entry and the permit are undone here.
            this.responseTable.remove(opaque);
            responseFuture.release();
            log.warn("send a request command to channel <" + addr + "> Exception", e);
            throw new RemotingSendRequestException(addr, e);
        }
    }

    @Override
    public void invokeOneway(String addr, RemotingCommand request, long timeoutMillis)
            throws InterruptedException, RemotingConnectException, RemotingTooMuchRequestException, RemotingTimeoutException,
            RemotingSendRequestException {
        final Channel channel = this.getAndCreateConnection(addr);
        if (channel == null || !channel.isActive()) {
            this.closeChannel(addr, channel);
            throw new RemotingConnectException(addr);
        }
        try {
            doBeforeRpcHooks(addr, request);
            RemotingCommand response = processLocally(channel, request);
            // A local answer means the request is not sent at all; since one-way calls have no
            // reply path, the answer is only logged.
            if (response != null) {
                log.warn("invokeOneway: request not sent to <{}>, status {}: {}", addr, response.getStatusCode(),
                        response.getRemark());
                return;
            }
            // Saved so that shutdown waits this long for pending one-way writes.
            this.onewayTimeoutMillis = timeoutMillis;
            boolean acquired = this.semaphoreOneway.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
            if (!acquired) {
                throwTooMuchRequests("invokeOnewayImpl", timeoutMillis, this.semaphoreOneway);
            }
            try {
                // The permit comes back when the write completes, whether it succeeded or failed;
                // no response is awaited.
                channel.writeAndFlush(request).addListener((ChannelFutureListener) f -> {
                    semaphoreOneway.release();
                    if (!f.isSuccess()) {
                        log.warn("send a request command to channel <{}> failed.", addr);
                    }
                });
            } catch (Exception e) {
                // The listener was never attached, so the permit is returned here.
                this.semaphoreOneway.release();
                log.warn("write send a request command to channel <" + addr + "> failed.");
                throw new RemotingSendRequestException(addr, e);
            }
        } catch (RemotingSendRequestException e) {
            log.warn("invokeOneway: send request exception, so close the channel[{}]", addr);
            this.closeChannel(addr, channel);
            throw e;
        }
    }

    private void throwTooMuchRequests(String method, long timeoutMillis, Semaphore semaphore)
            throws RemotingTooMuchRequestException, RemotingTimeoutException {
        // A zero or negative timeout means tryAcquire did not wait, so the caller is sending too
        // fast; otherwise the wait ran out, and the message reports queue length and free permits.
        if (timeoutMillis <= 0) {
            throw new RemotingTooMuchRequestException(method + " invoke too fast");
        }
        throw new RemotingTimeoutException(String.format(
                "%s tryAcquire semaphore timeout, %dms, waiting thread nums: %d available permits: %d",
                method, timeoutMillis, semaphore.getQueueLength(), semaphore.availablePermits()));
    }

    /**
     * The answer of the processor registered for the request's command type, or null when there is
     * none or it lets the request go.
     */
    private RemotingCommand processLocally(final Channel channel, final RemotingCommand request) {
        NettyRequestProcessor processor = this.processorTable.get(request.getCommandType());
        if (processor == null) {
            return null;
        }
        try {
            // An outgoing request has no inbound context, so the pipeline's first context is
            // passed instead.
            return processor.processRequest(channel.pipeline().firstContext(), request);
        } catch (Exception e) {
            log.error("process request locally exception, " + request, e);
            // A failing processor does not block the request, which then goes to the network as if
            // no processor existed.
            return null;
        }
    }

    private void executeInvokeCallback(final ResponseFuture responseFuture) {
        // The field is read once, so a concurrent setCallbackExecutor cannot change the choice
        // partway through the call.
        ExecutorService executor = this.callbackExecutor != null ? this.callbackExecutor : this.publicExecutor;
        try {
            executor.submit(() -> runInvokeCallback(responseFuture));
        } catch (RejectedExecutionException e) {
            log.warn("execute callback in executor exception, maybe executor busy", e);
            // If the executor refuses, the callback runs on the current thread, possibly a Netty
            // I/O thread, instead of being lost.
            runInvokeCallback(responseFuture);
        }
    }

    private void runInvokeCallback(final ResponseFuture responseFuture) {
        try {
            responseFuture.executeInvokeCallback();
        } catch (Throwable e) {
            log.warn("execute callback exception", e);
        } finally {
            // In finally, so the async permit comes back even when the callback throws.
            responseFuture.release();
        }
    }

    /**
     * Drops the requests whose time ran out more than a second ago and completes their callbacks.
     */
    private void scanResponseTable() {
        // Callbacks are collected here and run after the iteration ends.
        final List<ResponseFuture> rfList = new ArrayList<>();
        Iterator<Map.Entry<Integer, ResponseFuture>> it = this.responseTable.entrySet().iterator();
        while (it.hasNext()) {
            ResponseFuture rep = it.next().getValue();
            // Allows one second of grace past the timeout: a request begun at 10000 ms with a 3000
            // ms timeout is removed by the first scan at or after 14000.
            if ((rep.getBeginTimestamp() + rep.getTimeoutMillis() + 1000) <= System.currentTimeMillis()) {
                rep.release();
                // Removing through the iterator is allowed while iterating a ConcurrentHashMap.
                it.remove();
                rfList.add(rep);
                log.warn("remove timeout request, opaque {}", rep.getOpaque());
            }
        }
        for (ResponseFuture rf : rfList) {
            executeInvokeCallback(rf);
        }
    }

    /**
     * Hands a frame to the processor registered for its command type, or completes the request
     * with the same opaque.
     */
    protected void processMessageReceived(final ChannelHandlerContext ctx, final RemotingCommand cmd) {
        // A frame whose command type has a processor is treated as a request from the peer, even
        // if its opaque matches a pending request.
        final NettyRequestProcessor processor = this.processorTable.get(cmd.getCommandType());
        if (processor != null) {
            processRequestCommand(ctx, cmd, processor);
            return;
        }
        // Uses remove rather than get, so a duplicate or late reply with the same opaque finds
        // nothing and is only logged.
        final ResponseFuture responseFuture = responseTable.remove(cmd.getOpaque());
        if (responseFuture == null) {
            log.warn("receive response, but not matched any request, {} {}",
                    RemotingHelper.parseChannelRemoteAddr(ctx.channel()), cmd);
            return;
        }
        responseFuture.putResponse(cmd);
        // An async request runs its callback on an executor; a sync request has no callback and
        // only needs release.
        if (responseFuture.getInvokeCallback() != null) {
            executeInvokeCallback(responseFuture);
        } else {
            responseFuture.release();
        }
    }

    private void processRequestCommand(final ChannelHandlerContext ctx, final RemotingCommand cmd,
                                       final NettyRequestProcessor processor) {
        // Exceptions are logged and no answer is written, which keeps the pool thread usable.
        Runnable run = () -> {
            try {
                RemotingCommand response = processor.processRequest(ctx, cmd);
                if (response != null) {
                    // The answer carries the request's opaque so the peer can match it.
                    response.setOpaque(cmd.getOpaque());
                    ctx.writeAndFlush(response);
                }
            } catch (Throwable e) {
                log.error("process request exception, " + cmd, e);
            }
        };
        try {
            // When the pool refuses, the request is dropped with a warning, and the peer gets no
            // answer.
            this.publicExecutor.submit(run);
        } catch (RejectedExecutionException e) {
            log.warn("too many requests and system thread pool busy, {} request code: {}",
                    RemotingHelper.parseChannelRemoteAddr(ctx.channel()), cmd.getCommandType());
        }
    }

    @Override
    public Channel getAndCreateConnection(final String addr) throws InterruptedException {
        ChannelFuture channelFuture = this.channelTables.get(addr);
        // Returns a live cached channel without taking the lock.
        if (channelFuture != null && channelFuture.channel().isActive()) {
            return channelFuture.channel();
        }
        return this.createChannel(addr);
    }

    private Channel createChannel(final String addr) throws InterruptedException {
        ChannelFuture channelFuture = null;
        // If the lock times out, no future is obtained and the method returns null without
        // connecting.
        if (this.lockChannelTables.tryLock(LOCK_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
            try {
                channelFuture = this.channelTables.get(addr);
                // Checked again under the lock, because another thread may have connected in the
                // meantime.
                if (channelFuture != null && channelFuture.channel().isActive()) {
                    return channelFuture.channel();
                }
                // a connect still under way is waited for below, a finished one is replaced
                if (channelFuture == null || channelFuture.isDone()) {
                    this.channelTables.remove(addr);
                    // Read on each connect, so a changed connect timeout applies to the next
                    // connection.
                    this.bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, nettyClientConfig.getConnectTimeoutMillis());
                    channelFuture = this.bootstrap.connect(RemotingHelper.string2SocketAddress(addr));
                    log.info("createChannel: begin to connect remote host[{}] asynchronously", addr);
                    // Stored before the connect finishes, so concurrent callers wait on this same
                    // future.
                    this.channelTables.put(addr, channelFuture);
                }
            } finally {
                this.lockChannelTables.unlock();
            }
        } else {
            log.warn("createChannel: try to lock channel table, but timeout, {}ms", LOCK_TIMEOUT_MILLIS);
        }

        if (channelFuture != null) {
            // Waits outside the lock so other addresses can connect in the meantime; a future that
            // another thread left connecting is waited on here too.
            if (channelFuture.awaitUninterruptibly(nettyClientConfig.getConnectTimeoutMillis())) {
                // A completed future may still be a failed connect, so activity is checked.
                if (channelFuture.channel().isActive()) {
                    log.info("createChannel: connect remote host[{}] success, {}", addr, channelFuture);
                    return channelFuture.channel();
                }
                log.warn("createChannel: connect remote host[" + addr + "] failed, " + channelFuture, channelFuture.cause());
            } else {
                log.warn("createChannel: connect remote host[{}] timeout {}ms, {}", addr,
                        nettyClientConfig.getConnectTimeoutMillis(), channelFuture);
            }
        }
        // Null covers a lock timeout and a failed or timed-out connect; the invoke methods turn it
        // into RemotingConnectException.
        return null;
    }

    @Override
    public void closeChannel(final String addr) {
        ChannelFuture channelFuture = this.channelTables.get(addr);
        // Does nothing when the address has no entry.
        this.closeChannel(addr, channelFuture == null ? null : channelFuture.channel());
    }

    private void closeChannel(final String addr, final Channel channel) {
        if (null == channel) {
            return;
        }
        // With no address given, the peer address serves as the table key.
        final String addrRemote = null == addr ? RemotingHelper.parseChannelRemoteAddr(channel) : addr;
        ChannelFuture prev = this.channelTables.get(addrRemote);
        // Removes the entry only if it still holds this exact channel, so a newer connection to
        // the same address stays.
        if (prev != null && prev.channel() == channel) {
            this.channelTables.remove(addrRemote, prev);
            log.info("closeChannel: the channel[{}] was removed from channel table", addrRemote);
        }
        // The channel is closed whether or not it was in the table.
        RemotingUtil.closeChannel(channel);
    }

    /**
     * Drops a channel that went inactive from the table, whatever address it was opened for.
     */
    private void closeChannel(final Channel channel) {
        // Searches by identity, because the handler knows only the channel and not the key it was
        // stored under.
        for (Map.Entry<String, ChannelFuture> entry : this.channelTables.entrySet()) {
            if (entry.getValue().channel() == channel) {
                this.closeChannel(entry.getKey(), channel);
                return;
            }
        }
        RemotingUtil.closeChannel(channel);
    }

    /**
     * Last inbound handler of the pipeline: passes each decoded frame on.
     */
    public class NettyClientHandler extends SimpleChannelInboundHandler<RemotingCommand> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, RemotingCommand msg) {
            // Runs on the channel's thread; requests from the peer move to publicExecutor in
            // processRequestCommand.
            processMessageReceived(ctx, msg);
        }
    }

    /**
     * Closes and forgets a channel that went inactive or failed.
     */
    public class NettyConnectManageHandler extends ChannelDuplexHandler {
        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            log.info("NETTY CLIENT PIPELINE: CLOSE {}", RemotingHelper.parseChannelRemoteAddr(ctx.channel()));
            closeChannel(ctx.channel());
            // Passed on so later handlers also see the channel go inactive.
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.warn("NETTY CLIENT PIPELINE: exceptionCaught {}", RemotingHelper.parseChannelRemoteAddr(ctx.channel()), cause);
            // The exception is not passed to later handlers; the channel is closed and removed
            // from the table instead.
            closeChannel(ctx.channel());
        }
    }
}
