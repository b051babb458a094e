/*
 * Every batch, new or retried, passes through the single scheduler thread and is then run on the
 * consume pool. There, ConsumeRequest.run holds the per-queue lock from messageQueueLock around
 * both the listener call and the result handling. processConsumeResult turns the status into -1,
 * which removes the messages from the queue's cache, or into a suspend time. After leaving the
 * lock, run reschedules the same request with that delay. A retried request carries the same
 * message objects, and their reconsume counts grow by one on each retry until the limit check
 * stops them.
 */
package com.pelbevia.client.consumer.service;

import com.pelbevia.client.consumer.ConsumeMessageService;
import com.pelbevia.client.consumer.MessageQueueLock;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.TLQConsumerPushInner;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ProcessQueue;
import com.pelbevia.client.consumer.listener.ConsumeOrderlyContext;
import com.pelbevia.client.consumer.listener.ConsumeOrderlyStatus;
import com.pelbevia.client.consumer.listener.MessageListenerOrderly;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.ThreadFactoryImpl;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.producer.TopicBrokerInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Hands pulled batches to the orderly listener one queue at a time: a queue's batch is consumed
 * under that queue's lock, and its messages stay cached until the listener is done with them, so
 * the pull loop fetches nothing newer meanwhile. A batch the listener asks to consume later is
 * consumed again after the suspend time, up to the consumer's reconsume limit; past the limit it
 * is sent to the dead-letter queue (clustering) or dropped (broadcasting).
 */
public class ConsumeMessageOrderlyService implements ConsumeMessageService {
    private static final Logger log = LoggerFactory.getLogger(ConsumeMessageOrderlyService.class);

    private final TLQConsumerPushInner consumer;
    private final MessageListenerOrderly messageListener;
    /**
     * Threads beyond the minimum idle out after 60 seconds; the order within a queue comes from
     * the queue lock, not from the pool.
     */
    private final ThreadPoolExecutor consumeExecutor;
    private final ScheduledExecutorService scheduledExecutorService;
    /**
     * Hands out one lock object per queue, so two pool threads never consume the same queue at
     * once.
     */
    private final MessageQueueLock messageQueueLock = new MessageQueueLock();

    public ConsumeMessageOrderlyService(TLQConsumerPushInner consumer, MessageListenerOrderly messageListener) {
        this.consumer = consumer;
        this.messageListener = messageListener;
        this.consumeExecutor = new ThreadPoolExecutor(
                consumer.getConsumeThreadMin(),
                consumer.getConsumeThreadMax(),
                1000 * 60,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactoryImpl("ConsumeMessageThread_"));
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryImpl("ConsumeMessageScheduledThread_"));
    }

    @Override
    public void submitConsumeRequest(List<MessageExt> msgs, ProcessQueue processQueue, TopicBrokerInfo mq,
            boolean dispatchToConsume, PullResult pullResult, TLQClientInstance clientInstance) {
        // Even a new batch goes through the scheduler, with no delay, so first runs and retries
        // take the same path into the pool.
        this.submitConsumeRequestLater(new ConsumeRequest(new ArrayList<MessageExt>(msgs), processQueue, mq, pullResult), 0);
    }

    private void submitConsumeRequestLater(final ConsumeRequest consumeRequest, final long suspendTimeMillis) {
        try {
            this.scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        consumeExecutor.submit(consumeRequest);
                    } catch (RejectedExecutionException e) {
                        // When the pool refuses the batch, it is offered again every 100 ms, with
                        // no limit on attempts.
                        submitConsumeRequestLater(consumeRequest, 100);
                    }
                }
            }, suspendTimeMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // Only reached once the scheduler is shut down; the batch is then left unconsumed in
            // the queue's cache.
            log.warn("consume service is shut down, the batch of {} is not consumed", consumeRequest.messageQueue);
        }
    }

    /**
     * Returns the suspend time when the batch is to be consumed again, or -1 when the batch is
     * finished with.
     */
    private long processConsumeResult(ConsumeOrderlyStatus status, ConsumeOrderlyContext context,
            ConsumeRequest consumeRequest) {
        List<MessageExt> msgs = consumeRequest.msgs;
        if (ConsumeOrderlyStatus.RECONSUME_LATER.equals(status)) {
            int maxReconsumeTimes = TLQConsumerPushInner.getMaxReconsumeTimes(this.consumer.getMaxReconsumeTimes());
            boolean exceeded = false;
            for (MessageExt msg : msgs) {
                // One message at or past the limit marks the whole batch. Example: with a limit of
                // 16, a message at 15 lets the batch be retried and raised to 16, and the next
                // RECONSUME_LATER then counts as exceeded.
                if (msg.getReconsumeTimes() >= maxReconsumeTimes) {
                    exceeded = true;
                }
            }
            if (!exceeded) {
                // The whole batch is retried, so every message's count rises by one.
                for (MessageExt msg : msgs) {
                    msg.setReconsumeTimes(msg.getReconsumeTimes() + 1);
                }
                // A suspend time the listener set in the context takes priority; -1 there means it
                // was not set, and the consumer's default is used.
                return context.getSuspendCurrentQueueMs() != -1 ? context.getSuspendCurrentQueueMs()
                        : this.consumer.getSuspendCurrentQueueTimeMillis();
            }
            // In broadcasting mode the batch is dropped: after the log, the code falls through to
            // remove the messages and returns -1.
            if (ConsumeModel.BROADCASTING.equals(this.consumer.getMessageModel())) {
                log.warn("BROADCASTING, the messages reached the reconsume limit, drop them, {}", context.getMessageQueue());
            } else {
                boolean sendBackFailed = false;
                for (MessageExt msg : msgs) {
                    try {
                        // delay level -1 sends the message to the dead-letter queue
                        this.consumer.sendMessageBack(msg, -1, context.getMessageQueue());
                    } catch (Exception e) {
                        // If any dead-letter send fails, the whole batch stays cached, including
                        // messages that were already sent, and it is consumed again after the
                        // suspend time.
                        sendBackFailed = true;
                        log.error("send message to dead-letter queue failed, group: "
                                + this.consumer.getConsumerGroupName() + " msg: " + msg, e);
                    }
                }
                if (sendBackFailed) {
                    return context.getSuspendCurrentQueueMs() != -1 ? context.getSuspendCurrentQueueMs()
                            : this.consumer.getSuspendCurrentQueueTimeMillis();
                }
            }
        }
        // Reached on success, on any other status, on a broadcasting drop, or when a clustering
        // batch was fully sent to the dead-letter queue; only then do the messages leave the
        // cache.
        consumeRequest.processQueue.removeMessage(msgs);
        return -1;
    }

    @Override
    public void shutdown() {
        // Zero means shutdown does not wait for running batches.
        this.shutdown(0);
    }

    @Override
    public void shutdown(long awaitTerminateMillis) {
        // The scheduler stops before the pool: a delayed batch that fires after this is refused by
        // the pool, its reschedule is refused too, and it is logged and left unconsumed.
        this.scheduledExecutorService.shutdown();
        this.consumeExecutor.shutdown();
        try {
            // Only the consume pool is waited on, and a timeout is only logged.
            if (awaitTerminateMillis > 0
                    && !this.consumeExecutor.awaitTermination(awaitTerminateMillis, TimeUnit.MILLISECONDS)) {
                log.warn("consume threads still running after {} ms", awaitTerminateMillis);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * One batch of one queue, consumed under the queue's lock.
     */
    class ConsumeRequest implements Runnable {
        /**
         * The same list and message objects are reused on every retry, which is how the reconsume
         * counts build up.
         */
        private final List<MessageExt> msgs;
        private final ProcessQueue processQueue;
        private final TopicBrokerInfo messageQueue;
        private final PullResult pullResult;

        ConsumeRequest(List<MessageExt> msgs, ProcessQueue processQueue, TopicBrokerInfo messageQueue,
                PullResult pullResult) {
            this.msgs = msgs;
            this.processQueue = processQueue;
            this.messageQueue = messageQueue;
            this.pullResult = pullResult;
        }

        @Override
        public void run() {
            // Checked before taking the lock, so the batch of a dropped queue does not wait behind
            // another batch of that queue.
            if (this.processQueue.isDropped()) {
                log.warn("run, the message queue not be able to consume, because it's dropped. {}", this.messageQueue);
                return;
            }
            long suspendTimeMillis;
            // The lock covers both the listener call and processConsumeResult, so a second batch
            // of the same queue cannot run until this batch's cache changes are done.
            synchronized (messageQueueLock.fetchLockObject(this.messageQueue)) {
                ConsumeOrderlyContext context = new ConsumeOrderlyContext(this.messageQueue);
                ConsumeOrderlyStatus status = null;
                try {
                    // The listener is given the PullResult, and through the context it can choose
                    // its own suspend time.
                    status = messageListener.consumeMessage(this.pullResult, context);
                } catch (Throwable e) {
                    log.warn("consumeMessage exception, group: " + consumer.getConsumerGroupName()
                            + " mq: " + this.messageQueue, e);
                }
                // A listener that throws or returns nothing asks, in effect, to consume later.
                if (null == status) {
                    status = ConsumeOrderlyStatus.RECONSUME_LATER;
                }
                // If the queue was dropped during the listener call, the result is not processed:
                // nothing is removed, sent or retried.
                if (this.processQueue.isDropped()) {
                    log.warn("processQueue is dropped without process consume result. mq={}", this.messageQueue);
                    return;
                }
                suspendTimeMillis = processConsumeResult(status, context, this);
            }
            // The retry is scheduled after the lock is released, so the lock is not held while
            // waiting; a suspend time of zero still means a retry, and only -1 ends the request.
            if (suspendTimeMillis >= 0) {
                submitConsumeRequestLater(this, suspendTimeMillis);
            }
        }
    }
}
