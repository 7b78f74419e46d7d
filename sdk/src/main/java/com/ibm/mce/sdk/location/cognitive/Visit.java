/*
 * Rows are keyed by place id and arrival time. departureDate is a nullable Long, so an ongoing
 * visit stores null. hours is kept up to date by updateDuration while the visit runs and fixed by
 * setDepartureDate at its end.
 */
package com.ibm.mce.sdk.location.cognitive;

import com.ibm.mce.sdk.util.db.Database;

import java.util.Date;

/**
 * A stay at a place, from arrival to departure (none while it goes on).
 */
@Database.Table(name = "visit")
public class Visit {
    @Database.Column(name = "place_id", id = true)
    private String placeId;
    @Database.Column(name = "arrival_date", id = true, index = Database.Column.DESC_INDEX)
    private long arrivalDate;
    @Database.Column(name = "departure_date")
    private Long departureDate;
    @Database.Column(name = "hours")
    private float hours;

    Visit() {
    }

    public Visit(String placeId, Date arrivalDate) {
        this.placeId = placeId;
        this.arrivalDate = arrivalDate.getTime();
    }

    public String getPlaceId() {
        return placeId;
    }

    public Date getArrivalDate() {
        return new Date(arrivalDate);
    }

    public Date getDepartureDate() {
        return departureDate == null ? null : new Date(departureDate);
    }

    /**
     * Ends the visit; its duration runs to the departure.
     */
    public void setDepartureDate(Date departureDate) {
        // A null departure throws NullPointerException here.
        this.departureDate = departureDate.getTime();
        updateDuration(this.departureDate);
    }

    public void updateDuration(long time) {
        // Example: an arrival at 08:00 and a time of 08:45 give 2,700,000 / 3,600,000 = 0.75
        // hours.
        hours = (time - arrivalDate) / 3600000f;
    }

    public float getDurationInHours() {
        return hours;
    }

    public void setDurationInHours(float hours) {
        this.hours = hours;
    }

    @Override
    public String toString() {
        return "Visit{" + placeId + ", " + arrivalDate + ", " + hours + "h}";
    }
}
