/*
 * Runs consume requests for pulled request messages on a worker pool and lets callers take batches
 * from a bounded in-memory queue. submitConsumeRequest wraps a pull result in a ConsumeRequest
 * that hands it to the message listener; if the pool rejects it, one retry is scheduled three
 * seconds later. takeSyncMessages and takeAsyncMessages drain the queue under a write lock, so
 * concurrent batches don't interleave. shutdown stops both executors.
 */
package com.pelbevia.client.request;

import com.pelbevia.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.pelbevia.client.factory.ThreadFactoryImpl;
import com.pelbevia.client.remoting.InvokePullCallback;
import com.pelbevia.client.remoting.common.RemotingHelper;
import com.pelbevia.client.remoting.netty.NettyRequestProcessor;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.request.common.PullRequestResult;
import com.pelbevia.client.request.common.RequestMessage;
import com.pelbevia.client.request.inner.RequestConsumer;
import com.pelbevia.client.request.listener.MessageListenerImpl;
import com.pelbevia.client.request.listener.RequestContext;
import io.netty.channel.ChannelHandlerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PullRequestMessageServiceProcessor implements NettyRequestProcessor {
    private static Logger log = LoggerFactory.getLogger(PullRequestMessageServiceProcessor.class);
    private final RequestConsumer requestConsumer;
    private final MessageListenerImpl messageListener;
    private final ThreadPoolExecutor consumeExecutor;
    private final BlockingQueue<Runnable> consumeRequestQueue;
    private final ScheduledExecutorService scheduledExecutorService;
    //缓存的最大消息的条数
    public static final int REQUEST_MESSAGE_SIZE = 10000;
    /**
     * Only the write lock is ever taken, which makes batch takes run one at a time.
     */
    private final ReadWriteLock lockTreeMap = new ReentrantReadWriteLock();

    /**
     * Bounded at REQUEST_MESSAGE_SIZE entries; the take methods drain it in FIFO order.
     */
    private final BlockingQueue<RequestMessage> requestMessageTables = new LinkedBlockingQueue<>(REQUEST_MESSAGE_SIZE);


    public PullRequestMessageServiceProcessor(RequestConsumer requestConsumer, MessageListenerImpl messageListener) {
        this.requestConsumer = requestConsumer;
        this.messageListener = messageListener;
        this.consumeRequestQueue = new LinkedBlockingQueue<>();
        // The pool is sized by the consumer's min and max thread counts, and idle extra threads
        // are kept 60 seconds. Because the work queue is unbounded, tasks wait in it rather than
        // start threads beyond the minimum.
        this.consumeExecutor =
            new ThreadPoolExecutor(this.requestConsumer.getConsumeThreadMin(),
                this.requestConsumer.getConsumeThreadMax(),
                1000 * 60,
                TimeUnit.MILLISECONDS,
                this.consumeRequestQueue,
                new ThreadFactoryImpl("RequestConsumeMessageThread_"));
        // A single thread runs the delayed resubmissions.
        this.scheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryImpl("RequestConsumeMessageScheduledThread_"));
    }

    //提交消费消息的请求
    public void submitConsumeRequest(final PullRequestResult pullResult) {
        final ConsumeRequest consumeRequest = new ConsumeRequest(pullResult);
        try {
            this.consumeExecutor.submit(consumeRequest);
        } catch (RejectedExecutionException e) {
            //提交失败，延迟后重新提交一次
            this.submitConsumeRequestLater(consumeRequest);
        }
    }

    private void submitConsumeRequestLater(final ConsumeRequest consumeRequest) {

        // The retry calls submit again without a catch, so a second rejection is not resubmitted.
        this.scheduledExecutorService.schedule(new Runnable() {

            @Override
            public void run() {
                PullRequestMessageServiceProcessor.this.consumeExecutor.submit(consumeRequest);
            }
        }, 1000 * 3, TimeUnit.MILLISECONDS);
    }

    @Override
    public RemotingCommand processRequest(ChannelHandlerContext ctx, RemotingCommand request) throws Exception {
        return null;
    }


    /**
     * Blocks the calling thread just as takeSyncMessages does, then hands the list, possibly
     * empty, to the callback on that same thread.
     */
    public void takeAsyncMessages(final int batchSize, final InvokePullCallback pullCallback, final long timeoutMillis) {
        List<RequestMessage> list = this.takeSyncMessages(batchSize, timeoutMillis);
        pullCallback.operationComplete(list);
    }

    public List<RequestMessage> takeSyncMessages(final int batchSize, final long timeoutMillis) {
        List<RequestMessage> result = new ArrayList<>(batchSize);
        //从队列里面最多取出batchSize条消息
        try {
            this.lockTreeMap.writeLock().lockInterruptibly();
            try {
                // An empty queue returns an empty list at once. Otherwise each of batchSize polls
                // waits up to timeoutMillis: with batchSize 10, a 100 ms timeout and 3 messages
                // queued, 3 are returned after about 700 ms.
                if (!this.requestMessageTables.isEmpty()) {
                    for (int i = 0; i < batchSize; i++) {
                        RequestMessage entry = this.requestMessageTables.poll(timeoutMillis, TimeUnit.MILLISECONDS);
                        if (null != entry) {
                            result.add(entry);
                        }
                    }
                }
            } finally {
                this.lockTreeMap.writeLock().unlock();
            }
        } catch (InterruptedException e) {
            // On interruption, messages already polled are still returned.
            log.error("take Request Messages exception", e);
        }
        return result;

    }


    class ConsumeRequest implements Runnable {
        private final PullRequestResult pullResult;

        public ConsumeRequest(PullRequestResult pullResult) {
            this.pullResult = pullResult;
        }

        @Override
        public void run() {
            MessageListenerImpl listener = PullRequestMessageServiceProcessor.this.messageListener;
            ConsumeConcurrentlyStatus status = null;
            // Each run gets a fresh context carrying the consumer's broker info.
            RequestContext context = new RequestContext(requestConsumer.getBrokerInfo());
            // Reads the first message, so the found list must be non-empty and its body non-null.
            // A failure here happens outside the try below and ends the task.
            log.info("RequestID:[{}],RequestMessageBodyLength:[{}],Broker:[{}:{}]----> [{}]",
                pullResult.getMsgFoundList().get(0).getRequestorID(),
                pullResult.getMsgFoundList().get(0).getBody().length,
                requestConsumer.getBrokerInfo().getIpaddr6(),
                requestConsumer.getBrokerInfo().getPort(),
                pullResult.getPullStatus().name());
            try {
                status = listener.getMessage(pullResult, context);
            } catch (Throwable e) {
                // Listener failures, errors included, are only logged, so the task ends normally
                // and nothing is retried.
                log.warn("request consumeMessage exception: {} TLQServerId: {} Msgs: {} BrokerInfo: {}",
                    RemotingHelper.exceptionSimpleDesc(e),
                    requestConsumer.getConsumerId(),
                    pullResult,
                    requestConsumer.getBrokerInfo());
            }

        }


    }


    /**
     * Queued and running consume requests still finish, but no new ones are accepted.
     */
    public void shutdown() {
        consumeExecutor.shutdown();
        scheduledExecutorService.shutdown();
    }
}
