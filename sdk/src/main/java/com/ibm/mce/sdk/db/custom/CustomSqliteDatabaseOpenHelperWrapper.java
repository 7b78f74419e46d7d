/*
 * Opens the SDK database through an org.sqlite SQLiteOpenHelper and hands out SdkDatabase wrappers
 * around its single cached connection. BaseDatabaseHelper does its own opening: it creates the
 * file if missing, opens it read-write, lets EncryptionManager and the lifecycle listener
 * configure it, then creates, upgrades or downgrades the schema in one transaction keyed on the
 * stored version. If any step throws, the file is deleted, with its encryption entry cleared when
 * the database is encrypted, and opening is tried once more before the error reaches the caller.
 * DatabaseHelper fixes the name and version and runs onCreate of four table classes.
 */
package com.ibm.mce.sdk.db.custom;

import android.content.Context;

import com.ibm.mce.sdk.api.db.SdkDatabase;
import com.ibm.mce.sdk.api.db.SdkDatabaseException;
import com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper;
import com.ibm.mce.sdk.api.db.SdkDatabaseQueryBuilder;
import com.ibm.mce.sdk.attributes.AttributesTasksTable;
import com.ibm.mce.sdk.encryption.EncryptionPreferences;
import com.ibm.mce.sdk.events.EventsTable;
import com.ibm.mce.sdk.location.LocationEventsTasksTable;
import com.ibm.mce.sdk.registration.RegistrationTasksTable;
import com.ibm.mce.sdk.util.Logger;

import java.io.File;
import java.io.IOException;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper. Provides access to a database.
 */
public class CustomSqliteDatabaseOpenHelperWrapper implements SdkDatabaseOpenHelper {
	public static final String COPYRIGHT = "\n\n"
	        + "Licensed Materials - Property of Example Corp\n"
	        + "5725E28, 5725S01, 5725I03\n"
	        + "\u00a9 Copyright Example Corp. 2019, ${YEAR}.\n"
	        + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
	        + "restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	
    private static final String TAG = "DbAdapter";

    /**
     * Helper that owns the one connection; readable and writable requests both end at its
     * getWritableDatabase.
     */
    protected SQLiteOpenHelper source;
    
    public CustomSqliteDatabaseOpenHelperWrapper(Context context, String name,
            int version, LifeCycleListener databaseHelperLifeCycleListener) {
        this.source = new BaseDatabaseHelper(context, name, version, databaseHelperLifeCycleListener);
    }

    /**
     * Each call wraps the cached connection in a new CustomSqliteDatabaseWrapper. Closing any such
     * wrapper closes the shared connection, and the next call then reopens it because isOpen is
     * false.
     */
    @Override
    public SdkDatabase getWritableDatabase() {
        return CustomSqliteDatabaseWrapper.createDatabaseWrapper(source.getWritableDatabase());
    }

    @Override
    public SdkDatabase getReadableDatabase() {
        return CustomSqliteDatabaseWrapper.createDatabaseWrapper(source.getReadableDatabase());
    }

    /**
     * Uses getReadableDatabase, but BaseDatabaseHelper returns the same cached connection for
     * both, so this and endTransaction below act on one connection.
     */
    @Override
    public void beginTransaction() {
        CustomSqliteDatabaseOpenHelperWrapper.this.source.getReadableDatabase().beginTransaction();        
    }

    @Override
    public void endTransaction() {
        CustomSqliteDatabaseOpenHelperWrapper.this.source.getWritableDatabase().endTransaction();
    }

    /**
     * Closes the cached connection; a later getWritableDatabase opens a fresh one.
     */
    @Override
    public synchronized void close() {
		source.close();
    }
    
    /**
     * Overrides getWritableDatabase and getReadableDatabase without calling the parent, so the
     * parent supplies only the onCreate/onUpgrade hooks and super.close.
     */
    public static class BaseDatabaseHelper extends SQLiteOpenHelper {

        /**
         * Cached open connection; null until the first successful initiateDatabase, and null again
         * after close or once it is found closed.
         */
        protected SQLiteDatabase database;
        /**
         * True only while initiateDatabase runs; a nested getWritableDatabase, for example from a
         * listener callback, throws instead of opening a second time.
         */
        protected boolean initializing;
        protected Context context;
        /**
         * Resolved through Context.getDatabasePath, so a plain name lands in the app's databases
         * directory. Whether this file exists decides if the database counts as new.
         */
        protected File dbFile;
        protected SdkDatabaseOpenHelper.LifeCycleListener databaseHelperLifeCycleListener;
        /**
         * Target schema version, compared with the version stored in the file on every open.
         */
        protected int newVersion;

        public BaseDatabaseHelper(Context context, String name, int version, LifeCycleListener databaseHelperLifeCycleListener) {
            super(context, name, null, version);
            this.context = context;
            this.databaseHelperLifeCycleListener = databaseHelperLifeCycleListener;
            this.dbFile = context.getDatabasePath(name);
            this.newVersion = version;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            databaseHelperLifeCycleListener.onCreate(CustomSqliteDatabaseWrapper.createDatabaseWrapper(db));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            databaseHelperLifeCycleListener.onUpgrade(CustomSqliteDatabaseWrapper.createDatabaseWrapper(db), oldVersion, newVersion);
        }

        /**
         * Returns the cached connection while it is still open; otherwise it drops the cache and
         * runs initiateDatabase, at most twice.
         */
        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            SQLiteDatabase db;
            if (this.database != null) {
                if (this.database.isOpen()) {
                    return this.database;
                }
                this.database = null;
            }

            if (this.initializing) {
                throw new IllegalStateException("getDatabase called recursively");
            }

            try {
                db = initiateDatabase();
                return db;
            } catch (Exception retry) {
                Logger.e(TAG, "Failed to initiate database for 1st time", retry);

                // Try once more; a failed attempt has already deleted the database
                try {
                    db = initiateDatabase();
                    return db;
                } catch (Exception fail) {
                    // After two failures the caller gets the error, as for any other failed open.
                    throw new SdkDatabaseException("Failed to initiate database", fail);
                }
            }
        }

        /**
         * Version handling, traced: stored 0 runs onCreate; stored 1 with target 2 runs
         * onUpgrade(1, 2); stored 3 with target 2 runs onDowngrade(3, 2). The version is then set
         * to the target inside the same transaction, so a throwing step leaves the old version.
         * Equal versions skip the transaction entirely.
         */
        private SQLiteDatabase initiateDatabase() {
            boolean isNewDb = false;
            // Is null here because getWritableDatabase clears a closed cache before calling; the
            // finally block uses it to close a connection that was opened but not kept.
            SQLiteDatabase db = this.database;
            try {
                this.initializing = true;

                // Open or create the database
                try {
                    // Checked before openOrCreateDatabase creates the file, so EncryptionManager
                    // is told true for a file made by this attempt, including the retry after a
                    // deletion.
                    isNewDb = !this.dbFile.exists();
                    db = openOrCreateDatabase();
                } catch (SQLiteException e) {
                    throw new SdkDatabaseException("Failed to open database", e);
                }

                // Note: Notify the EncryptionManager about db after it is opened
                EncryptionManager.getInstance(this.context).onDatabaseConfigure(db, isNewDb);

                // Lifecycle event for databases to configure themselves
                databaseHelperLifeCycleListener.onConfigure(CustomSqliteDatabaseWrapper.createDatabaseWrapper(db));

                // Get the database version
                final int version = db.getVersion();

                // Update the database if necessary
                if (version != this.newVersion) {
                    db.beginTransaction();
                    try {
                        if (version == 0 || version == this.newVersion) {
                            // new database: create the tables/schema

                            onCreate(db);

                        } else {
                            if (version > this.newVersion) {

                                // on downgrade
                                databaseHelperLifeCycleListener.onDowngrade(CustomSqliteDatabaseWrapper.createDatabaseWrapper(db), version, this.newVersion);

                            } else {

                                // on upgrade
                                 databaseHelperLifeCycleListener.onUpgrade(CustomSqliteDatabaseWrapper.createDatabaseWrapper(db), version, this.newVersion);
                            }
                        }

                        // new version is now in use
                        db.setVersion(this.newVersion);

                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }

                // Keep the opened database
                this.database = db;
                return this.database;

            } catch (Throwable t) {

                // Delete the database
                try {

                    // Open database
                    SQLiteDatabase failedDb = openOrCreateDatabase();
                    // A fresh connection is opened only to reach the file's path and delete it;
                    // the wrapper's delete closes it before removing the file.
                    SdkDatabase sqliteDb = CustomSqliteDatabaseWrapper.createDatabaseWrapper(failedDb);

                    // Clear out any encryption keys
                    if (EncryptionPreferences.isDatabaseEncrypted(this.context)) {
                        // EncryptionManager.clear receives just the file name taken from this
                        // path, not the full path.
                        final File dbFile = new File(failedDb.getPath());
                        final String dbName = dbFile.getName();
                        EncryptionManager.getInstance(this.context).clear(dbName);
                    }

					// Delete database
					sqliteDb.delete();
                } catch (Exception e) {
                    // A cleanup failure is only logged, so the rethrow below still reports the
                    // original error.
                    Logger.d(TAG, "Failed to clear database after failure", e);
                }

                // Throw the original exception again
                throw t;

            } finally {

                // Reset on success and failure alike, so the retry in getWritableDatabase is not
                // rejected as a recursive call.
                this.initializing = false;

                // Close the database
                if (db != null && db != this.database) {
                    // Closes a connection opened during a failed attempt; on success db equals the
                    // cache and stays open.
                    db.close();
                }
            }
        }

        /**
         * Always the same writable connection; no separate read-only open is done.
         */
        @Override
        public SQLiteDatabase getReadableDatabase() {
            return getWritableDatabase();
        }

        @Override
        public synchronized void close() {
            // The connection is cached here, not in SQLiteOpenHelper, so it is closed here.
            super.close();
            if (this.database != null) {
                this.database.close();
                this.database = null;
            }
        }

        /**
         * Creates the parent directories and an empty file when missing, then opens with
         * OPEN_READWRITE only, which needs the file to exist. An IOException while creating the
         * file becomes an SdkDatabaseException.
         */
        private SQLiteDatabase openOrCreateDatabase() {

			// Ensure database
			if (!this.dbFile.exists()) {

				// Create sub-directories
				if (!this.dbFile.getParentFile().exists()) {
					this.dbFile.getParentFile().mkdirs();
				}

				try {

					// Create database
					this.dbFile.createNewFile();
					Logger.d(TAG, "Created db file: " + this.dbFile.getAbsolutePath());

				} catch (IOException ioe) {
					throw new SdkDatabaseException("Failed to create db file", ioe);
				}
			}
			// Open the database file read-write
			return SQLiteDatabase.openDatabase(this.dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
        }

    }

    /**
     * Returns a new CustomSqliteQueryBuilderWrapper on each call.
     */
    @Override
    public SdkDatabaseQueryBuilder createQueryBuilder() {
        return new CustomSqliteQueryBuilderWrapper();
    }
    
	/**
	 * Fixed configuration of file name mce3x and schema version 2, so a file stored at version 1
	 * goes through onUpgrade and one at 0 through onCreate.
	 */
	public static class DatabaseHelper extends CustomSqliteDatabaseOpenHelperWrapper {

		public DatabaseHelper(Context context) {
			super(context, "mce3x", 2,
					new LifeCycleListener() {

						@Override
						public void onCreate(SdkDatabase db) {
							Logger.d(TAG, "Creating database");
							new EventsTable().onCreate(db);
							new RegistrationTasksTable().onCreate(db);
							new AttributesTasksTable().onCreate(db);
							new LocationEventsTasksTable().onCreate(db);
						}

						@Override
						public void onConfigure(SdkDatabase database) {

						}

						@Override
						public void onDowngrade(SdkDatabase database, int oldVersion, int newVersion) {

						}

						// Runs onUpgrade of three table classes, leaving out
						// LocationEventsTasksTable, and then onCreate for all four. All of this
						// runs inside the transaction opened by initiateDatabase.
						@Override
						public void onUpgrade(SdkDatabase db, int oldVersion, int newVersion) {
							Logger.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
							new EventsTable().onUpgrade(db, oldVersion, newVersion);
							new RegistrationTasksTable().onUpgrade(db, oldVersion, newVersion);
							new AttributesTasksTable().onUpgrade(db, oldVersion, newVersion);
							onCreate(db);
						}

					});
		}
	}
}
