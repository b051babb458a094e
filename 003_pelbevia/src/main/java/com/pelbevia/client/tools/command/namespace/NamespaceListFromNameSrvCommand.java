/*
 * Lists the namespaces the nameserver holds for one required cluster. execute configures and
 * starts a DefaultHTPAdmin with the nameserver address and an optional client IP. It then asks for
 * that cluster's namespace set and prints one padded row per name beside the cluster name. It sets
 * no credentials and gives response code 400 no special handling.
 */
package com.pelbevia.client.tools.command.namespace;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.tools.util.ServerUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import java.util.Set;

/**
 * 根据集群名称查询Nameserver上命名空间
 */
public class NamespaceListFromNameSrvCommand implements SubCommand {

    @Override
    public String commandName() {
        return "queryNamespaceFromNameserver";
    }

    @Override
    public String commandDesc() {
        return "query namespace list from nameserver.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        Option opt = new Option("c", "clusterName", true, "which clusterName");
        // Because -c is required, clusterName below is never null once parsing succeeds.
        opt.setRequired(true);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook)
            throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if(localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        String nameserver = commandLine.getOptionValue('n').trim();
        defaultHtpAdminExt.setNamesrvAddr(nameserver);

        try {
            String clusterName = commandLine.getOptionValue('c').trim();
            defaultHtpAdminExt.start();

            AdminResult namespaceList = defaultHtpAdminExt.fetchNamespaceFromNameserver(clusterName);
            // A failed result is printed and the command returns, while finally still shuts the
            // admin down.
            if (!namespaceList.isSuccess()) {
                System.out.printf("query namespace list from %s fail.msg:%s%n", nameserver, namespaceList);
                return;
            }
            System.out.printf("%-16s %-16s %n",
                    "#Namespace",
                    "#ClusterName"
            );
            // If the data is not a Set, or holds elements that are not Strings, the resulting
            // ClassCastException is caught below and wrapped as a SubCommandException.
            Set<String> data = (Set<String>) namespaceList.getData();
            for (String namespace : data) {
                // Every row repeats the same cluster name, with ServerUtil.execString supplying
                // the text of each column and %-16s padding it to at least 16 characters.
                System.out.printf("%-16s %-16s %n",
                        ServerUtil.execString(namespace, 16, 0),
                        ServerUtil.execString(clusterName, 16, 17)
                );
            }
        } catch (Exception e) {
            // Every exception, TLQClientException included, is wrapped as a SubCommandException
            // here.
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }
}
