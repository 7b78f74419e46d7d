/*
 * Reads the latest daily visit per place, saves a changed duration, and deletes rows by age.
 */
package com.ibm.mce.sdk.location.cognitive;

import com.ibm.mce.sdk.util.db.DatabaseHelper;

import java.util.List;

public class DailyVisitClassAccess extends DatabaseHelper.ClassAccess<DailyVisit> {
    DailyVisitClassAccess(DatabaseHelper helper) {
        super(helper, DailyVisit.class);
    }

    public DailyVisit getLastDailyVisit(String placeId) {
        // Newest start first, limit 1; null when the place has no rows.
        List<DailyVisit> visits = query("place_id = ?", new String[]{placeId}, "visit_start_time DESC", "1");
        return visits.isEmpty() ? null : visits.get(0);
    }

    public void updateDailyVisitDuration(DailyVisit dailyVisit) {
        update(dailyVisit);
    }

    public void clearVisitsOlderThan(long duration) {
        // duration is in milliseconds; rows starting exactly at now minus duration are kept.
        delete("visit_start_time < ?", new String[]{String.valueOf(System.currentTimeMillis() - duration)});
    }
}
