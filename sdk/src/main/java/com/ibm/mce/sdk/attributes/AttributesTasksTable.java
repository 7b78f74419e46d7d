/*
 * Names the attributes queue table once, so the table and AttributesTasksQueue use the same name.
 */
package com.ibm.mce.sdk.attributes;

import com.ibm.mce.sdk.queue.TasksTable;

public class AttributesTasksTable extends TasksTable {
    public static final String TABLE_NAME = "MCEAttributesQueue";

    public AttributesTasksTable() {
        super(TABLE_NAME);
    }
}
