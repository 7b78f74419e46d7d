/*
 * Exercises the cognitive location pipeline against a Robolectric database. Tests seed places,
 * visits and per-day visit buckets through CognitiveLocationDatabaseHelper, then call
 * CognitiveLocationManager.reportDeviceLocation. That call records the new position, extends or
 * splits visits into daily buckets, scores places against each CustomLocation's rules and returns
 * the locations whose assigned place changed. All dates are built relative to the start of today's
 * bucket, so results don't depend on when the suite runs. setUp resets TestApp before fetching the
 * helper, and the backup test repeats that pair after deleting the database file to get an empty
 * store.
 */
package com.ibm.mce.sdk.location.cognitive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.ibm.mce.sdk.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CognitiveLocationTest {
    /**
     * Milliseconds in one hour, used to turn timestamp differences into hours and whole days.
     */
    private static final long HOUR = 3600000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private CognitiveLocationDatabaseHelper db;
    /**
     * Start of the current daily bucket; getDailyDate drops the time of day, as the bucket test
     * checks by mapping 23:00 back to it.
     */
    private Date today;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        db = CognitiveLocationDatabaseHelper.getInstance(context);
        today = DailyVisit.getDailyDate(new Date());
    }

    /**
     * Returns the given hour on the day that lies the given number of days before today, e.g.
     * daysAgo(2, 18) is 18:00 two days back, and hour 0 gives that day's bucket start.
     */
    private Date daysAgo(int days, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        calendar.add(Calendar.HOUR_OF_DAY, hour);
        return calendar.getTime();
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * The place bounds reach 0.01 degrees either side of the centre, so at(32.0, 34.8) lands in
     * "home" and at(32.1, 34.9) in "work".
     */
    private static Place place(String id, float lat, float lng, Date lastUpdated) {
        return new Place(id, lat, lng, lat - 0.01f, lng - 0.01f, lat + 0.01f, lng + 0.01f, lastUpdated);
    }

    /**
     * Two days ago: 9 hours at work, then home from 18:00, still there.
     */
    private void seedTwoDaysAgo() {
        db.getPlaceAccess().add(place("work", 32.1f, 34.9f, daysAgo(2, 17)));
        db.getPlaceAccess().add(place("home", 32.0f, 34.8f, daysAgo(2, 18)));
        // The work visit is closed at 18:00 and its daily bucket holds 9 hours, while the home
        // visit and bucket stay open so the next report extends them.
        Visit work = new Visit("work", daysAgo(2, 9));
        work.setDepartureDate(daysAgo(2, 18));
        db.getVisitAccess().add(work);
        DailyVisit workDay = new DailyVisit("work", daysAgo(2, 9));
        workDay.updateDuration(daysAgo(2, 18).getTime());
        db.getDailyVisitAccess().add(workDay);
        db.getVisitAccess().add(new Visit("home", daysAgo(2, 18)));
        db.getDailyVisitAccess().add(new DailyVisit("home", daysAgo(2, 18)));
    }

    /**
     * Each rule adds its trailing weight 1 when it holds: less than half of a day spent there, and
     * at least 8 hours in a row.
     */
    private void addWorkLikeLocation() {
        db.getCustomLocationAccess().add(new CustomLocation("office", 200, 60, null, List.of(
                new CustomRule("office", "dailyProportion", 0.5, "<", 1),
                new CustomRule("office", "consecutiveHours", 8, ">=", 1))));
    }

    @Test
    public void visitsAcrossDaysAreAnalysedAndTheBestPlaceAssigned() {
        seedTwoDaysAgo();
        addWorkLikeLocation();
        // Reporting at home keeps the open home visit going, and the analysis assigns "work" to
        // the office location, so that one changed location is returned.
        List<CustomLocation> updated = CognitiveLocationManager.reportDeviceLocation(context, at(32.0, 34.8));
        assertEquals(1, updated.size());
        assertEquals("work", updated.get(0).getPlaceId());
        // Moving to work changes the current visit but not the assignment, so nothing is returned.
        assertTrue(CognitiveLocationManager.reportDeviceLocation(context, at(32.1, 34.9)).isEmpty());

        Map<String, Float> hours = new HashMap<>();
        // Keys are place id plus whole days before today, e.g. the work bucket from two days ago
        // becomes "work2"; integer division by 24 hours gives the day count.
        for (DailyVisit day : db.getDailyVisitAccess().getAll(null)) {
            hours.put(day.getPlaceId() + (today.getTime() - day.getVisitDate().getTime()) / (24 * HOUR), day.getDurationInHours());
        }
        // Home fills 18:00 to midnight two days ago (6 h), all of yesterday (24 h) and today up to
        // now, while work gets a fresh, empty bucket for today.
        assertEquals(5, hours.size());
        assertEquals(9f, hours.get("work2"), 0.01);
        assertEquals(6f, hours.get("home2"), 0.01);
        assertEquals(24f, hours.get("home1"), 0.01);
        assertEquals((System.currentTimeMillis() - today.getTime()) / (float) HOUR, hours.get("home0"), 0.1);
        assertEquals(0f, hours.get("work0"), 0.01);
        // Three visits remain: the closed work visit, the home visit closed by the move, and the
        // open work visit.
        Visit current = db.getVisitAccess().getCurrentVisit();
        assertEquals("work", current.getPlaceId());
        assertNull(current.getDepartureDate());
        assertEquals(3, db.getVisitAccess().getAll(null).size());

        List<CustomLocation> active = CognitiveLocationManager.getActiveCustomLocations(context);
        assertEquals(1, active.size());
        assertEquals(32.1f, active.get(0).getLatitude(), 0);
        assertEquals(34.9f, active.get(0).getLongitude(), 0);
        // Both rules hold for 0.3 and 9.0, so the weights 1 + 1 give 2.
        assertEquals(2, active.get(0).getPlaceScore(Map.of("dailyProportion", 0.3, "consecutiveHours", 9.0)), 0);
    }

    @Test
    public void youngDataIsNotAnalysedAndOldDataIsCleared() {
        addWorkLikeLocation();
        // The only history is 40 days old; after the report it is gone and only the new position
        // remains, stored under an id made of its coordinates.
        db.getPlaceAccess().add(place("old", 10f, 10f, daysAgo(40, 0)));
        db.getVisitAccess().add(new Visit("old", daysAgo(40, 0)));
        db.getDailyVisitAccess().add(new DailyVisit("old", daysAgo(40, 0)));
        assertTrue(CognitiveLocationManager.reportDeviceLocation(context, at(32.0, 34.8)).isEmpty());
        assertEquals(1, db.getPlaceAccess().getAll(null).size());
        assertEquals("32.0,34.8", db.getPlaceAccess().getLastUpdatedPlace().getId());
        assertEquals(1, db.getVisitAccess().getAll(null).size());
        assertEquals(1, db.getDailyVisitAccess().getAll(null).size());
        assertTrue(CognitiveLocationManager.getActiveCustomLocations(context).isEmpty());
    }

    @Test
    public void backupIsRestoredIntoAFreshStore() throws Exception {
        seedTwoDaysAgo();
        // The backup file must exist with content before the database is thrown away.
        CognitiveLocationManager.backupDb(context);
        assertTrue(CognitiveLocationManager.getDbBackupFile(context).length() > 0);

        assertTrue(context.deleteDatabase("cognitive_location.sqlite"));
        TestApp.reset();
        db = CognitiveLocationDatabaseHelper.getInstance(context);
        assertTrue(db.getVisitAccess().getAll(null).isEmpty());
        addWorkLikeLocation();
        // The report still assigns "work", so it reads the backed-up history; the store then holds
        // both places and two visits, since home simply continues.
        assertEquals("work", CognitiveLocationManager.reportDeviceLocation(context, at(32.0, 34.8)).get(0).getPlaceId());
        assertEquals(2, db.getPlaceAccess().getAll(null).size());
        assertEquals(2, db.getVisitAccess().getAll(null).size());
    }

    @Test
    public void dailyBucketsAndTheirIterator() {
        // 23:00 today falls into today's bucket, and a visit at 13:00 yesterday is stored with
        // yesterday's bucket start.
        assertEquals(today, DailyVisit.getDailyDate(daysAgo(0, 23)));
        assertEquals(daysAgo(1, 0), new DailyVisit("p", daysAgo(1, 13)).getVisitDate());
        // From 15:00 three days back to 02:00 today, the iterator yields the bucket starts of the
        // following days up to and including today; a start and end in the same bucket yield
        // nothing.
        DailyVisit.DailyDateIterator days = new DailyVisit.DailyDateIterator(daysAgo(3, 15), daysAgo(0, 2));
        assertEquals(daysAgo(2, 0), days.next());
        assertEquals(daysAgo(1, 0), days.next());
        assertEquals(today, days.next());
        assertFalse(days.hasNext());
        assertFalse(new DailyVisit.DailyDateIterator(today, daysAgo(0, 5)).hasNext());
    }

    @Test
    public void rulesScorePlacesAndTheFirstBestIsKept() {
        // Expected scores per operator for a threshold of 2, first with value 2, then with value
        // 3; a rule whose key is missing from the values always scores 0.
        String[] operations = {"<", "<=", ">", ">=", "=", "!="};
        double[] scoreAtThreshold = {0, 1, 0, 1, 1, 0};
        double[] scoreAbove = {0, 0, 1, 1, 0, 1};
        for (int i = 0; i < operations.length; i++) {
            CustomLocation location = new CustomLocation("c", 1, 1, null, List.of(new CustomRule("c", "op", 2, operations[i], 1)));
            assertEquals(operations[i], scoreAtThreshold[i], location.getPlaceScore(Map.of("op", 2.0)), 0);
            assertEquals(operations[i], scoreAbove[i], location.getPlaceScore(Map.of("op", 3.0)), 0);
            assertEquals(0, location.getPlaceScore(Map.of("other", 2.0)), 0);
        }
        // With weights 1 and 2, value -1 scores 0, value 1 scores 1, and values 6 and 7 both score
        // 3.
        CustomLocation location = new CustomLocation("c", 1, 1, null, List.of(new CustomRule("c", "op", 0, ">", 1),
                new CustomRule("c", "op", 5, ">", 2)));
        // Nothing has been scored yet, so finishing reports no change.
        assertFalse(location.finishUpdate());
        location.updatePlaceScore("none", Map.of("op", -1.0));
        location.updatePlaceScore("a", Map.of("op", 1.0));
        location.updatePlaceScore("b", Map.of("op", 6.0));
        location.updatePlaceScore("c", Map.of("op", 7.0));
        // "b" and "c" tie at 3 and the first scored, "b", is kept; the assignment changed, so
        // finishUpdate returns true.
        assertTrue(location.finishUpdate());
        assertEquals("b", location.getPlaceId());
        // "d" also scores 3 and only ties "b", so neither the assignment nor the result changes.
        location.updatePlaceScore("d", Map.of("op", 100.0));
        assertFalse(location.finishUpdate());
        assertEquals("b", location.getPlaceId());
    }
}
