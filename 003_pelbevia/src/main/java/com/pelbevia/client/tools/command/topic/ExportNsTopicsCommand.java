/*
 * Exports the namespaces and topics of each usable broker into a pretty-printed JSON file. execute
 * connects an admin client to the nameserver and lists brokers, optionally for one cluster. It
 * then exports every broker whose status is 1 or, when -b is given, only the matching one. exec
 * points the shared admin client at one broker, gathers its namespaces and their topics into an
 * NsTopicExport and hands it to writeFile, which names the file after the broker address. The
 * admin client is started once and shut down in finally after all brokers are handled.
 */
package com.pelbevia.client.tools.command.topic;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.body.TopicInfo;
import com.pelbevia.client.remoting.body.TopicList;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.admin.common.entry.Namespace;
import com.pelbevia.client.tools.admin.common.entry.NsTopic;
import com.pelbevia.client.tools.admin.common.entry.NsTopicExport;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.pelbevia.htp.client.proto.CommonHeader;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

public class ExportNsTopicsCommand implements SubCommand {
    @Override
    public String commandName() {
        return "exportTopics";
    }

    @Override
    public String commandDesc() {
        return "export topics to file list from broker.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // -c and -b sit in one optional group, so commons-cli accepts at most one of them; with
        // neither, every broker the listing returns is considered.
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "which clusterName");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true, "fetch account to which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        // -f replaces the output directory; execute appends a trailing slash to it so writeFile
        // can concatenate the file name directly.
        opt = new Option("f", "filePath", true, "The location where the file is exported, the default is the current directory");
        opt.setRequired(false);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException, TLQClientException {

        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String nameserver = commandLine.getOptionValue('n').trim();

        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }

        // A password switches the client to the fixed user name admin; without -p no credentials
        // are set.
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }

        defaultHtpAdminExt.setNamesrvAddr(nameserver);

        try {
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            // Both branches end with a slash because writeFile builds the output path by plain
            // string concatenation; without -f the directory is the HTPHOMEDIR environment
            // variable plus bin.
            String filePath = commandLine.hasOption('f') ? commandLine.getOptionValue('f').trim() + "/" : System.getenv("HTPHOMEDIR") + "/bin/";
            // start must come before any fetch call; the finally block shuts the client down even
            // when start or a later call throws.
            defaultHtpAdminExt.start();
            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            if (brokers.isEmpty()) {
                if (clusterName != null) {
                    System.out.printf("clusterName:[%s],no broker %n", clusterName);
                } else {
                    System.out.printf("nameserver:[%s],no broker %n", nameserver);
                }
                return;
            }

            // Status-1 brokers are collected here only when -b was given, so the requested address
            // can be matched after the loop; otherwise each status-1 broker is exported at once,
            // in list order.
            List<BrokerConfigInfo> brokerAddrList = new ArrayList<>();
            for (BrokerClusterInfo broker : brokers) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // Only a status of exactly 1 leads to an export; any other value is reported and
                // the broker is skipped.
                if (masterBroker.getBrokerStatus() == 1) {
                    if (brokerAddr != null) {
                        brokerAddrList.add(masterBroker);
                    } else {
                        exec(defaultHtpAdminExt, masterBroker, filePath);
                    }
                } else {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);

                }

            }

            if (!brokerAddrList.isEmpty()) {
                // The address must equal the registered one as a string, scheme and port included,
                // and only the first match is exported. brokerAddr is non-null here because the
                // list is filled only when -b was set.
                Optional<BrokerConfigInfo> first = brokerAddrList.stream().filter(broker -> brokerAddr.equals(broker.getAddress())).findFirst();
                if (first.isPresent()){
                    exec(defaultHtpAdminExt, first.get(), filePath);
                }else {
                    System.out.printf("export accounts from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }

        } catch (Exception e) {
            // A client error with response code 400 is printed as a failure result and the command
            // returns normally; every other exception is wrapped in SubCommandException.
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
            } else {
                throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
            }
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    /**
     * setBrokerAddr changes the shared admin client, so it has to come first for the namespace and
     * topic fetches below to reach this broker.
     */
    private void exec(DefaultHTPAdmin defaultHtpAdminExt, BrokerConfigInfo masterBroker, String filePath) throws Exception {
        String brokerAddr = masterBroker.getAddress();
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);
        NsTopicExport nsTopicExport = new NsTopicExport();
        nsTopicExport.setBrokerName(masterBroker.getBrokerName());
        AdminResult namespaceList = defaultHtpAdminExt.fetchNamespaceFromBroker();
        if (!namespaceList.isSuccess()) {
            System.out.printf("query namespace list from %s fail.msg:%s%n", brokerAddr, namespaceList);
            return;
        }
        // Each Properties entry describes one namespace, whose name is read from the DOMAIN_NAME
        // key.
        List<Properties> data = (List<Properties>) namespaceList.getData();
        // The count is the number of namespaces returned, so it can be larger than the size of nss
        // when a topic fetch fails and that namespace is skipped by continue.
        nsTopicExport.setNamespaceCount(data.size());
        List<Namespace> nss = new ArrayList<>();
        List<NsTopic> nsTopics = new ArrayList<>();

        for (Properties namespaceInfo : data) {
            Namespace ns = new Namespace();
            String namespace = namespaceInfo.getProperty(CommonHeader.HtpAttrType.DOMAIN_NAME.name());
            ns.setName(namespace);
            AdminResult topicList = defaultHtpAdminExt.fetchTopicListFromBroker(namespace);
            if (!topicList.isSuccess()) {
                System.out.printf("query topic list from %s fail.msg:%s%n", brokerAddr, topicList);
                continue;
            }
            TopicList topics = (TopicList) topicList.getData();
            // The result is a map keyed by namespace, and only the entry for the requested
            // namespace is read; a missing entry leaves the topic count unset, but the namespace
            // is still added to the export.
            List<TopicInfo> nameSpaceTopicTable = topics.getNamespaceTopicTable().get(namespace);
            if (nameSpaceTopicTable != null) {
                ns.setTopicCount(nameSpaceTopicTable.size());
                for (TopicInfo topicInfo : nameSpaceTopicTable) {
                    NsTopic nsTopic = new NsTopic(namespace, topicInfo.getTopicName());
                    nsTopics.add(nsTopic);
                }
            } else {
                System.out.printf("query topic list from [%s] [%s] is empty%n", namespace, brokerAddr);
            }
            nss.add(ns);
        }
        nsTopicExport.setNamespace(nss);
        nsTopicExport.setNsTopic(nsTopics);
        writeFile(brokerAddr, nsTopicExport, filePath);
    }

    private void writeFile(String brokerAddr, NsTopicExport nsTopicExport, String filePath) {
        String fileName = brokerAddr.replaceFirst(".*?//", "").replace(":", "_") + "_ns_topics.json";
        Path dir = Paths.get(filePath);
        // If the directory cannot be created, the stack trace is printed and writeFile returns
        // without writing and without throwing.
        if (!Files.exists(dir)) {
            //创建目录
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        String jsonString = JSON.toJSONString(nsTopicExport, SerializerFeature.PrettyFormat);
        // FileWriter opens without append, so an existing file of the same name is overwritten;
        // write errors are printed rather than thrown.
        try (FileWriter writer = new FileWriter(filePath + fileName)) {
            writer.write(jsonString);
            System.out.println("export topics to file [" + fileName + "] success.");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
