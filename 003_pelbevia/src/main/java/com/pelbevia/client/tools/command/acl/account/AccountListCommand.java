/*
 * Lists the ACL accounts stored on brokers: on every broker returned from the name server whose
 * status is 1, or only on the broker given with -b once it is found among those. execute sets up
 * one DefaultHTPAdmin with the name server, an optional local address and optional admin
 * credentials, starts it, fetches the brokers and calls exec for each target. exec points that
 * shared client at one broker, queries it, and picks execData or execNewData from the element type
 * of the returned list. The client is shut down in finally once the try block is entered.
 */
package com.pelbevia.client.tools.command.acl.account;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.body.BrokerAclAccount;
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

/**
 * 获取当前对应集群或者对应Broker或者对应Nameserver的账号列表
 *
 */
public class AccountListCommand implements SubCommand {
    public AccountListCommand() {
    }


    @Override
    public String commandName() {
        return "queryAccounts";
    }

    @Override
    public String commandDesc() {
        return "query account list from broker.";
    }

    /**
     * Puts -c and -b in one commons-cli OptionGroup, so a command line that gives both is
     * rejected. The group is optional; with neither option, every available broker is queried.
     */
    @Override
    public Options buildCommandlineOptions(Options options) {
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "which clusterName");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true, "fetch account to which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);
        return options;
    }


    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook)
            throws SubCommandException, TLQClientException {

        // One admin client serves every broker query below; exec overwrites its broker address
        // before each query. -n is trimmed with no hasOption check, so it must be present, while
        // -l and -p stay null when absent.
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        // 获取nameserver
        String nameserver= commandLine.getOptionValue('n').trim();
        // 命令行本地地址
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        // 提供了管理员密码时 以admin身份认证
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        // With -p, requests authenticate as the fixed user admin; without it, no credentials are
        // set here.
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);

        // start() is inside the try, so the finally block shuts the client down even when start
        // fails or a branch returns early.
        try {
            // -b参数表明  Broker地址 tcp://host:port格式,例如: tcp://192.168.0.1:9885.
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            // -c参数表明 集群名称
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;

            defaultHtpAdminExt.start();
            // Filled only when -b is given. In that case the loop collects available addresses and
            // sends no query.
            List<String> brokerAddrList = new ArrayList<>();
            //从提供的nameserver中获取当前能操作机器地址
            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            // 如果通过nameserver获取为空
            if (brokers.isEmpty()){
                //如果是有集群参数
                if (clusterName != null){
                    System.out.printf("clusterName:[%s],no broker %n",clusterName);
                    return;
                }
                System.out.printf("nameserver:[%s],no broker %n",nameserver);
                return;
            }
            // clusterName是不带,或者brokerAddr是带过来的参数
            for (BrokerClusterInfo broker : brokers) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // Only a broker whose status equals 1 is used. Any other value is printed as
                // offline and skipped, so that broker is neither queried nor counted as a match
                // for -b.
                if (masterBroker.getBrokerStatus() != 1){
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                if (brokerAddr != null){
                    //存在指定的broker
                    brokerAddrList.add(raftBrokerAddr);
                    continue;
                }
                // Without -b, brokers are queried in list order. An exception thrown from one exec
                // stops the loop and goes to the catch below.
                exec(defaultHtpAdminExt,raftBrokerAddr);
            }

            if (!brokerAddrList.isEmpty()) {
                if (brokerAddrList.contains(brokerAddr)){
                    // 执行 用户对应的broker
                    exec(defaultHtpAdminExt,brokerAddr);
                }else {
                    System.out.printf("accountList from %s fail.errorMsg:" +
                            "-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }
        } catch (Exception e) {

            // A TLQClientException with response code 400 is printed as an AdminResult failure,
            // and the command returns normally. Any other exception is wrapped in a
            // SubCommandException carrying the class name.
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400,
                        ((TLQClientException) e).getErrorMessage()));
                return;
            }
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    /**
     * Sets the shared client's broker address and then calls queryAccountInfoFromBroker, which
     * itself takes no address argument.
     */
    private void exec(DefaultHTPAdmin defaultHtpAdminExt,String brokerAddr) throws Exception {
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);

        AdminResult accountList = defaultHtpAdminExt.queryAccountInfoFromBroker();
        // A failed result is printed with its toString, and the method returns without throwing,
        // so execute moves on to the next broker.
        if (!accountList.isSuccess()){
            System.out.printf("query account list from %s fail.msg:%s%n",brokerAddr,accountList);
            return;
        }

        // execData also runs inside this try, so a ClassCastException raised while printing would
        // fall through to execNewData as well. An empty list passes the loop without an exception
        // and is printed in the table form.
        try {
            // 逐个元素按Properties检查类型,新格式(BrokerAclAccount)会抛出ClassCastException
            for (Properties properties : (List<Properties>) accountList.getData()) {}
            execData(brokerAddr, accountList);
        }catch (ClassCastException e){
            execNewData(brokerAddr,accountList);
        }



    }

    /**
     * Prints one block per account (user name, password, default permissions, per-group and
     * per-namespace permissions via toString, and broker address), each followed by a separator
     * line.
     */
    private void execNewData(String brokerAddr, AdminResult accountList) {
        List<BrokerAclAccount> data = (List<BrokerAclAccount>) accountList.getData();
        if (data.isEmpty()){
            System.out.printf("%-16s  %-16s %n", "The account password is not configured", brokerAddr);
        }else {
            data.forEach(account -> {
                System.out.println(
                        "#Account:" + account.getUserName() + "\n"
                                + "#Password:" + account.getPassword() + "\n"
                                + "#DefaultGroupPerm:" + account.getDefaultGroupPermString() + "\n"
                                + "#DefaultNsTopicPerm:" + account.getDefaultNamespacePermString() + "\n"
                                + "#GroupPerms:" + account.getGroupPerms().toString() + "\n"
                                + "#NsTopicPerms:" + account.getNamespacePerms().toString() + "\n"
                                + "#BrokerAddr:" + brokerAddr
                );
                System.out.println("-----------------------------------------------------");
            });
        }
    }

    /**
     * Prints accounts as a three-column table, each column padded to at least 16 characters. The
     * header is printed even for an empty list.
     */
    private void execData(String brokerAddr, AdminResult accountList) {
        List<Properties> data = (List<Properties>) accountList.getData();
        System.out.printf("%-16s  %-16s  %-16s %n", "#Account", "#Password", "#BrokerAddr");

        if (data.isEmpty()){
            System.out.printf("%-16s  %-16s  %-16s %n", "The account password is not configured", "", brokerAddr);
        }else {
            data.forEach(account -> {

                // The ACCESS_KEY and ACCESS_SEC property values pass through ServerUtil.execString
                // with the arguments shown before filling the first two columns.
                System.out.printf("%-16s  %-16s  %-16s %n",
                        ServerUtil.execString(account.getProperty("ACCESS_KEY"),16,0),
                        ServerUtil.execString(account.getProperty("ACCESS_SEC"),16,18),
                        brokerAddr
                );
            });
        }
    }


}
