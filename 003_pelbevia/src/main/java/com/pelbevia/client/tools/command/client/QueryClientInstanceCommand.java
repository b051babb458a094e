/*
 * Asks each broker for the producer and consumer clients connected to it. For every broker it
 * prints the socket connection count followed by a client table. execute configures and starts one
 * DefaultHTPAdmin, fetches the brokers by cluster name or all of them, and skips brokers whose
 * status is not 1. It then calls exec for each online broker, or once for the broker given by -b.
 * exec points the shared admin at a broker, sends the optional client id filter and hands the
 * returned ClientInstanceInfo to printDate.
 */
package com.pelbevia.client.tools.command.client;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.body.ClientInstanceInfo;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.utils.DateUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @Description: Query the producer and consumer clients connected to the brokers.
 * For each online broker, prints the number of socket connections and, per client,
 * client id, address, group name, creation time, last active time, version, language and client type.
 * Supports filtering by cluster name(-c) or broker address(-b), and by client instance ids(-i).
 * If no filter is specified, all brokers under the nameserver are queried.
 */
public class QueryClientInstanceCommand implements SubCommand {

    @Override
    public String commandName() {
        return "queryClient";
    }

    @Override
    public String commandDesc() {
        return "query producer and consumer information and the number of connections.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {

        // -i is separate from the -c/-b group and may be combined with either, while Commons CLI
        // rejects -c and -b given together.
        Option opt = new Option("i", "clientId", true,
                "producer and consumer client IDs,multiple IDs are separated by ','");
        opt.setRequired(false);
        options.addOption(opt);

        OptionGroup optionGroup = new OptionGroup();
        opt = new Option("c", "clusterName", true, "query producer and consumer client to which cluster");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true,
                "query producer and consumer client to which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook)
            throws SubCommandException {

        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);

        try {
            // All option values are read inside the try, so an exception from reading them is also
            // handled below, and the admin is still shut down.
            String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
            if (localeAddr != null) {
                defaultHtpAdminExt.setClientIP(localeAddr);
            }
            String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
            if (password != null) {
                defaultHtpAdminExt.setUsername("admin");
                defaultHtpAdminExt.setPassword(password);
            }
            String nameserver = commandLine.getOptionValue('n').trim();
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            String clientId = commandLine.hasOption('i') ? commandLine.getOptionValue('i').trim() : null;
            // The nameserver, client IP and credentials must be set before start() for the started
            // admin to use them.
            defaultHtpAdminExt.setNamesrvAddr(nameserver);
            defaultHtpAdminExt.start();
            List<String> brokerList = new ArrayList<>();
            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            if (brokers.isEmpty()) {
                if (clusterName != null) {
                    System.out.printf("clusterName:[%s],no broker %n", clusterName);
                } else {
                    System.out.printf("nameserver:[%s],no broker %n", nameserver);
                }
                return;
            }
            for (BrokerClusterInfo broker : brokers) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // Only status 1 counts as available; other brokers print a notice and are neither
                // queried nor eligible as the -b target.
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                if (brokerAddr != null) {
                    brokerList.add(raftBrokerAddr);
                } else {
                    exec(defaultHtpAdminExt, clientId, raftBrokerAddr);
                }
            }
            // This tests the -b option itself, so when -b matches no online broker, including when
            // every broker is offline, the error line is printed.
            if (brokerAddr != null) {
                // The match is an exact string comparison with the trimmed -b value; on a match
                // that broker is queried once.
                if (brokerList.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt, clientId, brokerAddr);
                } else {
                    System.out.printf("queryClient from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n",
                            brokerAddr);
                }
            }
        } catch (Exception e) {
            // A client exception with response code 400 is printed as a failure result and the
            // command returns normally; any other exception is wrapped in SubCommandException.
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

    private void exec(DefaultHTPAdmin defaultHtpAdminExt, String clientId, String raftBrokerAddr)throws Exception{
        // The broker address lives on the shared admin, so it is set before each query to make the
        // call reach this broker.
        defaultHtpAdminExt.setBrokerAddr(raftBrokerAddr);
        List<String> clientIdList = new ArrayList<>();
        // Without -i the list stays empty; with -i the value is split on commas, so "id1,id2"
        // gives two ids. Pieces are not trimmed, so a space after a comma stays part of the id,
        // and String.split drops trailing empty pieces.
        if (null != clientId) {
            List<String> list = Arrays.asList(clientId.split(","));
            clientIdList.addAll(list);
        }
        AdminResult query = defaultHtpAdminExt.queryClientInstance(clientIdList);
        // A failed query prints the result and returns without a table, and the caller's loop
        // still reaches the remaining brokers.
        if (!query.isSuccess()) {
            System.out.printf("queryClient to %s fail.msg:%s%n", raftBrokerAddr, query);
            return;
        }
        ClientInstanceInfo data = (ClientInstanceInfo) query.getData();
        printDate(raftBrokerAddr,data);
    }

    /**
     * Consumer rows take ready-made time strings from the client object, while producer rows
     * format the raw long times with DateUtil.longToStringDate; both use the header's nine-column
     * format.
     */
    private void printDate(String raftBrokerAddr, ClientInstanceInfo data) {
        int socketConnNum = data.getSocketConnNum();
        System.out.printf("brokerAddr:[%-22s], socketConnNum:[%s]%n", raftBrokerAddr, socketConnNum);
        System.out.printf("%-48s %-15s %-5s %-25s %-20s %-20s %-8s %-10s %-10s %n", "#ClientId", "#IP",
                "#Port", "#GourpName", "#CreateTime", "#LastActiveTime", "#Version",
                "#Language", "#ClientType");
        data.getConsumerClients().forEach(
                client -> System.out.printf("%-48s %-15s %-5s %-25s %-20s %-20s %-8s %-10s %-10s %n",
                        client.getClientId(), client.getClientIp(), client.getClientPort(), client.getGroupName(),
                        client.getCreateTimeStr(), client.getLastActiveTimeStr(), client.getClientVersion(),
                        client.getLanguage(), "consumer"));
        data.getProducerClients().forEach(
                client -> System.out.printf("%-48s %-15s %-5s %-25s %-20s %-20s %-8s %-10s %-10s %n",
                        client.getClientId(), client.getClientIp(), client.getClientPort(), client.getGroupName(),
                        DateUtil.longToStringDate(client.getCreateTime()),
                        DateUtil.longToStringDate(client.getLastActiveTime()), client.getClientVersion(),
                        client.getLanguage(), "producer"));
        // A rule of 160 dashes closes each broker's block, so the output of one broker is set
        // apart from the next.
        for (int i = 0; i < 160; i++) {
            System.out.print("-");
        }
        System.out.println();
    }

}
