/*
 * Finds the trace server address in the name server's config and prints the message's trace
 * records through QueryMessageTraceCommand.printTrace. A DefaultHTPAdmin client is set up and
 * started only to read that config. It is shut down in the finally block on every path, after the
 * trace query as well. A failed config query, or a config with neither address set, prints one
 * line and ends the command without error.
 */
package com.pelbevia.client.tools.command.message;

import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import java.util.Properties;

/**
 * Prints the trace records of one message from the trace server that the name server's config
 * names, the client address first and the server address when the client one is blank, as the
 * trace dispatcher picks them.
 */
public class QueryMessageTraceAutoCommand implements SubCommand {

    @Override
    public String commandName() {
        return "queryMsgTraceAuto";
    }

    @Override
    public String commandDesc() {
        return "query message trace from the trace server configured in the nameserver.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // Options are added to the given set rather than a new one, so the common -n, -l and -p
        // stay available; -n is needed here to reach the config.
        Option opt = new Option("i", "msgId", true, "message id");
        opt.setRequired(true);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException,
            TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        // Trimmed without a presence check, so -n must be given.
        String nameserver = commandLine.getOptionValue('n').trim();
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            // A password switches the client to the fixed admin account; without -p no credentials
            // are set.
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            String msgId = commandLine.getOptionValue('i').trim();
            defaultHtpAdminExt.start();
            // The config's data is cast to Properties below.
            AdminResult config = defaultHtpAdminExt.queryNameserverConfig();
            if (!config.isSuccess()) {
                System.out.printf("query nameserver config from %s fail.msg:%s%n", nameserver, config);
                return;
            }
            Properties properties = (Properties) config.getData();
            String traceAddr = properties.getProperty("msg_trace.client_addr");
            if (UtilAll.isBlank(traceAddr)) {
                traceAddr = properties.getProperty("msg_trace.server_addr");
            }
            // Neither key set to a non-blank value prints a notice and ends normally.
            if (UtilAll.isBlank(traceAddr)) {
                System.out.printf("no message trace address is configured in nameserver [%s]%n", nameserver);
                return;
            }
            QueryMessageTraceCommand.printTrace(traceAddr.trim(), msgId);
        } catch (Exception e) {
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
                return;
            }
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            // Runs after printTrace as well as after the early returns.
            defaultHtpAdminExt.shutdown();
        }
    }
}
