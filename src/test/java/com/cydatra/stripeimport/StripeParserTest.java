package com.cydatra.stripeimport;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StripeParserTest {

    private static StripeParser parser(String csv) {
        return new StripeParser("1", "2", "3", new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void csvWithoutStripeColumnsIsNotValid() {
        assertFalse(parser("date,text,amount,status\n2026-01-01,x,10,Paid\n").isValid());
    }

    @Test
    void onlyPaidRowsBecomeEntriesWithTheirMetadata() {
        StripeParser stripe = parser("id,Description,Created (UTC),Amount,Converted Amount,"
                + "Converted Amount Refunded,Fee,Converted Currency,Status,invoice (metadata),customer (metadata)\n"
                + "ch_1,Order 1,2026-03-02 10:15:00,50.00,50.00,0.00,1.75,chf,Paid,R-77,K1001\n"
                + "ch_2,Order 2,2026-03-03 11:00:00,20.00,20.00,0.00,0.90,chf,Failed,R-78,K1002\n"
                + "ch_3,Order 3,2026-03-04 12:00:00,30.00,30.00,0.00,1.17,usd,paid,,\n");
        assertTrue(stripe.isValid());

        stripe.setMetadataFields("invoice", "customer");
        List<Entry> entries = stripe.parse();

        assertEquals(List.of(
                new Entry("1", "2", "3", "2026-03-02 10:15:00", "Order 1", "50.00", "1.75", "chf", "K1001", "R-77"),
                new Entry("1", "2", "3", "2026-03-04 12:00:00", "Order 3", "30.00", "1.17", "usd", "", "")), entries);
    }
}
