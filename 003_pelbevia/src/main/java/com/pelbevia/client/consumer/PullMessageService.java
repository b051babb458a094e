package com.pelbevia.client.consumer;

import com.pelbevia.client.consumer.common.PullRequest;
import com.pelbevia.client.factory.TLQClientInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the pull loop of a push consumer: pull requests wait in a queue, and one thread takes them
 * in turn and hands each to the consumer registered in the client instance, whose pullMessage
 * queues the request again when the pull is done. Requests and tasks may also be queued after a
 * delay.
 */
public class PullMessageService implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(PullMessageService.class);

    /**
     * Unbounded, so put never waits for space. It throws only when the putting thread is
     * interrupted.
     */
    private final LinkedBlockingQueue<PullRequest> pullRequestQueue = new LinkedBlockingQueue<PullRequest>();
    private final TLQClientInstance mQClientFactory;
    /**
     * A daemon thread, like the service thread: a consumer that was shut down leaves neither
     * thread holding the JVM.
     */
    private final ScheduledExecutorService scheduledExecutorService = Executors
            .newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "PullMessageServiceScheduledThread");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Volatile, so the loop thread sees shutdown's write without holding the lock.
     */
    private volatile boolean stopped = false;
    private Thread thread;

    public PullMessageService(TLQClientInstance mQClientFactory) {
        this.mQClientFactory = mQClientFactory;
    }

    public synchronized void start() {
        // A second start returns here. After shutdown the field is still set, so this service
        // can't be started again.
        if (this.thread != null) {
            return;
        }
        this.thread = new Thread(this, "PullMessageService");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    /**
     * Stops taking requests; with interrupt set, a thread waiting for the next request stops at
     * once. Requests still queued are dropped.
     */
    public synchronized void shutdown(boolean interrupt) {
        this.stopped = true;
        this.scheduledExecutorService.shutdown();
        // Without the interrupt, the thread stays in take until one more request arrives. It
        // handles that request, then leaves on the stopped flag.
        if (this.thread != null && interrupt) {
            this.thread.interrupt();
        }
        log.info("shutdown thread PullMessageService interrupt {}", interrupt);
    }

    public void executePullRequestLater(final PullRequest pullRequest, final long timeDelay) {
        // If shutdown happens after this check, executeTaskLater checks again. A schedule call
        // that comes later still is rejected and logged, and the request is lost.
        if (this.stopped) {
            log.warn("PullMessageServiceScheduledThread has shutdown");
            return;
        }
        this.executeTaskLater(new Runnable() {
            @Override
            public void run() {
                PullMessageService.this.executePullRequestImmediately(pullRequest);
            }
        }, timeDelay);
    }

    public void executePullRequestImmediately(final PullRequest pullRequest) {
        // This has no stopped check: a request queued after the loop has ended is never taken.
        try {
            this.pullRequestQueue.put(pullRequest);
        } catch (InterruptedException e) {
            log.error("executePullRequestImmediately pullRequestQueue.put", e);
            // Restores the interrupt flag that put cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public void executeTaskLater(final Runnable r, final long timeDelay) {
        if (this.stopped) {
            log.warn("PullMessageServiceScheduledThread has shutdown");
            return;
        }
        try {
            // timeDelay is in milliseconds: 3000 runs the task about three seconds later. A zero
            // or negative delay runs it as soon as the single scheduler thread is free.
            this.scheduledExecutorService.schedule(r, timeDelay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            log.warn("PullMessageServiceScheduledThread rejected the task", e);
        }
    }

    /**
     * The consumer is looked up by the request's group, or by its consumer id when it has no
     * group, as it was registered in the client instance. A request whose consumer is no longer
     * registered is dropped, which ends the pull loop of a consumer that was shut down.
     */
    private void pullMessage(final PullRequest pullRequest) {
        // A null group falls back to the consumer id. If both are null, the lookup key is null.
        String key = pullRequest.getGroup() != null ? pullRequest.getGroup() : pullRequest.getConsumerId();
        final TLQConsumerInner consumer = this.mQClientFactory.selectConsumer(key);
        // instanceof is false for null, so an unregistered consumer or a pull-only consumer is
        // logged and dropped rather than failing.
        if (consumer instanceof TLQConsumerPushInner) {
            ((TLQConsumerPushInner) consumer).pullMessage(pullRequest);
        } else {
            log.warn("No matched consumer for the PullRequest {}, drop it", pullRequest);
        }
    }

    @Override
    public void run() {
        log.info("PullMessageService service started");
        while (!this.stopped) {
            try {
                PullRequest pullRequest = this.pullRequestQueue.take();
                this.pullMessage(pullRequest);
            } catch (InterruptedException ignored) {
                // shutdown(true) interrupts the wait; the loop ends on the stopped flag.
            } catch (Exception e) {
                // Catching here keeps the single loop alive. Without it, one failing request would
                // stop pulls for every consumer of this instance.
                log.error("PullMessageService Run Method exception", e);
            }
        }
        log.info("PullMessageService service end");
    }
}
