/*
 * Lists consumer group filter rules per broker in fixed-width columns, using one DefaultHTPAdmin
 * client for the whole run. execute configures and starts the client, then fetches brokers from
 * the name server, optionally limited to one cluster. It skips brokers whose status is not 1 and
 * calls exec for each remaining one; with -b it first checks the address against the online
 * brokers and then queries only that one. exec points the shared client at a broker, runs the
 * query, and prints a header and one row per rule, wrapping long values with
 * ServerUtil.execString. The client is shut down on every path.
 */
package com.pelbevia.client.tools.command.consumer.tags;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.body.GroupFilterRule;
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
import java.util.Arrays;
import java.util.List;

/**
 * Lists the consumer group filter rules of every online broker, of the brokers of one cluster (-c)
 * or of the single broker given with -b; -g limits the list to the given groups.
 */
public class GroupFilterRuleListCommand implements SubCommand {

    @Override
    public String commandName() {
        return "queryGroupFilterRule";
    }

    @Override
    public String commandDesc() {
        return "query consumer group filter rule list from broker.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // -c and -b are mutually exclusive through the group; giving neither leaves clusterName
        // null below.
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "get group filter rule from which cluster.");
        optionGroup.addOption(opt);

        opt = new Option("b", "brokerAddr", true, "get group filter rule from which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        opt = new Option("g", "groupName", true, "consumer group names,multiple names are separated by ',';all groups when not given");
        // Without -g an empty group list is passed to the query.
        opt.setRequired(false);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException,
            TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        // Trimmed without a presence check, so -n must be given.
        String nameserver = commandLine.getOptionValue('n').trim();
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            // A password switches the client to the fixed admin account; without -p no credentials
            // are set.
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            // Example: "g1,g2" gives [g1, g2], and "g1,g2," gives the same because split drops
            // trailing empty strings; without -g the list is empty.
            List<String> groupNames = commandLine.hasOption('g')
                    ? Arrays.asList(commandLine.getOptionValue('g').trim().split(",")) : new ArrayList<>();

            defaultHtpAdminExt.start();
            List<BrokerClusterInfo> brokerList = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            // No brokers ends the run with a message naming the cluster when -c was given, else
            // the name server.
            if (brokerList.isEmpty()) {
                if (clusterName != null) {
                    System.out.printf("clusterName:[%s],no broker %n", clusterName);
                    return;
                }
                System.out.printf("nameserver:[%s],no broker %n", nameserver);
                return;
            }

            List<String> list = new ArrayList<>();
            for (BrokerClusterInfo brokerClusterInfo : brokerList) {
                BrokerConfigInfo masterBroker = brokerClusterInfo.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // Brokers with a status other than 1 are reported and left out, both from the
                // queries and from the -b check.
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                // With -b nothing is queried in the loop; online addresses are only collected for
                // the check below.
                if (brokerAddr != null) {
                    list.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt, raftBrokerAddr, groupNames);
            }
            if (brokerAddr != null) {
                // Exact string match against the trimmed -b value, so the address must be written
                // as the name server lists it.
                if (list.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt, brokerAddr, groupNames);
                } else {
                    System.out.printf("queryGroupFilterRule from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }
        } catch (Exception e) {
            // Response code 400 prints a failure result and ends normally. Every other exception
            // is wrapped, including one from exec, which stops the loop before the remaining
            // brokers.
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
     * queryGroupFilterRule takes no address, so the broker set just before it is the target. A
     * failed result prints one line and returns before the header, so that broker shows no table.
     */
    private void exec(DefaultHTPAdmin defaultHtpAdminExt, String brokerAddr, List<String> groupNames) throws Exception {
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);
        AdminResult result = defaultHtpAdminExt.queryGroupFilterRule(groupNames);
        if (!result.isSuccess()) {
            System.out.printf("query group filter rule from %s fail.msg:%s%n", brokerAddr, result);
            return;
        }
        // The result data is cast unchecked to a rule list. The header is printed once per broker,
        // so a run over several brokers prints several tables, each row carrying its broker
        // address.
        List<GroupFilterRule> data = (List<GroupFilterRule>) result.getData();
        // Columns are 32, 48 and 40 characters wide, left-aligned, with one space between them.
        // printf never cuts a longer value, so rows are cut by execString: a 100-character
        // expression becomes lines of 48, 48 and 4 characters, with the last two each preceded by
        // 33 spaces.
        System.out.printf("%-32s %-48s %-40s %n", "#ConsumerGroupName", "#SubExpression", "#BrokerAddr");
        // An empty list still prints one placeholder row with the broker address, so every queried
        // broker appears in the output.
        if (data.isEmpty()) {
            System.out.printf("%-32s %-48s %-40s %n", "no group filter rules!", "", brokerAddr);
        }
        // A long expression wraps under its column, which starts at 33 (32 wide plus one space).
        data.forEach(rule -> System.out.printf("%-32s %-48s %-40s %n",
                ServerUtil.execString(rule.getGroupName(), 32, 0),
                ServerUtil.execString(rule.getSubExpr(), 48, 33),
                brokerAddr));
    }
}
