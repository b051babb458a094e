package com.pelbevia.client.example;

import com.pelbevia.client.core.HTPTemplate;
import com.pelbevia.client.message.Message;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.PropertySource;

/**
 * A host application of the starter: htp.* settings in example.properties, one listener bean, and
 * one message sent through the htpTemplate the starter builds.
 */
@SpringBootApplication
@PropertySource("classpath:example.properties")
public class ExampleApplication {

    public static void main(String[] args) throws Exception {
        // example.properties supplies the htp.* settings before the starter builds its beans.
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        try {
            HTPTemplate htpTemplate = context.getBean(HTPTemplate.class);
            htpTemplate.syncSend(new Message("exampleTopic", "hello from the starter".getBytes(StandardCharsets.UTF_8)));
            // Returns after 60 seconds even if nothing arrived; no error is raised on timeout.
            context.getBean(ExampleListener.class).awaitFirst(60, TimeUnit.SECONDS);
        } finally {
            // Closing in finally shuts the starter's beans down even when the send throws.
            context.close();
        }
    }
}
