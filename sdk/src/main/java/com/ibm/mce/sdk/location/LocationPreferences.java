/*
 * Reads location support's settings from the SDK configuration, falling back to defaults when none
 * is loaded, and stores its state as preferences: the enabled flag, the reference area and the
 * locations state, the last two as JSON text. Reads of stored JSON never throw; missing or
 * unreadable values become defaults, and write failures are only logged. LocationsUrl builds the
 * server endpoints for syncing locations and sending events from the app key and the
 * registration's user and channel ids.
 */
package com.ibm.mce.sdk.location;

import android.content.Context;
import android.location.Location;

import com.ibm.mce.sdk.MceServerUrl;
import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.MceSdkConfiguration;
import com.ibm.mce.sdk.api.registration.RegistrationDetails;
import com.ibm.mce.sdk.beacons.IBeacon;
import com.ibm.mce.sdk.location.cognitive.CustomLocation;
import com.ibm.mce.sdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Location support's settings (from the configuration) and state.
 */
public class LocationPreferences extends Preferences {
    private static final String TAG = "@Location.@Preferences";
    private static final String ENABLE_LOCATIONS = "enableLocations";
    private static final String CURRENT_REF_AREA = "currentRefArea";
    private static final String CURRENT_LOCATIONS_STATE = "currentLocationsState";
    /**
     * Seconds, so 300 is five minutes.
     */
    private static final int DEFAULT_DWELL_TIME = 300;
    /**
     * Built from an empty JSON object, so its getters give the configuration class's own defaults;
     * used until the SDK has a configuration.
     */
    private static final MceSdkConfiguration DEFAULTS = new MceSdkConfiguration(new JSONObject());

    static final LocationsUrl URL = new LocationsUrl();

    static class LocationsUrl extends MceServerUrl {
        String getLocationsUrl(Context context) {
            RegistrationDetails details = MceSdk.getRegistrationClient().getRegistrationDetails(context);
            // Path segments in order under the base URL: 3.0/apps/<app key>/users/<user
            // id>/channels/<channel id>/locations/sync, which needs the registration's user and
            // channel ids.
            return buildURL(getBaseUrl(), "3.0", "apps", MceSdk.getRegistrationClient().getAppKey(context), "users",
                    details.getUserId(), "channels", details.getChannelId(), "locations", "sync");
        }

        String getEventsUrl(Context context) {
            RegistrationDetails details = MceSdk.getRegistrationClient().getRegistrationDetails(context);
            // Same path as the sync URL, but ending in events instead of locations/sync.
            return buildURL(getBaseUrl(), "3.0", "apps", MceSdk.getRegistrationClient().getAppKey(context), "users",
                    details.getUserId(), "channels", details.getChannelId(), "events");
        }
    }

    private static MceSdkConfiguration configuration() {
        // Falls back on each call, so defaults apply only while the SDK has no configuration.
        return MceSdk.getConfiguration() != null ? MceSdk.getConfiguration() : DEFAULTS;
    }

    public static boolean isEnableLocations(Context context) {
        return getBoolean(context, ENABLE_LOCATIONS, false);
    }

    public static void setEnableLocations(Context context, boolean enabled) {
        setBoolean(context, ENABLE_LOCATIONS, enabled);
    }

    public static void setCurrentRefArea(Context context, ReferenceArea refArea) {
        try {
            // A null area passes null to setString instead of JSON; a serialization error is
            // logged and leaves the old value in place.
            setString(context, CURRENT_REF_AREA, refArea == null ? null : LocationUtil.refAreaToJSON(refArea).toString());
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to store the reference area", e);
        }
    }

    /**
     * The stored area, or one of the configured radius with no centre yet.
     */
    public static ReferenceArea getCurrentRefArea(Context context) {
        String stored = getString(context, CURRENT_REF_AREA, null);
        if (stored != null) {
            try {
                return LocationUtil.refAreaFromJSON(new JSONObject(stored));
            } catch (JSONException e) {
                Logger.e(TAG, "Failed to read the reference area", e);
            }
        }
        // Fallback when nothing is stored or the stored JSON cannot be read: no centre, no real
        // centre, the configured sync radius and no sync time.
        return new ReferenceArea(null, null, configuration().getSyncRadius(), null);
    }

    public static void setCurrentLocationsState(Context context, LocationsState state) {
        try {
            setString(context, CURRENT_LOCATIONS_STATE, state == null ? null : state.toJSON().toString());
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to store the locations state", e);
        }
    }

    /**
     * The stored state, or an empty one.
     */
    public static LocationsState getCurrentLocationsState(Context context) {
        String stored = getString(context, CURRENT_LOCATIONS_STATE, null);
        try {
            // An empty state has no last search and no tracked ids, so the geofences manager
            // registers nothing from it.
            return stored == null ? new LocationsState() : LocationsState.fromJSON(new JSONObject(stored));
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to read the locations state", e);
            return new LocationsState();
        }
    }

    /**
     * The search radius and the minimum and maximum locations per search come straight from the
     * configuration, or from its defaults.
     */
    public static int getLocationsSearchRadius(Context context) {
        return configuration().getLocationsSearchRadius();
    }

    public static int getMinLocationsPerSearch(Context context) {
        return configuration().getMinLocationsForSearch();
    }

    public static int getMaxLocationsPerSearch(Context context) {
        return configuration().getMaxLocationsForSearch();
    }

    /**
     * The dwell time of a location that gives none, in seconds.
     */
    public static int getDefaultDwellTime(Context context) {
        // Fixed, ignoring both the context and the configuration.
        return DEFAULT_DWELL_TIME;
    }

    /**
     * The time between location syncs, in milliseconds.
     */
    static long getSyncInterval(Context context) {
        // Configured in seconds; multiplying by 1000L keeps the product a long, so 3600 gives
        // 3600000 ms without int overflow.
        return configuration().getSyncInterval() * 1000L;
    }

    /**
     * The area whose locations the device holds: a (fuzzed) centre sent to the server, the real
     * centre, its radius, and when it was last synced.
     */
    public static class ReferenceArea {
        private final Location location;
        private final Location realLocation;
        private final int radius;
        /**
         * The only mutable field, updated after each sync.
         */
        private Date lastSynched;

        public ReferenceArea(Location location, Location realLocation, int radius, Date lastSynched) {
            this.location = location;
            this.realLocation = realLocation;
            this.radius = radius;
            this.lastSynched = lastSynched;
        }

        public Location getLocation() {
            return location;
        }

        public Location getRealLocation() {
            return realLocation;
        }

        public int getRadius() {
            return radius;
        }

        public Date getLastSynched() {
            return lastSynched;
        }

        public void setLastSynched(Date lastSynched) {
            this.lastSynched = lastSynched;
        }
    }

    /**
     * The last nearby search, the locations it picked for tracking, and those the last sync changed.
     */
    public static class LocationsState {
        private Location lastSearchLocation;
        private int lastSearchRadius;
        /**
         * Geofence request ids that the geofences manager registers, including the prefixed ids of
         * custom locations.
         */
        private final Set<String> trackedGeofencesIds = new HashSet<String>();
        private final Set<String> trackedBeaconsIds = new HashSet<String>();
        private final Set<String> updatedLocationsIds = new HashSet<String>();

        public Location getLastSearchLocation() {
            return lastSearchLocation;
        }

        public int getLastSearchRadius() {
            return lastSearchRadius;
        }

        /**
         * Replaces, rather than extends, the set of ids the last sync changed.
         */
        public void setUpdatedLocations(Context context, List<LocationApi> locations) {
            updatedLocationsIds.clear();
            for (LocationApi location : locations) {
                updatedLocationsIds.add(location.getId());
            }
        }

        /**
         * Tracks the given locations: beacons by id, geofences by id and custom locations by
         * their "custom_" geofence id.
         */
        public void updateSearch(Context context, Location location, int radius, List<LocationApi> locations) {
            lastSearchLocation = location;
            lastSearchRadius = radius;
            trackedGeofencesIds.clear();
            trackedBeaconsIds.clear();
            // Example: beacon b1, custom location c1 and geofence g1 give beacons {b1} and
            // geofences {prefix + c1, g1}; ids tracked before are discarded.
            for (LocationApi tracked : locations) {
                if (tracked instanceof IBeacon) {
                    trackedBeaconsIds.add(tracked.getId());
                } else if (tracked instanceof CustomLocation) {
                    trackedGeofencesIds.add(CustomLocation.CUSTOM_LOCATION_GEOFENCE_ID_PREFIX + tracked.getId());
                } else {
                    trackedGeofencesIds.add(tracked.getId());
                }
            }
        }

        /**
         * Returns the live set, so changing it changes this state; the geofences manager copies it
         * before use.
         */
        public Set<String> getTrackedBeaconsIds() {
            return trackedBeaconsIds;
        }

        public Set<String> getTrackedGeofencesIds() {
            return trackedGeofencesIds;
        }

        JSONObject toJSON() throws JSONException {
            // Sets are written as JSON arrays in set iteration order, so the order of ids is not
            // kept.
            return new JSONObject().put("lastSearchLocation", LocationUtil.locationToJSON(lastSearchLocation))
                    .put("lastSearchRadius", lastSearchRadius)
                    .put("trackedGeofencesIds", new JSONArray(trackedGeofencesIds))
                    .put("trackedBeaconsIds", new JSONArray(trackedBeaconsIds))
                    .put("updatedLocationsIds", new JSONArray(updatedLocationsIds));
        }

        static LocationsState fromJSON(JSONObject json) throws JSONException {
            LocationsState state = new LocationsState();
            // Every key is required: a missing one throws, and getCurrentLocationsState then falls
            // back to an empty state.
            state.lastSearchLocation = LocationUtil.locationFromJSON(json.getJSONObject("lastSearchLocation"));
            state.lastSearchRadius = json.getInt("lastSearchRadius");
            addAll(state.trackedGeofencesIds, json.getJSONArray("trackedGeofencesIds"));
            addAll(state.trackedBeaconsIds, json.getJSONArray("trackedBeaconsIds"));
            addAll(state.updatedLocationsIds, json.getJSONArray("updatedLocationsIds"));
            return state;
        }

        /**
         * Repeated entries in the array collapse into one set entry.
         */
        private static void addAll(Set<String> set, JSONArray array) throws JSONException {
            for (int i = 0; i < array.length(); i++) {
                set.add(array.getString(i));
            }
        }
    }
}
