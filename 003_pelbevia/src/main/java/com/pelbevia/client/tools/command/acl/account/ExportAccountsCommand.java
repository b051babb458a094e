/*
 * Exports the accounts of each online broker to one pretty-printed JSON file per broker. execute
 * sets up a DefaultHTPAdmin from -n, -l and -p, starts it, and lists the brokers of the -c cluster
 * or of the whole name server, skipping brokers whose status is not 1. Without -b, every online
 * broker is exported. With -b, the online BrokerConfigInfo entries are collected, and only the
 * first whose address equals the -b value is exported. exec queries one broker's accounts and
 * fills an AccountExport with the broker name, the accounts, their count and their names. It then
 * hands the result to writeFile, which names the file after the broker address.
 */
package com.pelbevia.client.tools.command.acl.account;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.body.BrokerAclAccount;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.admin.common.entry.AccountExport;
import com.pelbevia.client.tools.admin.common.entry.AccountName;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

public class ExportAccountsCommand implements SubCommand{
    @Override
    public String commandName() {
        return "exportAccounts";
    }

    @Override
    public String commandDesc() {
        return "export account to file list from broker.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // -c and -b are mutually exclusive through this OptionGroup, and both are optional, so
        // giving neither exports every broker known to the name server.
        OptionGroup optionGroup = new OptionGroup();

        Option opt = new Option("c", "clusterName", true, "which clusterName");
        optionGroup.addOption(opt);

        opt = new Option("b", "brokerAddr", true, "fetch account to which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);

        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        opt = new Option("f", "filePath", true, "The location where the file is exported, the default is the current directory");
        opt.setRequired(false);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        // -n has no hasOption guard: if it is absent, trim() is called on null before the try
        // block starts.
        String nameserver = commandLine.getOptionValue('n').trim();
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            // A -p value always logs in as the fixed user admin.
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);

        // The try begins before start(), so shutdown in finally also runs when parsing or the
        // broker lookup fails.
        try {
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            // A slash is appended because writeFile joins directory and file name by plain
            // concatenation. Without -f, files go under the bin directory of the HTPHOMEDIR
            // environment variable.
            String filePath = commandLine.hasOption('f') ? commandLine.getOptionValue('f').trim() + "/" : System.getenv("HTPHOMEDIR") + "/bin/";

            defaultHtpAdminExt.start();

            List<BrokerConfigInfo> brokerAddrList = new ArrayList<>();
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
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n",
                            raftBrokerAddr);
                    continue;
                }
                if (brokerAddr != null) {
                    // The whole BrokerConfigInfo is kept rather than only its address, because
                    // exec also needs the broker name.
                    brokerAddrList.add(masterBroker);
                    continue;
                }
                exec(defaultHtpAdminExt, masterBroker, filePath);
            }
            // This tests the collected list, not brokerAddr. If -b was given but no broker was
            // online, the list is empty and the command ends without printing the not-exist
            // message.
            if (!brokerAddrList.isEmpty()) {
                Optional<BrokerConfigInfo> first = brokerAddrList.stream().filter(broker -> brokerAddr.equals(broker.getAddress())).findFirst();
                if (first.isPresent()) {
                    exec(defaultHtpAdminExt, first.get(), filePath);
                } else {
                    System.out.printf("export accounts from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }
        }
        catch (Exception e) {
            // A 400 response is printed as an AdminResult failure and ends normally. Every other
            // exception becomes a SubCommandException.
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

    /**
     * Makes the given broker the client's target before querying it. A failed query is printed,
     * and that broker gets no file, while the loop in execute moves on.
     */
    private void exec(DefaultHTPAdmin defaultHtpAdminExt, BrokerConfigInfo masterBroker, String filePath) throws Exception {
        String brokerAddr = masterBroker.getAddress();
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);
        AccountExport accountExport = new AccountExport();
        accountExport.setBrokerName(masterBroker.getBrokerName());

        AdminResult accountList = defaultHtpAdminExt.queryAccountInfoFromBroker();
        if (!accountList.isSuccess()) {
            System.out.printf("export accounts from %s fail.msg:%s%n", brokerAddr, accountList);
            return;
        }
        try {
            // Only Properties entries pass this loop; account objects throw ClassCastException and are exported below
            for (Properties properties : (List<Properties>) accountList.getData()) {
            }
            // Reached only when the loop finishes, which happens when every element is a
            // Properties or when the list is empty. In both cases no file is written.
            System.out.println("Account export is not supported");
        }
        catch (ClassCastException e) {
            // The unchecked cast succeeds through erasure, and the same list is now read as
            // BrokerAclAccount entries.
            List<BrokerAclAccount> data = (List<BrokerAclAccount>) accountList.getData();
            accountExport.setAccountList(data);
            accountExport.setAccountNums(data.size());
            // accountNameList holds one AccountName per exported account, in the same order as
            // accountList.
            accountExport.setAccountNameList(data.stream().map(account -> new AccountName(account.getUserName())).collect(Collectors.toList()));
            writeFile(brokerAddr, accountExport, filePath);
        }
    }

    private void writeFile(String brokerAddr, AccountExport accountExport, String filePath) {
        String fileName = brokerAddr.replaceFirst(".*?//", "").replace(":", "_") + "_accounts.json";
        Path dir = Paths.get(filePath);
        // Missing directories, parents included, are created first. If creation fails, the stack
        // trace is printed and only this broker's export is dropped.
        if (!Files.exists(dir)) {
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        String jsonString = JSON.toJSONString(accountExport, SerializerFeature.PrettyFormat);
        // FileWriter overwrites an existing file of the same name, so a repeated export to one
        // directory keeps only the latest content. A write failure is printed, not rethrown.
        try(FileWriter writer = new FileWriter(filePath + fileName)) {
            writer.write(jsonString);
            System.out.println("export accounts to file [" + fileName + "] success.");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
