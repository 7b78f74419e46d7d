/*
 * Mutable holder of one location's id, coordinates, radius and dwell time, read through
 * LocationApi and changed field by field through its setters; MceGeofence reuses it unchanged.
 */
package com.ibm.mce.sdk.location;

public class MceLocation implements LocationApi {
    private String id;
    private float latitude;
    private float longitude;
    private int radius;
    private int dwellTime;

    /**
     * Leaves the id null and every number 0 until the setters fill them in.
     */
    public MceLocation() {
    }

    /**
     * Values are stored as given, with no range checks on coordinates, radius or dwell time.
     */
    public MceLocation(String id, float latitude, float longitude, int radius, int dwellTime) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.dwellTime = dwellTime;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    @Override
    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    @Override
    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public int getDwellTime() {
        return dwellTime;
    }

    public void setDwellTime(int dwellTime) {
        this.dwellTime = dwellTime;
    }
}
