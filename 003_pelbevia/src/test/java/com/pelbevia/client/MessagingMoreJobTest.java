package com.pelbevia.client;

import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.TLQPullConsumerScheduleService;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.impl.TLQPullConsumer;
import com.pelbevia.client.consumer.impl.TLQPushConsumer;
import com.pelbevia.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.pelbevia.client.consumer.listener.MessageListenerConcurrently;
import com.pelbevia.client.consumer.pair.TLQPairPullConsumer;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.high.consumer.TLQHighLevelConsumer;
import com.pelbevia.client.htp.consumer.HTPPullConsumer;
import com.pelbevia.client.htp.consumer.HTPPushConsumer;
import com.pelbevia.client.htp.producer.HtpProducer;
import com.pelbevia.client.light.consumer.pair.TLQLightPairPullConsumer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.producer.TLQProducer;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.body.ConsumerStats;
import com.pelbevia.client.remoting.body.NsTopicGroup;
import com.pelbevia.client.request.TLQServer;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.stub.BrokerStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Delayed delivery, retry and dead letter, rollback, consumer statistics, SQL-92 subscriptions,
 * broadcasting, acknowledged groups' next sessions, the TLQ push, pair, high-level and scheduled pull
 * consumers and the request server, through the library's public classes against the broker stand-in.
 */
class MessagingMoreJobTest {

    private static final String DOMAIN = "moreDomain";
    private static final String TOPIC = "moreTopic";
    /**
     * Bodies that sendBoth sends in this order; tests compare received lists against it with
     * equals, so the order of arrival matters too.
     */
    private static final List<String> BOTH = Arrays.asList("one", "two");

    private BrokerStandIn standIn;
    private String nameServer;
    /**
     * Filled in creation order and run in stop(); a test that shuts a client down itself still
     * leaves its entry here, so that client's shutdown can run a second time.
     */
    private final List<Runnable> shutdowns = new ArrayList<>();

    @BeforeEach
    void startStandIn() throws Exception {
        // Started with 0 as its port argument; the address actually in use is read back through
        // getAddress, and the name server URL is built from it.
        standIn = new BrokerStandIn().start(0);
        nameServer = "tcp://" + standIn.getAddress();
        // The domain and topic must exist before any producer or consumer in a test starts.
        StandInTopics.create(nameServer, DOMAIN, TOPIC);
    }

    @AfterEach
    void stop() {
        shutdowns.forEach(Runnable::run);
        standIn.shutdown();
    }

    @Test
    void delayedMessageIsPulledOnlyFromItsDeliveryTime() throws Exception {
        Message message = new Message(TOPIC, "later".getBytes(StandardCharsets.UTF_8));
        // Delivery time is 2000 ms from now; the check after the pull uses this same value.
        long due = System.currentTimeMillis() + 2000;
        message.setDeliveryTime(due);
        htpProducer().send(message);

        // pullUntilFound keeps retrying for up to 20 s, so the test does not depend on exactly
        // when the broker releases the message.
        PullResult result = pullUntilFound(htpPullConsumer("delayGroup", TOPIC));
        // Fails if the message came back before its delivery time.
        assertTrue(System.currentTimeMillis() >= due);
        assertEquals("later", body(result.getMsgFoundList().get(0)));
    }

    @Test
    void pullConsumersThatFailedToStartRefuseARestartAndShutDown() throws Exception {
        // Same address with the udp scheme; both consumer kinds are expected to fail to start over
        // it.
        String udpNameServer = "udp://" + standIn.getAddress();
        TLQPullConsumer pull = new TLQPullConsumer("udpPullGroup");
        pull.setNamesrvAddr(udpNameServer);
        pull.subscribe(TOPIC);
        assertThrows(TLQClientException.class, pull::start);
        // A second start after a failed one must throw again rather than retry the startup.
        assertThrows(TLQClientException.class, pull::start);
        // Shutdown after a failed start must not throw; these consumers are not in the shutdowns
        // list.
        pull.shutdown();

        TLQHighLevelConsumer high = new TLQHighLevelConsumer("udpHighGroup");
        high.setNamesrvAddr(udpNameServer);
        high.subscribe(TOPIC);
        assertThrows(TLQClientException.class, high::start);
        high.shutdown();
    }

    @Test
    void failingListenerSeesTheMessageAgainThenItIsInTheDeadLetterTopic() throws Exception {
        htpProducer().send(new Message(TOPIC, "failing".getBytes(StandardCharsets.UTF_8)));
        AtomicInteger deliveries = new AtomicInteger();
        HTPPushConsumer consumer = new HTPPushConsumer(nameServer, DOMAIN);
        shutdowns.add(consumer::shutdown);
        consumer.setConsumerGroup("retryGroup");
        // One allowed reconsume means one first delivery plus one redelivery, which is why the
        // count expected below is 2; after that the message should go to deadTopic.
        consumer.setMaxReconsumeTimes(1);
        consumer.setDeadLetterTopic("deadTopic");
        consumer.subscribe(TOPIC);
        consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
            // Counts messages, not listener calls, so a batch of several messages adds more than
            // 1.
            deliveries.addAndGet(msgs.getMsgFoundList().size());
            // Asks for delay level 1 before the retry; returning RECONSUME_LATER below marks each
            // delivery as failed.
            context.setNextDelayLevel(1);
            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
        });
        consumer.start();

        // The dead-letter topic may not exist yet, so deadLetterConsumer retries until the
        // consumer starts.
        PullResult dead = pullUntilFound(deadLetterConsumer());
        assertEquals("failing", body(dead.getMsgFoundList().get(0)));
        assertEquals(2, deliveries.get());
    }

    @Test
    void unacknowledgedPullIsDeliveredAgain() throws Exception {
        htpProducer().send(new Message(TOPIC, "again".getBytes(StandardCharsets.UTF_8)));
        HTPPullConsumer consumer = htpPullConsumer("rollbackGroup", TOPIC);
        // A single pull, with no retry loop: the message is expected to be available once send has
        // returned.
        PullResult first = consumer.pull(32);
        assertEquals("again", body(first.getMsgFoundList().get(0)));
        // The helper made this a client-acknowledge consumer, so the message is not committed;
        // unacknowledge returns it so the group receives it again.
        consumer.unacknowledge(first);
        PullResult second = pullUntilFound(consumer);
        assertEquals("again", body(second.getMsgFoundList().get(0)));
    }

    @Test
    void consumerStatsTellTheGroupsPositionAndPulls() throws Exception {
        htpProducer().send(new Message(TOPIC, "counted".getBytes(StandardCharsets.UTF_8)));
        // Built inline without setClientAcknowledge, unlike the htpPullConsumer helper.
        HTPPullConsumer consumer = new HTPPullConsumer(nameServer, DOMAIN);
        shutdowns.add(consumer::shutdown);
        consumer.setConsumerGroup("statsGroup");
        consumer.subscribe(TOPIC);
        consumer.start();
        assertEquals(PullStatus.FOUND, consumer.pull(32).getPullStatus());

        DefaultHTPAdmin admin = new DefaultHTPAdmin();
        shutdowns.add(admin::shutdown);
        admin.setNamesrvAddr(nameServer);
        admin.start();
        admin.setBrokerAddr(nameServer);
        AdminResult result = admin.queryConsumerStats(Collections.singletonList(new NsTopicGroup(DOMAIN, TOPIC, "statsGroup")));
        // The data is a list with one ConsumerStats per queried triple, in the same order; only
        // one triple was asked for.
        ConsumerStats stats = (ConsumerStats) ((List<?>) result.getData()).get(0);
        // Expected after one send and one FOUND pull: consumer offset 0, consumer size 0, one
        // message in the topic and one pull request counted for the group.
        assertEquals(Arrays.asList(0L, 0L, 1L, 1L), Arrays.asList(stats.getConsumerMsgOffset(), stats.getConsumerMsgSize(),
                stats.getTopicMsgTotal(), stats.getPullRequestCount()));
    }

    @Test
    void sqlSubscriptionPullsOnlyTheMessageWhosePropertiesMatch() throws Exception {
        TLQProducer producer = tlqProducer();
        for (String colour : new String[] {"red", "blue"}) {
            Message message = new Message(TOPIC, colour.getBytes(StandardCharsets.UTF_8));
            // The colour attribute is what the SQL expression below filters on; the body carries
            // the same word so the result can be checked by body.
            message.putAttr("colour", colour);
            producer.send(message);
        }
        TLQPullConsumer consumer = new TLQPullConsumer("sqlGroup");
        shutdowns.add(consumer::shutdown);
        consumer.setNamesrvAddr(nameServer);
        consumer.setDomain(DOMAIN);
        consumer.subscribeBySql(TOPIC, "colour = 'blue'");
        consumer.start();
        // One pull only; the red message must not be in it.
        PullResult result = consumer.pullMessage(PullType.PullContinue, 0, 32);
        assertEquals(Collections.singletonList("blue"), bodies(result));
    }

    @Test
    void tlqPushConsumerReceivesWhatTlqProducerSent() throws Exception {
        tlqProducer().send(new Message(TOPIC, "pushed".getBytes(StandardCharsets.UTF_8)));
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        // Released on the first listener call; the assertion after the wait still requires exactly
        // one body in total.
        CountDownLatch arrived = new CountDownLatch(1);
        TLQPushConsumer consumer = new TLQPushConsumer("tlqPushGroup");
        shutdowns.add(consumer::shutdown);
        consumer.setNamesrvAddr(nameServer);
        consumer.setDomain(DOMAIN);
        consumer.subscribe(TOPIC);
        consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
            msgs.getMsgFoundList().forEach(m -> received.add(body(m)));
            arrived.countDown();
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        consumer.start();
        assertTrue(arrived.await(20, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList("pushed"), received);
    }

    @Test
    void broadcastingConsumerReadsEachMessageOnceAndNothingAgainAfterARestart() throws Exception {
        HtpProducer producer = htpProducer();
        for (String body : new String[] {"b1", "b2", "b3"}) {
            producer.send(new Message(TOPIC, body.getBytes(StandardCharsets.UTF_8)));
        }
        // The consumer is in broadcasting mode and its shutdown is registered by the helper.
        HTPPullConsumer consumer = broadcastingConsumer();
        // All three come back in one pull, in the order they were sent.
        assertEquals(Arrays.asList("b1", "b2", "b3"), bodies(consumer.pull(32)));
        assertEquals(PullStatus.NO_NEW_MSG, consumer.pull(32).getPullStatus());
        // Shut down explicitly so the next consumer in the group starts a new session.
        consumer.shutdown();
        // A new consumer in the same broadcasting group finds nothing, so its read position
        // survived the restart.
        assertEquals(PullStatus.NO_NEW_MSG, broadcastingConsumer().pull(32).getPullStatus());
    }

    @Test
    void groupsThatAcknowledgedGetNothingInTheirNextSession() throws Exception {
        htpProducer().send(new Message(TOPIC, "once".getBytes(StandardCharsets.UTF_8)));
        CountDownLatch arrived = new CountDownLatch(1);
        HTPPushConsumer push = new HTPPushConsumer(nameServer, DOMAIN);
        push.setConsumerGroup("brokerAckGroup");
        // With auto-acknowledge the successful listener call alone acknowledges the message; this
        // push consumer is not in the shutdowns list and is shut down right after.
        push.setAutoAcknowledge();
        push.subscribe(TOPIC);
        push.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
            arrived.countDown();
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        push.start();
        assertTrue(arrived.await(20, TimeUnit.SECONDS));
        push.shutdown();
        // A later session of the same group, client-acknowledge this time, finds nothing left.
        assertEquals(PullStatus.NO_NEW_MSG, htpPullConsumer("brokerAckGroup", TOPIC).pull(32).getPullStatus());

        // Two successive sessions of one group: the first finds the message, and the second finds
        // nothing although nothing was acknowledged explicitly.
        for (PullStatus expected : new PullStatus[] {PullStatus.FOUND, PullStatus.NO_NEW_MSG}) {
            TLQPullConsumer consumer = new TLQPullConsumer("autoCommitGroup");
            consumer.setNamesrvAddr(nameServer);
            consumer.setDomain(DOMAIN);
            consumer.subscribe(TOPIC);
            consumer.start();
            assertEquals(expected, consumer.pullMessage(PullType.PullContinue, 0, 32).getPullStatus());
            // Each session is shut down before the next one starts, so the two never overlap.
            consumer.shutdown();
        }
    }

    /**
     * Each call makes a new consumer in the same broadcasting group, so two calls stand for two
     * sessions of one group.
     */
    private HTPPullConsumer broadcastingConsumer() throws Exception {
        HTPPullConsumer consumer = new HTPPullConsumer(nameServer, DOMAIN);
        shutdowns.add(consumer::shutdown);
        consumer.setConsumerGroup("broadcastGroup");
        consumer.setBroadcastEnabled();
        consumer.subscribe(TOPIC);
        consumer.start();
        return consumer;
    }

    @Test
    void pairConsumerPullsBothAndALightOneOfItsGroupThenGetsNothing() throws Exception {
        sendBoth();
        TLQPairPullConsumer consumer = new TLQPairPullConsumer("pairGroup");
        shutdowns.add(consumer::shutdown);
        consumer.setNamesrvAddr(nameServer);
        consumer.setDomain(DOMAIN);
        consumer.subscribe(TOPIC);
        consumer.start();
        // The two pulls may split the messages in any way; only their concatenation is checked, in
        // send order.
        List<String> received = bodies(consumer.pullMessage());
        received.addAll(bodies(consumer.pullMessage()));
        assertEquals(BOTH, received);

        // A light pair consumer in the same group, started while the first consumer is still
        // running.
        TLQLightPairPullConsumer second = new TLQLightPairPullConsumer("pairGroup");
        shutdowns.add(second::shutdown);
        second.setNamesrvAddr(nameServer);
        second.setDomain(DOMAIN);
        second.subscribe(TOPIC);
        second.start();
        assertEquals(PullStatus.NO_NEW_MSG, second.pullMessage().getPullStatus());
    }

    @Test
    void highLevelConsumerPollsBoth() throws Exception {
        sendBoth();
        TLQHighLevelConsumer consumer = new TLQHighLevelConsumer("highGroup");
        shutdowns.add(consumer::shutdown);
        consumer.setNamesrvAddr(nameServer);
        consumer.setDomain(DOMAIN);
        consumer.subscribe(TOPIC);
        consumer.start();
        // A single poll is expected to return both messages in send order.
        assertEquals(BOTH, bodies(consumer.poll()));
    }

    @Test
    void scheduleServiceCallbackPullsBoth() throws Exception {
        sendBoth();
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        TLQPullConsumerScheduleService service = new TLQPullConsumerScheduleService("scheduleGroup");
        shutdowns.add(service::shutdown);
        service.setNamesrvAddr(nameServer);
        // The domain is set on the service's own pull consumer, and it must be set before start.
        service.getTlqPullConsumer().setDomain(DOMAIN);
        service.registerPullTaskCallback(TOPIC, (broker, context) -> {
            try {
                // Pulls through the consumer handed over in the context, not through a consumer of
                // the test's own.
                PullResult result = context.getItlqPullConsumer().pullMessage(PullType.PullContinue, 0, 32);
                if (result.getPullStatus() == PullStatus.FOUND) {
                    received.addAll(bodies(result));
                }
            } catch (Exception e) {
                // Checked exceptions from the pull are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });
        service.start();
        long deadline = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for two bodies; the assertion then also fails if more than two arrived.
        while (received.size() < BOTH.size() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(BOTH, received);
    }

    @Test
    void scheduleServiceKeepsOneTaskForABrokerThatStaysInTheRoute() throws Exception {
        // Number of callback runs in progress at once; most keeps the highest value it ever
        // reached.
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        // Concurrent set, because callbacks add to it from the service's threads.
        Set<TopicBrokerInfo> brokers = ConcurrentHashMap.newKeySet();
        CountDownLatch inside = new CountDownLatch(1);
        TLQPullConsumerScheduleService service = new TLQPullConsumerScheduleService("scheduleSameGroup");
        shutdowns.add(service::shutdown);
        service.setNamesrvAddr(nameServer);
        service.getTlqPullConsumer().setDomain(DOMAIN);
        service.registerPullTaskCallback(TOPIC, (broker, context) -> {
            most.accumulateAndGet(running.incrementAndGet(), Math::max);
            brokers.add(broker);
            inside.countDown();
            try {
                // Each run lasts 1 s, so two runs of the same task that overlapped would push
                // running to 2.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            running.decrementAndGet();
        });
        service.start();
        assertTrue(inside.await(20, TimeUnit.SECONDS));
        // Hands the service a copy of the broker set it already has, so the route is unchanged;
        // the copy is a snapshot of a set callbacks may still write.
        service.putTask(TOPIC, new HashSet<>(brokers));
        // 2.5 s covers more than two 1-s callback runs, which is enough for a duplicated task to
        // overlap.
        Thread.sleep(2500);
        // 1 means no two callback runs ever overlapped, so the broker kept a single task.
        assertEquals(1, most.get());
    }

    @Test
    void aServerWhoseRegistrationWasRefusedSaysItIsNotRunning() throws Exception {
        TLQServer server = new TLQServer("refusedServerGroup");
        shutdowns.add(server::shutdown);
        server.setBrokerAddr(nameServer);
        server.setSvcname("refusedService");
        // Registration of this service is expected to be refused, so start throws.
        assertThrows(TLQClientException.class, server::start);
        // Receiving on a server that failed to start must throw at once rather than wait.
        TLQClientException e = assertThrows(TLQClientException.class, () -> server.receive(1, 500));
        // The exception text is also the failure message, so a mismatch shows what was thrown.
        assertTrue(e.getMessage().contains("not in running status"), e.getMessage());
    }

    @Test
    void asyncPullFromAChosenBrokerCallsBackOnceWithTheMessage() throws Exception {
        htpProducer().send(new Message(TOPIC, "chosen".getBytes(StandardCharsets.UTF_8)));
        List<PullResult> results = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch called = new CountDownLatch(1);
        broadcastingConsumer().pullMessage(new BrokerSelector("broker-" + standIn.getPort()), 0, 32, new PullCallback() {
            @Override
            public void onSuccess(PullResult pullResult) {
                results.add(pullResult);
                called.countDown();
            }

            @Override
            public void onException(Throwable e) {
                // Also releases the latch so the wait ends quickly; results then stays empty and
                // the size check fails.
                called.countDown();
            }
        });
        assertTrue(called.await(20, TimeUnit.SECONDS));
        // Leaves time for a second callback to arrive, which the size check would catch.
        Thread.sleep(1000);
        assertEquals(1, results.size());
        assertEquals(Collections.singletonList("chosen"), bodies(results.get(0)));
    }

    @Test
    void consumersThatFailedToStartShutDown() throws Exception {
        // Subscribes to a topic that was never created, so there is no route for it.
        HTPPushConsumer unrouted = new HTPPushConsumer(nameServer, DOMAIN);
        unrouted.setConsumerGroup("unroutedGroup");
        unrouted.subscribe("noSuchTopic");
        unrouted.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> ConsumeConcurrentlyStatus.CONSUME_SUCCESS);
        assertThrows(HTPException.class, unrouted::start);
        // A failed start leaves the consumer in START_FAILED, and shutdown moves it on to
        // SHUTDOWN_ALREADY.
        assertEquals(ServiceState.START_FAILED, unrouted.getServiceState());
        unrouted.shutdown();
        assertEquals(ServiceState.SHUTDOWN_ALREADY, unrouted.getServiceState());

        // Neither a consumer group nor a listener is set; start must throw and shutdown must still
        // succeed.
        HTPPushConsumer noListener = new HTPPushConsumer(nameServer, DOMAIN);
        noListener.subscribe(TOPIC);
        assertThrows(HTPException.class, noListener::start);
        noListener.shutdown();
        HTPPullConsumer offsetsInAGroup = new HTPPullConsumer(nameServer, DOMAIN);
        // The PullOffset pull type with no consumer group set; start is expected to throw.
        offsetsInAGroup.setPullType(PullType.PullOffset);
        offsetsInAGroup.subscribe(TOPIC);
        assertThrows(HTPException.class, offsetsInAGroup::start);
        offsetsInAGroup.shutdown();
    }

    @Test
    void pushConsumerLeavesNoPullThreadsAfterShutdown() throws Exception {
        // Snapshot of the live threads, so threads that already existed are not counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        HTPPushConsumer consumer = new HTPPushConsumer(nameServer, DOMAIN);
        shutdowns.add(consumer::shutdown);
        consumer.setConsumerGroup("threadGroup");
        consumer.setLongPollingTime(1000);
        consumer.subscribe(TOPIC);
        consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> ConsumeConcurrentlyStatus.CONSUME_SUCCESS);
        consumer.start();
        // Lets pulls run for a while, then suspends, so the threads are shut down from a suspended
        // consumer.
        Thread.sleep(2000);
        consumer.suspend();
        Thread.sleep(1500);
        consumer.shutdown();
        // Pull threads may end shortly after shutdown returns, so it waits up to 5 s for them
        // before failing.
        long deadline = System.currentTimeMillis() + 5000;
        while (!pullThreadsSince(before).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // Comparing with an empty list makes a failure name the threads that are left.
        assertEquals(Collections.emptyList(), pullThreadsSince(before));
    }

    /**
     * Threads that are new since the snapshot and whose names start with AsyncPullExecutor_; the
     * name prefix is the only sign used to tell a pull thread.
     */
    private static List<Thread> pullThreadsSince(Set<Thread> before) {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("AsyncPullExecutor_")).collect(Collectors.toList());
    }

    /**
     * Sends BOTH in order through a fresh TLQProducer.
     */
    private void sendBoth() throws Exception {
        TLQProducer producer = tlqProducer();
        for (String body : BOTH) {
            producer.send(new Message(TOPIC, body.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * The HtpProducer is tied to TOPIC when it is built and is started before it is returned.
     */
    private HtpProducer htpProducer() throws HTPException {
        HtpProducer producer = new HtpProducer(nameServer, DOMAIN, TOPIC);
        shutdowns.add(producer::shutdown);
        producer.start();
        return producer;
    }

    /**
     * Every call makes another started producer in the same producer group.
     */
    private TLQProducer tlqProducer() throws Exception {
        TLQProducer producer = new TLQProducer("moreProducerGroup");
        shutdowns.add(producer::shutdown);
        producer.setNamesrvAddr(nameServer);
        producer.setDomain(DOMAIN);
        producer.start();
        return producer;
    }

    /**
     * Started client-acknowledge consumer; its shutdown is registered before start, so a consumer
     * whose start throws is still shut down in stop().
     */
    private HTPPullConsumer htpPullConsumer(String group, String topic) throws HTPException {
        HTPPullConsumer consumer = new HTPPullConsumer(nameServer, DOMAIN);
        shutdowns.add(consumer::shutdown);
        consumer.setConsumerGroup(group);
        consumer.setClientAcknowledge();
        consumer.subscribe(topic);
        consumer.start();
        return consumer;
    }

    /** A consumer of the dead-letter topic, once the broker has made it for the first dead letter. */
    private HTPPullConsumer deadLetterConsumer() throws Exception {
        // Retries for up to 20 s, every 200 ms, while creating the consumer throws HTPException;
        // after the deadline the last exception is rethrown.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                return htpPullConsumer("deadGroup", "deadTopic");
            } catch (HTPException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /**
     * First pull at once, then one every 100 ms until FOUND or 20 s; the last result is returned
     * whatever its status, and callers' assertions catch a timeout.
     */
    private static PullResult pullUntilFound(HTPPullConsumer consumer) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        PullResult result = consumer.pull(32);
        while (result.getPullStatus() != PullStatus.FOUND && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            result = consumer.pull(32);
        }
        return result;
    }

    /**
     * Bodies in list order; returns a new ArrayList, which a caller may add to.
     */
    private static List<String> bodies(PullResult result) {
        List<String> bodies = new ArrayList<>();
        result.getMsgFoundList().forEach(m -> bodies.add(body(m)));
        return bodies;
    }

    /**
     * Decodes as UTF-8, the same charset the tests encode with when sending.
     */
    private static String body(MessageExt message) {
        return new String(message.getBody(), StandardCharsets.UTF_8);
    }
}
