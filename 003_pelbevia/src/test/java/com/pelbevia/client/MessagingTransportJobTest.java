package com.pelbevia.client;

import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.impl.TLQPullConsumer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.TLQProducer;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.tls.TlsSystemConfig;
import com.pelbevia.stub.BrokerStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The stand-in's other listeners: a send over UDP on the TCP port, and a send and a pull over TCP
 * speaking TLS when the stand-in is started with a certificate and key.
 */
class MessagingTransportJobTest {

    private static final String DOMAIN = "transportDomain";
    private static final String TOPIC = "transportTopic";

    private BrokerStandIn standIn;
    private final List<Runnable> shutdowns = new ArrayList<>();

    @AfterEach
    void stop() {
        shutdowns.forEach(Runnable::run);
        standIn.shutdown();
        // These are static fields, so they are put back after every test.
        TlsSystemConfig.tlsEnable = false;
        TlsSystemConfig.tlsTrustCertPath = null;
    }

    @Test
    void messagesSentOverUdpRightBeforeShutdownAreAllPulled() throws Exception {
        standIn = new BrokerStandIn().start(0);
        // The topic is created over TCP; only the sends below go over UDP.
        StandInTopics.create("tcp://" + standIn.getAddress(), DOMAIN, TOPIC);
        // Twenty sends, and sendAndPull shuts the producer down right after them; every one of
        // them must still come back.
        assertEquals(Collections.nCopies(20, "over udp"), sendAndPull("udp://" + standIn.getAddress(), "over udp", 20));
    }

    @Test
    void sendAndPullSucceedOverTls(@TempDir Path dir) throws Exception {
        File[] certificateAndKey = selfSignedCertificate(dir);
        standIn = new BrokerStandIn().start(0, certificateAndKey[0], certificateAndKey[1]);
        // Enabled before the first connection, so the topic creation below already speaks TLS.
        TlsSystemConfig.tlsEnable = true;
        // the server is verified by default: its certificate must be given as the trusted one
        assertThrows(RemotingException.class, () -> StandInTopics.create("tcp://" + standIn.getAddress(), DOMAIN, TOPIC));
        TlsSystemConfig.tlsTrustCertPath = certificateAndKey[0].getPath();
        StandInTopics.create("tcp://" + standIn.getAddress(), DOMAIN, TOPIC);
        assertEquals(Collections.singletonList("over tls"), sendAndPull("tcp://" + standIn.getAddress(), "over tls", 1));
    }

    /**
     * Sends the body count times through the name server address given, shuts the producer down at
     * once and pulls over TCP until all came or 5 s passed (a pull over UDP the client refuses).
     */
    private List<String> sendAndPull(String producerNameServer, String body, int count) throws Exception {
        TLQProducer producer = new TLQProducer("transportProducerGroup");
        shutdowns.add(producer::shutdown);
        producer.setNamesrvAddr(producerNameServer);
        producer.setDomain(DOMAIN);
        producer.start();
        for (int i = 0; i < count; i++) {
            producer.send(new Message(TOPIC, body.getBytes(StandardCharsets.UTF_8)));
        }
        // Shut down right after sending, so a message the producer had not finished sending would
        // be missing from the result.
        producer.shutdown();

        TLQPullConsumer consumer = new TLQPullConsumer("transportGroup");
        shutdowns.add(consumer::shutdown);
        consumer.setNamesrvAddr("tcp://" + standIn.getAddress());
        consumer.setDomain(DOMAIN);
        consumer.subscribe(TOPIC);
        consumer.start();
        List<String> bodies = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 5000;
        // Pulls back to back without sleeping; on timeout it returns what it has, and the
        // shortfall shows in the caller's assertEquals.
        while (bodies.size() < count && System.currentTimeMillis() < deadline) {
            PullResult result = consumer.pullMessage(PullType.PullContinue, 0, 32);
            if (result.getPullStatus() == PullStatus.FOUND) {
                result.getMsgFoundList().forEach(m -> bodies.add(new String(m.getBody(), StandardCharsets.UTF_8)));
            }
        }
        return bodies;
    }

    /** A self-signed certificate and its private key as PEM files, made with the JDK's keytool. */
    private static File[] selfSignedCertificate(Path dir) throws Exception {
        File keyStore = dir.resolve("standin.p12").toFile();
        // Must match the -storepass and -keypass values given to keytool.
        char[] password = "standin".toCharArray();
        // Runs keytool from the running JDK; -validity 1 makes the certificate valid for one day,
        // and the keystore is PKCS12.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "1",
                "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", "standin", "-keypass", "standin").inheritIO().start();
        // Waits up to 60 s; if the wait times out, the && skips exitValue and the assertion fails.
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore.toPath())) {
            store.load(in, password);
        }
        // Both entries are read back from the PKCS12 store under the alias keytool was given; the
        // private key's encoding is PKCS#8, which fits the PRIVATE KEY label.
        File certificate = pem(dir.resolve("standin.crt"), "CERTIFICATE", store.getCertificate("standin").getEncoded());
        File key = pem(dir.resolve("standin.key"), "PRIVATE KEY", store.getKey("standin", password).getEncoded());
        return new File[] {certificate, key};
    }

    private static File pem(Path file, String type, byte[] der) throws Exception {
        // The MIME encoder breaks the Base64 text into 64-character lines separated by \n, between
        // the BEGIN and END lines that PEM requires.
        String text = "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
        // Files.write returns the path it wrote, turned here into a File.
        return Files.write(file, text.getBytes(StandardCharsets.US_ASCII)).toFile();
    }
}
