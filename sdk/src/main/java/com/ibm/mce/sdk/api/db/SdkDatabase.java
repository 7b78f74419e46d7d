/*
 * Abstracts the SQL calls the SDK makes so that any SdkDatabaseImpl can back them. insert, delete,
 * update, query, rawQuery and execSQL take their arguments in the order of the same-named
 * android.database.sqlite.SQLiteDatabase methods. Queries return an SdkDatabaseCursor.
 */
package com.ibm.mce.sdk.api.db;

import android.content.ContentValues;

/**
 * A database the SDK works on, whatever implementation holds it.
 */
public interface SdkDatabase {
    long insert(String table, String nullColumnHack, ContentValues values);

    int delete(String table, String whereClause, String[] whereArgs);

    int update(String table, ContentValues values, String whereClause, String[] whereArgs);

    SdkDatabaseCursor query(String table, String[] columns, String selection, String[] selectionArgs,
                            String groupBy, String having, String orderBy);

    SdkDatabaseCursor rawQuery(String sql, String[] selectionArgs);

    void execSQL(String sql);

    void beginTransaction();

    void endTransaction();

    void setTransactionSuccessful();

    int getVersion();

    void setVersion(int version);

    void delete();

    void close();
}
