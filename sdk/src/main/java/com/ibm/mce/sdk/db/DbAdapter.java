package com.ibm.mce.sdk.db;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;

import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.api.db.SdkDatabase;
import com.ibm.mce.sdk.api.db.SdkDatabaseException;
import com.ibm.mce.sdk.api.db.SdkDatabaseImpl;
import com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper;
import com.ibm.mce.sdk.attributes.AttributesTasksTable;
import com.ibm.mce.sdk.db.android.AndroidDatabaseImpl;
import com.ibm.mce.sdk.encryption.EncryptionPreferences;
import com.ibm.mce.sdk.events.EventsTable;
import com.ibm.mce.sdk.location.LocationEventsTasksTable;
import com.ibm.mce.sdk.registration.RegistrationTasksTable;
import com.ibm.mce.sdk.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Adapter used to access the on-device database via {@link SdkDatabase SdkDatabases}, managed with the associated
 * {@link SdkDatabaseOpenHelper SdkDatabaseOpenHelpers}.
 *
 */

public class DbAdapter {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Example Corp. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    private static final String TAG = "DbAdapter";

    //Database definition variables
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "mce3x";
    /**
     * Both are created lazily inside synchronized getters. Once set, they are kept for the life of
     * the process.
     */
    private static SdkDatabaseOpenHelper instance;
    private static SdkDatabaseImpl sdkDatabaseImplInstance;

    /**
     * Determines whether or not the database contentprovider table is available.
     *
     * @param context Context used to access underlying Providers/database
     * @return true if the database is available, false otherwise.
     */
    public static boolean isDbAvailable(Context context) {
        // The database counts as available only when a helper exists and a ContentProviderClient
        // can be acquired for the events URI. Any exception is logged and reported as false.
        try {
            SdkDatabaseOpenHelper dbHelper = DbAdapter.getHelper(context);
            if (dbHelper == null) {
                //Fail safe if not a valid dbHelper
                return false;
            }

            Uri uri = new Provider.ContentUriData(context).getEventsContentURI();

            // Try to acquire a ContentProviderClient based on the Uri
            ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);
            if (client != null) {
                // We have a valid client through which database operations can be done.
                client.release();
                return true;
            }
        } catch (Exception e) {
            Logger.e(TAG, "DB not available", e);
        }

        // If we are here, something went wrong.
        return false;
    }

    /**
     * Get an initialized instance of an {@link SdkDatabaseOpenHelper}.
     *
     * @param context Context used to access underlying database.
     * @return An initialized {@link SdkDatabaseOpenHelper} instance.
     */
    public static synchronized SdkDatabaseOpenHelper getHelper(Context context) {
        // The helper is created once. If getDatabaseImpl returns null, instance stays null and the
        // next call tries again.
        if (DbAdapter.instance == null) {
            SdkDatabaseImpl sdkDatabase = getDatabaseImpl(context);

            if (sdkDatabase != null) {
                DbAdapter.instance = sdkDatabase.createOpenHelper(context, DATABASE_NAME, DATABASE_VERSION, new SdkDatabaseOpenHelper.LifeCycleListener() {
                    @Override
                    public void onCreate(SdkDatabase database) {
                        Logger.d(TAG, "Creating database");
                        // Every table is created in a fresh database. onUpgrade runs each table's
                        // upgrade step and then calls onCreate, so table creation must succeed
                        // after those steps have run.
                        new EventsTable().onCreate(database);
                        new RegistrationTasksTable().onCreate(database);
                        new AttributesTasksTable().onCreate(database);
                        new LocationEventsTasksTable().onCreate(database);
                    }

                    @Override
                    public void onUpgrade(SdkDatabase database, int oldVersion, int newVersion) {
                        Logger.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

                        new EventsTable().onUpgrade(database, oldVersion, newVersion);
                        new RegistrationTasksTable().onUpgrade(database, oldVersion, newVersion);
                        new AttributesTasksTable().onUpgrade(database, oldVersion, newVersion);

                        // Recreate the tables after upgrading
                        onCreate(database);
                    }

                    // Downgrades and configuration leave the database untouched.
                    @Override
                    public void onDowngrade(SdkDatabase database, int oldVersion, int newVersion) {
                        // no-op
                    }

                    @Override
                    public void onConfigure(SdkDatabase database) {
                        // no-op
                    }
                });
            }
        }
        return DbAdapter.instance;
    }

    /**
     * Gets an instance of the configured SdkDatabaseImpl used to create the OpenHelper for access to the underlying database.
     *
     * @param context Context used to access configured impl.
     * @return An SdkDatabaseImpl instance to be used to create the {@link SdkDatabaseOpenHelper}.
     */
    public static synchronized SdkDatabaseImpl getDatabaseImpl(Context context) {
        // The configured class name is instantiated by reflection, so it needs a public
        // no-argument constructor and must implement SdkDatabaseImpl. A failure is logged; with
        // it, or with no configured name, the built-in AndroidDatabaseImpl is used.
        if (sdkDatabaseImplInstance == null) {
            try {
                String databaseImpl = SdkPreferences.getDatabaseImpl(context);

                if (databaseImpl != null) {
                    // In this method the encryption settings are used only for the log line.
                    boolean encrypted = EncryptionPreferences.isDatabaseEncrypted(context);

                    if (encrypted) {
                        String encrImpl = EncryptionPreferences.getEncryptionImpl(context);
                        String keyGenImpl = EncryptionPreferences.getKeyGeneratorImpl(context);

                        Logger.d(TAG, "Using encrypted database impl: " + databaseImpl + " , " + encrImpl + ", " + keyGenImpl);
                    } else {
                        Logger.d(TAG, "Using database impl: " + databaseImpl);
                    }

                    sdkDatabaseImplInstance = (SdkDatabaseImpl) Class.forName(databaseImpl).newInstance();
                    // An impl that reports itself unavailable is replaced by the built-in
                    // AndroidDatabaseImpl.
                    if (!sdkDatabaseImplInstance.isAvailable(context)) {
                        sdkDatabaseImplInstance = new AndroidDatabaseImpl();
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Failed to create database impl", e);
            }
            if (sdkDatabaseImplInstance == null) {
                sdkDatabaseImplInstance = new AndroidDatabaseImpl();
            }
        }

        return sdkDatabaseImplInstance;
    }

    /**
     * Gets a reference to a writable database based on the passed in Context.
     *
     * @param context Context used to access the database helper.
     * @return A reference to the writable {@link SdkDatabase}
     * @throws SdkDatabaseException if the writable database cannot be opened
     */
    public static SdkDatabase getSQLiteDb(Context context) throws SdkDatabaseException {
        // SdkDatabaseException from opening the database propagates to the caller.
        return DbAdapter.getHelper(context).getWritableDatabase();
    }

    /**
     * Empties the database file and then deletes it.
     */
    public static void deleteDatabase(String path) {
        // The file is truncated to zero length before it is deleted. If truncation fails, the
        // error is logged and deletion is still attempted.
        File dbFile = new File(path);
        Logger.d(TAG, "Database clear: " + dbFile.getAbsolutePath());
        if (dbFile.exists()) {
            try {
                PrintWriter out = new PrintWriter(new FileWriter(dbFile));
                out.close();
            } catch (IOException e) {
                Logger.d(TAG, "Clear error", e);
            }
            dbFile.delete();
        } else {
            Logger.d(TAG, dbFile.getAbsolutePath() + " is already gone");
        }
    }

    /**
     * Do not allow construction; only use static methods.
     */
    private DbAdapter() {
    }
}
