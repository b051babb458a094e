/*
 * Adds one or more IP addresses to the broker whitelist on the brokers a nameserver reports.
 * execute configures and starts a DefaultHTPAdmin from the command line and fetches the brokers,
 * optionally for one cluster. It then sends the whitelist value either to every available broker
 * or, with -b, only to the matching one. exec points the shared admin at one broker address and
 * issues the create call, and the admin is shut down on every exit path.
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

public class CreateWhiteIpCommand implements SubCommand {

    @Override
    public String commandName() {
        return "createWhiteIp";
    }

    @Override
    public String commandDesc() {
        return "add a IP whiteIp to brokers.";
    }

    /**
     * Flags are added to the options passed in. execute reads -n without a hasOption check and
     * also reads -l and -p, none of which are registered here, so the caller's options must
     * already carry them.
     */
    @Override
    public Options buildCommandlineOptions(Options options) {
        // -c and -b are mutually exclusive through the group. Neither is required, and giving
        // neither leaves clusterName null.
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true,
                "create ip whiteIp to which cluster");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true,
                "create ip whiteIp to which broker." + "eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        // The comma-separated value is trimmed and sent as one string; this class does not split
        // it into single IPs.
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
        // Here -p is the admin password: when present the admin logs in as the fixed user "admin".
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            String whiteIp = commandLine.getOptionValue("i").trim();
            defaultHtpAdminExt.start();

            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            // No brokers means a printed message and a normal return, after which the finally
            // block still shuts the admin down.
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
                // Brokers whose status is not 1 are reported and skipped, so they are never
                // whitelisted and never count as a -b match.
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                if (brokerAddr != null) {
                    brokerList.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt, whiteIp, raftBrokerAddr);
            }

            if (brokerAddr != null) {
                if (brokerList.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt,whiteIp,brokerAddr);
                } else {
                    System.out.printf("CreateWhiteIp from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }

        } catch (Exception e) {
            // A response code of 400 is printed as an AdminResult failure and ends normally.
            // Anything else, including a throw from exec in the middle of the loop, which stops
            // the remaining brokers, is wrapped in SubCommandException.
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
     * The address is set on the shared admin right before createWhiteIpAddr so the request is tied
     * to this broker. A failed AdminResult is printed without throwing, so the caller's loop
     * continues.
     */
    private void exec(DefaultHTPAdmin defaultHtpAdminExt, String whiteIp, String raftBrokerAddr) throws Exception {
        defaultHtpAdminExt.setBrokerAddr(raftBrokerAddr);

        AdminResult create = defaultHtpAdminExt.createWhiteIpAddr(whiteIp);
        if (create.isSuccess()) {
            System.out.printf("create whiteIpAddr to %s success.%n", raftBrokerAddr);
        } else {
            System.out.printf("create whiteIpAddr to %s fail.msg:%s%n", raftBrokerAddr, create);
        }
    }

}
