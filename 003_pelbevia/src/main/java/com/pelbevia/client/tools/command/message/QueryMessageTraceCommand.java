package com.pelbevia.client.tools.command.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Prints the trace records of one message, read from the trace server the trace dispatcher
 * writes to. The server answers GET {@code <addr>/select?msgId=<id>} with the matching records,
 * one JSON object per line, as they were inserted through {@code /insert/jsonline}.
 */
public class QueryMessageTraceCommand implements SubCommand {
    private static final String SELECT_PATH = "/select?msgId=";
    /**
     * Applied to the connect and to each read on its own, so a slow stream can take longer than
     * this in total.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    @Override
    public String commandName() {
        return "queryMsgTrace";
    }

    @Override
    public String commandDesc() {
        return "query message trace from the trace server.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // The trace server is asked directly, so the common options (the name server among them)
        // are not used.
        options = new Options();
        Option opt = new Option("h", "help", false, "Print help");
        opt.setRequired(false);
        options.addOption(opt);
        opt = new Option("a", "traceAddr", true, "trace server address, eg: 'http://127.0.0.1:9428'");
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("i", "msgId", true, "message id");
        opt.setRequired(true);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException {
        // Trimmed because URI.create rejects a leading or trailing space.
        String traceAddr = commandLine.getOptionValue('a').trim();
        String msgId = commandLine.getOptionValue('i').trim();
        try {
            // URI, network and JSON errors all surface here and end the command as a failure.
            printTrace(traceAddr, msgId);
        } catch (Exception e) {
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        }
    }

    /**
     * Reads the trace records of msgId from the trace server at traceAddr and prints each record
     * field by field, in the order the record holds them.
     */
    static void printTrace(String traceAddr, String msgId) throws IOException {
        // The id is URL-encoded so characters such as '&' cannot split the query; a space becomes
        // '+'.
        String url = URI.create(traceAddr).resolve(SELECT_PATH
                + URLEncoder.encode(msgId, StandardCharsets.UTF_8.name())).toString();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int responseCode = connection.getResponseCode();
            // The body is not read for a non-2xx answer. The finally below still disconnects.
            if (responseCode < 200 || responseCode >= 300) {
                System.out.printf("query message [%s] trace from %s fail. Response code: %d%n", msgId, traceAddr, responseCode);
                return;
            }
            int count = 0;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Blank lines are skipped and not counted as records.
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    // OrderedField keeps the keys in the order of the line. A malformed line
                    // throws, and the lines after it are not printed.
                    JSONObject record = JSON.parseObject(line, Feature.OrderedField);
                    for (Map.Entry<String, Object> field : record.entrySet()) {
                        // The key, with '#' and ':', is padded to 20 characters; a longer key
                        // pushes its value right.
                        System.out.printf("%-20s %s%n", "#" + field.getKey() + ":", field.getValue());
                    }
                    System.out.println("-----------------------------------------------------");
                    count++;
                }
            }
            // This also covers a 2xx answer with an empty body.
            if (count == 0) {
                System.out.printf("message [%s] has no trace record in %s%n", msgId, traceAddr);
            }
        } finally {
            connection.disconnect();
        }
    }
}
