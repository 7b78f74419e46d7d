/*
 * Turns notifications on or off, controls the default notifications and a custom layout, and hands
 * out the NotificationsPreference that holds the per-notification settings.
 */
package com.ibm.mce.sdk.api.notification;

import android.content.Context;

/**
 * Turns the SDK's notifications on and off and sets how they look.
 */
public interface NotificationsClient {
    boolean isNotificationEnabled(Context context);

    void enableNotification(Context context);

    void disableNotification(Context context);

    boolean isDefaultNotificationsEnabled(Context context);

    void enableDefaultNotification(Context context, boolean enable);

    /**
     * actionViewIds may be empty; the varargs take any number of action view ids after the image
     * view id.
     */
    void setCustomNotificationLayout(Context context, String layoutName, int layoutId, int textViewId, int imageViewId,
                                     int... actionViewIds);

    NotificationsPreference getNotificationsPreference();
}
