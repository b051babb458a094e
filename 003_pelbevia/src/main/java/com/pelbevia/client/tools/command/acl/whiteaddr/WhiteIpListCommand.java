/*
 * Queries the whitelisted IP addresses configured on brokers and prints them as a two-column table
 * of whitelisted address and broker address. execute configures one DefaultHTPAdmin, starts it and
 * fetches the brokers, either by cluster name or all of them. It then calls exec for each online
 * broker, or once for the broker named by -b. exec reuses that one admin and sets its broker
 * address before each whitelist query. The admin is shut down in finally on every path, including
 * early returns.
 */
package com.pelbevia.client.tools.command.acl.whiteaddr;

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

import java.util.ArrayList;
import java.util.List;

public class WhiteIpListCommand implements SubCommand {

    @Override
    public String commandName() {
        return "queryWhiteIps";
    }

    @Override
    public String commandDesc() {
        return "query whiteIpAddr list from broker.";
    }

    /**
     * -c and -b share one option group, so Commons CLI rejects a command line that gives both; the
     * group is optional, and giving neither queries every online broker.
     */
    @Override
    public Options buildCommandlineOptions(Options options) {

        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "which clusterName");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true, "fetch whiteIpAddr to which broker.eg: 'tcp://127.0.0.1:9817'");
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
        // Client IP, credentials and nameserver address are all set before start() so the started
        // admin uses them; a password always pairs with the fixed user name "admin".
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
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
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
            List<String> brokerAddrList = new ArrayList<>();
            for (BrokerClusterInfo broker : brokers) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // Only a status of 1 counts as available; any other value prints a notice, and the
                // broker is left out of both the direct queries and the -b match list.
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                // With -b, addresses are only collected here, so the named broker is queried once
                // after the loop rather than once per broker.
                if (brokerAddr != null) {
                    brokerAddrList.add(raftBrokerAddr);
                } else {
                    exec(defaultHtpAdminExt, raftBrokerAddr);
                }
            }

            // The list is empty when -b was not given, and also when -b was given but every broker
            // was skipped, in which case nothing more is printed.
            if (!brokerAddrList.isEmpty()) {
                // The match is an exact string comparison with the trimmed -b value, so it must
                // equal the address the broker reports.
                if (brokerAddrList.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt, brokerAddr);
                } else {
                    System.out.printf("whiteIpAddrList from %s fail."
                            + "errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }

        } catch (Exception e) {
            // A client exception with response code 400 is printed as a failure result and the
            // command ends normally; any other exception is wrapped in SubCommandException.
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

    private void exec(DefaultHTPAdmin defaultHtpAdminExt, String brokerAddr) throws Exception {
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);
        AdminResult whiteAddrList = defaultHtpAdminExt.whiteIpAddrList();
        // A failed query prints the result and returns without a header, and the caller's loop
        // goes on to the next broker.
        if (!whiteAddrList.isSuccess()) {
            System.out.printf("query whiteIpAddr list from %s fail.msg:%s%n", brokerAddr, whiteAddrList);
            return;
        }
        String data = (String) whiteAddrList.getData();
        System.out.printf("%-16s  %-16s %n", "#WhiteIpAddr", "#BrokerAddr");
        // The header is printed even when nothing is configured; an empty or null payload yields
        // one placeholder row.
        if ("".equals(data) || data == null) {
            System.out.printf("%-16s  %-16s %n", "The whiteIp is not configured", brokerAddr);
        } else {
            // The payload is comma-separated and empty pieces are skipped, so "a,,b" prints two
            // rows, a and b.
            String[] split = data.split(",");
            for (String whiteAddr : split) {
                if (!whiteAddr.isEmpty()) {
                    System.out.printf("%-16s  %-16s %n", ServerUtil.execString(whiteAddr, 16, 0), brokerAddr);
                }
            }
        }
    }
}
