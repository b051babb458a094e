/*
 * Spring Boot test that lets auto-configuration build the HTPTemplate from htp.* properties, then
 * exercises send, pull and acknowledge against a broker started by StandIn.start. One topic
 * carries the synchronous send, pull and acknowledge round trip. A second topic keeps the async
 * send apart, so its message never lands in the first test's pulls. auto-commit is set false,
 * which leaves the commit to the explicit acknowledge call in the first test.
 */
package com.pelbevia.client.autoconfigure;

import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.core.HTPTemplate;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.SendStatus;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The starter, loaded through its spring.factories, builds htpTemplate from htp.* settings pointing
 * at the broker stand-in.
 */
@SpringBootTest(classes = HtpTemplateTest.App.class)
class HtpTemplateTest {

    private static final String NAMESPACE = "templateNs";
    private static final String TOPIC = "templateTopic";
    private static final String ASYNC_TOPIC = "asyncTopic";

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws Exception {
        String nameServer = StandIn.start(NAMESPACE, TOPIC, ASYNC_TOPIC);
        registry.add("htp.name-srv-url", () -> nameServer);
        registry.add("htp.namespace", () -> NAMESPACE);
        registry.add("htp.consumer.group", () -> "templateGroup");
        // syncPullMessage takes no topic, so pulls read from this configured topic, which is the
        // one the sync test sends to.
        registry.add("htp.consumer.MsgTopic", () -> TOPIC);
        registry.add("htp.consumer.auto-commit", () -> "false");
    }

    @Autowired
    private ApplicationContext context;

    @Test
    void syncSendThenPullReturnsTheMessageAndAcknowledgeCommitsIt() throws Exception {
        // The lookup by the name htpTemplate also checks that the starter registers the template
        // under that bean name.
        HTPTemplate htpTemplate = context.getBean("htpTemplate", HTPTemplate.class);
        SendResult sent = htpTemplate.syncSend(new Message(TOPIC, "sync body".getBytes(StandardCharsets.UTF_8)));
        assertEquals(SendStatus.SEND_OK, sent.getSendStatus());

        // 32 is the most messages one pull may return; only one was sent, so exactly one comes
        // back.
        PullResult pulled = htpTemplate.syncPullMessage(32);
        assertEquals(PullStatus.FOUND, pulled.getPullStatus());
        assertEquals(1, pulled.getMsgFoundList().size());
        assertEquals("sync body", new String(pulled.getMsgFoundList().get(0).getBody(), StandardCharsets.UTF_8));

        htpTemplate.acknowledge(pulled);
        // Once acknowledge has committed the first pull, the same pull finds nothing new.
        assertEquals(PullStatus.NO_NEW_MSG, htpTemplate.syncPullMessage(32).getPullStatus());
    }

    @Test
    void asyncSendCallsBackWithASendResult() throws Exception {
        HTPTemplate htpTemplate = context.getBean(HTPTemplate.class);
        // The future carries the callback's result or exception over to the test thread; get waits
        // 30 seconds and throws TimeoutException if neither callback runs.
        CompletableFuture<SendResult> callback = new CompletableFuture<>();
        htpTemplate.asyncSend(new Message(ASYNC_TOPIC, "async body".getBytes(StandardCharsets.UTF_8)), new SendCallback() {
            @Override
            public void onSuccess(SendResult sendResult) {
                callback.complete(sendResult);
            }

            @Override
            public void onException(Throwable e) {
                callback.completeExceptionally(e);
            }
        });
        // assertSame works here because enum constants are singletons.
        assertSame(SendStatus.SEND_OK, callback.get(30, TimeUnit.SECONDS).getSendStatus());
    }
}
