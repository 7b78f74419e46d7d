/*
 * Forwards each Cordova plugin action and its argument array to the in-app JSON API, with the
 * application context and Cordova's thread pool. Results go back to JavaScript through a callback
 * that wraps the Cordova callback context.
 */
package com.ibm.mce.plugin.cordova.inapp;

import com.ibm.mce.plugin.cordova.CordovaJsonCallback;
import com.ibm.mce.sdk.js.inapp.MceJsonApi;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class MceCordovaInAppPlugin extends CordovaPlugin {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Acme Corp. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Corp.\n\n";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		// The wrapper is built before dispatch so the JSON API can answer later, from a pool
		// thread.
		final CordovaJsonCallback callback = new CordovaJsonCallback(callbackContext);

		/*
		 * Pass the action to the JS API. A false result means the action
		 * string was not recognized by the JS API.
		 */
		if (MceJsonApi.execute(action, args, cordova.getActivity().getApplicationContext(), callback, cordova.getThreadPool())) {
			return true;
		} else {
			// Putting the action name in the result tells the JavaScript error callback which
			// action failed.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, action));
			return false;
		}
	}
}
