package com.cydatra.stripeimport;

import com.cydatra.stripeimport.Error.Message;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * This class is used to import a Stripe CSV export into CydaTra.
 */
public final class StripeImport {
    private static final CLI cli = new CLI();
    private static final Error error = Error.getInstance();
    private static Organization organization;

    /**
     * This is the main method for the program.
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        FileReader file;

        // The program exits early on bad arguments, a help request or failed validation, before
        // the input file is opened.
        if (!cli.parseArguments(args)) {
            return;
        }

        if (cli.wannaSeeHelp()) {
            cli.printHelp();
            return;
        }

        if (!cli.validateArguments()) {
            return;
        }

        try {
            file = new FileReader(cli.get("file"), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            System.out.println("error: file not found : " + cli.get("file"));
            return;
        }

        // Fixed for the command-line run; library callers of importFromStripe keep whatever they
        // have set on the shared Error.
        error.setMode(Error.Mode.Full);
        error.setLanguage(Error.Language.English);

        System.out.println("------------ Start import ------------");
        if (importFromStripe(cli.get("org"), cli.get("key"),
                cli.get("invoiceField"), cli.get("customerField"),
                cli.get("revenue"), cli.get("expense"),
                cli.get("balance"), file)) {

            System.out.println("Successfully imported " + cli.get("file") +
                    " into " + cli.get("org"));
        } else {
            System.out.println("Failed to import " + cli.get("file") +
                    " into " + cli.get("org"));
        }

        // Collected errors are printed after the summary line, whether the import succeeded or
        // failed, and then cleared.
        System.out.println(error.get());
        error.clear();
    }

    /**
     * Imports a Stripe CSV export into the given CydaTra organization.
     * An example usage would be:
     * <p><b>java</b><br>
     *      1. importFromStripe("Example", "apikey",<br>
     *      2.              "Rechnungsnr", "Kundennr",<br>
     *      3.              "Ertagskonto", "Aufwandskonto",<br>
     *      4.              "Stripekonto", new FileReader(csv.getFile()));<br>
     * @param orgName the name or URL of the CydaTra organization
     * @param key the api key of the CydaTra organization
     * @param invoiceField the name of the (metadata) field where the invoice nr is saved
     * @param customerField the name of the (metadata) field where the customer nr is saved
     * @param revenue the number of the revenue account
     * @param expense the number of the expense account
     * @param balance the number of the balance account
     * @param input the input stream or file reader
     * @param <T> the type => is wrapped to Closeable if it implements Closeable.
     *            Allows passing FileReader and InputStream.
     * @return true in case of success, false in case of failure
     */
    public static <T extends Closeable> boolean importFromStripe(String orgName, String key,
         String invoiceField, String customerField,
         String revenue, String expense, String balance, T input) {

        // Stored in a static field so getAccountIds can use its URL in messages; concurrent
        // imports would overwrite it.
        organization = new Organization(orgName, key);
        Journal journal = new Journal();

        StringBuilder revenueId = new StringBuilder();
        StringBuilder expenseId = new StringBuilder();
        StringBuilder balanceId = new StringBuilder();

        if (!getAccountIds(revenue, expense, balance,
                revenueId, expenseId, balanceId, journal.list(organization, "/api/v1/account/list.json"))) {
            try {
                input.close();
            } catch (IOException e) {
                System.out.println("error: failed to close file handle");
            }
            return false;
        }

        StripeParser stripe = new StripeParser(revenueId.toString(), expenseId.toString(), balanceId.toString(), input);

        // The input is closed on every return, as after a finished import.
        if (!stripe.isValid()) {
            error.appendLine(new Message("Error: Not a valid stripe csv.",
                    "Fehler: Das Stripe CSV ist fehlerhaft."));
            stripe.close();
            return false;
        }

        stripe.setMetadataFields(invoiceField, customerField);
        List<Entry> entries = stripe.parse();
        if (entries == null || entries.size() == 0) {
            error.appendLine(new Message("Error: No \"Paid\" payments found.",
                    "Fehler: Keine bezahlten (Paid) Zahlungen gefunden."));
            stripe.close();
            return false;
        }

        // A failed entry is only logged and the loop continues, so the method still returns true
        // if some postings fail.
        entries.forEach((entry) -> {
            if (!journal.createEntry(entry, organization)) {
                error.appendLine(new Message("Error: Failed to create " + entry +
                        " inside " + organization.getUrl() + ".",
                        "Fehler: Das erstellen von " + entry + " in " + organization.getUrl() + " ist fehlgeschlagen."));
            }
        });

        stripe.close();
        return true;
    }

    /**
     * This method is used to retrieve the account ids for the given account numbers.
     *
     * @param revenue the number of the revenue account
     * @param expense the number of the expense account
     * @param balance the number of the balance account
     * @param revenueId receives the id of the revenue account
     * @param expenseId receives the id of the expense account
     * @param balanceId receives the id of the balance account
     * @param accounts the list of accounts
     * @return true in case of success, false in case of failure
     */
    private static boolean getAccountIds(String revenue, String expense, String balance, StringBuilder revenueId,
                                         StringBuilder expenseId, StringBuilder balanceId, JsonArray accounts) {
        if (accounts == null) {
            error.appendLine(new Message("Error: Failed to get accounts from organization " + organization.getUrl() + ".",
                    "Fehler: Konten von der Organisation " + organization.getUrl() + " können nicht abgerufen werden."));
            return false;
        }

        for (int idx = 0; idx < accounts.size(); ++idx) {
            JsonObject account = accounts.get(idx).getAsJsonObject();

            if (Journal.has(account, "number")) {
                String number = account.get("number").getAsString();

                if (number.equals(revenue)) {
                    // An account without an "id" would throw here, since only "number" is checked.
                    revenueId.append(account.get("id").getAsInt());
                }

                if (number.equals(expense)) {
                    expenseId.append(account.get("id").getAsInt());
                }

                if (number.equals(balance)) {
                    balanceId.append(account.get("id").getAsInt());
                }

                // Stops at the first account that completes all three. Each builder receives only
                // one match, because the loop exits as soon as all three are filled.
                if (!revenueId.isEmpty() && !expenseId.isEmpty() && !balanceId.isEmpty()) {
                    return true;
                }
            }
        }

        if (revenueId.isEmpty()) {
            error.appendLine(new Message("Error: Could not find " + revenue + " revenue account.",
                    "Fehler: Konnte das Ertragskonto " + revenue + " nicht finden."));
        }

        if (expenseId.isEmpty()) {
            error.appendLine(new Message("Error: Could not find " + expense + " expense account.",
                    "Fehler: Konnte das Aufwandskonto " + expense + " nicht finden."));
        }

        if (balanceId.isEmpty()) {
            error.appendLine(new Message("Error: Could not find " + balance + " stripe account.",
                    "Fehler: Konnte das Stripekonto " + balance + " nicht finden."));
        }

        return false;
    }
}
