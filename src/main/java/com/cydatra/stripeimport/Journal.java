package com.cydatra.stripeimport;

import com.cydatra.stripeimport.Error.Message;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The Journal class is responsible for creating entries in the CydaTra API.
 */
public class Journal {

    private static final HttpMethods http = HttpMethods.getInstance();
    private static final Error error = Error.getInstance();
    private static final Gson gson = new Gson();
    /**
     * For codes outside this list, a currencyRate is sent with entries and a rate of 1 when
     * creating the currency.
     */
    private static final List<String> supportedCurrencies =
            new ArrayList<>(Arrays.asList("aud", "btc", "cad", "chf", "cny", "dkk",
                    "eur", "gbp", "inr", "jpy", "rub", "sek", "thb", "usd"));
    /**
     * Lists are requested in one page of up to this many rows; there is no paging beyond it.
     */
    private static final int limit = 99999;
    /**
     * These caches are fetched lazily once per Journal and reused for every entry. Null means not
     * fetched yet, or that the fetch failed, in which case it is retried on the next use.
     */
    private JsonArray people = null;
    private JsonArray currencies = null;

    /**
     * Constructor for the Journal class.
     */
    public Journal() {}

    /**
     * Creates two CydaTra entries for the given entry and organisation.
     *
     * @param entry The entry to create the CydaTra entries for.
     * @param organization The organisation to create the CydaTra entries for.
     * @return True if the CydaTra entries were created successfully, false otherwise.
     */
    public boolean createEntry(Entry entry, Organization organization) {
        HashMap<String, String> data = new HashMap<>();
        data.put("creditId", entry.revenueId());
        data.put("debitId", entry.balanceId());
        data.put("amount", entry.amount());

        String date = entry.date();

        if (date != null && (!date.isEmpty())) {
            // Keeps the text before the first space, e.g. "2023-01-05 10:00" becomes "2023-01-05".
            String[] dateSplit = date.split(" ");
            if (dateSplit.length > 0) {
                data.put("dateAdded", dateSplit[0]);
            }
        }

        if (entry.description() != null && (!entry.description().isEmpty())) {
            data.put("title", entry.description());
        }

        if (entry.referenceNr() != null && (!entry.referenceNr().isEmpty())) {
            data.put("reference", entry.referenceNr());
        }

        if (entry.customerNr() != null && (!entry.customerNr().isEmpty())) {
            // Check if the list of people has been fetched yet, if not, fetch it.
            if (this.people == null) {
                this.people = list(organization, "/api/v1/person/list.json");
            }

            if (this.people != null && this.people.size() > 0) {
                for (int idx = 0; idx < this.people.size(); ++idx) {
                    JsonObject person = this.people.get(idx).getAsJsonObject();

                    // Scanning does not stop at a match, so if numbers repeat, the last matching
                    // person wins.
                    if (has(person, "nr") && has(person, "id") &&
                            person.get("nr").getAsString().equals(entry.customerNr())) {
                        data.put("associateId", Integer.toString(person.get("id").getAsInt()));
                    }
                }
            }
        }

        if (entry.currency() != null && (!entry.currency().isEmpty())) {
            // Check if the list of currencies has been fetched yet, if not, fetch it.
            if (this.currencies == null) {
                this.currencies = list(organization, "/api/v1/currency/list.json");
            }

            // An organisation without currencies yet gets the entry's currency created.
            if (this.currencies != null) {
                boolean exists = false;

                for (int idx = 0; idx < currencies.size(); ++idx) {
                    JsonObject currency = currencies.get(idx).getAsJsonObject();

                    if (has(currency, "code") && has(currency, "id") && has(currency, "rate") &&
                            currency.get("code").getAsString().equalsIgnoreCase(entry.currency())) {
                        data.put("currencyId", Integer.toString(currency.get("id").getAsInt()));

                        if (!supportedCurrencies.contains(currency.get("code").getAsString().toLowerCase())) {
                            // The rate comes from the cached currency list and is sent with all
                            // its digits and without an exponent, e.g. 0.0001 stays "0.0001".
                            data.put("currencyRate", currency.get("rate").getAsBigDecimal().toPlainString());
                        }
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    // Invalidate the cache to retrieve the newly made changes
                    HttpResponse<String> response = createCurrency(entry.currency(), organization);

                    if (checkResponse(response)) {
                        // The cache is cleared so the next entry reloads the list and finds the
                        // new currency, instead of creating it again.
                        this.currencies = null;
                        int currencyId = insertId(response);

                        if (currencyId != -1) {
                            data.put("currencyId", Integer.toString(currencyId));

                            if (!supportedCurrencies.contains(entry.currency().toLowerCase())) {
                                data.put("currencyRate", "1");
                            }
                        } else {
                            error.appendLine(new Message("Error: Failed to get the insert id of the created currency",
                                    "Fehler: Konnte die Einfüge-ID der erstellten Währung nicht abrufen"));
                        }

                    } else {
                        error.appendLine(new Message("Error: Failed to create the currency",
                                "Fehler: Fehler beim erstellen der Währung"));
                    }
                }
            } else {
                error.appendLine(new Message("Error: Failed to get the currencies",
                        "Fehler: Konnte die Währungen nicht abrufen"));
            }
        }

        // The same map is reused for the fee posting, so date, title, reference, associate and
        // currency carry over. Only the accounts and amount are swapped.
        HttpResponse<String> response = http.post(organization,"/api/v1/journal/create.json", data);
        // If the revenue posting fails, the fee posting is skipped. If the fee posting fails, the
        // revenue posting remains.
        if (!checkResponse(response)) {
            return false;
        }

        data.put("creditId", entry.balanceId());
        data.put("debitId", entry.expenseId());
        data.put("amount", entry.fee());
        response = http.post(organization, "/api/v1/journal/create.json", data);

        return checkResponse(response);
    }

    /**
     * Creates a currency with the given code in the given organisation.
     * If the currency is not supported, a rate of 1 is used.
     *
     * @param code the 3-letter code of the currency to create
     * @param organization the organisation in which to create the currency
     * @return the response of the "create currency" API call
     */
    private HttpResponse<String> createCurrency(String code, Organization organization) {
        HashMap<String, String> data = new HashMap<>();
        data.put("code", code);

        if (!supportedCurrencies.contains(code.toLowerCase())) {
            data.put("rate", "1");
        }

        return http.post(organization, "/api/v1/currency/create.json", data);
    }

    /**
     * List all entries / account for the given endpoint, e.g. /api/v1/account/list.json
     *
     * @param organization the organization to list entries for
     * @param endpoint the endpoint to list entries for
     * @return a JsonArray containing all entries for the given endpoint
     */
    public JsonArray list(Organization organization, String endpoint) {
        HashMap<String, String> filter = new HashMap<>();
        filter.put("limit", Integer.toString(Journal.limit));

        HttpResponse<String> response = http.get(organization,
                endpoint, filter);

        if (response != null && response.statusCode() == 200) {
            // A body that is not JSON makes Gson throw; this is not caught here.
            JsonObject body = gson.fromJson(response.body(), JsonObject.class);

            if (has(body, "data")) {
                return body.get("data").getAsJsonArray();
            }
        }

        return null;
    }

    /**
     * Checks the response status of a HTTP request.
     *
     * @param response the response of the HTTP request
     * @return true, if the response status is 200 and the success flag is true, false otherwise
     */
    protected boolean checkResponse(HttpResponse<String> response) {
        if (response == null || response.statusCode() != 200) {
            return false;
        }

        JsonObject jsonResponse = gson.fromJson(response.body(), JsonObject.class);

        if (has(jsonResponse,"success") &&
                jsonResponse.get("success").getAsBoolean()) {
            return true;
        } else if (has(jsonResponse,"success")) {

            if (has(jsonResponse,"errors")) {

                JsonArray errors = jsonResponse.get("errors").getAsJsonArray();

                for (int idx = 0; idx < errors.size(); ++idx) {

                    JsonObject errorObj = errors.get(idx).getAsJsonObject();

                    if (error.getMode().equals(Error.Mode.Full)) {
                        String field = has(errorObj, "field") ?
                                errorObj.get("field").getAsString() : "null";

                        error.appendLine(new Message("Field: " + field,
                                "Feld: " + field));
                    }

                    String message = has(errorObj, "message") ?
                            errorObj.get("message").getAsString() : "null";

                    error.appendLine(new Message("Message: " + message,
                            "Nachricht: " + message));
                }
            }

            if (has(jsonResponse,"message")) {
                String message = jsonResponse.get("message").getAsString();

                error.appendLine(new Message("Message: " + message,
                        "Nachricht: " + message));
            }
        }

        return false;
    }

    /**
     * Check if the json object has given property and that the
     * property isn't null.
     *
     * @param object the JsonObject to check
     * @param property the property to check for
     * @return true if the json object has the property and the property isn't null, false otherwise
     */
    public static boolean has(JsonObject object, String property) {
        // A JSON null value counts as absent, so callers can call get() without checking for
        // JsonNull.
        return object != null && object.has(property) &&
                !object.get(property).isJsonNull();
    }

    /**
     * Get the insert id from a HTTP response.
     *
     * @param response the HTTP response to extract the insert id from
     * @return the insert id, or -1 if the response is invalid or does not contain the insert id
     */
    protected int insertId(HttpResponse<String> response) {
        if (response == null || response.statusCode() != 200) {
            return -1;
        }

        JsonObject jsonResponse = gson.fromJson(response.body(), JsonObject.class);
        return has(jsonResponse,"insertId") ?
                jsonResponse.get("insertId").getAsInt() : -1;
    }
}
