/*
 * Prints the topic names and their namespaces that the name server records for a cluster. It uses
 * a single admin call instead of querying each broker. execute sets up and starts a
 * DefaultHTPAdmin client and calls fetchTopicListFromNameSrv. It then prints one row for each
 * topic in each returned DomainTopicSet, and shuts the client down on every path.
 */
package com.pelbevia.client.tools.command.topic;

import com.pelbevia.client.common.DomainTopicSet;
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

import java.util.List;

public class TopicListFromNameSrvCommand implements SubCommand {

    @Override
    public String commandName() {
        return "queryTopicFromNameserver";
    }

    @Override
    public String commandDesc() {
        return "Query all topics form nameserver.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // The cluster name is mandatory; the namespace is optional and reaches the admin call as
        // null when left out.
        Option opt = new Option("c", "clusterName", true, "query topic to which clusterName");
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("d", "namespace", true, "query topic to which namespace");
        opt.setRequired(false);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        String nameserver = commandLine.getOptionValue('n').trim();
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            String nameSpace = commandLine.hasOption('d') ? commandLine.getOptionValue('d').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            defaultHtpAdminExt.start();
            AdminResult topicList = defaultHtpAdminExt.fetchTopicListFromNameSrv(clusterName, nameSpace);
            // On failure the error and this command's usage help are printed, and the method
            // returns without printing a table header.
            if (!topicList.isSuccess()) {
                System.out.printf("query topic list from %s fail.msg:%s%n", nameserver, topicList);
                ServerUtil.printCommandLineHelp("htpadmin " + this.commandName(), options);
                return;
            }
            System.out.printf("%-16s %-16s %n", "#TopicName", "#Namespace");
            // The payload is cast unchecked to a list of DomainTopicSet; each set contributes one
            // row per topic name, all sharing that set's namespace.
            List<DomainTopicSet> data = (List<DomainTopicSet>) topicList.getData();
            for (DomainTopicSet datum : data) {
                List<String> topics = datum.getTopics();
                topics.forEach(
                        topicName -> System.out.printf("%-16s %-16s %n",
                                ServerUtil.execString(topicName, 16, 0),
                                ServerUtil.execString(datum.getNamespace(), 16, 17)));
            }
        } catch (Exception e) {
            // Every exception is wrapped in SubCommandException here; there is no special printing
            // for response code 400 as in the other topic commands.
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }
}
