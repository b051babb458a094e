/*
 * Counts messages stored on brokers, either on every online broker the name server lists or on one
 * chosen with -b. The count can be narrowed to a namespace and a comma-separated topic list, and
 * buildCommandlineOptions declares all three filters as optional. execute configures and starts
 * one admin client, walks the broker list and calls exec for each target broker. exec repoints the
 * shared client with setBrokerAddr, asks for statistics and prints one of three tables, chosen by
 * which filters were given. execute's finally block shuts the client down whatever the outcome.
 */
package com.pelbevia.client.tools.command.message;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.body.MsgStatisticInfo;
import com.pelbevia.client.remoting.body.MsgTopicInfo;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.tools.util.ServerUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueryMessageCountCommand implements SubCommand{
    @Override
    public String commandName() {
        return "queryMessageCount";
    }

    @Override
    public String commandDesc() {
        return "query message count from broker.When multiple topics are available, remain unified under the namespace";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        Option opt;

        opt = new Option("t", "topic", true, "topic name,multiple topics are separated by commas.eg:'topic1,topic2'");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("d", "namespace", true, "topic to which namespace");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("b", "brokerAddr", true, "query message count to which broker.eg: 'tcp://127.0.0.1:9817'");
        opt.setRequired(false);
        options.addOption(opt);

        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String nameserver = commandLine.getOptionValue('n').trim();
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            // Any of the three filters may be null. Null values are passed on to exec, which picks
            // its output layout from them.
            String topic = commandLine.hasOption('t') ? commandLine.getOptionValue('t').trim() : null;
            String nameSpace = commandLine.hasOption('d') ? commandLine.getOptionValue('d').trim() : null;
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            defaultHtpAdminExt.start();
            // null asks for the brokers of the whole name server; this command has no cluster
            // option.
            List<BrokerClusterInfo> topicPublishInfo = defaultHtpAdminExt.fetchBrokerListOrByClusterName(null);
            if (topicPublishInfo.isEmpty()) {
                System.out.printf("nameserver:[%s],no broker %n", nameserver);
                return;
            }
            List<String> brokerList = new ArrayList<>();
            for (BrokerClusterInfo broker : topicPublishInfo) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // Only status 1 counts as online. Other brokers are reported and skipped, even one
                // given with -b.
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }

                // With -b set, online addresses are only collected here. exec then runs once after
                // the loop, and only if the given address equals one of them exactly as a string.
                if (brokerAddr != null) {
                    brokerList.add(raftBrokerAddr);
                    continue;
                }

                exec(defaultHtpAdminExt, topic, nameSpace, raftBrokerAddr);
            }
            if (brokerAddr != null) {
                if(brokerList.contains(brokerAddr)){
                    exec(defaultHtpAdminExt, topic, nameSpace, brokerAddr);
                }else{
                    System.out.printf("resetConsumerGroupProgress from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }

        } catch (Exception e) {
            // A count failure on one broker is printed inside exec and the loop moves on. An
            // exception, by contrast, skips the remaining brokers and is rethrown wrapped.
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    public void exec(DefaultHTPAdmin defaultHtpAdminExt,String topic,String nameSpace,String brokerAddr) throws Exception {
        // statisticsMessage takes no address, so the broker set here on the shared client decides
        // where the query goes.
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);
        // The topic string is split on commas without trimming. 'topic1,topic2' becomes [topic1,
        // topic2], while 'topic1, topic2' keeps a leading space on the second name. With no -t the
        // list is null.
        AdminResult msg = defaultHtpAdminExt.statisticsMessage(
                nameSpace, topic != null ? Arrays.asList(topic.split(",")) : null);
        if (!msg.isSuccess()) {
            System.out.printf("query messages from %s fail.msg:%s%n", brokerAddr, msg);
            return;
        }
        MsgStatisticInfo data = (MsgStatisticInfo) msg.getData();

        // A null or empty namespace with no topic prints only the broker's total message count. A
        // missing namespace with topics given falls through to the per-topic table below.
        if (nameSpace == null || "".equals(nameSpace) ) {
            if (topic == null || topic.isEmpty()) {
                System.out.printf("%-32s %-32s %n",
                        "#TotalMsgNum",
                        "#BrokerAddr"
                );
                System.out.printf("%-32s %-32s %n",
                        data.getTotalMsgNum(),
                        brokerAddr
                );
                return;
            }
        }



        // Here a namespace is set but no topic, so the single row shows the count for the whole
        // namespace.
        if(topic == null || topic.isEmpty()){
            String format = "%-32s %-32s %-32s %n";
            System.out.printf(format,
                    "#Namespace",
                    "#MsgNum",
                    "#BrokerAddr"
            );
            System.out.printf(format,
                    ServerUtil.execString(nameSpace, 32, 0),
                    data.getDomainMsgNum(),
                    brokerAddr
            );
        }else{

            String format = "%-32s %-32s %-32s %-32s %n";
            System.out.printf(format,
                    "#Namespace",
                    "#Topic",
                    "#MsgNum",
                    "#BrokerAddr"
            );
            // A count of -1 marks a name the broker does not have, and the last column then says
            // which one is missing. A namespace count of -1 means the namespace itself is missing;
            // otherwise only the topic is.
            for (MsgTopicInfo msgTopicInfo : data.getMsgTopicInfos()) {
                if (msgTopicInfo.getMsgNum() != -1) {
                    assert nameSpace != null;
                    System.out.printf(format,
                            ServerUtil.execString(nameSpace, 32, 0),
                            ServerUtil.execString(msgTopicInfo.getTopicName(), 32, 32 + 1),
                            msgTopicInfo.getMsgNum(),

                            brokerAddr
                    );
                } else {
                    System.out.printf(format,
                            nameSpace,
                            msgTopicInfo.getTopicName(),
                            msgTopicInfo.getMsgNum(),
                            data.getDomainMsgNum() == -1 ? "namespace not exits in broker" : "topic not exits in broker"
                    );

                }
            }
        }
    }
}
