/*
 * Keeps geofences and iBeacons in one SQLite table, each row holding a center, radius, dwell time
 * and the bounding box the caller supplies. findLocations returns stored boxes that overlap a
 * device box, and the other readers select rows by id or read them all. Every reader returns a
 * LocationCursor already moved to its first row. Its getLocation rebuilds an IBeacon when the uuid
 * column is non-empty and an MceGeofence otherwise, which is why geofences store an empty uuid
 * with major and minor set to -1.
 */
package com.ibm.mce.sdk.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;

import com.ibm.mce.sdk.api.db.SdkDatabase;
import com.ibm.mce.sdk.api.db.SdkDatabaseCursor;
import com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper;
import com.ibm.mce.sdk.beacons.IBeacon;
import com.ibm.mce.sdk.db.DbAdapter;
import com.ibm.mce.sdk.util.Logger;

import java.util.Set;

public class LocationsDatabaseHelper {

	public static final String COPYRIGHT = "\n\n" + //$NON-NLS-1$
			"Licensed Materials - Property of Sample Vendor\n" + //$NON-NLS-1$
			"5725E28, 5725S01, 5725I03\n" + //$NON-NLS-1$
			"\u00a9 Copyright Sample Vendor Ltd. 2016, ${YEAR}.\n" + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
			"restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.\n\n"; //$NON-NLS-1$

	private static final String TAG = "@Location.@Geofence.@DatabaseHelper"; //$NON-NLS-1$

	// Sqlite database file.
	public static final String DB_NAME = "locations.sqlite"; //$NON-NLS-1$
	
	/**
	 * Schema version handed to the open helper; onUpgrade and onDowngrade below do nothing, so
	 * changing it runs no migration.
	 */
	private static final int VERSION = 1;
	
	// Table properties
	private static final String TABLE_NAME = "locations"; //$NON-NLS-1$
	/**
	 * Primary key shared by geofences and iBeacons, so an id exists at most once across both
	 * kinds.
	 */
	private static final String COLUMN_LOCATION_ID = "locationId"; //$NON-NLS-1$
	private static final String COLUMN_CENTER_LATITUDE = "centerLatitude"; //$NON-NLS-1$
	private static final String COLUMN_CENTER_LONGITUDE = "centerLongitude"; //$NON-NLS-1$
	private static final String COLUMN_RADIUS = "radius"; //$NON-NLS-1$
	private static final String COLUMN_DWELL_TIME = "dwellTime"; //$NON-NLS-1$
	private static final String COLUMN_UUID = "uuid"; //$NON-NLS-1$
	private static final String COLUMN_MAJOR = "major"; //$NON-NLS-1$
	private static final String COLUMN_MINOR = "minor"; //$NON-NLS-1$
	/**
	 * Bounding-box columns, indexed in onCreate. findLocations uses them only to filter, and none
	 * of the readers returns them.
	 */
	private static final String COLUMN_MAX_LATITUDE = "maxLatitude"; //$NON-NLS-1$
	private static final String COLUMN_MAX_LONGITUDE = "maxLongitude"; //$NON-NLS-1$
	private static final String COLUMN_MIN_LATITUDE = "minLatitude"; //$NON-NLS-1$
	private static final String COLUMN_MIN_LONGITUDE = "minLongitude"; //$NON-NLS-1$

	/**
	 * Comes from DbAdapter's database implementation; each method asks it for a readable or
	 * writable database on every call.
	 */
	protected SdkDatabaseOpenHelper databaseHelper;
	
	// Singleton instance
	private static LocationsDatabaseHelper locationsDatabaseHelper;
	
	
	/**
	 * Creates the shared instance on the first call using that caller's Context; later calls
	 * return it and ignore their argument. The public constructor can still make separate
	 * instances over the same file.
	 */
	public static LocationsDatabaseHelper geGeofencesDatabaseHelper(Context context) {
		if (locationsDatabaseHelper == null) {
			locationsDatabaseHelper = new LocationsDatabaseHelper(context);
		}
		return locationsDatabaseHelper;
	}
	
	public LocationsDatabaseHelper(Context context) {
		databaseHelper = DbAdapter.getDatabaseImpl(context).createOpenHelper(context, DB_NAME, VERSION, new SdkDatabaseOpenHelper.LifeCycleListener() {
			@Override
			public void onCreate(SdkDatabase db) {
				// Ids are text and every other column is NOT NULL, so geofence writes must supply
				// placeholder uuid, major and minor values.
				String sql = "CREATE TABLE IF NOT EXISTS \"" + TABLE_NAME + "\"(\"" //$NON-NLS-1$ //$NON-NLS-2$
						+ COLUMN_LOCATION_ID + "\" Text PRIMARY KEY, \"" //$NON-NLS-1$
						+ COLUMN_CENTER_LATITUDE + "\" FLOAT NOT NULL, \"" //$NON-NLS-1$
						+ COLUMN_CENTER_LONGITUDE + "\" FLOAT NOT NULL, \"" //$NON-NLS-1$
						+ COLUMN_MAX_LATITUDE + "\" FLOAT NOT NULL, \"" //$NON-NLS-1$
						+ COLUMN_MAX_LONGITUDE + "\" FLOAT NOT NULL, \"" //$NON-NLS-1$
						+ COLUMN_MIN_LATITUDE + "\" FLOAT NOT NULL, \"" //$NON-NLS-1$
						+ COLUMN_MIN_LONGITUDE + "\" FLOAT NOT NULL, \"" //$NON-NLS-1$
						+ COLUMN_RADIUS + "\" INTEGER NOT NULL," + "\"" //$NON-NLS-1$
						+ COLUMN_DWELL_TIME + "\" INTEGER NOT NULL," + "\"" //$NON-NLS-1$
						+ COLUMN_UUID + "\" Text NOT NULL, \"" //$NON-NLS-1$
						+ COLUMN_MAJOR + "\" INTEGER NOT NULL," + "\"" //$NON-NLS-1$
						+ COLUMN_MINOR + "\" INTEGER NOT NULL);"; //$NON-NLS-1$
				Logger.v(TAG, sql);
				db.execSQL(sql);
				
				// Four single-column ascending indexes on the box edges back the range comparisons
				// in findLocations.
				sql = "CREATE INDEX \"" + COLUMN_MIN_LATITUDE + "Idx\" ON \"" + TABLE_NAME + "\"( \"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ COLUMN_MIN_LATITUDE + "\" ASC);"; //$NON-NLS-1$
				Logger.v(TAG, sql);
				db.execSQL(sql);

				sql = "CREATE INDEX \"" + COLUMN_MAX_LATITUDE + "Idx\" ON \"" + TABLE_NAME + "\"( \"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ COLUMN_MAX_LATITUDE + "\" ASC);"; //$NON-NLS-1$
				Logger.v(TAG, sql);
				db.execSQL(sql);
				
				sql = "CREATE INDEX \"" + COLUMN_MIN_LONGITUDE + "Idx\" ON \"" + TABLE_NAME + "\"( \"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ COLUMN_MIN_LONGITUDE + "\" ASC);"; //$NON-NLS-1$
				Logger.v(TAG, sql);
				db.execSQL(sql);

				sql = "CREATE INDEX \"" + COLUMN_MAX_LONGITUDE + "Idx\" ON \"" + TABLE_NAME + "\"( \"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ COLUMN_MAX_LONGITUDE + "\" ASC);"; //$NON-NLS-1$
				Logger.v(TAG, sql);
				db.execSQL(sql);
			}
		  
			@Override
			public void onUpgrade(SdkDatabase db, int oldVersion, int newVersion) {
			}
			
			@Override
			public void onDowngrade(SdkDatabase db, int oldVersion,	int newVersion) {
			}

			@Override
			public void onConfigure(SdkDatabase db) {
			}
		});
	}

	
	/**
	 * Clear the entire locations table.
	 */
	public void clear() {
		databaseHelper.getWritableDatabase().delete(TABLE_NAME, null, null);
	}
	
	/**
	 * Returns the number of rows removed, 0 when no row has that id.
	 */
	public int deleteLocationById(String geofenceId) {
		String[] args = { geofenceId };
		return databaseHelper.getWritableDatabase().delete(TABLE_NAME,  COLUMN_LOCATION_ID+"=?", args); //$NON-NLS-1$
	}

	public boolean addGeofence(MceGeofence geofence, LocationUtil.LocationBounds locationBounds) {
		// Deleting first turns the insert into a replace, so adding an existing id overwrites its
		// row instead of clashing with the primary key.
		deleteLocationById(geofence.getId());
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_LOCATION_ID, geofence.getId());
		cv.put(COLUMN_CENTER_LATITUDE, geofence.getLatitude());
		cv.put(COLUMN_CENTER_LONGITUDE, geofence.getLongitude());
		cv.put(COLUMN_MIN_LATITUDE, locationBounds.getMinLatitude());
		cv.put(COLUMN_MIN_LONGITUDE, locationBounds.getMinLongitude());
		cv.put(COLUMN_MAX_LATITUDE, locationBounds.getMaxLatitude());
		cv.put(COLUMN_MAX_LONGITUDE, locationBounds.getMaxLongitude());
		cv.put(COLUMN_MAX_LONGITUDE, locationBounds.getMaxLongitude());
		cv.put(COLUMN_RADIUS, geofence.getRadius());
		cv.put(COLUMN_DWELL_TIME, geofence.getDwellTime());
		// An empty uuid makes LocationCursor.getLocation rebuild this row as an MceGeofence; -1
		// for major and minor only satisfies NOT NULL.
		cv.put(COLUMN_UUID, ""); //$NON-NLS-1$
		cv.put(COLUMN_MAJOR, -1);
		cv.put(COLUMN_MINOR, -1);
		
		// Any insert result other than -1 counts as success.
		boolean res = (databaseHelper.getWritableDatabase().insert(TABLE_NAME, null, cv) != -1);
		
		Logger.v(TAG, "Adding geofence " + geofence.getId() + ", " + geofence.getLatitude() + ", " + geofence.getLongitude() + ", " + geofence.getRadius() //$NON-NLS-1$ //$NON-NLS-2$
				+ " [" + locationBounds.getMinLatitude() + ", " + locationBounds.getMinLongitude() + " - " + locationBounds.getMaxLatitude() + ", " + locationBounds.getMaxLongitude() + "] -> " + res); //$NON-NLS-1$ //$NON-NLS-2$
		
		return res;
	}
	
	/**
	 * Changes the row with the geofence's id and returns how many rows changed; 0 means the id was
	 * absent, and unlike addGeofence nothing is inserted.
	 */
	public int updateGeofence(MceGeofence geofence, LocationUtil.LocationBounds locationBounds) {
		String[] args = { geofence.getId() };

		ContentValues cv = new ContentValues();
		cv.put(COLUMN_CENTER_LATITUDE, geofence.getLatitude());
		cv.put(COLUMN_CENTER_LONGITUDE, geofence.getLongitude());
		cv.put(COLUMN_MIN_LATITUDE, locationBounds.getMinLatitude());
		cv.put(COLUMN_MIN_LONGITUDE, locationBounds.getMinLongitude());
		cv.put(COLUMN_MAX_LATITUDE, locationBounds.getMaxLatitude());
		cv.put(COLUMN_MAX_LONGITUDE, locationBounds.getMaxLongitude());
		cv.put(COLUMN_MAX_LONGITUDE, locationBounds.getMaxLongitude());
		cv.put(COLUMN_RADIUS, geofence.getRadius());
		cv.put(COLUMN_DWELL_TIME, geofence.getDwellTime());
		cv.put(COLUMN_UUID, ""); //$NON-NLS-1$
		cv.put(COLUMN_MAJOR, -1);
		cv.put(COLUMN_MINOR, -1);
		
		int res = databaseHelper.getWritableDatabase().update(TABLE_NAME, cv, COLUMN_LOCATION_ID+"=?", args); //$NON-NLS-1$
		
		Logger.v(TAG, "Updating geofence " + geofence.getId() + ", " + geofence.getLatitude() + ", " + geofence.getLongitude() + ", " + geofence.getRadius() //$NON-NLS-1$ //$NON-NLS-2$
				+ " [" + locationBounds.getMinLatitude() + ", " + locationBounds.getMinLongitude() + " - " + locationBounds.getMaxLatitude() + ", " + locationBounds.getMaxLongitude() + "] -> " + res); //$NON-NLS-1$ //$NON-NLS-2$
		
		return res;
	}

	public boolean addIBeacon(IBeacon iBeacon, LocationUtil.LocationBounds locationBounds) {
		// Same delete-then-insert replace as addGeofence; a non-empty proximity UUID is what makes
		// the row read back as an IBeacon.
		deleteLocationById(iBeacon.getId());
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_LOCATION_ID, iBeacon.getId());
		cv.put(COLUMN_CENTER_LATITUDE, iBeacon.getLatitude());
		cv.put(COLUMN_CENTER_LONGITUDE, iBeacon.getLongitude());
		cv.put(COLUMN_MIN_LATITUDE, locationBounds.getMinLatitude());
		cv.put(COLUMN_MIN_LONGITUDE, locationBounds.getMinLongitude());
		cv.put(COLUMN_MAX_LATITUDE, locationBounds.getMaxLatitude());
		cv.put(COLUMN_MAX_LONGITUDE, locationBounds.getMaxLongitude());
		cv.put(COLUMN_MAX_LONGITUDE, locationBounds.getMaxLongitude());
		cv.put(COLUMN_RADIUS, iBeacon.getRadius());
		cv.put(COLUMN_DWELL_TIME, iBeacon.getDwellTime());
		cv.put(COLUMN_UUID, iBeacon.getProximityUUID());
		cv.put(COLUMN_MAJOR, iBeacon.getMajor());
		cv.put(COLUMN_MINOR, iBeacon.getMinor());

		boolean res = (databaseHelper.getWritableDatabase().insert(TABLE_NAME, null, cv) != -1);
		
		Logger.v(TAG, "Adding iBeacon " + iBeacon + " [" + locationBounds.getMinLatitude() + ", " + locationBounds.getMinLongitude() + " - " + locationBounds.getMaxLatitude() + ", " + locationBounds.getMaxLongitude() + "] -> " + res); //$NON-NLS-1$ //$NON-NLS-2$
		
		return res;
	}
	
	/**
	 * Same contract as updateGeofence: returns the changed row count and never inserts.
	 */
	public int updateIBeacon(IBeacon iBeacon, LocationUtil.LocationBounds locationBounds) {
		String[] args = { iBeacon.getId() };

		ContentValues cv = new ContentValues();
		cv.put(COLUMN_CENTER_LATITUDE, iBeacon.getLatitude());
		cv.put(COLUMN_CENTER_LONGITUDE, iBeacon.getLongitude());
		cv.put(COLUMN_MIN_LATITUDE, locationBounds.getMinLatitude());
		cv.put(COLUMN_MIN_LONGITUDE, locationBounds.getMinLongitude());
		cv.put(COLUMN_MAX_LATITUDE, locationBounds.getMaxLatitude());
		cv.put(COLUMN_MAX_LONGITUDE, locationBounds.getMaxLongitude());
		cv.put(COLUMN_MAX_LONGITUDE, locationBounds.getMaxLongitude());
		cv.put(COLUMN_RADIUS, iBeacon.getRadius());
		cv.put(COLUMN_DWELL_TIME, iBeacon.getDwellTime());
		cv.put(COLUMN_UUID, iBeacon.getProximityUUID());
		cv.put(COLUMN_MAJOR, iBeacon.getMajor());
		cv.put(COLUMN_MINOR, iBeacon.getMinor());

		int res = databaseHelper.getWritableDatabase().update(TABLE_NAME, cv, COLUMN_LOCATION_ID+"=?", args); //$NON-NLS-1$
		
		Logger.v(TAG, "Updating iBeacon " + iBeacon + " [" + locationBounds.getMinLatitude() + ", " + locationBounds.getMinLongitude() + " - " + locationBounds.getMaxLatitude() + ", " + locationBounds.getMaxLongitude() + "] -> " + res); //$NON-NLS-1$ //$NON-NLS-2$
		
		return res;
	}
	
	/**
	 * Matches stored boxes that overlap deviceBounds, meaning on both axes the stored max is above
	 * the device min and the stored min is below the device max. Device latitudes 10.0 to 10.1
	 * match a stored box of 10.05 to 10.2 (10.2 > 10.0 and 10.05 < 10.1). They do not match a box
	 * starting at exactly 10.1, because the comparisons are strict.
	 */
	public LocationCursor findLocations(LocationUtil.LocationBounds deviceBounds) {
		String[] args = { String.valueOf(deviceBounds.getMinLatitude()), String.valueOf(deviceBounds.getMaxLatitude()), String.valueOf(deviceBounds.getMinLongitude()), String.valueOf(deviceBounds.getMaxLongitude()) };
		SdkDatabaseCursor searchResults = databaseHelper.getReadableDatabase().query(TABLE_NAME, new String[] {COLUMN_LOCATION_ID, COLUMN_CENTER_LATITUDE, COLUMN_CENTER_LONGITUDE, COLUMN_RADIUS, COLUMN_DWELL_TIME, COLUMN_UUID, COLUMN_MAJOR, COLUMN_MINOR }, COLUMN_MAX_LATITUDE + " > ? AND " + COLUMN_MIN_LATITUDE + " < ? AND " + COLUMN_MAX_LONGITUDE + " > ? AND " + COLUMN_MIN_LONGITUDE + " < ?", args, null, null, null);
		// Positioned on the first row so callers can call getLocation at once. On an empty result
		// getCount() is 0 and must be checked first, and the caller closes the returned cursor.
		searchResults.moveToFirst();
		
		return new LocationCursor(searchResults);
	}
	
	public LocationCursor getLocations(Set<String> ids) {
		// One placeholder per id keeps every id a bound argument; three ids give locationId IN
		// (?,?,?).
		String[] args = ids.toArray(new String[ids.size()]);
		
		StringBuilder whereClause = new StringBuilder(COLUMN_LOCATION_ID + " IN (?"); //$NON-NLS-1$
		// Starts at 1 because the first placeholder is already in the opening text.
		for (int i = 1; i < args.length; i++) {
			whereClause.append(",?"); //$NON-NLS-1$
		}
		whereClause.append(")"); //$NON-NLS-1$
		
		Cursor searchResults = databaseHelper.getReadableDatabase().query(TABLE_NAME, new String[] {COLUMN_LOCATION_ID, COLUMN_CENTER_LATITUDE, COLUMN_CENTER_LONGITUDE, COLUMN_RADIUS, COLUMN_DWELL_TIME, COLUMN_UUID, COLUMN_MAJOR, COLUMN_MINOR }, whereClause.toString(), args, null, null, null);
		searchResults.moveToFirst();
		
		return new LocationCursor(searchResults);
	}

	/**
	 * Yields zero or one row, since locationId is the primary key.
	 */
	public LocationCursor getLocation(String id) {
		StringBuilder whereClause = new StringBuilder(COLUMN_LOCATION_ID + " = ?"); //$NON-NLS-1$
		
		Cursor searchResults = databaseHelper.getReadableDatabase().query(TABLE_NAME, new String[] {COLUMN_LOCATION_ID, COLUMN_CENTER_LATITUDE, COLUMN_CENTER_LONGITUDE, COLUMN_RADIUS, COLUMN_DWELL_TIME, COLUMN_UUID, COLUMN_MAJOR, COLUMN_MINOR }, whereClause.toString(), new String[] {id}, null, null, null);
		searchResults.moveToFirst();
		
		return new LocationCursor(searchResults);
	}
	
	public LocationCursor getAllLocations() {		
		Cursor searchResults = databaseHelper.getReadableDatabase().query(TABLE_NAME, new String[] {COLUMN_LOCATION_ID, COLUMN_CENTER_LATITUDE, COLUMN_CENTER_LONGITUDE, COLUMN_RADIUS, COLUMN_DWELL_TIME, COLUMN_UUID, COLUMN_MAJOR, COLUMN_MINOR }, null, null, null, null, null);
		searchResults.moveToFirst();
		
		return new LocationCursor(searchResults);
	}
	
	/**
	 * Reads the columns the queries above select; getLocation decodes only the current row, so
	 * callers move the cursor between calls and close it when done.
	 */
	public class LocationCursor extends CursorWrapper {
		
        public LocationCursor(Cursor c) {
            super(c);
        }

		public MceLocation getLocation() {
			String locationId = getString(getColumnIndex(COLUMN_LOCATION_ID));
			float latitude = getFloat(getColumnIndex(COLUMN_CENTER_LATITUDE));
			float longitude = getFloat(getColumnIndex(COLUMN_CENTER_LONGITUDE));
			int radius = getInt(getColumnIndex(COLUMN_RADIUS));
			int dwellTime = getInt(getColumnIndex(COLUMN_DWELL_TIME));
			String uuid = getString(getColumnIndex(COLUMN_UUID));
			// A non-empty uuid means an iBeacon. The IBeacon constructor takes no radius, so the
			// stored radius is used only for geofences.
			if (uuid.length() > 0) {
				int major = getInt(getColumnIndex(COLUMN_MAJOR));
				int minor = getInt(getColumnIndex(COLUMN_MINOR));

				return new IBeacon(locationId, uuid, major, minor, latitude, longitude, dwellTime);
			} else {
				return new MceGeofence(locationId, latitude, longitude, radius, dwellTime);
			}
		}
	}
}
