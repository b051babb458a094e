/*
 * Turns every bean annotated with TLQMessageListener or HTPMessageListener into a started listener
 * container bean once the context's singletons exist. For each listener it checks the annotation's
 * attributes and registers a container bean whose supplier builds the container from those
 * attributes. Placeholders in the attributes are resolved against the environment, and an empty
 * name server falls back to the bound properties. The container is then fetched, which runs the
 * supplier, and started at once. The application context must be set before
 * afterSingletonsInstantiated runs, and two counters give each container a unique bean name.
 */
package com.pelbevia.client.autoconfigure;

import com.pelbevia.client.annotation.HTPMessageListener;
import com.pelbevia.client.annotation.TLQMessageListener;
import com.pelbevia.client.core.ValidatorUtils;
import com.pelbevia.client.properties.HTPProperties;
import com.pelbevia.client.properties.TLQProperties;
import com.pelbevia.client.support.HTPListenerConcurrently;
import com.pelbevia.client.support.HTPListenerContainer;
import com.pelbevia.client.support.HTPListenerOrderly;
import com.pelbevia.client.support.TLQListenerConcurrently;
import com.pelbevia.client.support.TLQListenerContainer;
import com.pelbevia.client.support.TLQListenerOrderly;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.scope.ScopedProxyUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.support.BeanDefinitionValidationException;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.util.StringUtils;

/**
 * Because it implements SmartInitializingSingleton, the scan runs only after the non-lazy
 * singletons have been created, so the listener beans it looks up already exist.
 */
@Configuration
@EnableConfigurationProperties({HTPProperties.class, TLQProperties.class})
public class ListenerContainerConfiguration implements ApplicationContextAware, SmartInitializingSingleton {
    private final static Logger log = LoggerFactory.getLogger(ListenerContainerConfiguration.class);


    // Held as the configurable type but later cast to GenericApplicationContext for registerBean.
    // A context of any other kind fails with a ClassCastException during the scan.
    private ConfigurableApplicationContext applicationContext;

    // Numbers the TLQ containers, so the first is named
    // "com.pelbevia.client.support.TLQListenerContainer_1", the next "_2", and so on.
    private AtomicLong counter = new AtomicLong(0);

    // A separate sequence for HTP containers. Their class-name prefix differs from the TLQ one, so
    // both kinds can use suffix _1 without a clash.
    private AtomicLong htpCounter = new AtomicLong(0);

    private StandardEnvironment environment;

    private TLQProperties tlqProperties;
    private HTPProperties htpProperties;

    public ListenerContainerConfiguration(StandardEnvironment environment, TLQProperties tlqProperties, HTPProperties htpProperties) {
        this.environment = environment;
        this.tlqProperties = tlqProperties;
        this.htpProperties = htpProperties;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = (ConfigurableApplicationContext) applicationContext;
    }

    @Override
    public void afterSingletonsInstantiated() {
        // Spring keeps a scoped bean both as a proxy and under a "scopedTarget." name, and both
        // carry the annotation. Dropping the target names keeps it to one container per listener.
        Map<String, Object> beans = this.applicationContext.getBeansWithAnnotation(TLQMessageListener.class)
                .entrySet().stream()
                .filter(entry -> !ScopedProxyUtils.isScopedTarget(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // All TLQ containers are registered and started before any HTP container.
        beans.forEach(this::registerContainer);
        //Put the HTPMessageListener annotated bean into a container
        Map<String, Object> htpBeans = this.applicationContext.getBeansWithAnnotation(HTPMessageListener.class)
                .entrySet().stream()
                .filter(entry -> !ScopedProxyUtils.isScopedTarget(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        htpBeans.forEach(this::registerHtpContainer);
    }

    private void registerContainer(String beanName, Object bean) {
        // Reads the annotation from the user class behind any AOP proxy, because the proxy class
        // itself may not carry it.
        Class<?> clazz = AopProxyUtils.ultimateTargetClass(bean);

        TLQMessageListener annotation = clazz.getAnnotation(TLQMessageListener.class);

        // Check whether the @tlq fields are defined correctly
        validate(annotation);

        // incrementAndGet runs before the name is formatted, so numbering starts at 1, not 0.
        String containerBeanName = String.format("%s_%s", TLQListenerContainer.class.getName(), counter.incrementAndGet());
        GenericApplicationContext genericApplicationContext = (GenericApplicationContext) applicationContext;

        // The supplier is not called here. It runs when start() asks the context for this bean a
        // few lines later.
        genericApplicationContext.registerBean(containerBeanName, TLQListenerContainer.class,
                () -> createMqListenerContainer(containerBeanName, bean, annotation));

        // A validation or start failure propagates out of afterSingletonsInstantiated and aborts
        // context startup.
        start(beanName, containerBeanName, genericApplicationContext);
    }

    private void registerHtpContainer(String beanName, Object bean) {
        Class<?> clazz = AopProxyUtils.ultimateTargetClass(bean);

        HTPMessageListener annotation = clazz.getAnnotation(HTPMessageListener.class);

        // Check whether the @htp fields are defined correctly
        validateHtp(annotation);

        String containerBeanName = String.format("%s_%s", HTPListenerContainer.class.getName(), htpCounter.incrementAndGet());
        GenericApplicationContext genericApplicationContext = (GenericApplicationContext) applicationContext;

        genericApplicationContext.registerBean(containerBeanName, HTPListenerContainer.class,
                () -> createHtpListenerContainer(containerBeanName, bean, annotation));

        startHtp(beanName, containerBeanName, genericApplicationContext);
    }

    // getBean triggers the supplier, so the container is built and started in the same call. A
    // start failure is logged and rethrown as an unchecked exception.
    private void start(String beanName, String containerBeanName, GenericApplicationContext genericApplicationContext) {
        TLQListenerContainer container = genericApplicationContext.getBean(containerBeanName, TLQListenerContainer.class);
        if (!container.isRunning()) {
            try {
                container.start();
            } catch (Exception e) {
                log.error("Started container failed. {}", container, e);
                throw new RuntimeException(e);
            }
        }

        log.info("Register the listener to container, listenerBeanName:{}, containerBeanName:{}", beanName, containerBeanName);
    }

    private void startHtp(String beanName, String containerBeanName, GenericApplicationContext genericApplicationContext) {
        HTPListenerContainer container = genericApplicationContext.getBean(containerBeanName, HTPListenerContainer.class);
        if (!container.isRunning()) {
            try {
                container.start();
            } catch (Exception e) {
                log.error("Started container failed. {}", container, e);
                throw new RuntimeException(e);
            }
        }

        log.info("Register the listener to container, listenerBeanName:{}, containerBeanName:{}", beanName, containerBeanName);
    }

    // The name server and broker server each take the resolved annotation value when it is
    // non-empty, and the TLQ properties value otherwise. For example, an attribute that resolves
    // to "" uses tlqProperties.getNameSrvUrl(). resolvePlaceholders leaves unresolvable
    // placeholders in the text instead of failing.
    private TLQListenerContainer createMqListenerContainer(String name, Object bean, TLQMessageListener annotation) {
        TLQListenerContainer container = new TLQListenerContainer();

        container.setTLQMessageListener(annotation);

        String nameServer = environment.resolvePlaceholders(annotation.nameServer());
        nameServer = StringUtils.isEmpty(nameServer) ? tlqProperties.getNameSrvUrl() : nameServer;
        container.setNameServer(nameServer);

        String brokeServer = environment.resolvePlaceholders(annotation.brokeServer());
        brokeServer = StringUtils.isEmpty(brokeServer) ? tlqProperties.getBrokeUrl() : brokeServer;
        container.setBrokeServer(brokeServer);

        container.setDomain(environment.resolvePlaceholders(annotation.domain()));
        container.setTopicOrQueue(environment.resolvePlaceholders(annotation.topicOrQueue()));
        container.setConsumerGroup(environment.resolvePlaceholders(annotation.consumerGroup()));
        // The orderly and concurrent checks are independent. A bean implementing both interfaces
        // gets both set, and a bean implementing neither gets no listener set.
        if (TLQListenerOrderly.class.isAssignableFrom(bean.getClass())) {
            container.setTlqListenerOrderly((TLQListenerOrderly) bean);
        }

        if (TLQListenerConcurrently.class.isAssignableFrom(bean.getClass())) {
            container.setTlqListenerConcurrently((TLQListenerConcurrently) bean);
        }
        container.setName(name);
        container.setUserName(environment.resolvePlaceholders(annotation.userName()));
        container.setPassWord(environment.resolvePlaceholders(annotation.passWord()));
        // autoCommit is a plain annotation value with no placeholder resolution.
        container.setAutoCommit(annotation.autoCommit());
        return container;
    }

    // Mirrors the TLQ container but has no broker server. The name server falls back to the HTP
    // properties, and the remaining string attributes are placeholder-resolved as given.
    private HTPListenerContainer createHtpListenerContainer(String name, Object bean, HTPMessageListener annotation) {
        HTPListenerContainer container = new HTPListenerContainer();

        container.setHTPMessageListener(annotation);

        String nameServer = environment.resolvePlaceholders(annotation.nameServer());
        nameServer = StringUtils.isEmpty(nameServer) ? htpProperties.getNameSrvUrl() : nameServer;
        container.setNameServer(nameServer);


        container.setNamespace(environment.resolvePlaceholders(annotation.namespace()));
        container.setTopic(environment.resolvePlaceholders(annotation.topic()));
        container.setConsumerGroup(environment.resolvePlaceholders(annotation.consumerGroup()));
        if (HTPListenerOrderly.class.isAssignableFrom(bean.getClass())) {
            container.setHtpListenerOrderly((HTPListenerOrderly) bean);
        }

        if (HTPListenerConcurrently.class.isAssignableFrom(bean.getClass())) {
            container.setHtpListenerConcurrently((HTPListenerConcurrently) bean);
        }
        container.setName(name);
        container.setUserName(environment.resolvePlaceholders(annotation.userName()));
        container.setPassWord(environment.resolvePlaceholders(annotation.passWord()));
        container.setAutoCommit(annotation.autoCommit());
        return container;
    }

    // Checks the raw attribute text before placeholders are resolved, so "${x}" passes even if it
    // later resolves to empty. The BeanDefinitionValidationException stops context startup.
    private void validate(TLQMessageListener annotation) {
        if (ValidatorUtils.isEmpty(annotation.domain())) {
            throw new BeanDefinitionValidationException("Bad annotation definition in @TLQMessageListener, domain does not null !");
        }
        if (ValidatorUtils.isEmpty(annotation.topicOrQueue())) {
            throw new BeanDefinitionValidationException("Bad annotation definition in @TLQMessageListener, topicOrQueue does not null !");
        }
    }

    private void validateHtp(HTPMessageListener annotation) {
        if (ValidatorUtils.isEmpty(annotation.namespace())) {
            throw new BeanDefinitionValidationException("Bad annotation definition in @HTPMessageListener, namespace does not null !");
        }
        if (ValidatorUtils.isEmpty(annotation.topic())) {
            throw new BeanDefinitionValidationException("Bad annotation definition in @HTPMessageListener, topic does not null !");
        }
        // Every range check below is inclusive at both ends. For pullInterval, 0 and 65535 pass,
        // while -1 and 65536 are rejected.
        if (!(annotation.pullInterval() >= 0 && annotation.pullInterval() <= 65535)) {
            throw new BeanDefinitionValidationException("Bad annotation definition in @HTPMessageListener, the value of pullInterval ranges from 0 to 65535 !");

        }
        // A batch size of 0 is rejected, while 1 and 2000 both pass.
        if (!(annotation.pullBatchSize() >= 1 && annotation.pullBatchSize() <= 2000)) {
            throw new BeanDefinitionValidationException("Bad annotation definition in @HTPMessageListener, the value of pullBatchSize ranges from 1 to 2000 !");

        }
        if (!(annotation.maxCachedMessageCount() >= 1 && annotation.maxCachedMessageCount() <= 65535)) {
            throw new BeanDefinitionValidationException("Bad annotation definition in @HTPMessageListener, the value of maxCachedMessageCount ranges from 1 to 65535 !");

        }
        // The bound is 1 to 1024, and the error message gives the unit as MiB.
        if (!(annotation.maxCachedBufferSize() >= 1 && annotation.maxCachedBufferSize() <= 1024)) {
            throw new BeanDefinitionValidationException("Bad annotation definition in @HTPMessageListener, the value of maxCachedBufferSize ranges from 1 to 1024 MiB !");

        }
        // Only a lower bound applies: 1000 passes, 999 is rejected, and there is no upper limit.
        if (annotation.updateSubscriptionInterval() < 1000) {
            throw new BeanDefinitionValidationException("Bad annotation definition in @HTPMessageListener, the value of updateSubscriptionInterval is greater than 1000 !");
        }
        // 5000 and 300000 pass, while 4999 and 300001 fail.
        if (!(annotation.waitInterval() >= 5000 && annotation.waitInterval() <= 300000)) {
            throw new BeanDefinitionValidationException("Bad annotation definition in @HTPMessageListener, the value of waitInterval ranges from 5000 to 300000 !");

        }
    }

}
