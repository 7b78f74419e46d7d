/*
 * Polls the registration server's phone-home endpoint and reconciles the device's stored
 * registration with what the server reports. onAppStartup runs one phone home on a new thread when
 * the SDK already has a channel id and no repeating interval is stored; otherwise the scheduled
 * PhoneHomeTask is left to do it. phoneHome issues a GET, stores the server's interval and
 * reschedules the task when it changes, then acts on the reported channel, user and registration
 * states, which may restart or stop the SDK through reflection. Last, it copies a changed user id
 * or channel id into RegistrationPreferences and, when either changed, broadcasts a
 * registration-changed feedback and forces an inbox sync.
 */
package com.ibm.mce.sdk.registration;

import android.content.Context;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.api.Constants;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.plugin.inbox.InboxMessagesClient;
import com.ibm.mce.sdk.task.MceSdkTaskScheduler;
import com.ibm.mce.sdk.util.HttpHelper;
import com.ibm.mce.sdk.util.Logger;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneHomeManager {

    public static final String COPYRIGHT = "\n\n"
        + "Licensed Materials - Property of IBM\n"
        + "5725E28, 5725S01, 5725I03\n" + "© Copyright IBM Corp. 2015, ${YEAR}.\n"
        + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
        + "restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

    /** Class name */
    private static final String TAG = "PhoneHomeManager";

    /**
     * Key of the channel id in the phone-home response body; getString throws JSONException when
     * it is absent, which phoneHome handles by returning false.
     */
    private static final String CHANNEL_ID = "channelId";

    private static final String USER_ID = "userId";

    /** Phone frequency setting */
    public static final String PHONE_FREQUENCY_IN_HOURS = "phoneHomeFrequencyHours";

    /**
     * Phone home on startup, if SDK was already registered, rather than waiting for next scheduled phone home
     * @param context
     */
    public static void onAppStartup(final Context context) {

        // A null channel id means registration has not completed, so the startup phone home is
        // skipped.
        String channelId = MceSdk.getRegistrationClient().getRegistrationDetails(context).getChannelId();

        Logger.d(TAG, "Phone home on startup - channel id: " + channelId);

        if (channelId != null) {

            // Zero is what phoneHome stores when the server sends no interval or sends 0, and then
            // no repeating task is scheduled; a non-zero value means PhoneHomeTask already phones
            // home on its schedule.
            long phoneHomeFrequencyInHours = SdkPreferences.getPhoneHomeInterval(context);

            Logger.d(TAG, "Phone home frequency on startup: " + phoneHomeFrequencyInHours);

            // Phone home immediately when no repeating phone home interval is set
            if (phoneHomeFrequencyInHours == 0) {
                // Phone home runs on a separate thread
                new Thread() {

                    // phoneHome makes a blocking HTTP request, so it runs here on its own thread
                    // rather than on the caller's; its boolean result is ignored.
                    public void run() {
                        Logger.d(TAG, "Activating phone home on app startup");
                        phoneHome(context);
                    }
                }.start();
            } else {
                Logger.d(TAG, "Phone home frequency: " + phoneHomeFrequencyInHours);
            }
        } else {
            Logger.d(TAG, "SDK not registered yet. No phone home");
        }
    }

    /**
     * Phone home to the registration server and sync the local registration state with the server's
     *
     * @param context
     *            Android context
     */
    public static boolean phoneHome(Context context) {
        // A non-forced call, so it gives up while an app key change is pending.
        return phoneHome(context, false);
    }

    /**
     * Returns true only when the server answered 200 and the response was handled, including the
     * early returns after a restart or stop. A pending app key change without force, a non-200
     * code, a JSON, URL or IO failure, or a missing user or channel id yields false.
     */
    public static boolean phoneHome(Context context, boolean force) {
        Logger.i(TAG, "Attempt to phone home.");

        // A stored old app key marks an app key change in progress; unless forced, the call
        // returns false without contacting the server.
        if(!force){
            String oldAppKey = RegistrationPreferences.getOldAppKey(context);
            if(oldAppKey != null) {
                Logger.d(TAG, "SDK appkey is being updated. Aborting phone home");
                return false;
            }
        }

        HttpHelper.Response response = null;

        // Read before the request so the server's interval can be compared with it and the task
        // rescheduled only on a change.
        long lastSetPhoneFrequencyInHours = SdkPreferences.getPhoneHomeInterval(context);

        try {
            String url = RegistrationPreferences.URL.getPhoneHomeUrl(context);

            response = HttpHelper.get(url);

            if (response.getHttpResponseCode() == 200) {
                boolean registrationUpdated = false;
                JSONObject responseObj = new JSONObject(response.getResponseMessage());

                // A missing interval counts as 0, which cancels repeating phone home below.
                long phoneFrequencyInHours = responseObj.optLong(PHONE_FREQUENCY_IN_HOURS, 0);
                String registrationState = responseObj.optString("registrationState");
                String serverDeviceToken = responseObj.optString("deviceToken");
                String userState = responseObj.optString("userState");
                String channelState = responseObj.optString("channelState");

                // The stored token defaults to the empty string when none is stored, so length()
                // and equals() below can be called on it.
                String sdkDeviceToken = RegistrationPreferences.getRegistrationId(context);
                boolean sdkTokenRegistered = RegistrationPreferences.isServerDeliveryChannelRegistered(context);

                Logger.d(TAG, "Server registration state: " + registrationState);
                Logger.d(TAG, "Server device token: " + serverDeviceToken);
                Logger.d(TAG, "Server user state: " + userState);
                Logger.d(TAG, "Sdk device token: " + sdkDeviceToken);
                Logger.d(TAG, "SDK token was registered: " + sdkTokenRegistered);

                // Example: stored 24, server sends 12, so 12 is saved and the task is cancelled
                // and restarted; server sends 0, so the task is cancelled and not restarted.
                if (phoneFrequencyInHours != lastSetPhoneFrequencyInHours) {
                    SdkPreferences.setPhoneHomeInterval(context, phoneFrequencyInHours);
                    MceSdkTaskScheduler.cancel(context, PhoneHomeTask.getInstance());
                    if (phoneFrequencyInHours != 0) {
                        MceSdkTaskScheduler.startRepeatingTask(context, PhoneHomeTask.getInstance(), null, false);
                    }
                }

                // The server's token is adopted only when the SDK has none; setRegistrationId
                // keeps the previous value as the old registration id.
                if (sdkDeviceToken.length() == 0 && serverDeviceToken != null) {
                    Logger.d(TAG, "Updating device token from " + sdkDeviceToken + " to " + serverDeviceToken);
                    RegistrationPreferences.setRegistrationId(context, serverDeviceToken);
                }

                // Order matters: the channel check comes before the user and registration checks,
                // so an unknown channel restarts the SDK even when the user was also deleted.
                if ("unknown".equals(channelState)) {
                    Logger.d(TAG, "Channel state is unknown...");
                    restartSdk(context);
                    return true;
                }

                // The GDPR flag is set first; then the SDK restarts when auto re-initialize is on,
                // which is its default, or else it is stopped and the stopped flag is persisted.
                if ("deleted".equals(userState)) {
                    Logger.d(TAG, "User is deleted...");
                    RegistrationPreferences.setGdpr(context, true);
                    if(RegistrationPreferences.isAutoReinitialize(context)) {
                        restartSdk(context);
                    } else {
                        stopSdk(context);
                        RegistrationPreferences.setSdkStopped(context,true);
                    }
                    return true;
                }

                // An unregistered server state restarts only when the SDK still holds a token;
                // with an empty token processing continues to the user id checks.
                if ("unregistered".equals(registrationState)) {

                    if (sdkDeviceToken != null && sdkDeviceToken.length() > 0) {
                        Logger.d(TAG, "Device is unregistered on server and registered in SDK data. Restarting SDK...");
                        restartSdk(context);
                        return true;
                    }

                } else {

                    // Only when the SDK marks its delivery channel as registered is the server
                    // token recorded, and a mismatch with the local token queues a
                    // delivery-channel registration update.
                    if (sdkTokenRegistered) {
                        RegistrationPreferences.setServerRegistrationId(context, serverDeviceToken);
                        if (!sdkDeviceToken.equals(serverDeviceToken)) {
                            Logger.d(TAG, "Unmatched registration token. SDK: " + sdkDeviceToken + ", server: "
                                + serverDeviceToken);
                            Logger.d(TAG, "Updating delivery channel registration...");
                            RegistrationIntentService.addToQueue(context,
                                RegistrationIntentService.RegistrationType.DELIVERY_CHANNEL_REGISTRATION_UPDATE);
                        }
                    }
                }

                String userId = responseObj.getString(USER_ID);

                if (userId != null) {
                    Logger.d(TAG, "Found user id in response: " + userId);

                    String currentUserId = RegistrationPreferences.getUserId(context);
                    // equals is called on the server value, so a null current id, meaning nothing
                    // is stored yet, counts as a change.
                    if (!userId.equals(currentUserId)) {
                        Logger.d(TAG, "Replacing current user id: " + currentUserId);
                        RegistrationPreferences.setUserId(context, userId);
                        registrationUpdated = true;
                    }

                    String channelId = responseObj.getString(CHANNEL_ID);
                    Logger.d(TAG, "Found channel id in response: " + channelId);

                    if (channelId != null) {
                        String currentChannelId = RegistrationPreferences.getChannelId(context);
                        if (!channelId.equals(currentChannelId)) {
                            Logger.d(TAG, "Replacing current channel id: " + currentChannelId);
                            RegistrationPreferences.setChannelId(context, channelId);
                            registrationUpdated = true;
                        }

                        // registrationUpdated carries the user id result into this check, so a
                        // change to either id triggers the broadcast and the inbox reload.
                        if (registrationUpdated) {
                            DeliveryChannel.broadcastFeedback(context,
                                Constants.Feedback.BroadcastAction.SDK_REGISTRATION_CHANGED, null, null);

                            //Force a inbox sync on registration changes
                            Preferences.setBoolean(context, "MCE_CAN_SYNC_OVERRIDE",true);
                            InboxMessagesClient.loadInboxMessages(context, null);
                        }

                    } else {
                        Logger.d(TAG, "No channel id was found in response");
                        return false;
                    }

                } else {
                    Logger.d(TAG, "No user id was found in response");
                    return false;
                }

                return true;
            } else {
                Logger.e(TAG, "Error phoning home: " + response.toString());

                if (response != null) {

                    Logger.e(TAG, "HTTP CODE=" + response.getHttpResponseCode() + " ,HTTP Response= "
                        + response.getHttpResponseMessage());

                }

            }

        } catch (JSONException e) {
            // Each failure is only logged; control falls through to the final return false.
            Logger.e(TAG, "Error while phoning home", e);
        } catch (MalformedURLException e) {
            Logger.e(TAG, "Error while phoning home. Malformed registration URL.", e);
        } catch (IOException e) {
            Logger.e(TAG, "Error while phoning home", e);
        }

        return false;
    }

    /**
     * Stops the sdk by invoking the non-public method in the API layer through reflection
     * @param context
     */
    protected static void stopSdk(Context context) {
        try {
            // Looks up the static stopSdk(Context, boolean) by its exact signature; setAccessible
            // allows the call and invoke takes null as the receiver because the method is static.
            Method method = MceSdk.class.getDeclaredMethod("stopSdk", Context.class, boolean.class);
            method.setAccessible(true);
            method.invoke(null, context, true);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to stop sdk", e);
        }
    }

    /**
     * Restarts the sdk by invoking the non-public method in the API layer through reflection
     * @param context
     */
    protected static void restartSdk(Context context) {
        try {
            // Any failure is logged and swallowed, so phoneHome still returns true after a restart
            // that did not happen.
            Method method = MceSdk.class.getDeclaredMethod("restart", Context.class);
            method.setAccessible(true);
            method.invoke(null, context);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to restart sdk", e);
        }
    }
}
