/*
 * Command-line entry point for the admin tool: it registers the known SubCommands in a shared
 * static list and then dispatches on the arguments. No arguments prints the command list. Exactly
 * two arguments starting with "help" print one command's options. Otherwise the first argument
 * picks a command by name or alias, the rest are parsed against ServerUtil's base options plus the
 * command's own, and the command runs with the given RPCHook. main0 registers the commands first
 * so that lookup finds them.
 */
package com.pelbevia.v2.client.tools.command;

import com.pelbevia.v2.client.remoting.RPCHook;
import com.pelbevia.v2.client.tools.command.acl.account.AccountListCommand;
import com.pelbevia.v2.client.tools.command.acl.account.CreateACLPermCommand;
import com.pelbevia.v2.client.tools.command.acl.account.CreateAccountCommand;
import com.pelbevia.v2.client.tools.command.acl.account.DeleteAccountCommand;
import com.pelbevia.v2.client.tools.command.acl.account.UpdateACLPermCommand;
import com.pelbevia.v2.client.tools.command.acl.account.UpdateAccountCommand;
import com.pelbevia.v2.client.tools.command.acl.whiteaddr.CreateWhiteIpCommand;
import com.pelbevia.v2.client.tools.command.acl.whiteaddr.DeleteWhiteIpCommand;
import com.pelbevia.v2.client.tools.command.acl.whiteaddr.WhiteIpListCommand;
import com.pelbevia.v2.client.tools.command.broker.BrokerListSubCommand;
import com.pelbevia.v2.client.tools.command.client.QueryClientInstanceCommand;
import com.pelbevia.v2.client.tools.command.cluster.ClusterNameListSubCommand;
import com.pelbevia.v2.client.tools.command.consumer.ConsumerGroupListCommand;
import com.pelbevia.v2.client.tools.command.consumer.DeleteConsumerGroupCommand;
import com.pelbevia.v2.client.tools.command.consumer.QueryConsumerProgressCommand;
import com.pelbevia.v2.client.tools.command.consumer.ResetConsumerProgressCommand;
import com.pelbevia.v2.client.tools.command.message.QueryMessageByTopicCommand;
import com.pelbevia.v2.client.tools.command.message.QueryMessageCountCommand;
import com.pelbevia.v2.client.tools.command.message.QueryScheduleMsgCommand;
import com.pelbevia.v2.client.tools.command.message.QueryScheduleMsgCountCommand;
import com.pelbevia.v2.client.tools.command.message.SendTestMessageCommand;
import com.pelbevia.v2.client.tools.command.namespace.CreateNamespaceCommand;
import com.pelbevia.v2.client.tools.command.namespace.DeleteNamespaceCommand;
import com.pelbevia.v2.client.tools.command.namespace.QueryNamespacesCommand;
import com.pelbevia.v2.client.tools.command.namesrv.LicenseCommand;
import com.pelbevia.v2.client.tools.command.system.CheckLinkStatusCommand;
import com.pelbevia.v2.client.tools.command.system.DeleteOfflineBrokerSubCommand;
import com.pelbevia.v2.client.tools.command.system.EncryptCommand;
import com.pelbevia.v2.client.tools.command.system.GetBrokerConfigCommand;
import com.pelbevia.v2.client.tools.command.system.ParseBrokerErrorXmlCommand;
import com.pelbevia.v2.client.tools.command.system.QueryClusterStateCommand;
import com.pelbevia.v2.client.tools.command.system.ServerResourceMoniCommand;
import com.pelbevia.v2.client.tools.command.system.UpdateBrokerConfigCommand;
import com.pelbevia.v2.client.tools.command.topic.CreateTopicSubCommand;
import com.pelbevia.v2.client.tools.command.topic.DeleteTopicSubCommand;
import com.pelbevia.v2.client.tools.command.topic.QueryTopicsCommand;
import com.pelbevia.v2.client.tools.command.topic.TopicRouteSubCommand;
import com.pelbevia.v2.client.tools.util.ServerUtil;
import com.pelbevia.v2.commons.cli.CommandLine;
import com.pelbevia.v2.commons.cli.DefaultParser;
import com.pelbevia.v2.commons.cli.Options;

import java.util.ArrayList;
import java.util.List;

public class HTPAdminStartup {
    /**
     * This list is shared and mutable, and each initCommand() call appends all commands again. A
     * second main0 call in one JVM doubles the help total, but lookup still works because it
     * returns the first match.
     */
    protected static final List<SubCommand> SUB_COMMANDS = new ArrayList<>();

    /**
     * The standalone entry point passes no RPCHook. Embedding code can call main0 directly to
     * supply one.
     */
    public static void main(String[] args) {
        main0(args, null);
    }

    public static void main0(String[] args, RPCHook rpcHook) {

        // Registration must come before any lookup or help output, because both read SUB_COMMANDS.
        initCommand();

        try {
            switch (args.length) {
                // With no arguments the tool prints the command list and stops without running
                // anything.
                case 0:
                    printHelp();
                    return;
                case 2:
                    // Only the exact lowercase "help" with exactly one command name takes this
                    // path. For example, "help x y" has three arguments, falls through, and
                    // reports that the command "help" does not exist.
                    if ("help".equals(args[0])) {
                        /**
                         * find subCommand and print subcommand help info
                         */
                        SubCommand cmd = findSubCommand(args[1]);
                        if (cmd != null) {
                            // Base options from ServerUtil come first, and the command adds its
                            // own, so the help shows both sets.
                            Options options = ServerUtil.buildCommandlineOptions(new Options());
                            options = cmd.buildCommandlineOptions(options);
                            // If a command returns null from buildCommandlineOptions, no help is
                            // printed and the tool exits quietly.
                            if (options != null) {
                                ServerUtil.printCommandLineHelp("htqadmin " + cmd.commandName(), options);
                            }
                        } else {
                            System.out.printf("The sub command %s not exist.%n", args[1]);
                        }
                        return;
                    }
                    break;
                // Any other argument count, including two arguments not starting with "help", goes
                // on to normal dispatch below.
                default:
                    break;
            }
            /**
             * find subCommand
             */
            SubCommand cmd = findSubCommand(args[0]);
            if (cmd != null) {
                // The command name is dropped from the arguments. For example,
                // ["createTopic","-t","a"] becomes ["-t","a"], and a lone command name with no
                // further arguments yields null here.
                String[] subargs = parseSubArgs(args);
                Options options = ServerUtil.buildCommandlineOptions(new Options());
                final CommandLine commandLine =
                        ServerUtil.parseCmdLine("htqadmin " + cmd.commandName(), subargs, cmd.buildCommandlineOptions(options),
                                new DefaultParser());
                // When parseCmdLine returns null, the method returns without executing the
                // command.
                if (null == commandLine) {
                    return;
                }
                // execute receives the same Options object that was passed into
                // buildCommandlineOptions, which is not necessarily the object that method
                // returned to the parser.
                cmd.execute(commandLine, options, rpcHook);
            } else {
                System.out.printf("The sub command %s not exist.%n", args[0]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Registration order sets the order of the help listing and decides which command wins if two
     * share a name or alias.
     */
    public static void initCommand() {
        /**
         * ACL 访问控制管理
         */
        initCommand(new AccountListCommand());
        initCommand(new CreateAccountCommand());
        initCommand(new DeleteAccountCommand());
        initCommand(new UpdateAccountCommand());
        initCommand(new CreateACLPermCommand());
        initCommand(new UpdateACLPermCommand());

        initCommand(new CreateWhiteIpCommand());
        initCommand(new DeleteWhiteIpCommand());
        initCommand(new WhiteIpListCommand());
        /**
         * logic
         */
        initCommand(new BrokerListSubCommand());
        initCommand(new QueryClientInstanceCommand());
        initCommand(new ClusterNameListSubCommand());
        initCommand(new ConsumerGroupListCommand());
        initCommand(new DeleteConsumerGroupCommand());
        initCommand(new QueryConsumerProgressCommand());
        initCommand(new ResetConsumerProgressCommand());
        initCommand(new QueryMessageByTopicCommand());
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
        initCommand(new ParseBrokerErrorXmlCommand());
    }

    private static void printHelp() {
        // The total printed is the list size, so it counts duplicates if commands were registered
        // more than once.
        System.out.printf("The most commonly used htpadmin commands are(total:%s):%n", SUB_COMMANDS.size());

        for (SubCommand cmd : SUB_COMMANDS) {
            System.out.printf("   %-30s %s%n", cmd.commandName(), cmd.commandDesc());
        }

        System.out.printf("%nSee 'htpadmin help <command>' for more information on a specific command.%n");
    }

    /**
     * Names and aliases match case-insensitively, and the first registered command that matches
     * wins. Returns null when nothing matches, and both callers report that themselves.
     */
    private static SubCommand findSubCommand(final String commandName) {
        for (SubCommand cmd : SUB_COMMANDS) {
            if (cmd.commandName().equalsIgnoreCase(commandName)
                    || (cmd.commandAlias() != null && cmd.commandAlias().equalsIgnoreCase(commandName))) {
                return cmd;
            }
        }
        return null;
    }

    /**
     * Returns a copy of args without the first element, or null when there is only one element.
     * main0 never reaches this with an empty array because it returns earlier on zero arguments.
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
     * Public, so other code can register extra commands. Commands added before main0 runs appear
     * ahead of the built-in ones.
     */
    public static void initCommand(SubCommand command) {
        SUB_COMMANDS.add(command);
    }
}
