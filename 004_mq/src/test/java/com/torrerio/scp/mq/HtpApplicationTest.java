/*
 * Runs the whole application under profile publicMQ against the BrokerStandIn broker in the same
 * JVM and checks messaging end to end. One test sends through the /sendMessage endpoint and waits
 * for the consumer's log line. The others build queues through the MessageQueueBuilder bean: one
 * watches a failed delivery go to the RocksDB retry store and be removed by a successful retry,
 * the other stores 50 failures back to back. The broker and a fresh temporary RocksDB directory
 * are set up through dynamic properties before the context starts.
 */
package com.torrerio.scp.mq;

import com.torrerio.scp.mq.support.ConsumerQueueDefine;
import com.torrerio.scp.mq.support.ExchangeType;
import com.torrerio.scp.mq.support.MessageConsumerQueue;
import com.torrerio.scp.mq.support.MessageProducerQueue;
import com.torrerio.scp.mq.support.MessageQueueBuilder;
import com.torrerio.scp.mq.support.ProducerQueueDefine;
import com.torrerio.scp.mq.utils.RocksDBUtil;
import com.pelbevia.stub.BrokerStandIn;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The app with profile publicMQ against the broker stand-in, started in this JVM on a free port; it
 * lives as long as the test JVM, like the cached context that uses it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("publicMQ")
@ExtendWith(OutputCaptureExtension.class)
class HtpApplicationTest {

    private static BrokerStandIn standIn;

    @Autowired
    private TestRestTemplate restTemplate;

    @Autowired
    private MessageQueueBuilder messageQueueBuilder;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws Exception {
        standIn = new BrokerStandIn().start(0);
        // A new directory for each run keeps retry records from an earlier run out of these tests.
        String rocksdbPath = Files.createTempDirectory("mq-rocksdb").toString();
        registry.add("stand-in.port", standIn::getPort);
        registry.add("htp.rocksdb-path", () -> rocksdbPath);
    }

    @Test
    void sendMessageReachesTheConsumer(CapturedOutput output) throws Exception {
        assertEquals("success", restTemplate.getForObject("/sendMessage?message=m1", String.class));
        // Waits until the captured stdout shows the consumer's line for m1 before sending m2.
        await(() -> output.getOut().contains("队列消息接受: m1"));
        assertEquals("success", restTemplate.getForObject("/sendMessage?message=m2", String.class));
        await(() -> output.getOut().contains("队列消息接受: m2"));
    }

    @Test
    void failedMessageIsStoredAndASucceedingRetryDeletesIt() throws Exception {
        MessageConsumerQueue consumerQueue = messageQueueBuilder.buildConsumer(new ConsumerQueueDefine()
                .setExchangeName("qcu1").setQueueName("lqretry").setExchangeType(ExchangeType.DIRECT).setRoutingKey("test")
                .setRetry(true));
        AtomicInteger calls = new AtomicInteger();
        // Fails only the first delivery, so the first attempt is stored for retry and the retry
        // itself succeeds.
        consumerQueue.setMessageQueueConsumer(messageBody -> {
            if (calls.incrementAndGet() == 1) {
                throw new IllegalStateException("first delivery fails");
            }
        });
        // The consumer is started before the producer sends r1.
        consumerQueue.work();
        MessageProducerQueue producerQueue = messageQueueBuilder.buildProducer(new ProducerQueueDefine()
                .setExchangeName("qcu1").setQueueName("lqretry").setExchangeType(ExchangeType.DIRECT).setRoutingKey("test"));
        try {
            producerQueue.sendMessage("r1");

            String cfName = "lqretry.retry";
            await(() -> !RocksDBUtil.getAllKey(cfName).isEmpty());
            List<String> keys = RocksDBUtil.getAllKey(cfName);
            assertEquals(1, keys.size());
            // The test expects one key made of digits, a colon and 3, the define's default
            // retryNum; the actual key is shown in the failure message.
            assertTrue(keys.get(0).matches("\\d+:3"), keys.get(0));
            assertEquals("r1", RocksDBUtil.get(cfName, keys.get(0)));

            // one retry pass: the scheduled task is run now instead of after its one-minute delay
            ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) ReflectionTestUtils.getField(consumerQueue, "scheduledThreadPoolExecutor");
            // Takes the head of the executor's queue as the retry pass and removes it, so the
            // executor does not run it a second time later.
            Runnable retryPass = executor.getQueue().peek();
            executor.remove(retryPass);
            retryPass.run();

            // Two calls: the failed first delivery and the retry.
            assertEquals(2, calls.get());
            // A retry that succeeds must leave the family empty.
            assertTrue(RocksDBUtil.getAllKey(cfName).isEmpty());
        } finally {
            ((DisposableBean) producerQueue).destroy();
            ((DisposableBean) consumerQueue).destroy();
        }
        // destroy on the consumer must shut its executor down.
        assertTrue(((ScheduledThreadPoolExecutor) ReflectionTestUtils.getField(consumerQueue, "scheduledThreadPoolExecutor")).isShutdown());
    }

    @Test
    void failuresInTheSameMillisecondAreAllStored() throws Exception {
        MessageConsumerQueue consumerQueue = messageQueueBuilder.buildConsumer(new ConsumerQueueDefine()
                .setExchangeName("qcu1").setQueueName("lqburst").setExchangeType(ExchangeType.DIRECT).setRoutingKey("burst")
                .setRetry(true));
        try {
            // back to back, as when a batch of messages fails; many of these fall in one millisecond
            for (int i = 0; i < 50; i++) {
                // Calls the private storeRetry directly, without the broker, 50 times in a tight
                // loop.
                ReflectionTestUtils.invokeMethod(consumerQueue, "storeRetry", new IllegalStateException("fails"), "b" + i);
            }
            // Fewer than 50 keys would mean two stores used the same key, so that one overwrote
            // the other.
            assertEquals(50, RocksDBUtil.getAllKey("lqburst.retry").size());
        } finally {
            ((DisposableBean) consumerQueue).destroy();
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for at most 30 s; an exception thrown by the condition fails the test
        // at once.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(100);
        }
    }
}
