/*
 * Each setter is paired with a getter that reads back through a Context, except
 * setGroupByAttribution, which has no getter here.
 */
package com.ibm.mce.sdk.api.notification;

import android.content.Context;

/**
 * The settings each notification is built with.
 */
public interface NotificationsPreference {
    /**
     * Setters take boxed values while several getters return primitives; getSound and getFlags
     * return Integer, so they can yield null.
     */
    void setSoundEnabled(Context context, Boolean enabled);

    boolean isSoundEnabled(Context context);

    void setSound(Context context, Integer sound);

    Integer getSound(Context context);

    void setVibrateEnabled(Context context, Boolean enabled);

    boolean isVibrateEnabled(Context context);

    /**
     * Vibration patterns and lights are whole arrays, set and read in one piece.
     */
    void setVibrationPattern(Context context, long[] vibratePattern);

    long[] getVibrationPattern(Context context);

    void setIcon(Context context, Integer icon);

    int getIcon(Context context);

    void setLargeIcon(Context context, Integer icon);

    int getLargeIcon(Context context);

    void setLightsEnabled(Context context, Boolean enabled);

    boolean isLightsEnabled(Context context);

    void setLights(Context context, int[] lights);

    int[] getLights(Context context);

    void addFlags(Context context, Integer flags);

    Integer getFlags(Context context);

    void setGroupByAttribution(Context context, boolean enable);

    void setNotificationChannelId(Context context, String channelId);

    String getNotificationChannelId(Context context);
}
