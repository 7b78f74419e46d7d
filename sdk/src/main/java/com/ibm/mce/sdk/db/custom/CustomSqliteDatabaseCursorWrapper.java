/*
 * Adapts an Android Cursor to the SDK's SdkDatabaseCursor interface by forwarding calls to the
 * wrapped cursor held in source. The static factory createCursorWrapper picks one of three classes
 * by the running API level. On API 23 and up, getNotificationUri and setExtras are both forwarded.
 * On API 19 to 22 only getNotificationUri is forwarded, and on lower levels getNotificationUri
 * returns null and setExtras is ignored. Column type codes come from one shared FieldTypes
 * instance that maps to the Cursor FIELD_TYPE constants.
 */
package com.ibm.mce.sdk.db.custom;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.ibm.mce.sdk.api.db.SdkDatabaseCursor;

/**
 * A cursor wrapper that delegates to the wrapped cursor.
 */
public class CustomSqliteDatabaseCursorWrapper implements SdkDatabaseCursor {
	public static final String COPYRIGHT = "\n\n"
	        + "Licensed Materials - Property of Example Corp\n"
	        + "5725E28, 5725S01, 5725I03\n"
	        + "\u00a9 Copyright Example Corp. 2019, ${YEAR}.\n"
	        + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
	        + "restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	
    /**
     * The wrapped cursor, set by the constructor and read by every forwarding method, so a null
     * here fails on the first call with a NullPointerException.
     */
    protected Cursor source;
    /**
     * One stateless instance shared by every wrapper and returned by getFieldTypes, so callers
     * compare getType results against its codes without creating new objects.
     */
    protected static final SdkDatabaseCursor.FieldTypes FIELD_TYPES = new CustomSqliteDatabaseCursorWrapper.FieldTypes();

    /**
     * Chosen by createCursorWrapper on API 19 to 22; it adds only the forwarding of
     * getNotificationUri, which the base class answers with null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    static class KitKatOrAboveDatabaseCursorWrapper extends CustomSqliteDatabaseCursorWrapper {
        public KitKatOrAboveDatabaseCursorWrapper(Cursor source) {
            super(source);
        }

        @Override
        public Uri getNotificationUri() {
            return source.getNotificationUri();
        }
    }

    /**
     * Chosen on API 23 and above; forwards both getNotificationUri and setExtras, the two calls
     * the base class does not pass on.
     */
    @TargetApi(Build.VERSION_CODES.M)
    static class AndroidMOrAboveDatabaseCursorWrapper extends CustomSqliteDatabaseCursorWrapper {
        public AndroidMOrAboveDatabaseCursorWrapper(Cursor source) {
            super(source);
        }

        @Override
        public Uri getNotificationUri() {
            return source.getNotificationUri();
        }

        @Override
        public void setExtras(Bundle extras) {
            source.setExtras(extras);
        }
    }

    /**
     * Takes the cursor without checking it; callers normally go through createCursorWrapper so
     * that the subclass matching the device's API level is used.
     */
    public CustomSqliteDatabaseCursorWrapper(Cursor source) {
        this.source = source;
    }

    public int getCount() {
        return this.source.getCount();
    }

    public int getPosition() {
        return this.source.getPosition();
    }

    public boolean move(int offset) {
        return this.source.move(offset);
    }

    public boolean moveToPosition(int position) {
        return this.source.moveToPosition(position);
    }

    public boolean moveToFirst() {
        return this.source.moveToFirst();
    }

    public boolean moveToLast() {
        return this.source.moveToLast();
    }

    public boolean moveToNext() {
        return this.source.moveToNext();
    }

    public boolean moveToPrevious() {
        return this.source.moveToPrevious();
    }

    public boolean isFirst() {
        return this.source.isFirst();
    }

    public boolean isLast() {
        return this.source.isLast();
    }

    public boolean isBeforeFirst() {
        return this.source.isBeforeFirst();
    }

    public boolean isAfterLast() {
        return this.source.isAfterLast();
    }

    public int getColumnIndex(String columnName) {
        return this.source.getColumnIndex(columnName);
    }

    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        return this.source.getColumnIndexOrThrow(columnName);
    }

    public String getColumnName(int columnIndex) {
        return this.source.getColumnName(columnIndex);
    }

    public String[] getColumnNames() {
        return this.source.getColumnNames();
    }

    public int getColumnCount() {
        return this.source.getColumnCount();
    }

    public byte[] getBlob(int columnIndex) {
        return this.source.getBlob(columnIndex);
    }

    public String getString(int columnIndex) {
        return this.source.getString(columnIndex);
    }

    public short getShort(int columnIndex) {
        return this.source.getShort(columnIndex);
    }

    public int getInt(int columnIndex) {
        return this.source.getInt(columnIndex);
    }

    public long getLong(int columnIndex) {
        return this.source.getLong(columnIndex);
    }

    public float getFloat(int columnIndex) {
        return this.source.getFloat(columnIndex);
    }

    public double getDouble(int columnIndex) {
        return this.source.getDouble(columnIndex);
    }

    public int getType(int columnIndex) {
        return this.source.getType(columnIndex);
    }

    public boolean isNull(int columnIndex) {
        return this.source.isNull(columnIndex);
    }

    public void deactivate() {
        this.source.deactivate();
    }

    public boolean requery() {
        return this.source.requery();
    }

    /**
     * Closes the wrapped cursor itself, so the wrapper cannot be used afterwards and the cursor
     * needs no separate close.
     */
    public void close() {
        this.source.close();
    }

    public boolean isClosed() {
        return this.source.isClosed();
    }

    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        this.source.copyStringToBuffer(columnIndex, buffer);
    }

    public void registerContentObserver(ContentObserver observer) {
        this.source.registerContentObserver(observer);
    }

    public void unregisterContentObserver(ContentObserver observer) {
        this.source.unregisterContentObserver(observer);
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        this.source.registerDataSetObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.source.unregisterDataSetObserver(observer);
    }

    public void setNotificationUri(ContentResolver cr, Uri uri) {
        this.source.setNotificationUri(cr, uri);
    }

    /**
     * Returns null whatever URI was set through setNotificationUri; only the API 19+ subclasses
     * read it back from the wrapped cursor.
     */
    public Uri getNotificationUri() {
        return null;
    }

    public boolean getWantsAllOnMoveCalls() {
        return this.source.getWantsAllOnMoveCalls();
    }

    /**
     * Extras passed here are dropped; they reach the wrapped cursor only through the API 23+
     * subclass.
     */
    public void setExtras(Bundle extras) {
    }

    public Bundle getExtras() {
        return this.source.getExtras();
    }

    public Bundle respond(Bundle extras) {
        return this.source.respond(extras);
    }

    /**
     * Selects the wrapper by Build.VERSION.SDK_INT, for example 23 or higher gives the M wrapper,
     * 21 gives the KitKat wrapper and 16 gives the base class. Every query result from
     * CustomSqliteDatabaseWrapper passes through here.
     */
    static SdkDatabaseCursor createCursorWrapper(Cursor cursor) {
        if (Build.VERSION.SDK_INT >= 23) {
            return new AndroidMOrAboveDatabaseCursorWrapper(cursor);
        } else {
            return (SdkDatabaseCursor)(Build.VERSION.SDK_INT >= 19 ? new KitKatOrAboveDatabaseCursorWrapper(cursor) : new CustomSqliteDatabaseCursorWrapper(cursor));
        }
    }

    @Override
    public SdkDatabaseCursor.FieldTypes getFieldTypes() {
        return FIELD_TYPES;
    }
    
    /**
     * Maps the SDK's field-type questions to the Cursor FIELD_TYPE constants, so values returned
     * by getType can be compared with them directly.
     */
    public static class FieldTypes implements SdkDatabaseCursor.FieldTypes {
        @Override
        public int getIntegerFieldType() {
            return Cursor. FIELD_TYPE_INTEGER;
        }

        @Override
        public int getFloatFieldType() {
            return Cursor. FIELD_TYPE_FLOAT;
        }

        @Override
        public int getStringFieldType() {
            return Cursor. FIELD_TYPE_STRING;
        }   
    }
}
