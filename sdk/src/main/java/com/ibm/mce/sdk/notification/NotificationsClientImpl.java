package com.ibm.mce.sdk.notification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.notification.NotificationsClient;
import com.ibm.mce.sdk.api.notification.NotificationsPreference;
import com.ibm.mce.sdk.util.Logger;

/**
 * The main client interface used by developers to configure notifications.
 */
public class NotificationsClientImpl implements NotificationsClient {
	private static final String TAG = "NotificationsClient";

	/**
	 * One shared instance is enough because it holds no fields of its own; all its values live in
	 * Preferences.
	 */
	private static final NotificationsPreference NOTIFICATION_PREFERENCES = new NotificationsPreferenceImpl();

	/**
	 * Determine whether MobileCustomerEngagement notifications are enabled.
	 * 
	 * @param context
	 *            the Android context
	 * @return true if notifications are enabled; false otherwise
	 */
	@Override
	public boolean isNotificationEnabled(Context context) {
		return NotificationPreferences.isNotificationEnabled(context);
	}

	/**
	 * Enable MobileCustomerEngagement notifications.
	 * 
	 * @param context
	 *            the Android context
	 */
	@Override
	public void enableNotification(final Context context) {
		Logger.d(TAG, "SDK enable notifications was called");

		// Perform the enable notifications tasks asynchronously
		new Thread(new Runnable() {
			public void run() {
				// Check if we have a channel id and if we have notifications
				// already enabled
				if (MceSdk.getRegistrationClient().getRegistrationDetails(context).getChannelId() == null
						|| isNotificationEnabled(context)) {
					if (isNotificationEnabled(context)) {
						Logger.d(TAG, "Notifications enabling failed - notifications are already enabled");
					} else {
						Logger.d(TAG, "Notifications enabling failed - server registration was not performed");
					}
					return;
				}

				NotificationPreferences.enableNotification(context, true);
				Logger.d(TAG, "Notifications are enabled");
			}
		}).start();
	}

	/**
	 * Disable MobileCustomerEngagement notifications.
	 * 
	 * @param context
	 *            the Android context
	 */
	@Override
	public void disableNotification(final Context context) {
		Logger.d(TAG, "SDK disable notifications was called");

		// Perform the disable notifications tasks asynchronously
		new Thread(new Runnable() {
			public void run() {
				// Unlike enabling, disabling has no preconditions and always writes false.
				NotificationPreferences.enableNotification(context, false);
				Logger.d(TAG, "Notifications are disabled");
			}
		}).start();
	}

	/**
	 * Return whether default notifications are enabled or not.
	 * 
	 * @param context
	 * @return whether default notifications are enabled or not
	 */
	@Override
	public boolean isDefaultNotificationsEnabled(Context context) {
		return NotificationPreferences.isDefaultNotificationEnabled(context);
	}

	/**
	 * Enable/Disable the option for default notifications.
	 * Default notifications show the MobileCustomerEngagement push message in a simple notification.
	 * @param context
	 * @param enable
	 */
	@Override
	public void enableDefaultNotification(Context context, boolean enable) {
		// This is written on the calling thread, unlike enableNotification and
		// disableNotification.
		NotificationPreferences.enableDefaultNotification(context, enable);
		Logger.d(TAG, "Default notifications enabled was set to " + enable);
	}

	/**
	 * Set a custom notification layout
	 * 
	 * @param context
	 * @param layoutName
	 * @param layoutId
	 * @param textViewId
	 * @param imageViewId
	 * @param actionViewIds
	 * @throws RuntimeException when the layout is invalid
	 */
	@Override
	public void setCustomNotificationLayout(Context context, String layoutName, int layoutId, int textViewId, int imageViewId, int ...actionViewIds) {
		try {
			// Inflate and parse the layout
			View inflatedView = LayoutInflater.from(context).inflate(layoutId, null);
			if (inflatedView == null) throw new IllegalArgumentException("Layout was not found");

			// An id of 0 means the slot is unused and skips the check. Any other id must resolve
			// to a TextView; a view that is not found fails the instanceof test as well.
			if (textViewId != 0 && !(inflatedView.findViewById(textViewId) instanceof TextView)) {
				throw new IllegalArgumentException("textViewId view is not a text view");
			}

			if (imageViewId != 0 && !(inflatedView.findViewById(imageViewId) instanceof ImageView)) {
				throw new IllegalArgumentException("imageViewId view is not an image view");
			}

			// Check the action view array is not empty and record which action views are text views
			boolean[] actionSupportText = null;
			// Null or empty action ids leave actionSupportText null. Otherwise it has one entry
			// per action id, true where that view is a TextView.
			if (actionViewIds != null && actionViewIds.length > 0) {
				actionSupportText = new boolean[actionViewIds.length];
				for (int i = 0; i < actionViewIds.length; i++) {
					// Validate action view
					View actionView = inflatedView.findViewById(actionViewIds[i]);
					// Every action view must exist, but any view type is accepted.
					if (actionView == null) {
						throw new IllegalArgumentException("Could not find action view #" + i);
					}

					actionSupportText[i] = (actionView instanceof TextView);
				}
			}

			// Add the custom layout
			NotificationsUtility.setCustomLayout(context, layoutName, layoutId, textViewId, imageViewId, actionViewIds, actionSupportText);
		} catch (Exception ex) {
			// Every failure, including the validation errors above, is rethrown as a
			// RuntimeException with the cause attached.
			Logger.e(TAG, "Failed to create custom layout " + layoutName);
			throw new RuntimeException("Failed to create custom layout " + layoutName, ex);
		}
	}

	/**
	 * Gets the provider that exposes the notification preferences.
	 * 
	 * @return the notification preferences provider
	 * @see com.ibm.mce.sdk.api.notification.NotificationsPreference
	 */
	@Override
	public NotificationsPreference getNotificationsPreference() {
		return NOTIFICATION_PREFERENCES;
	}
}
