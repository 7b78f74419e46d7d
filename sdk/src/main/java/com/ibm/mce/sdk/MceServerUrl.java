/*
 * Joins a base URL and path parts with single slashes and picks the base from either the Endpoint
 * override or the SDK configuration.
 */
package com.ibm.mce.sdk;

import com.ibm.mce.sdk.api.Endpoint;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.MceSdkConfiguration;

/**
 * Builds the SDK's server URLs from a base URL and path parts.
 */
public class MceServerUrl {
    protected String buildURL(String baseUrl, String... parts) {
        StringBuilder url = new StringBuilder(baseUrl);
        for (String part : parts) {
            // A slash is added only when the text so far does not already end in one, and slashes
            // at the start of a part are kept. Base "x/" with parts "a" and "b" gives "x/a/b". An
            // empty base makes charAt(-1) throw whenever parts are given.
            if (url.charAt(url.length() - 1) != '/') {
                url.append('/');
            }
            url.append(part);
        }
        return url.toString();
    }

    /**
     * Endpoint's custom endpoint when one is set, else the configured "mceServer".
     */
    protected String getBaseUrl() {
        String custom = Endpoint.getInstance().getBaseUrl();
        if (custom != null) {
            return custom;
        }
        MceSdkConfiguration configuration = MceSdk.getConfiguration();
        // The result is null when no custom endpoint is set and MceSdk.start has not yet read a
        // configuration, or when the configuration has no server.
        return configuration == null ? null : configuration.getBaseUrl();
    }
}
