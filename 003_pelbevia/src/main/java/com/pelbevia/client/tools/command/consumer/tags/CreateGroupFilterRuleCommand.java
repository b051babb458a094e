/*
 * Implements the createGroupFilterRule sub command. buildCommandlineOptions declares the mutually
 * exclusive -c and -b options and the required -g and -s. execute also reads -n, -l and -p, starts
 * the admin client and fetches the broker list. It then calls exec for each broker whose status is
 * 1, or, with -b, only once for that address after checking it is among the online brokers. The
 * admin client is shut down on every exit, and a client error with response code 400 is printed as
 * a failed AdminResult instead of being rethrown.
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
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sets the filter rule (tag expression) of a consumer group on every online broker, on the brokers
 * of one cluster (-c) or on the single broker given with -b.
 */
public class CreateGroupFilterRuleCommand implements SubCommand {

    @Override
    public String commandName() {
        return "createGroupFilterRule";
    }

    @Override
    public String commandDesc() {
        return "create consumer group filter rule to broker.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "create group filter rule to which cluster.");
        optionGroup.addOption(opt);

        opt = new Option("b", "brokerAddr", true, "create group filter rule to which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        // With neither -c nor -b the command targets every broker the name server returns.
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        opt = new Option("g", "groupName", true, "consumer group name");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("s", "subExpression", true, "filter expression of the group, tags separated by '||'.eg: 'tagA||tagB'");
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
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            // A password switches the client to the fixed user name "admin".
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            GroupFilterRule rule = new GroupFilterRule(commandLine.getOptionValue('g').trim(),
                    commandLine.getOptionValue('s').trim());

            // The client is started only after all options are read, so a missing -g or -s value
            // fails before anything connects.
            defaultHtpAdminExt.start();
            List<BrokerClusterInfo> brokerList = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            // The message names the cluster when -c was given, otherwise the name server.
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
                // Only status 1 counts as online; any other broker is reported and skipped, both
                // in the all-brokers run and when collecting candidates for -b.
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                // With -b nothing is sent inside the loop; online addresses are only collected, so
                // the given address can be checked against them afterwards.
                if (brokerAddr != null) {
                    list.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt, raftBrokerAddr, rule);
            }
            if (brokerAddr != null) {
                if (list.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt, brokerAddr, rule);
                } else {
                    System.out.printf("createGroupFilterRule to %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }
        } catch (Exception e) {
            // Code 400 is printed, for example as AdminResult{success=false, code=400,
            // errorMsg='...', data=null}, and the command ends normally; any other error is
            // wrapped in SubCommandException.
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
                return;
            }
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            // Also runs on the early returns for an empty broker list and after a 400 error.
            defaultHtpAdminExt.shutdown();
        }
    }

    private void exec(DefaultHTPAdmin defaultHtpAdminExt, String brokerAddr, GroupFilterRule rule) throws Exception {
        // One admin client is repointed at each broker in turn, so the exec calls must run one
        // after another.
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);
        // A failed result is printed in full and the loop goes on, but an exception thrown here
        // ends the whole run.
        AdminResult result = defaultHtpAdminExt.createGroupFilterRule(Collections.singletonList(rule));
        if (result.isSuccess()) {
            System.out.printf("create group [%s] filter rule [%s] to broker [%s] success.%n",
                    rule.getGroupName(), rule.getSubExpr(), brokerAddr);
        } else {
            System.out.printf("create group [%s] filter rule to broker [%s] fail.msg:%s%n",
                    rule.getGroupName(), brokerAddr, result);
        }
    }
}
