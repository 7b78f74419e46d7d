package com.ibm.mce.sdk.registration;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.ibm.mce.sdk.MceServerUrl;
import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.registration.RegistrationDetails;
import com.ibm.mce.sdk.util.Logger;

/**
 * A wrapper for application preferences services
 *
 */
public class RegistrationPreferences extends Preferences {

    /** Class name */
    private static final String TAG = "RegistrationPreferences";

    /**
     * Builds the registration server URLs. Every path starts with the "3.0" segment, followed by
     * the parts listed below.
     */
    static class RegistrationUrl extends MceServerUrl {
        public static final String COPYRIGHT =
                "\n\n"
                        + "Licensed Materials - Property of IBM\n"
                        + "5725E28, 5725S01, 5725I03\n"
                        + "© Copyright IBM Corp. 2015, ${YEAR}.\n"
                        + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
                        + "restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

        static final String REGISTRATION_PART = "registration";
        static final String GCM_PART = "gcm";
        static final String TIMEZONEID_PART = "timezoneId";
        static final String PHONE_HOME_PART = "admin";

        final String getRegistrationUrl(String baseUrl, Context context) {
            return getRegistrationUrl(baseUrl, context, null);
        }

        /**
         * A non-null oldAppKey takes precedence over the stored key, so calls made during a key
         * change still address the old key. Example: old "A", stored "B" gives a path ending in
         * "A".
         */
        final String getRegistrationUrl(String baseUrl, Context context, String oldAppKey) {
            String appKey = oldAppKey != null ? oldAppKey : RegistrationPreferences.getAppKey(context);
            return buildURL(baseUrl, "3.0", REGISTRATION_PART, GCM_PART, appKey);
        }

        final String getRegistrationUrl(Context context, String oldAppKey) {
            return getRegistrationUrl(getBaseUrl(), context, oldAppKey);
        }

        final String getRegistrationUrl(Context context) {
            return getRegistrationUrl(getBaseUrl(), context);
        }

        /**
         * The app key, user id and channel id are read straight from these preferences.
         */
        final String getTimezoneUpdateUrl(String baseUrl, Context context) {
            return buildURL(baseUrl, "3.0", "apps", RegistrationPreferences.getAppKey(context), "users",
                    RegistrationPreferences.getUserId(context), "channels",
                    RegistrationPreferences.getChannelId(context), TIMEZONEID_PART);
        }

        final String getTimezoneUpdateUrl(Context context) {
            return getTimezoneUpdateUrl(getBaseUrl(), context);
        }

        /**
         * Here the user id and channel id come from the registration client's details, not from
         * the preference getters.
         */
        final String getPhoneHomeUrl(String baseUrl, Context context) {
            RegistrationDetails details = MceSdk.getRegistrationClient().getRegistrationDetails(context);
            return buildURL(baseUrl, "3.0", "apps", MceSdk.getRegistrationClient().getAppKey(context), "users",
                    details.getUserId(), "channels", details.getChannelId(), PHONE_HOME_PART);
        }

        final String getPhoneHomeUrl(Context context) {
            return getPhoneHomeUrl(getBaseUrl(), context);
        }
    }

    /**
     * A single shared builder used for every registration URL in this package.
     */
    final static RegistrationUrl URL = new RegistrationUrl();

    final static String PARAM_APPKEY = "appKey";

    final static String DEVICE_ATTRIBUTE_OS_VERSION = "osVersion";

    final static String DEVICE_ATTRIBUTE_DEVICE_MODEL = "deviceModel";

    final static String DEVICE_ATTRIBUTE_SDK_VERSION = "sdkVersion";

    final static String DEVICE_ATTRIBUTE_LOCALE = "locale";

    final static String DEVICE_ATTRIBUTE_APPLICATION_VERSION = "applicationVersion";

    final static String DEVICE_ATTRIBUTE_CARRIER = "carrier";

    private static final String SENDER_ID = "SENDER_ID";

    private static final String APP_KEY = "APP_KEY";

    /**
     * These key strings are what is persisted. Renaming one, even to fix its spelling, would
     * orphan the values already stored on devices.
     */
    private static final String REGISTERATION_ID = "REGISTERATION_ID";

    private static final String OLD_REGISTRATION_ID = "OLD_REGISTRATION_ID";

    private static final String SERVER_DELIVERY_CHANNEL_REGISTERED = "SERVER_DELIVERY_CHANNEL_REGISTERED";

    private static final String SERVER_REGISTRATION_ID = "SERVER_REGISTRATION_ID";

    /**
     * Write Sender ID for the app (package local access)
     * @param context
     * @param senderId
     */
    static void setSenderId(Context context, String senderId) {
        setString(context, SENDER_ID, senderId);
    }

    /**
     * Obtain the Sender ID for the app
     * @param context
     * @return
     */
    static String getSenderId(Context context) {
        return getString(context, SENDER_ID, "");
    }

    /**
     * Write appkey for the app (package local access)
     * @param context
     * @param appKey
     */
    static void setAppKey(Context context, String appKey) {
        setString(context, APP_KEY, appKey);
    }

    /**
     * Obtain the appKey for the app
     * @param context
     * @return
     */
    static String getAppKey(Context context) {
        return getString(context, APP_KEY, "");
    }

    /**
     * Write Registration Id for the device
     * @param context
     * @param regId
     */
    static void setRegistrationId(Context context, String regId) {
        // The stored value defaults to "", so regIdOld is never null here.
        String regIdOld = getRegistrationId(context);

        // only set when the new value differs from the stored one
        if ((regId != null && !regIdOld.equals(regId)) || (regId == null && regIdOld.length() != 0)) {

            // The previous token is always moved to OLD_REGISTRATION_ID, so exactly one prior
            // value is kept. Example: stored "a", set "b" gives current "b" and old "a". Setting
            // "b" again writes nothing.
            setString(context, REGISTERATION_ID, regId);
            setString(context, OLD_REGISTRATION_ID, regIdOld);

            Logger.writeToProfile("registrationId", regId);
            Logger.writeToProfile("previousRegistrationId", regIdOld);

            Logger.d(TAG, "Setting registration id to " + regId + " (old registration id: " + regIdOld + ")");

        }
    }

    /**
     * Obtain the Registration Id for the device
     * @param context
     * @return
     */
    static String getRegistrationId(Context context) {
        return getString(context, REGISTERATION_ID, "");
    }

    /**
     * Obtain the old Registration Id for the device
     * @param context
     * @return
     */
    static String getOldRegistrationId(Context context) {
        return getString(context, OLD_REGISTRATION_ID, "");
    }

    /**
     * Set is server delivery channel was registered or not
     * @param context
     * @param isRegistered
     */
    static void setServerDeliveryChannelRegistered(Context context, boolean isRegistered) {
        setBoolean(context, SERVER_DELIVERY_CHANNEL_REGISTERED, isRegistered);
    }

    /**
     * Check if the server delivery channel is registered
     * @param context
     * @return
     */
    static boolean isServerDeliveryChannelRegistered(Context context) {
        return getBoolean(context, SERVER_DELIVERY_CHANNEL_REGISTERED, false);
    }

    /**
     * Set server registeration Id
     * @param context
     * @param deviceToken
     */
    static void setServerRegistrationId(Context context, String deviceToken) {
        setString(context, SERVER_REGISTRATION_ID, deviceToken);
        Logger.writeToProfile("serverRegistrationId", deviceToken);
    }

    /**
     * Return server registeration Id
     * @param context
     * @return
     */
    static String getServerRegistrationId(Context context) {
        return getString(context, SERVER_REGISTRATION_ID, "");
    }

    /**
     * Obtain the Android Id for this device
     * @param context
     * @return
     */
    static String getDeviceId(Context context) {
        // Reads the platform's per-device id on each call; nothing is cached.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String OLD_APP_KEY = "oldAppKey";
    private static final String CHANNEL_ID = "channelId";
    private static final String REGISTERED_SDK_VER = "registeredSdkVer";
    private static final String LAST_UPDATED_OS_VER = "lastUpdatedOSVer";
    private static final String LAST_UPDATED_SDK_VER = "lastUpdatedSDKVer";
    private static final String USER_ID = "userId";
    private static final String APPLICATION_VERSION_NUMBER = "applicationVersionNumber";
    private static final String DELIVERY_CHANNEL_IMPL = "deliveryChannelImpl";
    private static final String DELIVERY_CHANNEL_ENABLED = "deliveryChannelEnabled";
    private static final String INVALIDATE_EXISTING_USER = "invalidateExistingUser";
    private static final String AUTO_REINITIALIZE = "autoReinitialize";
    private static final String GDPR = "gdpr";
    private static final String SDK_STOPPED = "sdkStopped";
    private static final String REGISTERED_VERSION = "registeredVersion";
    private static final String SDK_INITIATED = "sdkInitiated";

    /**
     * Writes Old appKey for the app (package local access)
     * @param context
     * @param oldAppKey
     */
    static void setOldAppKey(Context context, String oldAppKey) {
        setString(context, OLD_APP_KEY, oldAppKey);
    }

    /**
     * Obtain the old appKey for the app
     * @param context
     * @return
     */
    static String getOldAppKey(Context context) {
        // The default is null, not "". Null means no app key change is pending, and
        // PhoneHomeManager tests for exactly that.
        return getString(context, OLD_APP_KEY, null);
    }

    /**
     * Writes current channelId for the app (package local access)
     * @param context
     * @param channelId
     */
    static void setChannelId(Context context, String channelId) {
        setString(context, CHANNEL_ID, channelId);
        Logger.writeToProfile("channelId", channelId);
    }

    /**
     * Obtain the current ChannelId for the app
     * @param context
     * @return
     */
    static String getChannelId(Context context) {
        // A null default means no channel has been assigned yet, which callers treat as not yet
        // registered.
        return getString(context, CHANNEL_ID, null);
    }

    /**
     * Write the registered SDK version (package local access)
     * @param context
     * @param registeredSdkVer
     */
    static void setRegisteredSdkVer(Context context, String registeredSdkVer) {
        setString(context, REGISTERED_SDK_VER, registeredSdkVer);
    }

    /**
     * Obtain the registered SDK version
     * @param context
     * @return
     */
    static String getRegisteredSdkVer(Context context) {
        return getString(context, REGISTERED_SDK_VER, null);
    }

    /**
     * Write OS version of last updated platform (package local access)
     * @param context
     * @param lastUpdatedOSVer
     */
    static void setLastUpdatedOSVer(Context context, int lastUpdatedOSVer) {
        setInt(context, LAST_UPDATED_OS_VER, lastUpdatedOSVer);
    }

    /**
     * Obtain the OS version of last updated platform
     * @param context
     * @return
     */
    static int getLastUpdatedOSVer(Context context) {
        // When nothing is stored, this returns the running OS level, so comparing it with
        // Build.VERSION.SDK_INT shows no change.
        return getInt(context, LAST_UPDATED_OS_VER, Build.VERSION.SDK_INT);
    }

	/**
     * Write version of the last updated SDK (package local access)
     * @param context
     * @param lastUpdatedSDKVer
     */
    static void setLastUpdatedSDKVer(Context context, String lastUpdatedSDKVer) {
        setString(context, LAST_UPDATED_SDK_VER, lastUpdatedSDKVer);
    }

    /**
     * Obtain the version number of the last updated SDK
     * @param context
     * @return
     */
	static String getLastUpdatedSDKVer(Context context) {
        // When nothing is stored, this returns the running SDK version, so no SDK update is seen
        // on first read.
        return getString(context, LAST_UPDATED_SDK_VER, MceSdk.getSdkVerNumber());
    }

	/**
     * Write the user id for this device (package local access)
     * @param context
     * @param devUserId
     */
    static void setUserId(Context context, String devUserId) {
        setString(context, USER_ID, devUserId);
        Logger.writeToProfile("userId", devUserId);
    }

    /**
     * Obtain the user id for this device
     * @param context
     * @return
     */
    static String getUserId(Context context) {
        // A null default means the server has not yet assigned a user id.
        return getString(context, USER_ID, null);
    }

    /**
     * Writes current version number of the app (package local access)
     * @param context
     * @param applicationVerNum
     */
    static void setApplicationVersionNumber(Context context, int applicationVerNum) {
        setInt(context, APPLICATION_VERSION_NUMBER, applicationVerNum);
    }

    /**
     * Obtain the current version number of the app
     * @param context
     * @return int
     */
    static int getApplicationVersionNumber(Context context) {
        // Integer.MIN_VALUE marks a value that was never stored, since it cannot match any app's
        // version number.
        return getInt(context, APPLICATION_VERSION_NUMBER, Integer.MIN_VALUE);
    }

    /**
     * Write class name for the implementation of delivery channel (package local access)
     * @param context
     * @param deliveryChannelImpl
     */
    static void setDeliveryChannelImpl(Context context, String deliveryChannelImpl) {
        setString(context, DELIVERY_CHANNEL_IMPL, deliveryChannelImpl);
    }

    /**
     * Obtain the class name for the implementation of delivery channel
     * @param context
     * @return
     */
    static String getDeliveryChannelImpl(Context context) {
        return getString(context, DELIVERY_CHANNEL_IMPL, null);
    }

    /**
     * Write if the delivery channel is enabled (package local access)
     * @param context
     * @param deliveryChannelEnabled
     */
    static void setDeliveryChannelEnabled(Context context, boolean deliveryChannelEnabled) {
        setBoolean(context, DELIVERY_CHANNEL_ENABLED, deliveryChannelEnabled);
    }

    /**
     * Check if the delivery channel is enabled
     * @param context
     * @return
     */
    static boolean isDeliveryChannelEnabled(Context context) {
        return getBoolean(context, DELIVERY_CHANNEL_ENABLED, false);
    }

    /**
     * Write to invalidate existing user (package local access)
     * @param context
     * @param invalidateExistingUser
     */
    static void setInvalidateExistingUser(Context context, boolean invalidateExistingUser) {
        setBoolean(context, INVALIDATE_EXISTING_USER, invalidateExistingUser);
    }

    /**
     * Check if to invalidate existing user
     * @param context
     * @return
     */
    static boolean isInvalidateExistingUser(Context context) {
        return getBoolean(context, INVALIDATE_EXISTING_USER, false);
    }

    /**
     * Write to auto re-initialize sdk on GDPR deletion (package local access)
     * @param context
     * @param autoReinitialize
     */
    static void setAutoReinitialize(Context context, boolean autoReinitialize) {
        setBoolean(context, AUTO_REINITIALIZE, autoReinitialize);
    }

    /**
     * Check if auto re-initialize sdk on GDPR deletion
     * @param context
     * @return
     */
    static boolean isAutoReinitialize(Context context) {
        // The default is true, so a deleted user triggers a restart unless this was explicitly set
        // to false.
        return getBoolean(context, AUTO_REINITIALIZE, true);
    }
    /**
     * Write if SDK user is deleted (package local access)
     * @param context
     * @param gdpr
     */
    static void setGdpr(Context context, boolean gdpr) {
        setBoolean(context, GDPR, gdpr);
    }

    /**
     * Check if SDK user is deleted on GDPR compliance
     * @param context
     * @return
     */
    public static boolean isGdpr(Context context) {
        // Public so code outside this package can check the deletion state.
        return getBoolean(context, GDPR, false);
    }

    /**
     * Write to persist if sdk is stopped or not (Used in tandem with Auto Initialize flag)
     * @param context
     * @param stopped true if sdk is stopped
     */
    static void setSdkStopped(Context context, boolean stopped) {
        setBoolean(context, SDK_STOPPED, stopped);
    }

    /**
     * Check if sdk is stopped or not (Used in tandem with Auto Initialize flag)
     * @param context
     * @return
     */
    public static boolean isSdkStopped(Context context) {
        return getBoolean(context, SDK_STOPPED, false);
    }

    /**
     * Write the value of the last appVersion that SDK was registered against (package local access)
     * @param context
     * @param registeredVersion
     */
    static void setRegisteredVersion(Context context, int registeredVersion) {
        setInt(context, REGISTERED_VERSION, registeredVersion);
    }

    /**
     * Obtain the last appVersion that SDK was registered against
     * @param context
     * @return
     */
    static int getRegisteredVersion(Context context) {
        // -1 marks that no app version has been registered yet.
        return getInt(context, REGISTERED_VERSION, -1);
    }

    /**
     * Write if SDK is initiated for the app or not (package local access)
     * @param context
     * @param sdkInitiated
     */
    static void setSdkInitiated(Context context, boolean sdkInitiated) {
        setBoolean(context, SDK_INITIATED, sdkInitiated);
    }

    /**
     * Check if SDK is initiated for the app or not
     * @param context
     * @return
     */
    static boolean isSdkInitiated(Context context) {
        return getBoolean(context, SDK_INITIATED, false);
    }
}
