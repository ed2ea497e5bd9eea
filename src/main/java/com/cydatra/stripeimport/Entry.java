package com.cydatra.stripeimport;

/**
 * One paid Stripe payment, as StripeParser reads it and Journal posts it.
 */
public record Entry(String revenueId, String expenseId, String balanceId, String date, String description,
                    String amount, String fee, String currency, String customerNr, String referenceNr) {
}
