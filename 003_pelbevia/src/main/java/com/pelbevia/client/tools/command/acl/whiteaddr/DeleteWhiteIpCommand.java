/*
 * Removes one or more IP addresses from the broker whitelist on the brokers a nameserver reports.
 * execute reads the connection settings, starts a DefaultHTPAdmin and fetches the brokers,
 * optionally for one cluster. It then calls exec for every available broker, or with -b only for
 * the matching one. exec sets the target address on the shared admin and issues the delete, and
 * the admin is shut down in the finally block whatever happens.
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
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

import java.util.ArrayList;
import java.util.List;

public class DeleteWhiteIpCommand implements SubCommand {

    @Override
    public String commandName() {
        return "deleteWhiteIp";
    }

    @Override
    public String commandDesc() {
        return "delete whiteIpAddr from broker and broker.";
    }

    /**
     * Flags are added to the given options. -n, -l and -p are read in execute but registered
     * elsewhere, and -n is read with no hasOption check, so it must be present.
     */
    @Override
    public Options buildCommandlineOptions(Options options) {
        // -c and -b share a group, so commons-cli accepts at most one of them. With neither,
        // clusterName is null and the empty-list message names the nameserver.
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true,
                "delete whiteIpAddr to which cluster");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true,
                "delete whiteIpAddr to which broker." + "eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        // The value, possibly several comma-separated IPs, is passed whole to delWhiteIpAddr after
        // trimming.
        opt = new Option("i", "ipWhiteAddr", true, "multiple IPs are separated by commas,eg:'127.0.0.1,127.0.0.2'");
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
        // -p is the admin password here. When it is present the admin authenticates as the fixed
        // user "admin".
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            String whiteIpAddr = commandLine.getOptionValue("i").trim();
            defaultHtpAdminExt.start();

            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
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
                // Any status other than 1 marks a broker as unusable. It is reported and skipped,
                // and is never added to brokerList.
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                // In -b mode the loop only gathers available addresses; the single delete happens
                // after the loop once the target is confirmed.
                if (brokerAddr != null) {
                    brokerList.add(raftBrokerAddr);
                    continue;
                }
                // exec takes the broker address before the IP value, the reverse of the create
                // command's exec, so keep this argument order when editing the call sites.
                exec(defaultHtpAdminExt, raftBrokerAddr, whiteIpAddr);
            }

            if (brokerAddr != null) {
                if (brokerList.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt,brokerAddr,whiteIpAddr);
                } else {
                    System.out.printf("deleteWhiteAddr from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }

        } catch (Exception e) {
            // Code 400 becomes a printed AdminResult failure and a normal return. Other exceptions
            // are wrapped, and an exception from exec inside the loop stops the brokers not yet
            // reached.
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
     * Setting the address first ties delWhiteIpAddr to this broker. A failed result is only
     * printed, so the loop continues.
     */
    private void exec(DefaultHTPAdmin defaultHtpAdminExt, String brokerAddr, String whiteIpAddr) throws Exception {
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);

        AdminResult deleted = defaultHtpAdminExt.delWhiteIpAddr(whiteIpAddr);
        if (deleted.isSuccess()) {
            System.out.printf("delete whiteIpAddr [%s] from broker success.%n", brokerAddr);
        } else {
            System.out.printf("delete whiteIpAddr [%s] from broker fail.msg:%s%n", brokerAddr, deleted);
        }
    }

}
