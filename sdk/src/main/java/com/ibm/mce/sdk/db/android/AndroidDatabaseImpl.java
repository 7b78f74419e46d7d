/*
 * Supplies the platform SQLite backend: it builds the open helper that creates and upgrades a
 * database of the given name and version, reporting lifecycle steps to the listener, and reports
 * that this backend can always be used.
 */
package com.ibm.mce.sdk.db.android;

import android.content.Context;

import com.ibm.mce.sdk.api.db.SdkDatabaseImpl;
import com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper;

/**
 * The built-in database implementation: Android's own SQLite.
 */
public class AndroidDatabaseImpl implements SdkDatabaseImpl {
    @Override
    public SdkDatabaseOpenHelper createOpenHelper(Context context, String name, int version,
                                                  SdkDatabaseOpenHelper.LifeCycleListener listener) {
        return new AndroidDatabaseOpenHelperWrapper(context, name, version, listener);
    }

    @Override
    public boolean isAvailable(Context context) {
        return true;
    }
}
