package com.cydatra.stripeimport;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * The command-line options of StripeImport.
 */
public class CLI {
    /**
     * Checked by validateArguments and not by the parser, so that --help alone prints the usage.
     */
    private static final String[] REQUIRED = {"file", "org", "key", "revenue", "expense", "balance"};
    private final Options options = new Options();
    private CommandLine commandLine;

    public CLI() {
        addOption("file", "the Stripe CSV export to import (required)");
        addOption("org", "the name of the CydaTra organization, or its URL (required)");
        addOption("key", "the api key of the organization (required)");
        addOption("revenue", "the number of the revenue account (required)");
        addOption("expense", "the number of the expense account for the Stripe fees (required)");
        addOption("balance", "the number of the Stripe balance account (required)");
        addOption("invoiceField", "the name of the (metadata) field where the invoice nr is saved");
        addOption("customerField", "the name of the (metadata) field where the customer nr is saved");
        options.addOption(Option.builder().longOpt("help").desc("print this help").build());
    }

    private void addOption(String name, String description) {
        options.addOption(Option.builder().longOpt(name).hasArg().argName(name).desc(description).build());
    }

    /**
     * Parses the arguments
     * @param args the command line arguments
     * @return false, after printing the error, on an unknown option or a missing value
     */
    public boolean parseArguments(String[] args) {
        try {
            commandLine = new DefaultParser().parse(options, args);
            return true;
        } catch (ParseException e) {
            System.out.println("error: " + e.getMessage());
            return false;
        }
    }

    public boolean wannaSeeHelp() {
        return commandLine.hasOption("help");
    }

    public void printHelp() {
        new HelpFormatter().printHelp("java -jar target/stripeimport-cli.jar", options, true);
    }

    /**
     * Checks that every required option is given
     * @return false, after printing an error for each missing option, if one is missing
     */
    public boolean validateArguments() {
        boolean valid = true;

        for (String name : REQUIRED) {
            if (get(name) == null) {
                System.out.println("error: missing required option --" + name);
                valid = false;
            }
        }

        return valid;
    }

    /**
     * @param name the name of the option
     * @return the value of the option, or null if it is not given
     */
    public String get(String name) {
        return commandLine.getOptionValue(name);
    }
}
