package com.pelbevia.client.trace;

import com.pelbevia.client.StandInTopics;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.htp.consumer.HTPPullConsumer;
import com.pelbevia.client.htp.producer.HtpProducer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.tools.command.HTPAdminStartup;
import com.pelbevia.stub.BrokerStandIn;
import com.pelbevia.stub.TraceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Message trace against the broker stand-in and its trace store: the name server's config
 * (command 17) names the store; a traced producer and pull consumer post their records there, and
 * the trace query commands read a message's records back.
 */
class TraceJobTest {

    private static final String DOMAIN = "traceDomain";
    private static final String TOPIC = "traceTopic";

    private BrokerStandIn standIn;
    private TraceStore traceStore;
    private String nameServer;

    @BeforeEach
    void start() throws Exception {
        standIn = new BrokerStandIn().start(0);
        traceStore = new TraceStore().start(0);
        // Only the store's address is set here, so tracing stays off unless a test turns it on.
        standIn.setNameServerConfig("msg_trace.server_addr", traceStore.getAddress());
        nameServer = "tcp://" + standIn.getAddress();
        StandInTopics.create(nameServer, DOMAIN, TOPIC);
    }

    @AfterEach
    void stop() {
        traceStore.shutdown();
        standIn.shutdown();
    }

    @Test
    void tracedSendAndPullAreReadBackByMessageId() throws Exception {
        // Tracing is enabled before sendAndPull creates its clients.
        standIn.setNameServerConfig("msg_trace.enable", "1");
        String msgId = sendAndPull();

        String trace = run("queryMsgTrace", "-a", traceStore.getAddress(), "-i", msgId);
        // One record comes from the send and one from the pull; they are sorted because the print
        // order is not fixed.
        assertEquals(Arrays.asList("client_pub", "client_sub_after"), sorted(field(trace, "traceType")));
        // Both records carry the id of the one message sent.
        assertEquals(Arrays.asList(msgId, msgId), field(trace, "msgId"));

        // Found through the name server, the trace must show the same types and times as the
        // direct query.
        String auto = run("queryMsgTraceAuto", "-n", nameServer, "-i", msgId);
        assertEquals(field(trace, "traceType"), field(auto, "traceType"), auto);
        assertEquals(field(trace, "_time"), field(auto, "_time"), auto);
    }

    @Test
    void nothingIsPostedWhileTracingIsNotEnabled() throws Exception {
        // msg_trace.enable is never set here, so the store holds nothing for this message.
        String msgId = sendAndPull();

        String trace = run("queryMsgTrace", "-a", traceStore.getAddress(), "-i", msgId);
        assertTrue(trace.contains("message [" + msgId + "] has no trace record"), trace);
    }

    @Test
    void aTraceServerThatNeverAnswersDoesNotHoldUpTheStart() throws Exception {
        // The socket accepts connections but never reads or answers, so the producer's start must
        // not wait on the trace server; assertTimeoutPreemptively aborts it after 30 seconds.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName(BrokerStandIn.HOST))) {
            standIn.setNameServerConfig("msg_trace.enable", "1");
            standIn.setNameServerConfig("msg_trace.server_addr", "http://" + BrokerStandIn.HOST + ":" + silent.getLocalPort());
            HtpProducer producer = new HtpProducer(nameServer, DOMAIN, TOPIC);
            try {
                assertTimeoutPreemptively(Duration.ofSeconds(30), producer::start);
            } finally {
                // The producer is shut down even if start timed out.
                producer.shutdown();
            }
        }
    }

    /** Sends one message, pulls it, and shuts both down (which delivers their queued trace records); its id. */
    private String sendAndPull() throws Exception {
        HtpProducer producer = new HtpProducer(nameServer, DOMAIN, TOPIC);
        HTPPullConsumer consumer = new HTPPullConsumer(nameServer, DOMAIN);
        try {
            producer.start();
            Message message = new Message(TOPIC, "traced".getBytes(StandardCharsets.UTF_8));
            producer.send(message);
            consumer.setConsumerGroup("traceGroup");
            consumer.subscribe(TOPIC);
            consumer.start();
            PullResult pulled = consumer.pull(32);
            // The pulled message is the one just sent, so its id is the one to look up.
            assertEquals(message.getMsgId(), pulled.getMsgFoundList().get(0).getMsgId());
            return message.getMsgId();
        } finally {
            // Runs in finally so the trace records are delivered even when the pull check fails.
            consumer.shutdown();
            producer.shutdown();
        }
    }

    /** The values of the field in the printed records, in print order. */
    private static List<String> field(String printed, String name) {
        List<String> values = new ArrayList<>();
        // MULTILINE makes ^ and $ match at each line, so a line "#traceType: client_pub" yields
        // client_pub.
        Matcher matcher = Pattern.compile("^#" + name + ":\\s+(\\S+)$", Pattern.MULTILINE).matcher(printed);
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        return values;
    }

    private static List<String> sorted(List<String> values) {
        // Sorts the given list in place and returns it.
        Collections.sort(values);
        return values;
    }

    /**
     * Captures only System.out while the command runs, and restores it in finally.
     */
    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            HTPAdminStartup.main0(args, null);
        } finally {
            System.setOut(out);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
