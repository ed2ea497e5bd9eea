package com.cydatra.stripeimport;

import com.cydatra.stripeimport.Error.Message;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;

/**
 * A utility class that provides methods for making HTTP requests.
 */
public final class HttpMethods {
    /**
     * After 100 counted requests, each further request first sleeps WAIT ms and lowers the counter
     * by THROTTLE. For example, at 100 it sleeps and drops to 90, so the next ten requests go out
     * immediately before sleeping again.
     */
    public static final int BURST_FIRE = 100;
    public static final int THROTTLE = 10;
    public static final int WAIT = 1000;
    private static final Error error = Error.getInstance();
    private final HttpClient client = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .proxy(ProxySelector.getDefault())
            .build();
    private static HttpMethods instance;
    /**
     * This is only incremented once a request has been built, so requests that fail while being
     * built are not counted.
     */
    private int requestCounter = 0;

    /**
     * Private Constructor for the Singleton pattern
     */
    private HttpMethods() {
    }

    /**
     * Get the instance of the HttpMethods class.
     * @return The instance of the HttpMethods class.
     */
    public static HttpMethods getInstance() {
        if (instance == null) {
            instance = new HttpMethods();
        }
        return instance;
    }

    /**
     * Sends a GET request to the specified URI with the given parameters.
     *
     * @param org The organization to send the request to.
     * @param uri The URI to send the request to.
     * @param params The parameters to include in the request.
     * @return The response to the GET request.
     */
    public HttpResponse<String> get(Organization org, String uri,
                                    HashMap<String, String> params) {
        StringBuilder parameter = new StringBuilder();

        // A null map gives a null response, with no request made and no error recorded.
        if (params == null) {
            return null;
        }

        // This mutates the caller's map, so a reused map keeps "lang" in later calls.
        params.put("lang", error.getLanguage().abbreviation);
        parameter.append("?");
        params.forEach((key, value) -> {
                parameter.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append("=");
                parameter.append(URLEncoder.encode(value, StandardCharsets.UTF_8));

                // This checks the map size instead of whether more entries follow, so the last
                // pair is also followed by "&". For example, {limit, lang} becomes
                // "?limit=99999&lang=en&". With an empty map "lang" is the only entry, so no "&"
                // is added.
                if (params.size() > 1) {
                    parameter.append("&");
                }
            });

        return this.get(org, uri + parameter);
    }

    /**
     * Sends a GET request to the specified URI.
     *
     * @param org The organization to send the request to.
     * @param uri The URI to send the request to.
     * @return The response to the GET request.
     */
    private HttpResponse<String> get(Organization org, String uri) {
        HttpResponse<String> response = null;
        // Throttling happens before the request is built, so a request that then fails still
        // counts toward the delay.
        maybeDelayRequest();

        try {
            var request = HttpRequest.newBuilder()
                    .uri(URI.create(org.getUrl() + uri))
                    .timeout(Duration.ofSeconds(20))
                    .header("Content-Type", "application/json")
                    .header("Authorization", org.getAuthorization())
                    .GET()
                    .build();

            requestCounter++;
            response = client.send(request, HttpResponse.BodyHandlers.ofString());

        } catch (IllegalStateException | IOException | InterruptedException exception) {
            // Covers send failures and interruption. The interrupt flag is not restored here.
            String e = error.getMode().equals(Error.Mode.Full) ?
                    exception.toString() : "";

            error.appendLine(new Message("Error: Organisation not found. " + e,
                    "Fehler: Organisation nicht gefunden. " + e));
        } finally {
            // This runs in finally, so a caught exception leaves a null response and still adds
            // "request failed" in Full mode. Any non-200 status also appends the status and body.
            if (response == null || response.statusCode() != 200) {

                if (error.getMode().equals(Error.Mode.Full)) {
                    error.appendLine(new Message("GET request failed!",
                            "GET Anfrage fehlgeschlagen!"));
                }

                if (response != null) {
                    this.printResponse(response);
                }

            }
        }

        return response;
    }

    /**
     * Sends a POST request to the specified URI with the given data.
     *
     * @param org The organization to send the request to.
     * @param uri The URI to send the request to.
     * @param data The data to include in the request.
     * @return The response to the POST request.
     */
    public HttpResponse<String> post(Organization org, String uri,
                                     HashMap<String, String> data) {
        // Adds "lang" to the caller's map; Journal reuses one map for two posts, and the second
        // overwrites the same key.
        data.put("lang", error.getLanguage().abbreviation);
        HttpResponse<String> response = null;
        maybeDelayRequest();

        try {
            var request = HttpRequest.newBuilder()
                    .uri(URI.create(org.getUrl() + uri))
                    .timeout(Duration.ofSeconds(20))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Authorization", org.getAuthorization())
                    .POST(this.ofData(data))
                    .build();

            requestCounter++;
            response = client.send(request, HttpResponse.BodyHandlers.ofString());

        } catch (IllegalStateException | IOException | InterruptedException exception) {
            String e = error.getMode().equals(Error.Mode.Full) ?
                    exception.toString() : "";

            error.appendLine(new Message("Error: Organisation not found. " + e,
                    "Fehler: Organisation nicht gefunden. " + e));
        } finally {
            if (response == null || response.statusCode() != 200) {

                if (error.getMode().equals(Error.Mode.Full)) {
                    error.appendLine(new Message("POST request failed!",
                            "POST Anfrage fehlgeschlagen!"));
                }

                if (response != null) {
                    this.printResponse(response);
                }

            }
        }

        return response;
    }

    /**
     * Creates a BodyPublisher from the given data.
     *
     * @param data The data to include in the BodyPublisher.
     * @return The BodyPublisher.
     */
    public HttpRequest.BodyPublisher ofData(HashMap<String, String> data) {
        StringBuilder dataStr = new StringBuilder();

        data.forEach((key, value) -> {
            // Separators go only between pairs, so there is no trailing "&" here, unlike the GET
            // query built above.
            if (dataStr.length() > 0) dataStr.append("&");
            dataStr.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append("=");
            dataStr.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        });

        return HttpRequest.BodyPublishers.ofString(dataStr.toString());
    }

    /**
     * Appends the status and message of the given response to the error messages.
     *
     * @param response The response to print.
     */
    private void printResponse(HttpResponse<String> response) {
        error.appendLine(new Message("Status: " + response.statusCode(),
                "Status: " + response.statusCode()));

        error.appendLine(new Message("Message: " + response.body(),
                "Nachricht: " + response.body()));
    }

    /**
     * Delays the request if the request counter is greater than or equal to the burst fire limit.
     */
    private void maybeDelayRequest() {
        // Sleep failures are rethrown unchecked, which aborts the whole import instead of being
        // recorded in Error.
        if (requestCounter >= BURST_FIRE) {
            try {
                Thread.sleep(WAIT);
                this.requestCounter -= THROTTLE;
            } catch (InterruptedException interruptedException) {
                throw new RuntimeException(interruptedException);
            }
        }
    }
}
