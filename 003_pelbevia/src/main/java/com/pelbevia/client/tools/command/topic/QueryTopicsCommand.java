/*
 * Lists the topics that brokers hold for a namespace and prints one row per topic with its
 * namespace and broker address. Either -c (cluster) or -b (broker) must be given. execute
 * configures and starts a DefaultHTPAdmin client, fetches brokers, drops those not running, and
 * passes each target broker to exec. exec retargets the shared client, calls
 * fetchTopicListFromBroker and walks the returned namespace-to-topics table. With -c, every
 * running broker in the cluster is queried in turn. With -b, only the matching running broker is
 * queried. The client is shut down on every path.
 */
package com.pelbevia.client.tools.command.topic;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.body.TopicInfo;
import com.pelbevia.client.remoting.body.TopicList;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.tools.util.ServerUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryTopicsCommand implements SubCommand {

    @Override
    public String commandName() {
        return "queryTopics";
    }

    @Override
    public String commandDesc() {
        return "Query all topics form broker.The parameter supports -b brokerAddr or -c clusterName";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {

        // Unlike create and delete, this group is required, so exactly one of -c or -b must be
        // supplied.
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "which clusterName");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true, "create topic to which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(true);
        options.addOptionGroup(optionGroup);
        // The namespace is required at parse time, so the null branch of the later hasOption('d')
        // check is not reached through this option set.
        opt = new Option("d", "namespace", true, "create topic to which namespace");
        opt.setRequired(true);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException,
            TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String nameserver = commandLine.getOptionValue('n').trim();
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        // A -p value applies the user name "admin" with that password; without it no credentials
        // are set.
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {

            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            String nameSpace = commandLine.hasOption('d') ? commandLine.getOptionValue('d').trim() : null;
            defaultHtpAdminExt.start();
            //获取brokerList，如果clusterName == null,则搜索nameServer上的全部broker,否则搜索指定clusterName的broker列表
            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            if (brokers.isEmpty()) {
                //如果没有任何broker，打印信息
                if (clusterName != null) {
                    System.out.printf("clusterName:[%s],no broker %n", clusterName);
                } else {
                    System.out.printf("nameserver:[%s],no broker %n", nameserver);
                }
                return;
            }
            // Gathered only in -b mode; since -b excludes -c, clusterName is null and the list
            // covers every running broker on the name server.
            List<String> brokerList = new ArrayList<>();

            for (BrokerClusterInfo broker : brokers) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // Status 1 means running; any other status is reported and the broker is skipped.
                if (masterBroker.getBrokerStatus() != 1) { //1:running
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                if (brokerAddr != null) {
                    brokerList.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt, nameSpace, raftBrokerAddr);
            }
            if (brokerAddr != null) {
                // Example: running brokers A and B, -b B: both are collected, the loop calls no
                // exec, and exec then runs once for B. With -b C, nothing is queried and the "not
                // exist" message appears.
                if (brokerList.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt, nameSpace, brokerAddr);
                } else {
                    System.out.printf("query topic to %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }
        } catch (Exception e) {
            // Response code 400 from the client is shown as a failure result; other exceptions,
            // including one from a cast in exec, are wrapped in SubCommandException.
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
            } else {
                throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
            }
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    private void exec(DefaultHTPAdmin defaultHtpAdminExt,
                      String nameSpace,
                      String brokerAddr) throws Exception {
        // The shared client must point at this broker before fetchTopicListFromBroker, which
        // queries whichever address was last set.
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);
        AdminResult topicList = defaultHtpAdminExt.fetchTopicListFromBroker(nameSpace);
        // On failure, only the error line is printed for this broker and the header is skipped;
        // the caller's loop moves on to the next broker.
        if (!topicList.isSuccess()) {
            System.out.printf("query topic list from %s fail.msg:%s%n", brokerAddr, topicList);
            return;
        }
        // The header is printed once per successful broker, so a cluster query shows one
        // header-and-rows block for each broker.
        System.out.printf("%-16s  %-16s  %-16s %n", "#TopicName", "#Namespace", "#BrokerAddr");
        // The result payload is cast to TopicList; a different payload type would throw
        // ClassCastException, which the caller wraps.
        TopicList data = (TopicList) topicList.getData();
        Map<String, List<TopicInfo>> nameSpaceTopicTable = data.getNamespaceTopicTable();
        Set<Map.Entry<String, List<TopicInfo>>> entries = nameSpaceTopicTable.entrySet();
        for (Map.Entry<String, List<TopicInfo>> entry : entries) {
            // The namespace column comes from the table key, not from each TopicInfo, so every
            // topic under a key prints with that key's name.
            String nameSpaceName = entry.getKey();
            List<TopicInfo> value = entry.getValue();
            value.forEach(topicInfo ->
                    System.out.printf("%-16s  %-16s  %-16s %n",
                            ServerUtil.execString(topicInfo.getTopicName(), 16, 0),
                            ServerUtil.execString(nameSpaceName, 16, 18),
                            brokerAddr

                    )
            );
        }
    }
}
