/*
 * Lists the Raft members of each broker known to the nameserver, optionally only those of one
 * cluster, as a fixed-width table. execute sets up and starts a DefaultHTPAdmin, fetches the
 * broker list, prints the header once and then prints one row per BrokerRaftInfo. A broker with
 * three Raft members therefore yields three rows. Each row takes its cluster name from the
 * enclosing broker's config info and every other column from the Raft entry. The admin is shut
 * down in finally on every path.
 */
package com.pelbevia.client.tools.command.broker;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.common.BrokerRaftInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.tools.util.ServerUtil;
import com.pelbevia.client.utils.DateUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description: Lists broker runtime info, optionally filtered by cluster name
 */
public class BrokerListSubCommand implements SubCommand {

    @Override
    public String commandName() {
        return "queryBrokers";
    }

    @Override
    public String commandDesc() {
        return "query broker runtime list data,supports cluster name query.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // A new Options replaces the one passed in, so only the four options defined here exist
        // for this command, and -n is the only required one.
        options = new Options();
        Option opt;
        opt = new Option("h", "help", false, "Print help");
        opt.setRequired(false);
        options.addOption(opt);
        opt = new Option("n", "nameSrvAddr", true, "nameserver address, eg: 'tcp://127.0.0.1:9888'");
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("l", "localeAddr", true, "command line local address,support IPv4, IPv6");
        opt.setRequired(false);
        options.addOption(opt);
        opt = new Option("c", "clusterName", true, "which clusterName");
        opt.setRequired(false);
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
        // No user name or password is set on the admin here; only the optional client IP and the
        // nameserver address are applied before start().
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            defaultHtpAdminExt.start();
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            // An empty result prints which cluster or nameserver had no brokers and returns;
            // finally still shuts the admin down.
            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            if (brokers.isEmpty()) {
                if (clusterName != null) {
                    System.out.printf("clusterName:[%s],no broker %n", clusterName);
                } else {
                    System.out.printf("nameserver:[%s],no broker %n",nameserver);
                }
                return;
            }
            // Maps the numeric Raft role to a label; any role other than 1, 2 or 3 prints as
            // "unknown" through getOrDefault.
            Map<Integer,String> roleMap=new HashMap<>();
            roleMap.put(1,"follower");
            roleMap.put(2,"candidates");
            roleMap.put(3,"leader");
            printBrokerTitle();
            for (BrokerClusterInfo broker : brokers) {
                // Rows are not filtered by status, so offline members are listed as well, with
                // "offline" in their status column.
                for(BrokerRaftInfo brokerRaftInfo : broker.getBrokerRaftInfoList()){
                    printBrokerRuntimeInfo(brokerRaftInfo,broker.getBrokerConfigInfo(),roleMap);
                }
            }

        } catch (Exception e) {
            // A client exception with response code 400 is printed as a failure result and ends
            // the command normally; any other exception is wrapped in SubCommandException.
            if (e instanceof TLQClientException) {
                if (((TLQClientException) e).getResponseCode() == 400) {
                    System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
                    return;
                }
            }
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    /**
     * A Raft status of 0 prints "online" and any other value "offline"; registration and
     * last-active times are long values formatted by DateUtil.longToStringDate.
     */
    private void printBrokerRuntimeInfo(BrokerRaftInfo brokerRaftInfo, BrokerConfigInfo masterBroker
            , Map<Integer,String> roleMap) {
        // These ten widths must match the format in printBrokerTitle, or the rows no longer line
        // up under the header.
        System.out.printf("%-20s %-16s %-16s %-13s %-10s %-10s %-8s %-10s %-20s %-20s %n"
                , ServerUtil.execString(brokerRaftInfo.getBrokerName(), 20, 0)
                , ServerUtil.execString(masterBroker.getClusterName(), 16, 21)
                , ServerUtil.execString(brokerRaftInfo.getIp(), 16, 40)
                , brokerRaftInfo.getPort()
                , brokerRaftInfo.getStatus() == 0?"online":"offline"
                , roleMap.getOrDefault(brokerRaftInfo.getRole(),"unknown")
                , brokerRaftInfo.getRaftId()
                , brokerRaftInfo.getRaftTerm()
                , DateUtil.longToStringDate(brokerRaftInfo.getRegisterTime())
                , DateUtil.longToStringDate(brokerRaftInfo.getLastActiveTime()));
    }

    private void printBrokerTitle() {
        System.out.printf("%-20s %-16s %-16s %-13s %-10s %-10s %-8s %-10s %-20s %-20s %n"
                , "#Broker_name", "#Cluster_name",
                "#Listen_ip", "#Listen_port", "#Status",
                "#Role", "#RaftId", "#RaftTerm", "#RegisterTime","#LastActiveTime");
    }
}
