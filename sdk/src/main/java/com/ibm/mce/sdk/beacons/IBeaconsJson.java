/*
 * Converts iBeacons and detected iBeacons to and from org.json objects and arrays, so that a set
 * of scan results can be kept as one JSON string. The detected form builds on the plain form,
 * which builds on the object from MceLocationJson. Each object therefore carries the location
 * fields, then proximityUUID, major and minor, then rssi, txPower and firstDetectionTime. Reading
 * runs the same layers in the same order, and every field read here is required: a missing or
 * non-numeric value raises JSONException.
 */
package com.ibm.mce.sdk.beacons;

import com.ibm.mce.sdk.location.MceLocationJson;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON serialization/deserialization for {@link IBeacon} and {@link DetectedIBeacon} objects.
 */
public class IBeaconsJson {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Example Corp. 2016, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    /**
     * These key strings define the stored format, so renaming one makes previously saved JSON
     * unreadable, because getString, getInt and getLong throw on a missing key.
     */
    private static final String PROXIMITY_UUID_KEY = "proximityUUID";
    private static final String MAJOR_JSON_KEY = "major";
    private static final String MINOR_JSON_KEY = "minor";

    private static final String RSSI_JSON_KEY = "rssi";
    private static final String TX_POWER_JSON_KEY = "txPower";
    private static final String FIRST_DETECTION_TIME_JSON_KEY = "firstDetectionTime";

    public static JSONObject iBeaconToJSON(IBeacon iBeacon) throws JSONException {
        JSONObject iBeaconJSON = MceLocationJson.locationToJSON(iBeacon);

        iBeaconJSON.put(PROXIMITY_UUID_KEY, iBeacon.getProximityUUID());
        iBeaconJSON.put(MAJOR_JSON_KEY, iBeacon.getMajor());
        iBeaconJSON.put(MINOR_JSON_KEY, iBeacon.getMinor());
        return iBeaconJSON;
    }

    public static IBeacon iBeaconFromJSON(JSONObject iBeaconJSON) throws JSONException {
        IBeacon iBeacon = new IBeacon();
        loadJSONToIBeacon(iBeacon, iBeaconJSON);
        return iBeacon;
    }

    /**
     * Both readers share this method, so a DetectedIBeacon, being an IBeacon, gets its base fields
     * the same way. All three values are read before any setter runs, so on a JSONException only
     * what loadFromJSON set has been applied.
     */
    private static void loadJSONToIBeacon(IBeacon iBeacon, JSONObject iBeaconJSON) throws JSONException {
        MceLocationJson.loadFromJSON(iBeacon, iBeaconJSON);

        String proximityUUID = iBeaconJSON.getString(PROXIMITY_UUID_KEY);

        int major = iBeaconJSON.getInt(MAJOR_JSON_KEY);

        int minor = iBeaconJSON.getInt(MINOR_JSON_KEY);

        iBeacon.setProximityUUID(proximityUUID);
        iBeacon.setMajor(major);
        iBeacon.setMinor(minor);
    }

    public static JSONObject detectedIBeaconToJSON(DetectedIBeacon iBeacon) throws JSONException {
        // Reusing iBeaconToJSON means a detected beacon's JSON holds every plain beacon field,
        // which detectedIBeaconFromJSON relies on when it calls loadJSONToIBeacon.
        JSONObject iBeaconJSON = iBeaconToJSON(iBeacon);

        iBeaconJSON.put(RSSI_JSON_KEY, iBeacon.getRssi());
        iBeaconJSON.put(TX_POWER_JSON_KEY, iBeacon.getTxPower());
        iBeaconJSON.put(FIRST_DETECTION_TIME_JSON_KEY, iBeacon.getFirstDetectionTime());

        return iBeaconJSON;
    }

    public static DetectedIBeacon detectedIBeaconFromJSON(JSONObject iBeaconJSON) throws JSONException {
        DetectedIBeacon iBeacon = new DetectedIBeacon();
        loadJSONToIBeacon(iBeacon, iBeaconJSON);

        int rssi = iBeaconJSON.getInt(RSSI_JSON_KEY);

        int txPower = iBeaconJSON.getInt(TX_POWER_JSON_KEY);

        long firstDetectionTime = iBeaconJSON.getLong(FIRST_DETECTION_TIME_JSON_KEY);

        iBeacon.setRssi(rssi);
        iBeacon.setTxPower(txPower);
        iBeacon.setFirstDetectionTime(firstDetectionTime);

        return iBeacon;
    }

    public static JSONArray iBeaconsSetToJSONArray(Set<DetectedIBeacon> iBeacons) throws JSONException {
        JSONArray iBeaconsJSONArray = new JSONArray();
        // Array order follows the set's iteration order, so it carries no meaning.
        for (DetectedIBeacon iBeacon : iBeacons) {
            iBeaconsJSONArray.put(detectedIBeaconToJSON(iBeacon));
        }
        return iBeaconsJSONArray;
    }

    public static Set<DetectedIBeacon> iBeaconsFromJSONArray(JSONArray iBeaconsJSONArray) throws JSONException {
        // Duplicates collapse according to DetectedIBeacon's equals and hashCode. An empty array
        // gives an empty set, and one bad element makes the whole call throw.
        Set<DetectedIBeacon> iBeacons = new HashSet<>();
        for (int i = 0; i < iBeaconsJSONArray.length(); i++) {
            iBeacons.add(detectedIBeaconFromJSON(iBeaconsJSONArray.getJSONObject(i)));
        }
        return iBeacons;
    }
}
