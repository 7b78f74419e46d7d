package com.ibm.mce.sdk.notification;

import android.content.Context;
import android.content.Intent;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.api.notification.NotificationsPreference;

/**
 * Implementation of the convenience provider for managing notification preferences of the MobileCustomerEngagement SDK.
 */
public class NotificationsPreferenceImpl implements NotificationsPreference {

	/**
	 * These keys are kept in the shared Preferences store. NOTIF_ICON is the same key string that
	 * NotificationPreferences uses.
	 */
	private static final String SOUND_ENABLED = "SOUND_ENABLED";
	private static final String VIBRATE_ENABLED = "VIBRATE_ENABLED";
	private static final String VIBRATE_PATTERN = "VIBRATE_PATTERN";
	private static final String LIGHTS_ENABLED = "LIGHTS_ENABLED";
	private static final String NOTIF_SOUND = "NOTIF_SOUND";
	private static final String NOTIF_ICON = "NOTIF_ICON";
	private static final String NOTIF_LARGE_ICON = "NOTIF_LARGE_ICON";
	private static final String LIGHTS_PREF = "LIGHTS_PREF";
	private static final String NOTIF_FLAGS = "NOTIF_FLAGS";

	/**
	 * Set whether push notifications are accompanied by sound.
	 * 
	 * @param enabled
	 *            true to enable sound, false to disable sound, null to undefine
	 * @param context
	 *            the Android context
	 */
	@Override
	public void setSoundEnabled(Context context, Boolean enabled) {
		// Null removes the key, so isSoundEnabled falls back to its default of false.
		if (enabled == null) {
			Preferences.remove(context, SOUND_ENABLED);
		} else {
			Preferences.setBoolean(context, SOUND_ENABLED, enabled);
		}
	}

	/**
	 * Determine whether push notifications are accompanied by sound.
	 * 
	 * @param context
	 *            the Android context
	 * @return true if sound is enabled; false otherwise
	 */
	@Override
	public boolean isSoundEnabled(Context context) {
		// An unset value and an explicit false read the same.
		return Preferences.getBoolean(context, SOUND_ENABLED, false);
	}

	/**
	 * Set custom push notification sound.
	 * 
	 * @param sound
	 *            the notification sound ID
	 * @param context
	 *            the Android context
	 */
	@Override
	public void setSound(Context context, Integer sound) {
		// Null removes the stored sound, so getSound returns null.
		if (sound == null) {
			Preferences.remove(context, NOTIF_SOUND);
		} else {
			Preferences.setInt(context, NOTIF_SOUND, sound);
		}
	}

	/**
	 * Determine the push notification sound.
	 * 
	 * @param context
	 *            the Android context
	 * @return the notification sound ID
	 */
	@Override
	public Integer getSound(Context context) {
		// -1 marks "no sound stored" and is returned as null; storing -1 itself also reads back as
		// null.
		int sound = Preferences.getInt(context, NOTIF_SOUND, -1);
		return (sound != -1 ? sound : null);
	}

	/**
	 * Set whether push notifications cause the phone to vibrate.
	 * 
	 * @param enabled
	 *            if vibrate, true to enable, false to disable, null to
	 *            unstipulated
	 * @param context
	 *            the Android context
	 */
	@Override
	public void setVibrateEnabled(Context context, Boolean enabled) {
		if (enabled == null) {
			// Null removes the key, so isVibrateEnabled reads false.
			Preferences.remove(context, VIBRATE_ENABLED);
		} else {
			Preferences.setBoolean(context, VIBRATE_ENABLED, enabled);
		}
	}

	/**
	 * Determine whether push notifications cause the phone to vibrate.
	 * 
	 * @param context
	 *            the Android context
	 * @return true if vibrate is enabled; false otherwise
	 */
	@Override
	public boolean isVibrateEnabled(Context context) {
		return Preferences.getBoolean(context, VIBRATE_ENABLED, false);
	}

	/**
	 * Set push notification vibration pattern.
	 * 
	 * @param vibratePattern
	 *            the vibration pattern, or pass null to disable the custom vibration pattern
	 * @param context
	 *            the Android context
	 */
	@Override
	public void setVibrationPattern(Context context, long[] vibratePattern) {
		if (vibratePattern == null) {
			Preferences.remove(context, VIBRATE_PATTERN);
		} else {
			// The pattern is stored as comma-separated text, so {0, 250, 500} becomes "0,250,500".
			String patternStr = "";
			for (int i = 0; i < vibratePattern.length; i++) {
				if (i != 0)
					patternStr += ",";
				patternStr += vibratePattern[i];
			}

			if (!patternStr.equals(""))
				Preferences.setString(context, VIBRATE_PATTERN, patternStr);
		}
	}

	/**
	 * Determine the push notification vibration pattern.
	 * 
	 * @param context
	 *            the Android context
	 * @return the vibration pattern
	 */
	@Override
	public long[] getVibrationPattern(Context context) {
		/* Get the preference and convert into a vibration pattern */
		String patternFromPref = Preferences.getString(context, VIBRATE_PATTERN, "");

		// When nothing is stored, this returns null rather than an empty array.
		if (patternFromPref.equals(""))
			return null;

		// Splitting reverses the stored format, so "0,250,500" gives back {0, 250, 500}.
		String[] p = patternFromPref.split(",");
		long[] vibratePattern = new long[p.length];
		for (int i = 0; i < p.length; i++) {
			vibratePattern[i] = Integer.parseInt(p[i]);
		}

		return vibratePattern;
	}

	/**
	 * Set push notification icon.
	 * 
	 * @param icon
	 *            the icon used for creating the notification, or pass null to disable the custom icon
	 * @param context
	 *            the Android context
	 */
	@Override
	public void setIcon(Context context, Integer icon) {
		if (icon == null) {
			// Null removes the stored icon, so getIcon returns its default again.
			Preferences.remove(context, NOTIF_ICON);
		} else {
			Preferences.setInt(context, NOTIF_ICON, icon);
		}
	}

	/**
	 * Determine push notification icon.
	 * 
	 * @param context
	 *            the Android context
	 * @return notification icon
	 */
	@Override
	public int getIcon(Context context) {
		// This default applies when no icon is stored and is the same value
		// NotificationPreferences.getNotifIcon uses.
		return Preferences.getInt(context, NOTIF_ICON, android.R.drawable.sym_def_app_icon);
	}

	/**
	 * Set push notification large icon.
	 * 
	 * @param icon
	 *            the icon used for creating the notification, or pass null to disable the custom large icon
	 * @param context
	 *            the Android context
	 */
	@Override
	public void setLargeIcon(Context context, Integer icon) {
		if (icon == null) {
			Preferences.remove(context, NOTIF_LARGE_ICON);
		} else {
			Preferences.setInt(context, NOTIF_LARGE_ICON, icon);
		}
	}

	/**
	 * Determine push notification large icon.
	 * 
	 * @param context
	 *            the Android context
	 * @return notification large icon
	 */
	@Override
	public int getLargeIcon(Context context) {
		// Returns -1 when no large icon is stored; setLargeIcon(null) restores this.
		return Preferences.getInt(context, NOTIF_LARGE_ICON, -1);
	}

	/**
	 * Set whether the little notification lights blink.
	 * 
	 * @param enabled
	 *            if flash, true to enable, false to disable, null to
	 *            unstipulated
	 * @param context
	 *            the Android context
	 */
	@Override
	public void setLightsEnabled(Context context, Boolean enabled) {
		if (enabled == null) {
			// Null removes the key, so isLightsEnabled reads false.
			Preferences.remove(context, LIGHTS_ENABLED);
		} else {
			Preferences.setBoolean(context, LIGHTS_ENABLED, enabled);
		}
	}

	/**
	 * Determine whether the little notification lights blink.
	 * 
	 * @param context
	 *            the Android context
	 * @return true if flash is enabled; false otherwise
	 */
	@Override
	public boolean isLightsEnabled(Context context) {
		return Preferences.getBoolean(context, LIGHTS_ENABLED, false);
	}

	/**
	 * Sets the light colors and the on and off times of the little notification lights.
	 * 
	 * @param lightsPref the colors, on time, and off time, or pass null to reset it
	 * @param context
	 */
	@Override
	public void setLights(Context context, int[] lightsPref) {
		if (lightsPref == null) {
			Preferences.remove(context, LIGHTS_PREF);
		} else {
			// Uses the same comma format as the vibration pattern, so {100, 500, 1000} is stored
			// as "100,500,1000".
			String lightsPrefStr = "";
			for (int i = 0; i < lightsPref.length; i++) {
				if (i != 0)
					lightsPrefStr += ",";
				lightsPrefStr += lightsPref[i];
			}

			if (!lightsPrefStr.equals(""))
				Preferences.setString(context, LIGHTS_PREF, lightsPrefStr);
		}
	}

	/**
	 * Returns the light colors and the on and off times of little notification lights.
	 * 
	 * @param context
	 * @return the colors, on time, and off time
	 */
	@Override
	public int[] getLights(Context context) {
		/* Get the preference and convert into the lights settings */
		String lightsFromPref = Preferences.getString(context, LIGHTS_PREF, "");

		// Returns null when unset, just as getVibrationPattern does.
		if (lightsFromPref.equals(""))
			return null;

		String[] l = lightsFromPref.split(",");
		int[] lights = new int[l.length];
		for (int i = 0; i < l.length; i++) {
			lights[i] = Integer.parseInt(l[i]);
		}

		return lights;
	}

	/**
	 * Sets the flags to be used with the default action performed when a push notification is opened.
	 * 
	 * @param flags the flags to use from Notification, or pass null to unset
	 * @param context
	 */
	@Override
	public void addFlags(Context context, Integer flags) {
		if (flags == null) {
			Preferences.remove(context, NOTIF_FLAGS);
		} else {
			// FLAG_ACTIVITY_NEW_TASK is always ORed in, and the result replaces any stored flags
			// rather than adding to them. Passing FLAG_ACTIVITY_CLEAR_TOP (0x04000000) stores
			// 0x14000000.
			Preferences.setInt(context, NOTIF_FLAGS, Intent.FLAG_ACTIVITY_NEW_TASK | flags);
		}
	}

	/**
	 * Returns the default intent flags used when performing the action when a push notification is opened.
	 * @param context
	 * @return the intent flags
	 */
	@Override
	public Integer getFlags(Context context) {
		// This default is used only when nothing is stored: NEW_TASK plus CLEAR_TOP, which is
		// 0x14000000. The method never returns null despite its Integer type.
		int defFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		return Preferences.getInt(context, NOTIF_FLAGS, defFlags);
	}

	/**
	 * Enable or disable the grouping of push notifications by attribution
	 * 
	 * @param context
	 * @param enable
	 */
	@Override
	public void setGroupByAttribution(Context context, boolean enable) {
		// The value is kept by NotificationPreferences, so this setter and
		// NotificationPreferences.isGroupByAttribution share one stored value.
		NotificationPreferences.enableGroupByAttribution(context, enable);
	}

	/**
	 * Set the notification channel Id for notification created by the MobileCustomerEngagement SDK
	 * 
	 * @param context
	 * @param channelId The notification channel Id for MobileCustomerEngagement push notifications, should exist in application, or null for any default channel
	 */
	@Override
	public void setNotificationChannelId(Context context, String channelId) {
		// Delegating means the value is shared with
		// NotificationPreferences.getNotificationChannelId.
		NotificationPreferences.setNotificationChannelId(context, channelId);
	}

	/**
	 * Get the notification channel Id used for notification created by the MobileCustomerEngagement SDK
	 * 
	 * @param context
	 * @return The notification channel Id used for MobileCustomerEngagement to create notifications
	 */
	@Override
	public String getNotificationChannelId(Context context) {
		return NotificationPreferences.getNotificationChannelId(context);
	}
}
