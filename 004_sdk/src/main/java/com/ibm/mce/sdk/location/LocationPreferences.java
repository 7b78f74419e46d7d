package com.ibm.mce.sdk.location;

import android.location.Location;

import com.ibm.mce.sdk.Preferences;

import java.util.Date;

/**
 * Location support's settings and state.
 */
public class LocationPreferences extends Preferences {
    /**
     * The area whose locations the device holds: a (fuzzed) centre sent to the server, the real
     * centre, its radius, and when it was last synced.
     */
    public static class ReferenceArea {
        private final Location location;
        private final Location realLocation;
        private final int radius;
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
}
