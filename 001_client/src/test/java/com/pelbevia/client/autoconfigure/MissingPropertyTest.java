package com.pelbevia.client.autoconfigure;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * A producer configured without a namespace stops the application with the starter's own message.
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
}
