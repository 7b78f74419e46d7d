/*
 * Records each reported device location as visits to a place in a SQLite database, then scores
 * places against the rules of each custom location once the stored visit history spans more than a
 * day. reportDeviceLocation is the entry point. It seeds the operation table through
 * initOperations and matches the location to a place with getPlace. It then updates Visit and
 * DailyVisit rows inside one transaction. After the commit, processCognitiveLocationData runs
 * performOperations to turn the stored SQL into per-place ratios and feeds those ratios to each
 * CustomLocation for scoring. All state is shared through the CognitiveLocationDatabaseHelper
 * instance obtained for the given context.
 */
package com.ibm.mce.sdk.location.cognitive;

import android.content.Context;
import android.location.Location;

import com.ibm.mce.sdk.location.LocationUtil;
import com.ibm.mce.sdk.util.Iso8601;
import com.ibm.mce.sdk.util.Logger;
import com.ibm.mce.sdk.util.db.Database;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * The Cognitive Location Manager analyzes visit data and updates custom locations data.
 */
@Database(name = "cognitive_location.sqlite",
    tables = {Place.class, Visit.class, DailyVisit.class, Operation.class, CustomRule.class, CustomLocation.class},
    resultRows = {OperationResult.class})
public class CognitiveLocationManager {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Example Corp. 2017, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    
    private static final String TAG = "CognitiveLocationManager";
    // Passed to LocationUtil.getLocationBounds to size the bounding box stored with each newly
    // created place.
    private static final int PLACE_RADIUS = 1000;
    // Equals 86,400,000 milliseconds, which fits in an int before widening; the visit data age
    // must exceed this before any analysis runs.
    private static final long MIN_DATA_AGE = 24 * 60 * 60 * 1000; // 1 day


    /**
     * reportDeviceLocation
     * analyzes the visit data and updates custom locations
     * if there is such need
     */
    public static List<CustomLocation> reportDeviceLocation(Context context, Location location) {
        CognitiveLocationDatabaseHelper databaseHelper = CognitiveLocationDatabaseHelper.getInstance(context);
        CustomLocationClassAccess customLocationClassAccess = databaseHelper.getCustomLocationAccess();

        List<CustomLocation> activeCustomLocations = customLocationClassAccess.getAll(null);

        // if there are no custom locations, we do not care about
        // collecting visit data or its analysis
        if (activeCustomLocations.isEmpty()) {
            Logger.d(TAG, "No custom locations found - skipping visit data analysis");
            // Without custom locations there is nothing to score, so no place or visit rows are
            // written and the empty list itself is returned.
            return activeCustomLocations;
        }

        Date currentDate = new Date();
        Logger.d(TAG, "Found custom locations - analyzing visit data " + Iso8601.toPrintableString(currentDate) + " (" + currentDate.getTime() + ")");

        // Runs before clearOldData and before the transaction, so a backup restored here is
        // already in place when this report is recorded.
        initOperations(context);

        VisitClassAccess visitClassAccess = databaseHelper.getVisitAccess();

        // Called outside the transaction below, so its effect stays even if recording this report
        // fails and is rolled back.
        databaseHelper.clearOldData();

        PlaceClassAccess placeClassAccess = databaseHelper.getPlaceAccess();

        // Every visit and daily-visit change up to setTransactionSuccessful is committed together;
        // any throwable leaves the transaction unmarked, so endTransaction in the finally block
        // discards it.
        databaseHelper.beginTransaction();

        try {

            DailyVisitClassAccess dailyVisitClassAccess = databaseHelper.getDailyVisitAccess();

            Date dailyDate = DailyVisit.getDailyDate(currentDate);

            // Read before getPlace, which stamps a new last-updated time on the matched or newly
            // added place, so this still reflects the previous report.
            Place lastPlace = placeClassAccess.getLastUpdatedPlace();
            Place currentPlace = getPlace(location, placeClassAccess, currentDate);
            Visit lastVisit = getLastVisit(visitClassAccess);

            Logger.d(TAG, "Location update status - last place: " + lastPlace +
                                ",\ncurrent place: " + currentPlace +
                                ",\nlast visit: " + lastVisit);

            // On the first report lastPlace is null, equals returns false, and the else branch
            // opens the first visit; in this branch lastVisit and a daily row for the place must
            // already exist, since both are dereferenced without checks.
            if (currentPlace.equals(lastPlace)) {

                DailyVisit lastDailyVisit = getLastDailyVisit(currentPlace.getId(), dailyVisitClassAccess);

                lastVisit.updateDuration(currentDate.getTime());
                visitClassAccess.updateDurationInHours(lastVisit);

                // Day buckets are compared by their millisecond values, so any report within the
                // same bucket only extends that day's row.
                if (lastDailyVisit.getVisitDate().getTime() == dailyDate.getTime()) {
                    lastDailyVisit.updateDuration(currentDate.getTime());

                    if (lastDailyVisit.getDurationInHours() < 0) {
                        Logger.d(TAG, "DVDH_NEG: same place, same daily date");
                    }

                    dailyVisitClassAccess.updateDailyVisitDuration(lastDailyVisit);
                } else {
                    // Fills each day boundary crossed since the last row: the current row is
                    // closed at the next boundary, then a new row starting there is added. If the
                    // iterator yields two dates, two rows are added, and the second is extended to
                    // the current time below.
                    final DailyVisit.DailyDateIterator dailyDateIterator = new DailyVisit.DailyDateIterator(lastDailyVisit.getVisitDate(), dailyDate);
                    while (dailyDateIterator.hasNext()) {
                        Date nextDailyDate = dailyDateIterator.next();
                        lastDailyVisit.updateDuration(nextDailyDate.getTime());
                        dailyVisitClassAccess.updateDailyVisitDuration(lastDailyVisit);
                        Logger.d(TAG, "DDFill: " + Iso8601.toString(lastDailyVisit.getVisitStartTime()) + " to " + Iso8601.toString(nextDailyDate));
                        if (lastDailyVisit.getDurationInHours() < 0) {
                            Logger.d(TAG, "DVDH_NEG: same place, new daily date, last day visit");
                        }
                        lastDailyVisit = new DailyVisit(currentPlace.getId(), nextDailyDate);
                        dailyVisitClassAccess.add(lastDailyVisit);
                    }
                    // The newest row, started at the last boundary, is extended up to the current
                    // time.
                    lastDailyVisit.updateDuration(currentDate.getTime());
                    Logger.d(TAG, "DDFill: " + Iso8601.toString(lastDailyVisit.getVisitStartTime()) + " to " + Iso8601.toString(currentDate));
                    if (lastDailyVisit.getDurationInHours() < 0) {
                        Logger.d(TAG, "DVDH_NEG: same place, new daily date, new day visit");
                    }
                    dailyVisitClassAccess.updateDailyVisitDuration(lastDailyVisit);
                }
            } else {

                // On a change of place the previous visit is closed and its daily rows are brought
                // up to now, using the same day-filling steps as the same-place branch; with no
                // previous place only the new rows are created.
                if (lastPlace != null) {
                    lastVisit.setDepartureDate(currentDate);
                    visitClassAccess.updateDepartureDate(lastVisit);

                    DailyVisit lastDayVisit = getLastDailyVisit(lastPlace.getId(), dailyVisitClassAccess);
                    if (lastDayVisit.getVisitDate().getTime() == dailyDate.getTime()) {
                        lastDayVisit.updateDuration(currentDate.getTime());
                        if (lastDayVisit.getDurationInHours() < 0) {
                            Logger.d(TAG, "DVDH_NEG: new place, last place day visit");
                        }
                        dailyVisitClassAccess.update(lastDayVisit);
                    } else {
                        final DailyVisit.DailyDateIterator dailyDateIterator = new DailyVisit.DailyDateIterator(lastDayVisit.getVisitDate(), dailyDate);
                        while (dailyDateIterator.hasNext()) {
                            Date nextDailyDate = dailyDateIterator.next();
                            lastDayVisit.updateDuration(nextDailyDate.getTime());
                            dailyVisitClassAccess.updateDailyVisitDuration(lastDayVisit);
                            Logger.d(TAG, "DDFill: " + Iso8601.toString(lastDayVisit.getVisitStartTime()) + " to " + Iso8601.toString(nextDailyDate));
                            if (lastDayVisit.getDurationInHours() < 0) {
                                Logger.d(TAG, "DVDH_NEG: last place, new daily date, last day visit");
                            }
                            lastDayVisit = new DailyVisit(lastPlace.getId(), nextDailyDate);
                            dailyVisitClassAccess.add(lastDayVisit);
                        }
                        lastDayVisit.updateDuration(currentDate.getTime());
                        Logger.d(TAG, "DDFill: " + Iso8601.toString(lastDayVisit.getVisitStartTime()) + " to " + Iso8601.toString(currentDate));
                        if (lastDayVisit.getDurationInHours() < 0) {
                            Logger.d(TAG, "DVDH_NEG: last place, new daily date, new day visit");
                        }
                        dailyVisitClassAccess.updateDailyVisitDuration(lastDayVisit);
                    }
                }

                // A fresh visit and a fresh daily row for the current place both start at the
                // current time.
                Visit visit = new Visit(currentPlace.getId(), currentDate);
                visitClassAccess.add(visit);

                DailyVisit currentDayVisit = new DailyVisit(currentPlace.getId(), currentDate);
                dailyVisitClassAccess.add(currentDayVisit);

            }

            databaseHelper.setTransactionSuccessful();

        } catch (Throwable error) {
            // an error happened anywhere above, no proceeding with analysis
            Logger.e(TAG, "Location report failed", error);
            // The finally block still ends the transaction, and analysis is skipped for this
            // report.
            return new LinkedList<CustomLocation>();
        } finally {
            databaseHelper.endTransaction();
        }

        // enough visit data has been collected - run analysis
        long dataAge = visitClassAccess.getDataAge();
        // The comparison is strict, so data exactly one day old is still treated as too young.
        if (dataAge > MIN_DATA_AGE) {
            Logger.d(TAG, "Data age is ok " + dataAge);
            return processCognitiveLocationData(databaseHelper);
        } else {
            Logger.d(TAG, "Data age is to small for analysis " + dataAge);

            return new LinkedList<CustomLocation>();
        }

    }


    // Scores every place for every custom location and returns only those whose place assignment
    // changed, each with its Place attached. finishUpdate returns true only when the location had
    // no place and a best place was found, so a location that is already assigned is kept.
    private static List<CustomLocation> processCognitiveLocationData(CognitiveLocationDatabaseHelper databaseHelper) {
        PlaceClassAccess placeClassAccess = databaseHelper.getPlaceAccess();
        PlaceOperationsResult placeOperationsResult = performOperations(databaseHelper);

        // perform operation score calculations, find the best place match for
        // each custom location and replace its current assignment
        CustomLocationClassAccess customLocationClassAccess = databaseHelper.getCustomLocationAccess();

        List<CustomLocation> activeCustomLocations = customLocationClassAccess.getAll(null);
        List<CustomLocation> updatedCustomLocations = new LinkedList<CustomLocation>();
        
        for (CustomLocation customLocation : activeCustomLocations) {
            List<String> placeIds = placeOperationsResult.getPlaceIds();
            for (String placeId : placeIds) {
                // updatePlaceScore keeps a candidate only if its score is positive and strictly
                // above the best so far, so on a tie the place earlier in getPlaceIds wins.
                customLocation.updatePlaceScore(placeId, placeOperationsResult.getPlaceOperationsResults(placeId));
            }
            if (customLocation.finishUpdate()) {
                customLocationClassAccess.update(customLocation);
                // Attaching the Place makes getLatitude and getLongitude return its center instead
                // of Float.MAX_VALUE.
                Place place = placeClassAccess.getPlaceById(customLocation.getPlaceId());
                customLocation.setPlace(place);
                updatedCustomLocations.add(customLocation);

                Logger.d(TAG, "Updated custom location: " + customLocation + " to place: " + place);
            } else {
                Place place = placeClassAccess.getPlaceById(customLocation.getPlaceId());
                Logger.d(TAG, "Keeping custom location: " + customLocation + " to place: " + place);
            }

        }
        return updatedCustomLocations;
    }


    /**
     * performOperations
     * performs the visit history analysis operations.
     */
    public static PlaceOperationsResult performOperations(CognitiveLocationDatabaseHelper databaseHelper) {
        // For each stored Operation, the optional divisor query is run, then the map-reduce query,
        // whose rows hold a place_id and a value. Each value divided by the divisor is reported
        // under the operation's name. For dailyProportion, a place seen on 3 distinct dates out of
        // 10 yields 0.3.
        PlaceOperationsResult result = new PlaceOperationsResult();

        OperationDataAccess operationClassAccess = databaseHelper.getOperationAccess();
        OperationResult.Access operationResultClassAccess = databaseHelper.getOperationResultAccess();
        List<Operation> operations = operationClassAccess.getAll(null);

        for (Operation operation : operations)
        {
            // perform scalar operation 
            Number divisor = 1;
            // With no divisor query the divisor stays 1 and raw values are reported, as for
            // consecutiveHours, which averages hours directly.
            if (operation.getDivisorSql() != null)
            {
                divisor = databaseHelper.getNumericResult(operation.getDivisorSql(), null);
            }

            Logger.d(TAG, "divisor value for " + operation.getName() + " is " + divisor);

            // A divisor of zero or below, such as COUNT on an empty daily_visit table, skips the
            // whole operation. That avoids dividing by zero, and rules naming the skipped
            // operation then add nothing in getPlaceScore.
            if (divisor.doubleValue() > 0)
            {
                // perform map reduce
                List<OperationResult> operationResults = operationResultClassAccess.getResults(operation.getMapReduceSql(), null);

                for (OperationResult operationResult : operationResults)
                {
                    Logger.d(TAG, "Operation result: " + operationResult);
                    result.reportOperationResult(operationResult.getPlaceId(), operation.getName(), operationResult.getValue().doubleValue() / divisor.doubleValue());
                }
            }
        }

        return result;
    }



    private static Place getPlace(Location location, PlaceClassAccess placeClassAccess, Date currentDate) {
        List<Place> placesList = placeClassAccess.getRelevantPlaces((float)location.getLatitude(), (float)location.getLongitude());
        
        // No stored place matched, so a new place centered on this location is created.
        if (placesList == null || placesList.isEmpty()) {
            // The id is the two coordinates as doubles joined by a comma, for example
            // "40.5,-3.25".
            String placeId = location.getLatitude() + "," + location.getLongitude();
            LocationUtil.LocationBounds bounds = LocationUtil.getLocationBounds((float)location.getLatitude(), (float)location.getLongitude(), PLACE_RADIUS);
            Place place = new Place(placeId,
                                    (float)location.getLatitude(), (float)location.getLongitude(),
                                    bounds.getMinLatitude(), bounds.getMinLongitude(),
                                    bounds.getMaxLatitude(), bounds.getMaxLongitude(),
                                    currentDate);
            placeClassAccess.add(place);

            Logger.d(TAG, "Added new place: " + place + " from location " + location);

            return place;
        } else {
            // find closest
            Place closestPlace = null;

            // A single candidate is taken without measuring distance.
            if (placesList.size() == 1) {
                closestPlace = placesList.get(0);
            } else {
                // Picks the candidate whose center has the smallest distanceTo this location; the
                // strict comparison keeps the first of equally distant places.
                float minDistance = Float.MAX_VALUE;
                for (Place candidatePlace : placesList) {
                    Location candidatePlaceLocation = new Location("");
                    candidatePlaceLocation.setLatitude(candidatePlace.getCenterLatitude());
                    candidatePlaceLocation.setLongitude(candidatePlace.getCenterLongitude());
    
                    float distance = candidatePlaceLocation.distanceTo(location);
                    if (distance < minDistance) {
                        minDistance = distance;
                        closestPlace = candidatePlace;
                    }
                }
            }

            // The matched place gets the current time as its last-updated time, and that time is
            // persisted.
            closestPlace.setLastUpdated(currentDate);
            placeClassAccess.updateLastUpdatedTime(closestPlace);

            Logger.d(TAG, "Updated closest place: " + closestPlace + " from location " + location);

            return closestPlace;
        }
    }
    

    private static Visit getLastVisit(VisitClassAccess visitClassAccess) {
        return visitClassAccess.getCurrentVisit();
    }

    
    // Returns the latest daily row for the place; callers use the result without a null check.
    private static DailyVisit getLastDailyVisit(String placeId, DailyVisitClassAccess dailyVisitClassAccess) {
        return dailyVisitClassAccess.getLastDailyVisit(placeId);
    }


    
    // Seeds three operations only when the operation table is empty. dailyProportion is the share
    // of distinct dates with a visit to the place; hourlyProportion is the share of all recorded
    // hours; consecutiveHours averages the longest visit per arrival date and has no divisor. A
    // backup is restored only on this empty-table path.
    private static void initOperations(Context context) {
        CognitiveLocationDatabaseHelper databaseHelper = CognitiveLocationDatabaseHelper.getInstance(context);
        OperationDataAccess operationClassAccess = databaseHelper.getOperationAccess();
        List<Operation> operations = operationClassAccess.getAll(null);
        if (operations.isEmpty()) {
            // initialize operations
            operationClassAccess.add(new Operation("dailyProportion",
                                                   "SELECT place_id, COUNT(DISTINCT visit_date) AS value FROM daily_visit GROUP BY place_id",
                                                   "SELECT COUNT(DISTINCT visit_date) FROM daily_visit"));
            operationClassAccess.add(new Operation("hourlyProportion",
                                                   "SELECT place_id, SUM(hours) AS value FROM daily_visit GROUP BY place_id",
                                                   "SELECT SUM(hours) FROM daily_visit"));
            operationClassAccess.add(new Operation("consecutiveHours",
                                                   "SELECT place_id, AVG(max_hours) AS value FROM (SELECT MAX(hours) AS max_hours, place_id FROM visit GROUP BY arrival_date, place_id) AS tbl GROUP BY place_id",
                                                   null));
            
            File dbBackupFile = getDbBackupFile(context);
            if (dbBackupFile.exists()) {
                CognitiveLocationDbBackup.restoreDatabase(context, dbBackupFile);
            }
        }
    }


    /**
     * getActiveCustomLocations
     * returns a list of custom locations that are currently
     * known to be active. Updated when custom location related
     * analysis is performed
     *
     * @param context
     * @return list of custom locations
     */
    public static List<CustomLocation> getActiveCustomLocations(Context context) {
        // Reads stored assignments only; it triggers no analysis.
        CognitiveLocationDatabaseHelper databaseHelper = CognitiveLocationDatabaseHelper.getInstance(context);
        CustomLocationClassAccess customLocationClassAccess = databaseHelper.getCustomLocationAccess();
        
        return customLocationClassAccess.getActiveCustomLocations();
    }
    

    public static File getDbBackupFile(Context context) {
        // The same path serves initOperations when restoring and backupDb when writing.
        return new File(context.getExternalCacheDir(), "cognitive_db_bck.txt");
    }
    
    
    public static void backupDb(Context context) {
        // Writes the database to the backup file; initOperations restores it only when it finds
        // the operation table empty.
        CognitiveLocationDbBackup.backupDatabase(context, getDbBackupFile(context));
    }
}
