/*
 * Lists, for online brokers, each namespace and topic with its message count. execute starts a
 * DefaultHTPAdmin against the -n name server and fetches brokers, filtered by -c when given. It
 * skips those whose status is not 1, then runs exec on every online broker, or with -b only on
 * that address if it is among the online ones. exec repoints the shared admin at one broker and
 * lists its namespaces and topics, and queryMsgCount prints one row per topic. A
 * TLQClientException with response code 400 is printed as a failure result instead of being
 * thrown.
 */
package com.pelbevia.client.tools.command.system;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.body.MsgStatisticInfo;
import com.pelbevia.client.remoting.body.MsgTopicInfo;
import com.pelbevia.client.remoting.body.TopicInfo;
import com.pelbevia.client.remoting.body.TopicList;
import com.pelbevia.client.remoting.exception.RemotingException;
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
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * @Description ：query cluster state.
 */
public class QueryClusterStateCommand implements SubCommand {
    @Override
    public String commandName() {
        return "queryClusterState";
    }

    @Override
    public String commandDesc() {
        return "query namespace,topic,msgNum from cluster.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // -c and -b sit in one OptionGroup, so Commons CLI rejects a command line that gives both;
        // neither is required.
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "query namespace,topic,msgNum to which cluster");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true, "query namespace,topic,msgNum to which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        // The group is added to the Options passed in; the -n, -l and -p values read in execute
        // are not defined here.
        options.addOptionGroup(optionGroup);
        return options;
    }

    @Override
    public void execute(final CommandLine commandLine, final Options options, RPCHook rpcHook) throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String nameserver = commandLine.getOptionValue('n').trim();
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if(localeAddr!=null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        String password=commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if(password!=null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            defaultHtpAdminExt.start();
            // clusterName is null without -c; an empty list ends the command with a no-broker
            // message.
            List<BrokerClusterInfo> brokers=defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            if(brokers.isEmpty()) {
                System.out.printf("nameserver:[%s],no broker %n", nameserver);
                return;
            }

            List<String> brokerList=new ArrayList<>();
            for (BrokerClusterInfo broker : brokers) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr=masterBroker.getAddress();

                // status 1 means the broker is online
                if (masterBroker.getBrokerStatus()!=1) {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                // With -b, online addresses are only collected here so that the single requested
                // broker can be checked after the loop. An offline -b broker is therefore reported
                // both as offline and as not existing.
                if(brokerAddr!=null) {
                    brokerList.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt, raftBrokerAddr);

            }
            if(brokerAddr!=null) {
                // List.contains compares whole strings, so the -b value must match the name
                // server's address exactly.
                if(brokerList.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt, brokerAddr);
                }else {
                    System.out.printf("query namespace to %s fail.errorMsg:-b brokerAddr not exist in nameserver!%n", brokerAddr);
                }
            }
        } catch (Exception e) {
            // Code 400 is turned into a printed AdminResult failure and the command ends normally;
            // other exceptions are wrapped.
            if (e instanceof TLQClientException && ((TLQClientException)e).getResponseCode()==400) {
                System.out.println(AdminResult.failure(400,((TLQClientException)e).getErrorMessage()));
                return;
            }
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    /**
     * Sets the shared admin's broker address, so every fetch below and in queryMsgCount targets
     * raftBrokerAddr until the next exec call.
     */
    private void exec(DefaultHTPAdmin defaultHtpAdminExt, String raftBrokerAddr) throws Exception {
        defaultHtpAdminExt.setBrokerAddr(raftBrokerAddr);

        AdminResult namespaceList = defaultHtpAdminExt.fetchNamespaceFromBroker();
        // A failed namespace query returns before the header, so that broker prints no table and
        // no separator line.
        if(!namespaceList.isSuccess()) {
            System.out.printf("query namespace list from %s fail.msg:%s%n", raftBrokerAddr, namespaceList);
            return;
        }
        System.out.printf("%-10s :%-32s%n","BrokerAddr",raftBrokerAddr);
        System.out.printf("%-32s %-32s %-32s %n", "#Namespace", "#Topic", "#MsgNum");

        List<Properties> data= (List<Properties>) namespaceList.getData();
        for (Properties namespaceInfo : data) {
            // The namespace name is read from the Properties under the name of the DOMAIN_NAME
            // enum constant.
            String namespace = namespaceInfo.getProperty(CommonHeader.HtpAttrType.DOMAIN_NAME.name());
            AdminResult topicList = defaultHtpAdminExt.fetchTopicListFromBroker(namespace);
            // A failed topic query skips only this namespace; the remaining namespaces are still
            // processed.
            if(!topicList.isSuccess()) {
                System.out.printf("query topic list from %s fail.msg:%s%n", raftBrokerAddr, topicList);
                continue;
            }
            TopicList topics = (TopicList) topicList.getData();
            // The topic table is keyed by namespace; a missing entry prints an empty-topic line
            // instead of rows.
            List<TopicInfo> nameSpaceTopicTable = (List<TopicInfo>) topics.getNamespaceTopicTable().get(namespace);
            if(nameSpaceTopicTable!=null) {
                for (TopicInfo topicInfo : nameSpaceTopicTable) {
                    queryMsgCount(defaultHtpAdminExt,namespace, topicInfo.getTopicName(), raftBrokerAddr);
                }
            }else {
                System.out.printf("query topic list from [%s] [%s] is empty%n", namespace, raftBrokerAddr);
            }
        }
        // Ends each broker's table with a line of 140 dashes.
        for (int i = 0; i < 140; i++) {
            System.out.print("-");
        }
        System.out.println();
    }

    /**
     * Requests statistics for one namespace and topic and prints a row for each returned
     * MsgTopicInfo; a message number of -1 marks a missing topic or namespace.
     */
    private void queryMsgCount(DefaultHTPAdmin defaultHtpAdminExt, String nameSpace, String topic,String brokerAddr) throws RemotingException, TLQClientException, InvalidProtocolBufferException, InterruptedException {
        // The topic string is split on commas: 'a,b' becomes the list [a, b], and a null topic
        // passes null.
        AdminResult msg = defaultHtpAdminExt.statisticsMessage(nameSpace, topic!=null?Arrays.asList(topic.split(",")):null);
        if(!msg.isSuccess()) {
            System.out.printf("query messages from %s fail.msg:%s%n", brokerAddr, msg);
            return;
        }
        MsgStatisticInfo data = (MsgStatisticInfo) msg.getData();
        for (MsgTopicInfo msgTopicInfo : data.getMsgTopicInfos()) {
            if(msgTopicInfo.getMsgNum()!=-1) {
                assert nameSpace != null;
                // The namespace and topic go through ServerUtil.execString to fit the 32-wide
                // columns.
                System.out.printf("%-32s %-32s %-32s %n", ServerUtil.execString(nameSpace, 32,0),ServerUtil.execString(msgTopicInfo.getTopicName(), 32,33),msgTopicInfo.getMsgNum());
            }else {
                // A domain count of -1 labels the row as a missing namespace; otherwise it is
                // labelled as a missing topic.
                System.out.printf("%-32s %-32s %-32s %-32s %n",nameSpace,msgTopicInfo.getTopicName(),msgTopicInfo.getMsgNum(),data.getDomainMsgNum()==-1?"namespace not exits in broker":"topic not exits in broker");
            }
        }
    }
}
