/*
 * Holds one row of a task queue table: its row id, the listener class name and the extra text.
 * getTaskFromCursor relies on the query selecting idcol, task and extra in that column order.
 */
package com.ibm.mce.sdk.queue;

import android.database.Cursor;

/**
 * A queued task: the listener class name and its extra as JSON text.
 */
public class Task {
    private final int id;
    private final String task;
    private final String extra;

    public Task(int id, String task, String extra) {
        this.id = id;
        this.task = task;
        this.extra = extra;
    }

    /**
     * Reads the cursor's first row (idcol, task, extra); null when it has none.
     */
    public static Task getTaskFromCursor(Cursor cursor) {
        // Moves to the first row; an empty result gives null.
        if (!cursor.moveToFirst()) {
            return null;
        }
        return new Task(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
    }

    public String getTask() {
        return task;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        return "Task[" + id + ", " + task + ", " + extra + "]";
    }
}
