/*
 * Queries license information from a name server and prints it as key/value lines. execute
 * configures a DefaultHTPAdmin with the -n address and the optional -l local address, starts it,
 * and fetches the license as Properties. It converts the two time fields from seconds to formatted
 * dates and prints each entry. The admin is shut down in finally, so shutdown also runs after the
 * early return on a failed query and when an exception is wrapped in SubCommandException.
 */
package com.pelbevia.client.tools.command.namesrv;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.utils.DateUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import java.util.Enumeration;
import java.util.Properties;

public class LicenseCommand implements SubCommand {
    @Override
    public String commandName() {
        return "queryLicense";
    }

    @Override
    public String commandDesc() {
        return "query license information from nameServer.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // The Options passed in is replaced by a fresh instance, so only -h, -n and -l exist for
        // this command.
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

        return options;
    }

    @Override
    public void execute(final CommandLine commandLine, final Options options, RPCHook rpcHook)
            throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String nameSrvAddr = commandLine.getOptionValue('n').trim();
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameSrvAddr);
        try {
            // The name server address and optional client IP are applied before start, and the
            // license query runs only after it.
            defaultHtpAdminExt.start();
            AdminResult result = defaultHtpAdminExt.getLicenseInfo();
            if (!result.isSuccess()) {
                System.out.printf("query license information from %s fail.msg:%s%n", nameSrvAddr, result);
                return;
            }
            Properties properties = (Properties) result.getData();

            // Properties keys come from a hash table, so the printed order is neither sorted nor
            // fixed.
            Enumeration keys = properties.keys();
            System.out.printf("LicenseInfo from nameSrv【%s】:%n", nameSrvAddr);
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = properties.getProperty(key);
                // times are stored in seconds
                if ("startTime".equals(key)) {
                    // Multiplying by 1000 gives milliseconds: a stored 60 becomes 60000 before
                    // formatting. A non-numeric value makes parseLong throw, and the catch wraps
                    // that exception.
                    value = DateUtil.longToStringDate(Long.parseLong(value) * 1000);
                }
                if ("expiryTime".equals(key)) {
                    // An expiry of -1 prints a fixed permanent label instead of a date.
                    value = "-1".equals(value) ? "永久" : DateUtil.longToStringDate(Long.parseLong(value) * 1000);
                }
                System.out.printf("#%-12s: %s %n", key, value);
            }
        } catch (Exception e) {
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

}
