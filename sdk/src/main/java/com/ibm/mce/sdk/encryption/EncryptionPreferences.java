/*
 * Reads the stored database encryption settings: whether the database is encrypted, false when
 * unset, and the names stored for the encryption and key generator implementations, each null when
 * unset.
 */
package com.ibm.mce.sdk.encryption;

import android.content.Context;

import com.ibm.mce.sdk.Preferences;

/**
 * The database encryption settings.
 */
public class EncryptionPreferences extends Preferences {
    private static final String DATABASE_ENCRYPTED = "dbEncrypted";
    private static final String ENCRYPTION_IMPL = "dbEncryptionProvider";
    private static final String KEY_GENERATOR_IMPL = "dbKeyGenerator";

    public static boolean isDatabaseEncrypted(Context context) {
        return getBoolean(context, DATABASE_ENCRYPTED, false);
    }

    public static String getEncryptionImpl(Context context) {
        return getString(context, ENCRYPTION_IMPL, null);
    }

    public static String getKeyGeneratorImpl(Context context) {
        return getString(context, KEY_GENERATOR_IMPL, null);
    }
}
