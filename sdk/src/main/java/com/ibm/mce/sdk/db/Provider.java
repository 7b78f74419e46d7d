/*
 * Exposes the event, registration task, attribute task and location event tables through Android's
 * ContentProvider interface, with content URIs whose authority is the app package name plus a
 * fixed suffix. onCreate must run first, because it builds the URI data and the static matcher
 * that every other method uses to map a URI to a table. Each data method lazily fetches the shared
 * open helper from DbAdapter and opens a writable database through getfailSafeWritableDatabase.
 * When no database can be opened, it returns 0 or null instead of failing. Writes call
 * notifyChange, and cursors from query are registered for their URI so they can observe those
 * changes.
 */
package com.ibm.mce.sdk.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.ibm.mce.sdk.api.db.SdkDatabase;
import com.ibm.mce.sdk.api.db.SdkDatabaseException;
import com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper;
import com.ibm.mce.sdk.api.db.SdkDatabaseQueryBuilder;
import com.ibm.mce.sdk.attributes.AttributesTasksTable;
import com.ibm.mce.sdk.events.EventsTable;
import com.ibm.mce.sdk.location.LocationEventsTasksTable;
import com.ibm.mce.sdk.registration.RegistrationTasksTable;
import com.ibm.mce.sdk.util.Logger;

import java.util.Arrays;

/**
 * Android creates the provider and calls onCreate before the other callbacks, and the use of
 * uriData and MATCHER in those callbacks depends on that order.
 */
public class Provider extends ContentProvider {
	private static final String TAG = "Provider";

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Example Corp. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

	private static final String EVENTS_URI_POSTFIX = "events";
	private static final String EVENTS_ID_URI_POSTFIX = "events/#";
	private static final String EVENTS_TASKS_URI_POSTFIX = "eventsTasks";
	private static final String REGISTRATION_TASKS_URI_POSTFIX = "registrations";
	private static final String MCE_ATTRIBUTES_TASKS_URI_POSTFIX = "attributes";
	private static final String LOCATION_EVENTS_URI_POSTFIX = "locationEvents";

	/**
	 * These are the match codes returned by MATCHER. Each switch below maps them to a table, and
	 * any other result, including NO_MATCH, reaches the default branch and throws
	 * UnsupportedOperationException.
	 */
	private static final int EVENTS = 100;
	private static final int EVENTS_ID = 101;
	private static final int REGISTRATION_TASKS = 300;
	private static final int MCE_ATTRIBUTES_TASKS = 400;
	private static final int LOCATION_EVENTS_TASKS = 500;

    /**
     * Because the matcher is static, each provider instance's onCreate rebuilds it with the
     * authority taken from that instance's context.
     */
    private static UriMatcher MATCHER;

    /**
     * The helper is filled lazily from DbAdapter.getHelper on first use. It stays null when no
     * helper can be created, and then each operation returns 0 or null.
     */
    private SdkDatabaseOpenHelper dbHelper;

    private ContentUriData uriData;

    public static class ContentUriData {

		/**
		 * Appended to the application package name to build the content provider authority, so that the
		 * authority is unique per application.
		 */
		private static final String authoritySuffix = ".MCE_PROVIDER";

        private final String authority;

        public ContentUriData(Context context) {
            // For a package named com.example.app, the authority becomes
            // com.example.app.MCE_PROVIDER, and DbAdapter.isDbAvailable builds its events URI from
            // the same value.
            authority = context.getPackageName() + authoritySuffix;
        }

        String getAuthority() {
			return authority;
		}

		public Uri getRegistrationTasksContentURI() {
			return Uri.parse("content://" + authority + "/" + REGISTRATION_TASKS_URI_POSTFIX);
		}

		public Uri getAttributesTasksContentURI() {
			return Uri.parse("content://" + authority + "/" + MCE_ATTRIBUTES_TASKS_URI_POSTFIX);
		}

		Uri getEventsTasksContentURI() {
			return Uri.parse("content://" + authority + "/" + EVENTS_TASKS_URI_POSTFIX);
		}

		public Uri getEventsContentURI() {
			return Uri.parse("content://" + authority + "/" + EVENTS_URI_POSTFIX);
		}

		public Uri getLocationEventsContentURI() {
			return Uri.parse("content://" + authority + "/" + LOCATION_EVENTS_URI_POSTFIX);
		}
	}

	void setupUriMatcher() {
		MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        MATCHER.addURI(uriData.getAuthority(), EVENTS_URI_POSTFIX, EVENTS);
        MATCHER.addURI(uriData.getAuthority(), EVENTS_ID_URI_POSTFIX, EVENTS_ID);
        MATCHER.addURI(uriData.getAuthority(), REGISTRATION_TASKS_URI_POSTFIX, REGISTRATION_TASKS);
        MATCHER.addURI(uriData.getAuthority(), MCE_ATTRIBUTES_TASKS_URI_POSTFIX, MCE_ATTRIBUTES_TASKS);
        MATCHER.addURI(uriData.getAuthority(), LOCATION_EVENTS_URI_POSTFIX, LOCATION_EVENTS_TASKS);
    }

	@Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (dbHelper == null) {
            dbHelper = DbAdapter.getHelper(getContext());
        }

        String table = "";
		int count;
		switch (MATCHER.match(uri)) {
		case EVENTS:
            table = EventsTable.TABLE_NAME;
			break;
        case REGISTRATION_TASKS:
            table = RegistrationTasksTable.TABLE_NAME;
            break;
        case MCE_ATTRIBUTES_TASKS:
            table = AttributesTasksTable.TABLE_NAME;
            break;
		case LOCATION_EVENTS_TASKS:
            table = LocationEventsTasksTable.TABLE_NAME;
            break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		// The table is chosen before the database is opened, so an unknown URI throws even when no
		// database is available.
		SdkDatabase db = getfailSafeWritableDatabase(dbHelper);
		if (db != null) {
			count = db.delete(table, selection, selectionArgs);

			// Observers of the URI are notified even when no row was deleted.
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		} else {
			return 0;
		}
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case EVENTS:
			return "vnd.ibm.mce.cursor.dir/events";
		case EVENTS_ID:
			return "vnd.ibm.mce.cursor.item/events";
		case REGISTRATION_TASKS:
            return "vnd.ibm.mce.cursor.dir/registrations";
        case MCE_ATTRIBUTES_TASKS:
            return "vnd.ibm.mce.cursor.dir/attributes";
        case LOCATION_EVENTS_TASKS:
            return "vnd.ibm.mce.cursor.dir/locationEvents";
        default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	@Override
    public Uri insert(Uri uri, ContentValues values) {
        if (dbHelper == null) {
            dbHelper = DbAdapter.getHelper(getContext());
        }

        Logger.d(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");

        Uri retval = null;
        long id = 0;
        int match = MATCHER.match(uri);
        // Unlike delete, query and update, insert opens the database before checking the URI. With
        // no database, even an unknown URI returns null instead of throwing.
        SdkDatabase db = getfailSafeWritableDatabase(dbHelper);

        if (db != null) {
            switch (match) {
            case EVENTS:
                id = db.insert(EventsTable.TABLE_NAME, null, values);
                retval = uriData.getEventsContentURI();
                break;
            case REGISTRATION_TASKS:
                id = db.insert(RegistrationTasksTable.TABLE_NAME, null, values);
                retval = uriData.getRegistrationTasksContentURI();
                break;
            case MCE_ATTRIBUTES_TASKS:
                id = db.insert(AttributesTasksTable.TABLE_NAME, null, values);
                retval = uriData.getAttributesTasksContentURI();
                break;
            case LOCATION_EVENTS_TASKS:
                id = db.insert(LocationEventsTasksTable.TABLE_NAME, null, values);
                retval = uriData.getLocationEventsContentURI();
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }

            if (id > 0) {
                retval = ContentUris.withAppendedId(retval, id);
                Context context = getContext();
                context.getContentResolver().notifyChange(retval, null);
                return retval;
            }
            throw new SdkDatabaseException("Failed to insert row into " + uri);
        } else {
            return null;
        }
    }

	@Override
	public boolean onCreate() {
        uriData = new ContentUriData(getContext());
        setupUriMatcher();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        if (dbHelper == null) {
            dbHelper = DbAdapter.getHelper(getContext());
        }

        Logger.d(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");

        // With no database implementation there is no helper, and null is returned, as insert does.
        if (dbHelper == null) {
            return null;
        }
        // The builder comes from the helper so that it matches the configured database
        // implementation, and the switch names its single table.
        SdkDatabaseQueryBuilder qb = dbHelper.createQueryBuilder();

        int match = MATCHER.match(uri);
        switch (match) {
        case EVENTS:
            qb.setTables(EventsTable.TABLE_NAME);
            break;
        case REGISTRATION_TASKS:
            qb.setTables(RegistrationTasksTable.TABLE_NAME);
            break;
        case MCE_ATTRIBUTES_TASKS:
            qb.setTables(AttributesTasksTable.TABLE_NAME);
            break;
        case LOCATION_EVENTS_TASKS:
            qb.setTables(LocationEventsTasksTable.TABLE_NAME);
            break;
        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // The writable database serves reads as well, so a query fails over to null exactly as
        // writes do when opening fails.
        SdkDatabase db = getfailSafeWritableDatabase(dbHelper);
        if (db != null) {
            // groupBy and having are passed as null.
            Cursor cur = qb.query(db, projection, selection,
                    selectionArgs, null, null, sortOrder);
            // Registering the cursor for this URI lets notifyChange calls made by delete and
            // update on the same URI reach the cursor's observers.
            cur.setNotificationUri(getContext().getContentResolver(), uri);
            return cur;
        } else {
            return null;
        }
    }

	@Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        if (dbHelper == null) {
            dbHelper = DbAdapter.getHelper(getContext());
        }

        Logger.d(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");

        int ret = 0;
        int match = MATCHER.match(uri);
        String table = "";
        switch (match) {
        case EVENTS:
            table = EventsTable.TABLE_NAME;
            break;
        case REGISTRATION_TASKS:
            table = RegistrationTasksTable.TABLE_NAME;
            break;
        case MCE_ATTRIBUTES_TASKS:
            table = AttributesTasksTable.TABLE_NAME;
            break;
        case LOCATION_EVENTS_TASKS:
            table = LocationEventsTasksTable.TABLE_NAME;
            break;
        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        SdkDatabase db = getfailSafeWritableDatabase(dbHelper);
        if (db != null) {
            // The returned count is whatever db.update reports, and observers are notified even
            // when it is 0.
            ret = db.update(table, values, selection, selectionArgs);

            getContext().getContentResolver().notifyChange(uri, null);
            return ret;
        } else {
            return 0;
        }
    }

    /**
     * Only the parameter is reassigned, so a helper fetched here is not kept in the field. Any
     * exception while opening is logged and turned into null, which each caller maps to a 0 or
     * null result.
     */
    private SdkDatabase getfailSafeWritableDatabase(SdkDatabaseOpenHelper dbHelper) {
        if (dbHelper == null) {
            dbHelper = DbAdapter.getHelper(getContext());
        }

        if (dbHelper != null) {
            try {
                return dbHelper.getWritableDatabase();
            } catch (Exception ex) {
                Logger.e(TAG, "Error while getting writableDataBase");
                return null;
            }
        } else {
            return null;
        }
    }
}
