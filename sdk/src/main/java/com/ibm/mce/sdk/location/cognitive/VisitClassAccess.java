/*
 * Finds the current visit, saves its duration or departure, measures how old the stored data is,
 * and deletes old visits.
 */
package com.ibm.mce.sdk.location.cognitive;

import com.ibm.mce.sdk.util.db.DatabaseHelper;

import java.util.List;

public class VisitClassAccess extends DatabaseHelper.ClassAccess<Visit> {
    VisitClassAccess(DatabaseHelper helper) {
        super(helper, Visit.class);
    }

    /**
     * The latest visit.
     */
    public Visit getCurrentVisit() {
        // Across all places: the visit with the latest arrival, wherever it was.
        List<Visit> visits = query(null, null, "arrival_date DESC", "1");
        return visits.isEmpty() ? null : visits.get(0);
    }

    public void updateDurationInHours(Visit visit) {
        update(visit);
    }

    public void updateDepartureDate(Visit visit) {
        update(visit);
    }

    /**
     * The time since the oldest arrival, in milliseconds; 0 with no visits.
     */
    public long getDataAge() {
        Number oldest = helper.getNumericResult("SELECT MIN(arrival_date) FROM visit", null);
        // Example: an oldest arrival two days ago gives about 172,800,000.
        return oldest == null ? 0 : System.currentTimeMillis() - oldest.longValue();
    }

    public void clearVisitsOlderThan(long duration) {
        // The cutoff is now minus duration, in milliseconds.
        delete("arrival_date < ?", new String[]{String.valueOf(System.currentTimeMillis() - duration)});
    }
}
