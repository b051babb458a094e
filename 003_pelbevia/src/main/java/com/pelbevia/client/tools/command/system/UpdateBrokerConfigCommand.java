/*
 * Sets one broker config key to a value on a single broker, on every online broker of a cluster,
 * or on every online broker the nameserver knows. execute builds the admin client from the shared
 * options and wraps the -k/-v pair in a Properties. It fetches the broker list, narrowed by -c
 * when given, and then either pushes the change to each online broker or, with -b, first checks
 * that the address is among the online ones. exec sends one update and prints the outcome. The
 * client is shut down in the finally block.
 */
package com.pelbevia.client.tools.command.system;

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
import java.util.Properties;

public class UpdateBrokerConfigCommand implements SubCommand {

    @Override
    public String commandName() {
        return "updateBrokerConfig";
    }

    @Override
    public String commandDesc() {
        return "update broker's config.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // Putting -b and -c in one group makes commons-cli reject them together; the group is
        // optional, so giving neither targets all brokers.
        OptionGroup optionGroup = new OptionGroup();

        Option opt = new Option("b", "brokerAddr", true, "update config which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);

        opt = new Option("c", "clusterName", true, "update config which cluster");
        optionGroup.addOption(opt);

        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        // The key has the form section.item, for example system.log_level.
        opt = new Option("k", "key", true, "config key.format:'小节名.配置项',eg: 'system.log_level'");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("v", "value", true, "config value.");
        opt.setRequired(true);
        options.addOption(opt);

        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook)
        throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String nameserver = commandLine.getOptionValue('n').trim();
        /* 设置客户端ip */
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }

        /* 设置用户名，密码 */
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }

        defaultHtpAdminExt.setNamesrvAddr(nameserver);

        try {
            String key = commandLine.getOptionValue('k').trim();
            String value = commandLine.getOptionValue('v').trim();
            Properties properties = new Properties();
            properties.put(key,value);
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            defaultHtpAdminExt.start();
            /* 获取broker列表 */
            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            // The empty-list message names the cluster when -c was given and the nameserver
            // otherwise.
            if (brokers.isEmpty()) {
                if (clusterName != null) {
                    System.out.printf("clusterName:[%s],no broker %n",clusterName);
                    return;
                }
                System.out.printf("nameserver:[%s],no broker %n",nameserver);
                return;
            }
            List<String> list = new ArrayList<>();
            for (BrokerClusterInfo broker : brokers) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // Offline brokers are skipped and never added to list, so a -b naming an offline
                // broker is later reported as not existing.
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                // With -b, the loop only collects online addresses, and the single update is sent
                // after the loop. For example, online brokers A and B with -b B update only B.
                if (brokerAddr != null) {
                    list.add(raftBrokerAddr);
                } else {
                    // Without -b, each online broker is updated in turn; an exception from one
                    // aborts the remaining brokers.
                    exec(defaultHtpAdminExt, properties, raftBrokerAddr);
                }
            }
            if (brokerAddr != null) {
                if (list.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt, properties, brokerAddr);
                } else {
                    System.out.printf("updateBrokerConfig to %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n",brokerAddr);
                }
            }

        } catch (Exception e) {
            // Only 400 client errors are printed as failures; everything else, including
            // IllegalArgumentException, is wrapped in SubCommandException.
            if (e instanceof TLQClientException
                && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
                return;
            }

            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    /**
     * A failed update result is printed rather than thrown, so the loop in execute still reaches
     * the remaining brokers.
     */
    private void exec(DefaultHTPAdmin defaultHtpAdminExt, Properties properties, String raftBrokerAddr) throws Exception {
        defaultHtpAdminExt.setBrokerAddr(raftBrokerAddr);
        AdminResult result = defaultHtpAdminExt.updateBrokerConfig(properties);
        if (result.isSuccess()) {
            System.out.printf("update broker config success, %s%n", raftBrokerAddr);
        }else {
            System.out.printf("update broker config fail,msg:%s%n",result);
        }
    }
}
