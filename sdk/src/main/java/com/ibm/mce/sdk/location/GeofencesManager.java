/*
 * Builds Play services geofences from the tracked geofence ids in the stored locations state and
 * registers them under one pending intent aimed at the geofence intent service. Each call first
 * removes everything registered under that intent and then adds the current set, so the
 * registration follows the stored state. A single instance per app remembers the ids it last
 * handed over.
 */
package com.ibm.mce.sdk.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.ibm.mce.sdk.location.cognitive.CustomLocation;
import com.ibm.mce.sdk.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hands the tracked geofences to Play services, which reports their transitions to
 * {@link GeofenceIntentService}.
 */
public class GeofencesManager {
    private static final String TAG = "@Location.@Geofence.@Manager";
    public static final Object GEOFENCE_OPERATIONS_SYNC = new Object();
    private static GeofencesManager instance;
    private final Context context;
    private Set<String> registeredIds = new HashSet<String>();

    private GeofencesManager(Context context) {
        this.context = context;
    }

    public static synchronized GeofencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new GeofencesManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The geofences last handed to Play services, by request id.
     */
    public Set<String> getRegisteredIds() {
        return registeredIds;
    }

    /**
     * Replaces the geofences Play services watches with the tracked ones.
     *
     * @return false when Play services refused the change
     */
    public boolean ensureGeofenceOperations() {
        // Copied so later changes to the stored state's live set do not alter registeredIds.
        Set<String> tracked = new HashSet<String>(LocationPreferences.getCurrentLocationsState(context).getTrackedGeofencesIds());
        List<Geofence> geofences = new ArrayList<Geofence>();
        for (LocationApi location : LocationManager.getLocations(context, tracked)) {
            // Custom locations use the prefixed request id, matching how the locations state
            // stores them among the tracked geofences.
            String requestId = location instanceof CustomLocation
                    ? CustomLocation.CUSTOM_LOCATION_GEOFENCE_ID_PREFIX + location.getId() : location.getId();
            geofences.add(new Geofence.Builder()
                    .setRequestId(requestId)
                    .setCircularRegion(location.getLatitude(), location.getLongitude(), location.getRadius())
                    .setLoiteringDelay(location.getDwellTime() * 1000)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT
                            | Geofence.GEOFENCE_TRANSITION_DWELL)
                    .build());
        }
        // Updated before the Play services calls, so it holds the tracked ids even when those
        // calls throw.
        registeredIds = tracked;
        try {
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, GeofenceIntentService.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            LocationServices.getGeofencingClient(context).removeGeofences(pendingIntent);
            if (!geofences.isEmpty()) {
                LocationServices.getGeofencingClient(context).addGeofences(new GeofencingRequest.Builder()
                        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                        .addGeofences(geofences).build(), pendingIntent);
            }
            Logger.d(TAG, "Geofences handed to Play services: " + tracked);
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "Play services refused the geofences " + tracked, e);
            return false;
        }
    }
}
