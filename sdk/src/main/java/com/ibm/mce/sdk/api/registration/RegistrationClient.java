/*
 * Reads the device's current registration ids and the app key, each through a Context.
 */
package com.ibm.mce.sdk.api.registration;

import android.content.Context;

/**
 * The device's registration with the server.
 */
public interface RegistrationClient {
    RegistrationDetails getRegistrationDetails(Context context);

    String getAppKey(Context context);
}
