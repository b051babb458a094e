/*
 * Creates one namespace on brokers found through the nameserver. execute configures a
 * DefaultHTPAdmin from the command line, starts it, and fetches the broker list, narrowed by -c
 * when that option is given. It then calls exec for each broker whose status is 1. When -b is
 * given, the loop only collects the available addresses, and exec runs once for the given address
 * if it is among them. The admin object is shared across calls, exec points it at one broker
 * before each request, and shutdown runs in finally on every exit path.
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
import java.util.List;

/**
 * 创建命名空间，若指定集群、节点地址参数则在该集群或该节点上创建，默认为所有集群创建
 */
public class CreateNamespaceCommand implements SubCommand {

    @Override
    public String commandName() {
        return "createNamespace";
    }

    @Override
    public String commandDesc() {
        return "create a new namespace in brokers.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // -c and -b sit in one optional group, so commons-cli rejects a command line naming both,
        // while giving neither is allowed.
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "create namespace to which cluster");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true, "create namespace to which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);
        opt = new Option("d", "namespace", true, "set namespace name");
        // The namespace name is mandatory, so parsing fails before execute when -d is absent.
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
        // A password switches on credentials with the fixed user name admin; without -p neither
        // credential is set.
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            String nameSpaceName = commandLine.getOptionValue('d').trim();
            defaultHtpAdminExt.start();
            // clusterName is null when -c is absent, so this one call serves both the filtered and
            // the unfiltered lookup.
            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            // An empty result returns early, naming the cluster when -c was given and otherwise
            // the nameserver; finally still shuts the admin down.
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
                // Only status 1 counts as available; a broker with any other status is reported
                // and skipped in both the per-broker mode and the -b mode.
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                // With -b set, nothing is created inside the loop; the address only joins the
                // candidate list.
                if (brokerAddr != null) {
                    brokerList.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt, nameSpaceName, raftBrokerAddr);
            }
            if (brokerAddr != null) {
                if (brokerList.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt, nameSpaceName, brokerAddr);
                } else {
                    System.out.printf("create namespace to %s fail.errorMsg:-b brokerAddr not exist in nameserver!%n", brokerAddr);
                }
            }
        } catch (Exception e) {
            // A response code of 400 is printed as a failure result and ends the command normally.
            // Any other exception is wrapped in SubCommandException, including one thrown by exec
            // partway through the loop, which stops the remaining brokers.
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
                return;
            }

            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    private void exec(DefaultHTPAdmin defaultHtpAdminExt, String nameSpaceName, String raftBrokerAddr) throws Exception {
        // createNamespace takes no address, so the request relies on the broker set on the shared
        // admin just before it.
        defaultHtpAdminExt.setBrokerAddr(raftBrokerAddr);
        AdminResult nameSpace = defaultHtpAdminExt.createNamespace(nameSpaceName);
        if (nameSpace.isSuccess()) {
            System.out.printf("create namespace to %s success.%n", raftBrokerAddr);
        } else {
            // A failed result is printed whole rather than thrown, so the loop in execute goes on
            // to the next broker.
            System.out.printf("create namespace to %s fail.msg:【%s】%n", raftBrokerAddr, nameSpace);
        }
    }
}
