/*
 * Immutable snapshot of a geofence's state, decoded from stored text; its constructor is
 * package-private, so only package code creates it.
 */
package com.ibm.mce.sdk.location;

/**
 * Whether the device is inside a geofence, and whether it dwelled there.
 */
public class GeofenceState {
    private final boolean entered;
    private final boolean dwelled;

    GeofenceState(boolean entered, boolean dwelled) {
        this.entered = entered;
        this.dwelled = dwelled;
    }

    public boolean isEntered() {
        return entered;
    }

    public boolean isDwelled() {
        return dwelled;
    }
}
