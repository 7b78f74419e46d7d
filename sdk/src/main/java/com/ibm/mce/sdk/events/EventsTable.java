/*
 * Creates the events table with an autoincrementing _id and type, name, timestamp and attributes
 * columns.
 */
package com.ibm.mce.sdk.events;

import com.ibm.mce.sdk.api.db.SdkDatabase;

/**
 * The events table that the SDK's provider serves.
 */
public class EventsTable {
    public static final String TABLE_NAME = "events";

    public void onCreate(SdkDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, name TEXT, timestamp INTEGER, attributes TEXT)");
    }

    public void onUpgrade(SdkDatabase database, int oldVersion, int newVersion) {
        // Upgrading only drops the table, discarding stored events; this method recreates nothing
        // itself.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
