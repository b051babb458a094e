/*
 * Creates a topic under a namespace on brokers found through the name server, either on every
 * running broker (optionally limited to a cluster with -c) or on the one broker named with -b.
 * execute configures a DefaultHTPAdmin client, starts it, fetches the broker list and filters it
 * by status. It then calls exec for each chosen broker and always shuts the client down. exec
 * retargets the one shared admin client with setBrokerAddr before each createTopic call, so the
 * calls must run one at a time.
 */
package com.pelbevia.client.tools.command.topic;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

import java.util.ArrayList;
import java.util.List;

public class CreateTopicSubCommand implements SubCommand {

    @Override
    public String commandName() {
        return "createTopic";
    }

    @Override
    public String commandDesc() {
        return "create a new topic in brokers.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // Commons-cli accepts at most one option from an OptionGroup, so -c and -b cannot be
        // combined; because the group is not required, both may be left out, and every running
        // broker known to the name server is then targeted.
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "create topic to which cluster.Choose between -b and -c");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true, "create topic to which broker.eg: 'tcp://127.0.0.1:9001'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);
        opt = new Option("t", "topic", true, "set topic name");
        // Topic name and namespace are both mandatory, so parsing rejects the command before
        // execute runs if either is absent.
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("d", "namespace", true, "set topic namespace");
        opt.setRequired(true);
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
        // A -p value turns on credentials with the fixed user name "admin"; without -p no user or
        // password is set on the client.
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }

        String nameserver = commandLine.getOptionValue('n').trim();
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            String topicName = commandLine.getOptionValue('t').trim();
            String nameSpace = commandLine.getOptionValue('d').trim();
            // start is called only after the name-server address, the optional client IP and the
            // optional credentials have been set.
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
            // Filled only in -b mode. Because -b excludes -c, clusterName is null there, so this
            // list holds every running broker address from the name server.
            List<String> brokerAddrs = new ArrayList<>();

            for (BrokerClusterInfo broker : brokers) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // A broker whose status is not 1 is reported and skipped in both modes, so it can
                // neither receive the topic nor match -b.
                if (masterBroker.getBrokerStatus() != 1) { //1:running
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                if (null != brokerAddr) {
                    brokerAddrs.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt, topicName, nameSpace, raftBrokerAddr);
            }
            // Example: brokers A (status 1) and B (status 0) with -b B; B is skipped in the loop,
            // never enters brokerAddrs, and the "not exist" message is printed. The match is exact
            // string equality against the trimmed -b value.
            if (null != brokerAddr) {
                if (brokerAddrs.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt, topicName, nameSpace, brokerAddr);
                } else {
                    System.out.printf("create topic to %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }
        } catch (Exception e) {
            // An exception from exec leaves the loop, so brokers after the failing one are not
            // tried. Response code 400 is printed as a failure result and the command ends
            // normally; anything else is wrapped in SubCommandException.
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
            } else {
                throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
            }
        } finally {
            // Runs on every exit path, including the early return when no broker is found.
            defaultHtpAdminExt.shutdown();
        }
    }

    private void exec(DefaultHTPAdmin defaultHtpAdminExt,
                      String topicName,
                      String nameSpace,
                      String brokerAddr) throws Exception {
        // Must come before createTopic, because the admin client sends to whichever broker address
        // was last set.
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);
        AdminResult topic = defaultHtpAdminExt.createTopic(topicName, nameSpace);
        if (topic.isSuccess()) {
            System.out.printf("create topic to %s success.%n", brokerAddr);
        } else {
            System.out.printf("create topic to %s fail.msg:%s%n", brokerAddr, topic);
        }
    }
}
