/*
 * Copies the cognitive location tables for places, visits and daily visits into one JSON file and
 * loads them back. backupDatabase reads each table's rows from the shared helper's accessors and
 * turns each list into a JSON array with JsonUtil.ListTemplate and a per-type template. It then
 * writes one object keyed by PLACES, VISITS and DAILY_VISITS. restoreDatabase parses that object
 * and adds the decoded records through the same accessors, in the order places, visits, daily
 * visits. Both methods log IOException and JSONException instead of throwing them, so callers get
 * no sign of failure.
 */
package com.ibm.mce.sdk.location.cognitive;

import android.content.Context;
import android.util.Log;

import com.ibm.mce.sdk.util.json.JsonTemplate;
import com.ibm.mce.sdk.util.json.JsonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CognitiveLocationDbBackup {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Systems\n5725E28, 5725S01, 5725I03\n\u00A9 Copyright Acme Systems 2017, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Systems.\n\n";

    public static final String TAG = "CognitiveBackup";

    /**
     * These top-level keys are shared by backup and restore, so renaming one makes older backup
     * files fail to restore.
     */
    public static final String PLACES = "places";
    public static final String VISITS = "visits";
    public static final String DAILY_VISITS = "dailyVisits";
    
    /**
     * Stores coordinates as strings written with String.valueOf and read back with
     * Float.parseFloat, and stores lastUpdated as a millisecond count.
     */
    static class PlaceJsonTemplate implements JsonTemplate<Place> {
		public static final String ID = "id";

		public static final String CENTER_LAT = "centerLat";

		public static final String CENTER_LNG = "centerLng";

		public static final String MIN_LAT = "minLat";

		public static final String MIN_LNG = "minLng";

		public static final String MAX_LAT = "maxLat";

		public static final String MAX_LNG = "maxLng";

		public static final String LAST_UPDATED = "lastUpdated";
		
		@Override
		public Place fromJSON(JSONObject json) throws JSONException {
			String id = json.getString(ID);
			// Every key is read with a get method, so a record missing any field throws
			// JSONException and ends the restore.
			float centerLat = Float.parseFloat(json.getString(CENTER_LAT));
			float centerLng = Float.parseFloat(json.getString(CENTER_LNG));
			float minLat = Float.parseFloat(json.getString(MIN_LAT));
			float minLng = Float.parseFloat(json.getString(MIN_LNG));
			float maxLat = Float.parseFloat(json.getString(MAX_LAT));
			float maxLng = Float.parseFloat(json.getString(MAX_LNG));
			Date lastUpdated = new Date(json.getLong(LAST_UPDATED));
			return new Place(id, centerLat, centerLng, minLat, minLng, maxLat, maxLng, lastUpdated);
		}

		@Override
		public JSONObject toJSON(Place object) throws JSONException {
			JSONObject json = new JSONObject();
			json.put(ID, object.getId());
			json.put(CENTER_LAT, String.valueOf(object.getCenterLatitude()));
			json.put(CENTER_LNG, String.valueOf(object.getCenterLongitude()));
			json.put(MIN_LAT, String.valueOf(object.getMinLatitude()));
			json.put(MIN_LNG, String.valueOf(object.getMinLongitude()));
			json.put(MAX_LAT, String.valueOf(object.getMaxLatitude()));
			json.put(MAX_LNG, String.valueOf(object.getMaxLongitude()));
			// lastUpdated must be non-null here, because its time is read without a check.
			json.put(LAST_UPDATED, object.getLastUpdated().getTime());
			return json;
		}
    }

    /**
     * Each visit is written with either a departure date or a duration, never both, and reading
     * chooses the same branch by whether departureDate is present.
     */
    static class VisitJsonTemplate implements JsonTemplate<Visit> {
		public static final String PLACE_ID = "placeId";

		public static final String ARRIVAL_DATE = "arrivalDate";

		public static final String DEPARTURE_DATE = "departureDate";

		public static final String DURATION = "duration";

		@Override
		public Visit fromJSON(JSONObject json) throws JSONException {
			String placeId = json.getString(PLACE_ID);
			Date arrivalDate = new Date(json.getLong(ARRIVAL_DATE));
			Date departureDate = null;
			// An absent departureDate is the sign that the visit was saved by duration.
			if (json.has(DEPARTURE_DATE)) {
				departureDate = new Date(json.getLong(DEPARTURE_DATE));
			}
	
			Visit visit = new Visit(placeId, arrivalDate);
	
			if (departureDate != null) {
				visit.setDepartureDate(departureDate);
			} else {
				// Reached only without a departure date, so duration is required here. For
				// example, {"placeId":"p","arrivalDate":1000,"duration":"1.5"} gives a 1.5-hour
				// visit with no departure date.
				float duration = Float.parseFloat(json.getString(DURATION));
				visit.setDurationInHours(duration);
			}
			return visit;
		}
		
		@Override
		public JSONObject toJSON(Visit visit) throws JSONException {
			JSONObject json = new JSONObject();
			json.put(PLACE_ID, visit.getPlaceId());
			json.put(ARRIVAL_DATE, visit.getArrivalDate().getTime());
			if (visit.getDepartureDate() != null) {
				json.put(DEPARTURE_DATE, visit.getDepartureDate().getTime());
			} else {
				float durationInHours = visit.getDurationInHours();
				json.put(DURATION, String.valueOf(durationInHours));
			}
			return json;
		}
    }

    /**
     * Unlike visits, daily visits always carry a duration and have no departure field.
     */
    static class DailyVisitJsonTemplate implements JsonTemplate<DailyVisit> {
		public static final String PLACE_ID = "placeId";

		public static final String VISIT_START_TIME = "visitStartTime";

		public static final String DURATION = "duration";
		
		@Override
		public DailyVisit fromJSON(JSONObject json) throws JSONException {
			String placeId = json.getString(PLACE_ID);
			Date visitStartTime = new Date(json.getLong(VISIT_START_TIME));
			DailyVisit dailyVisit = new DailyVisit(placeId, visitStartTime);
			float duration = Float.parseFloat(json.getString(DURATION));
			dailyVisit.setDurationInHours(duration);
			return dailyVisit;
		}

		@Override
		public JSONObject toJSON(DailyVisit visit) throws JSONException {
			JSONObject json = new JSONObject();
			json.put(PLACE_ID, visit.getPlaceId());
			json.put(VISIT_START_TIME, visit.getVisitStartTime().getTime());
			float durationInHours = visit.getDurationInHours();
			json.put(DURATION, String.valueOf(durationInHours));
			return json;
		}
    }
	
	/**
	 * Builds the whole JSON document in memory and only then writes it. FileWriter replaces any
	 * existing file content.
	 */
	public static void backupDatabase(Context context, File toBackupFile) {
		CognitiveLocationDatabaseHelper cognitiveDb = CognitiveLocationDatabaseHelper.getInstance(context);
        try {
            JSONObject fileContents = new JSONObject();

			PlaceClassAccess placeAccess = cognitiveDb.getPlaceAccess();
			// getAll(null) supplies the rows for each table. The same pattern is used for visits
			// and daily visits below.
			List<Place> places = placeAccess.getAll(null);
			JsonUtil.ListTemplate<Place> placeListTemplate = new JsonUtil.ListTemplate<Place>();
			// The list template applies PlaceJsonTemplate to each element to build the array.
			JSONArray placesArray = placeListTemplate.toJsonArray(places, new PlaceJsonTemplate());
			fileContents.put(PLACES, placesArray);

			VisitClassAccess visitAccess = cognitiveDb.getVisitAccess();
			List<Visit> visits = visitAccess.getAll(null);
			JsonUtil.ListTemplate<Visit> visitListTemplate = new JsonUtil.ListTemplate<Visit>();
			JSONArray visitsArray = visitListTemplate.toJsonArray(visits, new VisitJsonTemplate());
			fileContents.put(VISITS, visitsArray);
			
			DailyVisitClassAccess dailyVisitAccess = cognitiveDb.getDailyVisitAccess();
			List<DailyVisit> dailyVisits = dailyVisitAccess.getAll(null);
			JsonUtil.ListTemplate<DailyVisit> dailyVisitListTemplate = new JsonUtil.ListTemplate<DailyVisit>();
			JSONArray dailyVisitsArray = dailyVisitListTemplate.toJsonArray(dailyVisits, new DailyVisitJsonTemplate());
			fileContents.put(DAILY_VISITS, dailyVisitsArray);
			
			// The JSON is compact text on one line. println adds a line break at the end, which
			// restore's trim removes.
			String backupToFileString = fileContents.toString();
            // Opened only once the contents are ready, so a failure above leaves the file as it was.
            PrintWriter writer = new PrintWriter(new FileWriter(toBackupFile));
            writer.println(backupToFileString);
            writer.flush();
            writer.close();
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to backup db", ioe);
        } catch (JSONException jsone) {
        	Log.e(TAG, "Failed to backup db", jsone);
		}
	}
	
	/**
	 * Reads the file into memory, parses it as one JSON object, and adds its records to the
	 * existing tables.
	 */
	public static void restoreDatabase(Context context, File restoreFromFile) {
		CognitiveLocationDatabaseHelper cognitiveDb = CognitiveLocationDatabaseHelper.getInstance(context);
        try {
        	StringBuilder fileData = new StringBuilder();
            BufferedReader reader = new BufferedReader(new FileReader(restoreFromFile));
            try {
                // Reads until the reader reports nothing ready, skipping any null line.
                while (reader.ready()) {
                    String line = reader.readLine();
                    if (line != null) {
                    	// Line breaks are put back so the parsed text matches the file content.
                    	fileData.append(line).append("\n"); 
                    }
                }
            } finally {
                // Closing in finally releases the file even when a read throws.
                reader.close(); 
            }
            
            // Trim drops the trailing line break that backup's println writes. A missing PLACES,
            // VISITS or DAILY_VISITS key makes getJSONArray below throw JSONException.
            JSONObject records = new JSONObject(fileData.toString().trim());
            
			PlaceClassAccess placeAccess = cognitiveDb.getPlaceAccess();
			JsonUtil.ListTemplate<Place> placeListTemplate = new JsonUtil.ListTemplate<Place>();
			List<Place> places = placeListTemplate.fromJSONArray(records.getJSONArray(PLACES), new PlaceJsonTemplate());
			// Each table's records are added as soon as its array is decoded. If a later array
			// fails to parse, the places already added stay in the database.
			for (Place place : places) {
				placeAccess.add(place);
			}

			VisitClassAccess visitAccess = cognitiveDb.getVisitAccess();
			JsonUtil.ListTemplate<Visit> visitListTemplate = new JsonUtil.ListTemplate<Visit>();
			List<Visit> visits = visitListTemplate.fromJSONArray(records.getJSONArray(VISITS), new VisitJsonTemplate());
			for (Visit visit : visits) {
				visitAccess.add(visit);
			}

			DailyVisitClassAccess dailyVisitAccess = cognitiveDb.getDailyVisitAccess();
			JsonUtil.ListTemplate<DailyVisit> dailyVisitListTemplate = new JsonUtil.ListTemplate<DailyVisit>();
			List<DailyVisit> dailyVisits = dailyVisitListTemplate.fromJSONArray(records.getJSONArray(DAILY_VISITS), new DailyVisitJsonTemplate());
			for (DailyVisit dailyVisit : dailyVisits) {
				dailyVisitAccess.add(dailyVisit);
			}
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to restore db", ioe);
        } catch (JSONException jsone) {
        	Log.e(TAG, "Failed to restore db", jsone);
		}
	}
}
