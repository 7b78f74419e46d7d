/*
 * Turns an incoming message into a posted Android notification. showNotification first checks the
 * stored enable switches. It then picks or creates a channel, applies the icon, sound, vibration
 * and light settings from NotificationsPreference, and attaches a launch intent that carries the
 * message. When the message's alert JSON names a stored CustomLayout, it also builds an expanded
 * view through customView. CustomLayout is stored through NotificationPreferences and round-trips
 * through toJSON and fromJSON, so setCustomLayout must have been called under a type name before a
 * message can use that layout.
 */
package com.ibm.mce.sdk.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.ibm.mce.sdk.api.Constants;
import com.ibm.mce.sdk.api.notification.NotificationDetails;
import com.ibm.mce.sdk.api.notification.NotificationsPreference;
import com.ibm.mce.sdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Builds the SDK's notifications from a message and the stored settings.
 */
public class NotificationsUtility {
    private static final String TAG = "NotificationsUtility";
    /**
     * Channel used when the settings name none; on Android O and later it is created on first use,
     * with the name Messages and default importance.
     */
    static final String DEFAULT_CHANNEL_ID = "mce_default";

    /**
     * A layout of the app's that a message can name to show its text and actions.
     */
    static class CustomLayout {
        final int layoutId;
        final int textViewId;
        final int imageViewId;
        /**
         * actionViewIds and actionSupportText are parallel: entry i tells whether the view with id
         * actionViewIds[i] gets the name of the message's i-th action as its text.
         */
        final int[] actionViewIds;
        final boolean[] actionSupportText;

        CustomLayout(int layoutId, int textViewId, int imageViewId, int[] actionViewIds, boolean[] actionSupportText) {
            this.layoutId = layoutId;
            this.textViewId = textViewId;
            this.imageViewId = imageViewId;
            // Null arrays become empty ones, so toJSON and customView can loop over them without
            // null checks.
            this.actionViewIds = actionViewIds == null ? new int[0] : actionViewIds;
            this.actionSupportText = actionSupportText == null ? new boolean[0] : actionSupportText;
        }

        /**
         * Writes the two action arrays as one array of {id, text} objects, which is the shape
         * fromJSON reads back.
         */
        JSONObject toJSON() throws JSONException {
            JSONArray actions = new JSONArray();
            for (int i = 0; i < actionViewIds.length; i++) {
                actions.put(new JSONObject().put("id", actionViewIds[i]).put("text", actionSupportText[i]));
            }
            return new JSONObject().put("layoutId", layoutId).put("textViewId", textViewId)
                    .put("imageViewId", imageViewId).put("actions", actions);
        }

        /**
         * Inverse of toJSON; it uses the get methods rather than opt, so a missing key or a
         * wrongly typed value throws JSONException.
         */
        static CustomLayout fromJSON(JSONObject json) throws JSONException {
            JSONArray actions = json.getJSONArray("actions");
            int[] ids = new int[actions.length()];
            boolean[] text = new boolean[actions.length()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = actions.getJSONObject(i).getInt("id");
                text[i] = actions.getJSONObject(i).getBoolean("text");
            }
            return new CustomLayout(json.getInt("layoutId"), json.getInt("textViewId"), json.getInt("imageViewId"), ids, text);
        }
    }

    /**
     * Saves the layout under layoutName, the value that a message's expandable type must equal for
     * showNotification to use this layout.
     */
    static void setCustomLayout(Context context, String layoutName, int layoutId, int textViewId, int imageViewId,
                                int[] actionViewIds, boolean[] actionSupportText) {
        NotificationPreferences.setCustomNotificationLayout(context, layoutName,
                new CustomLayout(layoutId, textViewId, imageViewId, actionViewIds, actionSupportText));
    }

    /**
     * Posts the message as a notification when notifications and default notifications are on.
     * A message whose "expandable" JSON names a stored custom layout (under "type") shows its
     * "text" and the image at its "image" URL in that layout, and the names of its
     * "expandable-actions" in the action views.
     *
     * @return the notification's id, or 0 when none was posted
     */
    public static int showNotification(Context context, Bundle message, NotificationDetails details) throws JSONException {
        // Both switches must be on; otherwise it returns 0 so the caller knows nothing was posted,
        // and no channel or builder is touched.
        if (!NotificationPreferences.isNotificationEnabled(context) || !NotificationPreferences.isDefaultNotificationEnabled(context)) {
            return 0;
        }
        NotificationsPreference settings = new NotificationsClientImpl().getNotificationsPreference();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = settings.getNotificationChannelId(context);
        // A null channel id from the settings falls back to the SDK's own channel; an id the app
        // gave is used as is and is never created here.
        if (channelId == null) {
            channelId = DEFAULT_CHANNEL_ID;
            // Channels exist only from API 26 (O); the lookup skips creating the channel again on
            // later messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(channelId, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        // The constructor that takes a channel id exists only from O; older versions use the one
        // without a channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        // Auto-cancel removes the notification when the user taps it.
        builder.setSmallIcon(settings.getIcon(context))
                .setContentTitle(details.getSubject())
                .setContentText(details.getMessage())
                .setAutoCancel(true);
        // A value of -1 means no large icon is set; otherwise the value is used as a drawable
        // resource id and decoded into a bitmap.
        if (settings.getLargeIcon(context) != -1) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), settings.getLargeIcon(context)));
        }
        // defaults collects a platform default for each feature that is enabled but has no custom
        // value. For example, sound on with no sound resource and vibration on with a pattern
        // gives defaults = DEFAULT_SOUND plus an explicit vibrate pattern.
        int defaults = 0;
        if (settings.isSoundEnabled(context)) {
            Integer sound = settings.getSound(context);
            if (sound == null) {
                defaults |= Notification.DEFAULT_SOUND;
            } else {
                // The custom sound is an app resource addressed by an android.resource URI built
                // from the package name and the numeric resource id.
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + sound));
            }
        }
        if (settings.isVibrateEnabled(context)) {
            long[] pattern = settings.getVibrationPattern(context);
            if (pattern == null) {
                defaults |= Notification.DEFAULT_VIBRATE;
            } else {
                builder.setVibrate(pattern);
            }
        }
        if (settings.isLightsEnabled(context)) {
            int[] lights = settings.getLights(context);
            if (lights == null) {
                defaults |= Notification.DEFAULT_LIGHTS;
            } else {
                // The three entries are passed to setLights in order as the colour, the on time
                // and the off time in milliseconds.
                builder.setLights(lights[0], lights[1], lights[2]);
            }
        }
        // Set once, after all three checks, so every bit gathered above takes effect; with none
        // set it passes 0 and no defaults apply.
        builder.setDefaults(defaults);
        // Messages are grouped by attribution only when the group-by-attribution setting is on and
        // the message has one.
        if (NotificationPreferences.isGroupByAttribution(context) && details.getAttribution() != null) {
            builder.setGroup(details.getAttribution());
        }
        // Masking keeps the low 31 bits of the nanosecond clock, so the id is never negative. The
        // same id serves as the notification id, the PendingIntent request code and an intent
        // extra, which keeps each notification's pending intent distinct.
        int id = (int) (System.nanoTime() & 0x7fffffff);
        // The app's launch activity opens on tap; an app without a launch intent gets a
        // notification with no tap action.
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) {
            open.addFlags(settings.getFlags(context));
            // The whole message bundle is copied into the intent so the opened activity can read
            // it, along with the notification id.
            open.putExtras(message);
            open.putExtra(Constants.Notifications.MCE_NOTIFICATION_ID_KEY, id);
            // The PendingIntent is immutable, so the extras set here are the ones delivered.
            builder.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE));
        }
        // The alert value is JSON text; text that does not parse throws JSONException to the
        // caller before notify runs, so nothing is posted.
        String expandable = new JSONObject(message.getString(Constants.Notifications.ALERT_KEY))
                .optString(Constants.Notifications.EXPANDABLE_KEY, null);
        // expandable is itself JSON text, nested as a string inside the alert.
        if (expandable != null) {
            JSONObject expandableJson = new JSONObject(expandable);
            CustomLayout layout = NotificationPreferences.getCustomNotificationLayout(context,
                    expandableJson.optString(Constants.Notifications.TYPE_KEY));
            // A type with no stored layout leaves the notification without an expanded view rather
            // than failing.
            if (layout != null) {
                builder.setCustomBigContentView(customView(context, layout, expandableJson, details));
            }
        }
        manager.notify(id, builder.build());
        return id;
    }

    /**
     * Builds the expanded view from the app's own layout, found by package name and layout id. A
     * text or image view id of 0 means the layout has no such view, and that part is skipped.
     */
    private static RemoteViews customView(Context context, CustomLayout layout, JSONObject expandable,
                                          NotificationDetails details) throws JSONException {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout.layoutId);
        if (layout.textViewId != 0) {
            // The expandable's big text is used when present; otherwise the message's normal text
            // is shown.
            views.setTextViewText(layout.textViewId,
                    expandable.optString(Constants.Notifications.CUSTOM_BIG_TEXT_KEY, details.getMessage()));
        }
        String image = expandable.optString(Constants.Notifications.CUSTOM_IMAGE_URL_KEY, null);
        if (layout.imageViewId != 0 && image != null) {
            // The image is downloaded on the calling thread before the notification is posted. On
            // an I/O failure the error is logged and the notification goes out without the image.
            try (InputStream in = new URL(image).openStream()) {
                views.setImageViewBitmap(layout.imageViewId, BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                Logger.e(TAG, "Failed to load the notification image " + image, e);
            }
        }
        JSONArray actions = expandable.optJSONArray(Constants.Notifications.ACTIONS_KEY);
        // Stops at whichever runs out first, the message's actions or the layout's action views;
        // for example, three actions with two views fill at most views 0 and 1.
        for (int i = 0; actions != null && i < actions.length() && i < layout.actionViewIds.length; i++) {
            // Action views not marked as taking text are left as the layout defines them.
            if (layout.actionSupportText[i]) {
                views.setTextViewText(layout.actionViewIds[i], actions.getJSONObject(i).getString(Constants.Notifications.NAME_KEY));
            }
        }
        return views;
    }
}
