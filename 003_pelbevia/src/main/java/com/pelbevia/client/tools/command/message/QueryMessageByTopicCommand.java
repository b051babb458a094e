/*
 * Prints a table of up to maxNum messages of one topic in one namespace, read from a single broker
 * starting at a given offset. buildCommandlineOptions declares the inputs; minOffset defaults to 0
 * and maxNum to 10. execute configures and starts an admin client and checks through the name
 * server that the given broker is listed with status 1. It then points the client at that broker
 * with setBrokerAddr, pulls the messages and prints one row for each. Early returns just leave the
 * method, while the end of the normal path and the exception path call System.exit(0).
 */
package com.pelbevia.client.tools.command.message;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.tools.util.ServerUtil;
import com.pelbevia.client.utils.DateUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import java.util.List;
import java.util.stream.Collectors;

public class QueryMessageByTopicCommand implements SubCommand {
    @Override
    public String commandName() {
        return "queryMessageByTopic";
    }

    @Override
    public String commandDesc() {
        return "specifies the offset query topic message.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        Option opt;
        opt = new Option("b", "brokerAddr", true, "get message to which broker.eg: 'tcp://127.0.0.1:9817'");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("t", "topic", true, "topic name");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("d", "namespace", true, "the namespace to which the topic belongs");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("f", "minOffset", true, "message min offset.default:0");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("e", "maxNum", true, "message number of pulls.default:10");
        opt.setRequired(false);
        options.addOption(opt);
        // The cluster name is passed only to the message query. The broker lookup in execute
        // always covers the whole name server.
        opt = new Option("c", "clusterName", true, "the broker under which cluster to query the message. default:'defaultCluster'");
        opt.setRequired(false);
        options.addOption(opt);
        return options;

    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        try {
            String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
            if (localeAddr != null) {
                defaultHtpAdminExt.setClientIP(localeAddr);
            }
            String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
            if (password != null) {
                defaultHtpAdminExt.setUsername("admin");
                defaultHtpAdminExt.setPassword(password);
            }
            String nameSrv = commandLine.getOptionValue('n').trim();
            String brokerAddr = commandLine.getOptionValue('b').trim();
            String topicName = commandLine.getOptionValue('t').trim();
            String nameSpace = commandLine.getOptionValue('d').trim();
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            // Both values are parsed as int. A non-integer value throws NumberFormatException,
            // which the catch below prints.
            int minOffset = commandLine.hasOption('f') ? Integer.parseInt(commandLine.getOptionValue("f").trim()) : 0;
            int maxNum = commandLine.hasOption('e') ? Integer.parseInt(commandLine.getOptionValue("e").trim()) : 10;
            defaultHtpAdminExt.setNamesrvAddr(nameSrv);
            defaultHtpAdminExt.start();
            // null asks for every broker registered with the name server, so -b may name a broker
            // in any cluster.
            List<BrokerClusterInfo> brokerClusterInfos = defaultHtpAdminExt.fetchBrokerListOrByClusterName(null);
            if (brokerClusterInfos.isEmpty()) {
                System.out.printf("nameserver:[%s],no broker %n", nameSrv);
                return;
            }

            List<BrokerClusterInfo> collect = brokerClusterInfos.stream()
                    .filter(brokerConfigInfo -> brokerConfigInfo.getBrokerConfigInfo().getAddress().equals(brokerAddr))
                    .collect(Collectors.toList());

            if(collect.isEmpty()){
                System.out.printf("QueryMessageByTopic from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                return;
            }

            BrokerConfigInfo brokerConfigInfo = collect.get(0).getBrokerConfigInfo();
            // Only status 1 counts as available. Any other value stops here, before the client is
            // pointed at the broker.
            if (brokerConfigInfo.getBrokerStatus() != 1) {
                System.out.printf("The broker [%s],is not available offline %n", brokerAddr);
                return;
            }

            defaultHtpAdminExt.setBrokerAddr(brokerAddr);
            PullResult pullResult = defaultHtpAdminExt.queryMessageByTopicAndBroker(nameSpace, topicName, clusterName, minOffset, maxNum);

            // Every pull status other than FOUND is reported the same way, as the topic having no
            // message.
            if (pullResult.getPullStatus() == PullStatus.FOUND) {
                System.out.printf("%-40s %-10s %-50s %-20s %-30s %n",
                        "#MsgId",
                        "#Size",
                        "#Attr",
                        "#Time",
                        "#CommitLogOffset"
                );

                List<MessageExt> messageExtList  = pullResult.getMsgFoundList();
                messageExtList.forEach(
                        messageExt -> {
                            byte[] body = messageExt.getBody();
                            // The size is the body length in bytes. The attribute column shows the
                            // user attributes when they are not blank, and otherwise the attribute
                            // object's toString, passed through ServerUtil.execString with 50 and
                            // 52. A time of 0 prints as 0; any other time is multiplied by 1000
                            // before DateUtil formats it, so 5 becomes 5000. The last column is
                            // filled from the consume-queue offset.
                            System.out.printf("%-40s %-10s %-50s %-20s %-30s %n",
                                    messageExt.getMsgId().trim(),
                                    body.length,
                                    ServerUtil.execString(UtilAll.isBlank(messageExt.getUserAttr()) ? messageExt.getAttr().toString().trim() : messageExt.getUserAttr().trim(), 50, 52),
                                    messageExt.getTime() == 0 ? 0 : DateUtil.longToStringDate(messageExt.getTime() * 1000L),
                                    messageExt.getOffset().getConsumequeueOffset()
                            );
                        }
                );
            } else {
                System.out.printf("broker:[%s] topic:[%s] no message!%n", brokerAddr,topicName);
            }
        } catch (Exception e) {
            // Exceptions are printed rather than rethrown, so the caller never receives
            // SubCommandException from this command, and the process then exits with status 0.
            System.out.printf(this.getClass().getSimpleName() + " command failed %n" + e);
            System.exit(0);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
        // This is reached only when the try block finishes without returning; the early returns
        // above leave the method without exiting the process.
        System.exit(0);
    }
}
