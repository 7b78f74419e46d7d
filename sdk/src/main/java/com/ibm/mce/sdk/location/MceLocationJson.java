/*
 * Writes and reads a location's id, center, radius and dwell time as a JSONObject. Latitude and
 * longitude are stored as strings, and radius and dwell time as ints.
 */
package com.ibm.mce.sdk.location;

import org.json.JSONException;
import org.json.JSONObject;

public class MceLocationJson	 {

	public static final String COPYRIGHT = "\n\n" + //$NON-NLS-1$
			"Licensed Materials - Property of Sample Vendor\n" + //$NON-NLS-1$
			"5725E28, 5725S01, 5725I03\n" + //$NON-NLS-1$
			"\u00a9 Copyright Sample Vendor Ltd. 2016, ${YEAR}.\n" + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
			"restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.\n\n"; //$NON-NLS-1$

	// Keys used for serialization
	private static final String ID_KEY = "id"; //$NON-NLS-1$
	private static final String LATITUDE_KEY = "latitude"; //$NON-NLS-1$
	private static final String LONGITUDE_KEY = "longitude"; //$NON-NLS-1$
	private static final String RADIUS_KEY = "radius"; //$NON-NLS-1$
	private static final String DWELL_TIME_KEY = "dwellTime"; //$NON-NLS-1$
	
	/**
	 * Serialize the reference location object
	 * @param location
	 * @return JSONObject
	 * @throws JSONException
	 */
	public static JSONObject locationToJSON(LocationApi location) throws JSONException {
		JSONObject locationJSON = new JSONObject();
		locationJSON.put(ID_KEY, location.getId());
			// The coordinates go in as strings, so both readers below parse them with
			// Float.parseFloat.
			locationJSON.put(LATITUDE_KEY, String.valueOf(location.getLatitude()));
			locationJSON.put(LONGITUDE_KEY, String.valueOf(location.getLongitude()));
		locationJSON.put(RADIUS_KEY, location.getRadius());
		locationJSON.put(DWELL_TIME_KEY, location.getDwellTime());
		return locationJSON;
	}
	
	/**
	 * Deserialize the reference location JSONObject
	 * @param locationJSON
	 * @return geofence
	 * @throws JSONException
	 */
	public static MceGeofence locationFromJSON(JSONObject locationJSON) throws JSONException {
		// Always builds an MceGeofence, whatever kind of location was written. A missing key
		// throws JSONException, and a non-numeric coordinate throws NumberFormatException.
		String id = locationJSON.getString(ID_KEY);
		float latitude = Float.parseFloat(locationJSON.getString(LATITUDE_KEY));
		float longitude = Float.parseFloat(locationJSON.getString(LONGITUDE_KEY));
		int radius = locationJSON.getInt(RADIUS_KEY);
		int dwellTime = locationJSON.getInt(DWELL_TIME_KEY);
		
		return new MceGeofence(id, latitude, longitude, radius, dwellTime);
	}
	
	/**
	 * Fills an existing location in place; if a later key fails, the fields set before it have
	 * already changed.
	 */
	public static void loadFromJSON(MceLocation location, JSONObject geofenceJSON) throws JSONException {
		location.setId(geofenceJSON.getString(ID_KEY));
		location.setLatitude(Float.parseFloat(geofenceJSON.getString(LATITUDE_KEY)));
		location.setLongitude(Float.parseFloat(geofenceJSON.getString(LONGITUDE_KEY)));
		location.setRadius(geofenceJSON.getInt(RADIUS_KEY));
		location.setDwellTime(geofenceJSON.getInt(DWELL_TIME_KEY));
	}
}
