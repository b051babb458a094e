/*
 * Looks up one broker through the nameserver and prints a table row of its process's physical
 * resource use, either once or repeatedly. execute sets up the admin client from the -n, -l, -p,
 * -b and -t options and checks the -t value before starting the client. It then confirms the
 * broker is registered and has status 1, and hands off to exec. exec prints the header, then calls
 * moniBrokerResource once per round, sleeping the parsed interval between rounds. The client is
 * shut down only in execute's finally block, so it stays open for the whole polling loop.
 */
package com.pelbevia.client.tools.command.system;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.body.ProcessResource;
import com.pelbevia.client.remoting.body.ServerResource;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.tools.util.ServerUtil;
import com.pelbevia.client.utils.DateUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class ServerResourceMoniCommand implements SubCommand {

    @Override
    public String commandName() {
        return "serverPhyResource";
    }

    @Override
    public String commandDesc() {
        return "monitor the physical resource data of the server.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // The -b value is compared, after trimming, for exact string equality with the addresses
        // the nameserver reports.
        Option opt = new Option("b", "brokerAddr", true, "update config which broker.eg: 'tcp://127.0.0.1:9817'");
        opt.setRequired(true);
        options.addOption(opt);
        // An empty -t value means 2 seconds (see parseTimeInterval); a positive integer gives the
        // interval in seconds.
        opt = new Option("t", "time", true, "the query operation is continuous, the default interval is 2 seconds, and the manual 'ctrl+c' stops");
        opt.setRequired(false);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook)
        throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        // -n is not declared in this command's options and is trimmed without a null check, so the
        // caller must have supplied it.
        String nameserver = commandLine.getOptionValue('n').trim();

        /* 设置客户端ip */
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }

        /* 设置用户名，密码 */
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        // Supplying a password also sets the username to the fixed name "admin".
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }

        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            String brokerAddr = commandLine.getOptionValue('b').trim();
            String time = commandLine.hasOption('t') ? commandLine.getOptionValue('t').trim() : null;
            // The result is discarded: parsing here only makes a bad -t fail with
            // IllegalArgumentException before start() contacts anything.
            if (time != null) {
                parseTimeInterval(time);
            }
            defaultHtpAdminExt.start();
            /* 获取broker列表 */
            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(null);
            if (brokers.isEmpty()) {
                System.out.printf("nameserver:[%s],no broker %n", nameserver);
                return;
            }
            List<BrokerClusterInfo> collect = brokers.stream().filter(brokerConfigInfo -> brokerConfigInfo.getBrokerConfigInfo().getAddress().equals(brokerAddr)).collect(Collectors.toList());
            if (collect.isEmpty()) {
                System.out.printf("serverPhyResource to %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                return;
            }
            // Only the first address match is checked; any status other than 1 is reported as
            // offline and nothing is queried.
            if (collect.get(0).getBrokerConfigInfo().getBrokerStatus() != 1) {
                System.out.printf("The broker [%s],is not available offline %n", brokerAddr);
                return;
            }
            exec(defaultHtpAdminExt, brokerAddr, time);
        } catch (Exception e) {
            // 400 client errors and IllegalArgumentException are printed as AdminResult failures
            // and the method returns normally; any other exception is wrapped in
            // SubCommandException. The finally block still runs on the early returns.
            if (e instanceof TLQClientException
                && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
                return;
            }
            if (e instanceof IllegalArgumentException) {
                System.out.println(AdminResult.failure(400, e.getMessage()));
                return;
            }

            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    /**
     * With a null interval string, exactly one sample is printed. Otherwise the loop ends only
     * when the sleep is interrupted or an exception propagates out of moniBrokerResource.
     */
    private void exec(DefaultHTPAdmin admin, String brokerAddr,
                      String timeIntervalStr) throws InvalidProtocolBufferException, TLQClientException, RemotingException {
        System.out.println("Broker Address: " + brokerAddr);
        printHeader();
        try {
            while (true) {
                moniBrokerResource(admin, brokerAddr);
                if (timeIntervalStr == null) {
                    break;
                }
                // The interval is re-parsed each round; for example, "5" sleeps 5 seconds between
                // samples.
                long timeInterval = parseTimeInterval(timeIntervalStr);
                TimeUnit.SECONDS.sleep(timeInterval);
            }
        } catch (NumberFormatException e) {
            System.out.println("'-t' only accepts integers greater than 0.");
        } catch (InterruptedException e) {
            // 捕获中断异常，优雅地退出
            System.out.println("Monitoring interrupted. Exiting...");
        }
    }

    private void printHeader() {
        // These column widths must match the row format in moniBrokerResource so that values line
        // up under their headings.
        System.out.printf(
            "%-10s %-10s %-15s %-15s %-13s %-10s %-10s %-10s %-20s %-20s %-25s %n",
            "#ProcName", "#ProId", "#StartTime", "#TimeSpent(s)", "#ProState(s)", "#CPU(%)", "#MEM(%)", "#DISK(%)", "#TX(byte)", "#RX(byte)", "#AcqTime"
        );
    }

    /**
     * Returns the interval in seconds. The caller passes trimmed text, so " " becomes "" and gives
     * 2. "0" or "-3" throws IllegalArgumentException, and "abc" throws IllegalArgumentException
     * wrapping the NumberFormatException.
     */
    private long parseTimeInterval(String timeIntervalStr) {
        if ("".equals(timeIntervalStr)) {
            return 2;
        }
        try {
            long timeInterval = Long.parseLong(timeIntervalStr);
            if (timeInterval <= 0) {
                throw new IllegalArgumentException("'-t' data must be greater than 0.");
            }
            return timeInterval;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid '-t' data format.", e);
        }
    }

    private void moniBrokerResource(DefaultHTPAdmin defaultHtpAdminExt,
                                    String raftBrokerAddr) throws InterruptedException, InvalidProtocolBufferException, TLQClientException, RemotingException {
        // The target address is set on the shared client before every request, because
        // brokerResourceMoni takes no address argument.
        defaultHtpAdminExt.setBrokerAddr(raftBrokerAddr);
        AdminResult moni = defaultHtpAdminExt.brokerResourceMoni();
        // A failed sample prints the result and returns without throwing, so a polling loop
        // carries on to the next round.
        if (!moni.isSuccess()) {
            System.out.printf("get broker [%s] physical resource fail,msg: %s%n", raftBrokerAddr, moni);
            return;
        }
        ServerResource data = (ServerResource) moni.getData();
        ProcessResource proRes = data.getProcessResource();
        // 使用流将NetIoStats对象的信息拼接到一起
        String tx = proRes.getNetIoStatsList().stream()
            .map(netIoStats -> netIoStats.getInterfaceName() + ":" + netIoStats.getTx())
            .collect(Collectors.joining("; "));
        // Built the same way as tx; for example, interfaces eth0 with rx 10 and lo with rx 5 give
        // "eth0:10; lo:5".
        String rx = proRes.getNetIoStatsList().stream()
            .map(netIoStats -> netIoStats.getInterfaceName() + ":" + netIoStats.getRx())
            .collect(Collectors.joining("; "));
        // Only the first disk entry's percentage is printed, so an empty disk list throws
        // IndexOutOfBoundsException. The TX and RX strings pass through ServerUtil.execString with
        // the column width 20 before printing.
        System.out.printf(
            "%-10s %-10s %-15s %-15s %-13s %-10s %-10s %-10s %-20s %-20s %-25s %n%n",
            proRes.getName(), proRes.getPid(), proRes.getStartTime(), proRes.getTimeSpent(),
            proRes.getStateStr(), proRes.getCpuPercent(), proRes.getMemPercent(), proRes.getDiskIoStatsList().get(0).getDishPer(),
            ServerUtil.execString(tx, 20, 0x65),
            ServerUtil.execString(rx, 20, 0x7a),
            DateUtil.longToStringDate(data.getAcqTime())
        );
    }
}
