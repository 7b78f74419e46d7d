/*
 * Adapts an Android SQLiteDatabase to the SDK's database interface by passing every call straight
 * to the held database and wrapping each returned cursor in the SDK's cursor type. Instances come
 * from the package's factory method, and getSource lets package code reach the underlying
 * database.
 */
package com.ibm.mce.sdk.db.android;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ibm.mce.sdk.api.db.SdkDatabase;
import com.ibm.mce.sdk.api.db.SdkDatabaseCursor;
import com.ibm.mce.sdk.db.DbAdapter;

/**
 * An {@link SdkDatabase} that delegates to an Android SQLite database.
 */
public class AndroidDatabaseWrapper implements SdkDatabase {
    protected SQLiteDatabase source;

    public AndroidDatabaseWrapper(SQLiteDatabase source) {
        this.source = source;
    }

    /**
     * Closes the database and deletes its file.
     */
    @Override
    public void delete() {
        // Closing first means the file is no longer held open by this wrapper when it is removed;
        // the path is then read from the same wrapped database.
        close();
        DbAdapter.deleteDatabase(source.getPath());
    }

    @Override
    public void beginTransaction() {
        // Follows SQLite's pattern: a transaction begun here commits at endTransaction only if
        // setTransactionSuccessful was called in between, and otherwise rolls back.
        source.beginTransaction();
    }

    @Override
    public void endTransaction() {
        source.endTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        source.setTransactionSuccessful();
    }

    @Override
    public int getVersion() {
        return source.getVersion();
    }

    @Override
    public void setVersion(int version) {
        source.setVersion(version);
    }

    @Override
    public void close() {
        source.close();
    }

    @Override
    public SdkDatabaseCursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                   String groupBy, String having, String sortOrder) {
        // The platform cursor is wrapped so callers only ever see the SDK cursor type.
        return AndroidDatabaseCursorWrapper.createCursorWrapper(source.query(table, columns, selection, selectionArgs, groupBy, having, sortOrder));
    }

    @Override
    public SdkDatabaseCursor rawQuery(String sql, String[] selectionArgs) {
        return AndroidDatabaseCursorWrapper.createCursorWrapper(source.rawQuery(sql, selectionArgs));
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        // Returns the new row id, or -1 when the platform insert fails.
        return source.insert(table, nullColumnHack, values);
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        // Deletes rows and returns how many matched, unlike the no-argument delete, which removes
        // the whole database file.
        return source.delete(table, whereClause, whereArgs);
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return source.update(table, values, whereClause, whereArgs);
    }

    @Override
    public void execSQL(String sql) {
        source.execSQL(sql);
    }

    static SdkDatabase createDatabaseWrapper(SQLiteDatabase sqliteDb) {
        return new AndroidDatabaseWrapper(sqliteDb);
    }

    SQLiteDatabase getSource() {
        return source;
    }
}
