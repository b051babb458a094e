/*
 * Deletes one or more accounts, given as a comma-separated -u value, from brokers the name server
 * returns. The targets are every broker whose status is 1, or only the -b broker once it is found
 * among those. The whole user name list goes in a single deleteAccount request per broker, through
 * one shared DefaultHTPAdmin whose broker address exec resets before each call. The client is shut
 * down in finally.
 */
package com.pelbevia.client.tools.command.acl.account;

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
import java.util.Collections;
import java.util.List;

/**
 * 从Broker中删除账号
 *
 */
public class DeleteAccountCommand implements SubCommand {

    @Override
    public String commandName() {
        return "deleteAccount";
    }

    @Override
    public String commandDesc() {
        return "delete account from broker and broker.";
    }

    /**
     * Adds -c and -b to the caller's Options as an optional commons-cli group that accepts at most
     * one of them, plus a required -u.
     */
    @Override
    public Options buildCommandlineOptions(Options options) {
        //选项 长选项 需要参数 描述
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "delete account to which cluster");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true, "delete account to which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);
        //userName:用户名 多个用逗号分隔
        opt = new Option("u", "userName", true, "account userName");
        opt.setRequired(true);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook)
            throws SubCommandException, TLQClientException {
        // -n is trimmed with no hasOption check, so it must be present. -l and -p are optional,
        // and -p makes requests authenticate as the fixed user admin.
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
            //用户名
            String userName = commandLine.getOptionValue("u").trim();
            List<String> userNameList;
            // The pieces are not trimmed. 'a,b' gives [a, b] but 'a, b' gives [a,  b] with a
            // leading space, and String.split drops trailing empty strings, so 'a,b,' also gives
            // [a, b]. A value without a comma becomes a one-element list.
            if (userName.contains(",")){
                userNameList = Arrays.asList(userName.split(","));
            }else {
                userNameList = Collections.singletonList(userName);
            }

            defaultHtpAdminExt.start();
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
            // Filled only when -b is given, with the addresses of brokers whose status is 1.
            List<String> brokerList = new ArrayList<>();
            // clusterName是不带,或者brokerAddr是带过来的参数
            for (BrokerClusterInfo broker : brokers) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // Any status other than 1 is printed as offline and skipped, so that broker is
                // neither used nor a candidate for -b.
                if (masterBroker.getBrokerStatus() != 1){
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                if (brokerAddr != null){
                    //存在指定的broker
                    brokerList.add(raftBrokerAddr);
                    continue;
                }
                // Without -b, each available broker gets the same user list in list order. A
                // thrown exception ends the loop.
                exec(defaultHtpAdminExt,raftBrokerAddr,userNameList);
            }

            // A -b address that is offline or not returned always ends in the not-exist message.
            // The match is exact String equality with the trimmed -b value.
            if (brokerAddr != null) {
                if (brokerList.contains(brokerAddr)){
                    // 执行 用户对应的broker
                    exec(defaultHtpAdminExt,brokerAddr,userNameList);
                }else {
                    System.out.printf("deleteAccount from %s fail.errorMsg:" +
                            "-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }
        } catch (Exception e) {

            // A TLQClientException with response code 400 is printed as an AdminResult failure,
            // and the command returns normally. Any other exception is wrapped in a
            // SubCommandException.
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
     * Sets the shared client's broker address, then sends the whole list in one request. The
     * messages name the broker address, not the user names, and a failure is printed without
     * throwing.
     */
    private void exec(DefaultHTPAdmin defaultHtpAdminExt, String brokerAddr, List<String> userNameList) throws Exception {
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);

        AdminResult deleted = defaultHtpAdminExt.deleteAccount(userNameList);
        if (deleted.isSuccess()){
            System.out.printf("delete account [%s] from broker success.%n",brokerAddr);
        }else {
            System.out.printf("delete account [%s] from broker fail.msg:%s%n",brokerAddr,deleted);
        }
    }
}
