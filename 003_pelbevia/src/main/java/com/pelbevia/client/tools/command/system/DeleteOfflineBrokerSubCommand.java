/*
 * Asks a name server to remove offline brokers from its records, selected by cluster name and
 * optionally by broker name and raft id. execute reads -n and -l, starts a DefaultHTPAdmin bound
 * to that name server, and passes the three selectors to deleteOfflineBrokerList. It then prints a
 * success or failure line that echoes them. Any exception is wrapped in SubCommandException, and
 * the admin is shut down in finally.
 */
package com.pelbevia.client.tools.command.system;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class DeleteOfflineBrokerSubCommand implements SubCommand {
    @Override
    public String commandName() {
        return "deleteOfflineBroker";
    }

    @Override
    public String commandDesc() {
        return "delete the offline broker from nameSrv.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // The incoming Options is discarded; only the six options built here are recognised, and
        // -n and -c are required.
        options = new Options();
        Option opt = new Option("h", "help", false, "Print help");
        opt.setRequired(false);
        options.addOption(opt);
        opt =
                new Option("n", "nameSrvAddr", true, "nameserver address, eg: 'tcp://127.0.0.1:9888'");
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("l", "localeAddr", true, "command line local address,support IPv4, IPv6");
        opt.setRequired(false);
        options.addOption(opt);
        opt=new Option("c", "clusterName", true, "the clusterName of the broker that is cleared");
        opt.setRequired(true);
        options.addOption(opt);
        opt=new Option("b", "brokerName", true, "the name of the broker that is cleared");
        opt.setRequired(false);
        options.addOption(opt);
        opt=new Option("r", "raftId", true, "the raftId of the broker that is cleared");
        opt.setRequired(false);
        options.addOption(opt);

        return options;
    }

    @Override
    public void execute(final CommandLine commandLine, final Options options, RPCHook rpcHook) throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String nameSrv = commandLine.getOptionValue('n').trim();
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if(localeAddr!=null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameSrv);
        try {
            // Started before the option values are read, so a start failure aborts before any
            // delete request is sent.
            defaultHtpAdminExt.start();

            String clusterName=commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            // An absent -b or -r yields null, which is passed through unchanged; the printed
            // message then shows [null] for that selector.
            String brokerName=commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String raftId=commandLine.hasOption('r') ? commandLine.getOptionValue('r').trim() : null;

            // All three selectors go in one call; with only -c given, brokerName and raftId are
            // both null.
            AdminResult deleted = defaultHtpAdminExt.deleteOfflineBrokerList(clusterName, brokerName, raftId);
            if(!deleted.isSuccess()) {
                // The failure line appends the AdminResult through its string form after the
                // selectors and the name server address.
                System.out.printf("delete the offline broker [%s],[%s],[%s] from %s fail.msg:%s %n", clusterName,brokerName,raftId, nameSrv, deleted);
            }else {
                System.out.printf("delete the offline broker [%s],[%s],[%s] from %s success. %n", clusterName,brokerName,raftId, nameSrv);
            }
        } catch (Exception e) {
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }
}
