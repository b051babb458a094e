/*
 * Spring Boot auto-configuration that builds the TLQ client beans from the bound TLQProperties and
 * imports the listener-container setup. The producer, pull consumer, manager, server and client
 * are each created only when their property keys are present and no bean of that type already
 * exists. A template bean then collects whichever of the producer, consumer and manager were
 * registered, looking them up by their default names. The PostConstruct method only logs the
 * settings it finds and never stops bean creation.
 */
package com.pelbevia.client.autoconfigure;

import com.pelbevia.client.admin.TLQManager;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.impl.TLQPullConsumer;
import com.pelbevia.client.core.TLQTemplate;
import com.pelbevia.client.core.ValidatorUtils;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TLQProducer;
import com.pelbevia.client.properties.TLQProperties;
import com.pelbevia.client.request.TLQClient;
import com.pelbevia.client.request.TLQServer;
import com.pelbevia.client.utils.Validators;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.AnyNestedCondition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.util.Assert;

@Configuration
@EnableConfigurationProperties(TLQProperties.class)
@ConditionalOnClass(TLQManager.class)
@ConditionalOnProperty(prefix = "tlq", value = "name-srv-url", matchIfMissing = true)
@Import({ListenerContainerConfiguration.class})
public class  TLQAutoConfiguration implements ApplicationContextAware {

    private final static Logger log = LoggerFactory.getLogger(TLQAutoConfiguration.class);

    // The template looks beans up by these exact names, so renaming a bean here without updating
    // the template breaks the link.
    public static final String TLQ_TEMPLATE_DEFAULT_GLOBAL_NAME = "tlqTemplate";
    public static final String PRODUCER_BEAN_NAME = "defaultTLQProducer";
    public static final String CONSUMER_BEAN_NAME = "defaultPullConsumer";
    public static final String TLQ_MANAGER = "TLQManager";
    public static final String TLQ_CLIENT = "TLQClient";
    public static final String TLQ_SERVER = "TLQServer";

    @Autowired
    private Environment environment;

    private ApplicationContext applicationContext;

    // Only logs the settings. A missing name server gives a warning and an early return, but the
    // bean methods are guarded by their own conditions, not by this method. The defaults shown
    // here exist only for logging; the beans take their values from TLQProperties.
    @PostConstruct
    public void checkProperties() {
        String nameServer = environment.getProperty("tlq.name-srv-url", String.class);
        if (nameServer == null) {
            log.warn("The necessary spring property 'tlq.name-srv-url' is not defined, all tlq beans creation are skipped!");
            return;
        }
        String domain = environment.getProperty("tlq.domain", String.class);
        String modeType = environment.getProperty("tlq.mode-type", String.class);
        // Each optional value is read twice, once for the null test and once for the value. An
        // unset tlq.user-proxy logs as 0.
        int userProxy = environment.getProperty("tlq.user-proxy", Integer.class) == null ? 0
                : environment.getProperty("tlq.user-proxy", Integer.class);
        String consumerGroup = environment.getProperty("tlq.consumer.group", String.class);
        String consumerTopic = environment.getProperty("tlq.consumer.MsgQueueOrTopic", String.class);
        boolean autoCommit = environment.getProperty("tlq.consumer.auto-commit", Boolean.class) == null ? true
                : environment.getProperty("tlq.consumer.auto-commit", Boolean.class);
        int subscribeType = environment.getProperty("tlq.consumer.subscribe-type", Integer.class) == null ? 0
                : environment.getProperty("tlq.consumer.subscribe-type", Integer.class);
        // An unset retry count logs as 3. The producer itself uses whatever TLQProperties holds.
        int retryTimesWhenSendFailed = environment.getProperty("tlq.producer.retry-times-when-send-failed", Integer.class) == null ? 3
                : environment.getProperty("tlq.producer.retry-times-when-send-failed", Integer.class);
        log.info("tlq.nameSrvUrl = {}", nameServer);
        log.info("tlq.domain = {}", domain);
        log.info("tlq.modeType = {}", modeType);
        log.info("tlq.userProxy = {}", userProxy);
        log.info("tlq.consumer.group = {}", consumerGroup);
        log.info("tlq.consumer.MsgQueueOrTopic = {}", consumerTopic);
        log.info("tlq.consumer.autoCommit = {}", autoCommit);
        log.info("tlq.consumer.subscribeType = {}", subscribeType);
        log.info("tlq.producer.retryTimesWhenSendFailed = {}", retryTimesWhenSendFailed);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    // This overload asserts the settings that the default consumer needs. It
    // throws IllegalArgumentException when a value is null, empty or whitespace-only.
    public void checkProperties(TLQProperties tlqProperties) {
        Assert.hasText(tlqProperties.getNameSrvUrl(), "[tlq.name-srv-url] must not be null");
        Assert.hasText(tlqProperties.getDomain(), "[tlq.domain] must not be null");
        Assert.hasText(tlqProperties.getConsumer().getGroup(), "[tlq.consumer.group] must not be null");
        Assert.hasText(tlqProperties.getConsumer().getMsgQueueOrTopic(), "[tlq.consumer.MsgQueueOrTopic] must not be null");
    }

    // The @ConditionalOnProperty only requires the keys to be present and not "false".
    // The assertions below still reject blank name server and domain values.
    @Bean(PRODUCER_BEAN_NAME)
    @ConditionalOnMissingBean(TLQProducer.class)
    @ConditionalOnProperty(prefix = "tlq", value = {"name-srv-url", "domain"})
    public TLQProducer defaultTLQProducer(TLQProperties tlqProperties) throws TLQClientException {
        Assert.hasText(tlqProperties.getNameSrvUrl(), "[tlq.name-srv-url] must not be null");
        Assert.hasText(tlqProperties.getDomain(), "[tlq.domain] must not be null");

        TLQProducer producer;
        producer = new TLQProducer();
        // The comparison is exact and case-sensitive. "QUEUE" switches the producer to queue mode,
        // while "queue", null or any other value leaves the producer's own default.
        if (ModeType.QUEUE.name().equals(tlqProperties.getModeType())) {
            producer.setModeType(ModeType.QUEUE);
        }
        producer.setNamesrvAddr(tlqProperties.getNameSrvUrl());
        // The client id, user name and password are set only when non-empty, so an empty property
        // never overrides the producer's defaults.
        if (!ValidatorUtils.isEmpty(tlqProperties.getProducer().getProducerClientId())) {
            producer.setClientId(tlqProperties.getProducer().getProducerClientId());
        }
        producer.setDomain(tlqProperties.getDomain());
        producer.setUserProxy(tlqProperties.getUserProxy());
        producer.setRetryTimesWhenSendFailed(tlqProperties.getProducer().getRetryTimesWhenSendFailed());

        if (!Validators.isEmpty(tlqProperties.getUserName())) {
            producer.setUsername(tlqProperties.getUserName());
        }
        if (!Validators.isEmpty(tlqProperties.getPassword())) {
            producer.setPassword(tlqProperties.getPassword());
        }
        return producer;
    }
    // The manager.domain and manager.topic keys only gate creation. The bean is configured from
    // the name server and credentials alone.
    @Bean(TLQ_MANAGER)
    @ConditionalOnMissingBean(TLQManager.class)
    @ConditionalOnProperty(prefix = "tlq", value = {"name-srv-url", "manager.domain", "manager.topic"})
    public TLQManager getTLQManager(TLQProperties tlqProperties) throws TLQClientException {
        Assert.hasText(tlqProperties.getNameSrvUrl(), "[tlq.name-srv-url] must not be null");
        TLQManager admin = new TLQManager();
        admin.setNamesrvAddr(tlqProperties.getNameSrvUrl());

        if (!Validators.isEmpty(tlqProperties.getUserName())) {
            admin.setUsername(tlqProperties.getUserName());
        }
        if (!Validators.isEmpty(tlqProperties.getPassword())) {
            admin.setPassword(tlqProperties.getPassword());
        }
        return admin;
    }


    @Bean(CONSUMER_BEAN_NAME)
    @ConditionalOnMissingBean(TLQPullConsumer.class)
    @ConditionalOnProperty(prefix = "tlq", value = {"name-srv-url", "domain", "consumer.group", "consumer.MsgQueueOrTopic"})
    public TLQPullConsumer defaultTLQPullConsumer(TLQProperties tlqProperties) throws TLQClientException {
        // Fails with IllegalArgumentException before any consumer is constructed if a required
        // value is blank.
        checkProperties(tlqProperties);
        TLQPullConsumer consumer;
        consumer = new TLQPullConsumer(tlqProperties.getConsumer().getGroup());
        consumer.setNamesrvAddr(tlqProperties.getNameSrvUrl());
        // The subscription is made right after the name server is set, before the domain, client
        // id, mode and subscribe type are applied.
        consumer.subscribe(tlqProperties.getConsumer().getMsgQueueOrTopic());
        consumer.setDomain(tlqProperties.getDomain());
        if (!ValidatorUtils.isEmpty(tlqProperties.getConsumer().getConsumerClientId())) {
            consumer.setClientId(tlqProperties.getConsumer().getConsumerClientId());
        }
        if(ModeType.QUEUE.name().equals(tlqProperties.getModeType())){
            consumer.setModeType(ModeType.QUEUE);
        }

        consumer.setAutoCommit(tlqProperties.getConsumer().isAutoCommit());
        // Only 0 maps to a durable subscription. Any other value, such as 1 or -1, gives a
        // non-durable one.
        if (tlqProperties.getConsumer().getSubscribeType() == 0) {
            consumer.setSubscribeType(SubscribeType.TLQ_SUB_DURABLE);
        } else {
            consumer.setSubscribeType(SubscribeType.TLQ_SUB_NON_DURABLE);
        }


        if(!Validators.isEmpty(tlqProperties.getUserName())){
            consumer.setUsername(tlqProperties.getUserName());
        }
        if(!Validators.isEmpty(tlqProperties.getPassword())){
            consumer.setPassword(tlqProperties.getPassword());
        }
        return consumer;
    }


    // Both keys must be present, but only the broker URL is asserted non-blank. The service name
    // is passed through as bound, even if empty.
    @Bean(TLQ_SERVER)
    @ConditionalOnMissingBean(TLQServer.class)
    @ConditionalOnProperty(prefix = "tlq", value = {"broke-url", "srvname"})
    public TLQServer getTLQServe(TLQProperties tlqProperties) throws TLQClientException {
        Assert.hasText(tlqProperties.getBrokeUrl(), "[tlq.broke-url] must not be null");

        TLQServer tlqServer = new TLQServer();
        tlqServer.setBrokerAddr(tlqProperties.getBrokeUrl());
        tlqServer.setSvcname(tlqProperties.getSrvName());
        return tlqServer;
    }

    // Needs only the broker URL. The assertion message names the key as tlq.broker-address, though
    // the property read is tlq.broke-url.
    @Bean(TLQ_CLIENT)
    @ConditionalOnMissingBean(TLQClient.class)
    @ConditionalOnProperty(prefix = "tlq", value = "broke-url")
    public TLQClient getTLQClient(TLQProperties tlqProperties) throws TLQClientException {
        Assert.hasText(tlqProperties.getBrokeUrl(), "[tlq.broker-address] must not be null");

        TLQClient tlqClient = new TLQClient();
        tlqClient.setBrokerAddr(tlqProperties.getBrokeUrl());
        return tlqClient;
    }

    // Created when any of the producer, consumer or manager bean types exists. Lookups use the
    // default bean names, so a producer registered under another name meets the condition but is
    // not set on the template. Spring calls destroy on it at shutdown.
    @Bean(name = TLQ_TEMPLATE_DEFAULT_GLOBAL_NAME, destroyMethod = "destroy")
    @Conditional(ProducerOrConsumerPropertyCondition.class)
    @ConditionalOnMissingBean(name = TLQ_TEMPLATE_DEFAULT_GLOBAL_NAME)
    public TLQTemplate getTlqTemplate() {
        TLQTemplate tlqTemplate = new TLQTemplate();
        if (applicationContext.containsBean(PRODUCER_BEAN_NAME)) {
            tlqTemplate.setProducer((TLQProducer) applicationContext.getBean(PRODUCER_BEAN_NAME));
        }
        if (applicationContext.containsBean(CONSUMER_BEAN_NAME)) {
            tlqTemplate.setConsumer((TLQPullConsumer) applicationContext.getBean(CONSUMER_BEAN_NAME));
        }
        if (applicationContext.containsBean(TLQ_MANAGER)) {
            tlqTemplate.setManager((TLQManager) applicationContext.getBean(TLQ_MANAGER));
        }
        return tlqTemplate;
    }

    // Matches when at least one nested condition matches. The REGISTER_BEAN phase defers the check
    // until bean registration, when ConditionalOnBean can see the beans already defined.
    static class ProducerOrConsumerPropertyCondition extends AnyNestedCondition {
        public ProducerOrConsumerPropertyCondition() {
            super(ConfigurationCondition.ConfigurationPhase.REGISTER_BEAN);
        }

        @ConditionalOnBean(TLQProducer.class)
        static class DefaultTLQProducerExistsCondition {
        }

        @ConditionalOnBean(TLQPullConsumer.class)
        static class DefaultTLQPullConsumerExistsCondition {
        }
        @ConditionalOnBean(TLQManager.class)
        static class DefaultTLQManagerExistsCondition {
        }
    }
}
