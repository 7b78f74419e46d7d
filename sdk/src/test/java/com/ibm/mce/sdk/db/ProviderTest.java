/*
 * Checks the SDK content Provider through the ContentResolver, using URIs built by
 * Provider.ContentUriData for this context. The three queue tables share the columns idcol, task
 * and extra and take insert, update, query and delete. The events table stores name and timestamp.
 * getType gives a directory type per table and an item type per row. A URI the provider does not
 * serve, or a delete of a single events row, throws UnsupportedOperationException. Tables are
 * expected empty after TestApp.reset, so the first insert gets id 1.
 */
package com.ibm.mce.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ibm.mce.sdk.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private final Provider.ContentUriData uris = new Provider.ContentUriData(context);

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    @Test
    public void queueTablesTakeInsertQueryUpdateAndDelete() {
        // The same checks run on each queue table. Each table numbers its own rows, so the first
        // insert in every pass comes back as the table URI plus "/1".
        for (Uri uri : new Uri[]{uris.getRegistrationTasksContentURI(), uris.getAttributesTasksContentURI(),
                uris.getLocationEventsContentURI()}) {
            ContentValues values = new ContentValues();
            values.put("task", "first");
            values.put("extra", "{}");
            Uri row = resolver.insert(uri, values);
            assertEquals(uri.toString() + "/1", row.toString());
            values.put("task", "second");
            resolver.insert(uri, values);

            ContentValues change = new ContentValues();
            change.put("extra", "{\"a\":1}");
            // The selection matches only the row whose task is "second", so exactly one row
            // changes.
            assertEquals(1, resolver.update(uri, change, "task = ?", new String[]{"second"}));

            // Filtering on the new extra value finds a single row. Its idcol is 2, which shows it
            // is the second insert.
            try (Cursor c = resolver.query(uri, new String[]{"idcol", "task", "extra"}, "extra = ?", new String[]{"{\"a\":1}"}, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(1, c.getCount());
                assertEquals(2, c.getInt(0));
                assertEquals("second", c.getString(1));
            }
            // A null selection deletes every row, here both, and a follow-up query returns none.
            assertEquals(2, resolver.delete(uri, null, null));
            try (Cursor c = resolver.query(uri, null, null, null, null)) {
                assertEquals(0, c.getCount());
            }
        }
    }

    @Test
    public void eventsTableAndTypes() {
        ContentValues values = new ContentValues();
        values.put("name", "appOpened");
        values.put("timestamp", 1000L);
        Uri row = resolver.insert(uris.getEventsContentURI(), values);
        // The returned row URI ends in the new row id, 1 for the first event.
        assertEquals(1, ContentUris.parseId(row));
        try (Cursor c = resolver.query(uris.getEventsContentURI(), new String[]{"name", "timestamp"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("appOpened", c.getString(0));
            assertEquals(1000L, c.getLong(1));
        }
        // A table URI gives the "dir" type and a single-row URI gives the "item" type, each ending
        // in the table name.
        assertEquals("vnd.ibm.mce.cursor.dir/events", resolver.getType(uris.getEventsContentURI()));
        assertEquals("vnd.ibm.mce.cursor.item/events", resolver.getType(row));
        assertEquals("vnd.ibm.mce.cursor.dir/registrations", resolver.getType(uris.getRegistrationTasksContentURI()));
        assertEquals("vnd.ibm.mce.cursor.dir/attributes", resolver.getType(uris.getAttributesTasksContentURI()));
        assertEquals("vnd.ibm.mce.cursor.dir/locationEvents", resolver.getType(uris.getLocationEventsContentURI()));
        assertNotNull(DbAdapter.getDatabaseImpl(context));
    }

    @Test
    public void unknownUriIsRefused() {
        // ContentUriData can build this URI, but the provider does not serve it, so query and
        // getType both throw.
        Uri unknown = uris.getEventsTasksContentURI();
        try {
            resolver.query(unknown, null, null, null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // The events table accepts inserts and queries, but deleting one row by id is refused.
            resolver.delete(ContentUris.withAppendedId(uris.getEventsContentURI(), 1), null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.getType(unknown);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
