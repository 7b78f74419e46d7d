/*
 * Converts geographic points and reference areas for the location code. Two private helpers apply
 * the spherical destination-point formula on a mean Earth radius. fuzzLocation uses them to move a
 * point a given number of meters in a random direction, and getLocationBounds moves it the same
 * distance in four directions to build a latitude/longitude box. The other static methods turn
 * Android Location objects and LocationPreferences.ReferenceArea values into JSONObject form and
 * back. Several numbers are written as strings that the readers parse again, so each writer and
 * its reader must change together.
 */
package com.ibm.mce.sdk.location;

import android.location.Location;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtil {

	public static final String COPYRIGHT = "\n\n" + //$NON-NLS-1$
			"Licensed Materials - Property of Sample Vendor\n" + //$NON-NLS-1$
			"5725E28, 5725S01, 5725I03\n" + //$NON-NLS-1$
			"\u00a9 Copyright Sample Vendor Ltd. 2016, ${YEAR}.\n" + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
			"restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.\n\n"; //$NON-NLS-1$
	
	/**
	 * Box in degrees; getLocationBounds always passes min no greater than max on each axis, and
	 * LocationsDatabaseHelper stores and queries these four values.
	 */
	public static class LocationBounds {
		
		private float minLatitude;
		private float minLongitude;
		private float maxLatitude;
		private float maxLongitude;
		
		public LocationBounds(float minLatitude, float minLongitude, float maxLatitude, float maxLongitude) {
			this.minLatitude = minLatitude;
			this.minLongitude = minLongitude;
			this.maxLatitude = maxLatitude;
			this.maxLongitude = maxLongitude;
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
	}
	
	/**
	 * Dividing a distance in meters by this radius gives the angle in radians it spans on the
	 * sphere; 1000 m gives about 0.000157 rad.
	 */
	public static final double EARTH_RADIUS_IN_METERS = 6372797.6; //Mean radius of the earth in meters.
	
	/**
	 * Destination latitude after moving distanceInRadians from latitude along heading, both in
	 * radians: asin(sin φ·cos δ + cos φ·sin δ·cos θ), then converted to degrees by multiplying by
	 * 180/π.
	 */
	private static float getLatitude( float latitude, double distanceInRadians, float heading) {
		return (float) Math.asin(Math.sin(latitude) * Math.cos(distanceInRadians) + Math.cos(latitude) * Math.sin(distanceInRadians) * Math.cos(heading)) * (float) (180 / Math.PI);
	}
	
	/**
	 * Recomputes the destination latitude in radians, because getLatitude returns degrees and
	 * cannot be fed into the atan2 term. It then adds the atan2 offset to the start longitude in
	 * radians and converts the sum to degrees.
	 */
	private static float getLongitude(float latitude, float longitude, double distanceInRadians, float heading) {
		float newLatitude = (float) Math.asin(Math.sin(latitude) * Math.cos(distanceInRadians) + Math.cos(latitude) * Math.sin(distanceInRadians) * Math.cos(heading));
		
		return (float) (longitude + Math.atan2(Math.sin(heading) * Math.sin(distanceInRadians) * Math.cos(latitude), Math.cos(distanceInRadians) - Math.sin(latitude) * Math.sin(newLatitude))) * (float) (180 / Math.PI);
	}
	
	/**
	 * Compute the fuzzy location with a distance from the given location
	 * @param location
	 * @param randomDistance
	 * @return
	 */
	public static Location fuzzLocation(Location location, int randomDistance) {
		// A 500 m randomDistance gives about 0.0000785 rad, roughly 0.0045 degrees of latitude.
		double distanceInRadians = randomDistance / EARTH_RADIUS_IN_METERS;
		// Uniform heading in [0, 2π), so each call moves the point the full distance in a new
		// random direction.
		float heading = (float) (Math.random() * 2 * Math.PI);
		
		// Both helpers take radians; the float casts keep about seven significant digits.
		float latitude = (float) (location.getLatitude() * (float) (Math.PI / 180));
		float longitude = (float) (location.getLongitude() * (float) (Math.PI / 180));

		// Only latitude and longitude are set; accuracy, speed, time and the other fields of the
		// input are not carried over.
		Location newLocation = new Location("fuzz"); //$NON-NLS-1$
		newLocation.setLatitude(getLatitude(latitude, distanceInRadians, heading));
		newLocation.setLongitude(getLongitude(latitude, longitude, distanceInRadians, heading));
		
		return newLocation;
	}
	
	/**
	 * Get the min/max location with a distance from the given location
	 * @param latitude
	 * @param longitude
	 * @param distance
	 * @return the bounds holding the min/max latitude and longitude
	 */
	public static LocationBounds getLocationBounds( float latitude, float longitude, int distance) {		
		// distance is in meters and latitude and longitude are in degrees; the parameters are
		// converted to radians in place below.
		double distanceInRadians = distance / EARTH_RADIUS_IN_METERS;
		
		latitude *= (float) (Math.PI / 180);
		longitude *= (float) (Math.PI / 180);

		// Headings π, 0, π/2 and 3π/2 give the four edge points; the min/max below sorts each
		// pair, so the box does not depend on which result is larger. At latitude 0 with 1000 m
		// the latitudes come out about 0.009 degrees either side.
		float distanceNorth = getLatitude(latitude, distanceInRadians, (float) Math.PI);
		float distanceSouth = getLatitude(latitude, distanceInRadians, 0);
		float distanceEast = getLongitude(latitude, longitude, distanceInRadians, (float) (Math.PI / 2));
		float distanceWest = getLongitude(latitude, longitude, distanceInRadians, (float) ((3 * Math.PI) / 2));
		
		return new LocationBounds(Math.min(distanceNorth, distanceSouth), Math.min(distanceEast, distanceWest), Math.max(distanceNorth, distanceSouth), Math.max(distanceEast, distanceWest));
	}
	
	public static JSONObject refAreaToJSON(LocationPreferences.ReferenceArea refArea) throws JSONException {
		JSONObject geofenceJSON = new JSONObject();
		// Written as epoch milliseconds only when set; refAreaFromJSON reads a missing key as 0,
		// so a null date comes back as new Date(0).
		if (refArea.getLastSynched() != null) {
			geofenceJSON.put("lastSynched", refArea.getLastSynched().getTime()); //$NON-NLS-1$
		}
		// getRealLocation is read whenever getLocation is non-null. Coordinates are written as
		// strings for refAreaFromJSON to parse with Float.parseFloat.
		if (refArea.getLocation() != null) {
			geofenceJSON.put("latitude", String.valueOf(refArea.getLocation().getLatitude())); //$NON-NLS-1$
			geofenceJSON.put("longitude", String.valueOf(refArea.getLocation().getLongitude())); //$NON-NLS-1$
			
			geofenceJSON.put("realLatitude", String.valueOf(refArea.getRealLocation().getLatitude())); //$NON-NLS-1$
			geofenceJSON.put("realLongitude", String.valueOf(refArea.getRealLocation().getLongitude())); //$NON-NLS-1$
		}
		geofenceJSON.put("radius", refArea.getRadius()); //$NON-NLS-1$
		return geofenceJSON;
	}
	
	/**
	 * Serialize the reference location object
	 * @param location
	 * @return JSONObject
	 * @throws JSONException
	 */
	public static JSONObject locationToJSON(Location location) throws JSONException {
		JSONObject locationJSON = new JSONObject();
		// A null location yields an empty object, which locationFromJSON turns back into null
		// because it has no latitude key.
		if (location != null) {
			locationJSON.put("latitude", location.getLatitude()); //$NON-NLS-1$
			locationJSON.put("longitude", location.getLongitude()); //$NON-NLS-1$
			locationJSON.put("provider", location.getProvider()); //$NON-NLS-1$
			locationJSON.put("accuracy", String.valueOf(location.getAccuracy())); //$NON-NLS-1$
			locationJSON.put("bearing", String.valueOf(location.getBearing())); //$NON-NLS-1$
			locationJSON.put("speed", String.valueOf(location.getSpeed())); //$NON-NLS-1$
			locationJSON.put("altitude", location.getAltitude()); //$NON-NLS-1$
		}
		return locationJSON;
	}
	
	/**
	 * Deserialize the reference location JSONObject
	 * @param locationJSON
	 * @return Location
	 * @throws JSONException
	 */
	public static Location locationFromJSON(JSONObject locationJSON) throws JSONException {
		// Once latitude is present every other key is required: a missing key throws
		// JSONException, and a non-numeric string makes Float.parseFloat throw
		// NumberFormatException.
		if (locationJSON.has("latitude")) { //$NON-NLS-1$
			String provider = locationJSON.getString("provider"); //$NON-NLS-1$
			Location location = new Location(provider);
			location.setLatitude(locationJSON.getDouble("latitude")); //$NON-NLS-1$
			location.setLongitude(locationJSON.getDouble("longitude")); //$NON-NLS-1$
			location.setAccuracy(Float.parseFloat(locationJSON.getString("accuracy"))); //$NON-NLS-1$
			location.setBearing(Float.parseFloat(locationJSON.getString("bearing"))); //$NON-NLS-1$
			location.setSpeed(Float.parseFloat(locationJSON.getString("speed"))); //$NON-NLS-1$
			location.setAltitude(locationJSON.getDouble("altitude")); //$NON-NLS-1$
			
			return location;
		}
		return null;
	}
	
	/**
	 * Deserialize the ReferenceArea JSONObject
	 * @param refAreaJSON
	 * @return Reference Area
	 * @throws JSONException
	 */
	public static LocationPreferences.ReferenceArea refAreaFromJSON(JSONObject refAreaJSON) throws JSONException {
		long lastSynched = refAreaJSON.optLong("lastSynched", 0); //$NON-NLS-1$
		Location location = null;
		Location realLocation = null;
		if (refAreaJSON.has("latitude")) { //$NON-NLS-1$
			// Parsed as float although Location stores doubles.
			float latitude = Float.parseFloat(refAreaJSON.getString("latitude")); //$NON-NLS-1$
			float longitude = Float.parseFloat(refAreaJSON.getString("longitude")); //$NON-NLS-1$
			
			float realLatitude = Float.parseFloat(refAreaJSON.getString("realLatitude")); //$NON-NLS-1$
			float realLongitude = Float.parseFloat(refAreaJSON.getString("realLongitude")); //$NON-NLS-1$
			
			location = new Location(""); //$NON-NLS-1$
			location.setLatitude(latitude);
			location.setLongitude(longitude);
					
			realLocation = new Location(""); //$NON-NLS-1$
			realLocation.setLatitude(realLatitude);
			realLocation.setLongitude(realLongitude);
		}
		int radius = refAreaJSON.getInt("radius"); //$NON-NLS-1$
		
		return new LocationPreferences.ReferenceArea(location, realLocation, radius, new Date(lastSynched));
	}
}
