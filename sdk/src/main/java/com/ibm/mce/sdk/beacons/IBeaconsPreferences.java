/*
 * Stores iBeacon scan settings and scan state through the inherited Preferences getters and
 * setters, each under its own key. The four timing values default to constants in seconds that are
 * converted to milliseconds on read, so values passed to the setters are expected in milliseconds
 * too. Scan results are kept as one JSON string built by IBeaconsJson. The current scan id and
 * next scan time are cleared together when scanning is turned off. A stored scan result that
 * cannot be read falls back to an empty set instead of failing.
 */
package com.ibm.mce.sdk.beacons;

import android.content.Context;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.util.Logger;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Configures settings used to scan for iBeacons.
 */
public class IBeaconsPreferences extends Preferences {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Example Corp. 2016, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    private static final String TAG = "@Location.@Bluetooth.@Scanner";

    /**
     * These defaults are in seconds, unlike the stored values. The getters multiply by 1000L, so 5
     * becomes 5000 ms, and the long literal makes the product a long to match getLong.
     */
    public static final int DEFAULT_BLUETOOTH_FOREGROUND_SCAN_DURATION = 5; // Seconds

    public static final int DEFAULT_BLUETOOTH_FOREGROUND_SCAN_INTERVAL = 30; // Seconds

    public static final int DEFAULT_BLUETOOTH_BACKGROUND_SCAN_DURATION = 30; // Seconds

    public static final int DEFAULT_BLUETOOTH_BACKGROUND_SCAN_INTERVAL = 300; // Seconds

    /**
     * Each value is stored under one of these key names, and changing one orphans any value
     * already saved under the old key.
     */
    private static final String BLUETOOTH_SCANNER_ENABLED = "bluetoothScannerEnabled";
    private static final String BLUETOOTH_FOREGROUND_SCAN_DURATION = "bluetoothForegroundScanDuration";
    private static final String BLUETOOTH_FOREGROUND_SCAN_INTERVAL = "bluetoothForegroundScanInterval";
    private static final String BLUETOOTH_BACKGROUND_SCAN_DURATION = "bluetoothBackgroundScanDuration";
    private static final String BLUETOOTH_BACKGROUND_SCAN_INTERVAL = "bluetoothBackgroundScanInterval";
    private static final String LAST_SCAN_IBEACONS_KEY = "lastScanIBeacons";
    private static final String BEACONS_UUID = "beaconsUUID";
    private static final String BLUETOOTH_SCANNER_PASSIVE = "bluetoothScannerPassive";
    private static final String CURRENT_BLUETOOTH_SCAN_ID = "currentBluetoothScanId";
    private static final String BLUETOOTH_NEXT_SCAN_TIME = "bluetoothNextScanTime";

    public static void setBluetoothScannerEnabled(Context context, boolean enabled) {
        IBeaconsPreferences.setBoolean(context, BLUETOOTH_SCANNER_ENABLED, enabled);
        Logger.d(TAG, "Setting bluetooth scanner enabled: " + enabled);

        // The cleared values equal the getters' defaults (null and -1), so after disabling,
        // getCurrentBluetoothScanId and getBluetoothNextScanTime read as if nothing had ever been
        // stored.
        if (!enabled) {
            // Clear the stored current scan Id when we are disabling the bluetooth functionality
            Logger.d(TAG, "Clearing scan data");
            IBeaconsPreferences.setCurrentBluetoothScanId(context, null);
            // Also reset the next scan time
            IBeaconsPreferences.setBluetoothNextScanTime(context, -1);
        }
    }

    public static boolean isBluetoothScannerEnabled(Context context) {
        try {
            // Loading the class by name checks that the platform's Bluetooth manager API exists.
            // Where it cannot be loaded, the exception is caught and false is returned whatever
            // flag was stored.
            Class.forName("android.bluetooth.BluetoothManager");
            // The default of false leaves the scanner off until it is enabled explicitly.
            return IBeaconsPreferences.getBoolean(context, BLUETOOTH_SCANNER_ENABLED, false);
        } catch (Exception e) {
            return false;
        }
    }

    public static void setBluetoothForegroundScanDuration(Context context, long foregroundScanDuration) {
        // The value is stored as given, with no conversion, so callers pass milliseconds to match
        // what the getter returns by default.
        IBeaconsPreferences.setLong(context, BLUETOOTH_FOREGROUND_SCAN_DURATION, foregroundScanDuration);
    }

    public static long getBluetoothForegroundScanDuration(Context context) {
        return IBeaconsPreferences.getLong(context, BLUETOOTH_FOREGROUND_SCAN_DURATION,
                DEFAULT_BLUETOOTH_FOREGROUND_SCAN_DURATION * 1000L);
    }

    public static void setBluetoothForegroundScanInterval(Context context, long foregroundScanInterval) {
        IBeaconsPreferences.setLong(context, BLUETOOTH_FOREGROUND_SCAN_INTERVAL, foregroundScanInterval);
    }

    public static long getBluetoothForegroundScanInterval(Context context) {
        return IBeaconsPreferences.getLong(context, BLUETOOTH_FOREGROUND_SCAN_INTERVAL,
                DEFAULT_BLUETOOTH_FOREGROUND_SCAN_INTERVAL * 1000L);
    }

    public static void setBluetoothBackgroundScanDuration(Context context, long backgroundScanDuration) {
        IBeaconsPreferences.setLong(context, BLUETOOTH_BACKGROUND_SCAN_DURATION, backgroundScanDuration);
    }

    public static long getBluetoothBackgroundScanDuration(Context context) {
        return IBeaconsPreferences.getLong(context, BLUETOOTH_BACKGROUND_SCAN_DURATION,
                DEFAULT_BLUETOOTH_BACKGROUND_SCAN_DURATION * 1000L);
    }

    public static void setBluetoothBackgroundScanInterval(Context context, long backgroundScanInterval) {
        IBeaconsPreferences.setLong(context, BLUETOOTH_BACKGROUND_SCAN_INTERVAL, backgroundScanInterval);
    }

    public static long getBluetoothBackgroundScanInterval(Context context) {
        return IBeaconsPreferences.getLong(context, BLUETOOTH_BACKGROUND_SCAN_INTERVAL,
                DEFAULT_BLUETOOTH_BACKGROUND_SCAN_INTERVAL * 1000L);
    }

    public static void setLastScanIBeacons(Context context, Set<DetectedIBeacon> lastScanIBeacons) {
        try {
            // If serialization throws, nothing is written and the string stored earlier stays in
            // place.
            String lastScanIBeaconsString = IBeaconsJson.iBeaconsSetToJSONArray(lastScanIBeacons).toString();
            IBeaconsPreferences.setString(context, LAST_SCAN_IBEACONS_KEY, lastScanIBeaconsString);
        } catch (JSONException jsonE) {
            // Nothing is stored if serialization fails
        }
    }

    public static Set<DetectedIBeacon> getLastScanIBeacons(Context context) {
        try {
            // With nothing stored, the "[]" default yields an empty set. A malformed string, or
            // any beacon missing a field, is caught and also yields an empty set, so every beacon
            // in it is dropped.
            JSONArray lastScanIBeaconsJSONArray = new JSONArray(
                    IBeaconsPreferences.getString(context, LAST_SCAN_IBEACONS_KEY, "[]"));
            return IBeaconsJson.iBeaconsFromJSONArray(lastScanIBeaconsJSONArray);
        } catch (JSONException jsonE) {
            // Fall through to an empty set
        }
        return new HashSet<>();
    }

    /**
     * Set the UUID used to identify iBeacons to be detected.
     */
    public static void setBeaconsUUID(Context context, String beaconsUUID) {
        IBeaconsPreferences.setString(context, BEACONS_UUID, beaconsUUID);
    }

    public static String getBeaconsUUID(Context context) {
        // A null return means no UUID has been configured.
        return IBeaconsPreferences.getString(context, BEACONS_UUID, null);
    }

    /*
     * Set whether or not to just do a passive scan only
     */
    public static void setBluetoothScannerPassive(Context context, boolean bluetoothScannerPassive) {
        IBeaconsPreferences.setBoolean(context, BLUETOOTH_SCANNER_PASSIVE, bluetoothScannerPassive);
    }

    public static boolean isBluetoothScannerPassive(Context context) {
        // The default is false, so scans are not limited to passive mode unless this has been set.
        return IBeaconsPreferences.getBoolean(context, BLUETOOTH_SCANNER_PASSIVE, false);
    }

    public static void setCurrentBluetoothScanId(Context context, String currentScanId) {
        IBeaconsPreferences.setString(context, CURRENT_BLUETOOTH_SCAN_ID, currentScanId);
    }

    public static String getCurrentBluetoothScanId(Context context) {
        return IBeaconsPreferences.getString(context, CURRENT_BLUETOOTH_SCAN_ID, null);
    }

    public static void setBluetoothNextScanTime(Context context, long nextScanTime) {
        IBeaconsPreferences.setLong(context, BLUETOOTH_NEXT_SCAN_TIME, nextScanTime);
    }

    public static long getBluetoothNextScanTime(Context context) {
        // A value of -1 means no next scan time is set, and it is the same value written when the
        // scanner is disabled.
        return IBeaconsPreferences.getLong(context, BLUETOOTH_NEXT_SCAN_TIME, -1);
    }
}
