/*
 * Runs the administration command line: every subcommand is registered into one shared static
 * list, then one is picked by the first argument and given the rest. With no arguments it prints
 * each registered command with its description, and with exactly "help <name>" it prints that
 * command's options. Otherwise it looks up the first argument by name or alias, parses the
 * remaining arguments against the common options plus the command's own, and calls execute with
 * the optional RPC hook. Any exception from parsing or execution is printed, not rethrown.
 */
package com.pelbevia.client.tools.command;

import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.command.acl.account.AccountListCommand;
import com.pelbevia.client.tools.command.acl.account.CreateACLPermCommand;
import com.pelbevia.client.tools.command.acl.account.CreateAccountCommand;
import com.pelbevia.client.tools.command.acl.account.DeleteAccountCommand;
import com.pelbevia.client.tools.command.acl.account.ExportAccountsCommand;
import com.pelbevia.client.tools.command.acl.account.UpdateACLPermCommand;
import com.pelbevia.client.tools.command.acl.account.UpdateAccountCommand;
import com.pelbevia.client.tools.command.acl.whiteaddr.CreateWhiteIpCommand;
import com.pelbevia.client.tools.command.acl.whiteaddr.DeleteWhiteIpCommand;
import com.pelbevia.client.tools.command.acl.whiteaddr.WhiteIpListCommand;
import com.pelbevia.client.tools.command.broker.BrokerListSubCommand;
import com.pelbevia.client.tools.command.client.QueryClientInstanceCommand;
import com.pelbevia.client.tools.command.cluster.ClusterNameListSubCommand;
import com.pelbevia.client.tools.command.consumer.ConsumerGroupListCommand;
import com.pelbevia.client.tools.command.consumer.DeleteConsumerGroupCommand;
import com.pelbevia.client.tools.command.consumer.progress.QueryConsumerProgressCommand;
import com.pelbevia.client.tools.command.consumer.progress.ResetConsumerProgressCommand;
import com.pelbevia.client.tools.command.consumer.tags.CreateGroupFilterRuleCommand;
import com.pelbevia.client.tools.command.consumer.tags.DeleteGroupFilterRuleCommand;
import com.pelbevia.client.tools.command.consumer.tags.GroupFilterRuleListCommand;
import com.pelbevia.client.tools.command.message.QueryMessageByMsgIdCommand;
import com.pelbevia.client.tools.command.message.QueryMessageByTopicCommand;
import com.pelbevia.client.tools.command.message.QueryMessageCountCommand;
import com.pelbevia.client.tools.command.message.QueryMessageTraceAutoCommand;
import com.pelbevia.client.tools.command.message.QueryMessageTraceCommand;
import com.pelbevia.client.tools.command.message.QueryScheduleMsgCommand;
import com.pelbevia.client.tools.command.message.QueryScheduleMsgCountCommand;
import com.pelbevia.client.tools.command.message.SendTestMessageCommand;
import com.pelbevia.client.tools.command.namespace.CreateNamespaceCommand;
import com.pelbevia.client.tools.command.namespace.DeleteNamespaceCommand;
import com.pelbevia.client.tools.command.namespace.QueryNamespacesCommand;
import com.pelbevia.client.tools.command.namesrv.LicenseCommand;
import com.pelbevia.client.tools.command.system.CheckLinkStatusCommand;
import com.pelbevia.client.tools.command.system.DeleteOfflineBrokerSubCommand;
import com.pelbevia.client.tools.command.system.EncryptCommand;
import com.pelbevia.client.tools.command.system.GetBrokerConfigCommand;
import com.pelbevia.client.tools.command.system.ParseBrokerErrorXmlCommand;
import com.pelbevia.client.tools.command.system.QueryClusterStateCommand;
import com.pelbevia.client.tools.command.system.ServerResourceMoniCommand;
import com.pelbevia.client.tools.command.system.UpdateBrokerConfigCommand;
import com.pelbevia.client.tools.command.topic.CreateTopicSubCommand;
import com.pelbevia.client.tools.command.topic.DeleteTopicSubCommand;
import com.pelbevia.client.tools.command.topic.ExportNsTopicsCommand;
import com.pelbevia.client.tools.command.topic.ImportNsTopicCommand;
import com.pelbevia.client.tools.command.topic.QueryTopicsCommand;
import com.pelbevia.client.tools.command.topic.TopicRouteSubCommand;
import com.pelbevia.client.tools.util.ServerUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;

import java.util.ArrayList;
import java.util.List;

public class HTPAdminStartup {
    /**
     * Shared by all the static methods; entries are only appended, never removed, and both
     * printHelp and findSubCommand walk it in insertion order.
     */
    protected static final List<SubCommand> SUB_COMMANDS = new ArrayList<>();

    /**
     * Runs without an RPC hook; main0 is the entry that lets a caller pass one through to the
     * chosen command.
     */
    public static void main(String[] args) {
        main0(args, null);
    }

    public static void main0(String[] args, RPCHook rpcHook) {
        // Registration runs on each call before dispatch because findSubCommand and printHelp read
        // SUB_COMMANDS; nothing clears the list first.
        initCommand();
        try {
            switch (args.length) {
                case 0:
                    printHelp();
                    return;
                // Two arguments are handled here only when the first is "help". For args {"help",
                // X} it prints help for X, while {X, "-n"} falls through into default and runs X.
                case 2:
                    if ("help".equals(args[0])) {
                        SubCommand cmd = findSubCommand(args[1]);
                        if (cmd != null) {
                            // Help starts from the common options ServerUtil adds and layers the
                            // command's own options on top; a command returning null options
                            // prints nothing.
                            Options options = ServerUtil.buildCommandlineOptions(new Options());
                            options = cmd.buildCommandlineOptions(options);
                            if (options != null) {
                                ServerUtil.printCommandLineHelp("htqadmin " + cmd.commandName(), options);
                            }

                        } else {
                            System.out.printf("The sub command %s not exist.%n", args[1]);
                        }

                        return;
                    }
                // Reached for one argument, three or more, or two when the first isn't "help".
                default:
                    SubCommand cmd = findSubCommand(args[0]);
                    if (cmd != null) {
                        // Drops the command name itself; with a single argument subargs is null.
                        String[] subargs = parseSubArgs(args);
                        Options options = ServerUtil.buildCommandlineOptions(new Options());
                        // Parses against the options the command returns, which start from the
                        // common ServerUtil options; a null CommandLine skips execution.
                        CommandLine commandLine = ServerUtil.parseCmdLine("htqadmin " + cmd.commandName(), subargs, cmd.buildCommandlineOptions(options), new DefaultParser());
                        if (null != commandLine) {
                            // The hook given to main0 is passed on unchanged, and it is null when
                            // the tool is started through main.
                            cmd.execute(commandLine, options, rpcHook);
                        }
                    } else {
                        System.out.printf("The sub command %s not exist.%n", args[0]);
                    }
            }
        } catch (Exception e) {
            // Every exception from lookup, parsing or execution ends here and is only printed.
            // main0 then returns normally, and no exit status is set.
            e.printStackTrace();
        }

    }

    /**
     * The order of these calls is the order in which printHelp lists commands. If two commands
     * share a name or alias, findSubCommand returns the earlier one.
     */
    public static void initCommand() {
        initCommand(new AccountListCommand());
        initCommand(new CreateAccountCommand());
        initCommand(new DeleteAccountCommand());
        initCommand(new UpdateAccountCommand());
        initCommand(new CreateACLPermCommand());
        initCommand(new ExportAccountsCommand());
        initCommand(new UpdateACLPermCommand());
        initCommand(new CreateWhiteIpCommand());
        initCommand(new DeleteWhiteIpCommand());
        initCommand(new WhiteIpListCommand());

        initCommand(new BrokerListSubCommand());
        initCommand(new QueryClientInstanceCommand());
        initCommand(new ClusterNameListSubCommand());
        initCommand(new ConsumerGroupListCommand());
        initCommand(new DeleteConsumerGroupCommand());
        initCommand(new QueryConsumerProgressCommand());
        initCommand(new ResetConsumerProgressCommand());
        initCommand(new CreateGroupFilterRuleCommand());
        initCommand(new DeleteGroupFilterRuleCommand());
        initCommand(new GroupFilterRuleListCommand());

        initCommand(new QueryMessageByMsgIdCommand());
        initCommand(new QueryMessageByTopicCommand());
        initCommand(new QueryMessageTraceCommand());
        initCommand(new QueryMessageTraceAutoCommand());
        initCommand(new SendTestMessageCommand());
        initCommand(new QueryMessageCountCommand());
        initCommand(new QueryScheduleMsgCommand());
        initCommand(new QueryScheduleMsgCountCommand());

        initCommand(new CreateNamespaceCommand());
        initCommand(new DeleteNamespaceCommand());
        initCommand(new QueryNamespacesCommand());

        initCommand(new LicenseCommand());
        initCommand(new CheckLinkStatusCommand());
        initCommand(new DeleteOfflineBrokerSubCommand());
        initCommand(new EncryptCommand());
        initCommand(new GetBrokerConfigCommand());
        initCommand(new QueryClusterStateCommand());
        initCommand(new UpdateBrokerConfigCommand());
        initCommand(new ServerResourceMoniCommand());

        initCommand(new CreateTopicSubCommand());
        initCommand(new DeleteTopicSubCommand());
        initCommand(new QueryTopicsCommand());
        initCommand(new TopicRouteSubCommand());
        initCommand(new ExportNsTopicsCommand());
        initCommand(new ImportNsTopicCommand());
        initCommand(new ParseBrokerErrorXmlCommand());
    }

    private static void printHelp() {
        // The total is the current list size, which counts every registration made so far.
        System.out.printf("The most commonly used htpadmin commands are(total:%s):%n", SUB_COMMANDS.size());

        for (SubCommand cmd : SUB_COMMANDS) {
            // Names are left-aligned in a 30-character column; longer names push the description
            // to the right.
            System.out.printf("   %-30s %s%n", cmd.commandName(), cmd.commandDesc());
        }

        System.out.printf("%nSee 'htpadmin help <command>' for more information on a specific command.%n");
    }

    private static SubCommand findSubCommand(final String name) {
        for (SubCommand cmd : SUB_COMMANDS) {
            // Matching ignores case on both the name and the alias, and the alias is checked for
            // null first, so commands without an alias match by name only. No match yields null,
            // which main0 reports as a missing command.
            if (cmd.commandName().equalsIgnoreCase(name)
                    || (cmd.commandAlias() != null && cmd.commandAlias().equalsIgnoreCase(name))) {
                return cmd;
            }
        }
        return null;
    }

    /**
     * Copies args[1..] into a new array, so {X, -n, ns1} becomes {-n, ns1}; with one or no
     * argument it returns null rather than an empty array.
     */
    private static String[] parseSubArgs(String[] args) {
        if (args.length > 1) {
            String[] result = new String[args.length - 1];
            for (int i = 0; i < args.length - 1; i++) {
                result[i] = args[i + 1];
            }
            return result;
        }
        return null;
    }

    /**
     * Public, so callers can append further commands; it adds without checking for an existing
     * command of the same name.
     */
    public static void initCommand(SubCommand command) {
        SUB_COMMANDS.add(command);
    }
}
