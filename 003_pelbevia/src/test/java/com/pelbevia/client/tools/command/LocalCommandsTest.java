/*
 * Runs the admin commands that need no server, each through HTPAdminStartupTest.run, under
 * temporary system properties that are cleared in finally blocks. encrypt is checked against
 * AESUtils.encryptAES with the same key, and queryError is checked against a one-entry error table
 * written under a temporary home directory.
 */
package com.pelbevia.client.tools.command;

import com.pelbevia.client.utils.AESUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.pelbevia.client.tools.command.HTPAdminStartupTest.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The commands that run without a server: encrypt prints the password the way the client encrypts
 * it, queryError reads the broker's error table.
 */
class LocalCommandsTest {

    @Test
    void runWithoutServer(@TempDir Path home) throws Exception {
        // The key is set before both the command and the expected value are computed, so both
        // encrypt with the same key.
        System.setProperty(AESUtils.HTP_AES_KEY, "test-secret");
        try {
            String encrypted = run("encrypt", "-p", "Passw0rd!");
            assertTrue(encrypted.contains("encrypted password: " + AESUtils.encryptAES("Passw0rd!")), encrypted);
        } finally {
            System.clearProperty(AESUtils.HTP_AES_KEY);
        }

        // queryError reads bin/brokerError.xml under the directory given by HTPHOMEDIR, so a table
        // with the single entry 1203 is written there.
        Files.createDirectories(home.resolve("bin"));
        Files.write(home.resolve("bin/brokerError.xml"),
                ("<errors><error no=\"1203\"><zh_CN>消费组不存在</zh_CN>"
                        + "<en_US>The consumer group does not exist</en_US></error></errors>").getBytes(StandardCharsets.UTF_8));
        System.setProperty("HTPHOMEDIR", home.toString());
        try {
            String found = run("queryError", "-e", "1203");
            assertTrue(found.contains("infoEnUS:[ The consumer group does not exist ]"), found);
            // 42 is not in the table, so the command reports it as missing.
            String missing = run("queryError", "-e", "42");
            assertTrue(missing.contains("system errorNo[ 42 ] not exist."), missing);
        } finally {
            System.clearProperty("HTPHOMEDIR");
        }
    }
}
