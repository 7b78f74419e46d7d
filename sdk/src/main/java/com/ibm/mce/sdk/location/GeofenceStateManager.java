/*
 * Persists each geofence's state in a private shared preferences file as a two-character string
 * keyed by request id. The first character is E when entered, else -, and the second is D when
 * dwelled, else -. One instance serves the whole app, and deactivateAll also re-registers
 * geofences through the geofences manager.
 */
package com.ibm.mce.sdk.location;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps each geofence's state, by its request id. Entering or leaving a geofence clears its dwell.
 */
public class GeofenceStateManager {
    public static final Object SYNC_OBJ = new Object();
    private static final String PREFS_NAME = "MCE_GEOFENCE_STATES";
    private static GeofenceStateManager instance;
    private final Context context;
    private final SharedPreferences states;

    private GeofenceStateManager(Context context) {
        this.context = context;
        states = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized GeofenceStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceStateManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Null for a geofence with no state.
     */
    public GeofenceState getGeofenceState(String requestId) {
        String state = states.getString(requestId, null);
        return state == null ? null : new GeofenceState(state.charAt(0) == 'E', state.charAt(1) == 'D');
    }

    public void setGeofenceEntered(String requestId, boolean entered) {
        // commit writes synchronously, so a read that follows sees the new state.
        states.edit().putString(requestId, entered ? "E-" : "--").commit();
    }

    public void setGeofenceDwelled(String requestId) {
        GeofenceState state = getGeofenceState(requestId);
        // Keeps the entered flag and sets dwell: "E-" becomes "ED", and an unknown or left
        // geofence becomes "-D".
        states.edit().putString(requestId, (state != null && state.isEntered() ? "E" : "-") + "D").commit();
    }

    /**
     * Forgets every state and hands Play services the tracked geofences, none once location
     * support is off.
     */
    public void deactivateAll() {
        states.edit().clear().commit();
        GeofencesManager.getInstance(context).ensureGeofenceOperations();
    }
}
