/*
 * Binds the shared task queue code to the attributes content URI and to the MCEAttributesQueue
 * table named in AttributesTasksTable.
 */
package com.ibm.mce.sdk.attributes;

import android.content.Context;

import com.ibm.mce.sdk.db.Provider;
import com.ibm.mce.sdk.queue.TasksQueueImpl;

public class AttributesTasksQueue extends TasksQueueImpl {
    public AttributesTasksQueue(Context context) {
        super(context, new Provider.ContentUriData(context).getAttributesTasksContentURI(),
                AttributesTasksTable.TABLE_NAME);
    }
}
