/*
 * Implements the sendTestMessage subcommand. execute configures a DefaultHTPAdmin from the command
 * line and calls sendTestMessage once, with the required namespace, topic and body and an optional
 * cluster name. It prints the outcome and shuts the admin down in finally.
 */
package com.pelbevia.client.tools.command.message;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.SendStatus;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class SendTestMessageCommand implements SubCommand {

    @Override
    public String commandName() {
        return "sendTestMessage";
    }

    @Override
    public String commandDesc() {
        return "send a test message to the topic.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // t, d and m are required, so commons-cli rejects a command line missing any of them
        // before execute runs; c may be omitted and is then passed as null.
        Option opt = new Option("t", "topic", true, "topic name");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("d", "namespace", true, "the namespace to which the topic belongs");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("m", "messageBody", true, "message Body");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("c", "clusterName", true, "the broker under which cluster to send the message");
        opt.setRequired(false);
        options.addOption(opt);

        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException,
            TLQClientException {

        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            // Supplying -p sets the username to admin as well as the password.
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(commandLine.getOptionValue('n').trim());
        try {
            String topicName = commandLine.getOptionValue('t').trim();
            String nameSpace = commandLine.getOptionValue('d').trim();
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            // The body is trimmed, so -m " hi " is sent as hi.
            String body = commandLine.getOptionValue("m").trim();

            SendResult sendResult = defaultHtpAdminExt.sendTestMessage(nameSpace, topicName, body, clusterName);
            // Only SEND_OK and SEND_FAILED print anything; a null result or any other status ends
            // the command without output.
            if (sendResult != null && sendResult.getSendStatus() == SendStatus.SEND_OK) {
                System.out.println("The message was sent successfully with the result: " + sendResult);
            }
            if (sendResult != null && sendResult.getSendStatus() == SendStatus.SEND_FAILED) {
                System.out.println("The message failed to be sent with the result: " + sendResult);
            }
        } catch (Exception e) {
            // Every exception from the send, TLQClientException included, is wrapped in
            // SubCommandException, and finally shuts the admin down either way.
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }
}
