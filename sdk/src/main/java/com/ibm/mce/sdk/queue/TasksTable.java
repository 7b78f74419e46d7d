/*
 * Creates and drops one queue table with the column layout that Task reads; subclasses choose only
 * the table name.
 */
package com.ibm.mce.sdk.queue;

import com.ibm.mce.sdk.api.db.SdkDatabase;

/**
 * A queue table with the columns {@link TasksQueueImpl} reads: idcol, task and extra.
 */
public abstract class TasksTable {
    private final String tableName;

    protected TasksTable(String tableName) {
        this.tableName = tableName;
    }

    public void onCreate(SdkDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                + " (idcol INTEGER PRIMARY KEY AUTOINCREMENT, task TEXT, extra TEXT)");
    }

    /**
     * An upgrade only drops the table, discarding queued tasks; onCreate must run afterwards to
     * recreate it.
     */
    public void onUpgrade(SdkDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + tableName);
    }
}
