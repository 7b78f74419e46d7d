/*
 * Adds FieldTypes to the Android Cursor so that callers compare getType results against the
 * implementation's own constants rather than fixed ones.
 */
package com.ibm.mce.sdk.api.db;

import android.database.Cursor;

/**
 * A cursor over an {@link SdkDatabase} query.
 */
public interface SdkDatabaseCursor extends Cursor {
    FieldTypes getFieldTypes();

    /**
     * The values {@link Cursor#getType(int)} gives for each kind of field.
     */
    interface FieldTypes {
        int getIntegerFieldType();

        int getFloatFieldType();

        int getStringFieldType();
    }
}
