package com.pelbevia.client.factory;

import com.pelbevia.client.admin.AdminExtInner;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.MixAll;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.trace.AsyncTraceDispatcher;
import com.pelbevia.client.trace.TraceBean;
import com.pelbevia.client.trace.TraceContext;
import com.pelbevia.client.trace.TraceDispatcher;
import com.pelbevia.client.trace.TraceType;
import com.pelbevia.client.utils.DateUtil;
import com.pelbevia.client.utils.Validators;
import com.pelbevia.client.utils.VersionUtils;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rules of the client instance and of the common helpers that the jobs and the command line rest
 * on; no server is needed.
 */
class ClientInstanceRulesTest {

    @Test
    void theClientIdIsTheConfiguredNumber() throws Exception {
        ClientConfig config = new ClientConfig();
        config.setNamesrvAddr("tcp://127.0.0.1:9876");
        TLQClientInstance instance = new TLQClientInstance(config, 0, config.buildMQClientId(), null,
                ClientRegisterType.MANAGER, 1L);
        assertEquals(config.getClientId(), instance.getClientId());
        assertDoesNotThrow(() -> Validators.checkClientId(instance.getClientId()));
        assertEquals("127.0.0.1:9876", instance.getChooseNamesrv());
    }

    @Test
    void aMemberNameRegistersOnce() throws Exception {
        ClientConfig config = new ClientConfig();
        config.setNamesrvAddr("tcp://127.0.0.1:9876");
        TLQClientInstance instance = new TLQClientInstance(config, 0, config.buildMQClientId(), null,
                ClientRegisterType.MANAGER, 1L);
        AdminExtInner admin = new AdminExtInner() { };
        assertTrue(instance.registerAdmin("admin", admin));
        assertFalse(instance.registerAdmin("admin", admin));
        instance.unregisterAdmin("admin");
        assertTrue(instance.registerAdmin("admin", admin));
    }

    @Test
    void datesPrintAsSecondsOfLocalTime() throws Exception {
        long now = System.currentTimeMillis();
        String printed = DateUtil.longToStringDate(now);
        assertEquals(now - now % 1000, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(printed).getTime());
    }

    @Test
    void theHeartbeatReportsTheProjectVersion() {
        assertEquals("2.0.2.2", VersionUtils.getVersion());
    }

    @Test
    void retryTopicAndOffsetFile(@TempDir Path dir) throws Exception {
        assertEquals("%RETRY%_g1", MixAll.getRetryTopic("g1"));
        String file = dir.resolve("offsets.json").toString();
        MixAll.string2File("first", file);
        MixAll.string2File("second", file);
        assertEquals("second", MixAll.file2String(file));
        assertEquals("first", MixAll.file2String(file + ".bak"));
    }

    @Test
    void traceRecordsArePostedAsJsonLines() throws Exception {
        ByteArrayOutputStream posted = new ByteArrayOutputStream();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/insert/jsonline", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    posted.write(buffer, 0, n);
                }
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            AsyncTraceDispatcher dispatcher = new AsyncTraceDispatcher("g1", TraceDispatcher.Type.CONSUME, 3000);
            dispatcher.start("http://127.0.0.1:" + server.getAddress().getPort() + "/insert/jsonline");
            TraceBean bean = new TraceBean();
            bean.setTopic("t1");
            bean.setMsgId("m1");
            TraceContext context = new TraceContext();
            context.setTraceType(TraceType.client_ack);
            context.setTraceBeans(Collections.singletonList(bean));
            dispatcher.append(context);
            dispatcher.shutdown();
        } finally {
            server.stop(0);
        }
        String line = new String(posted.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(line.endsWith("\n") && line.contains("\"_msg\":\"client_ack t1 m1\"") && line.contains("\"_time\":\""), line);
    }
}
