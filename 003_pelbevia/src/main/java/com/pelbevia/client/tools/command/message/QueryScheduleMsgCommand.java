/*
 * Implements the queryScheduleMsg admin subcommand. execute loads the options into a
 * DefaultHTPAdmin, starts it and fetches the broker list, filtered by cluster when -c is given. It
 * then asks each available broker, or only the one named by -b, for scheduled messages, and exec
 * prints one table per broker. exec retargets the single shared admin before each query, so
 * brokers are queried one after another, and finally shuts the admin down whatever the outcome.
 */
package com.pelbevia.client.tools.command.message;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.body.ScheduleMsgInfo;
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

public class QueryScheduleMsgCommand implements SubCommand {

    @Override
    public String commandName() {
        return "queryScheduleMsg";
    }

    @Override
    public String commandDesc() {
        return "query scheduled messages.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        Option opt = new Option("t", "topic", true, "topic name");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("d", "namespace", true, "the namespace to which the topic belongs");
        opt.setRequired(false);
        options.addOption(opt);

        // c and b share one OptionGroup, so commons-cli rejects a command line that gives both;
        // the group is not required, and giving neither queries every available broker.
        OptionGroup optionGroup = new OptionGroup();

        opt = new Option("c", "clusterName", true, "query scheduleMSg to which cluster");
        optionGroup.addOption(opt);

        opt = new Option("b", "brokerAddr", true, "query scheduleMSg to which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);

        options.addOptionGroup(optionGroup);

        opt = new Option("s", "startTime", true,
                "query the start time of a scheduled message delivery time,time unit is milliseconds.eg:1717555157501");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("e", "endTime", true,
                "query the end time of a scheduled message delivery time,time unit is milliseconds.eg:1717555157501");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("u", "num", true, "The number of scheduled messages to be queried");
        opt.setRequired(false);
        options.addOption(opt);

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
            // Any -p value logs in with the fixed username admin; without -p no credentials are
            // set.
            String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
            if (password != null) {
                defaultHtpAdminExt.setUsername("admin");
                defaultHtpAdminExt.setPassword(password);
            }
            // n is read without a hasOption check, so if it is absent trim throws a
            // NullPointerException inside the try, which the catch wraps in SubCommandException.
            String nameserver = commandLine.getOptionValue('n').trim();
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            // Absent filters are passed on as they are: topic as an empty string, namespace as
            // null, and start time, end time and num as 0.
            String topicName = commandLine.hasOption('t') ? commandLine.getOptionValue('t').trim() : "";
            String nameSpace = commandLine.hasOption('d') ? commandLine.getOptionValue('d').trim() : null;
            // A non-numeric -s, -e or -u throws NumberFormatException before start is called, and
            // the catch wraps it; for example -u 10x fails while -u 10 is sent as 10.
            long startTime = commandLine.hasOption('s') ? Long.parseLong(commandLine.getOptionValue('s').trim()) : 0L;
            long endTime = commandLine.hasOption('e') ? Long.parseLong(commandLine.getOptionValue('e').trim()) : 0L;
            int num = commandLine.hasOption('u') ? Integer.parseInt(commandLine.getOptionValue("u").trim()) : 0;
            defaultHtpAdminExt.setNamesrvAddr(nameserver);
            defaultHtpAdminExt.start();

            List<String> brokerList = new ArrayList<>();
            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            // An empty list ends the command early, naming the cluster if -c was given and the
            // nameserver otherwise; finally still shuts the admin down.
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
                // Brokers whose status is anything but 1 are reported and skipped in both modes,
                // so a -b address of such a broker ends in the not-exist message below.
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                // With -b the loop only collects available addresses, so the named broker is
                // queried at most once, after the loop.
                if (brokerAddr != null) {
                    brokerList.add(raftBrokerAddr);
                } else {
                    exec(defaultHtpAdminExt, nameSpace, topicName, startTime, endTime, num, raftBrokerAddr);
                }
            }
            if (brokerAddr != null) {
                if (brokerList.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt, nameSpace, topicName, startTime, endTime, num, brokerAddr);
                } else {
                    System.out.printf("queryScheduledMsg from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n",
                            brokerAddr);
                }
            }
        } catch (Exception e) {
            // Only a TLQClientException with response code 400 is printed as a failed AdminResult
            // and swallowed; every other exception is rethrown as SubCommandException.
            if ((e instanceof TLQClientException) && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
            } else {
                throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
            }
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    private void exec(DefaultHTPAdmin defaultHtpAdminExt, String namespace, String topic, long startTime, long endTime,
            int num, String raftBrokerAddr)
            throws Exception {
        // setBrokerAddr retargets the shared admin, so it must come before the query; each call
        // overwrites the previous broker's address.
        defaultHtpAdminExt.setBrokerAddr(raftBrokerAddr);
        AdminResult query = defaultHtpAdminExt.queryScheduledMsg(namespace, topic, startTime, endTime, num);
        if (!query.isSuccess()) {
            System.out.printf("queryScheduledMsg to %s fail.msg:%s%n", raftBrokerAddr, query);
            return;
        }
        List<ScheduleMsgInfo> data = (List) query.getData();
        // An empty result prints nothing, not even the header; with several brokers, the header
        // repeats before each broker's rows.
        if (data.isEmpty()) {
            return;
        }
        System.out.printf("%-20s  %-20s  %-10s  %-10s  %-20s  %-20s  %-20s  %-10s %n",
                "#Namespace",
                "#TopicName",
                "#BodyLength",
                "#Tag",
                "#MsgId",
                "#SendTime",
                "#DeliveryTime",
                "#BrokerAddr");

        // sendTime is multiplied by 1000 before formatting (1717555157 becomes 1717555157000),
        // while deliveryTime is formatted unchanged; the %-Ns widths pad short values but never
        // cut long ones.
        data.forEach(msg -> System.out.printf("%-20s  %-20s  %-10s  %-10s  %-20s  %-20s  %-20s  %-10s %n",
                msg.getSourceNamespace(),
                msg.getSourceTopic(),
                new String(msg.getBody()).trim(),
                msg.getTag(),
                msg.getMsgId(),
                DateUtil.longToStringDate(msg.getSendTime() * 1000L),
                DateUtil.longToStringDate(msg.getDeliveryTime()),
                raftBrokerAddr));
    }
}
