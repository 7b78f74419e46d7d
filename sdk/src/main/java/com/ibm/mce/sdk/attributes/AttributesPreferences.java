/*
 * Builds the REST URLs for the attribute endpoints from the current registration details and app
 * key, using either an explicit base URL or the default one from getBaseUrl.
 */
package com.ibm.mce.sdk.attributes;

import android.content.Context;

import com.ibm.mce.sdk.MceServerUrl;
import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.registration.RegistrationDetails;

/**
 * Management of Attributes preferences
 *
 */
public class AttributesPreferences extends Preferences
{
	/**
	 * One shared URL builder for this package.
	 */
	static final AttributesUrl URL = new AttributesUrl();

	static class AttributesUrl extends MceServerUrl
	{
		
		static final String ATTRIBUTES_PART = "attributes";
		
		final String getChannelAttributesUrl(String baseUrl, Context context)
		{
			RegistrationDetails registrationDetails = MceSdk.getRegistrationClient().getRegistrationDetails(context);
			// Segments in order: base, "3.0", "apps", app key, "users", user ID, "channels",
			// channel ID, "attributes".
			return buildURL(baseUrl, "3.0", "apps", MceSdk.getRegistrationClient().getAppKey(context), "users", registrationDetails.getUserId(), "channels", registrationDetails.getChannelId(), ATTRIBUTES_PART );
		}
		
		final String getUserAttributesUrl(String baseUrl, Context context)
		{
			RegistrationDetails registrationDetails = MceSdk.getRegistrationClient().getRegistrationDetails(context);
			// The same path without the "channels" and channel ID segments.
			return buildURL(baseUrl, "3.0", "apps", MceSdk.getRegistrationClient().getAppKey(context), "users", registrationDetails.getUserId(), ATTRIBUTES_PART );
		}

		// Convenience methods that use the default base URL
		final String getChannelAttributesUrl(Context context)
		{
			// Uses the base URL from getBaseUrl; the two-argument overloads accept another base.
			return getChannelAttributesUrl(getBaseUrl(), context);
		}

		final String getUserAttributesUrl(Context context)
		{
			return getUserAttributesUrl(getBaseUrl(), context);
		}
	}
}
