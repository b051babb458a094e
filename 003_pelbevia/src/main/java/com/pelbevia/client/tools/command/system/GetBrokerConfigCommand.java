/*
 * Prints the configuration of one online broker, sorted by key. execute reads -n, -b and the
 * optional -l and -p, starts a DefaultHTPAdmin, and fetches the broker list from the name server
 * with no cluster filter. It stops early if the -b address is missing from that list or is not
 * online. Otherwise it points the admin at the broker, and getAndPrint fetches and prints its
 * properties. The admin is shut down in finally on every path.
 */
package com.pelbevia.client.tools.command.system;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.tools.util.ServerUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class GetBrokerConfigCommand implements SubCommand {
    @Override
    public String commandName() {
        return "queryBrokerConfig";
    }

    @Override
    public String commandDesc() {
        return "query broker config by cluster name or a broker address.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // -b is added to the Options passed in, which keeps whatever that object already holds;
        // the -n, -l and -p values read in execute are not added here.
        Option opt = new Option("b", "brokerAddr", true, "get broker config which broker.eg: 'tcp://127.0.0.1:9817'");
        opt.setRequired(true);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(final CommandLine commandLine, final Options options, RPCHook rpcHook) throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if(localeAddr!=null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        String password=commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if(password!=null) {
            // Supplying -p also fixes the username to admin.
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(commandLine.getOptionValue('n').trim());
        try {
            String brokerAddr = commandLine.getOptionValue('b').trim();
            defaultHtpAdminExt.start();
            List<BrokerClusterInfo> brokerClusterInfos = defaultHtpAdminExt.fetchBrokerListOrByClusterName(null);
            List<BrokerClusterInfo> collect = brokerClusterInfos.stream().filter(brokerConfigInfo -> brokerConfigInfo.getBrokerConfigInfo().getAddress().equals(brokerAddr)).collect(Collectors.toList());
            // An empty match list ends the command. Otherwise only the first match's status is
            // checked, and any value other than 1 stops the command before the broker is queried.
            if(collect.isEmpty()) {
                System.err.printf("getBrokerConfig to %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                return;
            }
            // status 1 means the broker is online
            if(collect.get(0).getBrokerConfigInfo().getBrokerStatus()!=1) {
                System.out.printf("The broker [%s],is not available offline %n", brokerAddr);
                return;
            }
            // getBrokerConfig takes no address, so the target broker is set on the admin just
            // before the call.
            defaultHtpAdminExt.setBrokerAddr(brokerAddr);
            getAndPrint(defaultHtpAdminExt, String.format("============Master: %s============\n", brokerAddr), brokerAddr, options);
        } catch (Exception e) {
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    /**
     * Prints printPrefix, then either the failed AdminResult to stderr or the config properties as
     * padded key=value lines; addr appears only in the missing-data message.
     */
    protected void getAndPrint(final DefaultHTPAdmin defaultHtpAdminExt, final String printPrefix, final String addr,
                               final Options options)
            throws InterruptedException, RemotingException, TLQClientException, InvalidProtocolBufferException {
        System.out.print(printPrefix);
        AdminResult result = defaultHtpAdminExt.getBrokerConfig();
        if(!result.isSuccess()) {
            System.err.println(result);
        }else {
            Properties data = (Properties) result.getData();
            if (data == null) {
                System.err.printf("Broker[%s] has no config property!\n", addr);
                return;
            }
            // Copying into a TreeMap sorts the keys alphabetically; the raw Map cast assumes every
            // key and value is a String.
            TreeMap<String, String> treeMap = new TreeMap<>((Map<String, String>) (Map) data);
            for (Map.Entry<String, String> entry : treeMap.entrySet()) {
                // Keys pass through ServerUtil.execString with width 50 before the %-50s padding.
                System.out.printf("%-50s=  %s\n", ServerUtil.execString(entry.getKey(), 50, 0), entry.getValue());
            }
            System.out.printf("%n");
        }
    }
}
