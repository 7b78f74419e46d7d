/*
 * Exposes the registration values kept in RegistrationPreferences, and starts or resets
 * registration. start records the app key and queues a REGISTRATION task only while no channel id
 * is stored; clearRegistration brings that state back by nulling the ids.
 */
package com.ibm.mce.sdk.registration;

import android.content.Context;

import com.ibm.mce.sdk.api.registration.RegistrationClient;
import com.ibm.mce.sdk.api.registration.RegistrationDetails;

/**
 * Every lookup reads RegistrationPreferences anew, so results change once registration completes.
 */
public class RegistrationClientImpl implements RegistrationClient {
    @Override
    public RegistrationDetails getRegistrationDetails(Context context) {
        return new RegistrationDetails(RegistrationPreferences.getUserId(context),
                RegistrationPreferences.getChannelId(context));
    }

    @Override
    public String getAppKey(Context context) {
        return RegistrationPreferences.getAppKey(context);
    }

    public String getStoredRegistrationId(Context context) {
        return RegistrationPreferences.getRegistrationId(context);
    }

    /**
     * Stores the app key and the choice for a deleted user, and queues the device's registration
     * unless it is registered.
     */
    public static void start(Context context, String appKey, boolean autoReinitialize) {
        RegistrationPreferences.setAppKey(context, appKey);
        RegistrationPreferences.setAutoReinitialize(context, autoReinitialize);
        // The channel id is set by a successful registration, so its presence marks a registered
        // device.
        if (RegistrationPreferences.getChannelId(context) == null) {
            RegistrationIntentService.addToQueue(context, RegistrationIntentService.RegistrationType.REGISTRATION);
        }
    }

    /**
     * Forgets the server's ids, so that the next start registers again.
     */
    public static void clearRegistration(Context context) {
        // The push registration id and app key are kept; only the ids the server assigned are
        // cleared.
        RegistrationPreferences.setUserId(context, null);
        RegistrationPreferences.setChannelId(context, null);
    }
}
