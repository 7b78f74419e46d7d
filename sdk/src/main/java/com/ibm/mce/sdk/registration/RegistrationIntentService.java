/*
 * Runs queued registration work against the server. addToQueue stores a task whose extra names a
 * RegistrationType. When the job runs, runTask reads that type, performs a POST registration or a
 * PUT update, and reports success or failure to RegistrationQueueManger. Both paths read and write
 * RegistrationPreferences, and the stored channel id decides whether registering or updating has
 * anything to do.
 */
package com.ibm.mce.sdk.registration;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.ibm.mce.sdk.api.Constants;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.job.MceSdkOneTimeJob;
import com.ibm.mce.sdk.util.HttpHelper;
import com.ibm.mce.sdk.util.Logger;
import com.ibm.mce.sdk.wi.QueueConsumerService;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Consumes the registration queue: registers the device with the server, or updates its
 * delivery channel registration.
 */
public class RegistrationIntentService extends QueueConsumerService {
    private static final String TAG = "RegistrationIntentService";
    /**
     * Key in the task's extra map that carries the type name for runTask to read back.
     */
    static final String TYPE_KEY = "registrationType";

    public enum RegistrationType {
        REGISTRATION, DELIVERY_CHANNEL_REGISTRATION_UPDATE
    }

    public RegistrationIntentService() {
        super(TAG);
    }

    public static void addToQueue(Context context, RegistrationType type) {
        Map<String, String> extra = new HashMap<String, String>();
        // The extra is a string map, so the type is stored by its enum name.
        extra.put(TYPE_KEY, type.name());
        new RegistrationQueueManger(context).add(new RegistrationIntentService(), extra);
    }

    @Override
    public Class<?> getJobClass(Context context) {
        return RegistrationJob.class;
    }

    /**
     * Runs the queue's head task and reports its outcome to the queue.
     */
    @Override
    protected void runTask(Context context, Map<String, String> meta) {
        RegistrationQueueManger queue = new RegistrationQueueManger(context);
        boolean done = false;
        try {
            // Anything other than the update type, including a missing type, is run as a full
            // registration.
            if (RegistrationType.DELIVERY_CHANNEL_REGISTRATION_UPDATE.name().equals(meta.get(TYPE_KEY))) {
                done = updateRegistration(context);
            } else {
                done = register(context);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Registration task failed", e);
        }
        if (done) {
            queue.success();
        } else {
            queue.failed();
        }
    }

    private static JSONObject deviceJson(Context context) throws Exception {
        JSONObject json = new JSONObject();
        // Both the registration and the update send these device attributes plus the current push
        // registration id.
        json.put(RegistrationPreferences.DEVICE_ATTRIBUTE_OS_VERSION, Build.VERSION.RELEASE);
        json.put(RegistrationPreferences.DEVICE_ATTRIBUTE_DEVICE_MODEL, Build.MODEL);
        json.put(RegistrationPreferences.DEVICE_ATTRIBUTE_SDK_VERSION, MceSdk.getSdkVerNumber());
        json.put(RegistrationPreferences.DEVICE_ATTRIBUTE_LOCALE, Locale.getDefault().toString());
        json.put("registrationId", RegistrationPreferences.getRegistrationId(context));
        return json;
    }

    private static boolean register(Context context) throws Exception {
        // Already registered: it returns success without a request, so a repeated REGISTRATION
        // task leaves the queue without a second registration.
        if (RegistrationPreferences.getChannelId(context) != null) {
            return true;
        }
        HttpHelper.Response response = HttpHelper.postJson(RegistrationPreferences.URL.getRegistrationUrl(context),
                deviceJson(context).toString());
        int code = response.getHttpResponseCode();
        // A new registration accepts 200 or 201, while an update accepts only 200.
        if (code != 200 && code != 201) {
            Logger.e(TAG, "Registration failed: " + response);
            return false;
        }
        JSONObject result = new JSONObject(response.getResponseMessage());
        // getString throws if the body lacks either id, and runTask then reports failure. The
        // channel id marks the device as registered, and the inbox URL uses both ids.
        RegistrationPreferences.setUserId(context, result.getString("userId"));
        RegistrationPreferences.setChannelId(context, result.getString("channelId"));
        RegistrationPreferences.setRegisteredSdkVer(context, MceSdk.getSdkVerNumber());
        DeliveryChannel.broadcastFeedback(context, Constants.Feedback.BroadcastAction.SDK_REGISTERED, null, null);
        return true;
    }

    /**
     * A device not yet registered has nothing to update: its registration carries the token.
     */
    private static boolean updateRegistration(Context context) throws Exception {
        if (RegistrationPreferences.getChannelId(context) == null) {
            return true;
        }
        JSONObject json = deviceJson(context);
        json.put("userId", RegistrationPreferences.getUserId(context));
        json.put("channelId", RegistrationPreferences.getChannelId(context));
        HttpHelper.Response response = HttpHelper.putJson(RegistrationPreferences.URL.getRegistrationUrl(context),
                json.toString());
        if (response.getHttpResponseCode() != 200) {
            Logger.e(TAG, "Registration update failed: " + response);
            return false;
        }
        // The server's copy of the registration id is recorded as the one just sent.
        RegistrationPreferences.setServerDeliveryChannelRegistered(context, true);
        RegistrationPreferences.setServerRegistrationId(context, RegistrationPreferences.getRegistrationId(context));
        DeliveryChannel.broadcastFeedback(context, Constants.Feedback.BroadcastAction.SDK_REGISTRATION_UPDATED, null, null);
        return true;
    }

    public static class RegistrationJob extends MceSdkOneTimeJob {
        @Override
        public void runJob(Context context, Bundle extras) {
            // The job's extras are turned back into the queue's meta map and run on a new
            // instance; runTask uses no instance state.
            new RegistrationIntentService().runTask(context, toMap(extras));
        }
    }
}
