package com.ibm.mce.sdk.registration;

import android.content.Context;

import com.ibm.mce.sdk.queue.QueueManger;

/**
 * Provides methods to perform Registration related operations asynchronously
 *
 */
public class RegistrationQueueManger extends QueueManger {

    public static final String COPYRIGHT = "\n\n"
        + "Licensed Materials - Property of IBM\n"
        + "5725E28, 5725S01, 5725I03\n" + "© Copyright IBM Corp. 2015, ${YEAR}.\n"
        + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
        + "restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

    /**
     * One queue per process, created lazily from the first context passed in; later contexts are
     * ignored.
     */
    private static RegistrationTasksQueue rqInstance = null;

    /**
     * get Registration Tasks Queue which operates on RegistrationTask
     * @param context
     * @return the shared RegistrationTasksQueue, created on first use
     */
    public final synchronized static RegistrationTasksQueue getRegistrationQueue(Context context) {

        if (rqInstance == null) {
            rqInstance = new RegistrationTasksQueue(context);
        }
        return rqInstance;
    }

    /**
     * Creates a queue manager backed by the registration tasks queue
     * @param context
     */
    public RegistrationQueueManger(Context context) {
        // Every manager instance shares the same queue.
        super(context, getRegistrationQueue(context));
    }

}
