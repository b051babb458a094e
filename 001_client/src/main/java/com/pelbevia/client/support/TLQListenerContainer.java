/*
 * Builds a TLQPushConsumer from the settings on a TLQMessageListener annotation and ties the
 * consumer's start and shutdown to the Spring context lifecycle. setTLQMessageListener copies the
 * annotation values into fields. afterPropertiesSet then builds and configures the consumer from
 * those fields, and start, stop and destroy drive it. Each pulled batch reaches one of two inner
 * listener classes, which forward the PullResult to the orderly or concurrent handler held by this
 * container. The volatile running flag is the shared state that blocks a second start and makes a
 * repeated stop do nothing.
 */
package com.pelbevia.client.support;

import com.pelbevia.client.annotation.ConsumeMode;
import com.pelbevia.client.annotation.ModelType;
import com.pelbevia.client.annotation.PullType;
import com.pelbevia.client.annotation.TLQMessageListener;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.impl.TLQPushConsumer;
import com.pelbevia.client.consumer.listener.ConsumeConcurrentlyContext;
import com.pelbevia.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.pelbevia.client.consumer.listener.ConsumeOrderlyContext;
import com.pelbevia.client.consumer.listener.ConsumeOrderlyStatus;
import com.pelbevia.client.consumer.listener.MessageListenerConcurrently;
import com.pelbevia.client.consumer.listener.MessageListenerOrderly;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.exception.TLQClientException;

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
public class TLQListenerContainer implements InitializingBean, TLQMQListenerContainer, SmartLifecycle,
        ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(TLQListenerContainer.class);

    private ApplicationContext applicationContext;

    private String name;

    private String brokeServer;

    private String nameServer;

    private String consumerGroup;

    private String topicOrQueue;

    private String domain;

    private String cluster;

    private int pullBatchSize;

    /**
     * Passed unchanged to the consumer in initTLQPushConsumer.
     */
    private long nextOffset;

    /**
     * Converted by constant name into the consumer package's own PullType enum. PullOffset also
     * switches the consumer to broadcasting.
     */
    private PullType pullType;

    private String charset = "UTF-8";

    /**
     * Only one of the two handlers is used at runtime, chosen by consumeMode. If the chosen one is
     * null, every batch is answered with RECONSUME_LATER.
     */
    private TLQListenerOrderly tlqListenerOrderly;

    private TLQListenerConcurrently tlqListenerConcurrently;

    private TLQMessageListener tlqMessageListener;

    /**
     * Built in afterPropertiesSet only when an annotation was set, which replaces any value given
     * to setPushConsumer. start, stop and destroy skip it while it is null.
     */
    private TLQPushConsumer pushConsumer;

    /**
     * Volatile so that isRunning, which the Spring lifecycle reads, sees the writes made by start,
     * stop and destroy across threads.
     */
    private volatile boolean running;

    /**
     * Defaults to ORDERLY. Any value other than CONCURRENTLY registers the orderly listener.
     */
    private ConsumeMode consumeMode = ConsumeMode.ORDERLY;

    private ModelType modelType = ModelType.TOPIC;

    private String userName;

    private String passWord;

    private boolean autoCommit;

    public ApplicationContext getApplicationContext() { return this.applicationContext; }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public TLQListenerOrderly getTlqListenerOrderly() { return tlqListenerOrderly; }

    public void setTlqListenerOrderly(TLQListenerOrderly tlqListenerOrderly) {
        this.tlqListenerOrderly = tlqListenerOrderly;
    }

    public TLQListenerConcurrently getTlqListenerConcurrently() { return tlqListenerConcurrently; }

    public void setTlqListenerConcurrently(TLQListenerConcurrently tlqListenerConcurrently) {
        this.tlqListenerConcurrently = tlqListenerConcurrently;
    }

    public boolean isAutoCommit() { return autoCommit; }

    public void setAutoCommit(boolean autoCommit) { this.autoCommit = autoCommit; }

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

    public String getTopicOrQueue() {
        return topicOrQueue;
    }

    public void setTopicOrQueue(String topicOrQueue) {
        this.topicOrQueue = topicOrQueue;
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

    public TLQMessageListener getTlqMessageListener() {
        return tlqMessageListener;
    }

    /**
     * Unlike setTLQMessageListener, this stores the annotation without copying its attributes, so
     * the consumer settings keep their current values.
     */
    public void setTlqMessageListener(TLQMessageListener tlqMessageListener) {
        this.tlqMessageListener = tlqMessageListener;
    }

    public TLQPushConsumer getPushConsumer() {
        return pushConsumer;
    }

    public void setPushConsumer(TLQPushConsumer pushConsumer) {
        this.pushConsumer = pushConsumer;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public TLQMessageListener getTLQMessageListener() {
        return tlqMessageListener;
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
     * Must run before afterPropertiesSet, because the consumer is built from these copied values.
     * It overwrites any values given earlier through the individual setters. name and charset are
     * not taken from the annotation.
     */
    public void setTLQMessageListener(TLQMessageListener anno) {
        this.tlqMessageListener = anno;
        this.consumerGroup = anno.consumerGroup();
        this.topicOrQueue = anno.topicOrQueue();
        this.domain = anno.domain();
        this.pullBatchSize = anno.pullBatchSize();
        this.nextOffset = anno.nextOffset();
        this.pullType = anno.pullType();
        this.modelType = anno.modelType();
        this.consumeMode = anno.consumerMode();
        this.nameServer = anno.nameServer();
        this.userName = anno.userName();
        this.passWord = anno.passWord();
        this.autoCommit = anno.autoCommit();
    }

    @Override
    public void destroy() {
        // The flag is cleared before shutdown, so isRunning reports false even if shutdown throws.
        // Unlike stop, this shuts the consumer down whether or not the container was running.
        this.setRunning(false);
        if (Objects.nonNull(pushConsumer)) {
            pushConsumer.shutdown();
        }
        log.info("tlq listener container destroyed, {}", this.toString());
    }

    /**
     * Lets Spring call start on context refresh without an explicit call.
     */
    @Override
    public boolean isAutoStartup() { return true; }

    @Override
    public void stop(Runnable callback) {
        // The callback runs only after stop returns, which tells Spring that this bean has
        // finished stopping.
        this.stop();
        callback.run();
    }

    /**
     * Highest phase, so Spring starts this container after every lower-phase lifecycle bean and
     * stops it before them.
     */
    @Override
    public int getPhase() { return Integer.MAX_VALUE; }

    @Override
    public void start() {
        // A second start throws instead of starting the consumer twice.
        if (this.isRunning()) {
            throw new IllegalStateException("container already running. " + this.toString());
        }
        try {
            if (Objects.nonNull(pushConsumer)) {
                pushConsumer.start();
            }
        } catch (InterruptedException | HTPException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to start tlq push consumer", e);
        }

        this.setRunning(true);
        log.info("running tlq listener container: {}", this.toString());
    }

    @Override
    public void stop() {
        // Calling stop on a container that is not running does nothing.
        if (this.isRunning()) {
            if (Objects.nonNull(pushConsumer)) {
                pushConsumer.shutdown();
            }
            this.setRunning(false);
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
     * Spring calls this once all properties are injected. Without an annotation no consumer is
     * built here.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void afterPropertiesSet() throws Exception {

        // initially create a tlq consumer
        if (this.tlqMessageListener != null) {
            // Throws if no handler or a required property is missing, which fails bean creation.
            initTLQPushConsumer();
        }
    }

    @Override
    public String toString() {
        // the password is masked since this text is written to the log
        return "TLQListenerContainer{" +
                "nameServer='" + nameServer + '\'' +
                ", consumerGroup='" + consumerGroup + '\'' +
                ", topicOrQueue='" + topicOrQueue + '\'' +
                ", domain='" + domain + '\'' +
                ", pullBatchSize=" + pullBatchSize +
                ", nextOffset=" + nextOffset +
                ", pullType=" + pullType +
                ", running=" + running +
                ", consumeMode=" + consumeMode +
                ", modelType=" + modelType +
                ", userName='" + userName + '\'' +
                ", passWord='" + (passWord == null ? null : "******") + '\'' +
                ", autoCommit=" + autoCommit +
                '}';
    }

    /**
     * Registered when consumeMode is CONCURRENTLY. It is an inner class, so it reads the
     * container's current handler on each call.
     */
    public class DefaultMessageListenerConcurrently implements MessageListenerConcurrently {
        @Override
        public ConsumeConcurrentlyStatus consumeMessage(final PullResult pullResult, final ConsumeConcurrentlyContext context) {
            return handleMessageConcurrently(pullResult);
        }
    }

    /**
     * With no concurrent handler, the batch is answered with RECONSUME_LATER instead of throwing.
     */
    private ConsumeConcurrentlyStatus handleMessageConcurrently(PullResult pullResult) {
        if (tlqListenerConcurrently != null) {
            return tlqListenerConcurrently.onMessage(pullResult);
        }
        return ConsumeConcurrentlyStatus.RECONSUME_LATER;
    }

    /**
     * Registered for ORDERLY and for every mode other than CONCURRENTLY.
     */
    public class DefaultMessageListenerOrderly implements MessageListenerOrderly {
        @Override
        public ConsumeOrderlyStatus consumeMessage(final PullResult pullResult, final ConsumeOrderlyContext context) {
            return handleMessageOrderly(pullResult);
        }
    }

    private ConsumeOrderlyStatus handleMessageOrderly(PullResult pullResult) {
        if (tlqListenerOrderly != null) {
            return tlqListenerOrderly.onMessage(pullResult);
        }
        return ConsumeOrderlyStatus.RECONSUME_LATER;
    }

    @SuppressWarnings("unchecked")
    private void initTLQPushConsumer() throws TLQClientException {
        // Either handler satisfies this check, even though only the one matching consumeMode is
        // called. For example, CONCURRENTLY with only tlqListenerOrderly set passes here, and each
        // batch then returns RECONSUME_LATER.
        if (this.tlqListenerOrderly == null && this.tlqListenerConcurrently == null) {
            throw new IllegalArgumentException("Property 'TLQListener' is required");
        }
        // Each Assert.notNull throws IllegalArgumentException when its value is null.
        Assert.notNull(consumerGroup, "Property 'consumerGroup' is required");
        Assert.notNull(nameServer, "Property 'nameServer' is required");
        Assert.notNull(topicOrQueue, "Property 'topicOrQueue' is required");

        // A fresh consumer is created on every call, replacing any earlier one.
        pushConsumer = new TLQPushConsumer(consumerGroup);

        pushConsumer.setNamesrvAddr(nameServer);
        pushConsumer.setDomain(domain);
        pushConsumer.subscribe(topicOrQueue);
        pushConsumer.setNextOffset(nextOffset);
        // valueOf needs a constant of the same name in the consumer enum, otherwise it throws
        // IllegalArgumentException. A null pullType throws NullPointerException at name().
        pushConsumer.setPullType(com.pelbevia.client.consumer.common.PullType.valueOf(pullType.name()));
        // Only PullOffset forces broadcasting. Other pull types leave the consumer's consume model
        // as it is.
        if(PullType.PullOffset.equals(pullType)){
            pushConsumer.setConsumeModel(ConsumeModel.BROADCASTING);
        }
        pushConsumer.setPullBatchSize(pullBatchSize);
        pushConsumer.setUsername(userName);
        pushConsumer.setPassword(passWord);
        pushConsumer.setAutoCommit(autoCommit);
        // Maps the annotation enum onto the consumer's ModeType. Any other constant leaves the
        // consumer's mode type unset by this code.
        switch (modelType) {
            case TOPIC:
                pushConsumer.setModeType(ModeType.TOPIC);
                break;
            case QUEUE:
                pushConsumer.setModeType(ModeType.QUEUE);
                break;
            default:
                break;
        }
        // Registering the listener is the last step, after all connection and pull settings are
        // applied.
        switch (consumeMode) {
            case CONCURRENTLY:
                pushConsumer.registerMessageListener(new DefaultMessageListenerConcurrently());
                break;
            default:
                pushConsumer.registerMessageListener(new DefaultMessageListenerOrderly());
                break;
        }
    }
}
