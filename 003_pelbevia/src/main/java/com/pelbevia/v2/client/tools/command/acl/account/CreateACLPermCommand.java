/*
 * Creates an account together with its default, group and namespace topic permissions on brokers
 * from the name server. The targets are every broker whose status is 1, or only the -b broker once
 * it is confirmed among those. execute configures and starts one shared DefaultHTPAdmin and
 * fetches the brokers. It then turns the -f value into one BrokerAclAccount with
 * JSONUtil.jsonToObject and sends that same object to each target through exec. exec resets the
 * client's broker address before createAccountInfo. The client is shut down in finally.
 */
package com.pelbevia.v2.client.tools.command.acl.account;

import com.pelbevia.v2.client.common.BrokerClusterInfo;
import com.pelbevia.v2.client.common.BrokerConfigInfo;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.remoting.RPCHook;
import com.pelbevia.v2.client.remoting.body.BrokerAclAccount;
import com.pelbevia.v2.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.v2.client.tools.admin.common.AdminResult;
import com.pelbevia.v2.client.tools.command.SubCommand;
import com.pelbevia.v2.client.tools.command.SubCommandException;
import com.pelbevia.v2.client.tools.util.JSONUtil;
import com.pelbevia.v2.commons.cli.CommandLine;
import com.pelbevia.v2.commons.cli.Option;
import com.pelbevia.v2.commons.cli.OptionGroup;
import com.pelbevia.v2.commons.cli.Options;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建账号以及为该账号授权
 *
 */
public class CreateACLPermCommand implements SubCommand {


    @Override
    public String commandName() {
        return "createAccountPerms";
    }

    @Override
    public String commandDesc() {
        return "create a new account and its corresponding permissions to the broker.";
    }

    /**
     * Adds to the caller's Options an optional group holding -c and -b, plus -f, whose description
     * shows the expected JSON shape.
     */
    @Override
    public Options buildCommandlineOptions(Options options) {
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "create account to which cluster");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true, "create account to which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);
        //userName:用户名
        //password:密码
        //defaultGroupPerm:默认组的权限 [0,1,2,3]  NONE:空权限 SUB:订阅权限 PUB:发布权限 ALL:发布和订阅权限
        //defaultNamespacePerm:命名空间的默认权限
        //groupPerms:关于组的授权
        //namespacePerms:关于命名空间中的主题授权,每个命名空间的主题授权 底下的每个主题授权为 NULL 还是 继承命名空间主题权限
        //NULL 意思是 这个主题不进行单独授权,而是使用命名空间的授权,N(NONE:空权限) SUB:订阅权限 PUB:发布权限 ALL:发布和订阅权限
        opt = new Option("f", "filePath", true, "the path to the account permission profile." +
                "format:{\"userName\":\"test\",\"password\":\"test1111.ccc\",\"defaultGroupPerm\":0,\"defaultNamespacePerm\":0,\"groupPerms\":[{\"name\":\"group1\",\"perm\":1},{\"name\":\"group2\",\"perm\":2},{\"name\":\"group4\",\"perm\":1}],\"namespacePerms\":[{\"name\":\"ns1\",\"defaultTopicPerm\":0,\"topicPerms\":[{\"name\":\"topic1\",\"perm\":1},{\"name\":\"topic2\",\"perm\":1}]},{\"name\":\"ns2\",\"defaultTopicPerm\":0,\"topicPerms\":[{\"name\":\"topic1\",\"perm\":1}]}]}");opt.setRequired(true);
        // -f was marked required on the line above, just after its description string.
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook)
            throws SubCommandException, TLQClientException {
        // -n is trimmed with no hasOption check, so it must be present. With -p, requests
        // authenticate as the fixed user admin.
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        // 获取nameserver
        String nameserver= commandLine.getOptionValue('n').trim();
        // 命令行本地地址
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        // 提供了管理员密码时 以admin身份认证
        String authPass = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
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
            // Read and trimmed before start, but parsed only after the broker list is known to be
            // non-empty. An empty list returns without parsing it.
            String filePath = commandLine.getOptionValue("f").trim();

            defaultHtpAdminExt.start();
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
            // Parsed once and reused, so every target broker receives the same account definition.
            // An exception from parsing goes to the catch below like any other failure.
            BrokerAclAccount account = JSONUtil.jsonToObject(filePath,BrokerAclAccount.class);
            // clusterName是不带,或者brokerAddr是带过来的参数
            for (BrokerClusterInfo broker : brokers) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // Any status other than 1 is printed as offline and skipped, so that broker is
                // never a target and never matches -b.
                if (masterBroker.getBrokerStatus() != 1){
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                // With -b set, addresses are only recorded here. The single request is sent after
                // the loop, if the address matches.
                if (brokerAddr != null){
                    //存在指定的broker
                    brokerList.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt,account,raftBrokerAddr);
            }

            // The -b value must equal, as an exact String, the address of a broker that had status
            // 1. Otherwise the not-exist message is printed and nothing is sent.
            if (brokerAddr != null) {
                if (brokerList.contains(brokerAddr)){
                    // 执行 用户对应的broker
                    exec(defaultHtpAdminExt,account,brokerAddr);
                }else {
                    System.out.printf("createAccountPerms from %s fail.errorMsg:" +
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
      * Points the shared client at one broker before createAccountInfo, which takes only the
      * account. A failed result is printed, not thrown, so the caller's loop continues.
      */
     private void exec(DefaultHTPAdmin defaultHtpAdminExt, BrokerAclAccount account, String raftBrokerAddr) throws Exception {
        defaultHtpAdminExt.setBrokerAddr(raftBrokerAddr);

        AdminResult create = defaultHtpAdminExt.createAccountInfo(account);
        if (create.isSuccess()){
            System.out.printf("create account to %s success.%n",raftBrokerAddr);
        }else {
            System.out.printf("create account to %s fail.msg:%s%n",raftBrokerAddr,create);
        }
    }
}
