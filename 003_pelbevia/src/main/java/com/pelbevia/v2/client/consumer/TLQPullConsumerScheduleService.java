/*
 * Drives pull consumption on a timer. Callers register one PullTaskCallback per topic. When the
 * wrapped consumer reports a topic's brokers through the listener, one self-rescheduling task per
 * topic-broker pair is kept in taskTable. The listener passes all brokers in broadcasting mode or
 * only this consumer's share in clustering mode. putTask cancels tasks for brokers that left and
 * schedules new ones at once. Each task runs its topic's callback, then schedules itself again
 * after the delay the callback left in a fresh PullTaskContext. setNamesrvAddr must precede start,
 * which creates the executor putTask schedules on and starts the consumer. shutdown stops the
 * executor before the consumer.
 */
package com.pelbevia.v2.client.consumer;

import com.pelbevia.v2.client.consumer.common.ConsumeModel;
import com.pelbevia.v2.client.consumer.impl.TLQPullConsumer;
import com.pelbevia.v2.client.consumer.listener.TopicBrokerListener;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.factory.ThreadFactoryImpl;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TLQPullConsumerScheduleService {
    private static Logger log = LoggerFactory.getLogger(TLQPullConsumerScheduleService.class);
    /**
     * Maps topic name to callback. A later registration for the same topic replaces the earlier
     * one, and running tasks pick it up on their next run because they look it up each time.
     */
    private ConcurrentMap<String, PullTaskCallback> callbackTable =
            new ConcurrentHashMap<String, PullTaskCallback>();
    /**
     * TopicBrokerInfo is the key, so its equals and hashCode decide whether putTask treats a
     * broker as kept or new.
     */
    private final ConcurrentMap<TopicBrokerInfo, TLQPullConsumerScheduleService.PullTaskImpl> taskTable =
            new ConcurrentHashMap<TopicBrokerInfo, TLQPullConsumerScheduleService.PullTaskImpl>();
    /**
     * Handed to the consumer in start; it is the path by which broker-set changes reach putTask.
     */
    private final TopicBrokerListener topicBrokerListener = new TopicBrokerListenerImpl();
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
    private TLQPullConsumer tlqPullConsumer;
    private String namesrvAddr;


    public TLQPullConsumerScheduleService(final String consumerGroup) throws TLQClientException {
        this.tlqPullConsumer = new TLQPullConsumer(consumerGroup);
        // Broadcasting is the starting model; setMessageModel can switch it to clustering.
        tlqPullConsumer.setConsumeModel(ConsumeModel.BROADCASTING);
    }

    public void start() throws TLQClientException, InterruptedException, RemotingConnectException,
            IOException, RemotingTimeoutException, RemotingSendRequestException {
        final String group = this.tlqPullConsumer.getConsumerGroup();
        String prefix = "PullMsgThread-" + group;
        // One core thread per available processor, shared by every pull task of every topic.
        this.scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(
                Runtime.getRuntime().availableProcessors(), new ThreadFactoryImpl(prefix));

        // Copied once here, so calling setNamesrvAddr after start does not reach the running
        // consumer.
        this.tlqPullConsumer.setNamesrvAddr(this.getNamesrvAddr());
        this.tlqPullConsumer.setTopicBrokerListener(this.getTopicBrokerListener());
        this.tlqPullConsumer.start();
        log.info("MQPullConsumerScheduleService start OK, {} {}", this.tlqPullConsumer.getConsumerGroup(),
                this.callbackTable);
    }

    public void registerPullTaskCallback(final String topic, final PullTaskCallback callback) {
        this.callbackTable.put(topic, callback);
        this.tlqPullConsumer.registerTopicBrokerListener(topic, null);
    }

    public void shutdown() {
        // Null until start runs, so shutdown without start only shuts down the consumer.
        if (this.scheduledThreadPoolExecutor != null) {
            this.scheduledThreadPoolExecutor.shutdown();
        }

        if (this.tlqPullConsumer != null) {
            this.tlqPullConsumer.shutdown();
        }
    }

    /**
     * Rebuilds the tasks of one topic. Old tasks whose broker is not in the new set are cancelled
     * and removed before new ones are added, so a broker kept in the new set keeps its task.
     */
    public void putTask(String topicName, Set<TopicBrokerInfo> tbNewSet) {
        // Cancel and drop the tasks of this topic whose broker left the set
        Iterator<Map.Entry<TopicBrokerInfo, PullTaskImpl>> it = this.taskTable.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<TopicBrokerInfo, PullTaskImpl> next = it.next();
            // Example: tasks exist for topic T on brokers A and B, and the new set is {B, C}. A is
            // cancelled and removed, B's task keeps running untouched, and the loop below adds
            // only C. Entries of other topics are skipped here.
            if (next.getKey().getTopicName().equals(topicName) && !tbNewSet.contains(next.getKey())) {
                // The flag is set before removal so that a run already in progress sees it and
                // skips its reschedule.
                next.getValue().setCancelled(true);
                it.remove();
            }
        }

        // Add new PullTask
        for (TopicBrokerInfo tb : tbNewSet) {
            if (!this.taskTable.containsKey(tb)) {
                PullTaskImpl command = new PullTaskImpl(tb);
                this.taskTable.put(tb, command);
                // A delay of 0 runs the first pull at once; later runs are scheduled by the task
                // itself.
                this.scheduledThreadPoolExecutor.schedule(command, 0, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Delegates to the wrapped consumer, where the listener reads the model on each broker change.
     */
    public ConsumeModel getMessageModel() {
        return this.tlqPullConsumer.getConsumeModel();
    }

    public void setMessageModel(ConsumeModel messageModel) throws TLQClientException {
        this.tlqPullConsumer.setConsumeModel(messageModel);
    }

    class TopicBrokerListenerImpl implements TopicBrokerListener {

        @Override
        public void topicBrokerChanged(String topic, Set<TopicBrokerInfo> tbAll, Set<TopicBrokerInfo> tbDivided) {
            ConsumeModel messageModel = TLQPullConsumerScheduleService.this.getTlqPullConsumer().getConsumeModel();

            // The model is read on every change, so switching it affects the next broker update.
            // Any model other than these two leaves existing tasks as they are.
            switch (messageModel) {
                case BROADCASTING:
                    TLQPullConsumerScheduleService.this.putTask(topic, tbAll);
                    break;
                case CLUSTERING:
                    TLQPullConsumerScheduleService.this.putTask(topic, tbDivided);
                    break;
                default:
                    break;
            }
        }
    }


    public class PullTaskImpl implements Runnable {
        private final TopicBrokerInfo topicBrokerInfo;
        /**
         * Volatile so that a cancel set on the listener's thread is seen by the executor thread
         * running this task.
         */
        private volatile boolean cancelled = false;

        public PullTaskImpl(final TopicBrokerInfo topicBrokerInfo) {
            this.topicBrokerInfo = topicBrokerInfo;
        }

        /**
         * Looks up the callback on every run. If no callback is registered for the topic, the task
         * logs a warning and ends without rescheduling.
         */
        @Override
        public void run() {

            String topicName = this.topicBrokerInfo.getTopicName();
            if (!this.isCancelled()) {

                PullTaskCallback pullTaskCallback = TLQPullConsumerScheduleService.this.callbackTable.get(topicName);
                if (pullTaskCallback != null) {
                    // A new context each run resets the delay to 200 ms, so a delay set by the
                    // callback lasts for one run only.
                    PullTaskContext pullTaskContext = new PullTaskContext();
                    pullTaskContext.setItlqPullConsumer(tlqPullConsumer);
                    try {
                        pullTaskCallback.doPullTask(this.topicBrokerInfo, pullTaskContext);
                    } catch (Throwable e) {
                        // A throwing callback is still rescheduled, with the delay forced to 1000
                        // ms, overriding any delay it set before failing.
                        pullTaskContext.setPullNextDelayTimeMillis(1000);
                        log.error("doPullTask Exception", e);
                    }

                    // Checked again because putTask may cancel the task while the callback runs;
                    // without this check a removed broker would keep being pulled.
                    if (!this.isCancelled()) {
                        TLQPullConsumerScheduleService.this.scheduledThreadPoolExecutor.schedule(this,
                                pullTaskContext.getPullNextDelayTimeMillis(), TimeUnit.MILLISECONDS);
                    } else {
                        log.warn("The Pull Task is cancelled after doPullTask, {}", this.topicBrokerInfo);
                    }
                } else {
                    log.warn("Pull Task Callback not exist , {}", topicName);
                }
            } else {
                log.warn("The Pull Task is cancelled, {}", this.topicBrokerInfo);
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }

    public TopicBrokerListener getTopicBrokerListener() {
        return topicBrokerListener;
    }

    public String getNamesrvAddr() {
        return namesrvAddr;
    }

    public void setNamesrvAddr(String namesrvAddr) {
        this.namesrvAddr = namesrvAddr;
    }

    public TLQPullConsumer getTlqPullConsumer() {
        return tlqPullConsumer;
    }

    public void setTlqPullConsumer(TLQPullConsumer tlqPullConsumer) {
        this.tlqPullConsumer = tlqPullConsumer;
    }
}
