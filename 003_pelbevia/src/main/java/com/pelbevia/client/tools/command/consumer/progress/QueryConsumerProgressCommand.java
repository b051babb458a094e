/*
 * Reports how far consumer groups have read a topic in a namespace, per broker found through the
 * name server. execute picks brokers as the other consumer commands do: it fetches them for -c, or
 * with a null cluster name when -c is absent, and skips any whose status is not 1. It then queries
 * either all remaining brokers or only the -b address when that address is among them. exec points
 * the shared admin client at one broker and asks for the progress of the comma-separated groups in
 * a single request. It prints one table row per returned group, with consumed, remaining and total
 * message counts.
 */
package com.pelbevia.client.tools.command.consumer.progress;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.tools.util.ServerUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import com.pelbevia.htp.client.proto.CommonHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class QueryConsumerProgressCommand implements SubCommand {

    @Override
    public String commandName() {
        return "queryConsumerGroupProgress";
    }

    @Override
    public String commandDesc() {
        return "query consumer group progress.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "get consumer group progress group from which cluster.");
        optionGroup.addOption(opt);

        opt = new Option("b", "brokerAddr", true, "get consumer group progress from which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        // Only one of -c and -b may be given; omitting both is allowed.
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

        // -n, -l and -p are read here but not added in buildCommandlineOptions, so they must
        // already be in the Options passed to it; a password also sets the user name to "admin".
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            // Options are read inside the try, so a missing required value fails in trim() and is
            // reported as SubCommandException.
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            String consumerGroup = commandLine.getOptionValue('g').trim();
            String topic = commandLine.getOptionValue('t').trim();
            String nameSpace = commandLine.getOptionValue('d').trim();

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
            for (BrokerClusterInfo brokerClusterInfo : brokerList) {
                BrokerConfigInfo masterBroker = brokerClusterInfo.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // status 1 means the broker is available
                if(masterBroker.getBrokerStatus() != 1){
                    System.out.printf("The broker [%s],is not available offline %n",raftBrokerAddr);
                    continue;
                }
                // With -b the loop only records available addresses; the single query runs after
                // the loop, once the -b value has been matched against them.
                if (brokerAddr != null) {
                    list.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt, raftBrokerAddr, consumerGroup, topic, nameSpace);
            }

            if(brokerAddr != null){
                if(list.contains(brokerAddr)){
                    exec(defaultHtpAdminExt, brokerAddr, consumerGroup, topic, nameSpace);
                }else{
                    System.out.printf("queryConsumerGroupProgress from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }
        }catch(Exception e){
            // A 400 response is printed as a failure result and ends the command normally;
            // anything else, including a NumberFormatException raised in exec, is wrapped in
            // SubCommandException.
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
                return;
            }
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        }finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    private void exec(DefaultHTPAdmin defaultHtpAdminExt,String brokerAddr,String consumerGroup,String topic,String nameSpace)throws Exception{
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);
        // consumerGroup is split on commas, so "-g g1,g2" asks for both groups in one request to
        // this broker.
        AdminResult properties = defaultHtpAdminExt.queryConsumerGroupProgress(topic,nameSpace, Arrays.asList(consumerGroup.split(",")));
        if(properties.isSuccess()){
            List<Properties> data = (List<Properties>) properties.getData();
            // The header is printed once per broker before its rows, even when every returned
            // group turns out to be missing.
            System.out.printf("%-64s  %-32s  %-32s  %-32s %n","#ConsumerGroupName","#ConsumedMsgNum","#RemainingMsgNum","#TotalMsgNum");
            data.forEach(pro->{
                // All three counts are parsed before the existence check, so every returned entry,
                // including one for a missing group, needs numeric groupCode, consumerMsgNum and
                // msgTotalNum properties. A missing or non-numeric value throws out of forEach and
                // ends the whole command.
                int groupCode = Integer.parseInt(pro.getProperty("groupCode"));
                long consumerMsgNum = Long.parseLong(pro.getProperty("consumerMsgNum"));
                long msgTotalNum = Long.parseLong(pro.getProperty("msgTotalNum"));
                // Remaining is total minus consumed: msgTotalNum 120 and consumerMsgNum 100 give
                // 20.
                long remainingMsgNum = msgTotalNum - consumerMsgNum;
                // The group name is looked up under the name of the CONSUMER_GROUP_NAME constant,
                // not under a literal key like the counts.
                String consumerGroupName =  pro.getProperty(CommonHeader.HtpAttrType.CONSUMER_GROUP_NAME.name());
                // A group whose code matches CB_GROUP_NOT_EXIST prints a not-exist line with the
                // broker address instead of a table row.
                if(groupCode==ResponseCode.CB_GROUP_NOT_EXIST.getStateCode()){
                    System.out.printf("ConsumerGroupName:[%s],not exist!brokerAddr:[%s]%n",consumerGroupName,brokerAddr);
                }else{
                    // Each column is left-justified to at least 64 or 32 characters, with two
                    // spaces between columns, matching the header layout.
                    System.out.printf("%-64s  %-32s  %-32s  %-32s %n",
                            ServerUtil.execString(consumerGroupName, 64, 0),
                            ServerUtil.execString(String.valueOf(consumerMsgNum), 32, 66),
                            ServerUtil.execString(String.valueOf(remainingMsgNum), 32, 100),
                            ServerUtil.execString(String.valueOf(msgTotalNum), 32, 134));
                }
            });
        }else{
            // A failed request prints the result for this broker and returns, so execute moves on
            // to the next broker.
            System.out.printf("query consumer group progress from %s fail.msg:%s%n",brokerAddr,properties);
            return;
        }
    }
}
