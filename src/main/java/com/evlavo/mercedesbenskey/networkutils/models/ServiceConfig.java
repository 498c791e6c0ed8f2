package com.evlavo.mercedesbenskey.networkutils.models;

/**
 * Service Configuration class
 */
public class ServiceConfig {
    private String name;
    private String baseUrl;
    private String prefix;

    /**
     * This leaves baseUrl null, and no setter sets it, so buildUrl on such an instance throws
     * NullPointerException.
     */
    public ServiceConfig() {}

    public ServiceConfig(String name, String baseUrl, String prefix) {
        this.name = name;
        this.baseUrl = ensureHttpsScheme(baseUrl);
        this.prefix = prefix;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Builds complete URL for the service
     */
    public String buildUrl(String endpoint) {
        StringBuilder url = new StringBuilder(baseUrl);

        // Ensure base URL ends with /
        if (!baseUrl.endsWith("/")) {
            url.append("/");
        }

        // Add prefix if it exists
        if (prefix != null && !prefix.isEmpty()) {
            String prefixPath = prefix;

            // Remove leading / from prefix if present
            if (prefixPath.startsWith("/")) {
                prefixPath = prefixPath.substring(1);
            }

            // Add prefix
            url.append(prefixPath);

            // Ensure prefix ends with / before adding endpoint
            if (!prefixPath.endsWith("/")) {
                url.append("/");
            }
        }

        // Add endpoint (ensure it doesn't have leading /)
        String cleanEndpoint = endpoint.startsWith("/") ? endpoint.substring(1) : endpoint;
        url.append(cleanEndpoint);

        return url.toString();
    }

    /**
     * Ensures URL has HTTPS scheme
     */
    private String ensureHttpsScheme(String url) {
        if (url == null) {
            return url;
        }

        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }

        return "https://" + url;
    }
}
