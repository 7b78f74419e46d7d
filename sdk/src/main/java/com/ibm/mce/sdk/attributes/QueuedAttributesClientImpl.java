/*
 * Takes user and channel attribute updates and deletes and queues them through
 * AttributesQueueConsumer. Each public method calls one of two static helpers with a channel flag
 * (false for user, true for channel) and a null requestId. The helpers read the registration
 * details on the caller's thread and drop the request when the user id or the channel id is null.
 * Otherwise they queue it from one shared single-thread executor, where JSON errors are logged
 * rather than passed back to the caller.
 */
package com.ibm.mce.sdk.attributes;

import android.content.Context;

import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.attribute.Attribute;
import com.ibm.mce.sdk.api.attribute.QueuedAttributesClient;
import com.ibm.mce.sdk.api.registration.RegistrationDetails;
import com.ibm.mce.sdk.apiinternal.QueuedAttributesClientInternal;
import com.ibm.mce.sdk.util.Logger;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Attributes client implementation
 * This class is implementing attributes management of user and channel 
 *
 */
public class QueuedAttributesClientImpl implements QueuedAttributesClient, QueuedAttributesClientInternal
{
	private final static String TAG = "AttributesClient";

	/**
	 * Static, so every instance shares one worker thread, and queueing calls run one at a time in
	 * the order they were submitted.
	 */
	private static final Executor ATTRIBUTE_OPERATIONS_EXECUTOR = Executors.newSingleThreadExecutor();

	@Override
	public void setUserAttributes(Context context, List<Attribute> attributes) throws JSONException
	{
		// Set is handled as an update (update=true).
		updateUserAttributes(context, attributes);
	}

	@Override
	public void updateUserAttributes(Context context, List<Attribute> attributes) throws JSONException
	{
	    // false selects the user scope, true marks an update, and the null requestId attaches no
	    // caller-supplied id.
	    setAttributes(context, attributes, false, true, null);
	}

	@Override
	public void deleteUserAttributes(Context context, List<String> attributeIds) throws JSONException
	{
	    deleteAttributes(context, attributeIds, false, null);
	}

	@Override
	public void updateChannelAttributes(Context context, List<Attribute> attributes) throws JSONException
	{
	    // Same as the user update except channel=true.
	    setAttributes(context, attributes, true, true, null);

	}

	@Override
	public void deleteChannelAttributes(Context context, List<String> attributeIds) throws JSONException
	{
	    deleteAttributes(context, attributeIds, true, null);
	}

	/**
	 * Registration is checked on the caller's thread; enqueueing happens on the single operations
	 * thread so the caller does not block and calls are queued in call order.
	 */
	static void setAttributes(final Context context, final List<Attribute> attributes, final boolean channel, final boolean update, final String requestId)
	{
		Logger.d(TAG, "SDK set attributes was called with channel = " + channel + " & update = " + update);
		// Registration is checked only here, once per call; the queued task does not check it
		// again when it runs.
		RegistrationDetails registrationDetails = MceSdk.getRegistrationClient().getRegistrationDetails(context);
		// Without both ids nothing is queued, so a callback registered for requestId is never
		// fired.
		if (registrationDetails.getUserId() == null || registrationDetails.getChannelId() == null) {
			Logger.d(TAG, "User id or channel id are missing. Set attributes was canceled");
			return;
		} else {
			ATTRIBUTE_OPERATIONS_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					try {
					    AttributesQueueConsumer.addToQueue(context, attributes, channel, update, requestId);
						Logger.d(TAG, "Attributes service was initialized with set attributes");
					} catch (JSONException jsone) {
						// Only logged: the caller has already returned, so this error never
						// reaches it, even though the public methods declare JSONException.
						Logger.e(TAG, "JSON error while creating attributes", jsone);
					}
				}
			});
		}
	}

	/**
	 * Works like setAttributes, but for attribute keys and with no update flag.
	 */
	static void deleteAttributes(final Context context, final List<String> attributeKeys, final boolean channel, final String requestId)
	{
		Logger.d(TAG, "SDK delete attributes was called with channel = " + channel);

		RegistrationDetails registrationDetails = MceSdk.getRegistrationClient().getRegistrationDetails(context);
		// The same guard as for set, so deletes without both ids are dropped as well.
		if (registrationDetails.getUserId() == null || registrationDetails.getChannelId() == null) {
			Logger.d(TAG, "User id or channel id are missing. Delete attributes was canceled");
			return;
		} else {
			ATTRIBUTE_OPERATIONS_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					try {
					    // The keys overload of addToQueue marks this entry as a delete.
					    AttributesQueueConsumer.addToQueue(context, attributeKeys, channel, requestId);
						Logger.d(TAG, "Attributes service was initialized with delete attributes");
					} catch (JSONException jsone) {
						Logger.e(TAG, "JSON error while creating attribute keys", jsone);
					}
				}
			});
		}

	}
}
