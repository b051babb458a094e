/*
 * Stands in for the product's message trace server (see BrokerStandIn): an HTTP store on
 * 127.0.0.1. POST /insert/jsonline takes trace records, one JSON object per line, and keeps each
 * line as it came; GET /select?msgId=<id> answers the kept lines whose "msgId" is the id, one per
 * line, in the order they came. All state is in memory.
 */
package com.pelbevia.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TraceStore {

    /** Every kept line with the msgId it names. */
    private final List<String[]> records = new ArrayList<>();
    private HttpServer server;

    /** Listens on 127.0.0.1 at the port, 0 for a free one. */
    public TraceStore start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(BrokerStandIn.HOST, port), 0);
        server.createContext("/insert/jsonline", this::insert);
        server.createContext("/select", this::select);
        server.start();
        return this;
    }

    public void shutdown() {
        server.stop(0);
    }

    /** "http://127.0.0.1:port", the trace address clients are given. */
    public String getAddress() {
        return "http://" + BrokerStandIn.HOST + ":" + server.getAddress().getPort();
    }

    /** Keeps every non-blank line of the body; a line that is no JSON object refuses the whole body. */
    private void insert(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, HttpURLConnection.HTTP_BAD_METHOD, "");
            return;
        }
        List<String[]> lines = new ArrayList<>();
        try {
            for (String line : read(exchange.getRequestBody()).split("\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(new String[]{line, JSON.parseObject(line).getString("msgId")});
                }
            }
        } catch (JSONException | ClassCastException e) {
            answer(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "not one JSON object per line\n");
            return;
        }
        synchronized (records) {
            records.addAll(lines);
        }
        answer(exchange, HttpURLConnection.HTTP_NO_CONTENT, "");
    }

    private void select(HttpExchange exchange) throws IOException {
        String msgId = parameter(exchange.getRequestURI().getRawQuery(), "msgId");
        if (!"GET".equals(exchange.getRequestMethod()) || msgId == null) {
            answer(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "GET /select?msgId=<id>\n");
            return;
        }
        StringBuilder found = new StringBuilder();
        synchronized (records) {
            for (String[] record : records) {
                if (msgId.equals(record[1])) {
                    found.append(record[0]).append('\n');
                }
            }
        }
        answer(exchange, HttpURLConnection.HTTP_OK, found.toString());
    }

    /** The URL-decoded value of the query's parameter, null when it has none. */
    private static String parameter(String rawQuery, String name) throws UnsupportedEncodingException {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8.name());
                }
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
