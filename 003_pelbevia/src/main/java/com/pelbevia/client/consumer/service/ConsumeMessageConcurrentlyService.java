/*
 * Each pulled batch goes from submitConsumeRequest into a ConsumeRequest that runs on the consume
 * pool. Its run method calls the listener and passes the status to processConsumeResult, which
 * removes finished messages from the queue's cache and builds a smaller request for any message
 * that could not be sent back. Any request the pool refuses, new or retried, goes to the single
 * scheduler thread and is offered to the pool again after CONSUME_LATER_DELAY. The listener reads
 * the batch's PullResult rather than the message list, so the two must stay in step whenever a
 * batch is narrowed.
 */
package com.pelbevia.client.consumer.service;

import com.pelbevia.client.consumer.ConsumeMessageService;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.TLQConsumerPushInner;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ProcessQueue;
import com.pelbevia.client.consumer.listener.ConsumeConcurrentlyContext;
import com.pelbevia.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.pelbevia.client.consumer.listener.MessageListenerConcurrently;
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
 * Hands each pulled batch to the concurrent listener on a pool of consume threads, so batches of
 * the same queue may be consumed side by side. A batch the listener asks to consume later is sent
 * back to the broker for redelivery (clustering) or dropped (broadcasting); a message that cannot
 * be sent back is consumed here again a few seconds later.
 */
public class ConsumeMessageConcurrentlyService implements ConsumeMessageService {
    private static final Logger log = LoggerFactory.getLogger(ConsumeMessageConcurrentlyService.class);
    /**
     * Delay before a batch is consumed again locally, in milliseconds.
     */
    private static final long CONSUME_LATER_DELAY = 5000;

    /**
     * Supplies the thread counts, the message model, the group name and the send-back call used
     * for failed messages.
     */
    private final TLQConsumerPushInner consumer;
    private final MessageListenerConcurrently messageListener;
    /**
     * Threads above the minimum count idle out after 60 seconds; the LinkedBlockingQueue has no
     * capacity given, so in practice a refused submit means the pool has been shut down.
     */
    private final ThreadPoolExecutor consumeExecutor;
    /**
     * A single thread that only delays resubmissions; it never calls the listener itself.
     */
    private final ScheduledExecutorService scheduledExecutorService;

    public ConsumeMessageConcurrentlyService(TLQConsumerPushInner consumer, MessageListenerConcurrently messageListener) {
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
        // The message list is copied so later changes to the caller's list do not reach the
        // request; the listener still reads the PullResult that was passed in.
        ConsumeRequest consumeRequest = new ConsumeRequest(new ArrayList<MessageExt>(msgs), processQueue, mq, pullResult);
        try {
            this.consumeExecutor.submit(consumeRequest);
        } catch (RejectedExecutionException e) {
            // A refused batch is not dropped here: it goes to the scheduler and is offered to the
            // pool again after five seconds.
            this.submitConsumeRequestLater(consumeRequest);
        }
    }

    private void submitConsumeRequestLater(final ConsumeRequest consumeRequest) {
        try {
            // The retry reschedules itself every CONSUME_LATER_DELAY until the pool accepts the
            // batch, with no limit on the number of attempts.
            this.scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        consumeExecutor.submit(consumeRequest);
                    } catch (RejectedExecutionException e) {
                        submitConsumeRequestLater(consumeRequest);
                    }
                }
            }, CONSUME_LATER_DELAY, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // schedule throws once the scheduler is shut down, and that ends the retry chain for
            // this batch.
            log.warn("consume service is shut down, the batch of {} is not consumed again", consumeRequest.messageQueue);
        }
    }

    /**
     * A successful batch leaves the queue's cache. A batch to consume later is sent back message by
     * message in clustering mode; messages that could not be sent back stay cached and are
     * consumed again later, the others leave the cache.
     */
    private void processConsumeResult(ConsumeConcurrentlyStatus status, ConsumeConcurrentlyContext context,
            ConsumeRequest consumeRequest) {
        List<MessageExt> msgs = consumeRequest.msgs;
        List<MessageExt> msgBackFailed = new ArrayList<MessageExt>();
        // Any status other than RECONSUME_LATER skips both branches, so the whole batch leaves the
        // cache below.
        if (ConsumeConcurrentlyStatus.RECONSUME_LATER.equals(status)) {
            // In broadcasting mode nothing is sent back, so failed messages are only logged and
            // are then removed like successful ones.
            if (ConsumeModel.BROADCASTING.equals(this.consumer.getMessageModel())) {
                for (MessageExt msg : msgs) {
                    log.warn("BROADCASTING, the message consume failed, drop it, {}", msg);
                }
            } else {
                for (MessageExt msg : msgs) {
                    try {
                        // Each message is sent back on its own, so one failure does not stop the
                        // others; the delay level and queue come from the context the listener was
                        // given.
                        this.consumer.sendMessageBack(msg, context.getNextDelayLevel(), context.getMessageQueue());
                    } catch (Exception e) {
                        log.error("sendMessageBack exception, group: " + this.consumer.getConsumerGroupName()
                                + " msg: " + msg, e);
                        msgBackFailed.add(msg);
                    }
                }
            }
        }

        // Example: in a batch of three where only the second send-back throws, done holds the
        // first and third, which leave the cache, while the second stays cached and is retried.
        List<MessageExt> done = new ArrayList<MessageExt>(msgs);
        done.removeAll(msgBackFailed);
        consumeRequest.processQueue.removeMessage(done);

        if (!msgBackFailed.isEmpty()) {
            for (MessageExt msg : msgBackFailed) {
                // The count is raised before the retry, so the next listener call sees one more
                // attempt on each retried message.
                msg.setReconsumeTimes(msg.getReconsumeTimes() + 1);
            }
            // The listener reads the PullResult, not msgs, so its found list must be narrowed to
            // the retried messages; this changes the same PullResult object that the first run
            // used.
            consumeRequest.pullResult.setMsgFoundList(msgBackFailed);
            // The retry is a new request that holds only the failed messages, and it passes
            // through the delay instead of going straight to the pool.
            this.submitConsumeRequestLater(new ConsumeRequest(msgBackFailed, consumeRequest.processQueue,
                    consumeRequest.messageQueue, consumeRequest.pullResult));
        }
    }

    @Override
    public void shutdown() {
        // Zero means shutdown does not wait for running batches.
        this.shutdown(0);
    }

    @Override
    public void shutdown(long awaitTerminateMillis) {
        // The scheduler is stopped first, so a retry that fires afterwards is refused by the pool,
        // cannot reschedule, and is logged instead of kept.
        this.scheduledExecutorService.shutdown();
        this.consumeExecutor.shutdown();
        try {
            // Only the consume pool is waited on; on timeout the method logs and returns while
            // threads may still be running.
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
     * One batch of one queue, consumed by one listener call.
     */
    class ConsumeRequest implements Runnable {
        /**
         * The copied batch; processConsumeResult uses it to decide which messages leave the cache.
         */
        private final List<MessageExt> msgs;
        private final ProcessQueue processQueue;
        private final TopicBrokerInfo messageQueue;
        /**
         * Shared with the listener call; processConsumeResult may replace its found list before a
         * retry.
         */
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
            // A queue dropped by rebalancing is skipped before the listener runs, and its cache is
            // left untouched.
            if (this.processQueue.isDropped()) {
                log.info("the message queue not be able to consume, because it's dropped. {}", this.messageQueue);
                return;
            }
            // A new context for each run lets the listener set the delay level for this batch
            // only.
            ConsumeConcurrentlyContext context = new ConsumeConcurrentlyContext(this.messageQueue);
            ConsumeConcurrentlyStatus status = null;
            try {
                status = messageListener.consumeMessage(this.pullResult, context);
            } catch (Throwable e) {
                log.warn("consumeMessage exception, group: " + consumer.getConsumerGroupName()
                        + " mq: " + this.messageQueue, e);
            }
            // A listener that throws or returns nothing asks, in effect, to consume later.
            if (null == status) {
                status = ConsumeConcurrentlyStatus.RECONSUME_LATER;
            }
            // The queue may have been dropped while the listener ran; in that case the result is
            // ignored and nothing is sent back or removed.
            if (this.processQueue.isDropped()) {
                log.warn("processQueue is dropped without process consume result. mq={}", this.messageQueue);
                return;
            }
            processConsumeResult(status, context, this);
        }
    }
}
