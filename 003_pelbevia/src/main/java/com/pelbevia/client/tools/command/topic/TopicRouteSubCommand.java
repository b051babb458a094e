/*
 * Shows which brokers carry a topic within a namespace and cluster, as a table of cluster, broker
 * name, IP, port and status. execute configures and starts a DefaultHTPAdmin client, reads the
 * three required options and calls queryTopicRouteInfo. It hands the resulting list to printData
 * and shuts the client down afterwards.
 */
package com.pelbevia.client.tools.command.topic;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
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

public class TopicRouteSubCommand implements SubCommand {

    /**
     * Five left-aligned columns of widths 20, 15, 20, 16 and 11, each followed by one space, then
     * a line break.
     */
    private static final String FORMAT = "%-20s %-15s %-20s %-16s %-11s %n";

    @Override
    public String commandName() {
        return "queryTopicRoute";
    }

    @Override
    public String commandDesc() {
        return "query on which brokers the subject is distributed.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        Option opt = new Option("t", "topic", true, "topic name");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("d", "namespace", true, "topic to which namespace");
        opt.setRequired(true);
        options.addOption(opt);

        // All three options are required, so clusterName is always present here, unlike in the
        // commands where -c is optional.
        opt = new Option("c", "clusterName", true, "query topic route which clusterName");
        opt.setRequired(true);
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
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(commandLine.getOptionValue('n').trim());
        try {
            // Here start runs before the option values are read, which is harmless because all of
            // them were already checked as required at parse time.
            defaultHtpAdminExt.start();
            String topic = commandLine.getOptionValue('t').trim();
            String nameSpace = commandLine.getOptionValue('d').trim();
            String clusterName = commandLine.getOptionValue('c').trim();
            List<TopicBrokerInfo> topicBrokerInfos = defaultHtpAdminExt.queryTopicRouteInfo(clusterName, nameSpace, topic);
            printData(topicBrokerInfos);
        } catch (Exception e) {
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                // A 400 response code is printed as a failure result prefixed with "query
                // topicRoute fail.msg:"; other exceptions are wrapped in SubCommandException.
                System.out.println("query topicRoute fail.msg:" + AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
            } else {
                throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
            }
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    private void printData(List<TopicBrokerInfo> topicBrokerInfos) {
        // The header is printed even when the route list is empty, followed directly by the
        // separator line.
        System.out.printf(FORMAT, "#ClusterName", "#BrokerName", "#Ip", "#Port", "#Status");
        for (TopicBrokerInfo brokerInfo : topicBrokerInfos) {

            // State 1 is shown as "running" and any other value as "dead"; the port is printed as
            // is, padded to 16 characters.
            System.out.printf(FORMAT,
                    ServerUtil.execString(brokerInfo.getCluster(), 20, 0),
                    ServerUtil.execString(brokerInfo.getBrokerName(), 15, 20 + 1),
                    ServerUtil.execString(brokerInfo.getIp(), 20, 15 + 21 + 1),
                    brokerInfo.getPort(),
                    brokerInfo.getState() == 1 ? "running" : "dead"
            );
        }
        // After all rows, a separator of 120 dashes closes the table.
        for (int i = 0; i < 120; i++) {
            System.out.print("-");
        }
        System.out.printf("%n");
    }
}
