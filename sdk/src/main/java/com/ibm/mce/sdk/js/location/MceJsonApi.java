/*
 * Dispatches location actions from the JSON API: it turns location support on or off, reports
 * whether it is on, lists stored locations as JSON and triggers a sync from the last known network
 * location. Most actions answer the callback before returning; syncLocations answers later from
 * its own thread. initialize asks for location permission through the activity, using
 * REQUEST_LOCATION as the code to match in the permission result.
 */
package com.ibm.mce.sdk.js.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import com.ibm.mce.sdk.beacons.IBeacon;
import com.ibm.mce.sdk.beacons.IBeaconsJson;
import com.ibm.mce.sdk.js.JsonCallback;
import com.ibm.mce.sdk.location.LocationApi;
import com.ibm.mce.sdk.location.LocationManager;
import com.ibm.mce.sdk.location.LocationPreferences;
import com.ibm.mce.sdk.location.LocationRetrieveService;
import com.ibm.mce.sdk.location.MceLocationJson;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The JSON API of location support: enableLocationSupport, disableLocationSupport,
 * isLocationSupportEnabled, getLocations (all, or those whose ids the first argument lists) and
 * syncLocations (handles the device's last known location now, and fails when that synced nothing).
 */
public class MceJsonApi {
    /**
     * Request code passed with the permission request and handed back to the activity's permission
     * result callback.
     */
    static final int REQUEST_LOCATION = 0;

    /**
     * Asks for the location permission when the app lacks it.
     */
    public static void initialize(Activity activity) {
        // Only the fine permission is checked, but both fine and coarse are requested together.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }

    /**
     * @return false for an action it does not know
     */
    public static boolean execute(String action, JSONArray args, Activity activity, final JsonCallback callback) {
        // The application context is used so the background thread and the managers hold no
        // reference to the activity.
        final Context context = activity.getApplicationContext();
        switch (action) {
            case "enableLocationSupport":
                LocationManager.enableLocationSupport(context);
                callback.success(false);
                return true;
            case "disableLocationSupport":
                LocationManager.disableLocationSupport(context);
                callback.success(false);
                return true;
            case "isLocationSupportEnabled":
                // The flag is read from stored preferences, so it reflects the last enable or
                // disable call.
                callback.success(Boolean.valueOf(LocationPreferences.isEnableLocations(context)), false);
                return true;
            case "getLocations":
                try {
                    callback.success(getLocations(context, args), false);
                } catch (JSONException e) {
                    // A first argument that is not an array of strings ends here as a failure
                    // instead of an exception.
                    callback.failure("getLocations takes an array of location ids: " + e.getMessage(), false);
                }
                return true;
            case "syncLocations":
                // Runs on a new thread so the location lookup and the sync do not block the
                // caller.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Location last = ((android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                                .getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
                        // onLocation returns a failure message, or null when the sync succeeded;
                        // with no last known location the failure is reported without calling it.
                        String failure = last == null ? "No location yet" : LocationRetrieveService.onLocation(context, last);
                        if (failure != null) {
                            callback.failure(failure, false);
                        } else {
                            callback.success(false);
                        }
                    }
                }).start();
                return true;
            default:
                return false;
        }
    }

    private static JSONArray getLocations(Context context, JSONArray args) throws JSONException {
        List<LocationApi> locations;
        // Example: args [] or [null] return every location, while [["a","b"]] returns only those
        // with ids a and b; repeated ids collapse in the set.
        if (args.length() == 0 || args.isNull(0)) {
            locations = LocationManager.getAllLocations(context);
        } else {
            JSONArray ids = args.getJSONArray(0);
            Set<String> idSet = new HashSet<String>();
            for (int i = 0; i < ids.length(); i++) {
                idSet.add(ids.getString(i));
            }
            locations = LocationManager.getLocations(context, idSet);
        }
        JSONArray json = new JSONArray();
        for (LocationApi location : locations) {
            // iBeacons get their own JSON form, and every other location gets the general one.
            json.put(location instanceof IBeacon ? IBeaconsJson.iBeaconToJSON((IBeacon) location) : MceLocationJson.locationToJSON(location));
        }
        return json;
    }
}
