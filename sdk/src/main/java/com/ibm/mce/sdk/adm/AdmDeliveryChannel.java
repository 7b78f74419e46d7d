/*
 * Implements the ADM delivery channel on top of DeliveryChannelImpl. Registering only starts an
 * asynchronous ADM registration. The registration ID is read back from the value the registration
 * client has stored. The config-driven checks report the channel as not enabled, report that no
 * config update was handled, and report that no re-registration is needed, whatever configuration
 * is passed in.
 */
package com.ibm.mce.sdk.adm;

import android.content.Context;

import com.amazon.device.messaging.ADM;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.MceSdkConfiguration;
import com.ibm.mce.sdk.registration.DeliveryChannelImpl;
import com.ibm.mce.sdk.registration.RegistrationClientImpl;
import com.ibm.mce.sdk.util.Logger;

public class AdmDeliveryChannel extends DeliveryChannelImpl {
	private static final String TAG = "AdmDeliveryChannel";
	
	
	@Override
	public boolean isEnabledInMCEProperties(MceSdkConfiguration mceConfig) {
		return false;
	}
	
	@Override
	public String getAppKey(MceSdkConfiguration config) {
		return config.getAppKey();
	}

	@Override
	public void initializeChannel(Context context, MceSdkConfiguration config) {
		Logger.i(TAG, "ADM is not enabled");
	}

	@Override
	public boolean handleUpdatedConfig(MceSdkConfiguration mceConfig, Context context)  {
		return false;
	}

	@Override
	public String getRegistrationIdInternal(Context context) {
		// The cast relies on MceSdk handing out a RegistrationClientImpl. The ID returned is
		// whatever that client stored, not one fetched from ADM here.
		String id = ((RegistrationClientImpl)MceSdk.getRegistrationClient())
				.getStoredRegistrationId(context);
		return id;
	}

	@Override
	public boolean isReRegistrationNeeded(Context context) {
		return false;
	}

	@Override
	public boolean register(Context context)  {
		Logger.d(TAG, "Registering ADM");
		ADM adm = new ADM(context);
		// startRegister only begins ADM registration, and the ID arrives later through an ADM
		// callback, so this method cannot return it.
		adm.startRegister();
		return false;
	}

	@Override
	public boolean reRegister(Context context) {
		// Re-registration repeats a fresh ADM registration rather than reusing any stored ID.
		return this.register(context);
	}

	@Override
	public String getChannelType() {
		return "ADM";
	}

	public static final String COPYRIGHT = "\n\n"
			+ "Licensed Materials - Property of Example Corp\n"
			+ "5725E28, 5725S01, 5725I03\n"
			+ "© Copyright Example Corp. 2015, ${YEAR}.\n"
			+ "US Government Users Restricted Rights - Use, duplication or disclosure\n"
			+ "restricted by GSA ADP Schedule Contract with Example Corp." + "\n\n";
}
