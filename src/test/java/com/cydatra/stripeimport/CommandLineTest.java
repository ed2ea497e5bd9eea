package com.cydatra.stripeimport;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandLineTest {

    static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            StripeImport.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void helpAlonePrintsTheUsage() {
        String output = run("--help");
        assertTrue(output.startsWith("usage:"), output);
        assertTrue(output.contains("--customerField <customerField>"), output);
        assertFalse(output.contains("Start import"), output);
    }

    @Test
    void missingRequiredOptionsAreNamed() {
        String output = run("--file", "payments.csv", "--org", "http://localhost:1",
                "--revenue", "3400", "--expense", "6840");
        assertTrue(output.contains("error: missing required option --key\n"), output);
        assertTrue(output.contains("error: missing required option --balance\n"), output);
        assertFalse(output.contains("--file\n"), output);
        assertFalse(output.contains("Start import"), output);
    }

    @Test
    void unknownOptionIsRefused() {
        String output = run("--bogus", "1");
        assertTrue(output.startsWith("error: Unrecognized option: --bogus"), output);
    }

    @Test
    void missingFileIsReported() {
        String output = run("--file", "no-such.csv", "--org", "http://localhost:1", "--key", "k",
                "--revenue", "3400", "--expense", "6840", "--balance", "1025");
        assertTrue(output.startsWith("error: file not found : no-such.csv"), output);
        assertFalse(output.contains("Start import"), output);
    }
}
