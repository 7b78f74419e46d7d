/*
 * Receives ADM callbacks as a background service and forwards them to DeliveryChannel. Incoming
 * messages go to its message handling, and both a new registration ID and a registration error go
 * to its registration-event handling. Unregistering broadcasts feedback and marks the registration
 * queue as failed. The nested receiver ties ADM broadcasts to this handler class.
 */
package com.ibm.mce.sdk.adm;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.ibm.mce.sdk.api.Constants;
import com.ibm.mce.sdk.registration.DeliveryChannel;
import com.ibm.mce.sdk.registration.RegistrationQueueManger;
import com.ibm.mce.sdk.util.Logger;

public class AdmMessageHandler extends ADMMessageHandlerBase {
	private static final String TAG = AdmMessageHandler.class.getName(); 

	public AdmMessageHandler() {
		// The class name becomes the worker name handed to the ADM base service.
		super(AdmMessageHandler.class.getName());
	}
	
	@Override
	protected void onMessage(final Intent intent) {
		DeliveryChannel deliveryChannel = new DeliveryChannel();
		deliveryChannel.handleReceivedMassages(getApplicationContext(), intent);

	}
	
	public static class MessageAlertReceiver extends ADMMessageReceiver {
		public MessageAlertReceiver() {
			// Passing the handler class tells the ADM receiver which service should get its
			// broadcasts.
			super(AdmMessageHandler.class);
		}
	}
	
	@Override
	protected void onRegistered(final String newRegistrationId) {
		DeliveryChannel deliveryChannel = new DeliveryChannel();
		deliveryChannel.handleOnRegisterationEvent(getApplicationContext(),newRegistrationId,true);
	}

	@Override
	protected void onUnregistered(final String registrationId) {
		Logger.i(TAG, "---- Unregistered successfully with ADM. ----");
		// Listeners are told about the unregistration before the queue is marked failed.
		DeliveryChannel.broadcastFeedback(getApplicationContext(), Constants.Feedback.BroadcastAction.DELIVERY_CHANNEL_UNREGISTERED, null, null);					
		RegistrationQueueManger rgm = new RegistrationQueueManger(getApplicationContext());
		// Unregistration is recorded as a failure in the registration queue.
		rgm.failed();
	}

	@Override
	protected void onRegistrationError(final String error) {
		// The error text travels as the last argument of the SDK_ERROR broadcast.
		DeliveryChannel.broadcastFeedback(getApplicationContext(), Constants.Feedback.BroadcastAction.SDK_ERROR, null, error);
		DeliveryChannel deliveryChannel = new DeliveryChannel();
		// The same registration-event path as onRegistered runs, but with a null ID.
		deliveryChannel.handleOnRegisterationEvent(getApplicationContext(),null,true);
	}


	public static final String COPYRIGHT = "\n\n"
			+ "Licensed Materials - Property of Example Corp\n"
			+ "5725E28, 5725S01, 5725I03\n"
			+ "© Copyright Example Corp. 2015, ${YEAR}.\n"
			+ "US Government Users Restricted Rights - Use, duplication or disclosure\n"
			+ "restricted by GSA ADP Schedule Contract with Example Corp." + "\n\n";
}
