/*
 * Both ids are final fields set once in the constructor, so an instance a caller holds never
 * changes afterwards.
 */
package com.ibm.mce.sdk.api.registration;

/**
 * The ids the server gave the device; null until it is registered.
 */
public class RegistrationDetails {
    private final String userId;
    private final String channelId;

    public RegistrationDetails(String userId, String channelId) {
        this.userId = userId;
        this.channelId = channelId;
    }

    public String getUserId() {
        return userId;
    }

    public String getChannelId() {
        return channelId;
    }
}
