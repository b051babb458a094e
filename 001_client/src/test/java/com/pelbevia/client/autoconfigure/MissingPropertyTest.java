/*
 * Uses ApplicationContextRunner to start only the named auto-configurations with the given
 * properties and then assert on the startup result. Each test builds and closes its own context,
 * so a failing startup does not affect the other tests or any cached Spring test context.
 */
package com.pelbevia.client.autoconfigure;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.htp.producer.HtpProducer;
import com.pelbevia.client.producer.TLQProducer;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * A producer configured without a namespace stops the application with the starter's own message;
 * a producer needs no consumer settings; a consumer that cannot start stops the application.
 */
class MissingPropertyTest {

    @Test
    void emptyNamespaceWithAProducerFailsTheContext() {
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(HTPAutoConfiguration.class))
                .withPropertyValues("htp.name-srv-url=tcp://127.0.0.1:9876", "htp.namespace=",
                        "htp.consumer.MsgTopic=someTopic")
                .run(context -> assertThat(context).getFailure()
                        .hasRootCauseInstanceOf(IllegalArgumentException.class)
                        .hasRootCauseMessage("[htp.namespace] must not be null"));
    }

    @Test
    void producerOnlySettingsStartTheContext() throws Exception {
        // StandIn.start with no topics creates only the domain; the producers are expected to
        // start without any topic.
        String nameServer = StandIn.start("producerNs");
        // No consumer group or consumer topic is given for either side, yet both
        // auto-configurations must start and each must provide exactly one producer bean.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(HTPAutoConfiguration.class, TLQAutoConfiguration.class))
                .withPropertyValues("htp.name-srv-url=" + nameServer, "htp.namespace=producerNs",
                        "tlq.name-srv-url=" + nameServer, "tlq.domain=producerNs")
                .run(context -> assertThat(context).hasNotFailed()
                        .hasSingleBean(HtpProducer.class).hasSingleBean(TLQProducer.class));
    }

    @Test
    void tlqConsumerThatCannotStartFailsTheContext() throws Exception {
        // The domain and topic exist and a group and topic are configured, yet startup must fail
        // with a TLQClientException at the root of the failure.
        String nameServer = StandIn.start("consumerNs", "consumerTopic");
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(TLQAutoConfiguration.class))
                .withPropertyValues("tlq.name-srv-url=" + nameServer, "tlq.domain=consumerNs",
                        "tlq.consumer.group=order-group", "tlq.consumer.MsgQueueOrTopic=consumerTopic")
                .run(context -> assertThat(context).getFailure()
                        .hasRootCauseInstanceOf(TLQClientException.class));
    }
}
