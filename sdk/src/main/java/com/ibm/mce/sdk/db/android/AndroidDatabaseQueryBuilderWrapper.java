/*
 * Builds SQLite queries for SDK code through a platform SQLiteQueryBuilder and returns the results
 * as SDK cursors. Each wrapper owns one builder, so tables and the distinct flag set through it
 * stay in effect for every later query on that wrapper. query unwraps the SdkDatabase argument
 * through getSource and wraps the resulting Cursor with createCursorWrapper.
 */
package com.ibm.mce.sdk.db.android;

import android.database.sqlite.SQLiteQueryBuilder;

import com.ibm.mce.sdk.api.db.SdkDatabase;
import com.ibm.mce.sdk.api.db.SdkDatabaseCursor;
import com.ibm.mce.sdk.api.db.SdkDatabaseQueryBuilder;

/**
 * Android wrapper for {@link SdkDatabaseQueryBuilder}.
 */
public class AndroidDatabaseQueryBuilderWrapper implements
		SdkDatabaseQueryBuilder {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Company\n5725E28, 5725S01, 5725I03\n©" +
			" Copyright Example Company 2019, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or" +
			" disclosure\nrestricted by GSA ADP Schedule Contract with Example Company.\n\n";

	/**
	 * Source instance
	 */
	protected SQLiteQueryBuilder source;

	public AndroidDatabaseQueryBuilderWrapper() {
		source = new SQLiteQueryBuilder();
	}
/**
 * @see SQLiteQueryBuilder#setDistinct(boolean)
 */
	@Override
	public void setDistinct(boolean distinct) {
		source.setDistinct(distinct);

	}

	/**
	 * @see SQLiteQueryBuilder#getTables()
	 */
	@Override
	public String getTables() {
		return source.getTables();
	}

	/**
	 * @see SQLiteQueryBuilder#setTables(String)
	 */
	@Override
	public void setTables(String inTables) {
		source.setTables(inTables);
	}

	/**
	 * @see SQLiteQueryBuilder#query(SQLiteDatabase, String[], String, String[], String, String, String)
	 */
	@Override
	public SdkDatabaseCursor query(SdkDatabase db, String[] projectionIn,
							String selection, String[] selectionArgs, String groupBy, String having,
							String sortOrder) {
		// The cast requires db to be an AndroidDatabaseWrapper; any other SdkDatabase
		// implementation throws ClassCastException here.
		return AndroidDatabaseCursorWrapper.createCursorWrapper(source.query(((AndroidDatabaseWrapper) db).getSource(), projectionIn, selection,
				selectionArgs, groupBy, having, sortOrder));
	}

	/**
	 * Same as the overload above but adds a LIMIT clause; for example, "10" caps the cursor at ten
	 * rows, while null leaves it unlimited.
	 */
	@Override
	public SdkDatabaseCursor query(SdkDatabase db, String[] projectionIn,
							String selection, String[] selectionArgs, String groupBy, String having,
							String sortOrder, String limit) {
		return AndroidDatabaseCursorWrapper.createCursorWrapper(source.query(((AndroidDatabaseWrapper) db).getSource(), projectionIn, selection,
				selectionArgs, groupBy, having, sortOrder, limit));
	}

}
