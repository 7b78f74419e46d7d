/*
 * Reads two string values from a separate, privately opened shared preferences file.
 */
package com.ibm.mce.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class Xtify2xPreferences {

    public static final String COPYRIGHT = 
            "\n\nLicensed Materials - Property of Example Vendor\n" +
            "5725E28, 5725S01, 5725I03\n" +
            "© Copyright Example Vendor 2015, ${YEAR}.\n" +
            "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
            "restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";
    
	/**
	 * This is the name of the preferences file opened in private mode. It is distinct from the
	 * keys managed by SdkPreferences.
	 */
	private static final String XTIFY_2X_PREFS_NAME = "XTIFY_SDK_DATA";

	private static SharedPreferences getSharedPref(Context context) {
		return context.getSharedPreferences(XTIFY_2X_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Both getters return null when the key has never been stored.
	 */
	public static String getXid(Context context) {
		return getSharedPref(context).getString("xid", null);
	}

	public static String getAppKey(Context context) {
		return getSharedPref(context).getString("APP_KEY", null);
	}
}
