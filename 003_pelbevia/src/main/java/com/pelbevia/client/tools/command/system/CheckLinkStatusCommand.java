/*
 * Tests whether a name server or broker address is reachable and reports the outcome. execute
 * builds a DefaultHTPAdmin with the optional -l client IP, points it at the -a address, and calls
 * checkLinkConnect. An unsuccessful result prints to stderr and a successful one to stdout. The
 * admin is not started here; cleanup instead shuts down the client object that the result carries
 * as its data.
 */
package com.pelbevia.client.tools.command.system;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientAPIImpl;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class CheckLinkStatusCommand implements SubCommand {
    @Override
    public String commandName() {
        return "checkLinkStatus";
    }

    @Override
    public String commandDesc() {
        return "check nameserver or broker addr link connectivity.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // A new Options replaces the argument, so only -h, -a and -l are accepted.
        options = new Options();
        Option opt = new Option("h", "help", false, "Print help");
        opt.setRequired(false);
        options.addOption(opt);
        opt =
                new Option("a", "address", true, "remote address,the address of the management node or the worker node, eg: 'tcp://192.168.0.1:9876'");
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
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        
        // Declared before the try so that finally can reach it; it stays null when
        // checkLinkConnect throws, and then nothing is shut down.
        AdminResult result =null;
        try {
            String remoteAddr=commandLine.getOptionValue('a');
            // The same address serves both as the admin's name server address and as the target of
            // the link check.
            defaultHtpAdminExt.setNamesrvAddr(remoteAddr);
            result=defaultHtpAdminExt.checkLinkConnect(remoteAddr);
            if(!result.isSuccess()) {
                System.err.printf("Check that the [%s] is not reachable%n", remoteAddr);
            }else {
                System.out.printf("Check that the [%s] is connected %n", remoteAddr);
            }
        } catch (Exception e) {
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            if(result!=null) {
                // The result's data is cast to TLQClientAPIImpl and shut down for both reachable
                // and unreachable outcomes.
                TLQClientAPIImpl tlqClientApi =(TLQClientAPIImpl)result.getData();
                tlqClientApi.shutdown();
            }
        }
    }

}
