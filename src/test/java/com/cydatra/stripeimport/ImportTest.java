package com.cydatra.stripeimport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.AccountingApiStub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImportTest {
    static final String EXPORT = "id,Description,Created (UTC),Amount,Converted Amount,Converted Amount Refunded,"
            + "Fee,Converted Currency,Status,invoice (metadata),customer (metadata)\n"
            + "ch_1,Order 1,2026-03-02 10:15:00,50.00,50.00,0.00,1.75,pln,Paid,,\n"
            + "ch_2,Order 2,2026-03-03 11:00:00,20.00,20.00,0.00,0.90,chf,Paid,R-78,K1002\n"
            + "ch_3,Order 3,2026-03-04 12:00:00,30.00,30.00,0.00,1.17,chf,Failed,R-79,K1001\n";

    private AccountingApiStub stub;
    private String org;
    private String file;

    @BeforeEach
    void start(@TempDir Path dir) throws IOException {
        stub = new AccountingApiStub("secret");
        org = "http://localhost:" + stub.start(0);
        file = Files.writeString(dir.resolve("payments.csv"), EXPORT).toString();
    }

    @AfterEach
    void stop() {
        stub.stop();
    }

    private String run(String key, String revenue) {
        return CommandLineTest.run("--file", file, "--org", org, "--key", key, "--revenue", revenue,
                "--expense", "6840", "--balance", "1025", "--invoiceField", "invoice", "--customerField", "customer");
    }

    @Test
    void paidRowsArePostedTwice() {
        String output = run("secret", "3400");

        assertTrue(output.contains("Successfully imported " + file + " into " + org), output);
        assertEquals(List.of(
                Map.of("id", "1", "creditId", "3", "debitId", "2", "amount", "50.00", "dateAdded", "2026-03-02",
                        "title", "Order 1", "currencyId", "3", "currencyRate", "1", "lang", "en"),
                Map.of("id", "2", "creditId", "2", "debitId", "4", "amount", "1.75", "dateAdded", "2026-03-02",
                        "title", "Order 1", "currencyId", "3", "currencyRate", "1", "lang", "en"),
                Map.of("id", "3", "creditId", "3", "debitId", "2", "amount", "20.00", "dateAdded", "2026-03-03",
                        "title", "Order 2", "reference", "R-78", "associateId", "2", "currencyId", "1", "lang", "en"),
                Map.of("id", "4", "creditId", "2", "debitId", "4", "amount", "0.90", "dateAdded", "2026-03-03",
                        "title", "Order 2", "reference", "R-78", "associateId", "2", "currencyId", "1", "lang", "en")),
                stub.journal);
        assertEquals(3, stub.currencies.size());
        assertEquals("PLN", stub.currencies.get(2).get("code"));
    }

    @Test
    void unknownAccountPostsNothing() {
        String output = run("secret", "9999");

        assertTrue(output.contains("Failed to import"), output);
        assertTrue(output.contains("Error: Could not find 9999 revenue account.\n"), output);
        assertTrue(stub.journal.isEmpty());
    }

    @Test
    void wrongKeyFailsWithTheStatus() {
        String output = run("wrong", "3400");

        assertTrue(output.contains("Failed to import"), output);
        assertTrue(output.contains("Status: 401\n"), output);
        assertTrue(stub.journal.isEmpty());
    }
}
