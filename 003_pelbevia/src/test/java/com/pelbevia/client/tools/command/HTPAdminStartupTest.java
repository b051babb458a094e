/*
 * Checks how the admin command line dispatches on its first argument by capturing what
 * HTPAdminStartup.main0 prints to System.out. run swaps System.out for a UTF-8 buffer and restores
 * it in finally; LocalCommandsTest imports it statically.
 */
package com.pelbevia.client.tools.command;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Dispatch rules of the admin command line: no argument lists the commands, "help <command>"
 * prints that command's options, an unknown command is reported.
 */
class HTPAdminStartupTest {

    /**
     * Captures only System.out, so anything printed on System.err is not seen by callers.
     */
    static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            HTPAdminStartup.main0(args, null);
        } finally {
            System.setOut(out);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void dispatchesOnTheFirstArgument() throws Exception {
        // With no arguments, every command is listed, including local ones such as encrypt.
        String list = run();
        assertTrue(list.contains("The most commonly used htpadmin commands are"), list);
        assertTrue(list.contains("queryConsumerGroupProgress"), list);
        assertTrue(list.contains("createGroupFilterRule"), list);
        assertTrue(list.contains("queryMsgTraceAuto"), list);
        assertTrue(list.contains("encrypt"), list);

        // "help" followed by a command name prints that command's usage line and its options.
        String help = run("help", "queryConsumerGroupProgress");
        assertTrue(help.contains("usage: htqadmin queryConsumerGroupProgress"), help);
        assertTrue(help.contains("-n,--nameSrvAddr"), help);
        assertTrue(help.contains("-g,--groupName"), help);

        // An unknown first argument is reported by name.
        String unknown = run("noSuchCommand");
        assertTrue(unknown.contains("The sub command noSuchCommand not exist."), unknown);
    }
}
