/*
 * Checks that running Main with no arguments prints only its version line to standard output.
 */
package com.pelbevia.client;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MainTest {

    @Test
    void printsTheVersion() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Standard output goes into a buffer to capture what main prints; the finally block puts
        // the real stream back even when main throws, so later tests print normally.
        System.setOut(new PrintStream(buffer, true));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("htp-spring-boot version:2.0.2.2", buffer.toString().trim());
    }
}
