/*
 * Joins the two halves of a request: the sender creates one per request, and whoever gets the
 * answer, the failure or the timeout fills it in. putResponse stores the answer and opens the
 * one-shot latch for a waiting caller. executeInvokeCallback and release each act only on their
 * first call, so several completion paths may call them without running the callback twice or
 * giving back the permit twice.
 */
package com.pelbevia.client.remoting;

import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.channel.Channel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The pending answer to one request, keyed by the request's opaque. A sync caller waits on it; an
 * async caller's callback gets it once, on the answer, on a send failure or on timeout.
 */
public class ResponseFuture {
    private final Channel processChannel;
    private final int opaque;
    private final long timeoutMillis;
    private final InvokeCallback invokeCallback;
    private final long beginTimestamp = System.currentTimeMillis();
    /**
     * The count of one is opened once by putResponse; later countDowns change nothing.
     */
    private final CountDownLatch countDownLatch = new CountDownLatch(1);
    /**
     * Permit of the async limit, given back once; null for sync calls.
     */
    private final Semaphore semaphore;
    /**
     * Guards the permit so it goes back to the semaphore once, even when completion paths race.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    private final AtomicBoolean callbackDone = new AtomicBoolean(false);

    private volatile RemotingCommand responseCommand;
    /**
     * Starts true; only a failed send sets it false.
     */
    private volatile boolean sendRequestOK = true;
    private volatile Throwable cause;

    public ResponseFuture(Channel processChannel, RemotingCommand requestCommand, long timeoutMillis,
                          InvokeCallback invokeCallback, Semaphore semaphore) {
        this.processChannel = processChannel;
        this.opaque = requestCommand.getOpaque();
        this.timeoutMillis = timeoutMillis;
        this.invokeCallback = invokeCallback;
        this.semaphore = semaphore;
    }

    /**
     * Runs the callback at most once, whichever path completes this future first.
     */
    public void executeInvokeCallback() throws InterruptedException, RemotingSendRequestException {
        if (invokeCallback != null && callbackDone.compareAndSet(false, true)) {
            invokeCallback.operationComplete(this);
        }
    }

    public void release() {
        if (semaphore != null && released.compareAndSet(false, true)) {
            semaphore.release();
        }
    }

    public boolean isTimeout() {
        // Strictly greater: a call at exactly beginTimestamp plus timeoutMillis is not yet timed
        // out.
        return System.currentTimeMillis() - beginTimestamp > timeoutMillis;
    }

    public RemotingCommand waitResponse(final long timeoutMillis) throws InterruptedException {
        // The result of await is ignored; if no answer arrived within the wait, responseCommand is
        // still null and null is returned.
        countDownLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        return responseCommand;
    }

    public void putResponse(final RemotingCommand responseCommand) {
        // The answer is stored before the latch opens, so a caller released from waitResponse
        // reads it.
        this.responseCommand = responseCommand;
        countDownLatch.countDown();
    }

    public Channel getProcessChannel() {
        return processChannel;
    }

    public int getOpaque() {
        return opaque;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public InvokeCallback getInvokeCallback() {
        return invokeCallback;
    }

    public long getBeginTimestamp() {
        return beginTimestamp;
    }

    public RemotingCommand getResponseCommand() {
        return responseCommand;
    }

    public boolean isSendRequestOK() {
        return sendRequestOK;
    }

    public void setSendRequestOK(boolean sendRequestOK) {
        this.sendRequestOK = sendRequestOK;
    }

    public Throwable getCause() {
        return cause;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }
}
