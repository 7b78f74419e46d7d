/*
 * Rows are keyed by _id. The min and max coordinates form a box that
 * PlaceClassAccess.getRelevantPlaces tests a location against, separate from the centre.
 * lastUpdated is kept in epoch milliseconds and indexed descending, for finding the latest place
 * and deleting stale ones. Equality and hashing use the id alone, so two Place objects for the
 * same row compare equal whatever their other fields.
 */
package com.ibm.mce.sdk.location.cognitive;

import com.ibm.mce.sdk.util.db.Database;

import java.util.Date;

/**
 * A place the device stays at: its centre, the bounds that count as being there, and when it was last seen.
 */
@Database.Table(name = "place")
public class Place {
    @Database.Column(name = "_id", primaryKey = true, id = true)
    private String id;
    @Database.Column(name = "center_lat")
    private float centerLatitude;
    @Database.Column(name = "center_lng")
    private float centerLongitude;
    @Database.Column(name = "min_lat")
    private float minLatitude;
    @Database.Column(name = "min_lng")
    private float minLongitude;
    @Database.Column(name = "max_lat")
    private float maxLatitude;
    @Database.Column(name = "max_lng")
    private float maxLongitude;
    @Database.Column(name = "last_updated", index = Database.Column.DESC_INDEX)
    private long lastUpdated;

    Place() {
    }

    public Place(String id, float centerLatitude, float centerLongitude, float minLatitude, float minLongitude,
                 float maxLatitude, float maxLongitude, Date lastUpdated) {
        this.id = id;
        this.centerLatitude = centerLatitude;
        this.centerLongitude = centerLongitude;
        this.minLatitude = minLatitude;
        this.minLongitude = minLongitude;
        this.maxLatitude = maxLatitude;
        this.maxLongitude = maxLongitude;
        // lastUpdated must not be null: getTime on it would throw NullPointerException.
        this.lastUpdated = lastUpdated.getTime();
    }

    public String getId() {
        return id;
    }

    public float getCenterLatitude() {
        return centerLatitude;
    }

    public float getCenterLongitude() {
        return centerLongitude;
    }

    public float getMinLatitude() {
        return minLatitude;
    }

    public float getMinLongitude() {
        return minLongitude;
    }

    public float getMaxLatitude() {
        return maxLatitude;
    }

    public float getMaxLongitude() {
        return maxLongitude;
    }

    public Date getLastUpdated() {
        // A new Date each call, so changing the returned object leaves the place as it was.
        return new Date(lastUpdated);
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated.getTime();
    }

    @Override
    public boolean equals(Object o) {
        // Both this method and hashCode need a non-null id.
        return o instanceof Place && id.equals(((Place) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Place{" + id + "}";
    }
}
