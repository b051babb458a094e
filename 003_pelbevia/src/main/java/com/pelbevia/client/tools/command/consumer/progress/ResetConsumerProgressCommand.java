/*
 * Resets a consumer group's position on one topic in a namespace to either the first message (0)
 * or the end (-1). The reset runs on every online broker the name server lists, or on a single
 * broker chosen with -b. buildCommandlineOptions declares the inputs. execute configures one admin
 * client, checks the offset, starts the client, walks the broker list and calls exec for each
 * target broker. exec repoints that shared client with setBrokerAddr before each reset, so the
 * resets run one after another, and execute's finally block always shuts the client down.
 */
package com.pelbevia.client.tools.command.consumer.progress;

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

public class ResetConsumerProgressCommand implements SubCommand {
    @Override
    public String commandName() {
        return "resetConsumerGroupProgress";
    }

    @Override
    public String commandDesc() {
        return "reset consumer group progress in broker.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // Commons CLI accepts at most one option from a group, so -c and -b cannot be given
        // together. setRequired(false) lets both be left out, and then the reset covers every
        // broker the name server lists.
        final OptionGroup optionGroup = new OptionGroup();
        Option opt;
        opt = new Option("c", "clusterName", true, "reset consumer group progress from which cluster.");
        optionGroup.addOption(opt);

        opt = new Option("b", "brokerAddr", true, "reset consumer group progress from which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        opt = new Option("t", "topic", true, "consumer group subscribe topic name");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("d", "namespace", true, "topic to which namespace");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("g", "groupName", true, "consumer group name");
        opt.setRequired(true);
        options.addOption(opt);


        opt = new Option("o", "offset", true, "remove offset,Only supported now '0' and '-1'(-1:end 0:first)");
        opt.setRequired(true);
        options.addOption(opt);

        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String nameserver = commandLine.getOptionValue('n').trim();

        // A password also sets the username to the fixed value "admin".
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            String groupName = commandLine.getOptionValue('g').trim();
            String topic = commandLine.getOptionValue('t').trim();
            String nameSpace = commandLine.getOptionValue('d').trim();
            // A non-numeric value throws NumberFormatException inside the try, and the catch wraps
            // it. A value such as 5 parses but fails the check below, so the method returns before
            // start(); the finally block still calls shutdown.
            long offset = Long.parseLong(commandLine.getOptionValue('o').trim());
            if (offset != 0 && offset != -1) {
                System.out.printf("offset only support '-1' and '0'(-1:end 0:first),but get %d%n", offset);
                return;
            }


            defaultHtpAdminExt.start();

            // A null cluster name (no -c) asks for the brokers of the whole name server. The
            // empty-list message names whichever scope was asked for.
            List<BrokerClusterInfo> brokerClusterInfos = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            if (brokerClusterInfos.isEmpty()) {
                if (clusterName != null) {
                    System.out.printf("clusterName:[%s],no broker %n", clusterName);
                } else {
                    System.out.printf("nameserver:[%s],no broker %n", nameserver);
                }
                return;
            }
            List<String> list = new ArrayList<>();
            for (BrokerClusterInfo brokerClusterInfo : brokerClusterInfos) {
                BrokerConfigInfo masterBroker = brokerClusterInfo.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // Only status 1 counts as available. Every other broker is reported and skipped,
                // even the one given with -b.
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                // With -b set, online addresses are only collected here, and the single reset
                // happens after the loop.
                if (brokerAddr != null) {
                    list.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt, raftBrokerAddr, groupName, topic, nameSpace, offset);
            }
            if (brokerAddr != null) {
                if (list.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt, brokerAddr, groupName, topic, nameSpace, offset);
                } else {
                    System.out.printf("resetConsumerGroupProgress from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }

        } catch (Exception e) {
            // A client error with response code 400 is printed as a failure result, and the method
            // returns normally. Every other exception is rethrown wrapped in SubCommandException.
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400,((TLQClientException) e).getErrorMessage()));
                return;
            }
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    private void exec(DefaultHTPAdmin defaultHtpAdminExt, String brokerAddr,
                      String groupName, String topic, String nameSpace, long offset) throws Exception {
        // This must come before resetConsumerOffset, because the reset goes to whichever broker is
        // currently set on the shared client.
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);
        AdminResult reset = defaultHtpAdminExt.resetConsumerOffset(
                topic, nameSpace, groupName, offset);
        // A failed result is printed, not thrown, so one broker's failure does not stop the loop
        // over the others.
        if (reset.isSuccess()) {
            System.out.printf("reset consumer group [%s] offset from broker [%s] success.%n", groupName, brokerAddr);
        } else {
            System.out.printf("reset consumer group [%s] offset from broker [%s] fail.msg:%s%n", groupName, brokerAddr, reset);
        }
    }
}
