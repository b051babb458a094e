/*
 * Deletes one namespace from brokers listed by the nameserver. execute builds and starts a
 * DefaultHTPAdmin, fetches brokers (optionally filtered by -c) and skips any whose status is not
 * 1. It calls exec for each remaining broker, or once for -b if that address is among the
 * available ones. exec retargets the shared admin to one broker and sends a delete request
 * carrying a single-element list. The admin is shut down in finally whether the command returns
 * early, completes or throws.
 */
package com.pelbevia.client.tools.command.namespace;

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

/**
 * 删除命名空间，若指定集群、节点地址参数则在该集群或该节点上删除，默认为所有集群删除
 */
public class DeleteNamespaceCommand implements SubCommand {

    @Override
    public String commandName() {
        return "deleteNamespace";
    }

    @Override
    public String commandDesc() {
        return "delete namespace from broker and Nameserver.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // -c and -b are mutually exclusive through the option group, and both may be omitted so
        // that every broker returned by the lookup is handled.
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "delete namespace to which cluster");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true, "delete namespace to which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);
        opt = new Option("d", "namespace", true, "namespace name");
        opt.setRequired(true);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook)
            throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String nameserver = commandLine.getOptionValue('n').trim();
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        // When -p is present the user name is fixed to admin; otherwise no credentials are set.
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            String nameSpace = commandLine.getOptionValue('d').trim();
            defaultHtpAdminExt.start();
            // A null clusterName, meaning no -c, is passed through to the lookup unchanged.
            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            // No brokers means nothing to delete; the message names the cluster if -c was given,
            // else the nameserver.
            if (brokers.isEmpty()) {
                if (clusterName != null) {
                    System.out.printf("clusterName:[%s],no broker %n", clusterName);
                    return;
                }
                System.out.printf("nameserver:[%s],no broker %n", nameserver);
                return;
            }
            List<String> brokerList = new ArrayList<>();
            for (BrokerClusterInfo broker : brokers) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // Status 1 is the only value treated as available; other brokers are reported and
                // left untouched.
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                // In -b mode the loop only records available addresses for the membership check
                // after it.
                if (brokerAddr != null) {
                    brokerList.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt, raftBrokerAddr, nameSpace);
            }

            if (brokerAddr != null) {
                if (brokerList.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt, brokerAddr, nameSpace);
                } else {
                    System.out.printf("delete namespace to %s fail.errorMsg:-b brokerAddr not exist in nameserver!%n", brokerAddr);

                }
            }
        } catch (Exception e) {
            // Code 400 is shown as an AdminResult failure and the command ends without error.
            // Other exceptions are wrapped, including one from exec that cuts the broker loop
            // short.
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
                return;
            }

            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    /**
     * The argument order here is admin, broker, namespace, and both callers pass the broker before
     * the namespace.
     */
    private void exec(DefaultHTPAdmin defaultHtpAdminExt, String brokerAddr, String nameSpace) throws Exception {
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);
        // The delete call takes a list, so the single name is wrapped in a one-element list.
        AdminResult deleted = defaultHtpAdminExt.deleteNamespace(Collections.singletonList(nameSpace));
        if (deleted.isSuccess()) {
            System.out.printf("delete namespace [%s] from broker success.%n", brokerAddr);
        } else {
            // Both messages print the broker address in brackets, not the namespace. A failed
            // result is printed rather than thrown, so the remaining brokers are still tried.
            System.out.printf("delete namespace [%s] from broker fail.msg:%s%n", brokerAddr, deleted);
        }
    }
}
