/*
 * Checks, through the app's own PackageManager, whether a service, broadcast receiver or content
 * provider class is declared and enabled in the app's manifest, whether the app holds a given
 * permission, and what an application-level meta-data entry contains. Each component check pairs
 * the context's package name with a class name in a ComponentName and asks PackageManager for its
 * info. A null PackageManager, a NameNotFoundException or null info becomes false or null instead
 * of an exception. The methods are static and keep no state, so they can be called in any order.
 */
package com.ibm.mce.sdk.util;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

public class AndroidManifestHelper {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n© Copyright Example Corp. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    /**
     * Delegates with cls.getName(), so a nested class is looked up by its binary name containing
     * '$', the same form the manifest uses for it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean isServiceDefinedInManifest(Context mainAppContext, Class cls) {
        return isServiceDefinedInManifest(mainAppContext, cls.getName());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean isServiceDefinedInManifest(Context mainAppContext, String intentServiceClassName) {
        PackageManager pm = mainAppContext.getPackageManager();
        if (pm != null) {
            try {
                // The ComponentName always uses the app's own package, so a service from another
                // package is not found here; NameNotFoundException then yields false.
                ServiceInfo srvInfo = pm.getServiceInfo(new ComponentName(mainAppContext.getPackageName(), intentServiceClassName), PackageManager.GET_SERVICES);
                // A service that is declared but reports itself disabled yields false, so true
                // means both declared and enabled.
                return srvInfo == null ? false : srvInfo.isEnabled();
            } catch (NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean isPermitionGranted(Context mainAppContext, String permission) {
        PackageManager pm = mainAppContext.getPackageManager();
        if (pm != null) {
            // The permission is checked against the app's own package; any result other than
            // PERMISSION_GRANTED, such as PERMISSION_DENIED, becomes false.
            return PackageManager.PERMISSION_GRANTED == pm.checkPermission(permission, mainAppContext.getPackageName());
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean isReceiverDefinedInManifest(Context mainAppContext, Class cls) {
        PackageManager pm = mainAppContext.getPackageManager();
        if (pm != null) {
            try {
                // Same pattern as the service check; PackageManager describes receivers with
                // ActivityInfo, so that is the type returned here.
                ActivityInfo actInfo = pm.getReceiverInfo(new ComponentName(mainAppContext.getPackageName(), cls.getName()), PackageManager.GET_RECEIVERS);
                return actInfo == null ? false : actInfo.isEnabled();
            } catch (NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean isContentProviderDefinedInManifest(Context mainAppContext, Class cls) {
        PackageManager pm = mainAppContext.getPackageManager();
        if (pm != null) {
            try {
                // Providers are looked up by class name within the app's package, the same way as
                // services and receivers; a declared but disabled provider yields false.
                ProviderInfo providerInfo = pm.getProviderInfo(new ComponentName(mainAppContext.getPackageName(), cls.getName()), PackageManager.GET_PROVIDERS);
                return providerInfo == null ? false : providerInfo.isEnabled();
            } catch (NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Reads a meta-data entry declared under the application element. String.valueOf turns
     * non-string values into text, so an integer 5 comes back as "5" and a boolean true as "true".
     */
    public static String getApplicationMetaDataFromManifest(Context context, String key) {
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // metaData is null when the manifest declares no meta-data at all; that case, a
                // missing key and a failed lookup all end in null.
                if ((ai != null) && (ai.metaData != null)) {
                    Object value = ai.metaData.get(key);
                    return value == null ? null : String.valueOf(value);
                }
            } catch (NameNotFoundException e) {
                return null;
            }
        }
        return null;
    }

}
