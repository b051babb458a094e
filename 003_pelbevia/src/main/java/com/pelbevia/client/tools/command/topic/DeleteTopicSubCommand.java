/*
 * Deletes one topic within a namespace from brokers listed by the name server. It targets every
 * running broker, the running brokers of the -c cluster, or only the -b broker, and only if that
 * broker is registered and running. execute prepares and starts a DefaultHTPAdmin client, fetches
 * and filters brokers, and delegates each deletion to exec. exec points the shared client at one
 * broker at a time. The client is shut down whatever the outcome.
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
import java.util.Collections;
import java.util.List;

public class DeleteTopicSubCommand implements SubCommand {

    @Override
    public String commandName() {

        return "deleteTopic";
    }

    @Override
    public String commandDesc() {

        return "delete topic from broker.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // -c and -b are mutually exclusive through the option group; leaving out both targets all
        // running brokers on the name server.
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "delete topic to which cluster");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true, "delete topic to which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);
        opt = new Option("t", "topic", true, "topic name");
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("d", "namespace", true, "topic namespace");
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
        // Supplying -p sets the user name "admin" together with the given password; otherwise the
        // client carries no credentials.
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        // The name-server address is set before start, alongside the other client settings above.
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {

            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            String topic = commandLine.getOptionValue('t').trim();
            String nameSpace = commandLine.getOptionValue('d').trim();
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
            // Used only when -b is present; it collects every running address so the requested
            // broker can be checked once the loop has finished.
            List<String> brokerList = new ArrayList<>();

            for (BrokerClusterInfo broker : brokers) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // Brokers with a status other than 1 are reported and excluded, so a -b address
                // pointing at a stopped broker also ends in the "not exist" message.
                if (masterBroker.getBrokerStatus() != 1) { //1:running
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                if (brokerAddr != null) {
                    brokerList.add(raftBrokerAddr);
                    continue;
                }
                // Without -b, each running broker is handled immediately, one after another, in
                // the order returned by the fetch.
                exec(defaultHtpAdminExt, raftBrokerAddr, topic, nameSpace);
            }
            if (brokerAddr != null) {
                // Exact string comparison: "-b X" succeeds only if some running broker reports
                // getAddress() equal to X after trimming.
                if (brokerList.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt, brokerAddr, topic, nameSpace);
                } else {
                    System.out.printf("delete topic to %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }
        } catch (Exception e) {
            // A TLQClientException with response code 400 is printed as a failure result rather
            // than rethrown; every other exception becomes a SubCommandException. Either way,
            // brokers not yet reached are left untouched.
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
            } else {
                throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
            }
        } finally {
            defaultHtpAdminExt.shutdown();
        }

    }

    private void exec(DefaultHTPAdmin defaultHtpAdminExt, String brokerAddr, String topic, String nameSpace) throws Exception {
        // Retargets the shared client; deleteTopic then acts on this broker only.
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);
        // The admin call takes a list of topics, so the single name is wrapped in a one-element
        // list.
        AdminResult deleted = defaultHtpAdminExt.deleteTopic(Collections.singletonList(topic), nameSpace);
        if (deleted.isSuccess()) {
            System.out.printf("delete topic [%s] from broker success.%n", brokerAddr);
        } else {
            System.out.printf("delete topic [%s] from broker fail.msg:%s%n", brokerAddr, deleted);
        }
    }
}
