/*
 * The registration queue's table, named once in TABLE_NAME so that RegistrationTasksQueue reaches
 * the same table.
 */
package com.ibm.mce.sdk.registration;

import com.ibm.mce.sdk.queue.TasksTable;

public class RegistrationTasksTable extends TasksTable {
    public static final String TABLE_NAME = "RegistrationQueue";

    public RegistrationTasksTable() {
        super(TABLE_NAME);
    }
}
