/*
 * Replaces an account's permission settings on the brokers a nameserver reports, using account
 * data read from the -f value. execute starts a DefaultHTPAdmin, turns that value into one
 * BrokerAclAccount and fetches the brokers, optionally for one cluster. It then sends the same
 * account object to every available broker or, with -b, only to the matching one. exec sets the
 * target address on the shared admin before each updateAccountInfo call, and the admin is always
 * shut down at the end.
 */
package com.pelbevia.v2.client.tools.command.acl.account;

import com.pelbevia.v2.client.common.BrokerClusterInfo;
import com.pelbevia.v2.client.common.BrokerConfigInfo;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.remoting.RPCHook;
import com.pelbevia.v2.client.remoting.body.BrokerAclAccount;
import com.pelbevia.v2.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.v2.client.tools.admin.common.AdminResult;
import com.pelbevia.v2.client.tools.command.SubCommand;
import com.pelbevia.v2.client.tools.command.SubCommandException;
import com.pelbevia.v2.client.tools.util.JSONUtil;
import com.pelbevia.v2.commons.cli.CommandLine;
import com.pelbevia.v2.commons.cli.Option;
import com.pelbevia.v2.commons.cli.OptionGroup;
import com.pelbevia.v2.commons.cli.Options;

import java.util.ArrayList;
import java.util.List;

public class UpdateACLPermCommand implements SubCommand {

    @Override
    public String commandName() {
        return "updateAccountPerms";
    }

    @Override
    public String commandDesc() {
        return "modify account perms information in brokers.";
    }

    /**
     * Flags are added to the options passed in. execute also reads -n, -l and -p, which are not
     * registered here, and reads -n without a hasOption check.
     */
    @Override
    public Options buildCommandlineOptions(Options options) {
        // -c and -b are mutually exclusive through the group, and neither is required; with
        // neither, clusterName stays null.
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true,
                "update account secret to which cluster");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true,
                "update account secret to which broker." + "eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        // The description shows the expected JSON shape. An account carries a default group and
        // namespace perm, per-group perms, and per-namespace perms that each hold a default topic
        // perm and per-topic perms.
        opt = new Option("f", "filePath", true,
                "the path to the account permission profile." +
                        "format:" +
                        "{\"userName\":\"test\",\"password\":\"test1111.ccc\",\"defaultGroupPerm\":0,\"defaultNamespacePerm\":0,\"groupPerms\":[{\"name\":\"group1\",\"perm\":1},{\"name\":\"group2\",\"perm\":2},{\"name\":\"group4\",\"perm\":1}],\"namespacePerms\":[{\"name\":\"ns1\",\"defaultTopicPerm\":0,\"topicPerms\":[{\"name\":\"topic1\",\"perm\":1},{\"name\":\"topic2\",\"perm\":1}]},{\"name\":\"ns2\",\"defaultTopicPerm\":0,\"topicPerms\":[{\"name\":\"topic1\",\"perm\":1}]}]}");
        opt.setRequired(true);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(final CommandLine commandLine, final Options options,
                        RPCHook rpcHook) throws SubCommandException, TLQClientException  {

        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String nameserver = commandLine.getOptionValue('n').trim();

        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        // -p is the admin password here: when present the admin logs in as the fixed user "admin".
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            String filePath = commandLine.getOptionValue("f").trim();
            defaultHtpAdminExt.start();

            // The account is built once, after start() and before the broker lookup, and the same
            // object is sent to each broker. Any exception from JSONUtil goes to the catch below,
            // and the finally block still shuts down the started admin.
            BrokerAclAccount account = JSONUtil.jsonToObject(filePath,BrokerAclAccount.class);
            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            // No brokers means a printed message and a normal return.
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
                // Brokers whose status is not 1 are reported and skipped, so they receive no
                // update and cannot match -b.
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                // With -b the loop only records available addresses, and the one update is decided
                // after the loop.
                if (brokerAddr != null) {
                    brokerList.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt, account, raftBrokerAddr);
            }

            if (brokerAddr != null) {
                if (brokerList.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt, account, brokerAddr);
                } else {
                    System.out.printf("updateAccountPerms from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }

        } catch (Exception e) {
            // A TLQClientException with code 400 is printed as an AdminResult failure and the
            // command ends normally. Every other exception, including one thrown by exec mid-loop,
            // is wrapped and stops the remaining updates.
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(
                        AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
                return;
            }
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    /**
     * The broker address is set on the shared admin immediately before updateAccountInfo, tying
     * the request to this broker. A failed AdminResult is printed rather than thrown, so the loop
     * goes on.
     */
    private void exec(DefaultHTPAdmin defaultHtpAdminExt, BrokerAclAccount account,
                      String raftBrokerAddr) throws Exception {
        defaultHtpAdminExt.setBrokerAddr(raftBrokerAddr);

        AdminResult update = defaultHtpAdminExt.updateAccountInfo(account);
        if (update.isSuccess()) {
            System.out.printf("update account secret to %s success.%n", raftBrokerAddr);
        } else {
            System.out.printf("update account secret to %s fail.msg:%s%n", raftBrokerAddr, update);
        }
    }

}
