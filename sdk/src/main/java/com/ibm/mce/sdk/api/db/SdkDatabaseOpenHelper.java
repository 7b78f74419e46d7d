/*
 * Returned by SdkDatabaseImpl.createOpenHelper. The databases it hands out are SdkDatabase
 * instances, and the listener receives one in every lifecycle callback. The builder from
 * createQueryBuilder runs its queries on such a database.
 */
package com.ibm.mce.sdk.api.db;

/**
 * Opens a database, creating or upgrading it through its {@link LifeCycleListener}.
 */
public interface SdkDatabaseOpenHelper {
    SdkDatabase getWritableDatabase();

    SdkDatabase getReadableDatabase();

    void beginTransaction();

    void endTransaction();

    void close();

    SdkDatabaseQueryBuilder createQueryBuilder();

    interface LifeCycleListener {
        void onCreate(SdkDatabase database);

        void onUpgrade(SdkDatabase database, int oldVersion, int newVersion);

        void onDowngrade(SdkDatabase database, int oldVersion, int newVersion);

        void onConfigure(SdkDatabase database);
    }
}
