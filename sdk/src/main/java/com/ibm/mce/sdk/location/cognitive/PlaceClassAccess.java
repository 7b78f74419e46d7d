/*
 * Queries places by recency, by containment of a point and by id, and deletes those not updated
 * within a given age.
 */
package com.ibm.mce.sdk.location.cognitive;

import com.ibm.mce.sdk.util.db.DatabaseHelper;

import java.util.List;

public class PlaceClassAccess extends DatabaseHelper.ClassAccess<Place> {
    PlaceClassAccess(DatabaseHelper helper) {
        super(helper, Place.class);
    }

    public Place getLastUpdatedPlace() {
        List<Place> places = query(null, null, "last_updated DESC", "1");
        return places.isEmpty() ? null : places.get(0);
    }

    /**
     * The places whose bounds hold the location.
     */
    public List<Place> getRelevantPlaces(float latitude, float longitude) {
        String lat = String.valueOf(latitude);
        String lng = String.valueOf(longitude);
        // Bounds are inclusive: with min_lat 10 and max_lat 11, a latitude of 11 still matches. A
        // point inside several overlapping boxes returns them all.
        return query("min_lat <= ? AND max_lat >= ? AND min_lng <= ? AND max_lng >= ?",
                new String[]{lat, lat, lng, lng}, null, null);
    }

    public void updateLastUpdatedTime(Place place) {
        update(place);
    }

    public Place getPlaceById(String id) {
        // A null id gives null without a query, as for a custom location with no place.
        return id == null ? null : getInstance(id);
    }

    public void clearPlacesNotUpdateFor(long duration) {
        delete("last_updated < ?", new String[]{String.valueOf(System.currentTimeMillis() - duration)});
    }
}
