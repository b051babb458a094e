/*
 * Creates one account, named by -u with password -p, on brokers from the name server. The targets
 * are every broker whose status is 1, or only the -b broker once it is confirmed among those.
 * execute configures and starts one shared DefaultHTPAdmin, fetches the broker list, and calls
 * exec for each target. exec sets the client's broker address and sends createAccount, then prints
 * success or the failed result. The client is shut down in finally.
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
import java.util.List;

/**
 * 在Broker中创建账号
 *
 */
public class CreateAccountCommand implements SubCommand {


    @Override
    public String commandName() {
        return "createAccount";
    }

    @Override
    public String commandDesc() {
        return "create a new account in brokers.";
    }

    /**
     * Builds a fresh Options and ignores the one passed in, so every option this command accepts
     * is declared here. -n, -u and -p are required; -c and -b form an optional group in which at
     * most one may be given.
     */
    @Override
    public Options buildCommandlineOptions(Options options) {
        //选项 长选项 需要参数 描述
        options = new Options();
        Option opt = new Option("h", "help", false, "Print help");
        opt.setRequired(false);
        options.addOption(opt);
        opt = new Option("n", "nameSrvAddr", true, "nameserver address, eg: 'tcp://127.0.0.1:9888'");
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("l", "localeAddr", true, "command line local address,support IPv4, IPv6");
        opt.setRequired(false);
        options.addOption(opt);
        // The admin password uses -m because -p carries the new account's password.
        opt = new Option("m", "password", true, "you can only enter the password of the admin administrator for administrative operations");
        opt.setRequired(false);
        options.addOption(opt);

        OptionGroup optionGroup = new OptionGroup();
        opt = new Option("c", "clusterName", true, "create account to which cluster");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true, "create account to which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        opt = new Option("u", "userName", true, "set account userName");
        opt.setRequired(true);
        options.addOption(opt);
        //特殊字符需要单引号括起来
        opt = new Option("p", "passWord", true, "set account passWord,special characters are enclosed in single quotation marks.eg:'%'、'#'");
        opt.setRequired(true);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook)
            throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        // 获取nameserver
        String nameserver= commandLine.getOptionValue('n').trim();
        // 命令行本地地址
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        // 提供了管理员密码时 以admin身份认证
        String authPass = commandLine.hasOption('m') ? commandLine.getOptionValue('m').trim() : null;
        // With -m, requests authenticate as the fixed user admin; without it, no credentials are
        // set here.
        if (authPass != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(authPass);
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
            //密码
            String password = commandLine.getOptionValue("p").trim();

            defaultHtpAdminExt.start();
            // Filled only when -b is given. The loop then records available addresses instead of
            // creating accounts.
            List<String> brokerList = new ArrayList<>();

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
                // offline and skipped, so that broker can never match -b.
                if (masterBroker.getBrokerStatus() != 1){
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                if (brokerAddr != null){
                    //存在指定的broker
                    brokerList.add(raftBrokerAddr);
                    continue;
                }
                // Without -b, the account is created on each available broker in list order. A
                // failed result is only printed, but a thrown exception ends the loop.
                exec(defaultHtpAdminExt,userName,password,raftBrokerAddr);
            }

            if (brokerAddr != null) {
                if (brokerList.contains(brokerAddr)){
                    // 执行 用户对应的broker
                    exec(defaultHtpAdminExt,userName,password,brokerAddr);
                }else {
                    System.out.printf("createAccount from %s fail.errorMsg:" +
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
     * Points the shared client at one broker before createAccount, whose arguments carry no
     * address. A failure is printed, not thrown, so the caller continues with the next broker.
     */
    private void exec(DefaultHTPAdmin defaultHtpAdminExt,
                      String userName, String password, String raftBrokerAddr) throws Exception {
        defaultHtpAdminExt.setBrokerAddr(raftBrokerAddr);

        AdminResult create = defaultHtpAdminExt.createAccount(userName, password);
        if (create.isSuccess()){
            System.out.printf("create account to %s success.%n",raftBrokerAddr);
        }else {
            System.out.printf("create account to %s fail.msg:%s%n",raftBrokerAddr,create);
        }
    }
}
