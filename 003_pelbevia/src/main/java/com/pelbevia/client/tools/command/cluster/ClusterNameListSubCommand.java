/*
 * Lists the cluster names known to one name server and prints each beside that server's address.
 * buildCommandlineOptions builds its own option set with a required -n and optional -h and -l.
 * execute reads those values and configures a DefaultHTPAdmin with them before calling start(). It
 * then makes one fetchClusterName request and shuts the client down in a finally block, whether
 * the request succeeds, reports failure or throws.
 */
package com.pelbevia.client.tools.command.cluster;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.tools.util.ServerUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import java.util.List;

public class ClusterNameListSubCommand implements SubCommand {

    @Override
    public String commandName() {
        return "queryClusterNames";
    }

    @Override
    public String commandDesc() {
        return "query cluster name list from nameSrv.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // The passed-in Options is replaced, not extended, so options the caller registered on it
        // are not in the returned set; callers must use the returned object.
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

        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException,
        TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String nameSrv = commandLine.getOptionValue('n').trim();
        // -l is optional; when it is absent no client IP is set on the admin client.
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameSrv);
        try {
            defaultHtpAdminExt.start();
            AdminResult clusterNames = defaultHtpAdminExt.fetchClusterName();
            // A failed result is printed and the method returns normally rather than throwing; the
            // finally block still shuts the client down.
            if (!clusterNames.isSuccess()) {
                System.out.printf("query cluster name list from %s fail.msg:%s%n", nameSrv, clusterNames);
                return;
            }
            System.out.printf("%-16s %-16s %n", "#ClusterName", "#nameserverAddr");
            // The result data is cast unchecked to a list of strings, and each element is printed
            // as one cluster name.
            List<String> data = (List<String>) clusterNames.getData();
            data.forEach(pro -> {
                // %-16s left-justifies and pads each column to at least 16 characters, and each
                // row ends with two line separators, so rows are separated by a blank line.
                System.out.printf(
                        "%-16s %-16s %n%n",
                        ServerUtil.execString(pro, 16, 0),
                        nameSrv);
            });

        } catch (Exception e) {
            // Any exception from start or the fetch, including TLQClientException, is wrapped, so
            // callers see only SubCommandException.
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }
}
