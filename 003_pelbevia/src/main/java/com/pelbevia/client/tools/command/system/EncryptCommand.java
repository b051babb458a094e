package com.pelbevia.client.tools.command.system;

import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.utils.AESUtils;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Local command: prints the encrypted form of a password, made the way the client makes it from
 * the configured TLS key password (AES under the secret named by HTP_AES_KEY), so that the key
 * file can be protected with it.
 */
public class EncryptCommand implements SubCommand {
    @Override
    public String commandName() {
        return "encrypt";
    }

    @Override
    public String commandDesc() {
        return "encrypt a password for use in the client settings.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // Nothing remote is asked, so the common options (the name server among them) are not
        // used.
        options = new Options();
        Option opt = new Option("h", "help", false, "Print help");
        opt.setRequired(false);
        options.addOption(opt);
        opt = new Option("p", "passWord", true, "the password to encrypt,special characters are enclosed in single quotation marks.eg:'%'、'#'");
        opt.setRequired(true);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(final CommandLine commandLine, final Options options, RPCHook rpcHook) throws SubCommandException {
        // The password is not trimmed, so leading or trailing spaces are encrypted with it.
        String password = commandLine.getOptionValue('p');
        try {
            // Only the encrypted form is printed. Any exception from encryption is wrapped in
            // SubCommandException. No client exception is declared because no server is contacted.
            System.out.printf("encrypted password: %s%n", AESUtils.encryptAES(password));
        } catch (Exception e) {
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        }
    }
}
