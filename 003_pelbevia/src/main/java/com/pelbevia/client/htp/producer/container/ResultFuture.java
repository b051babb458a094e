package com.pelbevia.client.htp.producer.container;

import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 信息回调类
 */
public class ResultFuture {
    private final long timeoutMillis;
    /**
     * The timestamp is taken when the object is created, so isBatchTimeout measures from creation,
     * not from the send.
     */
    private final long beginTimestamp = System.currentTimeMillis();
    /**
     * The count is 1, so only the first putResult releases waiters. Later calls overwrite the
     * fields but wake nobody new.
     */
    private final CountDownLatch countDownLatch = new CountDownLatch(1);
    private volatile boolean async = false;
    private volatile SendResult sendResult;
    private volatile Throwable exc;
    private volatile SendCallback sendCallback;
    private volatile boolean sendResultOK = false;

    /**
     * Instantiates a new Result future.
     *
     * @param timeoutMillis the timeout millis
     */
    public ResultFuture(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Instantiates a new Result future.
     *
     * @param timeoutMillis the timeout millis
     * @param sendCallback  the send callback
     */
    public ResultFuture(long timeoutMillis, SendCallback sendCallback) {
        this.timeoutMillis = timeoutMillis;
        this.sendCallback = sendCallback;
        this.async = true;
    }

    /**
     * Put result.
     *
     * @param sendResult the send result
     * @param exc        the exc
     */
    public void putResult(SendResult sendResult, Throwable exc) {
        // The result and error are written before countDown, so a released waiter reads them
        // through the volatile fields.
        this.sendResult = sendResult;
        this.exc = exc;
        this.countDownLatch.countDown();
    }

    /**
     * Is timeout boolean.
     *
     * @return the boolean
     */
    public boolean isBatchTimeout() {
        long diff = System.currentTimeMillis() - this.beginTimestamp;
        // The comparison is strictly greater: a diff equal to timeoutMillis is not yet a timeout.
        return diff > this.timeoutMillis;
    }

    /**
     * Is async boolean.
     *
     * @return the boolean
     */
    public boolean isAsync() {
        return async;
    }

    /**
     * Gets timeout millis.
     *
     * @return the timeout millis
     */
    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Send result ok.
     *
     * @return the boolean
     */
    public boolean isSendResultOK() {
        return sendResultOK;
    }

    /**
     * Sets send result ok.
     *
     * @param sendResultOK the send result ok
     */
    public void setSendResultOK(boolean sendResultOK) {
        this.sendResultOK = sendResultOK;
    }

    /**
     * Wait response send result.
     *
     * @param timeout    the timeout
     * @param retryCount the retry count
     * @return the send result
     * @throws HTPException the httpg exception
     */
    public SendResult waitResponse(final long timeout, final long retryCount) throws HTPException {
        try {
            // Example: timeoutMillis 3000, timeout 1000 and retryCount 2 wait up to 5000 ms. The
            // await result is not checked. If time runs out, no exception is raised and sendResult
            // is returned, which is null if putResult never ran.
            this.countDownLatch.await(this.timeoutMillis + (timeout * retryCount), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up still sees the interruption.
            Thread.currentThread().interrupt();
            throw new HTPException(e.getMessage(), e);
        }
        if (exc != null) {
            throw new HTPException(exc.getMessage(), exc);
        }
        return sendResult;
    }

    /**
     * On success.
     *
     * @param sendResult the send result
     */
    public void onSuccess(final SendResult sendResult) {
        // Requires the two-argument constructor. With the one-argument constructor sendCallback
        // stays null, and isAsync() reports which constructor was used.
        this.sendCallback.onSuccess(sendResult);
    }

    /**
     * On exception.
     *
     * @param exc the exc
     */
    public void onException(final Throwable exc) {
        this.sendCallback.onException(exc);
    }
}
