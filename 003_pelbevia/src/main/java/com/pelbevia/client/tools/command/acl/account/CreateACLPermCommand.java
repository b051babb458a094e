/*
 * Creates accounts and their permissions on brokers from a JSON profile given with -f. execute
 * builds a DefaultHTPAdmin from the name server (-n), an optional client IP (-l) and an optional
 * admin password (-p), then starts it. It lists the brokers of the -c cluster, or of the whole
 * name server, and skips any broker whose status is not 1. Without -b, exec runs on every
 * remaining broker. With -b, online addresses are only collected, and exec runs once if the given
 * address is among them. Every exec call reuses the same parsed AccountExport.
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

public class CreateACLPermCommand implements SubCommand{
    @Override
    public String commandName() {
        return "createAccountPerms";
    }

    @Override
    public String commandDesc() {
        return "create a new account and its corresponding permissions to the broker.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {

        // -c and -b share one OptionGroup, so commons-cli rejects a command line that gives both.
        // setRequired(false) lets both be left out, which targets every broker the name server
        // returns.
        OptionGroup optionGroup = new OptionGroup();

        Option opt = new Option("c", "clusterName", true, "create account to which cluster");
        optionGroup.addOption(opt);

        opt = new Option("b", "brokerAddr", true, "create account to which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);

        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        opt = new Option("f", "filePath", true, "the path to the account permission profile.support batch, note that it is JSonArray.format:"
                + "{\"accountList\":[{\"userName\":\"test\",\"password\":\"test1111.ccc\",\"defaultGroupPerm\":0,\"defaultNamespacePerm\":0,\"groupPerms\":[{\"name\":\"group1\",\"perm\":1},{\"name\":\"group2\",\"perm\":2},{\"name\":\"group4\",\"perm\":1}],\"namespacePerms\":[{\"name\":\"ns1\",\"defaultTopicPerm\":0,\"topicPerms\":[{\"name\":\"topic1\",\"perm\":1},{\"name\":\"topic2\",\"perm\":1}]},{\"name\":\"ns2\",\"defaultTopicPerm\":0,\"topicPerms\":[{\"name\":\"topic1\",\"perm\":1}]}],\"producerRateData\":1048576,\"consumerRateData\":1048576}]}");
        // Because -f is required, execute trims its value without a null check.
        opt.setRequired(true);
        options.addOption(opt);

        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        // -n has no hasOption guard, so it must be present: getOptionValue returns null when it is
        // absent, and trim() then throws before the try block is entered.
        String nameserver = commandLine.getOptionValue('n').trim();
        String localeAddr = commandLine.hasOption('l')? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        String authPass = commandLine.hasOption('p')? commandLine.getOptionValue('p').trim() : null;
        if (authPass != null) {
            // A -p value always authenticates as the fixed user admin. Without -p, no credentials
            // are set on the client.
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(authPass);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);

        // The try begins before start(), so the finally block shuts the client down even when
        // option parsing, start or the broker lookup fails.
        try {
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            String filePath = commandLine.getOptionValue("f").trim();

            defaultHtpAdminExt.start();
            List<String> brokerList = new ArrayList<>();
            // clusterName is null whenever -c is absent, which includes every run with -b.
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

            // The profile is parsed only after at least one broker was found, so an empty broker
            // list returns without reading it.
            AccountExport accounts = JSONUtil.jsonToObject(filePath, AccountExport.class);

            for (BrokerClusterInfo broker : brokers) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n",
                            raftBrokerAddr);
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
                    System.out.printf("createAccountPerms from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }
        }
        catch (Exception e) {
            // A TLQClientException with response code 400 is printed as an AdminResult failure and
            // ends the command normally. Every other exception is wrapped in a
            // SubCommandException.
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
     * Prints success or the failed AdminResult for each account. A failed result does not stop the
     * loop, but an exception from createAccountInfo skips the remaining accounts and brokers.
     */
    private void exec(DefaultHTPAdmin defaultHtpAdminExt, AccountExport accounts, String raftBrokerAddr) throws Exception {
        defaultHtpAdminExt.setBrokerAddr(raftBrokerAddr);
        // Accounts named admin are removed from the shared list itself, so this command never
        // creates that user. Later brokers see the already filtered list.
        accounts.getAccountList().removeIf(account -> "admin".equals(account.getUserName()));
        for (BrokerAclAccount aclAccount : accounts.getAccountList()) {
            AdminResult create = defaultHtpAdminExt.createAccountInfo(aclAccount);
            if (create.isSuccess()) {
                System.out.printf("create account [%s] to %s success.%n", aclAccount.getUserName(), raftBrokerAddr);
            } else {
                System.out.printf("create account [%s] to %s fail.msg:%s%n", aclAccount.getUserName(), raftBrokerAddr, create);
            }
        }
    }

}
