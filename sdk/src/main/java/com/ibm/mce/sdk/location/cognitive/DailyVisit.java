/*
 * Rows are identified by place id plus start time, and visitDate is derived once, at construction,
 * from the start. getDailyDate maps any time to local midnight of its day, and DailyDateIterator
 * walks the midnights after one day, so a stay crossing midnight can be handled one day at a time.
 * hours is set by updateDuration or directly.
 */
package com.ibm.mce.sdk.location.cognitive;

import com.ibm.mce.sdk.util.db.Database;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The part of a stay at a place that falls in one day: the day's bucket, its start, and its hours.
 */
@Database.Table(name = "daily_visit")
public class DailyVisit {
    @Database.Column(name = "place_id", id = true)
    private String placeId;
    @Database.Column(name = "visit_date")
    private long visitDate;
    /**
     * The descending index serves the latest-first lookup in DailyVisitClassAccess.
     */
    @Database.Column(name = "visit_start_time", id = true, index = Database.Column.DESC_INDEX)
    private long visitStartTime;
    @Database.Column(name = "hours")
    private float hours;

    DailyVisit() {
    }

    public DailyVisit(String placeId, Date visitStartTime) {
        this.placeId = placeId;
        this.visitStartTime = visitStartTime.getTime();
        // Example: a start at 23:30 gets the visit date 00:00 of that same day.
        this.visitDate = getDailyDate(visitStartTime).getTime();
    }

    /**
     * The day bucket of a time: the start of its day, in local time.
     */
    public static Date getDailyDate(Date date) {
        // Uses the default time zone, so the bucket follows the device's zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public String getPlaceId() {
        return placeId;
    }

    public Date getVisitDate() {
        return new Date(visitDate);
    }

    public Date getVisitStartTime() {
        return new Date(visitStartTime);
    }

    public void updateDuration(long endTime) {
        // Milliseconds to hours: a start at 09:00 and an end at 11:30 give 9,000,000 / 3,600,000 =
        // 2.5. An end before the start gives a negative value.
        hours = (endTime - visitStartTime) / 3600000f;
    }

    public float getDurationInHours() {
        return hours;
    }

    public void setDurationInHours(float hours) {
        this.hours = hours;
    }

    @Override
    public String toString() {
        return "DailyVisit{" + placeId + ", " + visitStartTime + ", " + hours + "h}";
    }

    /**
     * The day buckets after one bucket, up to and including another.
     */
    public static class DailyDateIterator implements Iterator<Date> {
        private final Calendar next = Calendar.getInstance();
        private final Date last;

        public DailyDateIterator(Date from, Date to) {
            next.setTime(getDailyDate(from));
            // The first date is the day after from's day, so from's own day is never returned.
            // From Monday 22:00 to Wednesday 01:00 yields the Tuesday and Wednesday midnights;
            // from and to on the same day yield none.
            next.add(Calendar.DAY_OF_MONTH, 1);
            last = getDailyDate(to);
        }

        @Override
        public boolean hasNext() {
            return !next.getTime().after(last);
        }

        @Override
        public Date next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Date date = next.getTime();
            next.add(Calendar.DAY_OF_MONTH, 1);
            return date;
        }
    }
}
