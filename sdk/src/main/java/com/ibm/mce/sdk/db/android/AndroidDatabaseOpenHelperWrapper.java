/*
 * Opens the SDK's SQLite database through an SQLiteOpenHelper and hands out databases wrapped in
 * the SdkDatabase type. The constructor builds a BaseDatabaseHelper that forwards the platform's
 * onCreate and onUpgrade callbacks to a LifeCycleListener, wrapping the raw database first so that
 * table classes only see SdkDatabase. DatabaseHelper supplies that listener for the SDK's tables,
 * using DbAdapter's name and version constants. Transactions and close go straight to the helper's
 * underlying database.
 */
package com.ibm.mce.sdk.db.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ibm.mce.sdk.api.db.SdkDatabase;
import com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper;
import com.ibm.mce.sdk.api.db.SdkDatabaseQueryBuilder;
import com.ibm.mce.sdk.attributes.AttributesTasksTable;
import com.ibm.mce.sdk.db.DbAdapter;
import com.ibm.mce.sdk.events.EventsTable;
import com.ibm.mce.sdk.location.LocationEventsTasksTable;
import com.ibm.mce.sdk.registration.RegistrationTasksTable;
import com.ibm.mce.sdk.util.Logger;

/**
 * Android wrapper for {@link SdkDatabaseOpenHelper}.
 */
public class AndroidDatabaseOpenHelperWrapper implements
		SdkDatabaseOpenHelper {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Company\n5725E28, 5725S01, 5725I03\n©" +
			" Copyright Example Company 2019, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or" +
			" disclosure\nrestricted by GSA ADP Schedule Contract with Example Company.\n\n";

	/**
	 * Log tag used by DatabaseHelper's lifecycle messages.
	 */
	private static final String TAG = "DbAdapter";

	/**
	 * Source instance
	 */
	protected SQLiteOpenHelper source;

	/**
	 * Constructor
	 * 
	 * @param context Context.
	 * @param name Dabase name.
	 * @param databaseVersion New database version.
	 * @param databaseHelperLifeCycleListener Listener to notify creation/upgrade.
	 */
	public AndroidDatabaseOpenHelperWrapper(Context context, String name, int databaseVersion,
											LifeCycleListener databaseHelperLifeCycleListener) {
		// The database file is not opened here; the platform opens it, and runs onCreate or
		// onUpgrade, on the first getWritableDatabase or getReadableDatabase call.
		source = new BaseDatabaseHelper(context, name, databaseVersion, databaseHelperLifeCycleListener);
	}

	/**
	 * @see SQLiteOpenHelper#getWritableDatabase()
	 */
	@Override
	public SdkDatabase getWritableDatabase() {
		// Each call makes a new wrapper around whatever database the helper returns.
		return AndroidDatabaseWrapper.createDatabaseWrapper(source.getWritableDatabase());
	}

	/**
	 * @see SQLiteOpenHelper#getReadableDatabase()
	 */
	@Override
	public SdkDatabase getReadableDatabase() {
		return AndroidDatabaseWrapper.createDatabaseWrapper(source.getReadableDatabase());
	}
	
	/**
	 * Begins a new transaction.
	 */
	@Override
	public void beginTransaction() {
		// Starts the transaction on the helper's readable database; each call must be matched by
		// endTransaction on this same helper.
		SQLiteDatabase db = source.getReadableDatabase();
		db.beginTransaction();
	}
	
	/**
	 * Ends current transaction.
	 */
	@Override
	public void endTransaction() {
		// SQLiteDatabase rolls back here unless the transaction was marked successful on that
		// database.
		SQLiteDatabase db = source.getWritableDatabase();
		db.endTransaction();
	}
	
	@Override
	public synchronized void close() {
		// Closes any database the helper has open; a later get call reopens it.
		source.close();
	}

	/**
	 * @return an instance of an AndroidDatabaseQueryBuilderWrapper
	 */
	@Override
	public SdkDatabaseQueryBuilder createQueryBuilder() {
		// Each call returns a new builder with its own tables and distinct settings.
		return new AndroidDatabaseQueryBuilderWrapper();
	}

	public static class DatabaseHelper extends AndroidDatabaseOpenHelperWrapper {

		public DatabaseHelper(Context context) {
			// Uses DbAdapter's fixed name and version, so raising DATABASE_VERSION is what
			// triggers onUpgrade on an existing database.
			super(context, DbAdapter.DATABASE_NAME, DbAdapter.DATABASE_VERSION, new LifeCycleListener() {

				@Override
				public void onCreate(SdkDatabase database) {
					Logger.d(TAG, "Creating database");

					// Creates the four SDK tables in this order, each table class issuing its own
					// statements against the wrapped database.
					new EventsTable().onCreate(database);
					new RegistrationTasksTable().onCreate(database);
					new AttributesTasksTable().onCreate(database);
					new LocationEventsTasksTable().onCreate(database);
				}

				@Override
				public void onUpgrade(SdkDatabase database,
									  int oldVersion, int newVersion) {
					Logger.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will" +
							" destroy all old data");

					// Only the events, registration and attributes tables get an upgrade step; the
					// location events table is not touched here.
					new EventsTable().onUpgrade(database, oldVersion, newVersion);
					new RegistrationTasksTable().onUpgrade(database, oldVersion,
							newVersion);
					new AttributesTasksTable().onUpgrade(database, oldVersion,
							newVersion);

					// Re-runs onCreate afterwards, so all four tables are created again after the
					// upgrade steps, the location events table included.
					onCreate(database);
				}

				// Not reached from BaseDatabaseHelper, which does not forward downgrades to the
				// listener.
				@Override
				public void onDowngrade(SdkDatabase database,
						int oldVersion, int newVersion) {
				}

				// Also not reached, since BaseDatabaseHelper.onConfigure calls only the platform
				// default.
				@Override
				public void onConfigure(
						SdkDatabase database) {
				}
				
			});
		}
	}

	/**
	 * Bridges SQLiteOpenHelper callbacks to the LifeCycleListener; only creation and upgrade are
	 * forwarded.
	 */
	public static class BaseDatabaseHelper extends SQLiteOpenHelper {

		protected LifeCycleListener databaseHelperLifeCycleListener;

		@Override
		public void onCreate(SQLiteDatabase db) {
			databaseHelperLifeCycleListener.onCreate(AndroidDatabaseWrapper.createDatabaseWrapper(db));
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			databaseHelperLifeCycleListener.onUpgrade(AndroidDatabaseWrapper.createDatabaseWrapper(db), oldVersion,
					newVersion);
		}

		/**
		 * Constructs a new BaseDatabaseHelper.
		 * 
		 * @param context
		 * 
		 * @param name
		 * @param databaseHelperLifeCycleListener
		 */
		public BaseDatabaseHelper(Context context, String name, int databaseVersion,
								  LifeCycleListener databaseHelperLifeCycleListener) {
			// A null CursorFactory makes the platform use its default cursors.
			super(context, name, null, databaseVersion);
			this.databaseHelperLifeCycleListener = databaseHelperLifeCycleListener;
		}

		@Override
		public void onConfigure(SQLiteDatabase db) {
			super.onConfigure(db);
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Runs the platform default rather than the listener, which fails the open with an
			// SQLiteException when the stored version is higher than databaseVersion.
			super.onDowngrade(db, oldVersion, newVersion);
		}
	}
}
