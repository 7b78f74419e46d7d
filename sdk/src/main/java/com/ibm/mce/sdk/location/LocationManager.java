/*
 * Keeps the device's local store of geofences, iBeacons and custom locations in step with a
 * server, and picks which of them to watch near the device. syncCurrentReferenceArea posts the
 * reference area to the server, applies the deletions and additions it returns to the local
 * databases, then refreshes the saved search state, either directly or through
 * registerNearbyLocations. registerNearbyLocations relies on getRelevantLocations, which widens or
 * narrows a bounding-box search until the result count falls between configured limits. Work on
 * search state and geofences is serialized on GeofencesManager.GEOFENCE_OPERATIONS_SYNC. The
 * lookup methods read stored locations and send IDs with the custom prefix to the cognitive store.
 */
package com.ibm.mce.sdk.location;

import android.content.Context;
import android.location.Location;

import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.registration.RegistrationDetails;
import com.ibm.mce.sdk.beacons.IBeacon;
import com.ibm.mce.sdk.beacons.IBeaconsPreferences;
import com.ibm.mce.sdk.beacons.MceBluetoothScanner;
import com.ibm.mce.sdk.location.cognitive.CognitiveLocationDatabaseHelper;
import com.ibm.mce.sdk.location.cognitive.CognitiveLocationManager;
import com.ibm.mce.sdk.location.cognitive.CustomLocation;
import com.ibm.mce.sdk.location.cognitive.CustomRule;
import com.ibm.mce.sdk.task.MceSdkTaskScheduler;
import com.ibm.mce.sdk.util.HttpHelper;
import com.ibm.mce.sdk.util.Iso8601;
import com.ibm.mce.sdk.util.Logger;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationManager {
	
	private static final String TAG = "@Location.@Manager";
	
	/**
	 * Both branches start the repeating sync task, so calling this while already enabled restarts
	 * the schedule; only the first call flips the preference.
	 */
	public static void enableLocationSupport(Context context) {
		if(!LocationPreferences.isEnableLocations(context)) {
			Logger.d(TAG, "Enabling location support");
			LocationPreferences.setEnableLocations(context, true);
			MceSdkTaskScheduler.startRepeatingTask(context, LocationSyncTask.getInstance(), null, true);
		} else {
			Logger.d(TAG, "Re-Enabling location support");
			MceSdkTaskScheduler.startRepeatingTask(context, LocationSyncTask.getInstance(), null, true);
		}
	}
	
	/**
	 * Does nothing unless locations are enabled. It cancels the sync task and clears the stored
	 * reference area and search state, so a later enable starts with no cached lastSynced. It also
	 * turns off the Bluetooth scanner preference and deactivates every geofence.
	 */
	public static void disableLocationSupport(Context context) {
		if(LocationPreferences.isEnableLocations(context)) {
			Logger.d(TAG, "Disabling location support");
			
			MceSdkTaskScheduler.cancel(context, LocationSyncTask.getInstance());
			LocationPreferences.setCurrentRefArea(context, null);
			LocationPreferences.setCurrentLocationsState(context, null);
			LocationPreferences.setEnableLocations(context, false);
			IBeaconsPreferences.setBluetoothScannerEnabled(context, false);
			
			GeofenceStateManager.getInstance(context).deactivateAll();
		}
	}

	/**
	 * Throws if the device has no channel or user ID, or if the server answers with an unaccepted
	 * status. JSON errors from a malformed response propagate too. Database changes made before
	 * such a failure are kept, but refArea is persisted only at the very end, so the next sync
	 * sends the previous lastSynced again.
	 */
	public static void syncCurrentReferenceArea(Context context, LocationPreferences.ReferenceArea refArea, Location deviceLocation) throws Exception {

		RegistrationDetails registrationDetails = MceSdk.getRegistrationClient().getRegistrationDetails(context);
		
		String channelId = registrationDetails.getChannelId();
		String userId = registrationDetails.getUserId();
		boolean deviceRegistered = (channelId!= null && userId != null);
		if(deviceRegistered) {
			
			
			JSONObject locationJSON = generateLocationJson(context, refArea.getLocation(), refArea.getRadius(), refArea.getLastSynched());
			Logger.v(TAG, "Sending the following location json: "+locationJSON.toString());
			String url = LocationPreferences.URL.getLocationsUrl(context);
			Logger.v(TAG, "Locations sync using url: "+url+" and payload: "+locationJSON);
			HttpHelper.Response res = HttpHelper.postJson(url, locationJSON.toString());
			
			if(res.getHttpResponseCode() == 200 || 
					res.getHttpResponseCode() == 202 || 
					res.getHttpResponseCode() == 204 ||
					res.getResponseMessage().equalsIgnoreCase("SUCCESS")) {
				
				// 204 has no body: nothing new to apply.
				if(res.getHttpResponseCode() == 204) {
					return;
				}
				List<LocationApi> updatedLocations = new LinkedList<LocationApi>();
				String resultJSON = res.getResponseMessage();
				JSONObject locationsJSON = new JSONObject(resultJSON);
				String lastSynchedStr = locationsJSON.getString("lastSynced");
				Date newLastSynched = Iso8601.toDate(lastSynchedStr);

				
				Logger.d(TAG, "Checking for cached data: " + refArea.getLastSynched() + ", "+ newLastSynched+ " ("+lastSynchedStr+")");
				// If the server returns the same lastSynced timestamp that was sent, the payload
				// holds nothing new, so no database or state change is made and refArea is not
				// re-saved.
				if(refArea.getLastSynched() != null && refArea.getLastSynched().getTime() == newLastSynched.getTime()) {
					Logger.d(TAG, "Got cached location results. Aborting...");
					return; // got the cached results. abort the action...
				}
				

				LocationsDatabaseHelper databaseHelper = LocationsDatabaseHelper.geGeofencesDatabaseHelper(context);
				// Deletions are applied before additions, so an ID that appears in both lists ends
				// up stored with its new data.
				JSONArray deletedLocationIds = locationsJSON.optJSONArray("deletedLocationIds");
				if(deletedLocationIds != null) {
					Logger.d(TAG, "Deleting locations: "+deletedLocationIds);
					
					for(int i=0;i<deletedLocationIds.length();i++) {
						databaseHelper.deleteLocationById(deletedLocationIds.getString(i));
					}
				}
				
				JSONArray locations = locationsJSON.getJSONArray("locations");
				for(int i=0;i<locations.length();i++) {
					// locationFromJson returns null for an unknown type, and such entries are
					// skipped.
					LocationApi location = locationFromJson(context, locations.getJSONObject(i));
					if(location != null) {
						
						if(location instanceof MceGeofence) {
							MceGeofence geofence = (MceGeofence)location;
							databaseHelper.addGeofence(geofence, LocationUtil.getLocationBounds(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius()));
							updatedLocations.add(geofence);
						} else if(location instanceof IBeacon) {
							IBeacon iBeacon = (IBeacon)location;
							databaseHelper.addIBeacon(iBeacon, LocationUtil.getLocationBounds(iBeacon.getLatitude(), iBeacon.getLongitude(), iBeacon.getRadius()));
							updatedLocations.add(iBeacon);
						} else if(location instanceof CustomLocation) {
							// Custom locations go to the cognitive store only and are not added to
							// updatedLocations, so on their own they do not trigger the geofence
							// re-search below.
							CognitiveLocationDatabaseHelper.getInstance(context).getCustomLocationAccess().add((CustomLocation)location);
						}
					}
				}
				
				// Set in memory only; it reaches preferences through setCurrentRefArea after the
				// state update succeeds.
				refArea.setLastSynched(newLastSynched);
				
				Logger.d(TAG, "Locations received "+locationsJSON+" - new last synched: "+lastSynchedStr);
				
				synchronized (GeofencesManager.GEOFENCE_OPERATIONS_SYNC) {
					
					LocationPreferences.LocationsState locationsState = LocationPreferences.getCurrentLocationsState(context);
					// A saved last search location means an earlier search exists. The refresh
					// then reuses that search's point and radius rather than searching again from
					// the new device location.
					if(locationsState.getLastSearchLocation() != null) {
						Logger.v(TAG, "Location updates are operational");
						
						List<LocationApi> relevantLocationsList = new LinkedList<LocationApi>();
						// Custom locations reported for the device position are kept only when
						// they carry a place ID, in both this path and registerNearbyLocations.
						List<CustomLocation> updatedCustomLocations = CognitiveLocationManager.reportDeviceLocation(context, deviceLocation);
						for (CustomLocation customLocation : updatedCustomLocations) {
							if(customLocation.getPlaceId() != null)
								relevantLocationsList.add(customLocation);
						}
						
						
						if(!updatedLocations.isEmpty()) { // only if we got new data
						
							locationsState.setUpdatedLocations(context, updatedLocations);
							
							// One query at the last search radius, without the widening and
							// narrowing that getRelevantLocations does.
							LocationsSearchResult searchResult = findLocations(locationsState.getLastSearchLocation(), locationsState.getLastSearchRadius(), databaseHelper);
							if(searchResult.getSearchResults().getCount() > 0) {
								do {
									relevantLocationsList.add(searchResult.getSearchResults().getLocation());
								} while (searchResult.getSearchResults().moveToNext());
							}
							searchResult.getSearchResults().close();
						}
				
						if(!relevantLocationsList.isEmpty()) { // make sure not to delete previous search results in case nothing was found
						
							Logger.v(TAG, "[qamark] Relevant locations for "+locationsState.getLastSearchLocation()+" are: "+relevantLocationsList);
							locationsState.updateSearch(context, locationsState.getLastSearchLocation(), locationsState.getLastSearchRadius(), relevantLocationsList);
							LocationPreferences.setCurrentLocationsState(context, locationsState);
						}
						
						GeofencesManager.getInstance(context).ensureGeofenceOperations();
						
					} else {
						Logger.v(TAG, "Updating current geofences with new location");
						
						// With no earlier search, a full search is run around the reference area's
						// real location, and then location updates are started.
						registerNearbyLocations(context, refArea.getRealLocation());
						
						LocationRetrieveService.startLocationUpdates(context);
					}
				}
				
				
				LocationPreferences.setCurrentRefArea(context, refArea);
				
			} else {
				throw new Exception("Server call failed " + res.getHttpResponseCode() + ", " + res.getResponseMessage() + " , " + res.getHttpResponseMessage());
			}
		} else {
			Logger.i(TAG, "Device not registered - not getting geofences");
			throw new Exception("Not Registered");
		}
	}
	
	
	/**
	 * Returns the radius that produced the chosen set, or 0 for a null location. It holds the
	 * geofence lock for the whole update so that search state, scanner setting and geofence
	 * operations change together.
	 */
	public static int registerNearbyLocations(Context context, Location location) {
		synchronized (GeofencesManager.GEOFENCE_OPERATIONS_SYNC) {
			
			if(location == null) {
				Logger.e(TAG, "registerNearbyLocations received a null location");
				return 0;
			}
			
			Logger.v(TAG, "registerNearbyLocations: was called with location: "+createDebugString(location));
			LocationPreferences.LocationsState locationsState = LocationPreferences.getCurrentLocationsState(context);
			
			LocationsSearchResult relevantLocations = getRelevantLocations(context, location);
			
			LocationsDatabaseHelper.LocationCursor cursor = relevantLocations.getSearchResults();
			List<LocationApi> relevantLocationsList = new LinkedList<LocationApi>();
			// getCount is checked first because the do-while reads the current row before moving;
			// an empty cursor would otherwise be read.
			if(cursor.getCount() > 0) {
				do {
					relevantLocationsList.add(cursor.getLocation());
				} while (cursor.moveToNext());
			}
			cursor.close();
			
			List<CustomLocation> updatedCustomLocations = CognitiveLocationManager.reportDeviceLocation(context, location);
			for (CustomLocation customLocation : updatedCustomLocations) {
				if(customLocation.getPlaceId() != null)
					relevantLocationsList.add(customLocation);
			}

			Logger.v(TAG, "[qamark] Relevant locations for "+location+" are: "+relevantLocationsList+". search radius is "+relevantLocations.getResultsRadius());
			// Replaces the stored search with this location, the radius actually used and the
			// combined database and custom results, even when that list is empty.
			locationsState.updateSearch(context, location, relevantLocations.getResultsRadius(), relevantLocationsList);
			LocationPreferences.setCurrentLocationsState(context, locationsState);
			
			// figure out whether we should enable bluetooth scanner
			if(locationsState.getTrackedBeaconsIds().isEmpty() && IBeaconsPreferences.isBluetoothScannerEnabled(context)) {
				Logger.v(TAG, "No iBeacons in relevant locations. Disabling bluetooth scanner");
				
				IBeaconsPreferences.setBluetoothScannerEnabled(context, false);
				
			} else 
			
			if(!locationsState.getTrackedBeaconsIds().isEmpty() && !IBeaconsPreferences.isBluetoothScannerEnabled(context)) {
				Logger.v(TAG, "Found iBeacons in relevant locations. Enabling bluetooth scanner");
				
				IBeaconsPreferences.setBluetoothScannerEnabled(context, true);

				// The scanner is started only if the preference reads back as enabled after being
				// set.
				if(IBeaconsPreferences.isBluetoothScannerEnabled(context)) {
				    	MceBluetoothScanner.startBluetoothScanner(context);
				}
			}
			
			GeofencesManager.getInstance(context).ensureGeofenceOperations();

			return relevantLocations.getResultsRadius(); 
		}
		
	}
	
	private static String createDebugString(Location location) {
		return "lat = "+location.getLatitude()+" lng = "+location.getLongitude()+" provider = "+location.getProvider()+" accuracy = "+location.getAccuracy();
	}

	/**
	 * Starts at the configured search radius, capped by the reference area radius. Each pass
	 * closes the previous cursor and queries the bounding box, then grows the radius when there
	 * are fewer than minResults hits, returns when there are at most maxResults, and shrinks it
	 * otherwise. Example with min 5, max 20 and limit 10000: radius 1000 gives 2 hits, so the
	 * radius becomes 2000; that gives 30 hits, so it becomes 1500; that gives 10 hits, and the
	 * search returns at 1500.
	 */
	public static LocationsSearchResult getRelevantLocations(Context context, Location location) {

		int searchRadius = LocationPreferences.getLocationsSearchRadius(context);
		int minResults = LocationPreferences.getMinLocationsPerSearch(context);
		int maxResults = LocationPreferences.getMaxLocationsPerSearch(context);
		LocationsDatabaseHelper locationsDatabaseHelper = LocationsDatabaseHelper.geGeofencesDatabaseHelper(context);

		SearchRadiusIterator searchRadiusIterator = new SearchRadiusIterator(searchRadius, LocationPreferences.getCurrentRefArea(context).getRadius());
		LocationsDatabaseHelper.LocationCursor searchResults = null;

		Logger.v(TAG, "Starting search for  "+location.getLatitude()+", "+location.getLongitude()+" with radius "+searchRadius);

		while(true) {

			LocationUtil.LocationBounds searchBounds = LocationUtil.getLocationBounds((float)location.getLatitude(), (float)location.getLongitude(), searchRadius);

			// Only the cursor of the last iteration is returned.
			if(searchResults != null) {
				searchResults.close();
			}
			searchResults = locationsDatabaseHelper.findLocations(searchBounds);
			int numberOfResults = searchResults.getCount();

			Logger.v(TAG, "Search iter: "+location.getLatitude()+", "+location.getLongitude()+" with radius "+searchRadius+" and got "+numberOfResults+" results");
				if(numberOfResults < minResults) {
					searchRadius = searchRadiusIterator.increaseSearchRadius();
				} else if(numberOfResults <= maxResults) {
					Logger.v(TAG, "Searched "+location.getLatitude()+", "+location.getLongitude()+" with radius "+searchRadius+" and got "+numberOfResults+" results");
					return new LocationsSearchResult(searchResults, searchRadius);
				} else {
					searchRadius = searchRadiusIterator.decreaseSearchRadius();
				}
				// When the iterator can move no further, the last cursor is returned as it stands,
				// so its count may lie outside the min and max limits. The reported radius is then
				// the reference area radius, not the radius that was searched.
				if(searchRadius == -1) {
					searchRadius = LocationPreferences.getCurrentRefArea(context).getRadius();
					Logger.v(TAG, "Search radius got to -1. Returning search results with radius "+searchRadius);
					return new LocationsSearchResult(searchResults, searchRadius);
				}
		}
	}
	
	
	/**
	 * The returned result holds an open cursor, and the caller must close it.
	 */
	public static LocationsSearchResult findLocations(Location location, int searchRadius, LocationsDatabaseHelper locationsDatabaseHelper) {

		LocationUtil.LocationBounds searchBounds = LocationUtil.getLocationBounds((float)location.getLatitude(), (float)location.getLongitude(), searchRadius);
		
		LocationsDatabaseHelper.LocationCursor searchResults = locationsDatabaseHelper.findLocations(searchBounds);
		return new LocationsSearchResult(searchResults, searchRadius);
	}
	
	/**
	 * Pairs an open cursor with the radius that produced it; whoever takes the result owns the
	 * cursor and must close it.
	 */
	public static class LocationsSearchResult {
		
		private LocationsDatabaseHelper.LocationCursor searchResults;
		private int resultsRadius;

		public LocationsSearchResult(LocationsDatabaseHelper.LocationCursor searchResults, int resultsRadius) {
			this.searchResults = searchResults;
			this.resultsRadius = resultsRadius;
		}
		
		public LocationsDatabaseHelper.LocationCursor getSearchResults() {
			return searchResults;
		}
		
		public int getResultsRadius() {
			return resultsRadius;
		}
	}

	/**
	 * Binary search over radii. minRadius is the largest radius known to give too few results, and
	 * maxRadius is the smallest radius known to give too many, with -1 while no upper bound is
	 * known. -1 is returned when no further step is possible.
	 */
	private static class SearchRadiusIterator {

		private int currentRadius;
		private int minRadius;
		private int maxRadius;
		private int radiusLimit;

		public SearchRadiusIterator(int currentRadius, int radiusLimit) {
			this.currentRadius = currentRadius;
			this.minRadius = 0;
			this.maxRadius = -1;
			this.radiusLimit = radiusLimit;
		}

		/**
		 * Before any upper bound is known, the radius doubles but never passes radiusLimit, and a
		 * request at the limit returns -1. After that it moves halfway toward maxRadius. Example:
		 * current 1500 and max 2000 give 1750, but current 1999 and max 2000 give -1.
		 */
		public int increaseSearchRadius() {

			if(currentRadius == radiusLimit) {
				return -1;
			}

			minRadius = currentRadius;

			if(maxRadius == -1) {
				
				currentRadius = currentRadius * 2;
				
				if(currentRadius > radiusLimit) {
					currentRadius = radiusLimit;
				}
				
			} else if(maxRadius - currentRadius < 2) {
				return -1;
			} else {
				currentRadius += (maxRadius - currentRadius)/2;
			}

			return currentRadius;
		}

		/**
		 * Records the current radius as the upper bound and steps halfway back toward minRadius.
		 * Example: current 2000 and min 1000 give 1500, while a gap under 2 returns -1.
		 */
		public int decreaseSearchRadius() {

			if(currentRadius - minRadius < 2) {
				return -1;
			}

			maxRadius = currentRadius;
			currentRadius -= (currentRadius - minRadius)/2;

			return currentRadius;
		}
	}
	
	/**
	 * Builds the request body from the reference area's centre, radius and last sync time, which
	 * the server uses to return only changes since then.
	 */
	private static JSONObject generateLocationJson(Context context, Location location, int radius, Date lastSynched) throws JSONException {
		
		JSONObject locationJSON = new JSONObject();
		
		locationJSON.put("longitude", location.getLongitude() );
		locationJSON.put("latitude", location.getLatitude());
		locationJSON.put("radius", radius);
		locationJSON.put("lastSynced", Iso8601.toString(lastSynched));
		
		return locationJSON;
	}
	

	
	/**
	 * A missing or zero dwellTime falls back to the default dwell time preference. Required fields
	 * of each type are read with get methods, so a missing field throws JSONException and aborts
	 * the whole sync. Each custom rule is tagged with its location's ID.
	 */
	private static LocationApi locationFromJson(Context context, JSONObject locationJSON) throws JSONException {

		String id = locationJSON.getString("locationId");
		String type = locationJSON.getString("type");
		int dwellTime = locationJSON.optInt("dwellTime", LocationPreferences.getDefaultDwellTime(context));
		if(dwellTime == 0) {
			dwellTime = LocationPreferences.getDefaultDwellTime(context);
		}
		
		if ("geofence".equals(type)) {
		
			float longitude = (float)locationJSON.getDouble("longitude");
			float latitude = (float)locationJSON.getDouble("latitude");
			int radius = locationJSON.getInt("radius");
			
			return new MceGeofence(id, latitude, longitude, radius, dwellTime);
		}
		else if ("ibeacon".equals(type)) {

			float longitude = (float)locationJSON.getDouble("longitude");
			float latitude = (float)locationJSON.getDouble("latitude");
			String uuid = locationJSON.getString("uuid");
			int major = locationJSON.getInt("major");
			int minor = locationJSON.getInt("minor");
		
			return new IBeacon(id, uuid, major, minor, latitude , longitude, dwellTime);
		} else if ("custom".equals(type)) {
			
			int radius = locationJSON.getInt("radius");
			JSONArray rulesJSONArray = locationJSON.getJSONArray("rules");
			List<CustomRule> rules = new LinkedList<CustomRule>();

			for (int i = 0; i < rulesJSONArray.length(); i++) {
				
				JSONObject ruleJSON = rulesJSONArray.getJSONObject(i);
				
				String name = ruleJSON.getString("name");
				String operation = ruleJSON.getString("operation");
				double threshold = ruleJSON.getDouble("threshold");
				double delta = ruleJSON.getDouble("delta");
				
				rules.add(new CustomRule(id, name, threshold, operation, delta));
			}
			
			return new CustomLocation(id, radius, dwellTime, null, rules);
		}
		
		return null;
	}
	
	/**
	 * Splits the IDs by the custom prefix. Prefixed IDs lose the prefix and are looked up in the
	 * cognitive store; the others are queried in the locations database. Database results come
	 * first in the list, then custom ones, and unknown IDs are simply absent.
	 */
	public static List<LocationApi> getLocations(Context context, Set<String> locationIds) {
		List<LocationApi> locations = new LinkedList<LocationApi>();
		
		Set<String> mceLocationIds = new HashSet<String>();
		List<Object> customLocationIds = new LinkedList<Object>();
		
		for(String locationId : locationIds) {
			if(locationId.startsWith(CustomLocation.CUSTOM_LOCATION_GEOFENCE_ID_PREFIX)) {
				customLocationIds.add(locationId.substring(CustomLocation.CUSTOM_LOCATION_GEOFENCE_ID_PREFIX.length()));
			} else {
				mceLocationIds.add(locationId);
			}
		}
		
		if(!mceLocationIds.isEmpty()) {
			LocationsDatabaseHelper databaseHelper = LocationsDatabaseHelper.geGeofencesDatabaseHelper(context);
			LocationsDatabaseHelper.LocationCursor cursor = databaseHelper.getLocations(mceLocationIds);
			if(cursor.getCount() > 0) {
				do {
					locations.add(cursor.getLocation());
				} while (cursor.moveToNext()); 
			}
			cursor.close();
		}
		
		if(!customLocationIds.isEmpty()) {
			List<CustomLocation> customLocations = CognitiveLocationDatabaseHelper.getInstance(context).getCustomLocationAccess().getInstances(customLocationIds);
			for (CustomLocation customLocation : customLocations) {
				locations.add(customLocation);
			}
		}
		
		return locations;
	}
	
	/**
	 * Returns only the cursor's current row, or null when nothing matches. The finally block
	 * closes the cursor even after the early return.
	 */
	public static MceLocation getLocation(Context context, String locationId) {
		LocationsDatabaseHelper databaseHelper = LocationsDatabaseHelper.geGeofencesDatabaseHelper(context);
		
		LocationsDatabaseHelper.LocationCursor cursor = databaseHelper.getLocation(locationId);
		try {
			if(cursor.getCount() > 0) {
				return cursor.getLocation();			
			} 
			return null;
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Combines every stored geofence and iBeacon with only the custom locations that
	 * CognitiveLocationManager reports as active.
	 */
	public static List<LocationApi> getAllLocations(Context context) {
		LocationsDatabaseHelper databaseHelper = LocationsDatabaseHelper.geGeofencesDatabaseHelper(context);
		
		List<LocationApi> locations = new LinkedList<LocationApi>();

		LocationsDatabaseHelper.LocationCursor cursor = databaseHelper.getAllLocations();
		if(cursor.getCount() > 0) {
			do {
				locations.add(cursor.getLocation());
			} while (cursor.moveToNext()); 
		}
		cursor.close();

		locations.addAll(CognitiveLocationManager.getActiveCustomLocations(context));
		
		return locations;
	}

	
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n"+
			                               "5725E28, 5725S01, 5725I03\n" +
			                               "\u00a9 Copyright Example Vendor 2016, ${YEAR}.\n" +
			                               "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
			                               "restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";
}
