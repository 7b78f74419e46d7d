/*
 * Registers one listener with the network location provider and passes each fix from the main
 * looper to a single worker thread, which runs onLocation. The listener sits in a static field so
 * a later startLocationUpdates call can unregister it first, and the method is synchronized so two
 * callers can't interleave that swap.
 */
package com.ibm.mce.sdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import com.ibm.mce.sdk.api.Constants;
import com.ibm.mce.sdk.registration.DeliveryChannel;
import com.ibm.mce.sdk.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Follows the device's location from Android's network location provider. Each update is
 * broadcast; one outside the current reference area makes a new area centred near it and syncs it
 * with the server, and each picks the locations to track anew around it and reports it to the
 * custom-location store.
 */
public class LocationRetrieveService {
    private static final String TAG = "@Location.@Retrieve";
    /**
     * One thread: updates are handled one at a time, in arrival order, off the main thread.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static LocationListener listener;

    public static synchronized void startLocationUpdates(Context context) {
        final Context app = context.getApplicationContext();
        android.location.LocationManager system = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Without this, each call would add another listener and every fix would be handled once
        // per registration.
        if (listener != null) {
            system.removeUpdates(listener);
        }
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        onLocation(app, location);
                    }
                });
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            // Zero minimum time and zero minimum distance, so every fix the provider reports is
            // delivered, on the main looper.
            system.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, 0, 0, listener, Looper.getMainLooper());
        } catch (SecurityException e) {
            Logger.e(TAG, "No location permission", e);
        }
    }

    /**
     * Handles one location update.
     *
     * @return null when the reference area was synced, else why it was not
     */
    public static String onLocation(Context context, Location location) {
        if (!LocationPreferences.isEnableLocations(context)) {
            return "Location support is disabled";
        }
        Bundle extras = new Bundle();
        extras.putParcelable(Constants.Feedback.LOCATION_EXTRA, location);
        DeliveryChannel.broadcastFeedback(context, Constants.Feedback.BroadcastAction.LOCATION_UPDATE, extras, null);
        LocationPreferences.ReferenceArea refArea = LocationPreferences.getCurrentRefArea(context);
        // A new area is made when there is no fix yet or this one lies beyond the radius, e.g.
        // 1200 away with radius 1000. Its centre comes from fuzzLocation with a tenth of the
        // radius (100 here), and the radius carries over.
        if (refArea.getRealLocation() == null || refArea.getRealLocation().distanceTo(location) > refArea.getRadius()) {
            refArea = new LocationPreferences.ReferenceArea(LocationUtil.fuzzLocation(location, refArea.getRadius() / 10),
                    location, refArea.getRadius(), null);
        }
        // A first sync makes the first search itself.
        boolean searched = LocationPreferences.getCurrentLocationsState(context).getLastSearchLocation() != null;
        String failure = null;
        try {
            // The failure is caught so the nearby registration below still runs; its message
            // becomes the return value.
            LocationManager.syncCurrentReferenceArea(context, refArea, location);
        } catch (Exception e) {
            Logger.e(TAG, "Location sync failed", e);
            failure = "Location sync failed: " + e.getMessage();
        }
        if (searched) {
            LocationManager.registerNearbyLocations(context, location);
        }
        return failure;
    }
}
