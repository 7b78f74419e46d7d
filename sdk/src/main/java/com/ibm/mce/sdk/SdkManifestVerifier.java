/*
 * Checks the host app's manifest against the permissions, provider, services and receivers the SDK
 * relies on, and reports every mismatch through error logs without ever throwing. verifyManifest
 * is the single entry point: it first probes for the Google Play services classes, the Play
 * version metadata and a compatibility test, then, from API 11 up, runs the core checks and the
 * GCM and FCM checks. The chosen messaging service decides which of those two stacks is treated as
 * required. The four verify helpers share one rule: a required item that is missing is logged as
 * missing, and an item that is not required but is present is logged as unexpected. As a side
 * effect, the core checks store whether the session tracking service is declared in
 * SdkPreferences.
 */
package com.ibm.mce.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ibm.mce.sdk.api.MceSdkConfiguration;
import com.ibm.mce.sdk.attributes.AttributesQueueConsumer;
import com.ibm.mce.sdk.db.Provider;
import com.ibm.mce.sdk.events.EventsAlarmListener;
import com.ibm.mce.sdk.job.MceJobService;
import com.ibm.mce.sdk.notification.NotifActionReceiver;
import com.ibm.mce.sdk.registration.PhoneHomeIntentService;
import com.ibm.mce.sdk.registration.RegistrationIntentService;
import com.ibm.mce.sdk.session.SessionTrackingIntentService;
import com.ibm.mce.sdk.util.AndroidManifestHelper;
import com.ibm.mce.sdk.util.CompatibilityTest;
import com.ibm.mce.sdk.util.Logger;

public class SdkManifestVerifier {

    public static final String COPYRIGHT = 
            "\n\nLicensed Materials - Property of Example Vendor\n" +
            "5725E28, 5725S01, 5725I03\n" +
            "© Copyright Example Vendor 2015, ${YEAR}.\n" +
            "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
            "restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";
    
	private static final String TAG = "SDKManifestVerifier";

	private static final String C2D_MESSAGE_PERMISSION_POSTFIX = ".permission.C2D_MESSAGE";
	private static final String C2DM_RECEIVE_PERMISSION = "com.google.android.c2dm.permission.RECEIVE";

	private static final String GOOGLE_PLAY_VERSION_METADATA_KEY = "com.google.android.gms.version";

	/**
	 * The permission checks run before the try block, so they still report even when the class
	 * lookups fail. With required false, each GCM permission or component that is found is logged
	 * as unexpected.
	 */
	private static void verifyGcm(Context context, boolean required) {
	    verifyPermission(context, context.getPackageName() + C2D_MESSAGE_PERMISSION_POSTFIX, required);
	    verifyPermission(context, C2DM_RECEIVE_PERMISSION, required);
	    try {
            Class<?> gcmReceiver = Class.forName("com.google.android.gms.gcm.GcmReceiver");
            verifyBroadcastReceiver(context, gcmReceiver, required);
            
            Class<?> gcmListenerService = Class.forName("com.ibm.mce.sdk.gcm.MceGcmListenerService");
            verifyService(context, gcmListenerService, required);
	    } catch (Exception e) {
	        if (required)
	            Logger.e(TAG, "GCM class are not available", e);
	    }
	}
	
	/**
	 * Both classes are resolved by name. If the Firebase class is absent, the
	 * ClassNotFoundException skips the second service check, and the failure is logged only when
	 * FCM is the selected service.
	 */
	private static void verifyFcm(Context context, boolean required) {
	    try {
            Class<?> fcmInstanceIdService = Class.forName("com.google.firebase.messaging.FirebaseMessagingService");
            verifyService(context, fcmInstanceIdService, required);
    
            Class<?> fcmRegstrationService = Class.forName("com.ibm.mce.sdk.fcm.FcmMessagingService");
            verifyService(context, fcmRegstrationService, required);
	    } catch (Exception e) {
	        if (required)
	            Logger.e(TAG, "FCM classes are not available", e);
	    }
	}

    /**
     * For example, with messagingService set to fcm, verifyGcm runs with false and verifyFcm with
     * true. GCM parts that are present are logged as unexpected, and FCM parts that are absent are
     * logged as missing. A null messagingService makes both flags false.
     */
    public static void verifyManifest(Context context, MceSdkConfiguration.MessagingService messagingService) {
	    // The outer catch takes any Throwable, including linkage errors from absent classes, so a
	    // verification failure never reaches the caller.
	    try {
    		try {
    			// If the Play services library is absent, this lookup throws and jumps to the
    			// catch block, which skips both the metadata check and the compatibility test.
    			Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");

    			if (AndroidManifestHelper.getApplicationMetaDataFromManifest(context, GOOGLE_PLAY_VERSION_METADATA_KEY) == null) {
    				Log.e(TAG, "Missing Google Play version meta data in manifest: " + GOOGLE_PLAY_VERSION_METADATA_KEY);
    			}

    			CompatibilityTest.Result result = CompatibilityTest.runTest(context, "com.ibm.mce.sdk.util.GooglePlayServicesTest");
    			if (!result.isPassed()) {
    			    Log.e(TAG, "Google Play services are not available: " + result.getMessage());
    			    if (result.getError() != null)
    			        Log.e(TAG, "Google Play Services test error", result.getError());
    			}
    		} catch (Exception e) {
    			Log.e(TAG, "Google Play services classes are unavailable");
    		}

    		// Below API 11 every manifest check is skipped. This includes the session service
    		// flag, which then keeps whatever value was stored before.
    		if (Build.VERSION.SDK_INT >= 11) {
    			verifyManifestContent(context);
    			
    			verifyGcm(context, MceSdkConfiguration.MessagingService.gcm.equals(messagingService));
    			verifyFcm(context, MceSdkConfiguration.MessagingService.fcm.equals(messagingService));
    		}
	    } catch (Throwable e) {/*'Safe' code vessel, do not do anything*/}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void verifyManifestContent(Context context) {
		verifyPermission(context, Manifest.permission.INTERNET, true);
		verifyPermission(context, Manifest.permission.WAKE_LOCK, true);
		verifyPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED, true);
		
		verifyContentProvider(context, Provider.class, true);
		
		// Registration service
		verifyService(context, RegistrationIntentService.class, true);
		// Events Alarm service
		verifyService(context, EventsAlarmListener.class, true);
		// PhoneHome Alarm service
		verifyService(context, PhoneHomeIntentService.class, true);
		// MCE SDK Queue service
		verifyService(context, AttributesQueueConsumer.class, true);
		// Job scheduler service
		verifyService(context, MceJobService.class, true);
		// Notification action receiver
		verifyBroadcastReceiver(context, NotifActionReceiver.class, true);
		// Session tracking intent service
		boolean sessionServiceEnabled = AndroidManifestHelper.isServiceDefinedInManifest(context, SessionTrackingIntentService.class);
		// Unlike the other checks, a missing session service is not logged as an error. The lookup
		// result is only stored as a preference.
		SdkPreferences.setSessionServiceEnabled(context, sessionServiceEnabled);
	}

	/**
	 * Required true and permission absent logs a missing error. Required false and permission
	 * present logs an unexpected error. The other two cases log nothing.
	 */
	private static void verifyPermission(Context context, String permission, boolean required) {
		if (!AndroidManifestHelper.isPermitionGranted(context, permission)) {
		    if (required)
		        Log.e(TAG, "Android Manifest Error: Missing permission in manifest: " + permission);
		} else {
			if (!required)
				Log.e(TAG, "Android Manifest Error: Unexpected permission in manifest: " + permission);
		}
	}

	@SuppressWarnings("rawtypes")
    private static void verifyContentProvider(Context context, Class contentProvider, boolean required) {
		if (!AndroidManifestHelper.isContentProviderDefinedInManifest(context, contentProvider)) {
		    if (required)
		        Log.e(TAG, "Android Manifest Error: Missing content provider in manifest: " + contentProvider);
		} else {
			if (!required)
				Log.e(TAG, "Android Manifest Error: Unexpected content provider in manifest: " + contentProvider);
		}
	}

	@SuppressWarnings("rawtypes")
    private static void verifyService(Context context, Class service, boolean required) {
		if (!AndroidManifestHelper.isServiceDefinedInManifest(context, service)) {
		    if (required)
		        Log.e(TAG, "Android Manifest Error: Missing intent service in manifest: " + service);
		} else {
			if (!required)
				Log.e(TAG, "Android Manifest Error: Unexpected intent service in manifest: " + service);
		}
	}
	
	@SuppressWarnings("rawtypes")
    private static void verifyBroadcastReceiver(Context context, Class reciever, boolean required) {
        if (!AndroidManifestHelper.isReceiverDefinedInManifest(context, reciever)) {
            if (required)
                Log.e(TAG, "Android Manifest Error: Missing broadcast receiver in manifest: " + reciever);
        } else {
            if (!required)
                Log.e(TAG, "Android Manifest Error: Unexpected broadcast receiver in manifest: " + reciever);
        }
	}
}
