/*
 * Adapts an org.sqlite SQLiteDatabase to the SDK's SdkDatabase interface by forwarding
 * transactions, version access, queries and writes to the wrapped connection in source. Query
 * results are wrapped through CustomSqliteDatabaseCursorWrapper.createCursorWrapper, so cursor
 * behaviour follows the device's API level. delete closes the connection before removing its file
 * by path.
 */
package com.ibm.mce.sdk.db.custom;

import android.content.ContentValues;

import com.ibm.mce.sdk.api.db.SdkDatabase;
import com.ibm.mce.sdk.api.db.SdkDatabaseCursor;
import com.ibm.mce.sdk.db.DbAdapter;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * An {@link SdkDatabase} that delegates to a custom SQLite database.
 */
public class CustomSqliteDatabaseWrapper implements SdkDatabase {
	public static final String COPYRIGHT = "\n\n"
	        + "Licensed Materials - Property of Example Corp\n"
	        + "5725E28, 5725S01, 5725I03\n"
	        + "\u00a9 Copyright Example Corp. 2019, ${YEAR}.\n"
	        + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
	        + "restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    /**
     * Connection shared with whoever created the wrapper; close and delete act on it directly.
     */
    protected SQLiteDatabase source;
    
    public CustomSqliteDatabaseWrapper(SQLiteDatabase source) {
        this.source = source;
    }

	/**
	 * Delete the database by closing it and deleting the underlying file.
	 */
	public void delete() {
		// The connection is closed first, then DbAdapter.deleteDatabase removes the file at the
		// path read from it.
		close();
		DbAdapter.deleteDatabase(source.getPath());
	}

	@Override
    public void beginTransaction() {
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

    public void close() {
		source.close();
    }

	@Override
    public SdkDatabaseCursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String sortOrder) {
        // The returned cursor wraps the database cursor, and closing it closes that cursor.
        return CustomSqliteDatabaseCursorWrapper.createCursorWrapper(source.query(table, columns, selection, selectionArgs, groupBy, having, sortOrder));
    }
    
    @Override
    public SdkDatabaseCursor rawQuery(String sql, String[] selectionArgs) {
        return CustomSqliteDatabaseCursorWrapper.createCursorWrapper(source.rawQuery(sql, selectionArgs));
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
    	return source.insert(table, nullColumnHack, values);
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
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

    @Override
    public String toString() {
        return source.toString();
    }
    
    /**
	 * Create a database wrapper.
	 * 
	 * @param sqliteDb The wrapped SQLite database.
	 * @return The database wrapper.
	 */
	static SdkDatabase createDatabaseWrapper(SQLiteDatabase sqliteDb) {
		// Builds a new wrapper on each call with no caching, so two wrappers of one connection are
		// distinct objects sharing it.
		return new CustomSqliteDatabaseWrapper(sqliteDb);
	}
	
	/**
	 * Package-level access to the wrapped connection for classes in this package.
	 */
	SQLiteDatabase getSource() {
		return source;
	}
}
