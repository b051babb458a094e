/*
 * Implements the queryScheduleMsgCount admin subcommand, which prints per-topic statistics of
 * scheduled messages. execute loads the options into a DefaultHTPAdmin, starts it, fetches the
 * brokers (by cluster when -c is given) and passes each available broker, or only the -b broker,
 * to exec. exec points the shared admin at that broker and prints its statistics as a table. The
 * admin is shut down in finally on every path.
 */
package com.pelbevia.client.tools.command.message;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.body.ScheduleMsgStatistic;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.utils.DateUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

import java.util.ArrayList;
import java.util.List;

public class QueryScheduleMsgCountCommand implements SubCommand {

    @Override
    public String commandName() {
        return "queryScheduleMsgCount";
    }

    @Override
    public String commandDesc() {
        return "query the statistics of scheduled messages.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        Option opt = new Option("t", "topic", true, "topic name");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("d", "namespace", true, "the namespace to which the topic belongs");
        opt.setRequired(false);
        options.addOption(opt);

        // c and b are mutually exclusive through the group; when neither is given, every available
        // broker is asked.
        OptionGroup optionGroup = new OptionGroup();

        opt = new Option("c", "clusterName", true, "query scheduleMsg count to which cluster");
        optionGroup.addOption(opt);

        opt = new Option("b", "brokerAddr", true, "query scheduleMsg count to which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);

        options.addOptionGroup(optionGroup);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        try {
            String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
            if (localeAddr != null) {
                defaultHtpAdminExt.setClientIP(localeAddr);
            }
            // A -p value always pairs with the username admin.
            String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
            if (password != null) {
                defaultHtpAdminExt.setUsername("admin");
                defaultHtpAdminExt.setPassword(password);
            }
            // A missing n makes trim throw inside the try, and the catch wraps the error in
            // SubCommandException.
            String nameserver = commandLine.getOptionValue('n').trim();
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            // Without -t the topic is sent as an empty string, and without -d the namespace is
            // sent as null.
            String topicName = commandLine.hasOption('t') ? commandLine.getOptionValue('t').trim() : "";
            String nameSpace = commandLine.hasOption('d') ? commandLine.getOptionValue('d').trim() : null;
            defaultHtpAdminExt.setNamesrvAddr(nameserver);
            defaultHtpAdminExt.start();

            List<String> brokerList = new ArrayList<>();
            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            // When no brokers come back, the message names the cluster if one was given and the
            // nameserver otherwise.
            if (brokers.isEmpty()) {
                if (clusterName != null) {
                    System.out.printf("clusterName:[%s],no broker %n", clusterName);
                } else {
                    System.out.printf("nameserver:[%s],no broker %n", nameserver);
                }
                return;
            }
            for (BrokerClusterInfo broker : brokers) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // Any status other than 1 skips the broker, so it is neither queried nor offered
                // as a match for -b.
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                // In -b mode, addresses are only gathered here, and the lookup happens once after
                // the loop.
                if (brokerAddr != null) {
                    brokerList.add(raftBrokerAddr);
                } else {
                    exec(defaultHtpAdminExt, nameSpace, topicName, raftBrokerAddr);
                }
            }
            if (brokerAddr != null) {
                // The -b value must equal a reported address exactly; a trailing slash or
                // different host spelling counts as not existing.
                if (brokerList.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt, nameSpace, topicName, brokerAddr);
                } else {
                    System.out.printf("QueryScheduleMsgCount from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n",
                            brokerAddr);
                }
            }
        } catch (Exception e) {
            // A client error with response code 400 is shown as a failure result without failing
            // the command; anything else becomes SubCommandException.
            if ((e instanceof TLQClientException) && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
            } else {
                throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
            }
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    private void exec(DefaultHTPAdmin defaultHtpAdminExt, String namespace, String topic, String raftBrokerAddr)
            throws Exception {
        // Must precede statisticsScheduledMessage, because the admin sends to whichever broker
        // address was set last.
        defaultHtpAdminExt.setBrokerAddr(raftBrokerAddr);
        AdminResult count = defaultHtpAdminExt.statisticsScheduledMessage(namespace, topic);
        if (!count.isSuccess()) {
            System.out.printf("QueryScheduleMsgCount to %s fail.msg:%s%n", raftBrokerAddr, count);
            return;
        }
        List<ScheduleMsgStatistic> data = (List) count.getData();
        // No statistics means no output for this broker, header included.
        if (data.isEmpty()) {
            return;
        }
        System.out.printf("%-16s  %-16s  %-16s %-10s %-10s %-20s %-10s %n",
                "#Namespace",
                "#TopicName",
                "#MsgNum",
                "#DeliveredNum",
                "#FailNum",
                "#MaxTime",
                "#BrokerAddr");

        // getMaxTime goes to DateUtil unscaled, and the counts print through %s, padded to their
        // widths but never truncated.
        data.forEach(msg -> System.out.printf("%-16s  %-16s  %-16s %-10s %-10s %-20s %-10s %n",
                msg.getNamespace(),
                msg.getTopic(),
                msg.getMsgNum(),
                msg.getDeliveredNum(),
                msg.getFailedNum(),
                DateUtil.longToStringDate(msg.getMaxTime()),
                raftBrokerAddr));
    }
}
