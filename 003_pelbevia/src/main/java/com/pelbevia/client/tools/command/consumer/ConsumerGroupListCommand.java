/*
 * Prints the consumer groups subscribed to one topic in one namespace, as reported by brokers
 * found through the name server. execute fetches the broker list for the -c cluster, or with a
 * null cluster name when -c is absent, and skips brokers whose status is not 1. It then either
 * queries each remaining broker in turn or, when -b is given, only collects their addresses and
 * queries the named broker if it is among them. exec reuses the one shared admin client, pointing
 * it at a broker with setBrokerAddr before each consumerGroupList call, so that setter must
 * precede every request.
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
import com.pelbevia.client.tools.util.ServerUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ConsumerGroupListCommand implements SubCommand {

    @Override
    public String commandName() {
        return "queryConsumerGroups";
    }

    @Override
    public String commandDesc() {
        return "query consumer group list from broker.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // -c and -b share an OptionGroup, so commons-cli rejects a command line giving both; the
        // group is not required, so giving neither is allowed.
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "get consumer group from which cluster.");
        optionGroup.addOption(opt);

        opt = new Option("b", "brokerAddr", true, "get consumer group from which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        opt = new Option("t", "topic", true, "consumer group subscribe topic name");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("d", "namespace", true, "the namespace to which the topic belongs");
        opt.setRequired(true);
        options.addOption(opt);
        // The caller's Options is extended and returned; -n, -l and -p, read in execute, are not
        // added here, so they must already be in the Options passed in.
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

        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            // Supplying -p also fixes the user name to "admin"; without -p neither credential is
            // set.
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            String topicName = commandLine.getOptionValue('t').trim();
            String nameSpace = commandLine.getOptionValue('d').trim();
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;


            defaultHtpAdminExt.start();
            List<BrokerClusterInfo> brokerList = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);

            // An empty list ends the command after a message naming the cluster when -c was given,
            // otherwise the name server.
            if (brokerList.isEmpty()) {
                if(clusterName != null){
                    System.out.printf("clusterName:[%s],no broker %n",clusterName);
                    return;
                }
                System.out.printf("nameserver:[%s],no broker %n",nameserver);
                return;
            }

            List<String> list = new ArrayList<>();
            for (BrokerClusterInfo broker : brokerList) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // status 1 means the broker is available
                if(masterBroker.getBrokerStatus() != 1){
                    System.out.printf("The broker [%s],is not available offline %n",raftBrokerAddr);
                    continue;
                }
                // With -b no query runs inside the loop; the available addresses are only gathered
                // so the -b value can be checked against them afterwards.
                if (brokerAddr != null) {
                    list.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt,topicName, nameSpace, raftBrokerAddr);
            }

            if(brokerAddr != null){
                // The check is an exact string match against the trimmed -b value. Example:
                // brokers A with status 1 and B with status 0, with -b B, give list [A], so B is
                // reported offline in the loop and then as not existing in the name server.
                if(list.contains(brokerAddr)){
                    exec(defaultHtpAdminExt,topicName, nameSpace, brokerAddr);
                }else{
                    System.out.printf("queryConsumerGroup from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }
        }catch(Exception e){
            // A TLQClientException with response code 400 is printed as an AdminResult failure and
            // the command ends normally; every other exception is wrapped in SubCommandException.
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
                return;
            }
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        }finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    private void exec(DefaultHTPAdmin defaultHtpAdminExt,String topicName,String nameSpace, String brokerAddr)throws Exception{
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);
        AdminResult consumerGroupList = defaultHtpAdminExt.consumerGroupList(topicName,nameSpace);
        // A failed query prints its result and returns, so execute goes on to the next broker
        // instead of stopping.
        if (!consumerGroupList.isSuccess()) {
            System.out.printf("query consumer group list from %s fail.msg:%s%n", brokerAddr,consumerGroupList);
            return;
        }
        List<Properties> data = (List<Properties>) consumerGroupList.getData();
        // The header is printed once per queried broker, so a run over several brokers prints one
        // header block for each.
        System.out.printf("%-20s %-16s %-16s %-40s %n", "#ConsumerGroupName","#Namespace", "#TopicName","#BrokerAddr");
        // An empty list prints a single placeholder row; the forEach below then prints nothing.
        if(data.isEmpty()){
            System.out.printf(
                    "%-20s %-16s %-16s %-40s %n",
                    "no consumerGroups!",
                    ServerUtil.execString(nameSpace, 16, 21),
                    ServerUtil.execString(topicName, 38, 21),
                    brokerAddr);
        }
        data.forEach(consumerGroup -> {
            System.out.printf(
                    "%-20s %-16s %-16s %-40s %n",
                    ServerUtil.execString(consumerGroup.getProperty("groupName"), 20, 0),
                    ServerUtil.execString(nameSpace, 16, 21),
                    ServerUtil.execString(topicName, 38, 21),
                    brokerAddr);
        });
    }
}
