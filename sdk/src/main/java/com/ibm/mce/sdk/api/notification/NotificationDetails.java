/*
 * Holds what a push message says as immutable strings read from the message's extras by
 * fromBundle. EventBroadcastUtil builds one for each MESSAGE_RECEIVED broadcast.
 */
package com.ibm.mce.sdk.api.notification;

import android.os.Bundle;

import com.ibm.mce.sdk.api.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a push message says: its alert's subject and message, and its attribution and mailing id.
 */
public class NotificationDetails {
    private final String subject;
    private final String message;
    private final String attribution;
    private final String mailingId;

    public NotificationDetails(String subject, String message, String attribution, String mailingId) {
        this.subject = subject;
        this.message = message;
        this.attribution = attribution;
        this.mailingId = mailingId;
    }

    /**
     * Reads a message's extras: the alert JSON under "alert" and the SDK's JSON under "mce".
     * Null when the extras hold no alert, so the message is not the SDK's.
     */
    public static NotificationDetails fromBundle(Bundle extras) throws JSONException {
        // A null bundle is treated like one with no alert.
        String alert = extras == null ? null : extras.getString(Constants.Notifications.ALERT_KEY);
        if (alert == null) {
            return null;
        }
        JSONObject alertJson = new JSONObject(alert);
        String mce = extras.getString(Constants.Notifications.MCE_PAYLOAD_KEY);
        // Without the SDK payload an empty object is used, so the attribution and mailing id come
        // out null.
        JSONObject mceJson = mce == null ? new JSONObject() : new JSONObject(mce);
        // Only the message is required, because getString throws when it is missing, while the
        // other three fall back to null. For example, an alert holding only a message, with no SDK
        // payload, gives that message with subject, attribution and mailing id all null.
        return new NotificationDetails(alertJson.optString(Constants.Notifications.SUBJECT_KEY, null),
                alertJson.getString(Constants.Notifications.MESSAGE_KEY),
                mceJson.optString(Constants.Notifications.ATTRIBUTION_KEY, null),
                mceJson.optString(Constants.Notifications.MAILING_ID_KEY, null));
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public String getAttribution() {
        return attribution;
    }

    public String getMailingId() {
        return mailingId;
    }
}
