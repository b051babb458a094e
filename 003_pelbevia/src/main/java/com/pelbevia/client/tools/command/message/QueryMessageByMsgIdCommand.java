/*
 * Fetches one message by its server message id through a DefaultHTPAdmin client and prints its
 * main fields, one labelled line each. The client gets its local address, optional admin
 * credentials and name server, is started, is asked once, and is shut down in the finally block on
 * every path. A failed result and a missing message each print one line and end the command
 * without error.
 */
package com.pelbevia.client.tools.command.message;

import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.utils.DateUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import java.nio.charset.StandardCharsets;

/**
 * Looks up one message by its server message id, which names the cluster and broker that store
 * it, and prints the message.
 */
public class QueryMessageByMsgIdCommand implements SubCommand {

    @Override
    public String commandName() {
        return "queryMessageById";
    }

    @Override
    public String commandDesc() {
        return "query message by server message id.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        Option opt = new Option("i", "msgId", true,
                "server message id.eg:'clusterName@brokerName@raftTerm@raftEntryIndex@entryMsgOffset'");
        // The id is required and is passed on as given after trimming; its shape is shown only in
        // the help text.
        opt.setRequired(true);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException,
            TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        // Trimmed without a presence check, so -n must be on the line.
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
            // The admin picks the broker named in the id itself.
            AdminResult result = defaultHtpAdminExt.queryMsgByServerMsgId(msgId);
            // The failure result is printed with its details and the command returns normally.
            if (!result.isSuccess()) {
                System.out.printf("query message [%s] fail.msg:%s%n", msgId, result);
                return;
            }
            // A successful result with null data is reported as not found instead of failing on
            // the field reads below.
            MessageExt msg = (MessageExt) result.getData();
            if (msg == null) {
                System.out.printf("message [%s] not found.%n", msgId);
                return;
            }
            // Labels are left-aligned in a 16-character column.
            System.out.printf("%-16s %s%n", "#ServerMsgId:", msgId);
            System.out.printf("%-16s %s%n", "#MsgId:", msg.getMsgId());
            System.out.printf("%-16s %s%n", "#Tag:", msg.getSystemProperties().getTag());
            // The user attribute is printed when isBlank does not report it blank; otherwise
            // getAttr is printed instead.
            System.out.printf("%-16s %s%n", "#Attr:",
                    UtilAll.isBlank(msg.getUserAttr()) ? msg.getAttr() : msg.getUserAttr());
            // The send time is kept in seconds.
            System.out.printf("%-16s %s%n", "#SendTime:",
                    msg.getTime() == 0 ? 0 : DateUtil.longToStringDate(msg.getTime() * 1000L));
            // Prints the consume queue offset taken from the message's offset holder.
            System.out.printf("%-16s %s%n", "#Offset:", msg.getOffset().getConsumequeueOffset());
            // Size counts body bytes, not characters: a character that takes two bytes in UTF-8
            // adds 2.
            System.out.printf("%-16s %s%n", "#Size:", msg.getBody().length);
            // The body is decoded as UTF-8; bytes that are not valid UTF-8 show as replacement
            // characters.
            System.out.printf("%-16s %s%n", "#Body:", new String(msg.getBody(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Response code 400 prints a failure result and ends normally; any other exception is
            // wrapped in SubCommandException.
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
                return;
            }
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            // Runs after the early returns too.
            defaultHtpAdminExt.shutdown();
        }
    }
}
