/*
 * Spring Boot test that starts the starter against a broker that StandIn.start runs in this JVM,
 * registers one listener bean for each listener interface, and checks that each bean receives a
 * message sent through HTPTemplate. settings runs before the context is built, so the name server
 * address and the namespace already exist when the starter reads the htp.* properties. Each
 * listener puts the message bodies into a blocking queue that the test polls, which hands the data
 * from the consumer threads to the test thread.
 */
package com.pelbevia.client.autoconfigure;

import com.pelbevia.client.annotation.HTPMessageListener;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.listener.ConsumeConcurrentlyContext;
import com.pelbevia.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.pelbevia.client.consumer.listener.ConsumeOrderlyContext;
import com.pelbevia.client.consumer.listener.ConsumeOrderlyStatus;
import com.pelbevia.client.core.HTPTemplate;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.support.HTPListenerConcurrently;
import com.pelbevia.client.support.HTPListenerOrderly;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Beans marked @HTPMessageListener get a push consumer from the starter and receive what
 * HTPTemplate sends, one bean through each listener interface.
 */
@SpringBootTest(classes = HtpMessageListenerTest.App.class)
class HtpMessageListenerTest {

    private static final String NAMESPACE = "listenerNs";
    private static final String CONCURRENT_TOPIC = "concurrentTopic";
    private static final String ORDERLY_TOPIC = "orderlyTopic";

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({ConcurrentListener.class, OrderlyListener.class})
    static class App {
    }

    /**
     * The namespace placeholder resolves to the htp.namespace value that settings registers,
     * listenerNs; the consumer group differs from the orderly listener's.
     */
    @HTPMessageListener(topic = CONCURRENT_TOPIC, namespace = "${htp.namespace}", consumerGroup = "concurrentGroup")
    static class ConcurrentListener implements HTPListenerConcurrently<String> {
        /**
         * Unbounded and thread-safe: onMessage adds from consumer threads while the test thread
         * polls.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        @Override
        public ConsumeConcurrentlyStatus onMessage(PullResult message, ConsumeConcurrentlyContext context) {
            // Each message in the pull is decoded as UTF-8 and added in list order, so a pull
            // carrying several messages adds them all.
            message.getMsgFoundList().forEach(m -> received.add(new String(m.getBody(), StandardCharsets.UTF_8)));
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }
    }

    @HTPMessageListener(topic = ORDERLY_TOPIC, namespace = "${htp.namespace}", consumerGroup = "orderlyGroup")
    static class OrderlyListener implements HTPListenerOrderly<String> {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        /**
         * Same collecting as the concurrent listener, but through the orderly interface with its
         * own status type.
         */
        @Override
        public ConsumeOrderlyStatus onMessage(PullResult message, ConsumeOrderlyContext context) {
            message.getMsgFoundList().forEach(m -> received.add(new String(m.getBody(), StandardCharsets.UTF_8)));
            return ConsumeOrderlyStatus.CONSUME_SUCCESS;
        }
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws Exception {
        // StandIn.start creates the namespace and both topics before it returns the name server
        // address, so each topic exists before any consumer starts.
        String nameServer = StandIn.start(NAMESPACE, CONCURRENT_TOPIC, ORDERLY_TOPIC);
        registry.add("htp.name-srv-url", () -> nameServer);
        registry.add("htp.namespace", () -> NAMESPACE);
        // the starter asks for it with any producer
        registry.add("htp.consumer.MsgTopic", () -> CONCURRENT_TOPIC);
    }

    @Autowired
    private HTPTemplate htpTemplate;

    @Autowired
    private ConcurrentListener concurrentListener;

    @Autowired
    private OrderlyListener orderlyListener;

    @Test
    void concurrentListenerReceivesWhatTheTemplateSent() throws Exception {
        htpTemplate.syncSend(new Message(CONCURRENT_TOPIC, "to concurrent".getBytes(StandardCharsets.UTF_8)));
        // poll waits up to 30 seconds and returns null on timeout, so a lost delivery fails as a
        // mismatch against null instead of hanging the build.
        assertEquals("to concurrent", concurrentListener.received.poll(30, TimeUnit.SECONDS));
    }

    @Test
    void orderlyListenerReceivesWhatTheTemplateSent() throws Exception {
        htpTemplate.syncSend(new Message(ORDERLY_TOPIC, "to orderly".getBytes(StandardCharsets.UTF_8)));
        assertEquals("to orderly", orderlyListener.received.poll(30, TimeUnit.SECONDS));
    }
}
