/*
 * Names the table that backs the location events task queue.
 */
package com.ibm.mce.sdk.location;

import com.ibm.mce.sdk.queue.TasksTable;

public class LocationEventsTasksTable extends TasksTable {
    public static final String TABLE_NAME = "LocationEventsQueue";

    public LocationEventsTasksTable() {
        super(TABLE_NAME);
    }
}
