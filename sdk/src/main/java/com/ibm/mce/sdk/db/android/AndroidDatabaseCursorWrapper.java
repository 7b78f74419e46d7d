/*
 * Adapts an Android Cursor to the SDK's SdkDatabaseCursor interface by forwarding each call to the
 * cursor held in source. Instances come from createCursorWrapper, which picks a subclass by the
 * running platform level. On levels that lack them, getNotificationUri returns null and setExtras
 * does nothing; on levels that have them, both reach the cursor. Field type codes come from one
 * shared FieldTypes instance that returns the platform's Cursor constants. The wrapper holds no
 * state besides the cursor, so closing the wrapper closes the cursor.
 */
package com.ibm.mce.sdk.db.android;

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
 * Android wrapper for {@link SdkDatabaseCursor}.
 */
public class AndroidDatabaseCursorWrapper implements SdkDatabaseCursor {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Company\n5725E28, 5725S01, 5725I03\n©" +
			" Copyright Example Company 2019, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or" +
			" disclosure\nrestricted by GSA ADP Schedule Contract with Example Company.\n\n";

	/**
	 * Source instance
	 */
	protected Cursor source;

	/**
	 * Constructor
	 * 
	 * @param source
	 */
	public AndroidDatabaseCursorWrapper(Cursor source) {
		// The cursor is stored as given with no null check, and every method dereferences it, so a
		// null source fails with a NullPointerException on first use.
		this.source = source;
	}

	/**
	 * @see Cursor#getCount()
	 */
	@Override
	public int getCount() {
		return source.getCount();
	}

	/**
	 * @see Cursor#getPosition()
	 */
	@Override
	public int getPosition() {
		return source.getPosition();
	}

	/**
	 * @see Cursor#move(int)
	 */
	@Override
	public boolean move(int offset) {
		// Moves relative to the current row; for example, from position 2 an offset of -3 asks for
		// position -1 (before first), and the call returns false.
		return source.move(offset);
	}

	/**
	 * @see Cursor#moveToPosition(int)
	 */
	@Override
	public boolean moveToPosition(int position) {
		return source.moveToPosition(position);
	}

	/**
	 * @see Cursor#moveToFirst()
	 */
	@Override
	public boolean moveToFirst() {
		return source.moveToFirst();
	}

	/**
	 * @see Cursor#moveToLast()
	 */
	@Override
	public boolean moveToLast() {
		return source.moveToLast();
	}

	/**
	 * @see Cursor#moveToNext()
	 */
	@Override
	public boolean moveToNext() {
		return source.moveToNext();
	}

	/**
	 * @see Cursor#moveToPrevious()
	 */
	@Override
	public boolean moveToPrevious() {
		return source.moveToPrevious();
	}

	/**
	 * @see Cursor#isFirst()
	 */
	@Override
	public boolean isFirst() {
		return source.isFirst();
	}

	/**
	 * @see Cursor#isLast()
	 */
	@Override
	public boolean isLast() {
		return source.isLast();
	}

	/**
	 * @see Cursor#isBeforeFirst()
	 */
	@Override
	public boolean isBeforeFirst() {
		return source.isBeforeFirst();
	}

	/**
	 * @see Cursor#isAfterLast()
	 */
	@Override
	public boolean isAfterLast() {
		return source.isAfterLast();
	}

	/**
	 * @see Cursor#getColumnIndex(String)
	 */
	@Override
	public int getColumnIndex(String columnName) {
		return source.getColumnIndex(columnName);
	}

	/**
	 * @see Cursor#getColumnIndexOrThrow(String)
	 */
	@Override
	public int getColumnIndexOrThrow(String columnName)
			throws IllegalArgumentException {
		// Unlike getColumnIndex, which returns -1 for an unknown name, this lets the wrapped
		// cursor throw IllegalArgumentException.
		return source.getColumnIndexOrThrow(columnName);
	}

	/**
	 * @see Cursor#getColumnName(int)
	 */
	@Override
	public String getColumnName(int columnIndex) {
		return source.getColumnName(columnIndex);
	}

	/**
	 * @see Cursor#getColumnNames()
	 */
	@Override
	public String[] getColumnNames() {
		return source.getColumnNames();
	}

	/**
	 * @see Cursor#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		return source.getColumnCount();
	}

	/**
	 * @see Cursor#getBlob(int)
	 */
	@Override
	public byte[] getBlob(int columnIndex) {
		return source.getBlob(columnIndex);
	}

	/**
	 * @see Cursor#getString(int)
	 */
	@Override
	public String getString(int columnIndex) {
		return source.getString(columnIndex);
	}

	/**
	 * Delegates like the other typed getters; no conversion happens here, so any coercion of the
	 * stored value is done by the wrapped cursor.
	 */
	@Override
	public short getShort(int columnIndex) {
		return source.getShort(columnIndex);
	}

	/**
	 * @see Cursor#getInt(int)
	 */
	@Override
	public int getInt(int columnIndex) {
		return source.getInt(columnIndex);
	}

	/**
	 * @see Cursor#getLong(int)
	 */
	@Override
	public long getLong(int columnIndex) {
		return source.getLong(columnIndex);
	}

	/**
	 * @see Cursor#getFloat(int)
	 */
	@Override
	public float getFloat(int columnIndex) {
		return source.getFloat(columnIndex);
	}

	/**
	 * @see Cursor#getDouble(int)
	 */
	@Override
	public double getDouble(int columnIndex) {
		return source.getDouble(columnIndex);
	}

	/**
	 * @see Cursor#getType(int)
	 */
	@Override
	public int getType(int columnIndex) {
		// Returns the platform Cursor.FIELD_TYPE_* code, the same values that getFieldTypes hands
		// out, so the two can be compared directly.
		return source.getType(columnIndex);
	}

	/**
	 * @see Cursor#isNull(int)
	 */
	@Override
	public boolean isNull(int columnIndex) {
		return source.isNull(columnIndex);
	}

	/**
	 * @see Cursor#deactivate()
	 */
	@Override
	public void deactivate() {
		source.deactivate();
	}

	/**
	 * @see Cursor#requery()
	 */
	@Override
	public boolean requery() {
		return source.requery();
	}

	/**
	 * @see Cursor#close()
	 */
	@Override
	public void close() {
		// Closes the wrapped cursor itself; the wrapper has nothing else to release, and isClosed
		// reports the cursor's state.
		source.close();
	}

	/**
	 * @see Cursor#isClosed()
	 */
	@Override
	public boolean isClosed() {
		return source.isClosed();
	}

	/**
	 * @see Cursor#copyStringToBuffer(int, CharArrayBuffer) 
	 */
	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		source.copyStringToBuffer(columnIndex, buffer);
	}

	/**
	 * @see Cursor#registerContentObserver(ContentObserver)
	 */
	@Override
	public void registerContentObserver(ContentObserver observer) {
		source.registerContentObserver(observer);
	}

	/**
	 * @see Cursor#unregisterContentObserver(ContentObserver)
	 */
	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		source.unregisterContentObserver(observer);
	}

	/**
	 * @see Cursor#registerDataSetObserver(DataSetObserver)
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		source.registerDataSetObserver(observer);
	}

	/**
	 * @see Cursor#unregisterDataSetObserver(DataSetObserver)
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		source.unregisterDataSetObserver(observer);
	}

	/**
	 * @see Cursor#setNotificationUri(ContentResolver, Uri)
	 */
	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		// Forwarded on every platform level, although reading the URI back through this base class
		// yields null.
		source.setNotificationUri(cr, uri);
	}

	/**
	 * @see Cursor#getNotificationUri()
	 */
	@Override
	public Uri getNotificationUri() {
		// The base class returns null without asking the cursor. The KitKat and M subclasses
		// override this to delegate, so only wrappers built on those levels report a real URI.
		return null;
	}

	/**
	 * @see Cursor#getWantsAllOnMoveCalls()
	 */
	@Override
	public boolean getWantsAllOnMoveCalls() {
		return source.getWantsAllOnMoveCalls();
	}

	/**
	 * @see Cursor#setExtras(Bundle)
	 */
	@Override
	public void setExtras(Bundle extras) {
		// Not applicable below Android M
	}

	/**
	 * @see Cursor#getExtras()
	 */
	@Override
	public Bundle getExtras() {
		return source.getExtras();
	}

	/**
	 * @see Cursor#respond(Bundle)
	 */
	@Override
	public Bundle respond(Bundle extras) {
		return source.respond(extras);
	}

	/**
	 * One shared, stateless instance returned by every wrapper's getFieldTypes.
	 */
	protected static final SdkDatabaseCursor.FieldTypes FIELD_TYPES = new FieldTypes();

	/**
	 * Implementation of {@link SdkDatabaseCursor.FieldTypes} that returns Android-specific field type values.
	 */
	public static class FieldTypes implements SdkDatabaseCursor.FieldTypes {
		/**
		 * @see SdkDatabaseCursor.FieldTypes#getIntegerFieldType()
		 */
		@Override
		public int getIntegerFieldType() {
			// Each getter returns the platform's Cursor constant, so its value equals what getType
			// reports for a column of that kind.
			return Cursor.FIELD_TYPE_INTEGER;
		}

		/**
		 * @see SdkDatabaseCursor.FieldTypes#getFloatFieldType()
		 */
		@Override
		public int getFloatFieldType() {
			return Cursor.FIELD_TYPE_FLOAT;
		}

		/**
		 * @see SdkDatabaseCursor.FieldTypes#getStringFieldType()
		 */
		@Override
		public int getStringFieldType() {
			return Cursor.FIELD_TYPE_STRING;
		}
	}

	/**
	 * @see SdkDatabaseCursor#getFieldTypes()
	 */
	@Override
	public SdkDatabaseCursor.FieldTypes getFieldTypes() {
		// The same instance serves every wrapper and subclass, since it carries no per-cursor
		// data.
		return FIELD_TYPES;
	}

	/**
	 * Extension of {@link AndroidDatabaseCursorWrapper} that adds API Level 19 support.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	static class KitKatOrAboveDatabaseCursorWrapper extends AndroidDatabaseCursorWrapper {

		/**
		 * Constructor
		 * 
		 * @param source
		 */
		public KitKatOrAboveDatabaseCursorWrapper(Cursor source) {
			super(source);
		}

		/**
		 * @see Cursor#getNotificationUri()
		 */
		@Override
		public Uri getNotificationUri() {
			// Delegates because Cursor.getNotificationUri exists from API 19; the TargetApi
			// annotation matches createCursorWrapper choosing this class only on such levels.
			return source.getNotificationUri();
		}
	}

	/**
	 * Extension of {@link AndroidDatabaseCursorWrapper} that adds API Level 23 support.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	static class AndroidMOrAboveDatabaseCursorWrapper extends AndroidDatabaseCursorWrapper {

		/**
		 * Constructor
		 * 
		 * @param source
		 */
		public AndroidMOrAboveDatabaseCursorWrapper(Cursor source) {
			super(source);
		}

		/**
		 * @see Cursor#getNotificationUri()
		 */
		@Override
		public Uri getNotificationUri() {
			// Repeated here because this class extends the base wrapper directly, not the KitKat
			// one, and would otherwise inherit the version that returns null.
			return source.getNotificationUri();
		}

		/**
		 * @see Cursor#setExtras(Bundle)
		 */
		@Override
		public void setExtras(Bundle extras) {
			// Forwards extras to the cursor; Cursor.setExtras exists from API 23, and the base
			// wrapper ignores them.
			source.setExtras(extras);
		}
	}

	/**
	 * The factory the query builder uses for every cursor it returns. It chooses by SDK_INT so
	 * that no override calls a Cursor method the running platform lacks.
	 */
	static SdkDatabaseCursor createCursorWrapper(Cursor cursor) {
		// The checks run from the newest level down, since an M device also passes the KitKat
		// test. For example, SDK_INT 21 skips this branch and gets the KitKat wrapper, whose
		// setExtras does nothing. SDK_INT 16 falls to the base wrapper, whose getNotificationUri
		// returns null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return new AndroidMOrAboveDatabaseCursorWrapper(cursor);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return new KitKatOrAboveDatabaseCursorWrapper(cursor);
		} else {
			return new AndroidDatabaseCursorWrapper(cursor);
		}
	}
}
