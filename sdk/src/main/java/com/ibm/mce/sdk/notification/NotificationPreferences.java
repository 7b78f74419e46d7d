package com.ibm.mce.sdk.notification;

import android.content.Context;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification Preferences Wrapper for the Preferences Utility class.
 * This allows the notifications module to be self-contained.
 */
class NotificationPreferences extends Preferences {
    private static final String TAG = "NotificationPreferences";

    private static final String ENABLE_NOTIF = "ENABLE_NOTIF";
    private static final String ENABLE_SDK_DEF_NOTIF = "ENABLE_SDK_DEF_NOTIF";
    private static final String NOTIF_ICON = "NOTIF_ICON";
    /**
     * Each custom layout is stored under this prefix plus its name, so layout "promo" is kept
     * under "customNotifLayout.promo" and names only need to be unique among layouts.
     */
    private static final String CUSTOM_NOTIF_LAYOUT_PREFIX = "customNotifLayout.";
    private static final String GROUP_BY_ATTRIBUTION = "GROUP_BY_ATTRIBUTION";
    private static final String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID";

    /**
     * Set the notification icon.
     *
     * @param icon   the icon used for creating the notification
     * @param context the Android context
     * @deprecated
     */
    @Deprecated
    static void setNotifIcon(int icon, Context context) {
        // This key string is the same as NotificationsPreferenceImpl.NOTIF_ICON, so this method
        // and setIcon there write the same stored value.
        setInt(context, NOTIF_ICON, icon);
    }

    /**
     * Determine the notification icon.
     *
     * @param context the Android context
     * @return notification icon
     * @deprecated
     */
    @Deprecated
    static int getNotifIcon(Context context) {
        // When no icon is stored, this falls back to the same resource id that
        // NotificationsPreferenceImpl.getIcon uses.
        return getInt(context, NOTIF_ICON, android.R.drawable.sym_def_app_icon);
    }

    /**
     * Determine whether MobileCustomerEngagement notifications are enabled.
     *
     * @param context the Android context
     * @return true if notifications are enabled; false otherwise
     */
    static boolean isNotificationEnabled(Context context) {
        // Defaults to true, so notifications count as enabled until they are explicitly disabled.
        return getBoolean(context, ENABLE_NOTIF, true);
    }

    /**
     * Enable or disable MobileCustomerEngagement notifications.
     *
     * @param enabled if notifications, true to enable, false to disable
     * @param context the Android context
     */
    static void enableNotification(Context context, boolean enabled) {
        setBoolean(context, ENABLE_NOTIF, enabled);
    }

    /**
     * Determine whether the built-in MobileCustomerEngagement notification is enabled.
     *
     * @param context the Android context
     * @return true if notifications are enabled; false otherwise
     */
    static boolean isDefaultNotificationEnabled(Context context) {
        // Also defaults to true when it was never set.
        return getBoolean(context, ENABLE_SDK_DEF_NOTIF, true);
    }

    /**
     * Enable or disable the built-in MobileCustomerEngagement notification.
     *
     * @param enabled if notifications, true to enable, false to disable
     * @param context the Android context
     */
    static void enableDefaultNotification(Context context, boolean enabled) {
        setBoolean(context, ENABLE_SDK_DEF_NOTIF, enabled);
    }

    /**
     * Set custom notification layout.
     * 
     * @param context
     * @param layoutName
     * @param layout the custom layout to store
     */
    static void setCustomNotificationLayout(Context context, String layoutName, NotificationsUtility.CustomLayout layout) {
        try {
            // The layout is stored as its JSON text. If serialization fails, the error is logged
            // and nothing is written, so any earlier layout under this name is kept.
            setString(context, CUSTOM_NOTIF_LAYOUT_PREFIX + layoutName, layout.toJSON().toString());
        } catch (JSONException ex) {
            Logger.e(TAG, "Failed to create custom layout " + layoutName, ex);
        }
    }

    /**
     * Re-create a stored custom notification layout
     * 
     * @param context
     * @param layoutName
     * @return null when notification layout was not set successfully
     */
    static NotificationsUtility.CustomLayout getCustomNotificationLayout(Context context, String layoutName) {
        try {
            String layoutJSON = getString(context, CUSTOM_NOTIF_LAYOUT_PREFIX + layoutName, null);
            if (layoutJSON == null)
                return null;
            
            // Null covers both a name that was never stored and stored text that no longer parses;
            // callers cannot tell the two cases apart.
            return NotificationsUtility.CustomLayout.fromJSON(new JSONObject(layoutJSON));
        } catch (JSONException ex) {
            Logger.e(TAG, "Failed to re-create custom layout " + layoutName, ex);
            return null;
        }
    }
    
    /**
     * Determine whether notifications are grouped by attribution
     * 
     * @param context
     * @return true if notifications are grouped by attribution; false otherwise
     */
    static boolean isGroupByAttribution (Context context) {
    	// Grouping stays off unless it is explicitly enabled.
    	return getBoolean(context, GROUP_BY_ATTRIBUTION, false);
    }
    
    /**
     * Set grouping of notifications by attribution
     * 
     * @param context
     * @param enable
     */
    static void enableGroupByAttribution (Context context, boolean enable) {
    	setBoolean(context, GROUP_BY_ATTRIBUTION, enable);
    }

    /**
     * Returns the notification channel ID
     * 
     * @param context
     * @return notification channel ID
     */
    static String getNotificationChannelId(Context context) {
        // Null when no channel id has been set.
        return getString(context, NOTIFICATION_CHANNEL_ID, null);
    }

    /**
     * Sets the notification channel ID
     * 
     * @param context
     * @param notificationChannelId any valid notification channel ID for any notification channel available in the application
     */
    static void setNotificationChannelId(Context context, String notificationChannelId) {
        setString(context, NOTIFICATION_CHANNEL_ID, notificationChannelId);
    }
}
