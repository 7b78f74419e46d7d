/*
 * Bridges Cordova plugin calls to a JSON-based location API. Initialization hands the host
 * activity to that API. Each action name and its JSON arguments are then forwarded together with a
 * callback wrapper, and actions the API does not handle are reported back to the caller as
 * invalid.
 */
package com.ibm.mce.plugin.cordova.location;

import com.ibm.mce.plugin.cordova.CordovaJsonCallback;
import com.ibm.mce.sdk.js.location.MceJsonApi;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Extension of {@link CordovaPlugin} to integrate location APIs. Used
 * like a cordova plugin; actions are delegated to {@link MceJsonApi}.
 */
public class MceCordovaLocationPlugin extends CordovaPlugin {
    private static final int REQUEST_LOCATION = 0;

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright IBM Corp. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
    
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The API receives the activity here, when the plugin is initialized.
        MceJsonApi.initialize(cordova.getActivity());
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // A new wrapper is built on each call around that call's own callback context.
        CordovaJsonCallback jsonCallback = new CordovaJsonCallback(callbackContext);
        // A false result means the API did not handle this action name.
        boolean executed = MceJsonApi.execute(action, args, cordova.getActivity(), jsonCallback);
        if (!executed) {
            // The caller receives INVALID_ACTION with the action name as its message, and the
            // false return value also tells Cordova that the action was not handled.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, action));
            return false;
        }
        return true;
    }

}
