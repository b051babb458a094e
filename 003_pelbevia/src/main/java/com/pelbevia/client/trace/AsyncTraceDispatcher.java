/*
 * Buffers trace contexts in a bounded queue and has one daemon thread post them to traceUrl in
 * batches, as newline-separated JSON objects. Callers construct the dispatcher, call start once
 * with the URL, append from any thread, and finally call shutdown, which signals the worker and
 * waits up to the timeout. The queue and the volatile stopped flag are the state shared between
 * callers and the worker. After the flag is set, the worker keeps posting until the queue is
 * empty. A failed post is logged and its batch is dropped.
 */
package com.pelbevia.client.trace;

import com.alibaba.fastjson.JSON;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Queues trace records and posts them from one background thread, in batches, to the trace
 * server's insert URL that TraceUtils found. Each message of a record becomes one JSON line
 * carrying the record's fields, the message's fields, "_time" (RFC 3339) and "_msg".
 */
public class AsyncTraceDispatcher implements TraceDispatcher {
    private static final Logger log = LoggerFactory.getLogger(AsyncTraceDispatcher.class);
    /**
     * At most 2048 contexts wait; appends beyond that are dropped.
     */
    private static final int QUEUE_SIZE = 2048;
    /**
     * Counts contexts per post, not lines: each context adds one line per trace bean.
     */
    private static final int BATCH_SIZE = 100;

    private final String group;
    private final Type type;
    /**
     * Serves as the connect and read timeout of every post and as the shutdown wait.
     */
    private final int timeoutMillis;
    private final BlockingQueue<TraceContext> queue = new ArrayBlockingQueue<TraceContext>(QUEUE_SIZE);
    private volatile boolean stopped = false;
    /**
     * Written in start before the worker starts, which makes it visible to the worker thread.
     */
    private String traceUrl;
    private Thread worker;

    public AsyncTraceDispatcher(String group, Type type, int timeoutMillis) {
        this.group = group;
        this.type = type;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Must run before shutdown, which joins the worker created here.
     */
    public void start(String traceUrl) {
        this.traceUrl = traceUrl;
        this.worker = new Thread(this::run, "TraceDispatcher_" + group);
        // Daemon, so a worker still draining does not keep the JVM from exiting.
        this.worker.setDaemon(true);
        this.worker.start();
    }

    @Override
    public void append(TraceContext ctx) {
        // offer does not block, so append never waits on a slow trace server; when the queue is
        // full the new context is dropped with a warning.
        if (!queue.offer(ctx)) {
            log.warn("trace queue of group [{}] is full, a {} record is dropped", group, ctx.getTraceType());
        }
    }

    /**
     * Waits up to the timeout for the queued records to be posted.
     */
    @Override
    public void shutdown() {
        // Read by the worker's loop condition; set before the join so the loop ends once the queue
        // is empty.
        stopped = true;
        try {
            // Waits at most timeoutMillis, and without limit when it is 0; records still queued
            // after that are left to the daemon thread.
            worker.join(timeoutMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void run() {
        List<TraceContext> batch = new ArrayList<TraceContext>(BATCH_SIZE);
        // Keeps the worker running after shutdown until the queue is empty.
        while (!stopped || !queue.isEmpty()) {
            try {
                // The 100 ms poll lets an idle worker recheck stopped instead of blocking forever.
                TraceContext ctx = queue.poll(100, TimeUnit.MILLISECONDS);
                if (ctx == null) {
                    continue;
                }
                batch.add(ctx);
                // One polled context plus up to 99 drained ones: 250 queued contexts go out as
                // posts of 100, 100 and 50.
                queue.drainTo(batch, BATCH_SIZE - 1);
                post(toJsonLines(batch, type));
            } catch (InterruptedException e) {
                // An interrupted worker exits without posting what is still queued.
                return;
            } catch (Exception e) {
                // The catch runs before the finally block, so the log reports the failed batch's
                // size; the batch is not retried.
                log.warn("post {} trace records to [{}] fail", batch.size(), traceUrl, e);
            } finally {
                // Cleared on every path so the next iteration starts with an empty batch.
                batch.clear();
            }
        }
    }

    /**
     * Opens one connection per batch. A non-2xx answer is only logged, not thrown, so that batch
     * counts as done.
     */
    private void post(String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(traceUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            // The body is written and the stream closed before getResponseCode reads the answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                log.warn("trace server [{}] answered {}", traceUrl, code);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Emits one line per bean of each context: two contexts with 3 and 2 beans give 5 lines, each
     * ending in '\n', and an empty list gives "".
     */
    static String toJsonLines(List<TraceContext> contexts, Type type) {
        StringBuilder lines = new StringBuilder();
        for (TraceContext ctx : contexts) {
            for (TraceBean bean : ctx.getTraceBeans()) {
                // LinkedHashMap iterates keys in the order they are put here, with _time and _msg
                // first.
                Map<String, Object> line = new LinkedHashMap<String, Object>();
                // The trace time in epoch milliseconds becomes ISO-8601 UTC text ending in Z.
                line.put("_time", Instant.ofEpochMilli(ctx.getTraceTime()).toString());
                // Example: trace type T, topic t and message id m give "T t m".
                line.put("_msg", ctx.getTraceType() + " " + bean.getTopic() + " " + bean.getMsgId());
                // The same role for every line, taken from this dispatcher's Type.
                line.put("role", type.name());
                line.put("traceType", ctx.getTraceType());
                line.put("clusterName", ctx.getClusterName());
                line.put("namespace", ctx.getNamespace());
                line.put("groupName", ctx.getGroupName());
                line.put("clientId", ctx.getClientId());
                line.put("brokerName", ctx.getBrokerName());
                line.put("brokerAddr", ctx.getBrokerAddr());
                line.put("consumerMode", ctx.getConsumerMode());
                line.put("pullType", ctx.getPullType());
                line.put("dispatcherType", ctx.getDispatcherType());
                line.put("success", ctx.isSuccess());
                line.put("status", ctx.getStatus());
                line.put("requestId", ctx.getRequestId());
                line.put("costTime", ctx.getCostTime());
                line.put("topic", bean.getTopic());
                line.put("tag", bean.getTag());
                line.put("msgId", bean.getMsgId());
                line.put("serverMsgId", bean.getServerMsgId());
                line.put("msgSize", bean.getMsgSize());
                line.put("offset", bean.getOffset());
                line.put("raftIndex", bean.getRaftIndex());
                line.put("sendTime", bean.getSendTime());
                lines.append(JSON.toJSONString(line)).append('\n');
            }
        }
        return lines.toString();
    }
}
