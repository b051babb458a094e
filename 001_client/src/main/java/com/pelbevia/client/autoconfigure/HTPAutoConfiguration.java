/*
 * Spring Boot auto-configuration that builds a default HTP producer, a default pull consumer and
 * an htpTemplate bean from the htp.* settings bound into HTPProperties. Each bean method has its
 * own guard: the producer needs name-srv-url and namespace, the consumer also needs consumer.group
 * and consumer.MsgTopic, and neither is built when a bean of that type already exists. The
 * template is created when a producer or consumer bean is present, and it fetches both by their
 * fixed names from the ApplicationContext stored by setApplicationContext. The @PostConstruct
 * check only logs the effective settings, and listener containers come from the imported
 * ListenerContainerConfiguration.
 */
package com.pelbevia.client.autoconfigure;

import com.pelbevia.client.annotation.PullType;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.PullFromWhere;
import com.pelbevia.client.core.HTPTemplate;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.htp.consumer.HTPPullConsumer;
import com.pelbevia.client.htp.producer.HtpProducer;
import com.pelbevia.client.properties.HTPProperties;
import com.pelbevia.client.utils.Validators;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.AnyNestedCondition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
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
@EnableConfigurationProperties(HTPProperties.class)
@ConditionalOnProperty(prefix = "htp", value = "name-srv-url", matchIfMissing = true)
@Import({ListenerContainerConfiguration.class})
public class HTPAutoConfiguration implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(HTPAutoConfiguration.class);

    // Used both as the template's bean name and in its ConditionalOnMissingBean check, so a user
    // bean with this name suppresses the default template.
    public static final String HTP_TEMPLATE_DEFAULT_GLOBAL_NAME = "htpTemplate";

    // getHtpTemplate looks the producer up by this exact name, so the bean name and the lookup
    // must stay in step.
    public static final String HTP_PRODUCER_BEAN_NAME = "defaultHTPProducer";

    // Same pairing as the producer name: getHtpTemplate finds the consumer only under this name.
    public static final String HTP_CONSUMER_BEAN_NAME = "defaultHTPPullConsumer";

    public static final String HTP_ADMIN = "defaultHTPAdmin";

    // Raw property source for the @PostConstruct logging, which reads keys directly instead of
    // through HTPProperties and therefore writes its own fallback values.
    @Autowired
    private Environment environment;

    // Filled in during this configuration bean's initialization and read by getHtpTemplate to
    // fetch the default beans by name.
    private ApplicationContext applicationContext;

    // Runs once after injection; a missing htp.name-srv-url only produces a warning and an early
    // return, while skipping beans is left to the property conditions on each bean method.
    @PostConstruct
    public void checkProperties() {
        String nameServer = environment.getProperty("htp.name-srv-url", String.class);
        if (nameServer == null) {
            log.warn("The necessary spring property 'htp.name-srv-url' is not defined, all htp beans creation are skipped!");
            return;
        } else {
            String namespace = environment.getProperty("htp.namespace", String.class);
            String consumerGroup = environment.getProperty("htp.consumer.group", String.class);
            String consumerTopic = environment.getProperty("htp.consumer.MsgTopic", String.class);
            // Each key is read twice, once to test for null and once for the value, so an absent
            // key takes the literal fallback, e.g. auto-commit true or three send retries.
            boolean autoCommit = environment.getProperty("htp.consumer.auto-commit",
                    Boolean.class) == null ? true : environment.getProperty("htp.consumer.auto-commit", Boolean.class);
            int retryTimesWhenSendFailed = environment.getProperty("htp.producer.retry-times-when-send-failed",
                    Integer.class) == null ? 3 : environment.getProperty("htp.producer.retry-times-when-send-failed",
                    Integer.class);
            // These fallbacks feed only the log lines below; the beans take their values from
            // HTPProperties.
            ConsumeModel consumeModel = environment.getProperty("htp.consumer.consumeModel", ConsumeModel.class) == null
                    ? ConsumeModel.CLUSTERING : environment.getProperty("htp.consumer.consumeModel", ConsumeModel.class);
            PullFromWhere pullFromWhere = environment.getProperty("htp.consumer.pullFromWhere",
                    PullFromWhere.class) == null ? PullFromWhere.LocalOffset :
                    environment.getProperty("htp.consumer.pullFromWhere", PullFromWhere.class);
            PullType pullType = environment.getProperty("htp.consumer.pullType", PullType.class) == null
                    ? PullType.PullContinue :
                    environment.getProperty("htp.consumer.pullType", PullType.class);
            // Keys that are absent, such as namespace here, are logged as null.
            log.info("htp.nameSrvUrl = {}", nameServer);
            log.info("htp.namespace = {}", namespace);
            log.info("htp.producer.retryTimesWhenSendFailed = {}", retryTimesWhenSendFailed);
            log.info("htp.consumer.group = {}", consumerGroup);
            log.info("htp.consumer.MsgTopic = {}", consumerTopic);
            log.info("htp.consumer.autoCommit = {}", autoCommit);
            log.info("htp.consumer.consumeModel = {}", consumeModel);
            log.info("htp.consumer.pullFromWhere = {}", pullFromWhere);
            log.info("htp.consumer.pullType = {}", pullType);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    // Fails bean creation with IllegalArgumentException if any required value is null, empty or
    // whitespace only.
    public void checkProperties(HTPProperties htpProperties) {
        Assert.hasText(htpProperties.getNameSrvUrl(),
                "[htp.name-srv-url] must not be null");
        Assert.hasText(htpProperties.getNamespace(),
                "[htp.namespace] must not be null");
        Assert.hasText(htpProperties.getConsumer().getGroup(),
                "[htp.consumer.group] must not be null");
        Assert.hasText(htpProperties.getConsumer().getMsgTopic(),
                "[htp.consumer.MsgTopic] must not be null");
    }

    // Built only when no HtpProducer exists and both htp.name-srv-url and htp.namespace are set;
    // the asserts also require real text, so a whitespace-only namespace can pass the property
    // condition yet still fail here.
    @Bean(HTP_PRODUCER_BEAN_NAME)
    @ConditionalOnMissingBean(HtpProducer.class)
    @ConditionalOnProperty(prefix = "htp", value = {"name-srv-url", "namespace"})
    public HtpProducer defaultHtpProducer(HTPProperties htpProperties) throws HTPException {
        // Requires only name server and namespace; the consumer settings are not used here.
        Assert.hasText(htpProperties.getNameSrvUrl(),
                "[htp.name-srv-url] must not be null");
        Assert.hasText(htpProperties.getNamespace(),
                "[htp.namespace] must not be null");
        // The name server URL is fixed at construction, and the remaining settings are applied
        // through setters before the bean is returned.
        HtpProducer producer = new HtpProducer(htpProperties.getNameSrvUrl());
        // Client id, username and password are set only when non-empty, so unset properties leave
        // the producer's own values in place.
        if (!Validators.isEmpty(htpProperties.getProducer().getProducerClientId())) {
            producer.setClientId(htpProperties.getProducer().getProducerClientId());
        }
        producer.setNamespace(htpProperties.getNamespace());
        producer.setRetryTimesWhenSendFailed(htpProperties.getProducer().getRetryTimesWhenSendFailed());
        if (!Validators.isEmpty(htpProperties.getUserName())) {
            producer.setUsername(htpProperties.getUserName());
        }
        if (!Validators.isEmpty(htpProperties.getPassword())) {
            producer.setPassword(htpProperties.getPassword());
        }
        return producer;

    }

    // Needs all four listed properties present and no existing HTPPullConsumer; checkProperties
    // then rejects any of them that is blank.
    @Bean(HTP_CONSUMER_BEAN_NAME)
    @ConditionalOnMissingBean(HTPPullConsumer.class)
    @ConditionalOnProperty(prefix = "htp", value = {"name-srv-url", "namespace", "consumer.group", "consumer.MsgTopic"})
    public HTPPullConsumer defaultHtpPullConsumer(HTPProperties htpProperties) throws HTPException {
        checkProperties(htpProperties);
        HTPPullConsumer consumer = new HTPPullConsumer(htpProperties.getNameSrvUrl());
        if (!Validators.isEmpty(htpProperties.getConsumer().getConsumerClientId())) {
            consumer.setClientId(htpProperties.getConsumer().getConsumerClientId());
        }
        consumer.setConsumerGroup(htpProperties.getConsumer().getGroup());
        consumer.subscribe(htpProperties.getConsumer().getMsgTopic());
        consumer.setNamespace(htpProperties.getNamespace());
        // A false auto-commit switches the consumer to client acknowledgement, while true leaves
        // its own setting untouched.
        if (!htpProperties.getConsumer().isAutoCommit()) {
            consumer.setClientAcknowledge();
        }
        // Broadcasting applies pullFromWhere and ignores pullType; any other model, including the
        // CLUSTERING default, applies pullType and ignores pullFromWhere.
        if (ConsumeModel.BROADCASTING == htpProperties.getConsumer().getConsumeModel()) {
            consumer.setBroadcastEnabled();
            consumer.setPullFromWhere(htpProperties.getConsumer().getPullFromWhere());
        } else {
            // The configured pull type is converted by constant name into the consumer package's
            // PullType, and valueOf throws IllegalArgumentException when no constant of that name
            // exists there.
            consumer.setPullType(com.pelbevia.client.consumer.common.PullType
                    .valueOf(htpProperties.getConsumer().getPullType().name()));
        }
        // The rebalance strategy is applied in both branches of the model choice.
        consumer.setRebalanceStrategy(htpProperties.getConsumer().getRebalanceStrategy());
        if (!Validators.isEmpty(htpProperties.getUserName())) {
            consumer.setUsername(htpProperties.getUserName());
        }
        if (!Validators.isEmpty(htpProperties.getPassword())) {
            consumer.setPassword(htpProperties.getPassword());
        }
        return consumer;

    }

    /**
     * The default global bean htpTemplate.
     *
     * @return the template holding the default producer and consumer, where present
     */
    @Bean(name = HTP_TEMPLATE_DEFAULT_GLOBAL_NAME, destroyMethod = "destroy")
    @Conditional(ProducerOrConsumerPropertyCondition.class)
    @ConditionalOnMissingBean(name = HTP_TEMPLATE_DEFAULT_GLOBAL_NAME)
    public HTPTemplate getHtpTemplate() {
        // The lookups are by bean name, not by type, so a producer or consumer registered under
        // another name satisfies the condition but is not attached, leaving that side of the
        // template unset.
        HTPTemplate htpTemplate = new HTPTemplate();
        if (applicationContext.containsBean(HTP_PRODUCER_BEAN_NAME)) {
            htpTemplate.setProducer((HtpProducer) applicationContext.getBean(HTP_PRODUCER_BEAN_NAME));
        }
        if (applicationContext.containsBean(HTP_CONSUMER_BEAN_NAME)) {
            htpTemplate.setConsumer((HTPPullConsumer) applicationContext.getBean(HTP_CONSUMER_BEAN_NAME));
        }
        return htpTemplate;
    }



    // AnyNestedCondition matches when at least one nested condition matches, that is when an
    // HtpProducer or an HTPPullConsumer bean of any name is present. Because it is evaluated in
    // the REGISTER_BEAN phase, the ConditionalOnBean checks see only bean definitions registered
    // before the template's.
    static class ProducerOrConsumerPropertyCondition extends AnyNestedCondition {

        public ProducerOrConsumerPropertyCondition() {
            super(ConfigurationCondition.ConfigurationPhase.REGISTER_BEAN);
        }

        @ConditionalOnBean(HtpProducer.class)
        static class DefaultHtpProducerExistsCondition {

        }

        @ConditionalOnBean(HTPPullConsumer.class)
        static class DefaultHtpPullConsumerExistsCondition {

        }

    }
}
