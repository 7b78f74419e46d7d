/*
 * createOpenHelper passes the name, version and LifeCycleListener to the helper it returns;
 * isAvailable reports, per Context, whether this implementation can be used.
 */
package com.ibm.mce.sdk.api.db;

import android.content.Context;

/**
 * A database implementation; implementations need a public no-argument constructor.
 */
public interface SdkDatabaseImpl {
    SdkDatabaseOpenHelper createOpenHelper(Context context, String name, int version,
                                           SdkDatabaseOpenHelper.LifeCycleListener listener);

    boolean isAvailable(Context context);
}
