package com.ibm.mce.sdk.zebra;

import android.content.Context;

import com.ibm.mce.sdk.util.HttpHelper;
import com.ibm.mce.sdk.util.Logger;
import com.zebra.mpact.mpactclient.MPactClient;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ZebraManager {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n5725E28, 5725S01, 5725I03\n© Copyright Example Corp. 2017, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n"; //$NON-NLS-1$

	private static final String TAG = "ZebraManager";

	public static final String ZEBRA_CLIENT_KEY = "ZebraClientId";

	private static boolean registerZebraClientId(Context context, String zebraClientId, boolean update) {
		try {
			JSONObject zebraRegistrationJSON = new JSONObject();
			zebraRegistrationJSON.put("type", "zebra");
			zebraRegistrationJSON.put("deviceId", (zebraClientId != null ? zebraClientId : ""));

			String zebraRegistrationUrl = ZebraPreferences.URL.getZebraRegistrationUrl(context);
			Logger.v(TAG, "Zebra registration using url: " + zebraRegistrationUrl + " and payload: "
					+ zebraRegistrationJSON);
			HttpHelper.Response res;
			if (update) {
				res = HttpHelper.putJson(zebraRegistrationUrl, zebraRegistrationJSON.toString());
			} else {
				res = HttpHelper.postJson(zebraRegistrationUrl, zebraRegistrationJSON.toString());
			}
			// Return on success
			if ((res.getHttpResponseCode() == HttpURLConnection.HTTP_OK)
					|| (res.getHttpResponseCode()) == HttpURLConnection.HTTP_ACCEPTED
					|| (res.getHttpResponseCode() == HttpURLConnection.HTTP_NO_CONTENT)
					|| (res.getResponseMessage().equalsIgnoreCase("SUCCESS"))) {
				return true;
			}

			// A new registration that got a 400 back is retried as a put call
			if (update || (res.getHttpResponseCode() != HttpURLConnection.HTTP_BAD_REQUEST)) {
				return false;
			}

			res = HttpHelper.putJson(zebraRegistrationUrl, zebraRegistrationJSON.toString());

			// Only return success if it was actually a success
			if (res.getHttpResponseCode() == HttpURLConnection.HTTP_OK
					|| (res.getHttpResponseCode()) == HttpURLConnection.HTTP_ACCEPTED
					|| (res.getHttpResponseCode() == HttpURLConnection.HTTP_NO_CONTENT)
					|| (res.getResponseMessage().equalsIgnoreCase("SUCCESS"))) {
				return true;
			}
		} catch (JSONException e) {
		} catch (IOException ioe) {
			Logger.d(TAG, "Zebra registration failed", ioe);
		}
		// Registration failed
		return false;
	}

	/**
	 * Uses the same comparison as updateZebraClientId but does not contact the server.
	 */
	public static boolean shouldUpdateZebraClientId(Context context) {
		// Get both the stored and current id
		String zebraClientId = MPactClient.getInstanceForApplication(context).getClientID();
		String storedZebraClientId = ZebraPreferences.getZebraClientId(context);

		if (zebraClientId != null) {
			if (!zebraClientId.equals(storedZebraClientId)) {
				// should update since current client id is not stored one
				return true;
			}
		} else if (storedZebraClientId != null) {
			// Should update if current value is null and stored value was not null.
			return true;
		}
		// No update needed if the ids are equal or both are null

		return false;
	}

	/**
	 * Returns true when the ids already match or both are null. The stored id changes only after
	 * registration succeeds, so a failure is retried on the next call.
	 */
	public static boolean updateZebraClientId(Context context) {
		boolean zebraRegistrationSuccess = true;

		// Get both the stored and current id
		String zebraClientId = MPactClient.getInstanceForApplication(context).getClientID();
		String storedZebraClientId = ZebraPreferences.getZebraClientId(context);

		if (zebraClientId != null) {
			if (!zebraClientId.equals(storedZebraClientId)) {
				// A stored id means this device registered before, so the change is sent as a PUT.
				zebraRegistrationSuccess = registerZebraClientId(context, zebraClientId, storedZebraClientId != null);
				if (zebraRegistrationSuccess) {
					ZebraPreferences.setZebraClientId(context, zebraClientId);
				}
			}
		} else if (storedZebraClientId != null){
			// A client id that became null is sent as an empty deviceId by POST, then the stored
			// id is cleared.
			zebraRegistrationSuccess = registerZebraClientId(context, null, false);
			if (zebraRegistrationSuccess) {
				ZebraPreferences.setZebraClientId(context, null);
			}
		}

		return zebraRegistrationSuccess;
	}
}
