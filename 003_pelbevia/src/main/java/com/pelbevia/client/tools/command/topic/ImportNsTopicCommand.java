/*
 * Reads a namespace and topic list from a JSON file into the same NsTopicExport structure the
 * export command writes, and creates each listed topic on brokers. execute lists brokers from the
 * nameserver, optionally for one cluster. It runs exec on every broker whose status is 1 or, with
 * -b, only on that address when it is among them. exec points the shared admin client at the
 * broker, parses the file and calls createTopic for each entry, printing success or failure per
 * topic without stopping. The client is started once and shut down in finally.
 */
package com.pelbevia.client.tools.command.topic;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.admin.common.entry.NsTopic;
import com.pelbevia.client.tools.admin.common.entry.NsTopicExport;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.tools.util.JSONUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

import java.util.ArrayList;
import java.util.List;

public class ImportNsTopicCommand implements SubCommand {

    @Override
    public String commandName() {
        return "importTopics";
    }

    @Override
    public String commandDesc() {
        return "import topics from file to broker.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // -c and -b are in one optional group, so at most one of them can be given.
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "create topic to which cluster.Choose between -b and -c");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true, "create topic to which broker.eg: 'tcp://127.0.0.1:9001'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        opt = new Option("f", "filePath", true, "The location where the file is import, the default is the current directory.See the exported theme file for details on the format");
        // -f is mandatory because exec has no other source for the topic list.
        opt.setRequired(true);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException, TLQClientException {

        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }

        // A password switches the client to the fixed user name admin; without -p no credentials
        // are set.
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
            String filePath = commandLine.getOptionValue('f').trim();
            // start must come before fetching brokers; the finally block shuts the client down
            // even if start or a later call throws.
            defaultHtpAdminExt.start();
            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            if (brokers.isEmpty()) {
                if (clusterName != null) {
                    System.out.printf("clusterName:[%s],no broker %n", clusterName);
                } else {
                    System.out.printf("nameserver:[%s],no broker %n", nameserver);
                }
                return;
            }

            // When -b is set, only the addresses of status-1 brokers are collected and the import
            // runs once after the loop; without -b the import runs for each status-1 broker inside
            // the loop.
            List<String> brokerAddrs = new ArrayList<>();
            for (BrokerClusterInfo broker : brokers) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                if (masterBroker.getBrokerStatus() == 1) {
                    if (null !=  brokerAddr) {
                        brokerAddrs.add(raftBrokerAddr);
                    } else {
                        exec(defaultHtpAdminExt, filePath, raftBrokerAddr);
                    }
                } else {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);

                }

            }

            if (null !=  brokerAddr) {
                if (brokerAddrs.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt, filePath, brokerAddr);
                }else {
                    System.out.printf("import topics to %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }
        } catch (Exception e) {
            // A client error with response code 400 is printed as a failure result and the command
            // returns normally; every other exception is wrapped in SubCommandException.
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
            } else {
                throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
            }
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    private void exec(DefaultHTPAdmin defaultHtpAdminExt, String filePath, String brokerAddr) throws Exception {

        // This must run before createTopic so the topics are created on this broker, since the
        // admin client is shared across calls.
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);
        // The file is parsed again on every call, once per target broker; only the nsTopic list is
        // used, and the namespace entries and counts are ignored.
        NsTopicExport nsTopicExport = JSONUtil.jsonToObject(filePath, NsTopicExport.class);
        List<NsTopic> nsTopicList = nsTopicExport.getNsTopic();
        for (NsTopic nsTopic : nsTopicList) {
            String topic = nsTopic.getTopic();
            String namespace = nsTopic.getNamespace();
            // A failed createTopic is printed with its result and the loop goes on, so one
            // rejected topic does not stop the remaining ones.
            AdminResult result = defaultHtpAdminExt.createTopic(topic, namespace);
            if (result.isSuccess()) {
                System.out.printf("import namespace[%s] topic[%s] to %s success.%n", namespace, topic, brokerAddr);
            } else {
                System.out.printf("import namespace[%s] topic[%s] to %s fail.msg:%s%n", namespace, topic, brokerAddr, result);
            }

        }

    }


}
