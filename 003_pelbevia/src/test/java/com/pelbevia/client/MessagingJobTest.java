/*
 * Runs the library's producers and consumers end to end against a BrokerStandIn that is started
 * fresh for each test. Before each test the broker starts on a free port and the domain and topic
 * are created. Each client is added to the shutdown list as soon as it is built. After the test
 * those shutdowns run in the order added, and the broker is stopped last. Receivers collect bodies
 * or callback outcomes into synchronized lists from the clients' own threads. awaitOutcomes polls
 * until the expected count arrives or a deadline passes, then compares a snapshot.
 */
package com.pelbevia.client;

import com.pelbevia.client.admin.TLQManager;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.impl.TLQPullConsumer;
import com.pelbevia.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.pelbevia.client.consumer.listener.ConsumeOrderlyStatus;
import com.pelbevia.client.consumer.listener.MessageListenerConcurrently;
import com.pelbevia.client.consumer.listener.MessageListenerOrderly;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.high.producer.TLQHighLevelProducer;
import com.pelbevia.client.htp.consumer.HTPPullConsumer;
import com.pelbevia.client.htp.consumer.HTPPushConsumer;
import com.pelbevia.client.htp.producer.HtpProducer;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendFileCallback;
import com.pelbevia.client.producer.SendFileResult;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.TLQProducer;
import com.pelbevia.client.producer.pair.TLQPairProducer;
import com.pelbevia.stub.BrokerStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/**
 * Producers and consumers of the library against the broker stand-in, started in-process on a
 * free port; the domain and topic are created first through TLQManager, as a caller does.
 */
class MessagingJobTest {

    private static final String DOMAIN = "jobDomain";
    private static final String TOPIC = "jobTopic";
    /**
     * The order matters: the orderly and pull tests compare against this exact sequence.
     */
    private static final List<String> BODIES = Arrays.asList("first", "second", "third");

    private BrokerStandIn standIn;
    private String nameServer;
    /**
     * Filled as clients are built, so a test that fails midway still stops everything it started.
     */
    private final List<Runnable> shutdowns = new ArrayList<>();

    @BeforeEach
    void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port; the address is then read back from the broker.
        standIn = new BrokerStandIn().start(0);
        nameServer = "tcp://" + standIn.getAddress();
        // The topic must exist before any producer sends to it.
        StandInTopics.create(nameServer, DOMAIN, TOPIC);
    }

    @AfterEach
    void stop() {
        // Clients stop before the broker, so they are not left talking to a closed server.
        shutdowns.forEach(Runnable::run);
        standIn.shutdown();
    }

    @Test
    void orderlyPushConsumerReceivesTheSentBodiesInOrder() throws Exception {
        sendWithHtpProducer();
        // Synchronized because the listener adds from the consumer's threads while the test thread
        // polls the size.
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        HTPPushConsumer consumer = pushConsumer("orderlyGroup");
        consumer.registerMessageListener((MessageListenerOrderly) (msgs, context) -> {
            msgs.getMsgFoundList().forEach(m -> received.add(body(m)));
            return ConsumeOrderlyStatus.CONSUME_SUCCESS;
        });
        consumer.start();
        // Exact list equality, so the three bodies must arrive in the order they were sent.
        assertEquals(BODIES, awaitThree(received));
    }

    @Test
    void concurrentPushConsumerReceivesAllSentBodies() throws Exception {
        sendWithHtpProducer();
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        HTPPushConsumer consumer = pushConsumer("concurrentGroup");
        // Caps each pull batch at two, so the three bodies cannot arrive in a single batch.
        consumer.setPullBatchSize(2);
        consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
            msgs.getMsgFoundList().forEach(m -> received.add(body(m)));
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        consumer.start();
        // A concurrent listener gives no order, so both lists are sorted before they are compared.
        List<String> sorted = new ArrayList<>(awaitThree(received));
        Collections.sort(sorted);
        List<String> expected = new ArrayList<>(BODIES);
        Collections.sort(expected);
        assertEquals(expected, sorted);
    }

    @Test
    void acknowledgedPullLeavesNoNewMessageForTheGroup() throws Exception {
        sendWithHtpProducer();
        HTPPullConsumer consumer = new HTPPullConsumer(nameServer, DOMAIN);
        shutdowns.add(consumer::shutdown);
        consumer.setConsumerGroup("pullGroup");
        // In this mode each pulled result must be passed back through acknowledge.
        consumer.setClientAcknowledge();
        consumer.subscribe(TOPIC);
        consumer.start();
        List<String> bodies = new ArrayList<>();
        // Two pulls of at most two: the first pull gives "first" and "second", the second gives
        // "third".
        for (int pull = 0; pull < 2; pull++) {
            PullResult result = consumer.pull(2);
            result.getMsgFoundList().forEach(m -> bodies.add(body(m)));
            consumer.acknowledge(result);
        }
        assertEquals(BODIES, bodies);
        // After all three are acknowledged, a further pull finds nothing; the empty result is
        // acknowledged too.
        PullResult none = consumer.pull(2);
        assertEquals(PullStatus.NO_NEW_MSG, none.getPullStatus());
        consumer.acknowledge(none);
    }

    @Test
    void tlqPullConsumerPullsWhatTlqProducerSent() throws Exception {
        TLQProducer producer = new TLQProducer("tlqProducerGroup");
        shutdowns.add(producer::shutdown);
        producer.setNamesrvAddr(nameServer);
        producer.setDomain(DOMAIN);
        producer.start();
        producer.send(new Message(TOPIC, "tlq body".getBytes(StandardCharsets.UTF_8)));

        TLQPullConsumer consumer = new TLQPullConsumer("tlqConsumerGroup");
        shutdowns.add(consumer::shutdown);
        consumer.setNamesrvAddr(nameServer);
        consumer.setDomain(DOMAIN);
        consumer.subscribe(TOPIC);
        consumer.start();
        PullResult result = consumer.pullMessage(PullType.PullContinue, 0, 32);
        // Only one message was sent, so the first found message must carry its body.
        assertEquals("tlq body", body(result.getMsgFoundList().get(0)));
    }

    @Test
    void sendToANameServerNothingListensOnFailsWithTheClientException() throws Exception {
        int port;
        // The socket closes at the end of the try, leaving a port that was free a moment earlier
        // and has nothing listening.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(BrokerStandIn.HOST))) {
            port = socket.getLocalPort();
        }
        HtpProducer producer = new HtpProducer("tcp://" + BrokerStandIn.HOST + ":" + port, DOMAIN, TOPIC);
        shutdowns.add(producer::shutdown);
        // Either start or send may throw. The preemptive 60-second limit makes a connect that
        // hangs fail the test instead of blocking it.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(HTPException.class, () -> {
            producer.start();
            producer.send(new Message(TOPIC, "lost".getBytes(StandardCharsets.UTF_8)));
        }));
    }

    @Test
    void messagesStillBatchedAtShutdownAreSentAndTheirCallbacksRun() throws Exception {
        HtpProducer htpProducer = new HtpProducer(nameServer, DOMAIN, TOPIC);
        htpProducer.enableInnerBatch();
        // The batch delay far exceeds the 20-second wait in awaitOutcomes, so the batched messages
        // can only leave when shutdown flushes them.
        htpProducer.setBatchDelayMs(60000);
        htpProducer.start();
        List<String> outcomes = Collections.synchronizedList(new ArrayList<>());
        for (String body : BODIES) {
            htpProducer.send(new Message(TOPIC, body.getBytes(StandardCharsets.UTF_8)), recorder(outcomes));
        }
        // Shut down explicitly, not through the list, because the assertion below depends on this
        // flush having happened.
        htpProducer.shutdown();
        TLQHighLevelProducer highLevelProducer = new TLQHighLevelProducer("highLevelGroup");
        highLevelProducer.setNamesrvAddr(nameServer);
        highLevelProducer.setDomain(DOMAIN);
        highLevelProducer.setBatchingMaxPublishDelayMs(60000);
        highLevelProducer.start();
        highLevelProducer.send(new Message(TOPIC, "fourth".getBytes(StandardCharsets.UTF_8)), recorder(outcomes));
        highLevelProducer.shutdown();
        // Three batched sends plus the high-level send give four outcomes; any failure records its
        // exception text instead of "ok".
        assertEquals(Arrays.asList("ok", "ok", "ok", "ok"), awaitOutcomes(outcomes, 4));
    }

    @Test
    void asManyAsyncMultiFileSendsAsSenderThreadsAllReportBack() throws Exception {
        TLQPairProducer producer = new TLQPairProducer("multiFileGroup");
        shutdowns.add(producer::shutdown);
        producer.setNamesrvAddr(nameServer);
        producer.setDomain(DOMAIN);
        producer.start();
        File file = File.createTempFile("multiFile", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
        List<String> outcomes = Collections.synchronizedList(new ArrayList<>());
        // One send per available processor, each started before any result is awaited.
        int sends = Runtime.getRuntime().availableProcessors();
        for (int i = 0; i < sends; i++) {
            FileMessage message = new FileMessage();
            message.setTopic(TOPIC);
            message.setFile(file);
            // Both callbacks record the same word, so the count shows that each send reported
            // back, not that it succeeded.
            producer.sendMultiFile(message, new SendFileCallback() {
                @Override
                public void onSuccess(SendFileResult sendFileResult) {
                    outcomes.add("reported");
                }

                @Override
                public void onException(Throwable e) {
                    outcomes.add("reported");
                }
            }, 10000);
        }
        assertEquals(sends, awaitOutcomes(outcomes, sends).size());
    }

    private static SendCallback recorder(List<String> outcomes) {
        return new SendCallback() {
            @Override
            public void onSuccess(SendResult sendResult) {
                outcomes.add("ok");
            }

            @Override
            public void onException(Throwable e) {
                // The exception is kept in the string so a failed assertion shows why the send
                // failed.
                outcomes.add("failed: " + e);
            }
        };
    }

    /**
     * Sends the three bodies one after another, in order, with a producer bound to the test topic.
     */
    private void sendWithHtpProducer() throws HTPException {
        HtpProducer producer = new HtpProducer(nameServer, DOMAIN, TOPIC);
        shutdowns.add(producer::shutdown);
        producer.start();
        for (String body : BODIES) {
            producer.send(new Message(TOPIC, body.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * Leaves the listener and start to the caller, which must register its listener before
     * starting the consumer.
     */
    private HTPPushConsumer pushConsumer(String group) throws HTPException {
        HTPPushConsumer consumer = new HTPPushConsumer(nameServer, DOMAIN);
        shutdowns.add(consumer::shutdown);
        consumer.setConsumerGroup(group);
        consumer.subscribe(TOPIC);
        return consumer;
    }

    private static List<String> awaitThree(List<String> received) throws InterruptedException {
        return awaitOutcomes(received, BODIES.size());
    }

    /**
     * Polls every 50 ms for up to 20 seconds. On timeout it returns the partial list, so the
     * assertion fails and shows what arrived.
     */
    private static List<String> awaitOutcomes(List<String> outcomes, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (outcomes.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // Waits a little longer after the count is reached, so any late or duplicate entries also
        // appear in the snapshot.
        Thread.sleep(300);
        // The copy is taken while holding the synchronized list's lock, so no callback thread can
        // add during it.
        synchronized (outcomes) {
            return new ArrayList<>(outcomes);
        }
    }

    private static String body(MessageExt message) {
        return new String(message.getBody(), StandardCharsets.UTF_8);
    }
}
