/*
 * Adapts the SDK's JSON callback interface to Cordova by turning each outcome into a PluginResult
 * and sending it through a single CallbackContext. Success methods use status OK, failure methods
 * use ERROR, and noResult uses NO_RESULT. Callers pass a persistent flag that becomes the result's
 * keep-callback setting, except in noResult.
 */
package com.ibm.mce.plugin.cordova;

import com.ibm.mce.sdk.js.JsonCallback;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class CordovaJsonCallback implements JsonCallback {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n" + 
			"5725E28, 5725S01, 5725I03\n" + 
			"© Copyright IBM Corp. 2015, ${YEAR}.\n" + 
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" + 
			"restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	/**
	 * Set once by the constructor; every method sends through it, so an instance answers only one
	 * JavaScript call.
	 */
	protected CallbackContext callbackContext;
	public CordovaJsonCallback(CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}
	
	@Override
	public void noResult() {
		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
		// Unlike the other methods, keep-callback is fixed to false here, so the JavaScript
		// callback is released once this result is sent.
		result.setKeepCallback(false);
		
		callbackContext.sendPluginResult(result);
	}
	
	@Override
	public void success(boolean persistent) {
		PluginResult result = new PluginResult(PluginResult.Status.OK);
		// With persistent true, later results can still reach the same JavaScript callback, so one
		// call can receive a series of results.
		result.setKeepCallback(persistent);
		
		callbackContext.sendPluginResult(result);
	}

	@Override
	public void success(JSONObject obj, boolean persistent) {
		PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
		result.setKeepCallback(persistent);
		
		callbackContext.sendPluginResult(result);
	}

	@Override
	public void success(JSONArray arr, boolean persistent) {
		PluginResult result = new PluginResult(PluginResult.Status.OK, arr);
		result.setKeepCallback(persistent);
		
		callbackContext.sendPluginResult(result);
	}

	@Override
	public void success(String str, boolean persistent) {
		PluginResult result = new PluginResult(PluginResult.Status.OK, str);
		result.setKeepCallback(persistent);
		
		callbackContext.sendPluginResult(result);
	}

	@Override
	public void success(Number num, boolean persistent) {
		// intValue() drops any fraction, so 3.7 arrives as 3, and a long outside the int range
		// wraps around. A null num throws NullPointerException.
		PluginResult result = new PluginResult(PluginResult.Status.OK, num.intValue());
		result.setKeepCallback(persistent);
		
		callbackContext.sendPluginResult(result);
	}

	@Override
	public void success(Boolean bool, boolean persistent) {
		// Unboxing a null Boolean throws NullPointerException before anything is sent.
		PluginResult result = new PluginResult(PluginResult.Status.OK, bool.booleanValue());
		result.setKeepCallback(persistent);
		
		callbackContext.sendPluginResult(result);
	}

	@Override
	public void failure(String str, boolean persistent) {
		// ERROR status routes the string to the JavaScript error callback instead of the success
		// callback.
		PluginResult result = new PluginResult(PluginResult.Status.ERROR, str);
		result.setKeepCallback(persistent);
		
		callbackContext.sendPluginResult(result);
	}

	@Override
	public void failure(JSONObject obj, boolean persistent) {
		PluginResult result = new PluginResult(PluginResult.Status.ERROR, obj);
		result.setKeepCallback(persistent);
		
		callbackContext.sendPluginResult(result);
	}
}
