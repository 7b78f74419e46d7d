/*
 * Stores geofences in a local SQLite table together with a precomputed bounding box per fence, and
 * reads them back as MceGeofence objects. One shared instance is handed out by the static
 * accessor, and onCreate builds the table and four indexes on the box edges the first time the
 * database is created. Writers go through the writable database. The three query methods return a
 * GeofenceCursor already moved to its first row, and its getGeofence turns the current row back
 * into an MceGeofence.
 */
package com.ibm.mce.sdk.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ibm.mce.sdk.util.Logger;

import java.util.Set;

public class GeofencesDatabaseHelper extends SQLiteOpenHelper {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n"
	    + "5725E28, 5725S01, 5725I03\n"
	    + "\u05b2\u00a9 Copyright IBM Corp. 2016, ${YEAR}.\n"
	    + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
	    + "restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

    private static final String TAG = "@Location.@Geofence.@DatabaseHelper";

    public static final String DB_NAME = "geofences.sqlite";
    /**
     * Passed to SQLiteOpenHelper, which calls onCreate only when the database file does not exist
     * yet.
     */
    private static final int VERSION = 1;

    private static final String TABLE_NAME = "geofences";
    /**
     * Primary key column. The stored name is used exactly as it stands, so any SQL written against
     * this table must spell it the same way.
     */
    private static final String COLUMN_GEOFENCE_ID = "geogenceId";
    private static final String COLUMN_CENTER_LATITUDE = "centerLatitude";
    private static final String COLUMN_CENTER_LONGITUDE = "centerLongitude";
    private static final String COLUMN_RADIUS = "radius";
    /**
     * The four min/max columns hold the box from LocationUtil.LocationBounds, so findGeofences can
     * filter with plain comparisons instead of distance math.
     */
    private static final String COLUMN_MAX_LATITUDE = "maxLatitude";
    private static final String COLUMN_MAX_LONGITUDE = "maxLongitude";
    private static final String COLUMN_MIN_LATITUDE = "minLatitude";
    private static final String COLUMN_MIN_LONGITUDE = "minLongitude";

    /**
     * Filled lazily by the accessor below. Once set, it keeps the Context it was built with, and
     * contexts passed on later calls are ignored.
     */
    private static GeofencesDatabaseHelper geofencesDatabaseHelper;

    public static GeofencesDatabaseHelper geGeofencesDatabaseHelper(
	    Context context) {
	if (geofencesDatabaseHelper == null) {
	    geofencesDatabaseHelper = new GeofencesDatabaseHelper(context);
	}

	return geofencesDatabaseHelper;
    }

    public GeofencesDatabaseHelper(Context context) {
	super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
	// Every column is NOT NULL and the id is the primary key. An insert missing a value or
	// repeating an id therefore fails instead of storing a partial or duplicate row.
	String sql = "CREATE TABLE IF NOT EXISTS \"" + TABLE_NAME + "\"" //$NON-NLS-1$ //$NON-NLS-2$
		+ "(" + "\"" + COLUMN_GEOFENCE_ID + "\" Text PRIMARY KEY, " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		+ "\"" + COLUMN_CENTER_LATITUDE + "\" FLOAT NOT NULL, " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		+ "\"" + COLUMN_CENTER_LONGITUDE + "\" FLOAT NOT NULL, " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		+ "\"" + COLUMN_MAX_LATITUDE + "\" FLOAT NOT NULL, " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		+ "\"" + COLUMN_MAX_LONGITUDE + "\" FLOAT NOT NULL, " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		+ "\"" + COLUMN_MIN_LATITUDE + "\" FLOAT NOT NULL, " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		+ "\"" + COLUMN_MIN_LONGITUDE + "\" FLOAT NOT NULL, " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		+ "\"" + COLUMN_RADIUS + "\" INTEGER NOT NULL" + ");"; //$NON-NLS-1$ //$NON-NLS-2$

	Logger.v(TAG, sql);
	db.execSQL(sql);

	// One ascending index per box edge backs the four range conditions in findGeofences.
	sql = "CREATE INDEX \"minLatitudeIdx\" ON \"" //$NON-NLS-1$
		+ TABLE_NAME + "\"" //$NON-NLS-1$
		+ "( \"" + COLUMN_MIN_LATITUDE + "\" ASC);"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	Logger.v(TAG, sql);
	db.execSQL(sql);

	sql = "CREATE INDEX \"maxLatitudeIdx\" ON \"" //$NON-NLS-1$
		+ TABLE_NAME + "\"" //$NON-NLS-1$
		+ "( \"" + COLUMN_MAX_LATITUDE + "\" ASC);"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	Logger.v(TAG, sql);
	db.execSQL(sql);

	sql = "CREATE INDEX \"minLongitudeIdx\" ON \"" //$NON-NLS-1$
		+ TABLE_NAME + "\"" //$NON-NLS-1$
		+ "( \"" + COLUMN_MIN_LONGITUDE + "\" ASC);"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	Logger.v(TAG, sql);
	db.execSQL(sql);

	sql = "CREATE INDEX \"maxLongitudeIdx\" ON \"" //$NON-NLS-1$
		+ TABLE_NAME + "\"" //$NON-NLS-1$
		+ "( \"" + COLUMN_MAX_LONGITUDE + "\" ASC);"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	Logger.v(TAG, sql);
	db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A null where clause makes delete remove every row while keeping the table and its indexes.
     */
    public void clear() {
	SQLiteDatabase db = getWritableDatabase();
	db.delete(TABLE_NAME, null, null);
    }

    /**
     * Returns the number of rows removed, which is 0 when the id is not stored.
     */
    public int deleteGeofenceById(String geofenceId) {
	String[] deleteWhereArgs = { geofenceId };
	SQLiteDatabase db = getWritableDatabase();
	return db.delete(TABLE_NAME, COLUMN_GEOFENCE_ID + "=?", //$NON-NLS-1$
		deleteWhereArgs);
    }

    public boolean addGeofence(MceGeofence geofence,
	    LocationUtil.LocationBounds bounds) {
	// make sure there's no old data for the same geofence
	deleteGeofenceById(geofence.getId());

	// The preceding delete makes this act as a replace. Without it, re-adding a known id would hit
	// the primary key, so insert would fail and the method would return false.
	ContentValues values = new ContentValues();
	values.put(COLUMN_GEOFENCE_ID, geofence.getId());
	values.put(COLUMN_CENTER_LATITUDE, geofence.getLatitude());
	values.put(COLUMN_CENTER_LONGITUDE, geofence.getLongitude());
	values.put(COLUMN_MIN_LATITUDE, bounds.getMinLatitude());
	values.put(COLUMN_MIN_LONGITUDE, bounds.getMinLongitude());
	values.put(COLUMN_MAX_LATITUDE, bounds.getMaxLatitude());
	values.put(COLUMN_MAX_LONGITUDE, bounds.getMaxLongitude());
	values.put(COLUMN_MAX_LONGITUDE, bounds.getMaxLongitude());
	values.put(COLUMN_RADIUS, geofence.getRadius());

	SQLiteDatabase db = getWritableDatabase();
	// SQLiteDatabase.insert reports an error by returning -1, so success means a new row id came
	// back.
	boolean success = db.insert(TABLE_NAME, null, values) != -1;

	Logger.v(TAG, "Adding geofence " + geofence.getId() + ", " //$NON-NLS-1$ //$NON-NLS-2$
		+ geofence.getLatitude() + ", " + geofence.getLongitude() //$NON-NLS-1$
		+ ", " + geofence.getRadius() + " [" + bounds.getMinLatitude() //$NON-NLS-1$ //$NON-NLS-2$
		+ ", " + bounds.getMinLongitude() + " - " + bounds.getMaxLatitude() //$NON-NLS-1$ //$NON-NLS-2$
		+ ", " + bounds.getMaxLongitude() + "] -> " + success); //$NON-NLS-1$ //$NON-NLS-2$

	return success;
    }

    /**
     * Changes only an existing row and returns how many rows matched, so an unknown id gives 0 and
     * nothing is inserted. The id is not among the new values, so the key never changes.
     */
    public int updateGeofence(MceGeofence geofence,
	    LocationUtil.LocationBounds bounds) {
	String[] whereArgs = { geofence.getId() };

	ContentValues values = new ContentValues();
	values.put(COLUMN_CENTER_LATITUDE, geofence.getLatitude());
	values.put(COLUMN_CENTER_LONGITUDE, geofence.getLongitude());
	values.put(COLUMN_MIN_LATITUDE, bounds.getMinLatitude());
	values.put(COLUMN_MIN_LONGITUDE, bounds.getMinLongitude());
	values.put(COLUMN_MAX_LATITUDE, bounds.getMaxLatitude());
	values.put(COLUMN_MAX_LONGITUDE, bounds.getMaxLongitude());
	values.put(COLUMN_RADIUS, geofence.getRadius());

	SQLiteDatabase db = getWritableDatabase();
	int rows = db.update(TABLE_NAME, values, COLUMN_GEOFENCE_ID + "=?", //$NON-NLS-1$
		whereArgs);

	Logger.v(TAG, "Updating geofence " + geofence.getId() + ", " //$NON-NLS-1$ //$NON-NLS-2$
		+ geofence.getLatitude() + ", " + geofence.getLongitude() //$NON-NLS-1$
		+ ", " + geofence.getRadius() + " [" + bounds.getMinLatitude() //$NON-NLS-1$ //$NON-NLS-2$
		+ ", " + bounds.getMinLongitude() + " - " + bounds.getMaxLatitude() //$NON-NLS-1$ //$NON-NLS-2$
		+ ", " + bounds.getMaxLongitude() + "] -> " + rows); //$NON-NLS-1$ //$NON-NLS-2$

	return rows;
    }

    public GeofenceCursor findGeofences(LocationUtil.LocationBounds bounds) {
	// The selection keeps rows whose box overlaps the given box on both axes. For example, with a
	// query latitude range of 10 to 20 and a stored range of 15 to 25, the row passes because 25 >
	// 10 and 15 < 20. The comparisons are strict, so a stored box whose maxLatitude is exactly 10
	// only touches the edge and is left out.
	String[] whereArgs = { String.valueOf(bounds.getMinLatitude()),
		String.valueOf(bounds.getMaxLatitude()),
		String.valueOf(bounds.getMinLongitude()),
		String.valueOf(bounds.getMaxLongitude()) };
	SQLiteDatabase db = getReadableDatabase();
	Cursor cursor = db
		.query(TABLE_NAME,
			new String[] { COLUMN_GEOFENCE_ID,
				COLUMN_CENTER_LATITUDE, COLUMN_CENTER_LONGITUDE,
				COLUMN_RADIUS },
			COLUMN_MAX_LATITUDE + " > ? AND " + COLUMN_MIN_LATITUDE //$NON-NLS-1$ //$NON-NLS-2$
				+ " < ? AND " + COLUMN_MAX_LONGITUDE + " > ? AND " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ COLUMN_MIN_LONGITUDE + " < ?", whereArgs, null, //$NON-NLS-1$
			null, null);
	// Positions the cursor so getGeofence can be called at once. The boolean result is not
	// checked, so on an empty result the cursor holds no row to read.
	cursor.moveToFirst();

	return new GeofenceCursor(cursor);
    }

    public GeofenceCursor getGeofences(Set<String> geofenceIds) {
	String[] whereArgs = new String[geofenceIds.size()];
	// Order of the ids in the array only decides which placeholder each one binds to; it has no
	// effect on the row order returned.
	whereArgs = geofenceIds.toArray(whereArgs);

	StringBuilder selectionBuilder = new StringBuilder(200);
	// Builds one placeholder per id. For example, three ids give "IN (?,?,?)", with the first "?"
	// written here and the loop adding the other two.
	selectionBuilder.append(COLUMN_GEOFENCE_ID + " IN (?"); //$NON-NLS-1$
	for (int i = 1; i < whereArgs.length; i++) {
	    selectionBuilder.append(",?"); //$NON-NLS-1$
	}
	selectionBuilder.append(")"); //$NON-NLS-1$
	SQLiteDatabase db = getReadableDatabase();
	Cursor cursor = db.query(TABLE_NAME, new String[] { COLUMN_GEOFENCE_ID,
		COLUMN_CENTER_LATITUDE, COLUMN_CENTER_LONGITUDE, COLUMN_RADIUS },
		selectionBuilder.toString(), whereArgs, null, null, null);
	cursor.moveToFirst();
	return new GeofenceCursor(cursor);
    }

    /**
     * The query has no selection, so it returns every stored geofence, with the same four columns
     * as the other queries.
     */
    public GeofenceCursor getAllGeofences() {
	SQLiteDatabase db = getReadableDatabase();
	Cursor cursor = db.query(TABLE_NAME, new String[] { COLUMN_GEOFENCE_ID,
		COLUMN_CENTER_LATITUDE, COLUMN_CENTER_LONGITUDE, COLUMN_RADIUS },
		null, null, null, null, null);
	cursor.moveToFirst();
	return new GeofenceCursor(cursor);
    }

    /**
     * Declared as an inner class so it can use the column-name constants, and it wraps whichever
     * cursor the three queries return.
     */
    public class GeofenceCursor extends CursorWrapper {

	public GeofenceCursor(Cursor cursor) {
	    super(cursor);
	}

	public MceGeofence getGeofence() {
	    // Columns are looked up by name on the current row, which works for all three queries
	    // because each one selects the same four columns.
	    String geofenceId = getString(getColumnIndex(COLUMN_GEOFENCE_ID));
	    float latitude = getFloat(getColumnIndex(COLUMN_CENTER_LATITUDE));
	    float longitude = getFloat(getColumnIndex(COLUMN_CENTER_LONGITUDE));
	    int radius = getInt(getColumnIndex(COLUMN_RADIUS));
	    // The bounding-box columns are not selected, so the geofence is built only from the id,
	    // center and radius.
	    return new MceGeofence(geofenceId, latitude, longitude, radius, 0);
	}
    }

}
