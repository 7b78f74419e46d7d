/*
 * Reads and writes typed values in one private SharedPreferences file. Every setter writes with
 * commit(), so the write has finished when the setter returns. Dates are stored as epoch
 * milliseconds, and -1 marks a missing date.
 */
package com.ibm.mce.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Typed access to the SDK's one shared preferences file.
 */
public class Preferences {
    /**
     * Every accessor here and every package caller use this one file name, so they share the same
     * keys.
     */
    static final String PREFS_NAME = "MCE_SDK_PREFS";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void setString(Context context, String key, String value) {
        // commit() blocks until the value is written, and its success flag is not checked.
        prefs(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static void setLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static Date getDate(Context context, String key, Date defaultValue) {
        // -1 marks a missing date, so a Date of exactly -1 ms reads back as defaultValue.
        long time = getLong(context, key, -1);
        return time == -1 ? defaultValue : new Date(time);
    }

    public static void setDate(Context context, String key, Date value) {
        // A null date removes the key, so a later getDate returns its default.
        if (value == null) {
            remove(context, key);
        } else {
            setLong(context, key, value.getTime());
        }
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }
}
