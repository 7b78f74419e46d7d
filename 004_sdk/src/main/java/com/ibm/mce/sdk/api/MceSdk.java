package com.ibm.mce.sdk.api;

/**
 * The SDK's entry point.
 */
public class MceSdk {
    private static final String SDK_VERSION = "3.8.0";
    private static MceSdkConfiguration configuration;

    public static MceSdkConfiguration getConfiguration() {
        return configuration;
    }

    public static String getSdkVerNumber() {
        return SDK_VERSION;
    }
}
