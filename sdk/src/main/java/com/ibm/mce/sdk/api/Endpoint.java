package com.ibm.mce.sdk.api;

import com.ibm.mce.sdk.util.Logger;

import java.net.URL;

/**
 * A singleton class for managing the endpoint base URL getter and setter
 */
public class Endpoint {
    /** The copyright. */
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Acme Corp. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Corp.\n\n";

    private static final String TAG = "Endpoint";

    private String baseURL;

    private static Endpoint instance;

    private Endpoint() {

    }

    /**
     * Returns the singleton instance
     *
     * @return the singleton instance
     */
    public synchronized static Endpoint getInstance() {

        if (instance == null) {
            instance = new Endpoint();
        }
        return instance;
    }

    /**
     * Sets the custom endpoint to be used as the base URL for the SDK
     *
     * @param customBaseEndpoint the custom base endpoint, null to reset
     */
    public void setCustomEndpoint(String customBaseEndpoint) {
        // Only the scheme and host are kept, so port, path and query are dropped. A malformed
        // string is logged and leaves the previous base URL in place; null clears it.
        try {
            if (customBaseEndpoint != null) {
                URL url = new URL(customBaseEndpoint);
                baseURL = url.getProtocol() + "://" + url.getHost();
            } else {
                baseURL = null;
            }
        } catch (Exception e) {
            Logger.e(TAG, "Bad base url " + customBaseEndpoint, e);
        }
    }

    public String getBaseUrl() {
        return baseURL;
    }
}
