/*
 * Prints the namespaces held by brokers. execute configures and starts a DefaultHTPAdmin, fetches
 * brokers (narrowed by -c when given) and skips any whose status is not 1. It calls exec for each
 * remaining broker, or once for the -b address if it is among the available ones. exec points the
 * shared admin at one broker, requests its namespace list, and prints a header plus one row per
 * namespace, so each broker gets its own block. finally shuts the admin down on every exit path.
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
import com.pelbevia.client.tools.util.ServerUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import com.pelbevia.htp.client.proto.CommonHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 查询命名空间，若指定集群、节点地址参数则查询显示集群或节点上的所有命名空间，默认为显示所有命名空间
 *
 */
public class QueryNamespacesCommand implements SubCommand {

    @Override
    public String commandName() {
        return "queryNamespaces";
    }

    @Override
    public String commandDesc() {
        return "query namespace list from broker.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // -c and -b are optional and mutually exclusive; with neither, every broker returned by
        // the lookup is queried. No namespace option is registered because nothing is created or
        // removed.
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "query namespace to which cluster");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true, "query namespace to which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook)
            throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String nameserver = commandLine.getOptionValue('n').trim();
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if(localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        // -p turns on credentials with the fixed user name admin.
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            defaultHtpAdminExt.start();
            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            // The empty-list message names the nameserver even when -c selected a cluster.
            if (brokers.isEmpty()) {
                System.out.printf("nameserver:[%s],no broker %n", nameserver);
                return;
            }
            List<String> brokerList = new ArrayList<>();
            for (BrokerClusterInfo broker : brokers) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // Brokers whose status is not 1 are reported and excluded from both modes.
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                // With -b, the loop only gathers available addresses, and the single query happens
                // after the loop.
                if (brokerAddr != null) {
                    brokerList.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt, raftBrokerAddr);
            }

            if (brokerAddr != null) {
                if (brokerList.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt, brokerAddr);
                } else {
                    System.out.printf("query namespace to %s fail.errorMsg:-b brokerAddr not exist in nameserver!%n", brokerAddr);
                }
            }
        } catch (Exception e) {
            // A 400 response prints a failure result and returns normally. Any other exception
            // becomes a SubCommandException, including one from exec that ends the loop early.
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
                return;
            }

            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    private void exec(DefaultHTPAdmin defaultHtpAdminExt, String raftBrokerAddr) throws Exception {
        // fetchNamespaceFromBroker takes no address, so it relies on the broker set on the shared
        // admin just before.
        defaultHtpAdminExt.setBrokerAddr(raftBrokerAddr);
        AdminResult namespaceList = defaultHtpAdminExt.fetchNamespaceFromBroker();
        if (!namespaceList.isSuccess()) {
            System.out.printf("query namespace list from %s fail.msg:%s%n", raftBrokerAddr, namespaceList);
            return;
        }
        // The header is printed per broker and only after the success check, so a failed broker
        // shows just its error line.
        System.out.printf("%-16s %-16s %n", "#Namespace", "BrokerAddr");
        // Each namespace arrives as a Properties object, and its name is read from the DOMAIN_NAME
        // key.
        List<Properties> data = (List<Properties>) namespaceList.getData();
        // An empty list prints one placeholder row with the broker address, and the forEach below
        // then prints nothing.
        if (data.isEmpty()) {
            System.out.printf("%-16s %-16s %n", "no namespaces!", raftBrokerAddr);
        }
        // getProperty returns null when a Properties lacks the DOMAIN_NAME key, and that null is
        // handed to ServerUtil.execString.
        data.forEach(namespace ->
                System.out.printf("%-16s %-16s %n",
                        ServerUtil.execString(namespace.getProperty(CommonHeader.HtpAttrType.DOMAIN_NAME.name()), 16, 0),
                        raftBrokerAddr)
        );
    }
}
