/*
 * Extends MceLocation with the three iBeacon identity values. The full constructor passes 0 and
 * the given dwell time to MceLocation. The no-argument constructor and the setters let code build
 * an instance field by field.
 */
package com.ibm.mce.sdk.beacons;

import com.ibm.mce.sdk.location.MceLocation;

/**
 * An iBeacon location, told apart by its proximity UUID, major and minor.
 */
public class IBeacon extends MceLocation {
    private String proximityUUID;
    private int major;
    private int minor;

    /**
     * Left empty so that MceBluetoothScanner.parse can create an instance and set its fields one
     * by one.
     */
    public IBeacon() {
    }

    public IBeacon(String id, String proximityUUID, int major, int minor, float latitude, float longitude, int dwellTime) {
        super(id, latitude, longitude, 0, dwellTime);
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public void setProximityUUID(String proximityUUID) {
        this.proximityUUID = proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }
}
