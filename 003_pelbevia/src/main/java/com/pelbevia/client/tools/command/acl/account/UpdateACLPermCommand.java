/*
 * Updates the permissions of accounts on brokers from a JSON profile given with -f. execute
 * prepares a DefaultHTPAdmin from -n, -l and -p, starts it, and parses the profile. It then lists
 * the brokers of the -c cluster or of the whole name server, skipping brokers whose status is not
 * 1. Without -b, exec runs on every online broker. With -b, exec runs once, and only if that
 * address matches an online broker. exec targets one broker and sends every account of the shared
 * AccountExport through updateAccountInfo.
 */
package com.pelbevia.client.tools.command.acl.account;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.body.BrokerAclAccount;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.admin.common.entry.AccountExport;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.tools.util.JSONUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

import java.util.ArrayList;
import java.util.List;

public class UpdateACLPermCommand implements SubCommand{
    @Override
    public String commandName() {
        return "updateAccountPerms";
    }

    @Override
    public String commandDesc() {
        return "modify account perms information in brokers.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // -c and -b are mutually exclusive through this OptionGroup, and both are optional, so
        // leaving both out updates every broker the name server returns.
        OptionGroup optionGroup = new OptionGroup();

        Option opt = new Option("c", "clusterName", true,
                "update account secret to which cluster");
        optionGroup.addOption(opt);

        opt = new Option("b", "brokerAddr", true,
                "update account secret to which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);

        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);


        opt = new Option("f", "filePath", true, "the path to the account permission profile.support batch, note that it is JSonArray.format:"
                + "{\"accountList\":[{\"userName\":\"test\",\"password\":\"test1111.ccc\",\"defaultGroupPerm\":0,\"defaultNamespacePerm\":0,\"groupPerms\":[{\"name\":\"group1\",\"perm\":1},{\"name\":\"group2\",\"perm\":2},{\"name\":\"group4\",\"perm\":1}],\"namespacePerms\":[{\"name\":\"ns1\",\"defaultTopicPerm\":0,\"topicPerms\":[{\"name\":\"topic1\",\"perm\":1},{\"name\":\"topic2\",\"perm\":1}]},{\"name\":\"ns2\",\"defaultTopicPerm\":0,\"topicPerms\":[{\"name\":\"topic1\",\"perm\":1}]}],\"producerRateData\":1048576,\"consumerRateData\":1048576}]}");
        // Because -f is required, its value is trimmed without a null check.
        opt.setRequired(true);
        options.addOption(opt);

        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        // -n is read without a hasOption guard, so it must be given, or trim() fails on null
        // before the try block.
        String nameserver = commandLine.getOptionValue('n').trim();
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            // A -p value always authenticates as the fixed user admin.
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);

        // Starting the try before start() makes the finally block shut the client down on every
        // failure path.
        try {
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            String filePath = commandLine.getOptionValue("f").trim();

            defaultHtpAdminExt.start();
            // The profile is parsed before the brokers are fetched, so an unreadable file fails
            // the command even when no broker exists. The exception reaches the catch below.
            AccountExport accounts = JSONUtil.jsonToObject(filePath, AccountExport.class);
            List<BrokerClusterInfo> brokers = defaultHtpAdminExt
                    .fetchBrokerListOrByClusterName(clusterName);

            if (brokers.isEmpty()) {
                if (clusterName != null) {
                    System.out.printf("clusterName:[%s],no broker %n", clusterName);
                } else {
                    System.out.printf("nameserver:[%s],no broker %n", nameserver);
                }
                return;
            }

            List<String> brokerList = new ArrayList<>();

            for (BrokerClusterInfo broker : brokers) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                if (brokerAddr != null) {
                    brokerList.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt, accounts, raftBrokerAddr);
            }
            if (brokerAddr != null) {
                if (brokerList.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt, accounts, brokerAddr);
                } else {
                    System.out.printf("updateAccountPerms from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }
        }
        catch (Exception e) {
            // A 400 response is printed as an AdminResult failure and returns normally. Every
            // other exception is wrapped in a SubCommandException.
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
     * No account is filtered out here, so an entry named admin is sent like any other. A failed
     * AdminResult is printed and the loop continues, while an exception from updateAccountInfo
     * ends the remaining accounts and brokers.
     */
    private void exec(DefaultHTPAdmin defaultHtpAdminExt, AccountExport accounts, String raftBrokerAddr) throws Exception{
        defaultHtpAdminExt.setBrokerAddr(raftBrokerAddr);
        for (BrokerAclAccount aclAccount : accounts.getAccountList()) {
            AdminResult update = defaultHtpAdminExt.updateAccountInfo(aclAccount);
            if (update.isSuccess()) {
                System.out.printf("update account [%s] perm to %s success.%n", aclAccount.getUserName(), raftBrokerAddr);
            } else {
                System.out.printf("update account [%s] perm to %s fail.msg:%s%n", aclAccount.getUserName(), raftBrokerAddr, update);
            }
        }

    }
}
