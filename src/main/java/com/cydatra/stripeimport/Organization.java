package com.cydatra.stripeimport;

import java.util.Base64;

/**
 * Organization class
 * This class is used to store information about an organization
 */
public class Organization {

    private final String url;
    private final String authorization;
    private final String name;

    public Organization(String name, String key) {
        this.name = name;

        if (name.contains("https://") || name.contains("http://")) {
            url = name;
        } else {
            url = "https://" + name + ".cydatra.com";
        }

        // Basic auth with the key as the user name and an empty password. getBytes() uses the
        // platform default charset.
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((key + ":").getBytes());
    }

    /**
     * Returns the URL of the organization
     * @return The URL of the organization
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Returns the authorization of the organization
     * @return The authorization of the organization
     */
    public String getAuthorization() {
        return this.authorization;
    }

    /**
     * Returns the name of the organization
     * @return The name of the organization
     */
    public String getName() {
        return this.name;
    }
}
