package com.cydatra.stripeimport;

import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/*
 * The StripeParser class is responsible for parsing a CSV file from Stripe and building entries for the CydaTra API
 */
public class StripeParser {
    /**
     * Each array lists header variants; getValue takes the first one that is mapped. For example,
     * "amount" also matches "converted_amount", because isValid uses substring matching.
     */
    private static final String[] COLUMN_AMOUNT = new String[]{"converted_amount", "Converted Amount"};
    private static final String[] COLUMN_DESCRIPTION = new String[]{"description", "Description"};
    private static final String[] COLUMN_FEE = new String[]{"fee", "Fee"};
    private static final String[] COLUMN_CREATED = new String[]{"created", "Created", "Created (UTC)"};
    private static final String[] COLUMN_STATUS = new String[]{"status", "Status"};
    private static final String[] COLUMN_CURRENCY = new String[]{"converted currency", "Converted Currency"};
    /**
     * Defaults to the empty header name, so without setMetadataFields a record yields a value only
     * if its CSV has an empty header; otherwise the result is null.
     */
    private String[] METADATA_COLUMN_INVOICE = new String[]{""};
    private String[] METADATA_COLUMN_CUSTOMER = new String[]{""};
    private static final int REQUIRED_COLUMN_COUNT = 4;
    /**
     * The first row is taken as headers, and header names are matched case-insensitively.
     */
    private static final CSVFormat format = CSVFormat.DEFAULT
            .withFirstRecordAsHeader()
            .withIgnoreHeaderCase();
    private final String revenueId;
    private final String expenseId;
    private final String balanceId;
    private Closeable input;

    /**
     * Sets the metadata fields
     * @param invoiceField the name of the invoice field
     * @param customerField the name of the customer field
     */
    public void setMetadataFields(String invoiceField, String customerField) {
        if (invoiceField != null && (!invoiceField.isEmpty())) {
            // The " (metadata)" form is tried first, then the plain field name.
            this.METADATA_COLUMN_INVOICE = new String[]{invoiceField + " (metadata)", invoiceField};
        }

        if (customerField != null && (!customerField.isEmpty())) {
            this.METADATA_COLUMN_CUSTOMER = new String[]{customerField + " (metadata)", customerField};
        }
    }

    private CSVParser csvParser = null;

    /**
     * The constructor for the StripeParser class
     * the revenueID will be credited with the incoming revenue
     * the balanceID will be debited with the incoming revenue
     * the balanceID will be credited with the incoming fee
     * the expenseID will be debited with the incoming fee
     * @param revenueId  the id of the revenue account
     * @param expenseId  the id of the expense account
     * @param balanceId  the id of the balance account
     * @param input       the csv file
     */
    public <T extends Closeable> StripeParser(String revenueId, String expenseId, String balanceId, T input) {
        this.revenueId = revenueId;
        this.expenseId = expenseId;
        this.balanceId = balanceId;

        try {
            if (input instanceof FileReader) {
                this.csvParser = CSVParser.parse((FileReader) input, format);
                this.input = input;
            } else if (input instanceof InputStream) {
                // Streams are decoded as UTF-8, the charset of a Stripe export; a FileReader
                // already decodes with the charset it was opened with.
                this.csvParser = CSVParser.parse((InputStream) input, StandardCharsets.UTF_8, format);
                this.input = input;
            } else {
                throw new IllegalArgumentException("Input must be of type " +
                        "import java.io.FileReader; or " +
                        "import java.io.InputStream;");
            }

        } catch (IOException e) {
            // On an IO failure, e.g. a header line that is no valid CSV, csvParser stays null and
            // isValid reports the file as not valid.
            System.out.println("error: could read stream, message: " + e);
        }
    }

    /**
     * Parses the csv file to a list of entries
     *
     * @return the list of entries
     */
    public List<Entry> parse() {
        List<Entry> entries = new ArrayList<>();

        for (CSVRecord record : this.csvParser) {
            String status = getValue(record, COLUMN_STATUS);

            // Only rows with status "Paid" (any case) become entries; rows without a status column
            // are skipped.
            if (status != null && status.equalsIgnoreCase("Paid")) {
                Entry entry = new Entry(this.revenueId, this.expenseId, this.balanceId,
                        getValue(record, COLUMN_CREATED),
                        getValue(record, COLUMN_DESCRIPTION),
                        getValue(record, COLUMN_AMOUNT),
                        getValue(record, COLUMN_FEE),
                        getValue(record, COLUMN_CURRENCY),
                        getValue(record, METADATA_COLUMN_CUSTOMER),
                        getValue(record, METADATA_COLUMN_INVOICE));

                entries.add(entry);
            }
        }

        return entries;
    }

    /**
     * Checks if the csv file is valid
     *
     * @return true if the csv file is valid
     */
    public boolean isValid() {
        int count = 0;

        if (this.csvParser == null) {
            return false;
        }

        for (String headerName : this.csvParser.getHeaderNames()) {
            // Counts matching headers, not distinct columns. One header can match several groups,
            // and several headers can match one group, e.g. "Created" and "Created (UTC)". Four
            // matches are required, one for each group in a plain export.
            if (contains(COLUMN_AMOUNT, headerName) || contains(COLUMN_FEE, headerName) ||
                    contains(COLUMN_CREATED, headerName) || contains(COLUMN_STATUS, headerName)) {
                ++count;
            }
        }

        return count >= REQUIRED_COLUMN_COUNT;
    }

    /**
     * Gets the value of the first column that is mapped
     * @param record the record
     * @param keys the columns of different versions of the csv file
     * @return the value of the first mapped column
     */
    private String getValue(CSVRecord record, String[] keys) {
        for (String key : keys) {
            if (record.isMapped(key)) {
                return record.get(key);
            }
        }

        return null;
    }

    /**
     * Checks if the content string contains any entry of the search array
     *
     * @param searchArray the search array
     * @param content the content string
     * @return true if the content string contains an entry of the search array
     */
    private boolean contains(String[] searchArray, String content) {
        for (String search : searchArray) {
            // This is a substring test. The empty string matches every header, and "Fee" matches
            // "Fee Amount".
            if (content.contains(search)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the file handle
     */
    public void close() {
        try {
            if (this.csvParser != null) {
               // Closing the parser may already close the reader, so the input is closed
               // separately afterward.
               if (!this.csvParser.isClosed()) {
                   this.csvParser.close();
               }
            }

            if (this.input != null) {
                this.input.close();
            }
        } catch (IOException e) {
            System.out.println("error: failed to close file handle");
        }
    }
}
