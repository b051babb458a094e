/*
 * Builds and drives one HTPPushConsumer for a listener configured by an HTPMessageListener
 * annotation, and ties it into the Spring bean lifecycle. setHTPMessageListener copies the
 * annotation's settings into fields. afterPropertiesSet then builds and configures the consumer
 * from those fields, but only when an annotation is present. start, stop and destroy start or shut
 * down that consumer and keep the running flag. Pulled messages pass through the inner
 * DefaultMessageListener classes to whichever user listener is set, with the concurrent one taking
 * precedence. Settings changed after afterPropertiesSet never reach the consumer, which was
 * already configured.
 */
package com.pelbevia.client.support;

import com.pelbevia.client.annotation.ConsumeMode;
import com.pelbevia.client.annotation.HTPMessageListener;
import com.pelbevia.client.annotation.ModelType;
import com.pelbevia.client.annotation.PullType;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.PullFromWhere;
import com.pelbevia.client.consumer.common.RebalanceStrategy;
import com.pelbevia.client.consumer.listener.ConsumeConcurrentlyContext;
import com.pelbevia.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.pelbevia.client.consumer.listener.ConsumeOrderlyContext;
import com.pelbevia.client.consumer.listener.ConsumeOrderlyStatus;
import com.pelbevia.client.consumer.listener.MessageListenerConcurrently;
import com.pelbevia.client.consumer.listener.MessageListenerOrderly;
import com.pelbevia.client.core.HTPPushConsumerLifecycleListener;
import com.pelbevia.client.core.ValidatorUtils;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.htp.consumer.HTPPushConsumer;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.Assert;

@Configuration
public class HTPListenerContainer implements InitializingBean,HTPMQListenerContainer, SmartLifecycle, ApplicationContextAware {

    private final static Logger log = LoggerFactory.getLogger(HTPListenerContainer.class);

    /**
     * Set by Spring through setApplicationContext and handed back by getApplicationContext.
     */
    private ApplicationContext applicationContext;

    private String name;

    private String brokeServer;

    /**
     * Passed to the HTPPushConsumer constructor; initHTPPushConsumer fails with
     * IllegalArgumentException when it is null, though an empty string passes.
     */
    private String nameServer;

    // 消费者组
    private String consumerGroup;

    /**
     * The single topic the consumer subscribes to; null is rejected at init, an empty string is
     * not.
     */
    private String topic;

    /**
     * Namespace and cluster are handed to the consumer as they are, null included, with no
     * validation.
     */
    private String namespace;

    private String cluster;

    private int pullBatchSize;

    private long nextOffset;

    /**
     * In broadcasting mode this field is overwritten with PullOffset at init, so toString then
     * shows PullOffset whatever the annotation said.
     */
    private PullType pullType;

    private RebalanceStrategy rebalanceStrategy;

    private PullFromWhere pullFromWhere;

    private ConsumeModel consumeModel;

    /**
     * Defaults to UTF-8 and is not copied from the annotation, so only setCharset changes it.
     */
    private String charset="UTF-8";

    /**
     * consume listener
     */
    private HTPListenerOrderly htpListenerOrderly;

    /**
     * Raw-typed user listener; when both this and htpListenerOrderly are set, this one is
     * registered and the orderly one is ignored.
     */
    private HTPListenerConcurrently htpListenerConcurrently;

    /**
     * Its presence decides whether afterPropertiesSet builds a consumer at all; without it the
     * container has no consumer unless one is injected through setHtpPushConsumer.
     */
    private HTPMessageListener htpMessageListener;

    /**
     * Null until initHTPPushConsumer or setHtpPushConsumer fills it, so every lifecycle method
     * checks it for null first.
     */
    private HTPPushConsumer htpPushConsumer;

    /**
     * Volatile because Spring may call isRunning, start and stop from different threads; it is
     * written only through setRunning.
     */
    private volatile boolean  running;

    /**
     * The default ORDERLY is overwritten by the annotation and then again by initHTPPushConsumer,
     * according to which user listener is actually set.
     */
    private ConsumeMode consumeMode = ConsumeMode.ORDERLY;

    /**
     * Not copied from the annotation and not passed to the consumer; it only appears in toString.
     */
    private ModelType modelType = ModelType.TOPIC;

    /**
     * 用户名
     */
    private String userName;
    /**
     * 密码
     */
    private String passWord;
    /**
     * 自动确认，关闭时为客户端确认
     */
    private boolean autoCommit;

    /**
     * 拉取时间间隔
     */
    private int pullInterval;

    /**
     * 消息队列允许缓存的消息数量
     */
    private int maxCachedMessageCount;

    /**
     * 消息队列允许缓存的消息大小
     */
    private int maxCachedBufferSize;

    /**
     * 允许处理的最大消息分片
     */
    private int concurrentlyMaxSpan;

    /**
     * update subscription information interval
     */
    private int updateSubscriptionInterval;

    /**
     * allow create topic delayed
     */
    private boolean allowCreateTopicDelayed;

    /**
     * 消费者定时器获取资源的等待时间
     */
    private long waitInterval;

    /**
     * 暂停消费时间间隔
     */
    private int suspendTime;

    /**
     * 消息重试最大次数
     */
    private int maxReconsumeTimes;

    /**
     * 死信主题
     */
    private String deadLetterTopic;

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public String getNameServer() {
        return nameServer;
    }

    public void setNameServer(String nameServer) {
        this.nameServer = nameServer;
    }

    public String getBrokeServer() {
        return brokeServer;
    }

    public void setBrokeServer(String brokeServer) {
        this.brokeServer = brokeServer;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public long getNextOffset() {
        return nextOffset;
    }

    public void setNextOffset(long nextOffset) {
        this.nextOffset = nextOffset;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public HTPMessageListener getHtpMessageListener() {
        return htpMessageListener;
    }

    /**
     * Only stores the annotation and copies none of its settings into the fields, unlike
     * setHTPMessageListener below.
     */
    public void setHtpMessageListener(HTPMessageListener htpMessageListener) {
        this.htpMessageListener = htpMessageListener;
    }

    public HTPPushConsumer getHtpPushConsumer() {
        return htpPushConsumer;
    }

    public void setHtpPushConsumer(HTPPushConsumer htpPushConsumer) {
        this.htpPushConsumer = htpPushConsumer;
    }

    public ConsumeMode getConsumeMode() {
        return consumeMode;
    }

    public void setConsumeMode(ConsumeMode consumeMode) {
        this.consumeMode = consumeMode;
    }


    public ModelType getModelType() {
        return modelType;
    }

    public void setModelType(ModelType modelType) {
        this.modelType = modelType;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public int getPullBatchSize() {
        return pullBatchSize;
    }

    public void setPullBatchSize(int pullBatchSize) {
        this.pullBatchSize = pullBatchSize;
    }

    public PullType getPullType() {
        return pullType;
    }

    public void setPullType(PullType pullType) {
        this.pullType = pullType;
    }

    public String getCluster() {
        return cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public RebalanceStrategy getRebalanceStrategy() {
        return rebalanceStrategy;
    }

    public void setRebalanceStrategy(RebalanceStrategy rebalanceStrategy) {
        this.rebalanceStrategy = rebalanceStrategy;
    }

    public PullFromWhere getPullFromWhere() {
        return pullFromWhere;
    }

    public void setPullFromWhere(PullFromWhere pullFromWhere) {
        this.pullFromWhere = pullFromWhere;
    }

    public ConsumeModel getConsumeModel() {
        return consumeModel;
    }

    public void setConsumeModel(ConsumeModel consumeModel) {
        this.consumeModel = consumeModel;
    }

    public HTPListenerOrderly getHtpListenerOrderly() {
        return htpListenerOrderly;
    }

    public void setHtpListenerOrderly(HTPListenerOrderly htpListenerOrderly) {
        this.htpListenerOrderly = htpListenerOrderly;
    }

    public HTPListenerConcurrently getHtpListenerConcurrently() {
        return htpListenerConcurrently;
    }

    public void setHtpListenerConcurrently(HTPListenerConcurrently htpListenerConcurrently) {
        this.htpListenerConcurrently = htpListenerConcurrently;
    }

    public int getPullInterval() {
        return pullInterval;
    }

    public void setPullInterval(int pullInterval) {
        this.pullInterval = pullInterval;
    }

    public int getSuspendTime() {
        return suspendTime;
    }

    public void setSuspendTime(int suspendTime) {
        this.suspendTime = suspendTime;
    }

    public int getMaxReconsumeTimes() {
        return maxReconsumeTimes;
    }

    public void setMaxReconsumeTimes(int maxReconsumeTimes) {
        this.maxReconsumeTimes = maxReconsumeTimes;
    }

    public String getDeadLetterTopic() {
        return deadLetterTopic;
    }

    public void setDeadLetterTopic(String deadLetterTopic) {
        this.deadLetterTopic = deadLetterTopic;
    }

    public int getMaxCachedMessageCount() {
        return maxCachedMessageCount;
    }

    public void setMaxCachedMessageCount(int maxCachedMessageCount) {
        this.maxCachedMessageCount = maxCachedMessageCount;
    }

    public int getMaxCachedBufferSize() {
        return maxCachedBufferSize;
    }

    public void setMaxCachedBufferSize(int maxCachedBufferSize) {
        this.maxCachedBufferSize = maxCachedBufferSize;
    }

    public int getConcurrentlyMaxSpan() {
        return concurrentlyMaxSpan;
    }

    public void setConcurrentlyMaxSpan(int concurrentlyMaxSpan) {
        this.concurrentlyMaxSpan = concurrentlyMaxSpan;
    }

    public int getUpdateSubscriptionInterval() {
        return updateSubscriptionInterval;
    }

    public void setUpdateSubscriptionInterval(int updateSubscriptionInterval) {
        this.updateSubscriptionInterval = updateSubscriptionInterval;
    }

    public boolean isAllowCreateTopicDelayed() {
        return allowCreateTopicDelayed;
    }

    public void setAllowCreateTopicDelayed(boolean allowCreateTopicDelayed) {
        this.allowCreateTopicDelayed = allowCreateTopicDelayed;
    }

    public long getWaitInterval() {
        return waitInterval;
    }

    public void setWaitInterval(long waitInterval) {
        this.waitInterval = waitInterval;
    }

    /**
     * Returns the same field as getHtpMessageListener.
     */
    public HTPMessageListener getHTPMessageListener(){
        return htpMessageListener;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    /**
     * Copies every consumer setting from the annotation, overwriting values set earlier through
     * the individual setters; setter calls made afterwards but before afterPropertiesSet override
     * it again. name, brokeServer, nextOffset, charset, modelType and the two user listeners are
     * left as they were.
     */
    public void setHTPMessageListener(HTPMessageListener anno){
        this.htpMessageListener = anno;
        this.consumerGroup = anno.consumerGroup();
        this.topic = anno.topic();
        this.namespace=anno.namespace();
        this.cluster = anno.cluster();
        this.pullBatchSize = anno.pullBatchSize();
        this.pullType = anno.pullType();
        this.consumeMode = anno.consumerMode();
        this.nameServer = anno.nameServer();
        this.userName = anno.userName();
        this.passWord = anno.passWord();
        this.autoCommit = anno.autoCommit();
        this.rebalanceStrategy = anno.rebalanceStrategy();
        this.pullFromWhere = anno.pullFromWhere();
        this.consumeModel = anno.consumeModel();
        this.pullInterval = anno.pullInterval();
        this.suspendTime = anno.suspendTime();
        this.maxReconsumeTimes = anno.maxReconsumeTimes();
        this.deadLetterTopic = anno.deadLetterTopic();
        this.maxCachedMessageCount = anno.maxCachedMessageCount();
        this.maxCachedBufferSize = anno.maxCachedBufferSize();
        this.concurrentlyMaxSpan = anno.concurrentlyMaxSpan();
        this.updateSubscriptionInterval = anno.updateSubscriptionInterval();
        this.allowCreateTopicDelayed = anno.allowCreateTopicDelayed();
        this.waitInterval = anno.waitInterval();

    }



    /**
     * Called when Spring disposes the bean, through DisposableBean. It clears the flag and shuts
     * the consumer down whether or not it was running, so a consumer that was built but never
     * started is also shut down.
     */
    @Override
    public void destroy() {
        this.setRunning(false);
        if(Objects.nonNull(htpPushConsumer)){
            htpPushConsumer.shutdown();
        }
        log.info("htp listener container destroyed, {}", this.toString());
    }

    /**
     * Spring calls this once every property is set; when no annotation was supplied no consumer is
     * built, and start and stop then only toggle the running flag.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        if (htpMessageListener!=null){
            this.initHTPPushConsumer();
        }
    }

    /**
     * Returning true makes Spring call start on context refresh, without an explicit start call.
     */
    @Override
    public boolean isAutoStartup() {
        return true;
    }

    /**
     * The callback runs even when the container was not running, because Spring's phased shutdown
     * waits for it before moving on.
     */
    @Override
    public void stop(Runnable callback) {
        stop();
        callback.run();
    }

    /**
     * In Spring the highest phase is also started last, so this container starts only after beans
     * in lower phases.
     */
    @Override
    public int getPhase() {
        // Returns Integer.MAX_VALUE to ensure that container is stopped as early as possible.
        return Integer.MAX_VALUE;
    }

    /**
     * Starting twice throws IllegalStateException. A null consumer is skipped, but the container
     * is still marked running.
     */
    @Override
    public void start() {
        if (this.isRunning()) {
            throw new IllegalStateException("container already running. " + this.toString());
        }
        try {
            if(Objects.nonNull(htpPushConsumer)){
                this.htpPushConsumer.start();
            }
        } catch (HTPException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to start push consumer", e);
        }
        setRunning(true);
        log.info("running htp listener container: {}", this.toString());

    }

    /**
     * Does nothing unless running, so repeated calls shut the consumer down at most once through
     * this path.
     */
    @Override
    public void stop() {
        if (this.isRunning()) {
            if (Objects.nonNull(htpPushConsumer)) {
                htpPushConsumer.shutdown();
            }
            setRunning(false);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    private void setRunning(boolean running) {
        this.running = running;
    }


    /**
     * This text appears in the start and destroy log lines and in the already-running exception
     * message. name, brokeServer and charset are not included.
     */
    @Override
    public String toString() {
        // the password is masked because this text is written to the log
        return "HTPListenerContainer{" +
                "nameServer='" + nameServer + '\'' +
                ", consumerGroup='" + consumerGroup + '\'' +
                ", topic='" + topic + '\'' +
                ", namespace='" + namespace + '\'' +
                ", cluster='" + cluster + '\'' +
                ", pullBatchSize=" + pullBatchSize +
                ", nextOffset=" + nextOffset +
                ", pullType=" + pullType +
                ", rebalanceStrategy=" + rebalanceStrategy +
                ", pullFromWhere=" + pullFromWhere +
                ", consumeModel=" + consumeModel +
                ", consumeMode=" + consumeMode +
                ", modelType=" + modelType +
                ", userName='" + userName + '\'' +
                ", passWord='" + (passWord == null ? null : "******") + '\'' +
                ", autoCommit=" + autoCommit +
                ", pullInterval=" + pullInterval +
                ", suspendTime=" + suspendTime +
                ", maxReconsumeTimes=" + maxReconsumeTimes +
                ", deadLetterTopic='" + deadLetterTopic + '\'' +
                ", maxCachedMessageCount=" + maxCachedMessageCount +
                ", maxCachedBufferSize=" + maxCachedBufferSize +
                ", concurrentlyMaxSpan=" + concurrentlyMaxSpan +
                ", updateSubscriptionInterval=" + updateSubscriptionInterval +
                ", allowCreateTopicDelayed=" + allowCreateTopicDelayed +
                ", waitInterval=" + waitInterval +
                '}';
    }


    /**
     * Non-static inner class, so each call reads the container's listener field as it is at that
     * moment rather than a copy taken at registration.
     */
    public class DefaultMessageListenerConcurrently implements MessageListenerConcurrently {

        @Override
        public ConsumeConcurrentlyStatus consumeMessage(PullResult pullResult, ConsumeConcurrentlyContext context) {


            return handleMessageConcurrently(pullResult, context);
        }
    }
    /**
     * Delegates to the concurrent user listener; if none is set it answers RECONSUME_LATER, so the
     * batch is not treated as consumed.
     */
    private ConsumeConcurrentlyStatus handleMessageConcurrently(PullResult pullResult,
                                                                ConsumeConcurrentlyContext context) {

        if (this.htpListenerConcurrently != null) {
            return this.htpListenerConcurrently.onMessage(pullResult, context);
        }

        return ConsumeConcurrentlyStatus.RECONSUME_LATER;
    }

    /**
     * Orderly counterpart of DefaultMessageListenerConcurrently; it is registered only when no
     * concurrent listener is set.
     */
    public class DefaultMessageListenerOrderly implements MessageListenerOrderly {

        @Override
        public ConsumeOrderlyStatus consumeMessage(PullResult pullResult, ConsumeOrderlyContext context) {


            return handleMessageOrderly(pullResult, context);
        }
    }
    /**
     * Returns the orderly user listener's status, or RECONSUME_LATER when that field is null.
     */
    private ConsumeOrderlyStatus handleMessageOrderly(PullResult pullResult,
                                                      ConsumeOrderlyContext context) {

        if (this.htpListenerOrderly != null) {

            return this.htpListenerOrderly.onMessage(pullResult,context);
        }

        return ConsumeOrderlyStatus.RECONSUME_LATER;
    }

    /**
     * Checks run before anything is built: a missing listener fails first, then consumerGroup,
     * nameServer and topic are each checked for null only. Every one of these failures is an
     * IllegalArgumentException, since Spring's Assert.notNull throws that too.
     */
    private void initHTPPushConsumer() throws HTPException {

        if (this.htpListenerOrderly == null && this.htpListenerConcurrently == null) {
            throw new IllegalArgumentException("Property 'HTPListener' is required");
        }
        Assert.notNull(consumerGroup, "Property 'consumerGroup' is required");
        Assert.notNull(nameServer, "Property 'nameServer' is required");
        Assert.notNull(topic, "Property 'topic' is required");
        this.htpPushConsumer = new HTPPushConsumer(nameServer);
        this.htpPushConsumer.setCluster(cluster);
        this.htpPushConsumer.setConsumerGroup(consumerGroup);
        this.htpPushConsumer.setNamespace(namespace);
        this.htpPushConsumer.subscribe(topic);
        // Broadcasting enables broadcast on the consumer and forces this container's pullType to
        // PullOffset, and the consumer's pull type is not set in this branch. Any other
        // consumeModel, null included, takes the else branch.
        if (ConsumeModel.BROADCASTING == consumeModel) {
            this.htpPushConsumer.setBroadcastEnabled();
            this.pullType=PullType.PullOffset;
        }else{
            // Maps the annotation's PullType to the consumer's PullType by constant name, so both
            // enums must share that name or valueOf throws IllegalArgumentException; a null
            // pullType throws NullPointerException here.
            this.htpPushConsumer.setPullType(com.pelbevia.client.consumer.common.PullType.valueOf(this.pullType.name()));
        }
        this.htpPushConsumer.setPullBatchSize(this.pullBatchSize);
        // Empty credentials are skipped and leave the consumer's own default in place rather than
        // setting an empty value.
        if(!ValidatorUtils.isEmpty(userName)){
            this.htpPushConsumer.setUsername(userName);
        }
        if(!ValidatorUtils.isEmpty(passWord)){
            this.htpPushConsumer.setPassword(passWord);
        }
        // These numeric and enum settings are passed on without checks, so zero or null values
        // from the annotation reach the consumer unchanged.
        this.htpPushConsumer.setPullInterval(pullInterval);
        this.htpPushConsumer.setMaxReconsumeTimes(maxReconsumeTimes);
        this.htpPushConsumer.setRebalanceStrategy(rebalanceStrategy);
        this.htpPushConsumer.setPullFromWhere(pullFromWhere);
        this.htpPushConsumer.setMaxCachedMessageCount(maxCachedMessageCount);
        this.htpPushConsumer.setMaxCachedBufferSize(maxCachedBufferSize);
        this.htpPushConsumer.setConcurrentlyMaxSpan(concurrentlyMaxSpan);
        this.htpPushConsumer.setUpdateSubscriptionInterval(updateSubscriptionInterval);
        this.htpPushConsumer.setAllowCreateTopicDelayed(allowCreateTopicDelayed);
        this.htpPushConsumer.setWaitInterval(waitInterval);
        this.htpPushConsumer.setSuspendTime(suspendTime);
        // A dead-letter topic is set only when non-empty; otherwise the consumer keeps its own
        // default.
        if(!ValidatorUtils.isEmpty(deadLetterTopic)){
            this.htpPushConsumer.setDeadLetterTopic(deadLetterTopic);
        }
        // autoCommit false switches the consumer to client acknowledgement; true leaves the
        // consumer's acknowledgement setting untouched.
        if(!autoCommit){
            this.htpPushConsumer.setClientAcknowledge();
        }

        // Registration comes after all settings, so a listener that implements
        // HTPPushConsumerLifecycleListener sees the fully configured consumer in prepareStart and
        // can still change it before start. consumeMode is then overwritten to match the listener
        // that was actually registered.
        if (this.htpListenerConcurrently != null) {
            this.htpPushConsumer.registerMessageListener(new DefaultMessageListenerConcurrently());
            // Only listeners implementing the core HTPPushConsumerLifecycleListener get this hook;
            // implementing HTPConsumerLifecycleListener from this package alone does not trigger
            // it.
            if (this.htpListenerConcurrently instanceof HTPPushConsumerLifecycleListener) {
                ((HTPPushConsumerLifecycleListener) this.htpListenerConcurrently).prepareStart(this.htpPushConsumer);
            }
            this.consumeMode = ConsumeMode.CONCURRENTLY;
        } else if (this.htpListenerOrderly != null) {
            this.htpPushConsumer.registerMessageListener(new DefaultMessageListenerOrderly());
            if (this.htpListenerOrderly instanceof HTPPushConsumerLifecycleListener) {
                ((HTPPushConsumerLifecycleListener) this.htpListenerOrderly).prepareStart(this.htpPushConsumer);
            }
            this.consumeMode = ConsumeMode.ORDERLY;
        }

    }

}
