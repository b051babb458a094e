/*
 * Deletes one or more consumer groups of a topic in a namespace from brokers found through the
 * name server. Broker selection matches the group query: fetch brokers for -c, or with a null
 * cluster name when -c is absent, and skip those whose status is not 1. Without -b the delete runs
 * on every remaining broker; with -b it runs only on that address, and only if the address is in
 * the available list. exec sets the target broker on the shared admin client, sends one
 * delConsumerGroup request, and prints success or the failure result.
 */
package com.pelbevia.client.tools.command.consumer;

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
import java.util.Arrays;
import java.util.List;

public class DeleteConsumerGroupCommand implements SubCommand {

    @Override
    public String commandName() {
        return "deleteConsumerGroup";
    }

    @Override
    public String commandDesc() {
        return "delete consumer group from broker.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "delete consumer group from which cluster.");
        optionGroup.addOption(opt);

        opt = new Option("b", "brokerAddr", true, "delete consumer group from which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        // -c and -b are mutually exclusive through the group; the group is not required, so both
        // may be omitted.
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        opt = new Option("t", "topic", true, "consumer group subscribe topic name");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("d", "namespace", true, "the namespace to which the topic belongs");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("g", "groupName", true, "consumer group name");
        opt.setRequired(true);
        options.addOption(opt);

        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException,
            TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String nameserver =  commandLine.getOptionValue('n').trim();
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if(localeAddr != null){
            defaultHtpAdminExt.setClientIP(localeAddr);
        }

        // -p, like -n and -l, is not added in buildCommandlineOptions and must come from the
        // Options passed in; given a password, the user name is fixed to "admin".
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            // Values are read inside the try, so a missing -t, -d or -g fails in trim() and is
            // wrapped as SubCommandException.
            String topicName = commandLine.getOptionValue('t').trim();
            String nameSpace = commandLine.getOptionValue('d').trim();
            String groupName = commandLine.getOptionValue('g').trim();
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;


            defaultHtpAdminExt.start();
            List<BrokerClusterInfo> brokerList = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);

            if (brokerList.isEmpty()) {
                if(clusterName != null){
                    System.out.printf("clusterName:[%s],no broker %n",clusterName);
                    return;
                }
                System.out.printf("nameserver:[%s],no broker %n",nameserver);
                return;
            }

            List<String> list = new ArrayList<>();
            // Without -b each available broker gets its own delete request in list order; a
            // request that throws stops the loop, since the exception leaves exec and reaches the
            // catch in execute.
            for (BrokerClusterInfo broker : brokerList) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // status 1 means the broker is available
                if(masterBroker.getBrokerStatus() != 1){
                    System.out.printf("The broker [%s],is not available offline %n",raftBrokerAddr);
                    continue;
                }
                if (brokerAddr != null) {
                    list.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt,topicName, nameSpace,groupName, raftBrokerAddr);
            }

            if(brokerAddr != null){
                // The -b value must equal one of the available addresses exactly; an offline or
                // unlisted broker gets the not-exist message and no delete is sent.
                if(list.contains(brokerAddr)){
                    exec(defaultHtpAdminExt,topicName, nameSpace,groupName, brokerAddr);
                }else{
                    System.out.printf("deleteConsumerGroup from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }
        }catch(Exception e){
            // A response code of 400 is reported as a failure result and ends the command without
            // an exception; any other error is wrapped.
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
                return;
            }
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        }finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    private void exec(DefaultHTPAdmin defaultHtpAdminExt,String topicName,String nameSpace,String groupName, String brokerAddr)throws Exception{
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);
        // groupName is split on commas, so "g1,g2" sends ["g1", "g2"] in a single request, while
        // the messages below echo the raw string "g1,g2".
        AdminResult result = defaultHtpAdminExt.delConsumerGroup(topicName,nameSpace, Arrays.asList(groupName.split(",")));
        if(result.isSuccess()){
            System.out.printf("exec delete consumer group [%s] from broker [%s] success.%n",groupName,brokerAddr);
        }else {
            System.out.printf("exec delete consumer group [%s] from broker [%s] fail.%s%n",groupName,brokerAddr,result);
        }
    }
}
