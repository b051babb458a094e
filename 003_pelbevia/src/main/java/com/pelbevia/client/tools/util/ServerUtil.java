package com.pelbevia.client.tools.util;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import java.util.Map;
import java.util.Properties;

/**
 * Helpers shared by the admin command line: the common options, parsing and help, the column
 * wrapping of printed values, and the checks the admin applies to passwords and broker config.
 */
public class ServerUtil {
    /**
     * Admin account password rule: 8 to 20 characters, digits, letters and the specials
     * !@#$%^&*._ only, with at least one of each kind.
     */
    public static final String MM_RULE =
            "^(?=.*[0-9])(?=.*[a-zA-Z])(?=.*[!@#$%^&*._])[0-9a-zA-Z!@#$%^&*._]{8,20}$";

    /**
     * Help text is wrapped to 110 columns.
     */
    private static final int HELP_WIDTH = 110;

    /**
     * Adds the options every command reads: -h help, -n name server (required), -l local address
     * and -p admin password.
     */
    public static Options buildCommandlineOptions(final Options options) {
        Option opt = new Option("h", "help", false, "Print help");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("n", "nameSrvAddr", true, "nameserver address, eg: 'tcp://127.0.0.1:9888'");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("l", "localeAddr", true, "command line local address,support IPv4, IPv6");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("p", "password", true, "you can only enter the password of the admin administrator for administrative operations");
        opt.setRequired(false);
        options.addOption(opt);

        return options;
    }

    /**
     * Parses the command's arguments. A line that does not parse prints the reason and the usage,
     * and -h prints the usage; both return null so that nothing runs.
     */
    public static CommandLine parseCmdLine(final String appName, String[] args, Options options,
                                           CommandLineParser parser) {
        try {
            CommandLine commandLine = parser.parse(options, args);
            // parse checks required options before -h is looked at. So -h without -n ends in the
            // ParseException branch, which also prints the usage.
            if (commandLine.hasOption('h')) {
                printCommandLineHelp(appName, options);
                return null;
            }
            return commandLine;
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            printCommandLineHelp(appName, options);
            return null;
        }
    }

    public static void printCommandLineHelp(final String appName, final Options options) {
        HelpFormatter hf = new HelpFormatter();
        hf.setWidth(HELP_WIDTH);
        // Passing true puts a generated usage line listing the options above the help.
        hf.printHelp(appName, options, true);
    }

    /**
     * Cuts a value longer than width into lines of width characters; each further line starts with
     * indent spaces, so that it lines up under a column starting at that position. A null or short
     * value is returned as it is.
     */
    public static String execString(String str, int width, int indent) {
        // Example: "abcdefghij" with width 4 and indent 2 gives "abcd", then "  efgh", then "
        // ij", each on its own line.
        if (str == null || str.length() <= width) {
            return str;
        }
        StringBuilder pad = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            pad.append(' ');
        }
        StringBuilder sb = new StringBuilder();
        // width must be greater than zero. With zero, start never advances and this loop does not
        // end.
        for (int start = 0; start < str.length(); start += width) {
            if (start > 0) {
                sb.append(System.lineSeparator()).append(pad);
            }
            // Math.min keeps the last piece inside the string, so the final piece may be shorter
            // than width.
            sb.append(str, start, Math.min(start + width, str.length()));
        }
        return sb.toString();
    }

    /**
     * Broker config to update must hold at least one entry, and no key or value may be blank.
     */
    public static boolean checkBrokerConfig(Properties properties) {
        if (properties == null || properties.isEmpty()) {
            return false;
        }
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            if (isBlank(entry.getKey()) || isBlank(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isBlank(Object value) {
        // A value whose text trims to nothing, such as only spaces, counts as blank just like
        // null.
        return value == null || value.toString().trim().isEmpty();
    }
}
