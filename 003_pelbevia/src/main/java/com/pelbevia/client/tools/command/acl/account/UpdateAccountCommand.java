/*
 * Changes the secret of one named account on the brokers that a nameserver reports.
 * buildCommandlineOptions declares the flags. execute then configures and starts a DefaultHTPAdmin
 * and fetches the broker list, narrowed to one cluster when -c is given. It sends the new secret
 * to every available broker, or with -b only to the broker whose address matches. exec is the
 * per-broker step and reuses the single admin, so the broker address set on that admin is state
 * shared across calls.
 */
package com.pelbevia.client.tools.command.acl.account;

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

public class UpdateAccountCommand implements SubCommand {

    @Override
    public String commandName() {
        return "updateAccount";
    }

    @Override
    public String commandDesc() {
        return "modify account secret information in brokers.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // The options argument is replaced by a fresh set, so the returned Options hold only the
        // flags registered below.
        options = new Options();
        Option opt = new Option("h", "help", false, "Print help");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("n", "nameSrvAddr", true, "nameserver address, eg: 'tcp://127.0.0.1:9888'");
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("l", "localeAddr", true, "command line local address,support IPv4, IPv6");
        opt.setRequired(false);
        options.addOption(opt);
        // -m is the admin password this tool authenticates with, while -p below is the new secret
        // for the target account.
        opt = new Option("m", "password", true, "the password is used for ACL authentication, only 'admin' accounts can be used");
        opt.setRequired(false);
        options.addOption(opt);

        // One OptionGroup lets commons-cli reject a command line that gives both -c and -b.
        // setRequired(false) also allows neither, which leaves clusterName null.
        OptionGroup optionGroup = new OptionGroup();
        opt = new Option("c", "clusterName", true,
                "update account secret to which cluster");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true,
                "update account secret to which broker." + "eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        opt = new Option("u", "userName", true, "specify the account to change the secret");
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("p", "passWord", true, "change account secret,special characters are enclosed in single quotation marks.eg:'%'、'#'");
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
        String password = commandLine.hasOption('m') ? commandLine.getOptionValue('m').trim() : null;
        if (password != null) {
            // When -m is given the admin logs in as the fixed user "admin"; without it no
            // credentials are set here.
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            String userName = commandLine.getOptionValue("u").trim();
            String newPassWrod = commandLine.getOptionValue("p").trim();
            defaultHtpAdminExt.start();

            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            // An empty list ends the command without an error. The message names the cluster when
            // -c was given and the nameserver otherwise, and the finally block still shuts the
            // admin down.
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
                // Only brokers with status 1 are used; any other status prints a notice and is
                // skipped, both with and without -b.
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                // With -b the loop only collects available addresses, so the single target can be
                // checked against them afterwards.
                if (brokerAddr != null) {
                    brokerList.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt,userName,newPassWrod,raftBrokerAddr);
            }

            if (brokerAddr != null) {
                if (brokerList.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt,userName,newPassWrod,brokerAddr);
                } else {
                    System.out.printf("updateAccountSecret from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }

        } catch (Exception e) {
            // Code 400 is printed as an AdminResult failure and the command returns normally. Any
            // other exception is wrapped, including one from exec partway through the loop, which
            // leaves the remaining brokers unchanged.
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
     * The broker address is set on the shared admin just before the update so the call is paired
     * with this broker. A failed AdminResult is only printed and the loop carries on; only a
     * thrown exception stops it.
     */
    private void exec(DefaultHTPAdmin defaultHtpAdminExt,String userName, String newPassWord,String raftBrokerAddr) throws Exception {
        defaultHtpAdminExt.setBrokerAddr(raftBrokerAddr);

        AdminResult update = defaultHtpAdminExt.updateAccountSecret(userName, newPassWord);
        if (update.isSuccess()) {
            System.out.printf("update account secret to %s success.%n", raftBrokerAddr);
        } else {
            System.out.printf("update account secret to %s fail.msg:%s%n", raftBrokerAddr, update);
        }
    }

}
