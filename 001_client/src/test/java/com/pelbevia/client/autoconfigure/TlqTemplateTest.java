/*
 * Spring Boot test of the TLQ side of the starter, built from tlq.* properties against a broker
 * started by StandIn.start. It checks three beans: tlqTemplate for a send and pull round trip, the
 * TLQManager bean creating and finding a topic, and a @TLQMessageListener bean receiving a sent
 * message. The pull topic and the listened topic are separate, so the listener never takes the
 * message the pull test expects.
 */
package com.pelbevia.client.autoconfigure;

import com.pelbevia.client.admin.TLQManager;
import com.pelbevia.client.annotation.TLQMessageListener;
import com.pelbevia.client.common.TopicType;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.listener.ConsumeOrderlyStatus;
import com.pelbevia.client.core.TLQTemplate;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.support.TLQListenerOrderly;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The TLQ side of the starter from tlq.* settings pointing at the broker stand-in: tlqTemplate,
 * the TLQManager bean and a @TLQMessageListener bean.
 */
@SpringBootTest(classes = TlqTemplateTest.App.class)
class TlqTemplateTest {

    private static final String DOMAIN = "tlqDomain";
    private static final String TOPIC = "tlqTopic";
    private static final String LISTENED_TOPIC = "listenedTopic";

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(Listener.class)
    static class App {
    }

    /**
     * The domain placeholder resolves to tlqDomain from settings; the group differs from
     * tlq.consumer.group, so the listener and the template's consumer do not share a group.
     */
    @TLQMessageListener(topicOrQueue = LISTENED_TOPIC, domain = "${tlq.domain}", consumerGroup = "tlqListenerGroup")
    static class Listener implements TLQListenerOrderly<String> {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        @Override
        public ConsumeOrderlyStatus onMessage(PullResult pullResult) {
            pullResult.getMsgFoundList().forEach(m -> received.add(new String(m.getBody(), StandardCharsets.UTF_8)));
            return ConsumeOrderlyStatus.CONSUME_SUCCESS;
        }
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws Exception {
        // Both topics are created up front: TOPIC for the template's pull and LISTENED_TOPIC for
        // the listener.
        String nameServer = StandIn.start(DOMAIN, TOPIC, LISTENED_TOPIC);
        registry.add("tlq.name-srv-url", () -> nameServer);
        registry.add("tlq.domain", () -> DOMAIN);
        registry.add("tlq.consumer.group", () -> "tlqGroup");
        registry.add("tlq.consumer.MsgQueueOrTopic", () -> TOPIC);
        // The manager properties point the TLQManager bean at the same domain and topic as the
        // template.
        registry.add("tlq.manager.domain", () -> DOMAIN);
        registry.add("tlq.manager.topic", () -> TOPIC);
    }

    @Autowired
    private ApplicationContext context;

    @Autowired
    private TLQManager manager;

    @Autowired
    private Listener listener;

    @Test
    void syncSendThenPullReturnsTheMessage() throws Exception {
        TLQTemplate tlqTemplate = context.getBean("tlqTemplate", TLQTemplate.class);
        tlqTemplate.syncSend(new Message(TOPIC, "tlq body".getBytes(StandardCharsets.UTF_8)));
        // Only the first returned message is checked, since this topic receives only this one
        // send.
        PullResult pulled = tlqTemplate.syncPullMessage(PullType.PullContinue, 0, 32);
        assertEquals("tlq body", new String(pulled.getMsgFoundList().get(0).getBody(), StandardCharsets.UTF_8));
    }

    @Test
    void managerBeanCreatesATopicAndFindsIt() throws Exception {
        // createTopic and queryTopicExist both report success as true; the new topic goes into the
        // same domain that settings created.
        assertTrue(manager.createTopic("madeTopic", TopicType.NORMAL, DOMAIN));
        assertTrue(manager.queryTopicExist("madeTopic", DOMAIN));
    }

    @Test
    void listenerReceivesWhatTheTemplateSent() throws Exception {
        // Looked up by type here, whereas the pull test looks up by name, so both ways of reaching
        // the template are covered.
        context.getBean(TLQTemplate.class).syncSend(new Message(LISTENED_TOPIC, "to listener".getBytes(StandardCharsets.UTF_8)));
        assertEquals("to listener", listener.received.poll(30, TimeUnit.SECONDS));
    }
}
