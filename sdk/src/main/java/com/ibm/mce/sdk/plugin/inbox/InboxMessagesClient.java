/*
 * Runs one inbox sync with the server and hands the result to the caller. loadInboxMessages asks
 * InboxPreferences whether a sync may run and counts it. It then posts the last sync token with
 * the pending status updates, stores the new token, clears the sent updates and broadcasts an
 * inbox count update. Messages fetched without a callback are kept in InboxPreferences and put
 * ahead of the next result, so a later caller still receives them.
 */
package com.ibm.mce.sdk.plugin.inbox;

import android.content.Context;

import com.ibm.mce.sdk.MceServerUrl;
import com.ibm.mce.sdk.api.Constants;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.OperationCallback;
import com.ibm.mce.sdk.api.OperationResult;
import com.ibm.mce.sdk.api.registration.RegistrationDetails;
import com.ibm.mce.sdk.registration.DeliveryChannel;
import com.ibm.mce.sdk.util.HttpHelper;
import com.ibm.mce.sdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

/**
 * Syncs the inbox with the server under InboxPreferences' sync policy.
 */
public class InboxMessagesClient {
    private static final String TAG = "InboxMessagesClient";
    /**
     * Shared URL builder; InboxUrl reads the registration on every call.
     */
    static final InboxUrl URL = new InboxUrl();

    static class InboxUrl extends MceServerUrl {
        /**
         * Needs a completed registration: the app key and the user and channel ids become path
         * segments of the sync URL.
         */
        String getInboxSyncUrl(Context context) {
            RegistrationDetails details = MceSdk.getRegistrationClient().getRegistrationDetails(context);
            return buildURL(getBaseUrl(), "3.0", "apps", MceSdk.getRegistrationClient().getAppKey(context), "users",
                    details.getUserId(), "channels", details.getChannelId(), "inbox", "sync");
        }
    }

    /**
     * Sends the last sync token and the pending status updates, and gets the messages since that
     * token. The callback, when given, gets the messages, those that syncs with no callback fetched
     * first, or a failure when the policy refuses the sync (its message names the refusal code) or
     * the server fails.
     */
    public static void loadInboxMessages(Context context, OperationCallback<JSONArray> callback) {
        Date now = new Date();
        // Any nonzero result is a refusal code. The same now and false flag are passed to
        // updateSyncCount below, so the check and the count use one time.
        int refusal = InboxPreferences.canSync(context, now, false);
        if (refusal != 0) {
            Logger.d(TAG, "Inbox sync refused: " + refusal);
            if (callback != null) {
                // The refusal code travels as the result's message text.
                callback.onFailure(null, new OperationResult(false, String.valueOf(refusal), null));
            }
            return;
        }
        // The sync is counted before the request, so a request that then fails still counts under
        // the policy.
        InboxPreferences.updateSyncCount(context, false, now);
        try {
            JSONObject request = new JSONObject();
            request.put("lastSync", InboxPreferences.getLastSync(context));
            request.put("statusUpdates", InboxPreferences.getInboxStatusUpdatePayload(context));
            // postJson returns the response, so the calling thread waits for the server.
            HttpHelper.Response response = HttpHelper.postJson(URL.getInboxSyncUrl(context), request.toString());
            // Only 200 counts as success; any other code is thrown into the catch below and
            // reported as a failure, leaving the token and pending updates unchanged.
            if (response.getHttpResponseCode() != 200) {
                throw new IllegalStateException("Inbox sync failed: " + response);
            }
            JSONObject result = new JSONObject(response.getResponseMessage());
            // Messages that a sync with no callback fetched are kept, and come ahead of newer ones.
            JSONArray messages = InboxPreferences.getKeptMessages(context);
            JSONArray fetched = result.getJSONArray("messages");
            for (int i = 0; i < fetched.length(); i++) {
                messages.put(fetched.get(i));
            }
            // These writes happen only after the whole body has parsed, so a malformed response
            // keeps the old token and the status updates to resend.
            InboxPreferences.setLastSync(context, result.getString("lastSync"));
            InboxPreferences.setInboxStatusUpdatePayload(context, null);
            // With a callback, the kept messages are handed over and cleared; without one, all of
            // them, old and new, are kept for the next sync.
            InboxPreferences.setKeptMessages(context, callback == null ? messages : null);
            DeliveryChannel.broadcastFeedback(context, Constants.Feedback.BroadcastAction.INBOX_COUNT_UPDATE, null, null);
            if (callback != null) {
                callback.onSuccess(messages, new OperationResult(true, null, null));
            }
        } catch (Exception e) {
            Logger.e(TAG, "Inbox sync failed", e);
            if (callback != null) {
                callback.onFailure(null, new OperationResult(false, e.getMessage(), e));
            }
        }
    }
}
