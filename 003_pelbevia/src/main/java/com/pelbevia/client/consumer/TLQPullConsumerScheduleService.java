/*
 * Runs one self-rescheduling pull task for each topic-broker pair and keeps that set of tasks in
 * step with broker changes reported by the consumer. A TLQPullConsumer is created and set to
 * BROADCASTING, and start gives it a listener and a name server address. When brokers change, the
 * listener calls putTask with either every broker of the topic or the consumer's share of them,
 * depending on the consume model. Each task looks up the callback registered for its topic, runs
 * it, and schedules itself again after the delay the callback leaves in its context.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.impl.TLQPullConsumer;
import com.pelbevia.client.consumer.listener.TopicBrokerListener;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.ThreadFactoryImpl;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TLQPullConsumerScheduleService {
    private static final Logger log = LoggerFactory.getLogger(TLQPullConsumerScheduleService.class);
    /**
     * Keyed by topic name and read by every task on each run, so a callback registered or replaced
     * later is used from the next run on.
     */
    private ConcurrentMap<String, PullTaskCallback> callbackTable = new ConcurrentHashMap<String, PullTaskCallback>();
    /**
     * Holds at most one task per TopicBrokerInfo; putTask is the only code here that adds or
     * removes entries.
     */
    private final ConcurrentMap<TopicBrokerInfo, PullTaskImpl> taskTable =
        new ConcurrentHashMap<TopicBrokerInfo, PullTaskImpl>();
    private final TopicBrokerListener topicBrokerListener;
    /**
     * Created in start; putTask and every rescheduling use it, so start must run before any broker
     * change reaches putTask.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
    private TLQPullConsumer tlqPullConsumer;
    private String namesrvAddr;

    /**
     * The consume model can still be changed through setMessageModel; the listener reads it again
     * at each broker change.
     */
    public TLQPullConsumerScheduleService(final String groupName) throws TLQClientException {
    	topicBrokerListener = new TopicBrokerListenerImpl();
        this.tlqPullConsumer = new TLQPullConsumer(groupName);
        this.tlqPullConsumer.setConsumeModel(ConsumeModel.BROADCASTING );
    }

    public void start() throws TLQClientException, InterruptedException, RemotingConnectException, IOException, RemotingTimeoutException, RemotingSendRequestException {
        final String groupName = this.tlqPullConsumer.getConsumerGroup();
        // One core thread per available processor, with threads named after the consumer group.
        this.scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(//
            Runtime.getRuntime().availableProcessors(), //
            new ThreadFactoryImpl("PullMsgThread-" + groupName));

        // The address and listener are copied into the consumer only here, so setNamesrvAddr must
        // be called before start to have any effect.
        this.tlqPullConsumer.setNamesrvAddr(this.getNamesrvAddr());
        this.tlqPullConsumer.setTopicBrokerListener(this.getTopicBrokerListener());
        this.tlqPullConsumer.start();

        log.info("MQPullConsumerScheduleService start OK, {} {}",//
            this.tlqPullConsumer.getConsumerGroup(),//
            this.callbackTable);
    }

    public void registerPullTaskCallback(final String topic, final PullTaskCallback callback) {
        // A second registration for the same topic replaces the first callback.
        this.callbackTable.put(topic,callback);
        this.tlqPullConsumer.registerTopicBrokerListener(topic, null);
    }

    /**
     * The executor is stopped before the consumer; the null check covers a service whose start was
     * never called.
     */
    public void shutdown() {
        if (this.scheduledThreadPoolExecutor != null) {
            this.scheduledThreadPoolExecutor.shutdown();
        }

        if (this.tlqPullConsumer != null) {
            this.tlqPullConsumer.shutdown();
        }
    }

    /**
     * Cancels the topic's tasks whose broker is not in the new set and adds one for each broker
     * that has none; a broker that stays keeps its task. Cancelled tasks that are still running see
     * the flag and stop rescheduling themselves. An empty set stops pulling for that topic.
     */
    public void putTask(String topicName, Set<TopicBrokerInfo> tbNewSet) {
        // Example: the table holds T/A, T/B and U/A, and putTask(T, {B, C}) runs; T/A is cancelled
        // and removed, T/B is kept, T/C is added and scheduled, and U/A is untouched because it
        // belongs to another topic.
        Iterator<Map.Entry<TopicBrokerInfo, PullTaskImpl>> it = this.taskTable.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<TopicBrokerInfo, PullTaskImpl> next = it.next();
            if (next.getKey().getTopicName().equals(topicName) && !tbNewSet.contains(next.getKey())) {
                // The flag is set before removal so that a task already queued or running sees it
                // and does not schedule itself again.
                next.getValue().setCancelled(true);
                it.remove();
            }
        }

        for (TopicBrokerInfo tb : tbNewSet) {
            // A broker that kept its task is skipped.
            if (!taskTable.containsKey(tb)) {
            	PullTaskImpl command = new PullTaskImpl(tb);
                taskTable.put(tb, command);
                // Zero delay starts the first pull as soon as a pool thread is free; later runs
                // are scheduled by the task itself.
                this.scheduledThreadPoolExecutor.schedule(command, 0, TimeUnit.MILLISECONDS);
            }
        }
    }

    public ConsumeModel getMessageModel() {
        return this.tlqPullConsumer.getConsumeModel();
    }

    public void setMessageModel(ConsumeModel messageModel) throws TLQClientException {
        this.tlqPullConsumer.setConsumeModel( messageModel);
    }

    /**
     * BROADCASTING pulls from every broker of the topic, and CLUSTERING pulls only from the
     * divided share; any other model leaves the tasks unchanged.
     */
    class TopicBrokerListenerImpl implements TopicBrokerListener {

        @Override
        public void topicBrokerChanged(String topic, Set<TopicBrokerInfo> tbAll, Set<TopicBrokerInfo> tbDivided) {
            ConsumeModel messageModel =
                TLQPullConsumerScheduleService.this.getTlqPullConsumer().getConsumeModel();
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

    public TLQPullConsumer getTlqPullConsumer() {
        return tlqPullConsumer;
    }

    /**
     * Pull tasks read this field on each run, so callbacks get the new consumer from their next
     * run; it is not started here.
     */
    public void setTlqPullConsumer(TLQPullConsumer tlqPullConsumer) {
        this.tlqPullConsumer = tlqPullConsumer;
    }

    /**
     * One cycle: check the flag, find the topic's callback, pull, then reschedule unless cancelled
     * in the meantime.
     */
    public class PullTaskImpl implements Runnable {
        private final TopicBrokerInfo topicBrokerInfo;
        /**
         * Volatile because putTask writes it on the listener's thread while pool threads read it.
         */
        private volatile boolean cancelled = false;

        public PullTaskImpl(final TopicBrokerInfo topicBrokerInfo) {
            this.topicBrokerInfo = topicBrokerInfo;
        }

        @Override
        public void run() {

            String topicName = this.topicBrokerInfo.getTopicName();
            if (!this.isCancelled()) {
                PullTaskCallback pullTaskCallback = TLQPullConsumerScheduleService.this.callbackTable.get(topicName);
                if (pullTaskCallback != null) {
                    // A new context on each run; the callback reports the delay before the next
                    // pull through it.
                    final PullTaskContext context = new PullTaskContext();
                    context.setItlqPullConsumer(tlqPullConsumer);
                    try {
                        pullTaskCallback.doPullTask(this.topicBrokerInfo, context);
                    }catch (Throwable e) {
                        // After any throwable the next run comes 1000 ms later, replacing whatever
                        // delay the callback had set.
                        context.setPullNextDelayTimeMillis(1000);
                        log.error("doPullTask Exception", e);
                    }
                    // Checked again because putTask may cancel the task while doPullTask is
                    // running.
                    if (!this.isCancelled()) {
                    	TLQPullConsumerScheduleService.this.scheduledThreadPoolExecutor.schedule(this,
                            context.getPullNextDelayTimeMillis(), TimeUnit.MILLISECONDS);
                    } else {
                        log.warn("The Pull Task is cancelled after doPullTask, {}", this.topicBrokerInfo);
                    }
                } else {
                    // The task is not rescheduled, and its taskTable entry stays in place, so
                    // putTask does not start a new task for that broker.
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
}
