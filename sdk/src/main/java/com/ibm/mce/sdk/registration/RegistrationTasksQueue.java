/*
 * Binds the shared task queue to registration tasks by giving it the registration content URI from
 * Provider and the registration table's name.
 */
package com.ibm.mce.sdk.registration;

import android.content.Context;

import com.ibm.mce.sdk.db.Provider;
import com.ibm.mce.sdk.queue.TasksQueueImpl;

public class RegistrationTasksQueue extends TasksQueueImpl {
    public RegistrationTasksQueue(Context context) {
        super(context, new Provider.ContentUriData(context).getRegistrationTasksContentURI(),
                RegistrationTasksTable.TABLE_NAME);
    }
}
